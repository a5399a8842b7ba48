/*
 * Drives the fill screen for one store visit. It takes the visit identity from the launch intent,
 * asks the server which report modules apply to the visit type, and adds one work row per enabled
 * module. It then fetches the visit detail and shows the sign-in and sign-out state, any
 * lost-visit notice and a summary of each report. The chain runs requestGetModules,
 * GetModulesRunner, onEventRunEnd, onGetModulesSuccess, a refresh, onPullDownToRefresh,
 * StoreDetailRunner and finally updateUI. mStoreDetail, mPatCliId, mCliId and mDraft are shared by
 * every step. Report add, modify and delete events, and draft notices, patch mStoreDetail.pri and
 * redraw rows; checkClient and checkCanFill gate actions until a customer is chosen and the visit
 * is signed in.
 */
package com.garbenor.waiqing.ui.storeplan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoTextAdapter;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.fillitem.CustomerFillHandler;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.offline.OfflineUploadData;
import com.garbenor.waiqing.ui.offline.StoreOfflineUploadDataProvider;
import com.garbenor.waiqing.ui.photo.Photo;
import com.garbenor.waiqing.ui.photo.PhotoDetailActivity;
import com.garbenor.waiqing.ui.photo.PhotoFillActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.report.PatrolReportInfo;
import com.garbenor.waiqing.ui.report.ReportPhoto;
import com.garbenor.waiqing.ui.report.arrival.ArrivalActivity;
import com.garbenor.waiqing.ui.report.compete.Compete;
import com.garbenor.waiqing.ui.report.compete.CompeteDetailActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteFillActivity;
import com.garbenor.waiqing.ui.report.date.DateActivity;
import com.garbenor.waiqing.ui.report.display.Display;
import com.garbenor.waiqing.ui.report.display.DisplayDetailActivity;
import com.garbenor.waiqing.ui.report.display.DisplayFillActivity;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing.ui.report.returns.ReturnsActivity;
import com.garbenor.waiqing.ui.report.sale.SaleActivity;
import com.garbenor.waiqing.ui.report.storage.StorageActivity;
import com.garbenor.waiqing.ui.report.summary.Summary;
import com.garbenor.waiqing.ui.report.summary.SummaryDetailActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryFillActivity;
import com.garbenor.waiqing.ui.store.StoreBaseItem;
import com.garbenor.waiqing.ui.store.StoreLookLocationActivity;
import com.garbenor.waiqing.ui.store.lostvisit.Lostvisit;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitFillActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for a store visit; subclasses may override getDataType, getDraftId,
 * requestGetModules and the hooks below. It is its own OnClickListener so RegisterAdapter can
 * route clicks on the two sign rows back here.
 */
public class StorePlanBaseFillActivity extends FillActivity implements View.OnClickListener{
	
	/**
	 * Request codes for StoreSignActivity; onActivityResult handles both sign-in and sign-out
	 * results the same way.
	 */
	protected final int RequestCode_Sign_In = 1010;
	protected final int RequestCode_Sign_Out = 1011;
	
	/**
	 * Result of LostvisitFillActivity; RESULT_OK closes this screen.
	 */
	protected final int RequestCode_Lostvisit = 2000;
	
	/**
	 * Id of the visit record. It is empty for a visit created without a plan, which
	 * buildPatrolParams marks as add_patrol. It is replaced by the server id in updateUI and after
	 * a first sign-in.
	 */
	protected String mPatCliId;
	protected String mCliId;
	protected String mUid;
	/**
	 * Start of the visit day in seconds, from WUtils.getDayZeroClockSecond; it is part of the
	 * draft id and of the detail request.
	 */
	protected long mDayTime;
	/**
	 * Parsed from the string extra "plan_type" and forwarded in PatrolParams; a value of 2 makes
	 * onCreate take the day from the passed item's id.
	 */
	protected int mPlanType;
	/**
	 * Fallback for PatrolParams.is_again while no detail has been loaded.
	 */
	protected boolean mIsAgain;
	protected String mPatType;
	
	/**
	 * Title text button for reporting a lost visit; updateUI decides whether it shows.
	 */
	protected View mViewTitleRight;
	protected RegisterAdapter mRegisterAdapter;
	protected SimpleTextViewAdapter mLostVisitTipAdapter;
	protected PhotoTextAdapter mTextAdapter;
	protected InfoItemAdapter mWorkAdapter;
	
	/**
	 * Set once the module list arrives; until then a pull-down asks for modules again instead of
	 * the detail.
	 */
	protected boolean mHasGetModule;
	protected StoreDetail mStoreDetail;
	/**
	 * Per-visit store of report drafts, read from XDB only for the local user when online; when it
	 * is null, every draft text is empty.
	 */
	protected StorePlanDraft mDraft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fields are set before super.onCreate so that any hook the base class calls during
		// creation already sees them. A missing day_time is passed on as 0.
		mPatCliId = getIntent().getStringExtra("pat_cli_id");
		mUid = getIntent().getStringExtra("uid");
		mDayTime = WUtils.getDayZeroClockSecond(getIntent().getLongExtra("day_time", 0));
		mCliId = getIntent().getStringExtra("cli_id");
		mPatType = getIntent().getStringExtra("pat_type");
		mPlanType = SystemUtils.safeParseInt(getIntent().getStringExtra("plan_type"));
		mIsAgain = getIntent().getBooleanExtra("is_again", false);
		
		setIsHideViewFirstLoad(true);
		// Saved state wins over the intent for the two ids, since a sign-in can assign a visit id
		// after launch.
		if (savedInstanceState != null) {
			mPatCliId = savedInstanceState.getString("pat_cli_id");
			mCliId = savedInstanceState.getString("cli_id");
		}

		// A passed StoreBaseItem takes priority over both the intent extras and the saved state
		// for the two ids.
		StoreBaseItem data = (StoreBaseItem) getIntent().getSerializableExtra("data");
		if (data != null) {
			mPatCliId = data.getId();
			mCliId = data.cli_id;
			
			// For any item that is not a staff-day Record, or whenever plan type is 2, the item id
			// is parsed as seconds and cut back to the start of its day.
			if (!(data instanceof StorePlanStaffDayActivity.Record) || mPlanType == 2) {
				mDayTime = WUtils.getDayZeroClockSecond(SystemUtils.safeParseLong(data.getId()));
			}
		}
		
		super.onCreate(savedInstanceState);
		
		// Drafts for this screen are kept in mDraft, read below, rather than through the base
		// flag.
		mReadDraft = false;
		
		// No refresh on create; the detail is fetched only after the module list has arrived (see
		// onGetModulesSuccess).
		setIsCreateRefresh(false);
		
