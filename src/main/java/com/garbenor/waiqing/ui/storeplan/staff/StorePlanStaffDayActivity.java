/*
 * Shows one staff member's store-visit plan for a single day, fetched from the server and split
 * into three tabbed lists. A pull-down refresh posts the day's start second and the uid to
 * GetRunner, which builds a StaffDay from the JSON reply. onOneRefreshEventEnd hands that StaffDay
 * to RemarkAdapter and TabAdapter, and TabAdapter feeds the selected tab's list into
 * RecordAdapter. RecordAdapter also reads locally saved plan and lost-visit drafts for the same
 * day, and clicks on a row or on its register button open detail, fill or sign screens.
 */
package com.garbenor.waiqing.ui.storeplan.staff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.TabBaseAdapter;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.store.StoreBaseItem;
import com.garbenor.waiqing.ui.store.StoreLostVisitDraftAdapter;
import com.garbenor.waiqing.ui.store.lostvisit.Lostvisit;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitDetailActivity;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitFillActivity;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitPlanDraft;
import com.garbenor.waiqing.ui.storeplan.StorePlanDraft;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePlanStaffDayActivity extends PullToRefreshTabButtonActivity{
    
    /**
     * Request code for StoreSignActivity; onActivityResult matches it to continue into the fill
     * screen after signing.
     */
    private static final int RequestCode_StoreSign	= 1000;
    
	/**
	 * Day taken from the "date" extra, read by getParameters. It is divided by 1000 for the title
	 * and reduced to the day's zero-clock second for requests and draft keys.
	 */
	protected long mDate;
	protected String mUid,mUname;
	
	protected RecordAdapter mRecordAdapter;
	protected RemarkAdapter mRemarkAdapter;
	protected TabAdapter mTabAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so that mDate, mUid and mUname are already set when
		// onInitAttribute builds the title from them.
		getParameters();
		
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.store_plan_staff_no_result);
		
		// Registers the runner for the same event code that onPullDownToRefresh pushes. Without it
		// the refresh event would have no handler.
		mEventManager.registerEventRunner(WQEventCode.HTTP_StorePlanStaffDay, new GetRunner());
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// mDate is divided by 1000 here, so the extra is treated as milliseconds while
		// DateFormatUtils.format receives seconds.
		ba.mTitleText = mUname + " - "
				+ DateFormatUtils.format(mDate / 1000, DateFormatUtils.getMd());
	}
	
	/**
	 * Reads the keys written by launch. A missing "date" becomes 0, and a missing uid or uname
	 * becomes null.
	 */
	protected void getParameters(){
		mDate = getIntent().getLongExtra("date", 0);
		mUid = getIntent().getStringExtra("uid");
		mUname = getIntent().getStringExtra("uname");
	}

	@Override
	public void onPullDownToRefresh() {
		// Parameter order matters: GetRunner reads index 0 as day_time and index 1 as uid.
		pushEventRefresh(WQEventCode.HTTP_StorePlanStaffDay, 
				WUtils.getDayZeroClockSecond(mDate),
				mUid);
	}

	/**
	 * Left empty because one request returns the whole day, so there is nothing to page.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Sections appear top to bottom in this order: remark, tab bar, then the records of the
		// selected tab.
		SectionAdapter sa = new SectionAdapter();
		
		mRemarkAdapter = new RemarkAdapter(this);
		// The remark stays hidden until setText receives a non-empty remark from the server.
		mRemarkAdapter.setIsShow(false);
		sa.addSection(mRemarkAdapter);
		
		sa.addSection(mTabAdapter = new TabAdapter(this));
		
		mRecordAdapter = new RecordAdapter(mUid);
		mRecordAdapter.setOnChildViewClickListener(this);
		// Uses the same zero-clock second as the request. Draft lookups in RecordAdapter append
		// this value to record ids.
		mRecordAdapter.setDayTime(WUtils.getDayZeroClockSecond(mDate));
		sa.addSection(mRecordAdapter);
		
		return sa;
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if (event.isSuccess()) {
			// The StaffDay is the object GetRunner attached with addReturnParam.
			StaffDay staffDay = event.findReturnParam(StaffDay.class);
			mRemarkAdapter.setText(staffDay.remark);
			mTabAdapter.setValue(staffDay);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		super.onItemClick(parent, view, pos, id);
		Object obj = parent.getItemAtPosition(pos);
		if(obj != null){
			if(obj instanceof Record){
				Record r = (Record)obj;
				// Status "3" opens the Lostvisit that StaffDay parsed from the same "lost" array.
				// Status "1" first looks for a lost-visit draft saved under id plus day time. Any
				// other status opens the plan fill screen with the record's own plan_type.
				if("3".equals(r.status)){
					Lostvisit lv = mTabAdapter.mStaffDay.mapIdToLostVisit.get(r.getId());
					LostvisitDetailActivity.launch(this, lv, PatrolParams.createStorePlanAgainParams(r.getId(), mDate));
				}else if("1".equals(r.status)){
					if(mRecordAdapter.isLostVisitDraft(r)){
						// The key is the record id joined with mDayTime as strings, the same shape
						// getLostVisitDraft uses.
						LostvisitPlanDraft d = mRecordAdapter.mMapIdToLostVisitDraft.get(r.getId() + mRecordAdapter.mDayTime);
						LostvisitFillActivity.launchForResult(this, d, PatrolParams.createStorePlanParams(d.getPatCliId(), d.getDayTime()), -1);
					}else{
						// Without a draft, the fill screen is opened with plan type "1" whatever
						// the record's plan_type is.
						SystemUtils.launchActivity(this, StorePlanFillActivity.class, StorePlanFillActivity.buildLaunchBundle(null, r.getId(), mUid, mDate, r.cli_id,"1"));
					}
				}else{
					SystemUtils.launchActivity(this, StorePlanFillActivity.class, StorePlanFillActivity.buildLaunchBundle(null, r.getId(), mUid, mDate, r.cli_id,r.plan_type));
				}
			}else if(obj instanceof LostvisitPlanDraft){
				LostvisitPlanDraft d = (LostvisitPlanDraft)obj;
				LostvisitFillActivity.launchForResult(this, d, PatrolParams.createStorePlanParams(d.getPatCliId(), d.getDayTime()), -1);
			}
		}
	}
	
	/**
	 * Writes the three extras that getParameters reads back, so the key names must stay in step
	 * with it.
	 */
	public static void launch(Activity act,long date,String uid,String uname){
		Intent it = new Intent(act,StorePlanStaffDayActivity.class);
		
		it.putExtra("date", date);
		it.putExtra("uid", uid);
		it.putExtra("uname", uname);
		
		act.startActivity(it);
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter,Object item,int id,View view) {
		// Reached from RecordAdapter's register button, which passes the Record stored in its tag.
		if(item != null && item instanceof StorePlanStaffDayActivity.Record){
    		Record r = (Record)item;
    		// The record is stored before the launch so onActivityResult can find which row the
    		// sign screen was opened for.
    		setTag(r);
    		SystemUtils.launchActivityForResult(this, StoreSignActivity.class, 
    				StoreSignActivity.buildLaunchBudle("1", r, 
    						PatrolParams.createStorePlanParams(r.getId(), WUtils.getDayZeroClockSecond(mDate))),
    				RequestCode_StoreSign);
    	}else{
    		super.onChildViewClicked(adapter, item, id, view);
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_StoreSign){
			if(resultCode == RESULT_OK){
				// Gets back the record saved in onChildViewClicked. After a successful sign-in it
				// goes straight on to that record's fill screen.
				Record r = (Record)getTag();
				if(r != null){
					SystemUtils.launchActivity(this, StorePlanFillActivity.class, 
							StorePlanFillActivity.buildLaunchBundle(null, r.getId(), mUid, mDate, r.cli_id,r.plan_type));
				}
			}
		}
	}
	
	/**
	 * Status "1" and "2" each get their own string, colour and icon. Any other value, including
	 * null, falls through to the third style.
	 */
	public static void setStatus(TextView textView, String status) {
		if ("1".equals(status)) {
			textView.setText(R.string.store_plan_unfinish_states);
			SystemUtils.setTextColorResId(textView, R.color.orange);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_un, 0, 0, 0);
		} else if ("2".equals(status)) {
			textView.setText(R.string.store_plan_finish_states);
			SystemUtils.setTextColorResId(textView, R.color.green);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_finish, 0, 0, 0);
		} else {
			textView.setText(R.string.store_plan_lost_states);
			SystemUtils.setTextColorResId(textView, R.color.blue);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_miss, 0, 0, 0);
		}
	}
	
	/**
	 * Fills the time row and the info row of a finished store item. The time row is arrival ~
	 * leave, with an unregistered end shown in light red, and the duration is added only when both
	 * times are non-zero.
	 */
	public static void setStoreItemPublicValue(StorePlanStaffDayActivity.ViewHolder vh, StoreBaseItem item, 
			long dayTime, HashMap<String, StorePlanDraft> mapDraft) {
		Context context = vh.mTextViewInfo.getContext();
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (item.arrive_shop_time != 0) {
			ssb.append(DateFormatUtils.format(item.arrive_shop_time,
					DateFormatUtils.getHm()));
			ssb.append(" ").append(
					context.getString(R.string.store_plan_arrive_store));
		} else {
			SpannableStringBuilder s = new SpannableStringBuilder(context.getString(R.string.store_plan_arrival_no_register));
			s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_red)), 0, s.length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(s);
		}
		
		ssb.append(" ~ ");
		if (item.leave_shop_time != 0) {
			ssb.append(DateFormatUtils.format(item.leave_shop_time,
					DateFormatUtils.getHm()));
			ssb.append(" ").append(
					context.getString(R.string.store_plan_leave_store));
		} else {
			SpannableStringBuilder s = new SpannableStringBuilder(context.getString(R.string.store_plan_leave_no_register));
			s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_red)), 0, s.length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(s);
		}
		
		if (item.arrive_shop_time != 0 && item.leave_shop_time != 0) {
			// For example, with arrival and leave both set, this gives "HH:mm arrive ~ HH:mm
			// leave(duration)", the duration coming from WUtils.getTimeQuantum.
			ssb.append("(").append(
					WUtils.getTimeQuantum(item.arrive_shop_time,
							item.leave_shop_time)).append(")");
		}
		vh.mTextViewTime.setText(ssb);
		// sub info
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// Each non-zero counter adds its text followed by ", ", so a non-empty builder always ends
		// in that two-character separator, which the end of this method trims off.
		if (item.order_num != 0) {
			sb.append(context.getString(R.string.store_plan_order,
					item.order_num)).append(", ");
		}
		if (item.storage_num != 0) {
			sb.append(
					context.getString(R.string.store_plan_storage,
							item.storage_num)).append(", ");
		}
		if (item.daysale_num != 0) {
			sb.append(
					context.getString(R.string.store_plan_daysale,
							item.daysale_num)).append(", ");
		}
		if (item.return_num != 0) {
			sb.append(
					context.getString(R.string.store_plan_return,
							item.return_num)).append(", ");
		}
		if (item.arrival_num != 0) {
			sb.append(
					context.getString(R.string.store_plan_arrival,
							item.arrival_num)).append(", ");
		}
		if (item.date_num != 0) {
			sb.append(
					context.getString(R.string.store_plan_date, item.date_num))
					.append(", ");
		}
		if (item.exhibit_num != 0) {
			sb.append(
					context.getString(R.string.chenlie_tab)
							+ item.exhibit_num).append(", ");
		}
		if (item.compete_num != 0) {
			sb.append(
					context.getString(R.string.store_plan_compete,
							item.compete_num)).append(", ");
		}
		if (item.photo_num != 0) {
			sb.append(
					context.getString(R.string.photo) + item.photo_num)
					.append(", ");
		}
		
		if (item.summa_num != 0) {
			sb.append(context.getString(R.string.store_plan_summa,
					item.summa_num)).append(", ");
		}
		
		if(mapDraft != null){
			// The draft key is built by getDraftId with the same dayTime used when the draft map
			// was loaded.
			StorePlanDraft d = mapDraft.get(getDraftId(item,dayTime));
			if(d != null){
				int count = d.getDraftCount();
				if(count > 0){
					int start = sb.length();
					sb.append(context.getString(R.string.draft)).append(String.valueOf(count)).append(", ");
					// The red span covers the draft label and count but stops before the trailing
					// ", ".
					sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 
							start, sb.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		// For example, order_num 3 and photo_num 2 build "…3, photo2, " and the last two
		// characters are cut. An empty builder hides the info row.
		if (sb.length() > 1) {
			vh.mTextViewInfo.setVisibility(View.VISIBLE);
			vh.mTextViewInfo.setText(sb
					.subSequence(0, sb.length() - 2));
		}  else {
			vh.mTextViewInfo.setText("");
			vh.mTextViewInfo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Joins the id and day as strings. For example, id "42" and dayTime 86400 give "4286400".
	 */
	public static String getDraftId(StoreBaseItem r,long dayTime){
    	return r.getId() + dayTime;
    }
	
	/**
	 * Shows the records of whichever tab TabAdapter selected, together with draft state read from
	 * the local database for the current day.
	 */
	public static class RecordAdapter extends PerspectiveActivity.PerspectiveSetAdapter<StorePlanStaffDayActivity.Record> implements View.OnClickListener{
		
		private String mUid;
		/**
		 * Gets register-button clicks; the activity sets itself here in onCreateAdapter.
		 */
		private OnChildViewClickListener mListener;
		
		private long mDayTime;
		public HashMap<String,StorePlanDraft> mMapIdToDraft;
		private HashMap<String,LostvisitPlanDraft> mMapIdToLostVisitDraft;
		
		public RecordAdapter(String uid) {
			mUid = uid;
		}
		
		public void setOnChildViewClickListener(OnChildViewClickListener listener){
			mListener = listener;
		}
		
		/**
		 * Reloads both draft maps for the new day. The "%" + dayTime pattern selects ids ending in
		 * the day value, matching the id-plus-day keys used for lookups.
		 */
		public void setDayTime(long dayTime){
			mDayTime = dayTime;
			mMapIdToDraft = XDB.getInstance().readAllToMapIdLike(StorePlanDraft.class,"%" + dayTime,true);
			mMapIdToLostVisitDraft = XDB.getInstance().readAllToMapIdLike(LostvisitPlanDraft.class,"%" + dayTime,true);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Record r = (Record) getItem(position);

			ViewHolder vh;
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(),
						R.layout.storeplan_adapter_store);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			onUpdateView(vh, r, convertView, parent);
			return convertView;
		}

		public void onUpdateView(StorePlanStaffDayActivity.ViewHolder vh,
				StorePlanStaffDayActivity.Record r, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so every visibility, text, colour and max-lines setting is reset
			// before this record's state is applied.
			vh.mTextViewTime.setText(null);
			vh.mTextViewInfo.setText(null);
			vh.mTextViewInfo.setMaxLines(Integer.MAX_VALUE);
			vh.mTextViewTime.setVisibility(View.VISIBLE);
			vh.mTextViewInfo.setVisibility(View.VISIBLE);
			vh.mButtonRegister.setVisibility(View.GONE);
			SystemUtils.setTextColorResId(vh.mTextViewInfo, com.garbenor.library.R.color.gray);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// A non-zero last_lost_time takes precedence, so a record with plan_type "2" still
			// gets the return icon. The "#" character is replaced on screen by the ImageSpan.
			if(r.last_lost_time != 0){
				// 返单
				ssb.append("#");
				ssb.setSpan(new ImageSpan(parent.getContext(),
						R.drawable.tour_return, DynamicDrawableSpan.ALIGN_BASELINE),
						0, ssb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
			}else if("2".equals(r.plan_type)){
				ssb.append("#");
				ssb.setSpan(new ImageSpan(parent.getContext(),
						R.drawable.tour_unplanned, DynamicDrawableSpan.ALIGN_BASELINE),
						0, ssb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
			}
			if(!TextUtils.isEmpty(r.cli_name)){
				ssb.append(r.cli_name);
			}
			vh.mTextViewType.setText(ssb);;
			StorePlanStaffDayActivity.setStatus(vh.mTextViewStatus, r.status);
			vh.mTextViewStatus.setVisibility(View.VISIBLE);
			if ("1".equals(r.status)) {
				vh.mTextViewTime.setVisibility(View.GONE);
				vh.mTextViewInfo.setVisibility(View.GONE);
				// Only the uid passed in may act on its own unfinished visits. A saved lost-visit
				// draft shows its summary; otherwise the register button appears and the status
				// text is hidden.
				if(IMKernel.isLocalUser(mUid)){
					LostvisitPlanDraft draft = getLostVisitDraft(r);
					if(draft != null){
						vh.mTextViewInfo.setVisibility(View.VISIBLE);
						vh.mButtonRegister.setVisibility(View.GONE);
						StoreLostVisitDraftAdapter.setDraftInfo(vh.mTextViewInfo,draft);
						vh.mTextViewStatus.setVisibility(View.VISIBLE);
					}else{
						vh.mButtonRegister.setVisibility(View.VISIBLE);
						vh.mButtonRegister.setOnClickListener(this);
						// The record goes in the tag so that onClick can pass it to the listener
						// as the clicked item.
						vh.mButtonRegister.setTag(r);
						vh.mTextViewStatus.setVisibility(View.GONE);
					}
				}else{
					vh.mButtonRegister.setVisibility(View.GONE);
				}
			} else if ("2".equals(r.status)) {
				StorePlanStaffDayActivity.setStoreItemPublicValue(vh, r,
						mDayTime, mMapIdToDraft);
				// In offline mode the status icon and text are cleared and setOfflineStatus marks
				// the row instead. The same is done for status "3" and for any other status except
				// "1".
				if (isOfflineMode()) {
					setOfflineStatus(r, vh.mTextViewType, convertView);
					vh.mTextViewStatus
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
									0);
					vh.mTextViewStatus.setText(null);
				}
			} else if ("3".equals(r.status)) {
				vh.mTextViewTime.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(r.lost_remark)) { 
					// Long lost remarks are limited to two lines. maxLines is reset to unlimited
					// at the top of this method for recycled rows.
					vh.mTextViewInfo.setMaxLines(2);
					vh.mTextViewInfo.setText(XApplication.getApplication()
							.getString(R.string.store_plan_lost_remark,
									r.lost_remark));
				}
				if (isOfflineMode()) {
					setOfflineStatus(r, vh.mTextViewType, convertView);
					vh.mTextViewStatus
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
									0);
					vh.mTextViewStatus.setText(null);
				}
			} else if (isOfflineMode()) {
				setOfflineStatus(r, vh.mTextViewType, convertView);
				vh.mTextViewStatus
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				vh.mTextViewStatus.setText(null);
			}
		}
		
		public boolean isLostVisitDraft(Record r){
			return getLostVisitDraft(r) != null;
		}
		
		public LostvisitPlanDraft getLostVisitDraft(Record r){
			// Returns null before setDayTime has loaded the map, or when no draft is stored under
			// id plus mDayTime.
			return mMapIdToLostVisitDraft != null ? mMapIdToLostVisitDraft.get(r.getId() + mDayTime) : null;
		}
		
		@Override
		public void onClick(View v) {
			// Only the register button is forwarded to the listener; other clicks go to the base
			// adapter.
			if(v.getId() == R.id.btRegister){
				if(mListener != null){
					mListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
				}
			}else{
				super.onClick(v);
			}
		}
		
		@Override
		public <T extends Record> void replaceAll(Collection<T> collection) {
			// Keeps the same list object and copies the new items into it. A null collection
			// leaves the adapter empty.
			mListObject.clear();
			if (collection != null) {
				mListObject.addAll(collection);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Non-static so it can push the selected list into the activity's mRecordAdapter. It has three
	 * tabs: index 0 for noFinishList, 1 for finishList and 2 for lostList.
	 */
	public class TabAdapter extends TabBaseAdapter{
		
		public StaffDay mStaffDay;
		
		private TextView mTextViewNoFinish;
		private TextView mTextViewFinish;
		private TextView mTextViewLost;
		private TextView mStickyNoFinish;
		private TextView mStickyFinish;
		private TextView mStickyLost;

		public TabAdapter(Context context) {
			super(context);
			addTab(context, R.layout.storeplan_tab_textview);
			addTab(context, R.layout.storeplan_tab_textview);
			addTab(context, R.layout.storeplan_tab_textview);
			
			mTextViewNoFinish = (TextView) getTabView(0);
			mTextViewFinish = (TextView) getTabView(1);
			mTextViewLost = (TextView) getTabView(2);
			
			// The sticky copies of the tabs are updated together with the inline ones in
			// updateTabNumber.
			mStickyNoFinish = (TextView)getStickyTabView(0); 
			mStickyFinish = (TextView)getStickyTabView(1); 
			mStickyLost = (TextView)getStickyTabView(2); 
			
			initTab();
		}
		
		public void setValue(StaffDay staffDay){
			mStaffDay = staffDay;
			if(staffDay != null){
				updateTabNumber();
				// A value of -1 means no tab is selected yet, so the first load selects tab 0.
				// Later refreshes keep the current tab and only replace its contents.
				if(mCurrentTab == -1){
					changeTab(0);
				}else{
					if(mCurrentTab == 0){
						replaceAll(staffDay.noFinishList);
					}else if(mCurrentTab == 1){
						replaceAll(staffDay.finishList);
					}else if(mCurrentTab == 2){
						replaceAll(staffDay.lostList);
					}
				}
			}
		}
		
		/**
		 * Needs mStaffDay to be set, as setValue does before calling it. The sticky tabs copy the
		 * inline tab text so both show the same counts.
		 */
		public void updateTabNumber(){
			Context context = XApplication.getApplication();
			mTextViewNoFinish.setText(context.getString(
					R.string.store_plan_unfinish_num,
					mStaffDay.noFinishList.size()));
			mTextViewFinish.setText(context.getString(
					R.string.store_plan_finish_num,
					mStaffDay.finishList.size()));
			mTextViewLost.setText(context.getString(
					R.string.store_plan_lost_num,
					mStaffDay.lostList.size()));
			
			mStickyNoFinish.setText(mTextViewNoFinish.getText());
			mStickyFinish.setText(mTextViewFinish.getText());
			mStickyLost.setText(mTextViewLost.getText());
		}
		
		public void updateNoFinishList(){
			if(mCurrentTab == 0){
				replaceAll(mStaffDay.noFinishList);
			}
		}

		@Override
		protected void onTabChanged(int index) {
			super.onTabChanged(index);
			// Before the first successful load mStaffDay is null and switching tabs leaves the
			// list unchanged. Any index other than 0 or 1 shows lostList.
			if (mStaffDay != null) {
				if (index == 0) {
					replaceAll(mStaffDay.noFinishList);
				} else if (index == 1) {
					replaceAll(mStaffDay.finishList);
				} else {
					replaceAll(mStaffDay.lostList);
				}
			}
		}
		
		public void replaceAll(Collection<Record> collection){
			// The null check covers calls made before onCreateAdapter has created the record
			// adapter.
			if(mRecordAdapter != null){
				mRecordAdapter.replaceAll(collection);
			}
		}
	}
	
	/**
	 * One fixed row showing the day's remark. If the remark wraps past one line it starts
	 * collapsed to a single line, and tapping it toggles between one line and the full text.
	 */
	public static class RemarkAdapter extends HideableAdapter implements View.OnClickListener{
		
		private Context mContext;
		private TextView mRemarkTextView;
		private ImageView mRemarkImageView;
		private View mConvertView;
		private boolean mIsSingle = true;
		private boolean mClickAble = true;
		
		public RemarkAdapter(Context context){
			mContext = context;
			
			View convertView = SystemUtils.inflate(mContext, R.layout.storeplan_adapter_remark);
			mRemarkTextView = (TextView)convertView.findViewById(R.id.tvRemark);
			mRemarkImageView = (ImageView)convertView.findViewById(R.id.ivRemark);
			convertView.setOnClickListener(this);
			
			mConvertView = convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Always returns the single view inflated in the constructor, so the section holds one
			// row.
			return mConvertView;
		}
		
		@Override
		public void onClick(View v) {
			// mClickAble is false when the remark fits on one line, which makes taps do nothing.
			if(mClickAble){
				if(mIsSingle){
					mRemarkTextView.setSingleLine(false);
					mRemarkImageView.setImageResource(R.drawable.tour_note_up);
					mIsSingle = false;
				}else{
					mRemarkTextView.setSingleLine(true);
					mRemarkImageView.setImageResource(R.drawable.tour_note_down);
					mIsSingle = true;
				}
			}
		}
		
		public void setText(String text){
			if(TextUtils.isEmpty(text)){
				setIsShow(false);
			}else{
				setIsShow(true);
				// Multi-line mode is set before measuring so that text left collapsed from an
				// earlier remark does not carry over.
				mRemarkTextView.setSingleLine(false);
				mRemarkTextView.setText(mContext.getString(R.string.store_plan_remark, text));
				
				// Measures the formatted remark at the screen width minus 62dp to decide whether
				// it needs more than one line.
				StaticLayout staticLayout = new StaticLayout(mContext.getString(R.string.store_plan_remark, text),
						mRemarkTextView.getPaint(),
						XApplication.getScreenWidth() - SystemUtils.dipToPixel(mContext, 62),
						Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				if(staticLayout.getLineCount() > 1){
					mClickAble = true;
					mIsSingle = true;
					mRemarkTextView.setSingleLine(true);
					mRemarkImageView.setVisibility(View.VISIBLE);
					mRemarkImageView.setImageResource(R.drawable.tour_note_down);
				}else{
					mClickAble = false;
					// INVISIBLE rather than GONE keeps the arrow's space so the layout does not
					// shift.
					mRemarkImageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Fields are bound by FinalActivity.initInjectedView in RecordAdapter.getView using these view
	 * ids.
	 */
	public static class ViewHolder{
		@ViewInject(id=R.id.tvType)
		public TextView mTextViewType;
		@ViewInject(id=R.id.tvStatus)
		public TextView mTextViewStatus;
		@ViewInject(id=R.id.tvTime)
		public TextView mTextViewTime;
		@ViewInject(id=R.id.tvInfo)
		public TextView mTextViewInfo;
		@ViewInject(id=R.id.btRegister)
		public View mButtonRegister;
	}
	
	/**
	 * Parsed reply of the day request. The three lists are filled from the "no_finish", "finish"
	 * and "lost" arrays when each key is present, and a missing key leaves that list empty.
	 */
	public static class StaffDay extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		public String remark;
		public List<Record> noFinishList = new ArrayList<StorePlanStaffDayActivity.Record>();
		public List<Record> finishList = new ArrayList<StorePlanStaffDayActivity.Record>();
		public List<Record> lostList = new ArrayList<StorePlanStaffDayActivity.Record>();
		
		public HashMap<String, Record> mapIdToRecord = new HashMap<String, StorePlanStaffDayActivity.Record>();
		public HashMap<String, Lostvisit> mapIdToLostVisit = new HashMap<String, Lostvisit>();
		
		public StaffDay(JSONObject jo) throws JSONException{
			super("");
			JsonParseUtils.parse(jo, this);
			if(jo.has("no_finish")){
				JsonParseUtils.parseArrays(jo, noFinishList, "no_finish", Record.class);
			}
			if(jo.has("finish")){
				JsonParseUtils.parseArrays(jo, finishList, "finish", Record.class);
			}
			if(jo.has("lost")){
				JsonParseUtils.parseArrays(jo, lostList, "lost", Record.class);
				// The "lost" array is parsed a second time as Lostvisit objects, keyed by id, for
				// onItemClick to open the detail screen.
				List<Lostvisit> lvs = JsonParseUtils.parseArrays(jo, "lost", Lostvisit.class);
				for(Lostvisit lv : lvs){
					mapIdToLostVisit.put(lv.getId(), lv);
				}
			}
			
			// Indexes every record by id. If an id appears in more than one list, the later loop
			// wins, so lost overrides finish, which overrides no_finish.
			for(Record r : noFinishList){
				mapIdToRecord.put(r.getId(), r);
			}
			
			for(Record r : finishList){
				mapIdToRecord.put(r.getId(), r);
			}
			
			for(Record r : lostList){
				mapIdToRecord.put(r.getId(), r);
			}
		}
	}
	
	public static class Record extends StoreBaseItem{
		
		private static final long serialVersionUID = 1L;

		public String plan_type;
		
		/**
		 * Parses the base fields first, then this class's own fields such as plan_type from the
		 * same object.
		 */
		public Record(JSONObject jo) throws JSONException {
			super(jo);
			JsonParseUtils.parse(jo, this);
		}
	}
	
	public static class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Index 0 is a number pushed by onPullDownToRefresh, so it is sent as its string form.
			String day_time = event.getParamAtIndex(0).toString();
			String uid = (String) event.getParamAtIndex(1);
			
			RequestParams params = new RequestParams();
			params.add("day_time", day_time);
			params.add("uid", uid);

			JSONObject jo = doPost(event, "/patrol/planuser", params);
			
			// Success is set only after doPost returns. An exception thrown by doPost or by the
			// StaffDay constructor leaves it unset.
			event.setSuccess(true);
			event.addReturnParam(new StaffDay(jo));
		}
	}
}
