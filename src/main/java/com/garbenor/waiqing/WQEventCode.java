/*
 * Assigns integer event codes for this module by pre-incrementing the counter CODE_INC, inherited
 * from EventCode, once per field in declaration order. Java runs static initializers top to bottom
 * after EventCode itself is initialized, so the 272 codes here are consecutive and start one above
 * whatever CODE_INC holds when this class initializes. The values are computed at run time rather
 * than written as literals, so they are not compile-time constants. They cannot serve as switch
 * case labels, they are read through this class instead of being inlined into callers, and the
 * first read of any of them triggers this class's initialization.
 */
package com.garbenor.waiqing;

import com.garbenor.core.EventCode;

/**
 * Extending EventCode lets the field initializers below name CODE_INC without qualification. It
 * also guarantees that EventCode's static initialization, including any codes it assigns from the
 * same counter, finishes before the first initializer here runs.
 */
public class WQEventCode extends EventCode{
    /**
     * Does nothing beyond the implicit call to EventCode's no-argument constructor; every code is
     * a static field, so no instance is needed to read them.
     */
    public WQEventCode(){
    }

    /**
     * Worked example: if CODE_INC holds N when this class starts initializing, the pre-increment
     * stores N+1 here and leaves the counter at N+1 for the next line. Because it is ++CODE_INC
     * rather than CODE_INC++, no field here equals the value the counter had beforehand.
     */
    public static final int Notify_Function_Unread_Changed = ++CODE_INC;
    
    /**
     * The seven IM_ codes from here to IM_SendPing take N+2 through N+8. They form one unbroken
     * run only because they are declared back to back, so a range test over them holds only while
     * no other field is declared between them.
     */
    public static final int IM_Locate = ++CODE_INC;
    public static final int IM_SendLocateFail = ++CODE_INC;
    public static final int IM_SendLocateReply = ++CODE_INC;
    public static final int IM_LookOrgGroupMember = ++CODE_INC;
    public static final int IM_OrgGroupChanged = ++CODE_INC;
    public static final int IM_Notice = ++CODE_INC;
    /**
     * IM_SendPing closes the IM_ run at N+8; a new IM_ code added directly below it would take N+9
     * and push every later code in this class up by one.
     */
    public static final int IM_SendPing = ++CODE_INC;
    
    /**
     * The ten codes from here to Notify_OfflineUploadDataStatusChanged take N+9 through N+18.
     * Notify_Function_Unread_Changed shares the Notify_ prefix but sits at N+1, outside this run,
     * so a check bounded by this block's first and last fields would not match it.
     */
    public static final int Notify_UploadLocation = ++CODE_INC;
    public static final int Notify_RoleChange = ++CODE_INC;
    public static final int Notify_UpdateFunctionUI = ++CODE_INC;
    public static final int Notify_AddDraft = ++CODE_INC;
    public static final int Notify_DeleteDraft = ++CODE_INC;
    public static final int Notify_Feedback = ++CODE_INC;
    public static final int Notify_StorePlanDraftChanged = ++CODE_INC;
    public static final int Notify_OfflineUploadDataUpdated = ++CODE_INC;
    public static final int Notify_OfflineUploadDataRemoved = ++CODE_INC;
    /**
     * Ends the Notify_ block at N+18; the blank line after it is only layout, since the next
     * declaration continues the same count at N+19.
     */
    public static final int Notify_OfflineUploadDataStatusChanged = ++CODE_INC;
    
