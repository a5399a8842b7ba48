/*
 * Flattens a list of groups into one list where each non-empty group takes a header row followed
 * by one row per child item, and empty groups take no rows. calculatePosInfo maps a flat position
 * back to its group and offset, and getCount, findIndex and findIndexByFirstTypenameAndDesc walk
 * the groups with the same counting so their positions agree. Header rows are drawn here with an
 * icon and count text looked up by group name. Child rows are handed to a separate item adapter,
 * which is reloaded with the row's group before each call. Header rows are view type 0 and are the
 * only sticky type.
 */
package com.garbenor.waiqing.ui.daka;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class DataGroupAdapter extends SetBaseAdapter<CheckInRecordTodayAbnormalSummaryActivity.DataGroup> implements StickyHeader{
	
	/**
	 * Optional extra for the item adapter: when it implements this, getView passes it the current
	 * group before drawing a child row.
	 */
	public static interface ItemAdapterInterface{
		public void setDataGroup(CheckInRecordTodayAbnormalSummaryActivity.DataGroup datagroup);
	}
	
	/**
	 * Must be set through setItemAdapter before any child row is drawn, because getView calls it
	 * for every offset above zero without a null check.
	 */
	private SetBaseAdapter<CheckInRecordTodayAbnormalSummaryActivity.DataItem> mItemAdapter;
	/**
	 * One reused result object: each calculatePosInfo call overwrites it, so a value returned by
	 * getItem holds only until the next position lookup.
	 */
	private PosInfo mPosInfo = new PosInfo();
	
	/**
	 * Keyed by localized group name text, so a group whose name matches none of these strings gets
	 * a blank header.
	 */
	private HashMap<String, TitleInfo> mMapTypeToTitleInfo = new HashMap<String, DataGroupAdapter.TitleInfo>();
	
	public DataGroupAdapter(){
		// Entries built with true show only the person count in the header; the others show the
		// time count, a slash and the person count.
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.qingjia), new TitleInfo(R.drawable.adnim_circle_blue, true));
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.chuchai), new TitleInfo(R.drawable.adnim_circle_blue, true));
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.daka_not_checkin), new TitleInfo(R.drawable.adnim_circle_red));
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.daka_time_error), new TitleInfo(R.drawable.adnim_circle_orange));
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.daka_late), new TitleInfo(R.drawable.adnim_circle_purple));
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.daka_loc_error), new TitleInfo(R.drawable.adnim_circle_orange));
		mMapTypeToTitleInfo.put(WUtils.getString(R.string.daka_leave_early), new TitleInfo(R.drawable.adnim_circle_purple));
	}
	
	public DataGroupAdapter setItemAdapter(SetBaseAdapter<CheckInRecordTodayAbnormalSummaryActivity.DataItem> itemAdapter){
		mItemAdapter = itemAdapter;
		return this;
	}
	
	@Override
	public int getCount() {
		// Each non-empty group counts once for its header plus once per child; groups with 3, 0
		// and 2 items give 4 + 0 + 3 = 7 rows.
		int ret = 0;
		for(CheckInRecordTodayAbnormalSummaryActivity.DataGroup item : mListObject){
			int childSize = item.data_list.size();
			if(childSize > 0){
				++ret;
				ret += childSize;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the flat position of the first child whose typename and desc contain both given
	 * substrings, or -1 if none does; a null argument is treated as an empty string.
	 */
	public int findIndexByFirstTypenameAndDesc(String typename,String desc){
		if(typename == null){
			typename = "";
		}
		if(desc == null){
			desc = "";
		}
		int index = 0;
		for(CheckInRecordTodayAbnormalSummaryActivity.DataGroup dg : mListObject){
			int childSize = dg.data_list.size();
			if(childSize > 0){
				int i = 0;
				for(CheckInRecordTodayAbnormalSummaryActivity.DataItem di : dg.data_list){
					if(di.typename != null && di.typename.contains(typename) 
							&& di.desc != null && di.desc.contains(desc)){
						// index is this group's header position, so +1 skips the header; a match
						// at i = 0 in a second group after a 3-item first group gives 4 + 0 + 1 =
						// 5.
						return index + i + 1;
					}
					++i;
				}
			}
			index += childSize;
			if(childSize > 0){
				++index;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the header position of the first group with this name, or -1 when that group is
	 * empty or no group has the name.
	 */
	public int findIndex(String name){
		int index = 0;
		for(CheckInRecordTodayAbnormalSummaryActivity.DataGroup dg : mListObject){
			int childSize = dg.data_list.size();
			if(dg.name.equals(name)){
				return childSize > 0 ? index : -1;
			}else{
				index += childSize;
				if(childSize > 0){
					++index;
				}	
			}
		}
		return -1;
	}

	@Override
	public Object getItem(int position) {
		return calculatePosInfo(position);
	}

	/**
	 * Gives each group the row span [posStart, posEnd), which is empty for a group with no items.
	 * Offset 0 is the header and offset n is child n - 1; with groups of 3 and 2 items, position 5
	 * lands in the second span [4, 7) at offset 1, which is child 0.
	 */
	private PosInfo calculatePosInfo(int position) {
		int posStart = 0;
		for(CheckInRecordTodayAbnormalSummaryActivity.DataGroup item : mListObject){
			int childSize = item.data_list.size();
			int posEnd = posStart;
			if(childSize > 0){
				++posEnd;
				posEnd += childSize;
			}
			if(position < posEnd){
				int posOffset = position - posStart;
				mPosInfo.group = item;
				mPosInfo.itemOffset = posOffset;
				if(posOffset == 0){
					mPosInfo.item = null;
				}else{
					--posOffset;
					mPosInfo.item = item.data_list.get(posOffset);
				}
				return mPosInfo;
			}
			posStart = posEnd;
		}
		// A position past the last row comes back with no group and offset 0, which callers treat
		// as a header.
		mPosInfo.group = null;
		mPosInfo.item = null;
		mPosInfo.itemOffset = 0;
		return mPosInfo;
	}

	@Override
	public int getItemViewType(int position) {
		PosInfo pi = calculatePosInfo(position);
		// Type 0 for header rows and 1 for child rows, matching the two types declared below.
		return pi.itemOffset == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PosInfo pi = calculatePosInfo(position);
		if(pi.itemOffset == 0){
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_today_summary_title);
			}
			CheckInRecordTodayAbnormalSummaryActivity.DataGroup group = pi.group;
			ImageView iv = (ImageView)convertView.findViewById(R.id.ivIcon);
			TextView tv = (TextView)convertView.findViewById(R.id.tvInfo);
			TitleInfo ti = mMapTypeToTitleInfo.get(group.name);
			if(ti != null){
				StringBuffer sb = new StringBuffer();
				sb.append(group.name).append("(");
				if(ti.onlyTimeNum){
					sb.append(XApplication.getApplication().getString(R.string.daka_person_time_num, group.person_num));
				}else{
					sb.append(XApplication.getApplication().getString(R.string.daka_person_time_num, group.time_num)).append("/")
					.append(group.person_num).append(WUtils.getString(R.string.ren));
				}
				sb.append(")");
				tv.setText(sb.toString());
				iv.setImageResource(ti.iconId);
			}else{
				tv.setText(null);
				iv.setImageDrawable(null);
			}
		}else{
			// The item adapter holds one group's items at a time, so it is refilled with this
			// row's group and given the child index, which is the offset minus one.
			mItemAdapter.replaceAll(pi.group.data_list);
			if(mItemAdapter instanceof ItemAdapterInterface){
				((ItemAdapterInterface)mItemAdapter).setDataGroup(pi.group);
			}
			convertView = mItemAdapter.getView(pi.itemOffset - 1, convertView, parent);
		}
		return convertView;
	}
	
	@Override
	public boolean isItemViewTypeSticky(int viewType) {
		return viewType == 0;
	}

	@Override
	public View getStickyHeaderView(View convertView, int viewType,	int index, ViewGroup parent) {
		// The sticky header is drawn through the normal getView, so index must be a flat list
		// position.
		return getView(index, convertView, parent);
	}
	
	/**
	 * Result of calculatePosInfo; item is null on header rows.
	 */
	static class PosInfo{
		public CheckInRecordTodayAbnormalSummaryActivity.DataGroup group;
		public CheckInRecordTodayAbnormalSummaryActivity.DataItem item;
		public int itemOffset;
	}
	
	private static class TitleInfo{
		int iconId;
		boolean onlyTimeNum;
		public TitleInfo(int iconId){
			this.iconId = iconId;
		}
		public TitleInfo(int iconId,boolean bOnlyTimeNum){
			this.iconId = iconId;
			this.onlyTimeNum = bOnlyTimeNum;
		}
	}
}
