/*
 * Shows today's abnormal attendance as a pull-to-refresh list with two sections: a summary header
 * (due and actual counts plus a grid of category bars) and a list of record groups. Pulling down
 * pushes the HTTP_DakaExceptionDay event, whose runner GETs /attendance/exceptionday into a
 * Statistic. On success, onRefreshEventEnd fills the header and replaces every group. Tapping a
 * category in the grid scrolls to the group with the same name, and tapping a record hands it to
 * DakaUtils.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

//异常考勤数据统计
public class CheckInRecordTodayAbnormalSummaryActivity extends PullToRefreshActivity{

	private StatisticAdapter mStatisticAdapter;
	private DataGroupAdapter mDataGroupAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		// Maps the event code to a GET runner that parses the reply as Statistic;
		// onPullDownToRefresh pushes this code and onRefreshEventEnd reads the Statistic back.
		mEventManager.registerEventRunner(WQEventCode.HTTP_DakaExceptionDay, 
				new SimpleGetDetailRunner("/attendance/exceptionday", Statistic.class));
		WUtils.initBottomTabUI(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section order matters: the header adapter comes first and the groups second, and the
		// grid-click scroll offset in onItemClick depends on it.
		SectionAdapter sa = new SectionAdapter();
		sa.addSection(mStatisticAdapter = new StatisticAdapter(this));
		// setItemAdapter returns the DataGroupAdapter itself, so the field gets the group adapter,
		// not the ItemAdapter.
		sa.addSection(mDataGroupAdapter = new DataGroupAdapter().setItemAdapter(new ItemAdapter(this)));
		return sa;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_DakaExceptionDay);
	}
	
	/**
	 * No paging here; the whole day arrives in one response.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof DataGroupAdapter.PosInfo){
			DataGroupAdapter.PosInfo pi = (DataGroupAdapter.PosInfo)item;
			DakaUtils.launchDataItem(this,pi);
		}else if(item instanceof StatisticItem){
			StatisticItem si = (StatisticItem)item;
			// Category names from the grid are matched against group names to find the group to
			// jump to.
			int index = mDataGroupAdapter.findIndex(si.name);//小于0表示没有查到该项
			if(index >= 0){
				// Scrolls only when a group matched; 2 is added to the group index to get the list
				// position.
				mPullToRefreshPlugin.smoothSetSelection(index + 2);
			}
		}
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			// The Statistic is used without a null check once the event reports success.
			Statistic s = event.findReturnParam(Statistic.class);
			mStatisticAdapter.setValue(s);
			mDataGroupAdapter.replaceAll(s.items);
		}
	}
	
	/**
	 * Header section backed by one view: inflated once in the constructor and returned for every
	 * getView call.
	 */
	private static class StatisticAdapter extends HideableAdapter{
		
		@ViewInject(id = R.id.gv)
		GridView mListView;
		@ViewInject(id = R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id = R.id.tvCollectName)
		TextView mTextViewToday;
		
		@ViewInject(id = R.id.tvFinished)
		TextView mTextViewShouldBe;
		@ViewInject(id = R.id.tvFinishedTag)
		TextView mTextViewShouldBeTag;
		@ViewInject(id = R.id.tvUnFinished)
		TextView mTextViewTrueBe;
		@ViewInject(id = R.id.tvUnFinishedTag)
		TextView mTextViewTrueBeTag;

		View mConvertView;
		StatisticItemAdapter mAdapter;

		public StatisticAdapter(CheckInRecordTodayAbnormalSummaryActivity context) {
			mConvertView = SystemUtils.inflate(context, R.layout.daka_adapter_today_summary);
			// Injection has to run before the constructor's later lines touch the annotated
			// fields, which are null until then.
			FinalActivity.initInjectedView(this, mConvertView);
			mConvertView.findViewById(R.id.viewArrow).setVisibility(View.GONE);
			mTextViewShouldBeTag.setText(R.string.daka_should_be);
			mTextViewTrueBeTag.setText(R.string.daka_true_be);
			mTextViewShouldBe.setTextColor(0xFF3695DE);
			mTextViewTrueBe.setTextColor(0xFF489C45);
			mTextViewToday.setText(R.string.today);
			WUtils.initAbsListView(mListView);
			mAdapter = new StatisticItemAdapter();
			mListView.setAdapter(mAdapter);
			// Grid clicks go to the activity's onItemClick, where the clicked item is a
			// StatisticItem.
			mListView.setOnItemClickListener(context);
		}
		
		public void setValue(Statistic s){
			// The date shown is the app's current time, not a value from the response.
			mTextViewTime.setText(DateFormatUtils.format(XApplication.getFixSystemTime()/1000, DateFormatUtils.dfBarsYMd));
			mTextViewShouldBe.setText(s.stat_due);
			mTextViewTrueBe.setText(s.stat_actual);
			
			mAdapter.replaceAll(s.list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}

	/**
	 * Grid of category bars. Even positions form the left column and odd positions the right
	 * column, followed by one extra cell holding a unit label.
	 */
	private static class StatisticItemAdapter extends SetBaseAdapter<StatisticItem>{

		int mLeftTextViewMinWidth;
		int mRightTextViewMinWidth;
		int mMaxNum;
		
		@Override
		public <T extends StatisticItem> void replaceAll(Collection<T> collection) {
			super.replaceAll(collection);
			// Bars are scaled against at least 10. With nums 3 and 4, mMaxNum stays 10; with a num
			// of 25, it becomes 25.
			mMaxNum = 10;

			// A throwaway row is inflated only so names can be measured with the same text paint
			// the cells use.
			TextView tv = (TextView) SystemUtils.inflate(XApplication.getApplication(), R.layout.daka_statistic_item).findViewById(R.id.tvName);
			float leftMaxWidth = 0,rigthMaxWidth = 0;
			int index = 0;
			for(T item : collection){
				float width = tv.getPaint().measureText(item.name);
				// The widest name in each column becomes that column's minimum text width, so bars
				// in a column start at the same x.
				if(index % 2 == 0){
					if(width > leftMaxWidth){
						leftMaxWidth = width;
					}
				}else{
					if(width > rigthMaxWidth){
						rigthMaxWidth = width;
					}
				}
				if(item.num > mMaxNum){
					mMaxNum = item.num;
				}
				index++;
			}
			mLeftTextViewMinWidth = (int) leftMaxWidth;
			mRightTextViewMinWidth = (int) rigthMaxWidth;
		}
		
		@Override
		public int getCount() {
			// The extra trailing cell is the unit label, drawn when position equals the item
			// count.
			return super.getCount() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_statistic_item);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			View viewColor = convertView.findViewById(R.id.viewColor);
			TextView tvNum = (TextView) convertView.findViewById(R.id.tvNum);
			// Even positions are left-column cells and get 14dp of left padding; right-column
			// cells get none.
			if(position % 2 == 0){
				SystemUtils.setPaddingLeft(convertView, SystemUtils.dipToPixel(parent.getContext(), 14));
			}else{
				SystemUtils.setPaddingLeft(convertView, 0);
			}
			if(position == super.getCount()){
				SystemUtils.setTextColorResId(tv, R.color.light_gray_for_hint);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				viewColor.setVisibility(View.GONE);
				tvNum.setVisibility(View.GONE);
				// Min width is reset here because a recycled convertView may still carry a column
				// width.
				tv.setMinimumWidth(0);
				tv.setText(R.string.daka_statistic_unit);
			}else{
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				viewColor.setVisibility(View.VISIBLE);
				tvNum.setVisibility(View.VISIBLE);
				if(position % 2 == 1){
					tv.setMinimumWidth(mRightTextViewMinWidth);
				}else{
					tv.setMinimumWidth(mLeftTextViewMinWidth);
				}
				StatisticItem item = (StatisticItem) getItem(position);
				// Bar colour is chosen by position, not by name: 0 and 2 use askleave, 1 uses
				// not_checkin, 3 and 5 use time_error, and every other position uses late.
				if(position == 0 || position == 2){
					viewColor.setBackgroundColor(parent.getResources().getColor(R.color.daka_askleave));
				}else if(position == 1){
					viewColor.setBackgroundColor(parent.getResources().getColor(R.color.daka_not_checkin));
				}else if(position == 3 || position == 5){
					viewColor.setBackgroundColor(parent.getResources().getColor(R.color.daka_time_error));
				}else{
					viewColor.setBackgroundColor(parent.getResources().getColor(R.color.daka_late));
				}
				
				tv.setText(item.name);
				
				int num = item.num;
				tvNum.setText(String.valueOf(num));			
				// Bar width is max(2dp, 80dp × num / mMaxNum). With mMaxNum 10, num 4 gives 32dp,
				// and num 0 falls back to 2dp.
				float radio = (float)num / (float)mMaxNum;
				WUtils.setViewLayoutParamsWidth(viewColor, Math.max(
						SystemUtils.dipToPixel(parent.getContext(), 2), 
						(int)(SystemUtils.dipToPixel(parent.getContext(),80) * radio) ) );
			}
			return convertView;
		}
		
	}
	
	/**
	 * One category cell; name is also used to find the matching DataGroup.
	 */
	static class StatisticItem{
		String name;
		int num;
	}
	
	/**
	 * Reply of /attendance/exceptionday: due and actual totals, category counts for the grid, and
	 * record groups for the list.
	 */
	static class Statistic{
		String stat_actual;
		String stat_due;
		@JsonAnnotation(listItem=StatisticItem.class)
		List<StatisticItem> list = new ArrayList<StatisticItem>();
		@JsonAnnotation(listItem=DataGroup.class)
		List<DataGroup> items = new ArrayList<DataGroup>();
	}
	
	/**
	 * One abnormal record in a group, with optional explanation text and photo URLs.
	 */
	static class DataItem{
		String id;
		String uname;
		String avatar;
		String desc;
		String explain;
		@JsonAnnotation(listItem=String.class)
		List<String> pics = new ArrayList<String>();
		String typename;
		
	}
	
	static class DataGroup{
		String name;
		String time_num;
		String person_num;
		@JsonAnnotation(listItem=DataItem.class)
		List<DataItem> data_list = new ArrayList<DataItem>();
		
		/**
		 * Only groups named with the leave or business-trip string count as clickable; ItemAdapter
		 * shows the arrow just for those.
		 */
		public boolean canItemClick(){
			return WUtils.getString(R.string.qingjia).equals(name) || 
					WUtils.getString(R.string.chuchai).equals(name);
		}
	}

	/**
	 * Rows of one group. DataGroupAdapter hands the group in through setDataGroup, and getView
	 * reads mGroup, so it must be set before rows are drawn.
	 */
	static class ItemAdapter extends SetBaseAdapter<DataItem> implements DataGroupAdapter.ItemAdapterInterface
		,it.sephiroth.android.library.widget.AdapterView.OnItemClickListener{
		
		DataGroup mGroup;
		Activity mActivity;
				
		public ItemAdapter(Activity activity) {
			mActivity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = buildConvertView(ItemViewHolder.class, convertView, parent.getContext(), R.layout.daka_adapter_today_summary_item);
			ItemViewHolder holder = (ItemViewHolder) v.getTag();
			// One-time setup for freshly inflated rows; recycled views already have it.
			if(convertView == null){
				holder.mTextViewExplain.setMaxCollapsedLines(5);
				holder.mListViewPhotos.setFocusable(false);
				holder.mListViewPhotos.setOnItemClickListener(this);
			}
			DataItem item = (DataItem) getItem(position);
			XApplication.setBitmap(holder.mImageViewAvatar, item.avatar, R.drawable.avatar_user);
			if(TextUtils.isEmpty(item.typename)){
				holder.mTextViewName.setText(item.uname);
			}else{
				// String.valueOf turns a null uname into the text "null" instead of throwing;
				// typename is appended after a comma only when non-empty.
				holder.mTextViewName.setText(new StringBuilder(String.valueOf(item.uname)).append(",").append(item.typename).toString());
			}
			holder.mTextViewTime.setText(item.desc);
			// The explanation block is hidden when empty and otherwise prefixed with the localized
			// label and a colon.
			if(TextUtils.isEmpty(item.explain)){
				holder.mTextViewExplain.setVisibility(View.GONE);
			}else{
				holder.mTextViewExplain.setVisibility(View.VISIBLE);
				holder.mTextViewExplain.setText(new StringBuilder(String.valueOf(WUtils.getString(R.string.explain))).append(":").append(item.explain).toString());
			}
			WUtils.updatePhotosHListView(holder.mListViewPhotos, item.pics);
			if(mGroup.canItemClick()){
				holder.mViewArrow.setVisibility(View.VISIBLE);
			}else{
				holder.mViewArrow.setVisibility(View.GONE);
			}
			// The group's last row shows a solid separator and a background with a separator;
			// other rows show a dotted line and a background without one.
			if(position == getCount() - 1){
				holder.mViewDotted.setVisibility(View.GONE);
				holder.mViewSeperator.setVisibility(View.VISIBLE);
				holder.mViewBg.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
			}else{
				holder.mViewDotted.setVisibility(View.VISIBLE);
				holder.mViewSeperator.setVisibility(View.GONE);
				holder.mViewBg.setBackgroundResource(R.drawable.selector_list_item_no_separator);
			}
			return v;
		}

		@Override
		public void setDataGroup(DataGroup group) {
			mGroup = group;
		}
		
		@Override
		public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
			// Tapping a photo in a row's horizontal strip opens the photos starting at that
			// position.
			WUtils.launchPhotosHListView(parent, position, mActivity);
		}
	}
	
	/**
	 * Row view holder; its fields are looked up by the ids in the annotations.
	 */
	private static class ItemViewHolder{
		@ViewInject(id = R.id.ivAvatar)
		ImageView mImageViewAvatar;
		@ViewInject(id = R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id = R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id = R.id.tvExplain)
		ExpandableTextView mTextViewExplain;
		@ViewInject(id = R.id.lvPhotos)
		HListView mListViewPhotos;
		@ViewInject(id = R.id.viewArrow)
		View mViewArrow;
		@ViewInject(id = R.id.viewBg)
		View mViewBg;
		@ViewInject(id = R.id.viewDotted)
		View mViewDotted;
		@ViewInject(id = R.id.viewSeperator)
		View mViewSeperator;
	}
}
