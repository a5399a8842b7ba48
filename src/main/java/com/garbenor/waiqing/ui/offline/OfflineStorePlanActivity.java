/*
 * Lists store plan records kept offline in sections: a waiting-to-upload header over pending
 * records from other days, then a today header over today's records. readOfflineUploadDatas splits
 * what the base class loads, moving today's records to the today adapter and returning the rest.
 * Later update and delete callbacks send each record to whichever adapter holds it, and each
 * change ends in updateHeaderAdapter. mTodayPlanRecords keeps today's stored plan copies so that a
 * deleted upload can revert to its plan.
 */
package com.garbenor.waiqing.ui.offline;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.Record;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.RecordAdapter;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.ViewHolder;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OfflineStorePlanActivity extends PerspectiveActivity<Record>
	implements OnChildViewClickListener{
	
	private HashMap<String, Record> mTodayPlanRecords = new HashMap<String, Record>();
	private RecordAdapter mTodayRecordAdapter;
	private HideableAdapter mHistoryUploadHeaderAdapter;
	private View mViewTitleLeft;//未制定计划
	private long mDayTimeMillSeconds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The day is fixed once, before super.onCreate, so every today check on this screen
		// compares against the same moment.
		mDayTimeMillSeconds = XApplication.getFixSystemTime();
		super.onCreate(savedInstanceState);
		mViewTitleLeft = WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.store_plan_unplan_store);
		mViewTitleLeft.setOnClickListener(this);
	}
	
	@Override
	public void onPullDownToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	@Override
	protected int getAddAdapterTextId() {
		return 0;//不提供“上报”功能
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		// Section order matters: this header belongs to the pending set adapter added right after
		// it, and it is the only header updateHeaderAdapter hides.
		sa.addSection(mHistoryUploadHeaderAdapter = new HeaderAdapter(R.string.offline_storeplan_wait_upload));
		sa.addSection(onCreateSetAdapter());
		sa.addSection(new HeaderAdapter(R.string.today));
		mTodayRecordAdapter = new OfflineTodayRecordAdapter(IMKernel.getLocalUser());
		mTodayRecordAdapter.setActivity(this);
		mTodayRecordAdapter.setOnChildViewClickListener(this);
		sa.addSection(mTodayRecordAdapter);
		return sa;
	}
	
	@Override
	protected void onLaunchOfflineModifyActivity(Record item) {
		// Records that are already uploaded are not opened for editing.
		if(!OfflineManager.getInstance().isRecordUploaded(item.getId())){
			super.onLaunchOfflineModifyActivity(item);
		}
	}
	
	@Override
	protected SetBaseAdapter<Record> onCreateSetAdapter() {
		return mSetAdapter = new RecordAdapter(IMKernel.getLocalUser());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<? extends Record> readOfflineUploadDatas(HashMap<String, String> values) {
		List<? extends Record> records = super.readOfflineUploadDatas(values);
		
		RequestParams params = new RequestParams();
		// Today's stored plans are looked up by the start of the fixed day, in seconds.
		params.add("id", String.valueOf(WUtils.getDayZeroClockSecond(mDayTimeMillSeconds)));
		List<Record> todays = OfflineManager.getInstance().readDatas(
				Record.class, params);
		final List<Record> fixTodays = new ArrayList<Record>();
		// The map is rebuilt under its lock, and the delete callback reads it under the same lock.
		synchronized (mTodayPlanRecords) {
			mTodayPlanRecords.clear();
			if(todays != null){
				for(Record p : todays){
					// When a pending upload equals a stored plan, the pending copy is shown under
					// today and leaves the history list. The map still keeps the stored plan, so a
					// later delete can restore it.
					int index = records.indexOf(p);
					if(index >= 0){
						fixTodays.add(records.remove(index));
					}else{
						fixTodays.add(p);
					}
					mTodayPlanRecords.put(p.getId(), p);
				}
			}
			
			// Remaining pending records whose "time" value falls on the fixed day move to the top
			// of today. That value is in seconds and is multiplied by 1000 for the millisecond day
			// comparison.
			Iterator<? extends Record> it = records.iterator();
			while(it.hasNext()){
				Record r = it.next();
				OfflineUploadData data = mOfflineUploadDatas.get(r.getId());
				long time = SystemUtils.safeParseLong(data.mHttpValues.get("time"));
				if(DateUtils.isDateDayEqual(time * 1000, mDayTimeMillSeconds)){
					fixTodays.add(0,r);
					it.remove();
				}
			}
		}
		
		XApplication.getMainThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				mTodayRecordAdapter.replaceAll(fixTodays);//在主线程中刷新今日列表
			}
		});
		// Only pending records from other days are returned, so the history list never repeats a
		// today row.
		return records;
	}
	
	@Override
	protected void onOfflineUploadDataLoaded(List<? extends Record> datas) {
		mSetAdapter.replaceAll(datas);
		updateHeaderAdapter();
	}
	
	@Override
	protected void onOfflineUploadDataUpdated(OfflineUploadData data) {
		mOfflineUploadDatas.put(data.getId(), data);
		Record item = (Record) OfflineManager.getInstance().uploadDataToItem(getParentFunId(), data, getFillActivityDataClass());
		if(item != null){
			long time = SystemUtils.safeParseLong(data.mHttpValues.get("time"));
			// A record of the fixed day is inserted or replaced at the top of today. Otherwise it
			// replaces a matching today row if there is one, and only then falls back to the top
			// of the history list.
			if(DateUtils.isDateDayEqual(time * 1000, mDayTimeMillSeconds)){
				mTodayRecordAdapter.updateOrInsertItem(0, item);
				updateHeaderAdapter();
			}else{
				if(!mTodayRecordAdapter.updateItem(item)){
					mSetAdapter.updateOrInsertItem(0, item);
					updateHeaderAdapter();
				}
			}
		}
	}
	
	@Override
	protected void onOfflineUploadDateDeleted(String id) {
		mOfflineUploadDatas.remove(id);
		// A record not found in history is a today row. A stored plan reverts to its plan copy,
		// and anything else is removed.
		if(mSetAdapter.removeItemById(id) == null){
			synchronized (mTodayPlanRecords) {
				if(mTodayPlanRecords.containsKey(id)){
					mTodayRecordAdapter.updateItem(mTodayPlanRecords.get(id));
				}else{
					mTodayRecordAdapter.removeItemById(id);
				}
			}
		}
		updateHeaderAdapter();
	}
	
	protected void updateHeaderAdapter(){
		// The waiting header is shown only while history has rows, and the no-result view only
		// when both lists are empty.
		mHistoryUploadHeaderAdapter.setIsShow(mSetAdapter.getCount() > 0);
		if(mTodayRecordAdapter.getCount() > 0 || mSetAdapter.getCount() > 0){
			hideNoResultView();
		}else{
			showNoResultView();
		}
		onOfflineUploadDataChanged();
	}
	
	@Override
	protected void onOfflineUploadDataChanged() {
		// All upload is enabled only while pending upload data is held.
		mTabButtonAdapter.setEnableItem(R.string.all_upload, mOfflineUploadDatas.size() > 0);
	}
	
	@Override
	protected void onInitLaunchFillActivityBundle(Bundle b) {
		super.onInitLaunchFillActivityBundle(b);
		Record r = (Record) b.getSerializable("data");
		if(r != null){
			// An empty plan_type marks a today row, which opens with the fixed day time and type
			// "1". Other rows use their id, read as a number, for the time and keep their own
			// plan_type.
			boolean isTodayItem = TextUtils.isEmpty(r.plan_type);
			StorePlanFillActivity.buildLaunchBundle(b, r.getId(), IMKernel.getLocalUser(), 
					isTodayItem ? mDayTimeMillSeconds:(SystemUtils.safeParseLong(r.getId())), r.cli_id, 
					isTodayItem ?  "1" : r.plan_type);
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item,
			int viewId, View v) {
		if(viewId == R.id.btRegister){
			// Opens store sign-in for the record, with patrol params built from the record id and
			// the start of the fixed day in seconds.
			SystemUtils.launchActivity(this, StoreSignActivity.class, 
					StoreSignActivity.buildLaunchBudle("1", 
							(Record)item,
							PatrolParams.createStorePlanParams(((Record)item).getId()
									,WUtils.getDayZeroClockSecond(mDayTimeMillSeconds)), true));
		}
	}
	
	@Override
	protected Class<?> getFillActivityClass() {
		return StorePlanFillActivity.class;
	}
	
	@Override
	public void onClick(View v) {
		if(v == mViewTitleLeft){
			// The bundle goes through onInitLaunchFillActivityBundle before the plan-out bundle is
			// built with the current time. The record branch there runs only when a "data" entry
			// is present.
			Bundle b = new Bundle();
	        onInitLaunchFillActivityBundle(b);
	        SystemUtils.launchActivity(this, StorePlanFillActivity.class, 
	        		StorePlanFillActivity.buildLaunchPlanOutBundle(b, XApplication.getFixSystemTime()));
		}else{
			super.onClick(v);
		}
	}
	
	private static class HeaderAdapter extends HideableAdapter
		implements StickyHeader{
		
		private int mResId;
		
		public HeaderAdapter(int resId){
			mResId = resId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			if(convertView == null){
				// The text view is built only when no view is recycled; the label never changes,
				// so a recycled view is returned as it is.
				TextView tv = new TextView(context);
				tv.setText(mResId);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv.setMinHeight(SystemUtils.dipToPixel(context, 30));
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setBackgroundResource(com.garbenor.library.R.drawable.gen_list_withe);
				tv.setPadding(SystemUtils.dipToPixel(context, 7), 0, 0, 0);
				convertView = tv;
			}
			return convertView;
		}

		@Override
		public boolean isItemViewTypeSticky(int viewType) {
			return true;
		}

		@Override
		public View getStickyHeaderView(View convertView, int viewType,
				int index, ViewGroup parent) {
			return getView(index, convertView, parent);
		}
	}
	
	private static class OfflineTodayRecordAdapter extends RecordAdapter{
		
		public OfflineTodayRecordAdapter(String uid){
			super(uid);
		}
		
		@Override
		public void onUpdateView(ViewHolder holder, Record record,
				View convertView, ViewGroup parent) {
			super.onUpdateView(holder, record, convertView, parent);
			if("1".equals(record.status)){//如果当前每日计划已签，不要显示删除和上报冲突按钮
				View viewDelete = convertView.findViewById(R.id.btnDelete);
				View viewError = convertView.findViewById(R.id.tvError);
				viewDelete.setVisibility(View.GONE);
				viewError.setVisibility(View.GONE);
			}
			// Uploaded records show the uploaded icon, drawn over a single "#" placeholder, in
			// front of the client name, and they lose the register button.
			if(OfflineManager.getInstance().isRecordUploaded(record.getId())){
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("#");
				ssb.setSpan(new ImageSpan(parent.getContext(), R.drawable.off_tag_uploaded, 
						ImageSpan.ALIGN_BASELINE), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ").append(record.cli_name);
				holder.mTextViewType.setText(ssb);
				holder.mButtonRegister.setVisibility(View.GONE);
				holder.mTextViewType.setFocusable(true);
			}else{
				// Focusability is set in both branches because row views are recycled.
				holder.mTextViewType.setFocusable(false);
			}
		}
	}
}