		enableRefresh();
		
		mViewTitleRight = addTextButtonInTitleRight(R.string.store_plan_lost_states);
		mViewTitleRight.setVisibility(View.GONE);
		
		// The customer row opens CompanyActivity, and CustomerFillHandler is registered under the
		// same label.
		addInfoItemLaunchInfo(R.string.customer, CompanyActivity.class, true);
		registerIdPlugin(getString(R.string.customer), new CustomerFillHandler());
		
		// Runners for the two HTTP events this class pushes itself.
		mEventManager.registerEventRunner(WQEventCode.HTTP_StoreGetModules, new GetModulesRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_StoreDetail, new StoreDetailRunner());
		
		// Only the visit owner listens for report add, modify and delete events; these are matched
		// to this visit by pat_cli_id in onEventRunEnd.
		if (IMKernel.isLocalUser(mUid)) {
			addAndManageEventListener(WQEventCode.HTTP_ReportOrderAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportStorageAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportSaleAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportReturnsAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportArrivalAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportDateAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportDisplayAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportCompeteAdd);
			addAndManageEventListener(WQEventCode.HTTP_PhotoAdd);
			addAndManageEventListener(WQEventCode.HTTP_ReportSummaryAdd);
			
			addAndManageEventListener(WQEventCode.HTTP_ReportOrderModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportStorageModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportSaleModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportReturnsModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportArrivalModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportDateModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportDisplayModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportCompeteModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportDisplayModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportCompeteModify);
			addAndManageEventListener(WQEventCode.HTTP_PhotoModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportSummaryModify);
			
			addAndManageEventListener(WQEventCode.HTTP_ReportOrderDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportStorageDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportSaleDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportReturnsDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportArrivalDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportDateDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportDisplayDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportCompeteDelete);
			addAndManageEventListener(WQEventCode.HTTP_ReportSummaryDelete);
			addAndManageEventListener(WQEventCode.HTTP_PhotoDelete);
			
			// Offline, Save is removed. Delete is removed outright for data type 2 with plan type
			// 1; in other cases it is only hidden until updateUI shows it once a detail exists.
			if (mIsOfflineMode) {
				initTabButton(false, false);
				mTabButtonAdapter.removeItemById(getString(R.string.save));
				
				if (getDataType() == 2
						&& mPlanType == 1) {
					mTabButtonAdapter.removeItemById(getString(R.string.delete));
				}
				mTabButtonAdapter.hideItem(R.string.delete);
				
				addAndManageEventListener(WQEventCode.Notify_OfflineUploadDataUpdated);
				checkInfoItemEmpty();
			}else {
				// The online draft is keyed by getDraftId, so each visit and day has its own
				// draft.
				mDraft = XDB.getInstance().readById(getDraftId(), StorePlanDraft.class, true);
			}
			addAndManageEventListener(WQEventCode.Notify_StorePlanDraftChanged);
		}
		
