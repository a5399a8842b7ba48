/*
 * Shows a day's store visits, either for the local user or, in leader view, one summary row per
 * person. The data comes over HTTP through two event runners, and isLeader picks which one runs
 * from mLookType. onCreate takes the day from the parent tab and registers the runners and the
 * report events. Pull-down and load-more push HTTP_StoreList or HTTP_StoreLeaderList with the day
 * reduced to its zero-clock seconds. onReplaceItems points mSetAdapter at the leader or store
 * adapter before filling it. onEventRunEnd keeps an id-to-store index from the last store list, so
 * a report response can update one row in place instead of reloading.
 */
package com.garbenor.waiqing.ui.store;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.TimeChooseable;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.store.lostvisit.Lostvisit;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitDetailActivity;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitDraft;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitFillActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanDraft;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends PerspectiveActivity<StoreActivity.Store> 
						implements TimeChooseable{

	/**
	 * Sender filter for leader lists. onMapConditionChanged sets it, using an empty string when
	 * "peopleall" is chosen, and it is sent through WUtils.handleLookTypeUidHttpParam together
	 * with mLookType.
	 */
	protected String mUid;
	
	/**
	 * The chosen day. Requests convert it with WUtils.getDayZeroClockSecond, while fill bundles
	 * and subordinate launches receive it unchanged.
	 */
	protected long mDate;

	protected StoreAdapter mStoreAdapter;
	protected StoreLeaderAdapter mLeaderAdapter;
	
	/**
	 * Index from the last successful HTTP_StoreList run, keyed by store id. It stays null until
	 * that run; the leader list never fills it.
	 */
	private HashMap<String, Store> mMapIdToStore;
	
	public static class Store extends StoreBaseItem{
		private static final long serialVersionUID = 1L;

		public int cli_num;
		public int cli_num_lost;
		public String uid;
		public String uname;
		public double order_price;
		
		/**
		 * Built from the same JSON as the store. Status "3" rows hand it to the lost-visit detail
		 * and fill screens.
		 */
		Lostvisit lostvisit;
		
		/**
		 * One JSON object is parsed three ways: base fields through super, this class's fields
		 * through JsonParseUtils.parse, and a Lostvisit built from the same object.
		 */
		public Store(JSONObject jo) throws JSONException{
			super(jo);
			JsonParseUtils.parse(jo, this);
			lostvisit = new Lostvisit(jo);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.store_no_result);
		// With a parent tab, the day comes from its chooser and the plan drafts for that day are
		// loaded. With no parent in offline mode, it comes from XApplication.getFixSystemTime()
		// divided by 1000. With no parent online, mDate keeps its default of 0.
		StoreTabActivity parent = (StoreTabActivity) getParent();
		if(parent != null){
			mDate = parent.getChooseTime();
			updateDraft(mDate);
		}else if(mIsOfflineMode){
			mDate = XApplication.getFixSystemTime()/1000;
		}
		
		// Each runner runs when its event code is pushed, and its return params reach
		// onEventRunEnd.
		mEventManager.registerEventRunner(WQEventCode.HTTP_StoreList, new GetNormalRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_StoreLeaderList, new GetLeaderRunner());
		
		// add event to refresh
		addAndManageEventListener(WQEventCode.Notify_StorePlanDraftChanged);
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
		addAndManageEventListener(WQEventCode.HTTP_StoreSign);
		
		// Lost-visit add or modify triggers a refresh only when onTriggerBindRefreshEventCode
		// allows it.
		bindRefreshEventCode(WQEventCode.HTTP_LostvisitAdd);
		bindRefreshEventCode(WQEventCode.HTTP_LostvisitModify);
	}
	
	@Override
	protected Collection<PhotoDraftProtocol> onLoadDraft() {
		return new ArrayList<PhotoDraftProtocol>(XDB.getInstance().readAllOrderById(LostvisitDraft.class,true,true));
	}

	@Override
	protected int getAddAdapterTextId() {
		return R.string.store_add;
	}

	@Override
	public void onPullDownToRefresh() {
		// Leader requests send the filtered uid. Normal requests always send the local user, so
		// mUid has no effect there.
		if(isLeader()){
			pushEventRefresh(WQEventCode.HTTP_StoreLeaderList, WUtils.getDayZeroClockSecond(mDate),
					WUtils.handleLookTypeUidHttpParam(mUid,mLookType));
		}else{
			pushEventRefresh(WQEventCode.HTTP_StoreList, WUtils.getDayZeroClockSecond(mDate),IMKernel.getLocalUser());
		}
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		if(isLeader()){
			pushEventLoad(WQEventCode.HTTP_StoreLeaderList, WUtils.getDayZeroClockSecond(mDate),
					WUtils.handleLookTypeUidHttpParam(mUid,mLookType));
		}else{
			pushEventLoad(WQEventCode.HTTP_StoreList, WUtils.getDayZeroClockSecond(mDate),IMKernel.getLocalUser());
		}
	}

	/**
	 * Every look type other than "1", including null, counts as leader.
	 */
	protected boolean isLeader(){
		return !"1".equals(mLookType);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section order fixes row order: add row, drafts, leader rows, then store rows.
		// onReplaceItems clears whichever of the last two was bound before, so only one of them
		// holds items after a reload.
		SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mAddAdapter);
		mDraftAdapter = new StoreLostVisitDraftAdapter();
		adapter.addSection(mDraftAdapter);
		mLeaderAdapter = new StoreLeaderAdapter(this);
		adapter.addSection(mLeaderAdapter);
		adapter.addSection(onCreateSetAdapter());
		return adapter;
	}

	@Override
	protected SetBaseAdapter<Store> onCreateSetAdapter() {
		mStoreAdapter = new StoreAdapter();
		mSetAdapter = mStoreAdapter;
		return mStoreAdapter;
	}

	@Override
	public void onReplaceItems(Collection<Store> list) {
		// Clearing the previously bound adapter before switching stops rows of the other kind from
		// staying visible. Without it, leader rows would remain under a freshly loaded store list
		// after the look type changes.
		if(mSetAdapter != null){
			mSetAdapter.clear();
		}
		if(isLeader()){
			mSetAdapter = mLeaderAdapter;
		}else{
			mSetAdapter = mStoreAdapter;
		}
		super.onReplaceItems(list);
	}

	@Override
	public void setChooseTime(long time) {
		// Changing the day reloads the drafts for the new day, then cancels any refresh already in
		// progress before starting one for the new day.
		mDate = time;
		updateDraft(time);
		
		if(isRefreshing()){
			cancelRefresh();
		}
		startRefresh();
	}
	
	protected void updateDraft(long time){
		mStoreAdapter.setDayTime(WUtils.getDayZeroClockSecond(time));
	}

	@Override
	protected void onMapConditionChanged(HashMap<String, FindActivity.FindResult> mapFindResult) {
		super.onMapConditionChanged(mapFindResult);
		if(isLeader()){
			// The sender condition is looked up by the same localized title StoreFindActivity
			// gives its group. The "peopleall" choice is sent as an empty uid.
			FindActivity.FindResult fr_sender = mapFindResult.get(getString(R.string.store_find_by_sender));
			if("peopleall".equals(fr_sender.getId())){
				mUid = "";
			}else{
				mUid = fr_sender.getId();
			}
		}
	}

	@Override
	protected void onInitLaunchFillActivityBundle(Bundle b) {
		super.onInitLaunchFillActivityBundle(b);
		
		// A new entry gets an empty pat_cli_id and cli_id, the local user and mDate.
		// StoreFillActivity shows its title-right view for this case when online.
		StoreFillActivity.buildBundle(b, "", IMKernel.getLocalUser(), mDate, "",false);
	}
	
	@Override
	protected void onLaunchOfflineModifyActivity(Store item) {
		// Offline edits of status "3" rows open the lost-visit fill screen with request code -1.
		// Their store-again params carry the item id, also parsed as a long, and mark add_patrol.
		// Other statuses use the base handler.
		if("3".equals(item.status)){
			PatrolParams pp = PatrolParams.createStoreAgainParams(item.getId(),
					"",SystemUtils.safeParseLong(item.getId()));
			pp.is_again = false;
			pp.cli_id = item.cli_id;
			pp.cli_name = item.cli_name;
			pp.add_patrol = 1;
			LostvisitFillActivity.launchForResult(this, item.lostvisit, pp, -1);
		}else{
			super.onLaunchOfflineModifyActivity(item);
		}
	}
	
	// item click
	@Override
	protected void onItemClick(final Store item) {
		// Leaders drill into the tapped person's day. Normal users open lost-visit detail for
		// status "3", or otherwise the store fill screen for that row's id and cli_id.
		if(isLeader()){
			StoreSubordinateActivity.launch(this, mDate, item.uid,item.uname);
		}else{
			
			if("3".equals(item.status)){
				LostvisitDetailActivity.launch(this, item.lostvisit, 
						PatrolParams.createStoreAgainParams(item.getId(), item.lostvisit.store_id, mDate));
			}else{
				Bundle b = new Bundle();
				// This calls super's initializer directly, bypassing this class's override, which
				// would write empty ids that the next line replaces anyway.
				super.onInitLaunchFillActivityBundle(b);
				StoreFillActivity.buildBundle(b, item.getId(), getStoreFillUid(), mDate, item.cli_id,false);
				SystemUtils.launchActivity(this, getFillActivityClass(), b);
			}
		}
	}
	
	/**
	 * Uid passed to the fill screen on item click. Subclasses can override it to fill on behalf of
	 * another user.
	 */
	protected String getStoreFillUid(){
		return IMKernel.getLocalUser();
	}
	
	@Override
	protected void onDraftItemClick(PhotoDraftProtocol pdp) {
		LostvisitDraft draft = (LostvisitDraft) pdp;
		// The draft is passed both as the lost visit and as the draft. Its id is parsed as a
		// number, reduced to the day's zero-clock seconds and multiplied by 1000 before going to
		// PatrolParams. Request code 0.
		LostvisitFillActivity.launchForResult(this, draft,draft, 
				PatrolParams.createStoreAgainParams("",draft.store_id,
						WUtils.getDayZeroClockSecond(SystemUtils.safeParseLong(draft.getId())) * 1000L), 0);
	}
	
	@Override
	public boolean onTriggerBindRefreshEventCode(Event event, int triggerEventCode) {
		// Refresh is triggered only when the look type lacks the mine flag; mine views update rows
		// in onEventRunEnd instead.
		return WUtils.lookTypeContainMine(mLookType) == false;
	}

	@Override
	protected boolean checkDraftType(Object obj) {
		return obj instanceof LostvisitDraft;
	}

	// //////////////////////////////////////////////Adapter///////////////////////////////////////
	public static class StoreAdapter extends PerspectiveActivity.PerspectiveSetAdapter<Store>{

		/**
		 * Zero-clock seconds of the shown day, set by setDayTime.
		 */
		private long mDayTime;

		/**
		 * Plan drafts whose id ends with mDayTime, because the lookup uses the LIKE pattern
		 * "%"+time; for example, day 86400 matches ids ending in 86400. Null until setDayTime
		 * runs.
		 */
		private HashMap<String, StorePlanDraft> mMapIdToDraft;
		
		public void setDayTime(long time){
			mDayTime = time;
			mMapIdToDraft = XDB.getInstance().readAllToMapIdLike(StorePlanDraft.class, "%"+time,true);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StorePlanStaffDayActivity.ViewHolder viewholder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.storeplan_adapter_store);
				viewholder = new StorePlanStaffDayActivity.ViewHolder();
				FinalActivity.initInjectedView(viewholder, convertView);
				convertView.setTag(viewholder);
			}else{
				viewholder = (StorePlanStaffDayActivity.ViewHolder) convertView.getTag();
			}

			Store info = (Store) getItem(position);
			
			// Recycled rows keep old content, so time and info text are cleared and the time view
			// is made visible before the status branches run.
			viewholder.mTextViewTime.setText(null);
			viewholder.mTextViewInfo.setText(null);
			viewholder.mTextViewType.setText(info.cli_name);
			viewholder.mTextViewTime.setVisibility(View.VISIBLE);
			StorePlanStaffDayActivity.setStatus(viewholder.mTextViewStatus, info.status);
			
			// Status "2" rows get the shared plan values. If last_lost_time is nonzero, the name
			// gets a return icon prefix.
			if("2".equals(info.status)){
				
				StorePlanStaffDayActivity.setStoreItemPublicValue(viewholder, info, mDayTime, mMapIdToDraft);
				if(info.last_lost_time != 0){
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append("#");
					// The "#" placeholder is covered by the ImageSpan, so only the icon shows,
					// followed by a space and the name.
					ssb.setSpan(new ImageSpan(parent.getContext(),R.drawable.tour_return,ImageSpan.ALIGN_BASELINE), 0, ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.append(" ");
					ssb.append(info.cli_name);
					viewholder.mTextViewType.setText(ssb);
				}else{
					viewholder.mTextViewType.setText(info.cli_name);
				}
			}
			// Status "3" hides the time. The info line shows the lost remark only when it is
			// non-empty and is hidden otherwise.
			if("3".equals(info.status)){
				viewholder.mTextViewTime.setVisibility(View.GONE);
				if(TextUtils.isEmpty(info.lost_remark) == false){
					viewholder.mTextViewInfo.setVisibility(View.VISIBLE);
					viewholder.mTextViewInfo.setText(XApplication.getApplication().getString(R.string.store_plan_lost_remark,
							info.lost_remark));
				}else{
					viewholder.mTextViewInfo.setVisibility(View.GONE);
				}
			}
			// In offline mode, setOfflineStatus styles the row and the status icon and text are
			// cleared.
			if(isOfflineMode()){
				setOfflineStatus(info, viewholder.mTextViewType, convertView);
				viewholder.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				viewholder.mTextViewStatus.setText(null);
			}
			return convertView;
		}
		
	}
	
	public static class StoreLeaderAdapter extends com.garbenor.adapter.SetBaseAdapter<Store>{

		private Context mContext;
		
		public StoreLeaderAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.store_adapter_leader);
				holder = new Holder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			Store info = (Store) getItem(position);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// Builds "uname，visits", then "/lost" in blue only when cli_num_lost is nonzero. For
			// example, 5 visits and 2 lost gives the visit text for 5, a slash, and the lost text
			// for 2 in blue; with 0 lost, the slash and lost part are omitted.
			ssb.append(info.uname).append("，");
			ssb.append(mContext.getString(R.string.store_visit_num,info.cli_num));
			if(info.cli_num_lost != 0){
				ssb.append("/");
				SpannableStringBuilder s = new SpannableStringBuilder(mContext.getString(R.string.store_visit_lost_num,info.cli_num_lost));
				s.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)),
						0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(s);
			}
			holder.mTextViewName.setText(ssb);
			holder.mTextViewReport.setText(mContext.getString(R.string.store_plan_report,info.order_num));
			// The price always shows two decimals, e.g. 12.5 becomes "12.50".
			holder.mTextViewTotal.setText(mContext.getString(R.string.store_plan_total,
					new DecimalFormat("0.00").format(info.order_price)));
			return convertView;
		}
		
	}
	
	// //////////////////////////////////////////////Http/////////////////////////////////////////////
	public static class GetNormalRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Param 0 is the zero-clock day pushed by the activity, turned into a string with
			// toString. Param 1 is the uid. addOffset adds the paging position from the event.
			String day_time = event.getParamAtIndex(0).toString();
			String uid = (String) event.getParamAtIndex(1);
			
			RequestParams params = new RequestParams();
			params.add("day_time", day_time);
			params.add("uid", uid);
			addOffset(params, event);
			
			JSONObject jo = doPost(event, "/patrol/normaluser", params);
			List<Store> stores = JsonParseUtils.parseArrays(jo, "list", Store.class);
			// Return order is the list, then the page info, then the id map. onEventRunEnd finds
			// the map by its type. If two stores share an id, the later one wins in the map.
			event.addReturnParam(stores);
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
			
			HashMap<String, Store> map = new HashMap<String, Store>();
			for(Store info : stores){
				map.put(info.getId(), info);
			}
			event.addReturnParam(map);
		}
	}
	
	private static class GetLeaderRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String day_time = event.getParamAtIndex(0).toString();
			String uid = (String) event.getParamAtIndex(1);

			RequestParams params = new RequestParams();
			params.add("day_time", day_time);
			params.add("uid", uid);
			addOffset(params, event);
			
			// Returns only the list and page info, with no id map, so this runner never updates
			// mMapIdToStore.
			JSONObject jo = doPost(event, "/patrol/normallist", params);
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", Store.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// A changed plan draft is put into the adapter's map only when the map exists, then the
		// list repaints without reloading.
		if(code == WQEventCode.Notify_StorePlanDraftChanged){
			StorePlanDraft draft = event.findParam(StorePlanDraft.class);
			// The map exists only once setDayTime has run; the change repaints at once
			// without reloading.
			if(mStoreAdapter.mMapIdToDraft != null){
				mStoreAdapter.mMapIdToDraft.put(draft.getId(),draft);
			}
			mStoreAdapter.notifyDataSetChanged();
		}else if(code == WQEventCode.HTTP_StoreList){
			// Failed loads keep the previous index.
			if(event.isSuccess()){
				mMapIdToStore = event.findReturnParam(HashMap.class);
			}
		}else if(event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			// Reacts only to successful events that returned a JSON object, and only for look
			// types with the mine flag. Type "4" just restarts the refresh on a store sign. Other
			// types mark the store named by pat_cli_id as status "2" and merge the response into
			// it; an id not in the index restarts the refresh. Any exception here is caught and
			// the list is left unchanged.
			if(jo != null && WUtils.lookTypeContainMine(mLookType)){
				if("4".equals(mLookType)){
					if(event.getEventCode() == WQEventCode.HTTP_StoreSign){
						startRefresh();
					}
				}else{
					try {
						String id = jo.getString("pat_cli_id");
						if(mMapIdToStore != null){
							Store store = mMapIdToStore.get(id);
							if(store != null){
								store.status = "2";
								store.update(jo);
								mStoreAdapter.notifyDataSetChanged();
							}else{
								startRefresh();
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * Views bound by FinalActivity.initInjectedView from the store_adapter_leader layout in
	 * StoreLeaderAdapter.
	 */
	public static class Holder{
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.tvReport)
		public TextView mTextViewReport;
		@ViewInject(id=R.id.tvTotal)
		public TextView mTextViewTotal;
	}
	
}
