/*
 * An abstract detail screen for daily, weekly and monthly work reports, built on a list activity
 * with a comment plugin and a notify plugin. onCreate wires the comment endpoints and lets a
 * subclass fill in its event codes and URLs through onInitEventCodeAndUrl. It then picks a mode
 * from the intent extras: a single report keyed by "reports_id", or a list for a user id.
 * Pull-to-refresh and load-more push the matching event. In single mode a successful refresh
 * replaces the list contents with the one item from the returned ReportData. Row clicks reach
 * onClick through the item stored in each button's tag, and a successful data event opens a
 * summary dialog that is built once and reused.
 */
package com.garbenor.waiqing.ui.workreport;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.Comment;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.ListCommentPlugin;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.workreport.daily.DailyItem;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 日报、周报、月报详情
 */
public abstract class WorkReportDetailActivity<E extends ListItem> extends PerspectiveActivity<E> implements ListCommentPlugin.CommentCallback {
	/**
	 * Endpoint and code for loading the report list, set by subclasses; its runner is registered
	 * only when the code is non-zero and the URL is non-empty.
	 */
	protected String mGetUrl;
	protected int mGetEventCode;
	/**
	 * Endpoint and code whose successful result opens the data dialog in onEventRunEnd;
	 * single-report mode also uses the same URL for its own runner.
	 */
	protected String mDataUrl;
	protected int mDataCode;
	protected ListCommentPlugin<E> mCommentPlugin;
	protected WorkReportNotifyPlugin mNotifyPlugin;
	/**
	 * The dialog and its adapter are created together on the first showDataDialog call and reused
	 * afterwards.
	 */
	private WorkReportFillActivity.DataAdapter mDataAdapter;
	private Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCommentPlugin = new ListCommentPlugin<E>();
		registerPlugin(mCommentPlugin);
		mCommentPlugin.buildAddCommEvent(WQEventCode.HTTP_WorkReportAddComm, "/workreport/addcomm")
					  .buildGetCommEvent(WQEventCode.HTTP_WorkReportCommList, "/workreport/commlist")
					  .buildDelCommEvent(WQEventCode.HTTP_WorkReportDelComm, "/workreport/delcomm");
		
		// Must run before the runners below are registered, because they read the codes and URLs
		// this hook sets.
		onInitEventCodeAndUrl();
		
		if(mGetEventCode != 0 && !TextUtils.isEmpty(mGetUrl)){
			mEventManager.registerEventRunner(mGetEventCode, new SimpleGetListRunner(mGetUrl,getFillActivityDataClass()));
		}
		
		mEventManager.registerEventRunner(mDataCode, new GetReportDataRunner(mDataUrl));
		
		// A non-null parent means the screen is hosted inside another activity, so the horizontal
		// list is hidden. Otherwise the comment plugin hides it only while a comment is being
		// typed.
		if(getParent() != null){
			WUtils.hideView(this, R.id.hlv);
		}else{
			mCommentPlugin.setHideViewWhenComment(findViewById(R.id.hlv));
		}
		
		// There are three modes. With no "reports_id" and the new-add flag set, uid becomes "-1"
		// and the new-add plugin is added. With no "reports_id" and no flag, the "id" extra is the
		// uid. With a "reports_id", the screen loads one report by date and id.
		String report_id = getIntent().getStringExtra("reports_id");
		if(TextUtils.isEmpty(report_id)){
			if(WorkReportUtils.isNewAdd(this)){
				putHttpNameValues("uid", "-1");
				registerPlugin(new NewAddWorkReportDetailActivityPlugin());
			}else{
				final String uid = getIntent().getStringExtra("id");
				putHttpNameValues("uid", uid);
			}
		}else{
			// The single-report request sends the same three parameters that buildDataValues
			// produces for a non-draft item.
			mEventManager.registerEventRunner(WQEventCode.HTTP_WorkReportSingleData, new GetReportDataRunner(mDataUrl));
			putHttpNameValues("date", getIntent().getStringExtra("reports_date"));
			putHttpNameValues("data_id", getIntent().getStringExtra("reports_id"));
			putHttpNameValues("only_cur_plan", "0");
		}
		
