package com.garbenor.waiqing;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garbenor.common.NetworkManager;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.WifiChangeReceiver.INetworkChangeListener;
import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing.function.FunLaunchIntercepter;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.function.FunctionInfoGroup;
import com.garbenor.waiqing.funtime.FunTimeManager;
import com.garbenor.waiqing.http.AgreeLocusRunner;
import com.garbenor.waiqing.http.GetAuthorityRunner;
import com.garbenor.waiqing.http.GetNearbyClientRunner;
import com.garbenor.waiqing.http.GetOpauthRunner;
import com.garbenor.waiqing.http.SaveDraftLocationRunner;
import com.garbenor.waiqing.http.GetServerHttpCommonParamsIntercepter;
import com.garbenor.waiqing.http.GetServerRunner;
import com.garbenor.waiqing.http.GetUserDetailRunner;
import com.garbenor.waiqing.http.GetWebViewUrlRunner;
import com.garbenor.waiqing.http.PostFileRunner;
import com.garbenor.waiqing.im.LookOrgGroupMemberRunner;
import com.garbenor.waiqing.im.WQMessageFactory;
import com.garbenor.waiqing.im.WQMessageRecentChatProvider;
import com.garbenor.waiqing.im.WQNoticeManager;
import com.garbenor.waiqing.im.WQPhotoMessagePluginConfig;
import com.garbenor.waiqing.im.WQRecentChatManager;
import com.garbenor.waiqing.im.ui.ApplyFeesSendPlugin;
import com.garbenor.waiqing.im.ui.AskLeaveSendPlugin;
import com.garbenor.waiqing.im.ui.LocationSendPlugin;
import com.garbenor.waiqing.im.ui.ReimbursementSendPlugin;
import com.garbenor.waiqing.im.ui.TaskSendPlugin;
import com.garbenor.waiqing.im.ui.TravelSendPlugin;
import com.garbenor.waiqing.im.ui.WQChatEditView;
import com.garbenor.waiqing.im.ui.WQIMMessageViewProviderFactory;
import com.garbenor.waiqing.im.ui.activity.LocationMessageActivity;
import com.garbenor.waiqing.im.ui.activity.ForwardFromAdbActivity;
import com.garbenor.waiqing.im.ui.activity.OrgGroupChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQGroupChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQSingleChatActivity;
import com.garbenor.waiqing.http.LoginRunner;
import com.garbenor.waiqing.http.UserHttpCommonParamsIntercepter;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateManager;
import com.garbenor.waiqing.locate.UnusualManager;
import com.garbenor.waiqing.locate.UploadUnusualRunner;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.model.LoginResult.FunFolder;
import com.garbenor.waiqing.model.LoginResult.FunItem;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisActivity;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesTabActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveTabActivity;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseTabActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelTabActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageTabActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitTabActivity;
import com.garbenor.waiqing.ui.daka.CheckInRecordTabActivity;
import com.garbenor.waiqing.ui.daka.DakaActivity;
import com.garbenor.waiqing.ui.daka.DakaAlarmManager;
import com.garbenor.waiqing.ui.locus.LocusFunctionGroupActivity;
import com.garbenor.waiqing.ui.locus.LocusReportTabActivity;
import com.garbenor.waiqing.ui.locus.SubordinateLocusActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportActivity;
import com.garbenor.waiqing.ui.offline.OfflineActivity;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.photo.PhotoTabActivity;
import com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionActivity;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageActivity;
import com.garbenor.waiqing.ui.report.arrival.ArrivalTabActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteTabActivity;
import com.garbenor.waiqing.ui.report.date.DateTabActivity;
import com.garbenor.waiqing.ui.report.display.DisplayTabActivity;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing.ui.report.returns.ReturnsTabActivity;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing.ui.report.storage.StorageTabActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryActivity;
import com.garbenor.waiqing.ui.store.StoreTabActivity;
import com.garbenor.waiqing.ui.storeplan.mine.StorePlanMineActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffTabActivity;
import com.garbenor.waiqing.ui.storevisit.LinePlanActivity;
import com.garbenor.waiqing.ui.task.TaskTabActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyTabActivity;
import com.garbenor.waiqing.ui.workreport.monthly.MonthlyTabActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyTabActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app: its function table, the signed-in user's login result, the company's server,
 * function unread counts and the managers that follow the user.
 */