    /**
     * From here to the end, each code equals N plus its position in this class; HTTP_GetServer is
     * the 19th declaration, so it gets N+19. Inserting, removing or reordering any declaration in
     * this list changes the value of every field after it, so a stored or logged code number is
     * only meaningful for this exact declaration order.
     */
    public static final int HTTP_GetServer = ++CODE_INC;
    /**
     * Only the letter case of the prefix differs from its neighbours; it is counted like them and
     * takes N+20.
     */
    public static final int Http_GetWebViewUrl = ++CODE_INC;
    public static final int HTTP_Login = ++CODE_INC;
    public static final int HTTP_GetLeader = ++CODE_INC;
    public static final int HTTP_GetDirectLeader = ++CODE_INC;
    public static final int HTTP_GetSubordinate = ++CODE_INC;
    public static final int HTTP_SearchSubordinate = ++CODE_INC;
    public static final int HTTP_GetUserDetail = ++CODE_INC;
    public static final int HTTP_GetLocateInfo = ++CODE_INC;
    public static final int HTTP_AgreeLocus = ++CODE_INC;
    public static final int HTTP_UploadLocation = ++CODE_INC;
    public static final int HTTP_UploadTimelyLocation = ++CODE_INC;
    public static final int HTTP_GetAuth = ++CODE_INC;
    public static final int HTTP_GetOpauth = ++CODE_INC;
    /**
     * The seven Leave codes from here through HTTP_LeaveApprove run from N+33 to N+39, in the
     * order List, GetType, Add, Modify, Delete, Detail, Approve. The Travel, ApplyFees and
     * Reimbursement blocks further down repeat that same sequence of suffixes.
     */
    public static final int HTTP_LeaveList = ++CODE_INC;
    public static final int HTTP_LeaveGetType = ++CODE_INC;
    public static final int HTTP_LeaveAdd = ++CODE_INC;
    public static final int HTTP_LeaveModify = ++CODE_INC;
    public static final int HTTP_LeaveDelete = ++CODE_INC;
    public static final int HTTP_LeaveDetail = ++CODE_INC;
    public static final int HTTP_LeaveApprove = ++CODE_INC;
    public static final int HTTP_GetDakaInfo = ++CODE_INC;
    public static final int HTTP_Daka = ++CODE_INC;
    public static final int HTTP_CheckInRecord = ++CODE_INC;
    public static final int HTTP_CheckInRecordDayDetail = ++CODE_INC;
    public static final int HTTP_CheckInRecordExplain = ++CODE_INC;
    public static final int HTTP_GetSubordinateLocus = ++CODE_INC;
    public static final int HTTP_GetUserLocation = ++CODE_INC;
    public static final int HTTP_GetHistoryLocus = ++CODE_INC;
    public static final int HTTP_GetNearByClient = ++CODE_INC;
    public static final int HTTP_GetOrg = ++CODE_INC;
    public static final int HTTP_SearchOrg = ++CODE_INC;
    public static final int HTTP_GetClientAdb = ++CODE_INC;
    public static final int HTTP_AddClientAdb = ++CODE_INC;
    public static final int HTTP_ModifyClientAdb = ++CODE_INC;
    public static final int HTTP_DeleteClientAdb = ++CODE_INC;
    public static final int HTTP_InternalAdb = ++CODE_INC;
    public static final int HTTP_AddInternalAdb = ++CODE_INC;
    public static final int HTTP_DeleteInternalAdb = ++CODE_INC;
    /**
     * Travel codes take N+58 through N+64 and keep the Leave block's suffix order. Because 18
     * other codes sit between the two blocks, matching entries differ by 25, not by the block size
     * of 7.
     */
    public static final int HTTP_TravelList = ++CODE_INC;
    public static final int HTTP_TravelGetType = ++CODE_INC;
    public static final int HTTP_TravelAdd = ++CODE_INC;
    public static final int HTTP_TravelModify = ++CODE_INC;
    public static final int HTTP_TravelDelete = ++CODE_INC;
    public static final int HTTP_TravelDetail = ++CODE_INC;
    public static final int HTTP_TravelApprove = ++CODE_INC;
    public static final int HTTP_PhotoList = ++CODE_INC;
    public static final int HTTP_PhotoAdd = ++CODE_INC;
    public static final int HTTP_PhotoModify = ++CODE_INC;
    public static final int HTTP_PhotoDelete = ++CODE_INC;
    public static final int HTTP_PhotoName = ++CODE_INC;
    public static final int HTTP_CompanyNearby = ++CODE_INC;
    public static final int HTTP_PhotoStore = ++CODE_INC;
    public static final int HTTP_PhotoDetail = ++CODE_INC;
    public static final int HTTP_PhotoGetType = ++CODE_INC;
    public static final int HTTP_CreateStore = ++CODE_INC;
    /**
     * HTTP_ReportOrderAdd is N+75. The Report blocks from Storage through Returns come in fives of
     * Add, Delete, Modify, List and Detail; for example, Storage takes N+82 through N+86 and
     * Returns takes N+117 through N+121.
     */
    public static final int HTTP_ReportOrderAdd = ++CODE_INC;
    public static final int HTTP_ReportOrderModify = ++CODE_INC;
    public static final int HTTP_ReportOrderDelete = ++CODE_INC;
    public static final int HTTP_ReportOrderCryModify = ++CODE_INC;
    public static final int HTTP_ReportOrderCryDetail = ++CODE_INC;
    public static final int HTTP_ReportOrderDetail = ++CODE_INC;
    public static final int HTTP_ReportGoodsCliPrice = ++CODE_INC;
    public static final int HTTP_ReportStorageAdd = ++CODE_INC;
    public static final int HTTP_ReportStorageDelete = ++CODE_INC;
    public static final int HTTP_ReportStorageModify = ++CODE_INC;
    public static final int HTTP_ReportStorageList = ++CODE_INC;
    public static final int HTTP_ReportStorageDetail = ++CODE_INC;
    public static final int HTTP_ReportSaleAdd = ++CODE_INC;
    public static final int HTTP_ReportSaleDelete = ++CODE_INC;
    public static final int HTTP_ReportSaleModify = ++CODE_INC;
    public static final int HTTP_ReportSaleList = ++CODE_INC;
    public static final int HTTP_ReportSaleDetail = ++CODE_INC;
    public static final int HTTP_ReportArrivalAdd = ++CODE_INC;
    public static final int HTTP_ReportArrivalDelete = ++CODE_INC;
    public static final int HTTP_ReportArrivalModify = ++CODE_INC;
    public static final int HTTP_ReportArrivalList = ++CODE_INC;
    public static final int HTTP_ReportArrivalDetail = ++CODE_INC;
    public static final int HTTP_ReportDisplayAdd = ++CODE_INC;
    public static final int HTTP_ReportDisplayDelete = ++CODE_INC;
    public static final int HTTP_ReportDisplayModify = ++CODE_INC;
    public static final int HTTP_ReportDisplayList = ++CODE_INC;
    public static final int HTTP_ReportDisplayDetail = ++CODE_INC;
    public static final int HTTP_ReportCompeteAdd = ++CODE_INC;
    public static final int HTTP_ReportCompeteDelete = ++CODE_INC;
    public static final int HTTP_ReportCompeteModify = ++CODE_INC;
    public static final int HTTP_ReportCompeteList = ++CODE_INC;
    public static final int HTTP_ReportCompeteDetail = ++CODE_INC;
    public static final int HTTP_ReportSummaryAdd = ++CODE_INC;
    public static final int HTTP_ReportSummaryDelete = ++CODE_INC;
    public static final int HTTP_ReportSummaryModify = ++CODE_INC;
    public static final int HTTP_ReportSummaryList = ++CODE_INC;
    public static final int HTTP_ReportSummaryDetail = ++CODE_INC;    
    public static final int HTTP_ReportDateAdd = ++CODE_INC;
    public static final int HTTP_ReportDateDelete = ++CODE_INC;
    public static final int HTTP_ReportDateModify = ++CODE_INC;
    public static final int HTTP_ReportDateList = ++CODE_INC;
    public static final int HTTP_ReportDateDetail = ++CODE_INC;
    public static final int HTTP_ReportReturnsAdd = ++CODE_INC;
    public static final int HTTP_ReportReturnsDelete = ++CODE_INC;
    public static final int HTTP_ReportReturnsModify = ++CODE_INC;
    public static final int HTTP_ReportReturnsList = ++CODE_INC;
    public static final int HTTP_ReportReturnsDetail = ++CODE_INC;    
    /**
     * HTTP_LocusReport at N+122 directly follows the last Report five-block, and the Report list
     * codes on the next lines continue at N+123 and up, so Report codes as a whole do not form one
     * contiguous range.
     */
    public static final int HTTP_LocusReport = ++CODE_INC;
    public static final int HTTP_ReportStoreList = ++CODE_INC;
    public static final int HTTP_ReportGoodsList = ++CODE_INC;
    public static final int HTTP_ReportSearchGoods = ++CODE_INC;
    public static final int HTTP_SycnChat = ++CODE_INC;
    public static final int HTTP_NoticeBulletin = ++CODE_INC;
    public static final int HTTP_NoticeBulletinDetail = ++CODE_INC;
    /**
     * ApplyFees takes N+129 to N+135, and the Reimbursement block directly after it takes N+136 to
     * N+142. The two seven-code blocks are adjacent and differ by exactly 7 at each matching
     * position.
     */
    public static final int HTTP_ApplyFees = ++CODE_INC;
    public static final int HTTP_ApplyFeesGetType = ++CODE_INC;
    public static final int HTTP_ApplyFeesAdd = ++CODE_INC;
    public static final int HTTP_ApplyFeesModify = ++CODE_INC;
    public static final int HTTP_ApplyFeesDelete = ++CODE_INC;
    public static final int HTTP_ApplyFeesDetail = ++CODE_INC;
    public static final int HTTP_ApplyFeesApprove = ++CODE_INC;
    public static final int HTTP_Reimbursement = ++CODE_INC;
    public static final int HTTP_ReimbursementGetType = ++CODE_INC;
    public static final int HTTP_ReimbursementAdd = ++CODE_INC;
    public static final int HTTP_ReimbursementModify = ++CODE_INC;
    public static final int HTTP_ReimbursementDelete = ++CODE_INC;
    public static final int HTTP_ReimbursementDetail = ++CODE_INC;
    public static final int HTTP_ReimbursementApprove = ++CODE_INC;
    public static final int HTTP_ClientVisitList = ++CODE_INC;
    public static final int HTTP_ClientClistock = ++CODE_INC;
    public static final int HTTP_GoodsStock = ++CODE_INC;
    public static final int HTTP_GoodsStockByType = ++CODE_INC;
    public static final int HTTP_GoodsStockSearch = ++CODE_INC;
    public static final int HTTP_ClientVisitRecordList = ++CODE_INC;
    public static final int HTTP_ClientVisitAdd = ++CODE_INC;
    public static final int HTTP_ClientVisitDelete = ++CODE_INC;
    public static final int HTTP_ClientVisitModify = ++CODE_INC;
    public static final int HTTP_ClientVisitDetail = ++CODE_INC;
    public static final int HTTP_ClientVisitCommentList = ++CODE_INC;
    public static final int HTTP_ClientVisitComment = ++CODE_INC;
    public static final int HTTP_ClientVisitCommentDel = ++CODE_INC;
    public static final int HTTP_ClientVisitNewAddList = ++CODE_INC;
    public static final int HTTP_ClientVisitBranch = ++CODE_INC;
    public static final int HTTP_ClientVisitSetUser = ++CODE_INC;
    public static final int HTTP_ClientVisitTimes = ++CODE_INC;
    public static final int HTTP_SaveDraftLocation = ++CODE_INC;
    public static final int HTTP_ClientManageList = ++CODE_INC;
    public static final int HTTP_ClientManageTypeGet = ++CODE_INC;
    public static final int HTTP_ClientManageNewAddList = ++CODE_INC;
    public static final int HTTP_ClientManageDetail = ++CODE_INC;
    public static final int HTTP_ClientManageRemark = ++CODE_INC;
    public static final int HTTP_ClientManageAddRemark = ++CODE_INC;
    public static final int HTTP_ClientManageUpsertRemark = ++CODE_INC;
    public static final int HTTP_ClientManageDelRemark = ++CODE_INC;
    public static final int HTTP_ClientManageContactList = ++CODE_INC;
    public static final int HTTP_ClientManageSetMajor = ++CODE_INC;
    public static final int HTTP_ClientManageGetWorkLog = ++CODE_INC;
    public static final int HTTP_ClientManageAdd = ++CODE_INC;
    public static final int HTTP_ClientManageCliList = ++CODE_INC;
    public static final int HTTP_ClientManageModify = ++CODE_INC;
    public static final int HTTP_ClientManageDel = ++CODE_INC;
    public static final int HTTP_MessageContactDetail = ++CODE_INC;
    public static final int HTTP_ClientManageContactDel = ++CODE_INC;
    public static final int HTTP_ClientManageGetMajor = ++CODE_INC;
    public static final int HTTP_ClientManageCancelMajor = ++CODE_INC;
    public static final int HTTP_MessageGetContact = ++CODE_INC;
    public static final int HTTP_ClientManageGetContact = ++CODE_INC;
    /**
     * Task codes are split: List through Modify take N+182 to N+186, while HTTP_TaskAdd is
     * declared much later at N+203, so the Task codes cannot be tested as one range.
     */
    public static final int HTTP_TaskList = ++CODE_INC;
    public static final int HTTP_TaskDetail = ++CODE_INC;
    public static final int HTTP_TaskDelete = ++CODE_INC;
    public static final int HTTP_TaskNotify = ++CODE_INC;
    public static final int HTTP_TaskModify = ++CODE_INC;
    public static final int HTTP_TaskSummaryList = ++CODE_INC;
    public static final int HTTP_TaskSummaryDetail = ++CODE_INC;
    public static final int HTTP_TaskSummaryComment = ++CODE_INC;
    public static final int HTTP_TaskSummaryDel = ++CODE_INC;
    public static final int HTTP_TaskSummaryAdd = ++CODE_INC;
    public static final int HTTP_TaskSummaryModify = ++CODE_INC;
    public static final int HTTP_ClientManageSearch = ++CODE_INC;
    public static final int HTTP_ModifyAvatar = ++CODE_INC;
    public static final int HTTP_ModifyPsk = ++CODE_INC;
    public static final int HTTP_Setting = ++CODE_INC;
    public static final int HTTP_GoodsDetail = ++CODE_INC;
    public static final int HTTP_GoodsInfo = ++CODE_INC;
    public static final int HTTP_CheckUpdate = ++CODE_INC;
    public static final int HTTP_GetOtherLocateInfo = ++CODE_INC;
    public static final int HTTP_VisitGetMsgComm = ++CODE_INC;
    public static final int HTTP_TaskGetMsgComm = ++CODE_INC;
    public static final int HTTP_TaskAdd = ++CODE_INC;
    public static final int HTTP_StorePlanStaffList = ++CODE_INC;
    public static final int HTTP_StorePlanStaffDay = ++CODE_INC;
    public static final int HTTP_StoreSign = ++CODE_INC;
    public static final int HTTP_StoreList = ++CODE_INC;
    public static final int HTTP_StoreLeaderList = ++CODE_INC;
    public static final int HTTP_StoreVisitList = ++CODE_INC;
    public static final int HTTP_LostvisitAdd = ++CODE_INC;
    public static final int HTTP_LostvisitModify = ++CODE_INC;
    public static final int HTTP_StoreGetModules = ++CODE_INC;
    public static final int HTTP_StoreDetail = ++CODE_INC;
    public static final int HTTP_UploadUnusual = ++CODE_INC;
    /**
     * HTTP_DownloadOfflineData and HTTP_UploadOfflineData take N+215 and N+216; the
     * Notify_OfflineUploadData codes near the top are counted separately at N+16 to N+18.
     */
    public static final int HTTP_DownloadOfflineData = ++CODE_INC;
    public static final int HTTP_UploadOfflineData = ++CODE_INC;
    public static final int HTTP_StatisticsOrder = ++CODE_INC;
    public static final int HTTP_StatisticDateDay = ++CODE_INC;
    public static final int HTTP_StatisticDateWeek = ++CODE_INC;
    public static final int HTTP_StatisticDateMonth = ++CODE_INC;
    public static final int HTTP_StatisticStaffPerson = ++CODE_INC;
    public static final int HTTP_StatisticStaffDepartment = ++CODE_INC;
    public static final int HTTP_StatisticClient = ++CODE_INC;
    public static final int HTTP_StatisticClientLevel = ++CODE_INC;
    public static final int HTTP_StatisticGoods = ++CODE_INC;
    public static final int HTTP_StatisticGoodsType = ++CODE_INC;
    public static final int HTTP_StatisticArea = ++CODE_INC;
    public static final int HTTP_Daily = ++CODE_INC;
    public static final int HTTP_GetBarCodeGoodsDetail = ++CODE_INC;
    public static final int HTTP_DailyData = ++CODE_INC;
    public static final int HTTP_DailyAdd = ++CODE_INC;
    public static final int HTTP_WorkReportSingleData = ++CODE_INC;
    /**
     * HTTP_ReportOrderCryList takes N+233, although the other ReportOrderCry codes are N+78 and
     * N+79; related names give no promise of adjacent values, since only the declaration position
     * decides.
     */
    public static final int HTTP_ReportOrderCryList = ++CODE_INC;
    public static final int HTTP_WorkReportCommList = ++CODE_INC;
    public static final int HTTP_WorkReportAddComm = ++CODE_INC;
    public static final int HTTP_WorkReportDelComm = ++CODE_INC;
    public static final int HTTP_Monthly = ++CODE_INC;
    public static final int HTTP_MonthlyData = ++CODE_INC;
    public static final int HTTP_MonthlyAdd = ++CODE_INC;
    public static final int HTTP_Weekly = ++CODE_INC;
    public static final int HTTP_WeeklyData = ++CODE_INC;
    public static final int HTTP_WeeklyAdd = ++CODE_INC;
    public static final int HTTP_WorkReportGetMsgComm = ++CODE_INC;
    public static final int HTTP_Warehouse = ++CODE_INC;
    public static final int HTTP_Guidance = ++CODE_INC;
    public static final int HTTP_GetCustomFields = ++CODE_INC;
    public static final int HTTP_GetApprovalProcess = ++CODE_INC;
    public static final int HTTP_ApprovalOrder = ++CODE_INC;
    public static final int HTTP_PromotionManage = ++CODE_INC;
    public static final int HTTP_PromotionManageModify = ++CODE_INC;
    public static final int HTTP_PromotionManageAdd = ++CODE_INC;
    public static final int HTTP_PromotionSummaryAdd = ++CODE_INC;
    public static final int HTTP_PromotionInspection = ++CODE_INC;
    public static final int HTTP_PromotionInspectionModify = ++CODE_INC;
    public static final int HTTP_PromotionInspectionAdd = ++CODE_INC;
    public static final int HTTP_WorkReportSetUser = ++CODE_INC;
    public static final int HTTP_WorkReportBranch = ++CODE_INC;
    public static final int HTTP_AutoComplete = ++CODE_INC;
    public static final int HTTP_WorkReportNotify = ++CODE_INC;
    /**
     * The five Daka statistics codes from here through HTTP_DakaUserMonthRecord take N+260 to
     * N+264, well away from HTTP_GetDakaInfo and HTTP_Daka at N+40 and N+41.
     */
    public static final int HTTP_DakaExceptionDay = ++CODE_INC;
    public static final int HTTP_DakaDayDetail = ++CODE_INC;
    public static final int HTTP_DakaMonthSummary = ++CODE_INC;
    public static final int HTTP_DakaUserMonthDetail = ++CODE_INC;
    public static final int HTTP_DakaUserMonthRecord = ++CODE_INC;
    public static final int HTTP_ManageReportSetList = ++CODE_INC;
    public static final int HTTP_ManageReportSet = ++CODE_INC;
    public static final int HTTP_GetVerifyCode = ++CODE_INC;
    public static final int HTTP_SubmitVerifyCode = ++CODE_INC;
    public static final int HTTP_UploadFunTime = ++CODE_INC;
    public static final int HTTP_WorkReportStatistic = ++CODE_INC;
    public static final int HTTP_SearchSubordinateWithLocus = ++CODE_INC;
    /**
     * As the 272nd and last declaration, this takes N+272 and leaves CODE_INC at N+272, so any
     * class that draws from the counter afterwards continues from there. Appending new codes below
     * this line keeps every existing value unchanged.
     */
    public static final int HTTP_OrgWithLocus = ++CODE_INC;
    

}