		// The field is kept so onNotifyClicked can forward remind taps to this plugin.
		registerPlugin(mNotifyPlugin = new WorkReportNotifyPlugin());
		
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// When hosted inside a parent activity, the title bar is dropped.
		if(getParent() != null){
			baseAttribute.mHasTitle = false;
		}
		baseAttribute.mActivityLayoutId = R.layout.activity_detail_list_with_comment;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The draft section comes first and exists only for the user's own reports. That is why
		// mDraftAdapter stays unset when isSelf is false.
		SectionAdapter secAdapter = new SectionAdapter();
		if(isSelf()){
			mDraftAdapter = onCreateDraftAdapter();
			secAdapter.addSection(mDraftAdapter);
		}
		mSetAdapter = onCreateSetAdapter();
		secAdapter.addSection(mSetAdapter);
		
		return secAdapter;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return 0;
	}
	
	/**
	 * 由子类，各模块重写
	 */
	protected abstract PerspectiveSetAdapter<E> onCreateDraftAdapter();	
	
	/**
	 * Always false in single-report mode. Otherwise it is true when the "id" extra is empty or
	 * names the local user. For example, an "id" of another user gives false, so no draft section
	 * is shown.
	 */
	public boolean isSelf(){
		if(isSingleReports()){
			return false;
		}
		
		final String uid = getIntent().getStringExtra("id");
		return TextUtils.isEmpty(uid) || IMKernel.isLocalUser(uid);
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Single-report mode refreshes through its own event; every other mode refreshes the list
		// event.
		if(isSingleReports()){
			pushEventRefresh(WQEventCode.HTTP_WorkReportSingleData, buildHttpValues());
		}else{
			pushEventRefresh(mGetEventCode, buildHttpValues());
		}
	}
	
	public boolean isSingleReports(){
		return !TextUtils.isEmpty(getIntent().getStringExtra("reports_id"));
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// Paging always uses the list event, even in single-report mode.
		pushEventLoad(mGetEventCode, buildHttpValues());
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// On success the cached comment info is cleared. In single mode the list is emptied and
		// refilled with one item. Which item is chosen depends on whether the data class is
		// DailyItem or WeeklyItem (or a supertype of either); any other class takes the monthly
		// item.
		if(event.isSuccess()){
			mCommentPlugin.clearCommentInfo();
			if(isSingleReports()){
				mSetAdapter.clear();
				ReportData rd = event.findReturnParam(ReportData.class);
				Class<?> clazz = getFillActivityDataClass();
				if(clazz.isAssignableFrom(DailyItem.class)){
					((SetBaseAdapter)mSetAdapter).addItemWithoutAnim(rd.mDailyItem);
				}else if(clazz.isAssignableFrom(WeeklyItem.class)){
					((SetBaseAdapter)mSetAdapter).addItemWithoutAnim(rd.mWeeklyItem);
				}else{
					((SetBaseAdapter)mSetAdapter).addItemWithoutAnim(rd.mMonthlyItem);
				}
			}
		}
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// A successful refresh clears the unread count for this function id.
			WQApplication.clearFunctionSubUnread(WUtils.getFunId(this));
		}
	}
	
	public static class ViewHolder extends ListCommentPlugin.ViewHolderBase{
		@ViewInject(id=R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		@ViewInject(id=R.id.ivHasNew)
		public ImageView mImageViewHasNew;
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.tvTime)
		public TextView mTextViewTime;
		@ViewInject(id=R.id.tvModify)
		public TextView mTextViewModify;
		@ViewInject(id=R.id.tvPerformance)
		public TextView mTextViewPerformance;
		@ViewInject(id=R.id.viewCurSumm)
		public View mViewCurSumm;
		@ViewInject(id=R.id.tvCurSummTit)
		public TextView mTextViewCurSummTit;
		@ViewInject(id=R.id.tvCurSumm)
		public ExpandableTextView mTextViewCurSumm;
		@ViewInject(id=R.id.viewCurPlan)
		public View mViewCurPlan;
		@ViewInject(id=R.id.tvCur)
		public TextView mTextViewCur;
		@ViewInject(id=R.id.tvCurPlan)
		public ExpandableTextView mTextViewCurPlan;
		@ViewInject(id=R.id.viewNextPlan)
		public View mViewNextPlan;
		@ViewInject(id=R.id.tvNext)
		public TextView mTextViewNext;
		@ViewInject(id=R.id.tvNextPlan)
		public ExpandableTextView mTextViewNextPlan;
		@ViewInject(id=R.id.viewCustomFields)
		public LinearListView mViewCustomFields;
		@ViewInject(id=R.id.sumPhotos)
	    public HListView mHListViewSumPhotos;
	}
	
	/**
	 * Renders each report as either a full row (drafts and finished reports) or an unfinished row
	 * with a remind button.
	 */
	public class WorkReportDetailAdapter extends PerspectiveSetAdapter<E> implements it.sephiroth.android.library.widget.AdapterView.OnItemClickListener{

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 is for drafts or finished items and type 1 is for the rest. This must match
			// the branch in getView, so that a recycled view always has the right layout.
			E e = (E) getItem(position);
			return isDraft() || e.is_finish?0:1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			E e = (E) getItem(position);
			
			if(isDraft() || e.is_finish){
			
				ViewHolder viewHolder;
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.workreport_adapter_detail);
					viewHolder = new ViewHolder();
					FinalActivity.initInjectedView(viewHolder, convertView);
					// The second call, given ViewHolderBase.class, binds the base holder's fields
					// that the comment plugin uses.
					FinalActivity.initInjectedView(viewHolder, ListCommentPlugin.ViewHolderBase.class, convertView);
					mCommentPlugin.initViewHolderBase(viewHolder);
					viewHolder.mHListViewSumPhotos.setOnItemClickListener(this);
					viewHolder.mTextViewModify.setOnClickListener(WorkReportDetailActivity.this);
					viewHolder.mTextViewPerformance.setOnClickListener(WorkReportDetailActivity.this);
					viewHolder.mImageViewHasNew.setVisibility(View.GONE);
					CopyHelper.setCopyable(viewHolder.mTextViewCurSumm.getTextView());
					CopyHelper.setCopyable(viewHolder.mTextViewNextPlan.getTextView());
					onInitViewHolderWR(viewHolder);
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				// The tags are reset on every bind because recycled rows still hold the previous
				// item; onClick reads the item back from them.
				viewHolder.mTextViewModify.setTag(e);
				viewHolder.mTextViewPerformance.setTag(e);
				onUpdateViewWR(e,viewHolder,convertView);
			
			}else{
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.workreport_adapter_detailnofinish);
				}
				TextView tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				TextView tvRemind = (TextView)convertView.findViewById(R.id.tvRemind);
				// Listener and tag are set on every bind, so a recycled unfinished row points at
				// its current item.
				tvRemind.setOnClickListener(WorkReportDetailActivity.this);
				tvRemind.setTag(e);
				// The owner sees "write" followed by the function name; for any other user the row
				// offers a remind text instead.
				if(IMKernel.isLocalUser(e.uid)){
					tvRemind.setText(new StringBuilder(WUtils.getString(R.string.write)).append(FunUtils.getFunName(WorkReportDetailActivity.this)).toString());
				}else{
					tvRemind.setText(R.string.workreport_remind);
				}
				onUpdateViewNoFinish(e,tvTime,convertView);
			}
			return convertView;
		}

		protected void onInitViewHolderWR(ViewHolder holder){
			// Each of the three long text blocks collapses to 6 lines until it is expanded.
			holder.mTextViewCurPlan.setMaxCollapsedLines(6);
			holder.mTextViewCurSumm.setMaxCollapsedLines(6);
			holder.mTextViewNextPlan.setMaxCollapsedLines(6);
		}
		
		protected void onUpdateViewWR(E e,ViewHolder viewHolder,View convertView){
			// Drafts hide the comment area and the new-item marker.
			if(isDraft()){
				viewHolder.mImageViewHasNew.setVisibility(View.GONE);
				viewHolder.mViewComment.setVisibility(View.GONE);
			}else{
				viewHolder.mViewComment.setVisibility(View.VISIBLE);
			}
			
			WQApplication.setThumbBitmap(viewHolder.mImageViewAvatar, e.avatar, R.drawable.avatar_user);
			// The modify button shows for drafts. For a submitted report it shows only when the
			// report is editable and belongs to the local user.
			if(!isDraft()&&(!e.canEdit()||!IMKernel.isLocalUser(e.uid))){
				viewHolder.mTextViewModify.setVisibility(View.GONE);
			}else{
				viewHolder.mTextViewModify.setVisibility(View.VISIBLE);
			}
			viewHolder.mTextViewTime.setText(e.getSubmitTimeShow() + convertView.getContext().getString(R.string.submit));

			String curSummary = e.getCurSummary();
			List<String> pics = e.getPics();
			// The summary block hides only when there is neither text nor a picture. With pictures
			// but no text, the block shows and just the text view is hidden.
			if(TextUtils.isEmpty(curSummary) && pics.size() <= 0){
				viewHolder.mViewCurSumm.setVisibility(View.GONE);
			}else{
				viewHolder.mViewCurSumm.setVisibility(View.VISIBLE);
				if(TextUtils.isEmpty(curSummary)){
					viewHolder.mTextViewCurSumm.setVisibility(View.GONE);
				}else{
					viewHolder.mTextViewCurSumm.setVisibility(View.VISIBLE);
					viewHolder.mTextViewCurSumm.setText(curSummary);
				}
			}
			WUtils.updatePhotosHListView(viewHolder.mHListViewSumPhotos, pics);

			CustomFieldsDetailAdapter ad = (CustomFieldsDetailAdapter)viewHolder.mViewCustomFields.getTag();
			if(ad == null){
				ad = new CustomFieldsDetailAdapter();
				ad.replaceAllFields(e.ext_field);
				viewHolder.mViewCustomFields.setAdapter(ad);
			}else{
				ad.replaceAllFields(e.ext_field);
			}
			
			mCommentPlugin.updateCommentViews(viewHolder, e);
		}
		
		public LinearLayout.LayoutParams buildCustomFieldsLayoutParams(){
			return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		/**
		 * Hook for subclasses to fill the unfinished row; it does nothing by default.
		 */
		protected void onUpdateViewNoFinish(E e,TextView tvTime,View convertView){
			
		}

		@Override
		public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
			// A tap on a summary photo opens the photo viewer at that position.
			WUtils.launchPhotosHListView(parent, position, mActivity);
		}
	}
	
	/**
	 * Hook where subclasses set mGetUrl, mGetEventCode, mDataUrl and mDataCode.
	 */
	protected void onInitEventCodeAndUrl(){}

	/**
	 * The first call builds the dialog, wrapping the data adapter in a 3-column grid inside a
	 * group adapter. Later calls only replace the items and show the same dialog again.
	 */
	protected void showDataDialog(List<ReportData.SummaData> items) {
		if(mDialog == null){
			mDialog = new Dialog(this, R.style.dialog);
			mDialog.setContentView(R.layout.workereportdata_dialog);
			ListView lvWorker = (ListView) mDialog.findViewById(R.id.lvWorker);
			lvWorker.setDivider(getResources().getDrawable(R.drawable.report_data_line));
			
			mDataAdapter = new WorkReportFillActivity.DataAdapter();
			GridAdapterWrapper  gridAdapterWrap = new GridAdapterWrapper(mDataAdapter, 3);
			ListAdapter listAdapter = new DataGroupAdapter(this, gridAdapterWrap);
			lvWorker.setAdapter(listAdapter);
			lvWorker.setFocusable(false);
		}
		mDataAdapter.replaceAll(items);
		mDialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		// Only a successful result for mDataCode opens the dialog; other events are left to the
		// superclass.
		if(eventCode == mDataCode){
			if(event.isSuccess()){
				ReportData data = event.findReturnParam(ReportData.class);
				showDataDialog(data.datas);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Both buttons carry their row's item in the tag. Modify requests an edit of that item,
		// and remind goes to the notify plugin.
		if(v.getId() == R.id.tvModify){
			E e = (E) v.getTag();
			requestModifyItem(e);
		}else if(v.getId() == R.id.tvRemind){
			E e = (E) v.getTag();
			onNotifyClicked(e);
		}
	}

	@Override
	public void OnInterceptAddComm(HashMap<String, String> map) {
		// Add, list and delete comment requests all carry the report type derived from the
		// function id.
		map.put("type", getType());
	}

	@Override
	public void onInterceptGetCommList(HashMap<String, String> map) {
		map.put("type", getType());
	}

	@Override
	public void OnInterceptDelComm(HashMap<String, String> map, Comment comment) {
		map.put("type", getType());
		// Delete also names the report the comment belongs to.
		map.put("data_id", comment.reports_id);
	}
	
	protected void onNotifyClicked(E e){
		if(mNotifyPlugin != null){
			mNotifyPlugin.handleClick(e.uid,e.uname);
		}
	}
	
	public String getType(){
		// Maps the current function id to the type string that the report endpoints expect.
		return WorkReportUtils.funIdToHttpType(WUtils.getFunId(this));
	}
	
	@Override
	protected String onBuildNoResultText() {
		// The empty-list text is the prefix string followed by the function name.
		return new StringBuilder(getString(R.string.no_result_prefix)).append(getFunctionName()).toString();
	}
	
	protected HashMap<String, String> buildDataValues(String date,ListItem set){
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("date", date);
		// An item that implements PhotoDraftProtocol sends only the date and only_cur_plan. Any
		// other item also sends its id as data_id, for example a date, an id and "0".
		if(!(set instanceof PhotoDraftProtocol)){
			values.put("data_id", set.getId());
		}
		values.put("only_cur_plan", "0");
		
		return values;
	}
	
}