public class WQApplication extends XApplication{

	private static final String KEY_LoginResult = "login_result";
	private static final String KEY_NotifyFunExpire = "notify_fun_expire";

	private static ServerInfo sServerInfo;
	private static LoginResult sLoginResult;

	private static final LinkedHashMap<String, FunctionInfo> sMapIdToFunctionInfo = new LinkedHashMap<String, FunctionInfo>();
	private static final HashMap<String, Integer> sMapFunIdToUnread = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> sMapFunIdToSubUnread = new HashMap<String, Integer>();
	private static final List<INetworkChangeListener> sWifiListeners = new ArrayList<INetworkChangeListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		// a given server setting (waiqing.server_prefix / server_prefix) also serves the URLs built
		// by server type, e.g. trial sign-up's; without one this is the type's own prefix
		URLUtils.mapServerTypeToPrefix.put(com.garbenor.waiqing.utils.WUtils.getServerType(),
				com.garbenor.waiqing.utils.WUtils.getServerPrefix());
		initFunctions();

		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(WQEventCode.HTTP_GetServer, new GetServerRunner());
		em.registerEventRunner(WQEventCode.HTTP_Login, new LoginRunner());
		em.registerEventRunner(WQEventCode.HTTP_AgreeLocus, new AgreeLocusRunner());
		em.registerEventRunner(WQEventCode.HTTP_GetLocateInfo, new LocateInfo.GetRunner());
		em.registerEventRunner(WQEventCode.HTTP_SaveDraftLocation, new SaveDraftLocationRunner());
		em.registerEventRunner(WQEventCode.HTTP_GetUserDetail, new GetUserDetailRunner());
		// address book: add and delete colleagues (any screen may push them), the direct leader
		em.registerEventRunner(WQEventCode.HTTP_AddInternalAdb, new com.garbenor.waiqing.addressbooks.AddInternalAdbRunner());
		em.registerEventRunner(WQEventCode.HTTP_DeleteInternalAdb, new com.garbenor.waiqing.addressbooks.DeleteInternalAdbRunner());
		em.registerEventRunner(WQEventCode.HTTP_GetDirectLeader, new com.garbenor.waiqing.http.GetDirectLeaderRunner());
		em.registerEventRunner(WQEventCode.HTTP_UploadUnusual, new UploadUnusualRunner());
		em.registerEventRunner(EventCode.HTTP_PostFile, new PostFileRunner());
		em.registerEventRunner(WQEventCode.Http_GetWebViewUrl, new GetWebViewUrlRunner());
		em.registerEventRunner(WQEventCode.HTTP_GetAuth, new GetAuthorityRunner());
		em.registerEventRunner(WQEventCode.HTTP_GetNearByClient, new GetNearbyClientRunner());
		em.registerEventRunner(WQEventCode.HTTP_GetOpauth, new GetOpauthRunner());
		em.registerEventRunner(EventCode.HTTP_Download, new com.garbenor.core.http.DownloadRunner());

		// The server and user params are added to every relative request, in this order.
		addManager(new GetServerHttpCommonParamsIntercepter());
		addManager(new UserHttpCommonParamsIntercepter());
		addManager(new UmengManager());
		UnusualManager unusualManager = new UnusualManager();
		addManager(unusualManager);
		LocateManager.getInstance().addLocateServiceListener(unusualManager);
		addManager(OfflineManager.getInstance());
		addManager(new FunTimeManager());
		addManager(new DakaAlarmManager());
		ActivityLaunchManager.getInstance().registerLaunchIntercepter(new FunLaunchIntercepter());
		NetworkManager.getInstance().addNetworkListener(new WifiChangeReceiver());
		initChat();