		// Starts the load chain for every user, whether or not they own the visit.
		requestGetModules();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.store_work;
	}
	
	/**
	 * Concatenates the visit id and the day; e.g. id "p9" with day 1000 gives "p91000", and a null
	 * id gives "null1000" through String.valueOf.
	 */
	protected String getDraftId(){
		return new StringBuilder(String.valueOf(mPatCliId)).append(String.valueOf(mDayTime)).toString();
	}
	
	@Override
	public boolean isModify() {
		// In offline mode the screen always counts as modified.
		return mIsOfflineMode ? true : super.isModify();
	}
	
	protected void requestGetModules(){
		pushEvent(WQEventCode.HTTP_StoreGetModules, mPatType);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pat_cli_id", mPatCliId);
		outState.putString("cli_id", mCliId);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Sections in order: lost-visit tip, gap, customer and location rows, gap, sign rows,
		// work-content header, gap, module rows, module tip.
		mSectionAdapter = new SectionAdapter();
		
		mLostVisitTipAdapter = new SimpleTextViewAdapter(this);
		TextView tv = mLostVisitTipAdapter.getTextView();
		tv.setPadding(SystemUtils.dipToPixel(this, 12), SystemUtils.dipToPixel(this, 10), 
				SystemUtils.dipToPixel(this, 12), 0);
		mSectionAdapter.addSection(mLostVisitTipAdapter);
		mLostVisitTipAdapter.setIsShow(false);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		// A new visit must have its customer chosen; an existing visit shows the customer fixed,
		// with a contacts icon when online.
		if (TextUtils.isEmpty(mPatCliId)) {
			infoAdapter.addMustFitItem(R.string.customer);
		}else {
			InfoItemAdapter.InfoItem ii = InfoItemAdapter.InfoItem.build(R.string.customer);
			if (!mIsOfflineMode) {
				ii.arrowResId(R.drawable.tab_btn_contacts);
			}
			infoAdapter.addItem(ii);
		}
		infoAdapter.addItemWithArrowResId(com.garbenor.library.R.string.location, R.drawable.tab_btn_map);
		// The location row starts without an arrow; one is shown only once a location with nonzero
		// coordinates is known.
		infoAdapter.findInfoItemById(com.garbenor.library.R.string.location).mShowArrow = false;
		infoAdapter.setOnChildViewClickListener(this);
		
		mSectionAdapter.addSection(infoAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		mRegisterAdapter = new RegisterAdapter(this);
		mSectionAdapter.addSection(mRegisterAdapter);
		
		mSectionAdapter.addSection(mTextAdapter = new PhotoTextAdapter(R.string.store_plan_work_content));
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 8)));
		
		// Left empty here; onGetModulesSuccess adds one row per enabled module.
		mWorkAdapter = new InfoItemAdapter();
		mSectionAdapter.addSection(mWorkAdapter);
		
		SimpleTextViewAdapter adapter = new SimpleTextViewAdapter(this);
		TextView tvModuleTip = adapter.getTextView();
		tvModuleTip.setPadding(SystemUtils.dipToPixel(this, 12), SystemUtils.dipToPixel(this, 10), 
				SystemUtils.dipToPixel(this, 12), 0);
		tvModuleTip.setText(getString(R.string.store_plan_module_tip));
		tvModuleTip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_info, 0, 0, 0);
		
		mSectionAdapter.addSection(adapter);
		
		return mSectionAdapter;
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Before the modules arrive, a pull-down retries the module request. For a new visit there
		// is nothing to fetch, so the refresh just ends. Otherwise it requests the detail with the
		// five parameters StoreDetailRunner reads, in the same order.
		if (mHasGetModule) {
			if (TextUtils.isEmpty(mPatCliId)) {
				postCompleteRefresh();
			}else {
				pushEventRefresh(WQEventCode.HTTP_StoreDetail, mPatCliId, mUid, mDayTime, mCliId, mPatType);
			}
		}else {
			requestGetModules();
			postCompleteRefresh();
		}
	}
	
	/**
	 * completeRefresh is queued with post so it runs after the current call returns, not inside
	 * the refresh callback.
	 */
	protected void postCompleteRefresh(){
		post(new Runnable() {
			
			@Override
			public void run() {
				completeRefresh();
			}
		});
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if (event.getEventCode() == WQEventCode.HTTP_StoreGetModules) {
			if (event.isSuccess()) {
				mHasGetModule = true;
				hideFailView();
				
				// The list holds module codes as strings, as parsed by GetModulesRunner.
				List<String> modules = event.findReturnParam(List.class);
				onGetModulesSuccess(modules);
			}else {
				// On failure the text shown is the one set in onHandleXHttpException.
				mPullToRefreshPlugin.onRefreshFail(event);
			}
		}else if (event.getEventCode() == WQEventCode.HTTP_StoreDetail) {
			if (event.isSuccess()) {
				updateUI(event.findReturnParam(StoreDetail.class));
				
				if (mIsOfflineMode) {
					checkInfoItemEmpty();
				}
	    	}
		}else if (event.getEventCode() == WQEventCode.Notify_StorePlanDraftChanged) {
			// Only a draft whose id matches this visit is taken; the rows are then redrawn from
			// the loaded detail's report info.
			StorePlanDraft d = event.findParam(StorePlanDraft.class);
			if (d != null && d.getId().equals(getDraftId())) {
				mDraft = d;
				updatePatrolReportInfo(mStoreDetail.pri);
			}
		}else if (event.getEventCode() == WQEventCode.Notify_OfflineUploadDataUpdated) {
			// Offline data is turned into a StoreDetail so it can share the online display path.
			OfflineUploadData data = event.findParam(OfflineUploadData.class);
			updateUI(StoreOfflineUploadDataProvider.uploadDataToStoreDetail(data));
		}else {
			// All other events are report add, modify and delete responses. They apply only when
			// the response's pat_cli_id matches this visit; a response without that key throws and
			// is ignored.
			if (event.isSuccess()) {
				JSONObject jo = event.findReturnParam(JSONObject.class);
				if (jo != null) {
					try {
						if (TextUtils.equals(mPatCliId, jo.getString("pat_cli_id"))) {
							onModuleFillSuccess(event, jo);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * A null detail leaves the screen unchanged.
	 */
	protected void updateUI(StoreDetail detail){
		if (detail != null) {
			mStoreDetail = detail;
			// Adopts the server id, so later requests and the draft id use it.
			mPatCliId = detail.getId();
			
			setInfoItemLaunchInfoResult(R.string.customer, new FindActivity.FindResult(mStoreDetail.cli_id, mStoreDetail.cli_name));
			if (!TextUtils.isEmpty(mStoreDetail.store_id)) {
				setInfoItemLaunchInfoResult(R.string.store, new FindActivity.FindResult(mStoreDetail.store_id, mStoreDetail.store_name));
			}
			// The location arrow needs text and both coordinates nonzero; e.g. a latitude of 0
			// hides it.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, com.garbenor.library.R.string.location, mStoreDetail.cli_location, 
					!TextUtils.isEmpty(mStoreDetail.cli_location) && mStoreDetail.cli_lat != 0 && mStoreDetail.cli_lng != 0);
			
			if (mIsOfflineMode) {
				mTabButtonAdapter.showItem(R.string.delete);
			}
			
			mRegisterAdapter.setValue(mStoreDetail, mUid);
			
			updatePatrolReportInfo(mStoreDetail.pri);
			
			// A current lost_time is shown first, and failing that last_lost_time; when both are 0
			// the tip is hidden.
			if (mStoreDetail.lost_time == 0) {
				if (mStoreDetail.last_lost_time == 0) {
					mLostVisitTipAdapter.setIsShow(false);
				}else {
					mLostVisitTipAdapter.setIsShow(true);
					mLostVisitTipAdapter.getTextView().setText(this.getLostTimeShow(mStoreDetail.last_lost_time));
				}
			}else {
				mLostVisitTipAdapter.setIsShow(true);
				mLostVisitTipAdapter.getTextView().setText(this.getLostTimeShow(mStoreDetail.lost_time));
			}
			
			// The lost-visit button is shown only to the owner, online, before arrival sign-in
			// (canFill false) and while the visit is not already lost.
			if (IMKernel.isLocalUser(mUid) && !mIsOfflineMode) {
				if (mStoreDetail.canFill()) {
					mViewTitleRight.setVisibility(View.GONE);
				}else {
					if (mStoreDetail.lost_time == 0) {
						mViewTitleRight.setVisibility(View.VISIBLE);
					}else {
						mViewTitleRight.setVisibility(View.GONE);
					}
				}
			}else {
				mViewTitleRight.setVisibility(View.GONE);
			}
		}
	}
	
	private String getLostTimeShow(long time){
		// Puts the visit time, formatted by DateFormatUtils.formatBarsYMdHm, into the
		// store_losttip text.
		return getString(R.string.store_losttip, DateFormatUtils.formatBarsYMdHm(time));
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException exception) {
		super.onHandleXHttpException(event, exception);
		// Only for the module request does the server message replace the fail text.
		if (event.getEventCode() == WQEventCode.HTTP_StoreGetModules) {
			String fail = exception.getMessage();
			if (!TextUtils.isEmpty(fail)) {
				setFailText(fail);
			}
		}
	}
	
	/**
	 * Merges the report response into the visit's report info and redraws the rows. A delete then
	 * clears the matching id, so the next click on that row opens the fill screen instead of the
	 * detail.
	 */
	protected void onModuleFillSuccess(Event event,JSONObject jo) throws Exception{
		
		mStoreDetail.pri.update(jo);
		
		updatePatrolReportInfo(mStoreDetail.pri);
		
		int code = event.getEventCode();
		if (code == WQEventCode.HTTP_PhotoDelete) {
			mStoreDetail.pri.photo_id = null;
		}else if (code == WQEventCode.HTTP_ReportDisplayDelete) {
			mStoreDetail.pri.exhibit_id = null;
		}else if (code == WQEventCode.HTTP_ReportCompeteDelete) {
			mStoreDetail.pri.compete_id = null;
		}else if (code == WQEventCode.HTTP_ReportSummaryDelete) {
			mStoreDetail.pri.summa_id = null;
		}
		
	}
	
	/**
	 * Left empty; this screen writes no offline upload data itself.
	 */
	@Override
	public void saveOfflineUploadData() {
	}
	
	@Override
	public String getOfflineDataId() {
		// Offline data for this screen is keyed by the visit id.
		return mPatCliId;
	}

	@Override
	protected boolean onCheckFillChange() {
		// Always reports no fill change to the base class.
		return false;
	}
	
	/**
	 * Each count row shows its value when present; otherwise it is blank, with an arrow only for
	 * the owner. The display, compete, photo and summary rows show their report when it exists and
	 * then drop the matching draft; otherwise the owner sees the draft marker from buildDraftShow.
	 */
	protected void updatePatrolReportInfo(PatrolReportInfo pp){
		if (WUtils.isZero(pp.order_price)) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_order, "", IMKernel.isLocalUser(mUid));
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_order, "¥" + pp.order_price, true);
		}
		
		if (pp.storage_num != 0) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage, getString(R.string.store_plan_num, pp.storage_num), true);
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage, "", IMKernel.isLocalUser(mUid));
		}
		
		if (!TextUtils.isEmpty(pp.daysale_product_price)) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_sale, 
					"¥" + pp.daysale_product_price, true);
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_sale, "", IMKernel.isLocalUser(mUid));
		}
		
		if (pp.return_num != 0) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_returns, getString(R.string.store_plan_num, pp.return_num), true);
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_returns, "", IMKernel.isLocalUser(mUid));
		}
		
		if (pp.arrival_num != 0) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_arrival, getString(R.string.store_plan_num, pp.arrival_num), true);
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_arrival, "", IMKernel.isLocalUser(mUid));
		}
		
		if (pp.date_num != 0) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_date, getString(R.string.store_plan_num, pp.date_num), true);
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_date, "", IMKernel.isLocalUser(mUid));
		}
		
		// Draft ids here match those passed by onInfoItemClicked: "2" display, "3" compete, "1"
		// photo, "4" summary.
		String displayShow = pp.getDisplayShow();
		if (TextUtils.isEmpty(displayShow)) {
			if (IMKernel.isLocalUser(mUid)) {
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.chenlie, buildDraftShow("2"), true);
			}else {
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.chenlie, "", false);
			}
		}else {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.chenlie, displayShow, true);
			checkDraft("2");
		}
		
		if (!TextUtils.isEmpty(pp.compete_name)) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.jingpin, pp.compete_name, true);
			checkDraft("3");
		}else {
			if (IMKernel.isLocalUser(mUid)) {
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.jingpin, 
						buildDraftShow("3"), true);
			}else{
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.jingpin, "", false);
			}
		}
		
		if (pp.photo_photo_num != 0) {
			// e.g. photo_photo_num 3 gives the photo label, then "3", then the zhang label.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.camera_upload, 
					new StringBuilder(getString(R.string.photo)).append(pp.photo_photo_num).append(getString(R.string.zhang)).toString(), true);
			checkDraft("1");
		}else {
			if (IMKernel.isLocalUser(mUid)) {
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.camera_upload, 
						buildDraftShow("1"), true);
			}else{
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.camera_upload, "", false);
			}
		}
		
		if (!TextUtils.isEmpty(pp.summa_text)) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_summary, pp.summa_text, true);
			checkDraft("4");
		}else {
			if (IMKernel.isLocalUser(mUid)) {
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_summary, 
						buildDraftShow("4"), true);
			}else{
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_summary, "", false);
			}
		}
	}
	
	/**
	 * Once a report exists, its draft is removed from PhotoDraftManager and from mDraft.
	 */
	protected void checkDraft(String draftId){
		if (mDraft != null) {
			ReportPhoto rp = mDraft.getDraft(draftId);
			PhotoDraftManager.deleteDraft((PhotoDraftProtocol) rp);
			mDraft.removeDraft(draftId);
		}
	}
	
	/**
	 * Returns "" when there is no draft store or no draft under the id. Otherwise it returns a red
	 * "[draft]" label, then a space and the draft's summary when that is not empty. The span is
	 * set before the summary is appended, and since it is exclusive at both ends, only the
	 * bracketed label is red.
	 */
	protected CharSequence buildDraftShow(String draftId) {
		CharSequence sequence;
		if (mDraft == null) {
			sequence = "";
		} else {
			ReportPhoto rp = mDraft.getDraft(draftId);
			if (rp == null) {
				sequence = "";
			} else {
				SpannableStringBuilder builder = new SpannableStringBuilder();
				sequence = builder;
				builder.append("[").append(getString(R.string.draft)).append("]");
				builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 
						0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				String show = rp.getPatrolDraftShow();
				if (!TextUtils.isEmpty(show)) {
					builder.append(" ").append(show);
				}
			}
		}
		return sequence;
	}
	
	protected void onGetModulesSuccess(List<String> modules){
		// The work-content header shows when any code arrives, even one that is not matched below.
		mTextAdapter.setIsShow(modules.size() > 0);
		// Each known code adds a row and its launch target; rows follow this fixed order whatever
		// the list order, and unknown codes are ignored.
		if (modules.contains("2")) {
			mWorkAdapter.addItem(R.string.report_order, "", true);
			addInfoItemLaunchInfo(R.string.report_order, OrderActivity.class, true);
		}
		
		if (modules.contains("3")) {
			mWorkAdapter.addItem(R.string.report_storage, "", true);
			addInfoItemLaunchInfo(R.string.report_storage, StorageActivity.class, true);
		}
		
		if (modules.contains("4")) {
			mWorkAdapter.addItem(R.string.report_sale, "", true);
			addInfoItemLaunchInfo(R.string.report_sale, SaleActivity.class, true);
		}
		
		if (modules.contains("5")) {
			mWorkAdapter.addItem(R.string.report_returns, "", true);
			addInfoItemLaunchInfo(R.string.report_returns, ReturnsActivity.class, true);
		}
		
		if (modules.contains("6")) {
			mWorkAdapter.addItem(R.string.report_arrival, "", true);
			addInfoItemLaunchInfo(R.string.report_arrival, ArrivalActivity.class, true);
		}
		
		if (modules.contains("7")) {
			mWorkAdapter.addItem(R.string.report_date, "", true);
			addInfoItemLaunchInfo(R.string.report_date, DateActivity.class, true);
		}
		
		if (modules.contains("8")) {
			// The four photo-report rows are single-line with an arrow, and their clicks go
			// through launchReportPhotoFillOrDetailActivity.
			mWorkAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.chenlie).showArrow(true).singleLine(true));
			addInfoItemLaunchInfo(R.string.chenlie, DisplayFillActivity.class, true);
		}
		
		if (modules.contains("9")) {
			mWorkAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.jingpin).showArrow(true).singleLine(true));
			addInfoItemLaunchInfo(R.string.jingpin, CompeteFillActivity.class, true);
		}
		
		if (modules.contains("10")) {
			mWorkAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.camera_upload).showArrow(true).singleLine(true));
			addInfoItemLaunchInfo(R.string.camera_upload, PhotoFillActivity.class, true);
		}
		
		if (modules.contains("11")) {
			mWorkAdapter.addItem(R.string.report_summary, "", true);
			addInfoItemLaunchInfo(R.string.report_summary, SummaryFillActivity.class, true);
		}
		
		mWorkAdapter.notifyDataSetChanged();
		// A new visit has no detail to fetch, so first load ends here; otherwise a refresh starts
		// to fetch the detail.
		if (TextUtils.isEmpty(mPatCliId)) {
			mPullToRefreshPlugin.onFirstLoadSuccess();
		}else {
			startRefresh();
		}
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String id, FindActivity.FindResult fr) {
		super.setInfoItemLaunchInfoResult(id, fr);
		// Choosing a customer updates mCliId and, when the result carries a Company, the location
		// row.
		if (fr != null && id.equals(getString(R.string.customer))) {
			mCliId = fr.getId();
			if (fr.object != null && fr.object instanceof Company) {
				Company c = (Company) fr.object;
				InfoItemAdapter.updateInfoItem(mSectionAdapter, com.garbenor.library.R.string.location, c.location, 
						!TextUtils.isEmpty(c.location) && c.lat != 0 && c.lng != 0);
			}
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Reporting a lost visit needs a customer. The Lostvisit is built from customer, store and
		// visit id; if building it throws, the trace is printed and nothing is launched.
		if (checkClient()) {
			try {
				JSONObject jo = new JSONObject();
				buildClientInfo(jo);
				buildStoreInfo(jo);
				jo.put("id", mPatCliId);
				LostvisitFillActivity.launchForResult(this, new Lostvisit(jo), 
						buildPatrolParams(), RequestCode_Lostvisit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		// Work rows open only after checkCanFill passes and a detail is loaded. The four
		// photo-report rows are routed here, and the rest go through the base launch, where
		// onInterceptLaunchInfoItem adds extras.
		if (mWorkAdapter.containInfoItem(item)) {
			if (checkCanFill() && mStoreDetail != null) {
				PatrolReportInfo pri = mStoreDetail.pri;
				if (item.equalTextId(R.string.chenlie)) {
					this.launchReportPhotoFillOrDetailActivity(pri.exhibit_id, 
							"2", DisplayFillActivity.class, DisplayDetailActivity.class);
				}else if (item.equalTextId(R.string.jingpin)) {
					this.launchReportPhotoFillOrDetailActivity(pri.compete_id, 
							"3", CompeteFillActivity.class, CompeteDetailActivity.class);
				}else if (item.equalTextId(R.string.camera_upload)) {
					this.launchReportPhotoFillOrDetailActivity(pri.photo_id, 
							"1", PhotoFillActivity.class, PhotoDetailActivity.class);
				}else if (item.equalTextId(R.string.report_summary)) {
					this.launchReportPhotoFillOrDetailActivity(pri.summa_id, 
							"4", SummaryFillActivity.class, SummaryDetailActivity.class);
				}else {
					super.onInfoItemClicked(item, view);
				}
			}
		}else {
			super.onInfoItemClicked(item, view);
		}
	}
	
	/**
	 * With no report id, only the owner can open the fill screen, seeded with any draft. With an
	 * id, offline mode reopens the fill screen with the stored upload item, while online mode
	 * opens the detail screen.
	 */
	protected void launchReportPhotoFillOrDetailActivity(String id,String draftId,
			Class<?> fillClass,Class<?> detailClass){
		if (TextUtils.isEmpty(id)) {
			if (IMKernel.isLocalUser(mUid)) {
				Intent i = new Intent(this, fillClass);
				if (mDraft != null) {
					ReportPhoto rp = mDraft.getDraft(draftId);
					if (rp != null) {
						i.putExtra("draft", rp);
					}
				}
				// draft_id is always sent, so the fill screen can store a draft under the same
				// key.
				i.putExtra("draft_id", draftId);
				i.putExtra("patrol", buildPatrolParams());
				startActivity(i);
			}
		}else {
			if (mIsOfflineMode) {
				// The draft id picks the stored item class; an unmatched id launches nothing.
				Class<? extends ReportPhoto> clazz = null;
				if ("2".equals(draftId)) {
					clazz = Display.class;
				}else if ("3".equals(draftId)) {
					clazz = Compete.class;
				}else if ("1".equals(draftId)) {
					clazz = Photo.class;
				}else if ("4".equals(draftId)) {
					clazz = Summary.class;
				}
				
				if (clazz != null) {
					Intent i = new Intent(this, fillClass);
					i.putExtra("patrol", buildPatrolParams());
					i.putExtra("data", 
							StoreOfflineUploadDataProvider.readReportPhotoItem(getParentFunId(), mPatCliId, clazz)
							);
					startActivity(i);
				}
			}else {
				Intent i = new Intent(this, detailClass);
				i.putExtra("id", id);
				i.putExtra("patrol", buildPatrolParams());
				startActivity(i);
			}
		}
	}
	
	@Override
	protected boolean onInterceptLaunchInfoItem(Intent i,FillActivity.InfoItemLaunchInfo li,InfoItemAdapter.InfoItem infoitem) {
		// Adds the visit parameters and uid for work rows, and only the visit parameters for the
		// customer row, keeping the base return value.
		boolean bRet = super.onInterceptLaunchInfoItem(i, li, infoitem);
		
		if (mWorkAdapter.containInfoItem(infoitem)) {
			i.putExtra("patrol", buildPatrolParams());
			i.putExtra("uid", mUid);
		}else if (infoitem.equalTextId(R.string.customer)) {
			i.putExtra("patrol", buildPatrolParams());
		}
		
		return bRet;
	}
	
	/**
	 * Packs the visit context for report screens. With no visit id, add_patrol is 1 and
	 * no_plan_add is "1". is_again is true when the loaded detail has a nonzero lost_time, else it
	 * uses the intent flag.
	 */
	protected PatrolParams buildPatrolParams(){
		PatrolParams pp = new PatrolParams();
		if (TextUtils.isEmpty(mPatCliId)) {
			pp.add_patrol = 1;
			pp.no_plan_add = "1";
		}
		pp.patrol_cli_id = mPatCliId;
		pp.data_type = getDataType();
		pp.plan_type = mPlanType;
		pp.day_time = mDayTime;
		pp.cli_id = mCliId;
		if (mStoreDetail != null) {
			pp.is_again = mStoreDetail.lost_time != 0;
		}else {
			pp.is_again = mIsAgain;
		}
		FindActivity.FindResult fr = this.getFindResult(R.string.customer);
		if (fr != null) {
			pp.cli_name = fr.showString;
		}
		
		// Store fields are filled only when a store result was set, which happens in updateUI when
		// the detail has a store_id.
		fr = this.getFindResult(R.string.store);
		if (fr != null) {
			pp.store_id = fr.getId();
			pp.store_name = fr.showString;
		}
		return pp;
	}
	
	/**
	 * Data type sent in PatrolParams; it also decides in onCreate whether offline mode removes
	 * Delete.
	 */
	protected int getDataType(){
		return 2;
	}
	
	/**
	 * Builds the record for StoreSignActivity. With no detail it uses a random UUID id plus the
	 * chosen customer. Otherwise it copies the detail, with last_lost_time preferring a nonzero
	 * lost_time. If building throws, it returns null.
	 */
	public StorePlanStaffDayActivity.Record buildStoreSignInfo(){
		StorePlanStaffDayActivity.Record record = null;
		try {
			JSONObject jo = new JSONObject();
			if (mStoreDetail == null) {
				jo.put("id", UUID.randomUUID().toString());
				buildClientInfo(jo);
			} else {
				StoreDetail storeDetail = mStoreDetail;
				jo.put("id", storeDetail.getId());
				jo.put("cli_id", storeDetail.cli_id);
				jo.put("cli_name", storeDetail.cli_name);
				jo.put("cli_location", storeDetail.cli_location);
				jo.put("cli_lng", storeDetail.cli_lng);
				jo.put("cli_lat", storeDetail.cli_lat);
				jo.put("last_lost_time", storeDetail.lost_time == 0 ? 
						storeDetail.last_lost_time : storeDetail.lost_time);
			}
			
			record = new StorePlanStaffDayActivity.Record(jo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}
	
	/**
	 * Needs a chosen customer. Location comes from the detail when loaded, else from the customer
	 * result, whose object must be a Company.
	 */
	protected void buildClientInfo(JSONObject jo)throws Exception{
		FindActivity.FindResult result = getFindResult(R.string.customer);
		jo.put("cli_id", result.getId());
		jo.put("cli_name", result.showString);
		
		if (mStoreDetail != null) {
			jo.put("cli_location", mStoreDetail.cli_location);
			jo.put("cli_lng", mStoreDetail.cli_lng);
			jo.put("cli_lat", mStoreDetail.cli_lat);
		}else {
			Company c = (Company) result.object;
			jo.put("cli_location", c.location);
			jo.put("cli_lng", c.lng);
			jo.put("cli_lat", c.lat);
		}
	}
	
	/**
	 * When there is neither a detail nor a store result, no store keys are written.
	 */
	protected void buildStoreInfo(JSONObject jo) throws Exception{
		if (mStoreDetail != null) {
			jo.put("store_id", mStoreDetail.store_id);
			jo.put("store_name", mStoreDetail.store_name);
		}else {
			FindActivity.FindResult result = getFindResult(R.string.store);
			if (result != null) {
				jo.put("store_id", result.getId());
				jo.put("store_name", result.showString);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Top row: while the arrival prompt shows, a tap signs in after a customer check;
		// otherwise it opens the sign detail once loaded. Bottom row: while the leave prompt
		// shows, a tap signs out after checkCanFill.
		if (v.getId() == R.id.viewTopBg) {
			if (mRegisterAdapter.mTextViewArrival.getVisibility() == View.VISIBLE) {
				if (checkClient()) {
					this.launchSignInActivity();
				}
			}else {
				if (mStoreDetail != null) {
					Bundle b = new Bundle();
					b.putSerializable("data", mStoreDetail);
					SystemUtils.launchActivity(this, StoreSignDetailActivity.class, b);
				}
			}
		}else if (v.getId() == R.id.viewBottomBg) {
			if (mRegisterAdapter.mTextViewLeave.getVisibility() == View.VISIBLE) {
				if (checkCanFill()) {
					// Sign type "2" goes with the sign-out request code, while
					// launchSignInActivity uses "1" with the sign-in code.
					SystemUtils.launchActivityForResult(this, StoreSignActivity.class, 
							StoreSignActivity.buildLaunchBudle("2", 
									buildStoreSignInfo(), buildPatrolParams()), 
							RequestCode_Sign_Out);
				}
			}
		}
	}
	
	protected void launchSignInActivity(){
		SystemUtils.launchActivityForResult(this, StoreSignActivity.class, 
				StoreSignActivity.buildLaunchBudle("1", 
						buildStoreSignInfo(), buildPatrolParams()), 
				RequestCode_Sign_In);
	}

	@Override
	protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem infoItem,
			int viewId, View view) {
		super.onInfoItemChildViewClicked(infoItem, viewId, view);
		
		// The customer icon opens the client detail. The location icon opens the map from the
		// detail's coordinates, or from the chosen Company before any detail; longitude is passed
		// first.
		if (infoItem.equalTextId(R.string.customer)) {
			FindActivity.FindResult result = getFindResult(R.string.customer);
			ClientManageDetailTabActivity.launch(this, result.getId(), result.showString,false);
		}else if (infoItem.equalTextId(com.garbenor.library.R.string.location)) {
			double lat,lng;
			if (mStoreDetail == null) {
				FindActivity.FindResult result = getFindResult(R.string.customer);
				Company c = (Company) result.object;
				lat = c.lat;
				lng = c.lng;
			}else {
				lat = mStoreDetail.cli_lat;
				lng = mStoreDetail.cli_lng;
			}
			StoreLookLocationActivity.launch(this, lng, lat);
		}
	}
	
	/**
	 * One view, inflated once, is returned for every position. Views are injected by
	 * FinalActivity, and both sign rows send clicks to the activity.
	 */
	protected class RegisterAdapter extends HideableAdapter{

		@ViewInject(id = R.id.tvTopInfo)
		public TextView mTextViewTopInfo;
		@ViewInject(id = R.id.tvMiddleInfo)
		public TextView mTextViewMiddleInfo;
		@ViewInject(id = R.id.tvBottomInfo)
		public TextView mTextViewBottomInfo;
		
		@ViewInject(id = R.id.viewTop)
		public View mViewTop;
		@ViewInject(id = R.id.viewMiddle)
		public View mViewMiddle;
		@ViewInject(id = R.id.viewTopBg)
		public View mViewTopBg;
		@ViewInject(id = R.id.viewBottomBg)
		public View mViewBottomBg;
		@ViewInject(id = R.id.tvArrival)
		public TextView mTextViewArrival;
		@ViewInject(id = R.id.tvLeave)
		public TextView mTextViewLeave;
		
		/**
		 * The single inflated view that getView returns each time.
		 */
		View mConvertView;
		
		public RegisterAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.storeplan_adapter_register);
			FinalActivity.initInjectedView(this, mConvertView);
			
			mViewTopBg.setOnClickListener(StorePlanBaseFillActivity.this);
			mViewBottomBg.setOnClickListener(StorePlanBaseFillActivity.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		/**
		 * For the owner the rows always show: status "2", which onActivityResult sets after a
		 * sign, shows the recorded times, and any time still missing shows its prompt. For other
		 * users the rows show only when a time exists, never with prompts, and are hidden
		 * otherwise.
		 */
		public void setValue(StoreDetail detail,String uid){
			if (IMKernel.isLocalUser(uid)) {
				this.setIsShow(true);
				
				if (detail != null && "2".equals(detail.status)) {
					if (detail.arrive_shop_time != 0) {
						mViewTop.setVisibility(View.VISIBLE);
						mTextViewArrival.setVisibility(View.GONE);
						
						mTextViewTopInfo.setText(new StringBuilder(
								DateFormatUtils.format(detail.arrive_shop_time, DateFormatUtils.dfBarsYMdHm))
						.append("\n")
						.append(detail.arrive_shop_loc == null ? "" : detail.arrive_shop_loc).toString());
					}else {
						mViewTop.setVisibility(View.GONE);
						mTextViewArrival.setVisibility(View.VISIBLE);
					}
					
					if (detail.leave_shop_time != 0) {
						mViewMiddle.setVisibility(View.VISIBLE);
						mViewBottomBg.setBackgroundResource(R.drawable.gen_table_bottom);
						mTextViewBottomInfo.setVisibility(View.VISIBLE);
						mTextViewLeave.setVisibility(View.GONE);
						
						mTextViewMiddleInfo.setText(new StringBuilder(
								DateFormatUtils.format(detail.leave_shop_time, DateFormatUtils.dfBarsYMdHm))
						.append("\n")
						.append(detail.leave_shop_loc == null ? "" : detail.leave_shop_loc).toString());
						mTextViewBottomInfo.setText(getRegisterInfo(detail));
					}else {
						mViewMiddle.setVisibility(View.GONE);
						mViewBottomBg.setBackgroundResource(R.drawable.selector_gen_table_bottom);
						mTextViewBottomInfo.setVisibility(View.GONE);
						mTextViewLeave.setVisibility(View.VISIBLE);
					}
				}else {
					mViewTop.setVisibility(View.GONE);
					mTextViewArrival.setVisibility(View.VISIBLE);
					
					mViewMiddle.setVisibility(View.GONE);
					mViewBottomBg.setBackgroundResource(R.drawable.selector_gen_table_bottom);
					mTextViewBottomInfo.setVisibility(View.GONE);
					mTextViewLeave.setVisibility(View.VISIBLE);
				}
			}else {
				if (detail != null && (detail.arrive_shop_time != 0 || detail.leave_shop_time != 0)) {
					setIsShow(true);
					mTextViewArrival.setVisibility(View.GONE);
					mTextViewLeave.setVisibility(View.GONE);
					mViewTop.setVisibility(View.VISIBLE);
					
					if (detail.arrive_shop_time != 0) {
						mViewTopBg.setVisibility(View.VISIBLE);
						if (detail.leave_shop_time == 0) {
							mViewTopBg.setBackgroundResource(R.drawable.selector_gen_table_single);
						}else {
							mViewTopBg.setBackgroundResource(R.drawable.selector_gen_table_top);
						}
						mTextViewTopInfo.setText(new StringBuilder(
								DateFormatUtils.format(detail.arrive_shop_time, DateFormatUtils.dfBarsYMdHm))
						.append("\n")
						.append(detail.arrive_shop_loc).toString());
					}else {
						mViewTopBg.setVisibility(View.GONE);
					}
					
					if (detail.leave_shop_time != 0) {
						mViewMiddle.setVisibility(View.VISIBLE);
						mViewBottomBg.setVisibility(View.VISIBLE);
						mViewBottomBg.setBackgroundResource(R.drawable.gen_table_bottom);
						mTextViewBottomInfo.setVisibility(View.VISIBLE);
						
						mTextViewMiddleInfo.setText(new StringBuilder(
								DateFormatUtils.format(detail.leave_shop_time, DateFormatUtils.dfBarsYMdHm))
						.append("\n")
						.append(detail.leave_shop_loc).toString());
						mTextViewBottomInfo.setText(getRegisterInfo(detail));
					}else {
						mViewMiddle.setVisibility(View.GONE);
						mViewBottomBg.setVisibility(View.GONE);
					}
				}else {
					setIsShow(false);
				}
			}
			
			// Both rows carry the detail as their tag, null included.
			mViewTopBg.setTag(detail);
			mViewBottomBg.setTag(detail);
		}
		
		/**
		 * Builds the stay duration from the two times, adding the arrival and leave offsets only
		 * when each is neither empty nor "-1".
		 */
		protected String getRegisterInfo(StoreDetail detail){
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.store_plan_register_info_time, 
					WUtils.getTimeQuantum(detail.arrive_shop_time, detail.leave_shop_time)));
			if (detail.hasArrivalOffset()) {
				sb.append(",").append(getString(R.string.store_plan_register_info_arrival, detail.arrive_shop_offset));
			}
			if (detail.hasLeaveOffset()) {
				sb.append(",").append(getString(R.string.store_plan_register_info_leave, detail.leave_shop_offset));
			}
			return sb.toString();
		}
	}
	
	/**
	 * Fetches the visit detail. Parameters are read by index in the order onPullDownToRefresh
	 * pushes them, and the day is sent through toString.
	 */
	private static class StoreDetailRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String pat_cli_id = (String) event.getParamAtIndex(0);
			String uid = (String) event.getParamAtIndex(1);
			String day_time = event.getParamAtIndex(2).toString();
			String cli_id = (String) event.getParamAtIndex(3);
			String pat_type = (String) event.getParamAtIndex(4);
			
			RequestParams params = new RequestParams();
			
			params.add("pat_cli_id", pat_cli_id);
			params.add("uid", uid);
			params.add("day_time", day_time);
			params.add("cli_id", cli_id);
			params.add("pat_type", pat_type);

			JSONObject jo = doPost(event, "/patrol/det", params);
			
			// The requested id is put into the response because the StoreDetail constructor reads
			// "id".
			jo.put("id", pat_cli_id);
			event.addReturnParam(new StoreDetail(jo));
			event.setSuccess(true);
		}
		
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return !TextUtils.isEmpty(mCliId) && mStoreDetail != null && mStoreDetail.arrive_shop_time != 0;
	}
	
	/**
	 * Non-owners always pass. The owner needs a customer and an arrival sign-in; if not signed in,
	 * a dialog appears whose BUTTON_NEGATIVE click launches sign-in, and the check fails.
	 */
	protected boolean checkCanFill(){
		boolean bRet = true;
		if (IMKernel.isLocalUser(mUid)) {
			if (checkClient()) {
				if (mStoreDetail == null || !mStoreDetail.canFill()) {
					showCustomDialog(R.string.store_arrival_sign, R.string.no, R.string.store_dialog_msg_sign, 
						new DialogInterface.OnClickListener() {
							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which ==  DialogInterface.BUTTON_NEGATIVE){
								launchSignInActivity();
							}
						}
					});
					bRet = false;
				}
			}else {
				bRet = false;
			}
		}
		return bRet;
	}
	
	/**
	 * Fails when no customer is chosen; the dialog's BUTTON_NEGATIVE click opens the customer row.
	 */
	protected boolean checkClient() {
		boolean bRet = true;
		if (TextUtils.isEmpty(mCliId)) {
			showCustomDialog(R.string.store_choose_client, R.string.no, R.string.store_dialog_msg_choose_client, 
				new DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which ==  DialogInterface.BUTTON_NEGATIVE){
						onInfoItemClicked(InfoItemAdapter.findInfoItemById(mSectionAdapter, R.string.customer), null);
					}
				}
			});
			bRet = false;
		}
		return bRet;
	}
	
	protected void showCustomDialog(int yesTextId,int noTextId,int msgTextId,DialogInterface.OnClickListener listener){
		WUtils.showBtnReverseDialog(this, yesTextId, noTextId, msgTextId, listener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A sign result with data sets RESULT_OK for the caller, hides the lost button and merges
		// the sign map. With no detail, a new one is built from the map plus customer and store
		// info; if that fails, the screen finishes.
		switch (requestCode) {
		case RequestCode_Sign_In:
		case RequestCode_Sign_Out:
			if (data != null) {
				setResult(RESULT_OK);
				
				mViewTitleRight.setVisibility(View.GONE);
				
				@SuppressWarnings("unchecked")
				HashMap<String, String> values = (HashMap<String, String>) data.getSerializableExtra("sign");
				
				if (mStoreDetail == null) {
					try {
						JSONObject jo = new JSONObject(values);
						buildClientInfo(jo);
						buildStoreInfo(jo);
						mStoreDetail = new StoreDetail(jo);
						mPatCliId = mStoreDetail.getId();
						// The new visit id is written back to the intent, which onCreate reads on
						// relaunch.
						getIntent().putExtra("pat_cli_id", mPatCliId);
						
						if (mIsOfflineMode) {
							InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, R.string.customer, false);
						}else {
							InfoItemAdapter.updateInfoItemArrowResId(mSectionAdapter, R.string.customer, R.drawable.tab_btn_contacts);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					mStoreDetail.updateSign(new JSONObject(values));
				}
				
				if (mStoreDetail == null) {
					finish();
				}else {
					// After a sign, a current lost time moves to last_lost_time; e.g. lost_time
					// 500 becomes last_lost_time 500 and lost_time 0, so is_again turns false.
					mStoreDetail.status = "2";
					if (mStoreDetail.lost_time != 0) {
						mStoreDetail.last_lost_time = mStoreDetail.lost_time;
						mStoreDetail.lost_time = 0;
					}
					if (mIsOfflineMode) {
						InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, R.string.customer, false);
					}
					mRegisterAdapter.setValue(mStoreDetail, mUid);
					
					checkInfoItemEmpty();
				}
			}
			break;
		case RequestCode_Lostvisit:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Visit detail parsed by JsonParseUtils into the public fields, with pri built from the same
	 * JSON; the constructor needs an "id" key. lostpics is read from "lost_pics".
	 */
	public static class StoreDetail extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public String cli_id;
		public String cli_name;
		public String cli_location;
		public double cli_lat;
		public double cli_lng;
		
		public String store_id;
		public String store_name;
		
		public long arrive_shop_time;
		public String arrive_shop_loc;
		public String arrive_shop_offset;
		
		public long leave_shop_time;
		public String leave_shop_loc;
		public String leave_shop_offset;
		
		public long last_lost_time;
		public long lost_time;
		@JsonAnnotation(jsonKey = "lost_pics", listItem = String.class)
		public List<String> lostpics = new ArrayList<String>();
		public String lost_remark;
		public String lost_loc;
		public String lost_offset;
		
		@JsonAnnotation(listItem = String.class)
		public List<String> pic = Collections.emptyList();
		
		@JsonAnnotation(listItem = CustomFields.class)
		public List<CustomFields> ext_field = Collections.emptyList();
		
		public String plan_type;
		public String status;
		
		public PatrolReportInfo pri;

		public StoreDetail(JSONObject jo) throws JSONException {
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
			pri = new PatrolReportInfo(jo);
		}

		
		/**
		 * Parses the sign result into the same fields of this detail.
		 */
		public void updateSign(JSONObject jo) {
			JsonParseUtils.parse(jo, this);
		}

		/**
		 * Report filling opens only after an arrival sign-in has been recorded.
		 */
		public boolean canFill(){
			return arrive_shop_time != 0;
		}
		
		/**
		 * An offset that is empty or "-1" counts as absent.
		 */
		public boolean hasArrivalOffset(){
			return !TextUtils.isEmpty(arrive_shop_offset) && !"-1".equals(arrive_shop_offset);
		}
		
		public boolean hasLeaveOffset(){
			return !TextUtils.isEmpty(leave_shop_offset) && !"-1".equals(leave_shop_offset);
		}
		
		
	}
	
	/**
	 * Posts pat_type and returns the "modules" string array as the list that onGetModulesSuccess
	 * reads.
	 */
	public static class GetModulesRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String pat_type = (String) event.getParamAtIndex(0);
			
			RequestParams params = new RequestParams();
			params.add("pat_type", pat_type);
			
			JSONObject jo = doPost(event, "/patrol/modules", params);
			List<String> modules = JsonParseUtils.parseStringArray(jo, "modules");
			
			event.addReturnParam(modules);
			event.setSuccess(true);
		}
		
	}
}