		// A login kept from the last run stays valid until logout.
		sServerInfo = ServerInfo.load();
		sLoginResult = null;
		String saved = SharedPreferenceDefine.getStringValue(KEY_LoginResult, null);
		if(!TextUtils.isEmpty(saved)){
			try{
				sLoginResult = new LoginResult(new JSONObject(saved));
				String[] account = new String[2];
				if(IMKernel.canLogin(account)){
					IMKernel.getInstance().initialUserModule(account[0]);
				}else{
					notifyUserInitial(sLoginResult.uid, true);
				}
			}catch(Exception e){
				sLoginResult = null;
			}
		}
	}

	/**
	 * Plugs the app's chats into the chat framework.
	 */
	private void initChat(){
		new WQRecentChatManager();
		RecentChatManager.getInstance().registerRecentChatProvider(XMessage.class, new WQMessageRecentChatProvider());
		ActivityType.registerActivityClass(1, WQSingleChatActivity.class);
		ActivityType.registerActivityClass(2, WQGroupChatActivity.class);
		ActivityType.registerActivityClass(3, OrgGroupChatActivity.class);
		IMGlobalSetting.messageViewProviderFactory = new WQIMMessageViewProviderFactory();
		IMGlobalSetting.editViewClass = WQChatEditView.class;
		IMGlobalSetting.photoMessagePluginConfig = new WQPhotoMessagePluginConfig();
		IMGlobalSetting.msgFactory = new WQMessageFactory();
		IMGlobalSetting.forwardActivityClass = ForwardFromAdbActivity.class;
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.IM_LookOrgGroupMember, new LookOrgGroupMemberRunner());
		addSendPlugins(new LocationSendPlugin(), new AskLeaveSendPlugin(), new ApplyFeesSendPlugin(),
				new ReimbursementSendPlugin(), new TravelSendPlugin(), new TaskSendPlugin());
		// a location message opens on the map
		ChatActivity.registerMessageOpener(XMessage.TYPE_LOCATION, new ChatActivity.MessageOpener(){
			@Override
			public void onOpenMessage(XMessage xm, ChatActivity activity){
				Intent intent = new Intent(activity, LocationMessageActivity.class);
				intent.putExtra("id", xm.isFromSelf() ? IMKernel.getLocalUser() : xm.getUserId());
				intent.putExtra("name", xm.isFromSelf() ? null : xm.getUserName());
				intent.putExtra("lat", xm.getLatitude());
				intent.putExtra("lng", xm.getLongitude());
				activity.startActivity(intent);
			}
		});
		VCardProvider.getInstance().setLoadEventCode(WQEventCode.HTTP_GetUserDetail);
		IMKernel.getInstance().setContactsChangedEventCode(WQEventCode.IM_OrgGroupChanged);
		// a leader's locate request and the notices (locatestart, locatefail, locatereply, ...)
		WQNoticeManager notices = new WQNoticeManager();
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.IM_Locate, notices);
		IMKernel.getInstance().setNoticeListener(notices);
	}

	/** Puts the app's send plugins after the photo ones, once (the settings are static). */
	private static void addSendPlugins(SendPlugin... plugins){
		for(SendPlugin plugin : plugins){
			boolean added = false;
			for(SendPlugin p : IMGlobalSetting.publicSendPlugins){
				added |= p.getClass() == plugin.getClass();
			}
			if(!added){
				IMGlobalSetting.publicSendPlugins.add(plugin);
			}
		}
	}

	/**
	 * Offline screens get the app's screen (WQScreen), which marks their titles as offline; the
	 * others keep the framework's screen for now (their dialogs differ).
	 */
	@Override
	public com.garbenor.core.BaseScreen onCreateScreen(android.app.Activity activity,
			com.garbenor.core.BaseActivity.BaseAttribute attribute){
		if(com.garbenor.waiqing.utils.WUtils.isOfflineMode(activity)){
			return new WQScreen(activity, attribute);
		}
		return super.onCreateScreen(activity, attribute);
	}

	/** Photos are taken with the app's provider, which picks one camera app so no chooser shows. */
	@Override
	protected com.garbenor.core.XUIProvider onCreateUIProvider(){
		return new WQUIProvider();
	}

	private void addFunction(FunctionInfoGroup group, String id, int nameId, Class<?> clazz){
		FunctionInfo fi = new FunctionInfo(id, group, getString(nameId), getIconResId(id), clazz);
		group.addFunctionInfo(fi);
		sMapIdToFunctionInfo.put(id, fi);
	}

	private int getIconResId(String id){
		return getResources().getIdentifier("main_icon_solid_" + id, "drawable", getPackageName());
	}

	/**
	 * The function table: each function's id (the server's fun_id), group, name, icon and screen.
	 */
	private void initFunctions(){
		sMapIdToFunctionInfo.clear();
		FunctionInfoGroup kaoqing = new FunctionInfoGroup(getString(R.string.kaoqing), HomeCommonActivity.class);
		addFunction(kaoqing, "1", R.string.daka, DakaActivity.class);
		addFunction(kaoqing, "2", R.string.qingjia, AskLeaveTabActivity.class);
		addFunction(kaoqing, "3", R.string.chuchai, TravelTabActivity.class);
		addFunction(kaoqing, "4", R.string.fun_checkin_record, CheckInRecordTabActivity.class);

		// The track functions open as the tabs of LocusFunctionGroupActivity.
		FunctionInfoGroup locate = new FunctionInfoGroup(getString(R.string.locate), LocusFunctionGroupActivity.class);
		addFunction(locate, "5", R.string.fun_locus, SubordinateLocusActivity.class);
		addFunction(locate, "39", R.string.guiji_report, LocusReportTabActivity.class);

		FunctionInfoGroup finance = new FunctionInfoGroup(getString(R.string.finance), HomeCommonActivity.class);
		addFunction(finance, "6", R.string.feiyong_shenqing, ApplyFeesTabActivity.class);
		addFunction(finance, "7", R.string.feiyong_baoxiao, ReimburseTabActivity.class);

		FunctionInfoGroup client = new FunctionInfoGroup(getString(R.string.kehu_guanli), HomeCommonActivity.class);
		addFunction(client, "8", R.string.manage_report_clientvisit, ClientVisitTabActivity.class);
		addFunction(client, "9", R.string.kehu_guanli, ClientManageTabActivity.class);

		FunctionInfoGroup sale = new FunctionInfoGroup(getString(R.string.sale_manage), HomeCommonActivity.class);
		addFunction(sale, "12", R.string.report_order, OrderActivity.class);
		addFunction(sale, "21", R.string.fun_task, TaskTabActivity.class);

		FunctionInfoGroup report = new FunctionInfoGroup(getString(R.string.data_report), HomeCommonActivity.class);
		addFunction(report, "13", R.string.report_storage, StorageTabActivity.class);
		addFunction(report, "14", R.string.report_sale, SaleTabActivity.class);
		addFunction(report, "15", R.string.report_returns, ReturnsTabActivity.class);
		addFunction(report, "16", R.string.report_arrival, ArrivalTabActivity.class);
		addFunction(report, "17", R.string.report_tag_date, DateTabActivity.class);
		addFunction(report, "18", R.string.camera_upload, PhotoTabActivity.class);
		addFunction(report, "22", R.string.chenlie, DisplayTabActivity.class);
		addFunction(report, "23", R.string.jingpin, CompeteTabActivity.class);
		addFunction(report, "29", R.string.report_summary, SummaryActivity.class);
		addFunction(report, "33", R.string.fun_analyze, BusinessAnalysisActivity.class);
		addFunction(report, "38", R.string.fun_manage_report, ManageReportActivity.class);

		FunctionInfoGroup xundian = new FunctionInfoGroup(getString(R.string.xundian), HomeCommonActivity.class);
		addFunction(xundian, "24", R.string.xundian, StoreTabActivity.class);

		FunctionInfoGroup plan = new FunctionInfoGroup(getString(R.string.jihuaxundian), HomeCommonActivity.class);
		addFunction(plan, "25", R.string.fun_storeplan_mine, StorePlanMineActivity.class);
		addFunction(plan, "26", R.string.fun_storeplan_staff, StorePlanStaffTabActivity.class);
		addFunction(plan, "27", R.string.fun_lineplan, LinePlanActivity.class);

		FunctionInfoGroup promotion = new FunctionInfoGroup(getString(R.string.promotion), HomeCommonActivity.class);
		addFunction(promotion, "28", R.string.promotion, PromotionManageActivity.class);
		addFunction(promotion, "30", R.string.fun_promotion_inspection, PromotionInspectionActivity.class);

		FunctionInfoGroup offline = new FunctionInfoGroup(getString(R.string.offline_function), HomeCommonActivity.class);
		addFunction(offline, "32", R.string.offline_data, OfflineActivity.class);
		addFunction(offline, "31", R.string.offline_function, com.garbenor.waiqing.ui.offline.OfflineFunctionActivity.class);

		FunctionInfoGroup workreport = new FunctionInfoGroup(getString(R.string.workreport), HomeCommonActivity.class);
		addFunction(workreport, "35", R.string.daily, DailyTabActivity.class);
		addFunction(workreport, "36", R.string.weekly, WeeklyTabActivity.class);
		addFunction(workreport, "37", R.string.monthly, MonthlyTabActivity.class);
	}

	/**
	 * The function, if this app knows it and the signed-in user was granted it; else null.
	 */
	public static FunctionInfo getFunctionInfo(String funId){
		if(filterFunction(funId)){
			return null;
		}
		return sMapIdToFunctionInfo.get(funId);
	}

	/**
	 * The function whether or not the user was granted it.
	 */
	public static FunctionInfo getFunctionInfoNoFilter(String funId){
		return funId == null ? null : sMapIdToFunctionInfo.get(funId);
	}

	/**
	 * True when the function is hidden from the signed-in user: unknown to this app, or not in
	 * the functions that the login granted.
	 */
	public static boolean filterFunction(String funId){
		if(funId == null || !sMapIdToFunctionInfo.containsKey(funId) || sLoginResult == null){
			return true;
		}
		for(FunFolder f : sLoginResult.fun_folders){
			if(funId.equals(f.fun_id)){
				return false;
			}
			for(FunItem item : f.getChilds()){
				if(funId.equals(item.fun_id)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The fun_id of the function whose screen is the given class, or null.
	 */
	public static String getFunIdByPackage(String className){
		for(FunctionInfo fi : sMapIdToFunctionInfo.values()){
			if(fi.mClazz != null && fi.mClazz.getName().equals(className)){
				return fi.getId();
			}
		}
		return null;
	}

	/**
	 * The home screen tiles of the signed-in user: those that are functions this app knows, and
	 * folders that hold at least one.
	 */
	public static List<FunFolder> getFunFolders(){
		List<FunFolder> folders = new ArrayList<FunFolder>();
		if(sLoginResult != null){
			for(FunFolder f : sLoginResult.fun_folders){
				if(f.isFolder()){
					if(f.getFilterChilds().size() > 0){
						folders.add(f);
					}
				}else if(getFunctionInfo(f.fun_id) != null){
					folders.add(f);
				}
			}
		}
		return folders;
	}

	public static String getHomeName(){
		if(sLoginResult != null && !TextUtils.isEmpty(sLoginResult.home_name)){
			return sLoginResult.home_name;
		}
		return getApplication().getString(R.string.app_name);
	}

	public static boolean isLeader(){
		return sLoginResult != null && sLoginResult.isleader;
	}

	public static int getLocAuth(){
		return sLoginResult == null ? 0 : sLoginResult.locauth;
	}

	/**
	 * Keeps a login reply: it is saved so that the next start stays signed in, the managers that
	 * follow the user are told, and the user's card (name, avatar) is cached.
	 */
	public static void parseLoginResult(LoginResult lr, boolean auto){
		sLoginResult = lr;
		SharedPreferenceDefine.setStringValue(KEY_LoginResult, toJson(lr).toString());
		SharedPreferenceDefine.setBooleanValue(WQSharedPreferenceDefine.KEY_IsLeader, lr.isleader);
		SharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_HomeName, lr.home_name);
		SharedPreferenceDefine.setIntValue(WQSharedPreferenceDefine.KEY_LocAuth, lr.locauth);
		SharedPreferenceDefine.setStringValue("user", lr.uid);
		if(auto){
			// a manual login has told the managers through IMKernel.login
			getApplication().notifyUserInitial(lr.uid, true);
		}
		// the user's own card, so that his name is known at once
		try{
			VCardProvider.getInstance().putVCard(lr.uid, new UserDetail(toJson(lr)));
		}catch(JSONException e){
			e.printStackTrace();
		}
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_UpdateFunctionUI);
	}

	private static JSONObject toJson(LoginResult lr){
		JSONObject jo = new JSONObject();
		try{
			jo.put("uid", lr.uid);
			jo.put("name", lr.name);
			jo.put("avatar", lr.avatar);
			jo.put("home_name", lr.home_name);
			jo.put("isleader", lr.isleader);
			jo.put("show_manage", lr.show_manage);
			jo.put("dept_root", lr.dept_root);
			jo.put("locauth", lr.locauth);
			org.json.JSONArray buy = new org.json.JSONArray();
			for(String id : lr.buyfunids){
				buy.put(id);
			}
			jo.put("buyfunids", buy);
			org.json.JSONArray folders = new org.json.JSONArray();
			for(FunFolder f : lr.fun_folders){
				JSONObject jf = new JSONObject();
				jf.put("type", f.type);
				jf.put("fun_id", f.fun_id);
				jf.put("name", f.name);
				org.json.JSONArray childs = new org.json.JSONArray();
				for(FunItem item : f.getChilds()){
					childs.put(new JSONObject().put("fun_id", item.fun_id));
				}
				jf.put("childs", childs);
				folders.put(jf);
			}
			jo.put("fun_list", folders);
		}catch(Exception e){
			e.printStackTrace();
		}
		return jo;
	}

	public static boolean isLogined(){
		return sLoginResult != null;
	}

	/**
	 * Signs the user out: the kept login, server and chat sign-in are dropped. Company and user
	 * name stay for the login screen, and the user id stays for the logout record's upload,
	 * which runs after this (UserHttpCommonParamsIntercepter falls back to it).
	 */
	public static void logout(){
		String uid = sLoginResult == null ? null : sLoginResult.uid;
		UnusualManager.addUnusual(UnusualManager.ErrorCode_Logout);
		sLoginResult = null;
		SharedPreferenceDefine.setStringValue(KEY_LoginResult, null);
		setServerInfo(null);
		ServerInfo.delete();
		sMapFunIdToUnread.clear();
		sMapFunIdToSubUnread.clear();
		// IMKernel.logout tells the managers that the user is released
		IMKernel.logout();
	}

	public static void setServerInfo(ServerInfo si){
		sServerInfo = si;
		if(si != null){
			ServerInfo.save(si);
		}
	}

	public static ServerInfo requestGetServerInfo() throws Exception{
		return requestGetServerInfo(true);
	}

	/**
	 * The company's server: the kept one, even for a login (bUseSaved false), since a manual login
	 * clears it first and a trial sign-up keeps the trial's; when none is kept, it is asked for from
	 * the server list with the company name of the login screen (off the main thread).
	 */
	public static ServerInfo requestGetServerInfo(boolean bUseSaved) throws Exception{
		if(sServerInfo != null){
			return sServerInfo;
		}
		String company = SharedPreferenceDefine.getStringValue(WQSharedPreferenceDefine.KEY_CompanyName, null);
		if(TextUtils.isEmpty(company)){
			return sServerInfo;
		}
		Event e = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_GetServer, company);
		if(e.isSuccess()){
			setServerInfo(e.findReturnParam(ServerInfo.class));
		}else if(e.getFailException() != null){
			// the server list's error, e.g. an unknown company
			throw e.getFailException();
		}
		return sServerInfo;
	}

	public static void setExperienceType(String type){
		SharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_ExpType, type);
	}

	public static boolean isExperience(){
		return !TextUtils.isEmpty(SharedPreferenceDefine.getStringValue(WQSharedPreferenceDefine.KEY_ExpType, null));
	}

	/**
	 * Asks for the function-expiry notice to be shown after the next login.
	 */
	public static void setNotifyFunExpire(boolean notify){
		SharedPreferenceDefine.setBooleanValue(KEY_NotifyFunExpire, notify);
	}

	public static void setThumbBitmap(ImageView iv, String url, int defaultResId){
		setBitmap(iv, url, defaultResId);
	}

	public static long getChatTime(){
		try{
			return Long.parseLong(WQUserSharedPreferenceDefine.getStringValue(WQUserSharedPreferenceDefine.Key_ChatTime, "0"));
		}catch(NumberFormatException e){
			return 0;
		}
	}

	public static void setChatTime(long time){
		WQUserSharedPreferenceDefine.setStringValue(WQUserSharedPreferenceDefine.Key_ChatTime, String.valueOf(time));
	}

	public static void addFunctionUnread(String funId){
		changeUnread(sMapFunIdToUnread, funId, 1);
	}

	public static void reduceFunctionUnread(String funId){
		changeUnread(sMapFunIdToUnread, funId, -1);
	}

	public static void clearFunctionUnread(String funId){
		changeUnread(sMapFunIdToUnread, funId, 0);
	}

	/**
	 * Clears the count of new items inside the function (its list), beside its message unread.
	 */
	public static void clearFunctionSubUnread(String funId){
		changeUnread(sMapFunIdToSubUnread, funId, 0);
	}

	private static void changeUnread(HashMap<String, Integer> map, String funId, int delta){
		Integer old = map.get(funId);
		int count = delta == 0 ? 0 : Math.max(0, (old == null ? 0 : old) + delta);
		map.put(funId, count);
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Function_Unread_Changed, funId);
	}

	/**
	 * The unread count of the given functions together.
	 */
	public static int getAllUnread(List<FunItem> items){
		int count = 0;
		for(FunItem item : items){
			Integer unread = sMapFunIdToUnread.get(item.fun_id);
			Integer sub = sMapFunIdToSubUnread.get(item.fun_id);
			count += (unread == null ? 0 : unread) + (sub == null ? 0 : sub);
		}
		return count;
	}

	public static void addWifiListener(INetworkChangeListener listener){
		synchronized(sWifiListeners){
			if(!sWifiListeners.contains(listener)){
				sWifiListeners.add(listener);
			}
		}
	}

	public static void removeWifiListener(INetworkChangeListener listener){
		synchronized(sWifiListeners){
			sWifiListeners.remove(listener);
		}
	}

	public static void notifyAllListener(boolean isConnected){
		List<INetworkChangeListener> listeners;
		synchronized(sWifiListeners){
			listeners = new ArrayList<INetworkChangeListener>(sWifiListeners);
		}
		for(INetworkChangeListener l : listeners){
			l.onWifiChange(isConnected);
		}
	}
}
