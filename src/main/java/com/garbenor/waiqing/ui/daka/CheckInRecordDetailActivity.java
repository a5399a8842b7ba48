/*
 * Shows one day's check-in records as grouped cards. Each card holds the check-in type with its
 * time and status, the location, an explanation entry, any linked leave or business-trip entries,
 * and photos. onCreate registers the day-detail GET runner, and a pull-down refresh sends the time
 * extra as "day_time". When the refresh succeeds, the response's "clockin_type" is stored before
 * the cards are rebuilt, because buildDetailItem needs it to describe each record. Tapping an
 * entry routes by its label to the explanation editor or to a leave or trip detail screen, and a
 * successful explanation event patches the matching card in place.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter.InfoItemGroup;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveDetailActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelDetailActivity;
import com.garbenor.waiqing.ui.daka.CheckInRecord.OtherInfo;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CheckInRecordDetailActivity extends DetailActivity{
	
	private InfoItemGroupAdapter	mDetailItemAdapter;
	/**
	 * Replaced on every successful refresh before updateUI runs, so records are always described
	 * with the clock-in type from the same response.
	 */
	private String mClockInType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(WQEventCode.HTTP_CheckInRecordDayDetail, 
				new SimpleGetListRunner("/attendance/daydet", CheckInRecord.class));
		// Listens for the explanation event that CheckInRecordExplainActivity's runner completes,
		// so onEventRunEnd can update the card without a new refresh.
		addAndManageEventListener(WQEventCode.HTTP_CheckInRecordExplain);
		mTextViewTitle.setText(DateFormatUtils.format(getTime(), DateFormatUtils.getYMd()) + getString(R.string.check_title));
		setNoResultText(getString(R.string.no_result_prefix) + getString(R.string.check_title));
		
	}
	
	public static void launch(Activity activity,long time){
		Intent intent = new Intent(activity, CheckInRecordDetailActivity.class);
		intent.putExtra("time", time);
		activity.startActivity(intent);
	}
	
	/**
	 * Without a "time" extra this falls back to the fixed system time divided by 1000. The title
	 * and the request both call this, so they always refer to the same value.
	 */
	public long getTime(){
		return getIntent().getLongExtra("time", XApplication.getFixSystemTime() / 1000);
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("day_time", String.valueOf(getTime()));
		pushEventRefresh(WQEventCode.HTTP_CheckInRecordDayDetail, params);
	}

	/**
	 * Left empty because the whole day's records arrive in one refresh and there is no further
	 * page to load.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mDetailItemAdapter = new InfoItemGroupAdapter(this);
		return mDetailItemAdapter;
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// Must come before updateUI, since buildDetailItem reads mClockInType for every
			// record.
			mClockInType = WUtils.safeGetString(event.findReturnParam(JSONObject.class), "clockin_type");
			updateUI(event.findReturnParam(List.class));
		}
	}
	
	/**
	 * A null list keeps the current cards. A non-null list, even an empty one, clears them first,
	 * and records whose type has no description produce no card.
	 */
	protected void updateUI(List<CheckInRecord> list){
		if(list != null){
			mDetailItemAdapter.clear();
			for(CheckInRecord checkInRecord : list){
				InfoItemGroup group = buildDetailItem(checkInRecord);
				if(group != null){
					mDetailItemAdapter.addItemWithoutAnim(group);
				}
			}
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		// Entries are told apart by their display label. The explanation entry carries its group's
		// id, so getItemById returns the group, and the group's tag is the record. Leave and trip
		// entries carry the linked item's id, which is passed on with fun_id "2" or "3".
		if(getString(R.string.explain).equals(item.mName)){
			InfoItemGroup group = (InfoItemGroup) mDetailItemAdapter.getItemById(item.getId());
			CheckInRecord checkInRecord = (CheckInRecord) group.mTag;
			CheckInRecordExplainActivity.launch(this, checkInRecord);
		}else if(getString(R.string.qingjia).equals(item.mName)){
			Bundle value = new Bundle();
			value.putString("fun_id", "2");
			value.putString("id", item.getId());
			SystemUtils.launchActivity(this, AskLeaveDetailActivity.class,value);
		}else if(getString(R.string.chuchai).equals(item.mName)){
			Bundle value = new Bundle();
			value.putString("fun_id", "3");
			value.putString("id", item.getId());
			SystemUtils.launchActivity(this, TravelDetailActivity.class,value);
		}
	}

	protected InfoItemGroup buildDetailItem(CheckInRecord record){
		InfoItemGroup infoItemGroup = new InfoItemGroup(record.getId());
		InfoItemAdapter adapter = new InfoItemAdapter();
		final String dakaType = DakaUtils.getDakaTypeDesc(record.type, mClockInType);
		if(!TextUtils.isEmpty(dakaType)){
			StringBuffer sb = new StringBuffer();
			boolean haveTime = false;//未打卡时不显示打卡时间
			// Status "2" gives the status text alone. Any other status gives the check-in time as
			// hours and minutes followed by the status text in parentheses.
			if(!"2".equals(record.status)){
				haveTime = true;
				sb.append(DateFormatUtils.format(record.checkin, DateFormatUtils.getHm()));
				sb.append("(");
			}
			sb.append(DakaUtils.statusToShowString(record.status, record.is_click_rang));
			if(haveTime)
				sb.append(")");
			adapter.addItem(InfoItem.build(dakaType,dakaType).info(sb.toString()));
			adapter.addItem(InfoItem.build(R.string.daka_location).info(record.location));
			// The group's own id is used here so that onInfoItemClicked can find the group, and
			// through it the record, from the clicked entry.
			adapter.addItem(InfoItem.build(infoItemGroup.getId(),getString(R.string.explain)).info(record.explain)
					.showArrow(true));
			// One tappable entry is added per linked leave, and then per linked business trip,
			// each keyed by that item's id.
			for(OtherInfo otherInfo : record.leave){
				adapter.addItem(InfoItem.build(otherInfo.id,getString(R.string.qingjia)).info(otherInfo.remark).showArrow(true));
			}
			for(OtherInfo otherInfo : record.travel){
				adapter.addItem(InfoItem.build(otherInfo.id,getString(R.string.chuchai)).info(otherInfo.remark).showArrow(true));
			}
			infoItemGroup.mInfoAdapter = adapter;
			// The record is kept as the tag so that clicks and explanation updates can reach it
			// from the group.
			infoItemGroup.mTag = record;
			
			InfoItemGroupAdapter.addPhotoAdapter(infoItemGroup, record.pics, this);
			mPhotoAdapter = null;
			
			return infoItemGroup;
		}
		// Records with no type description are skipped by updateUI.
		return null;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		final int code = event.getEventCode();
		if(code == WQEventCode.HTTP_CheckInRecordExplain){
			if(event.isSuccess()){
				// Index 0 is the record id and index 1 the explanation, matching the order in
				// which CheckInRecordExplainActivity pushes them.
				String id = (String) event.getParamAtIndex(0);
				String explain = (String) event.getParamAtIndex(1);
				// A linear search by record id that stops at the first match. It updates both the
				// stored record and the visible explanation entry, then redraws the list.
				for(InfoItemGroup group : mDetailItemAdapter.getAllItem()){
					CheckInRecord checkInRecord = (CheckInRecord) group.mTag;
					if(checkInRecord.getId().equals(id)){
						checkInRecord.explain = explain;
						InfoItem infoItem = group.mInfoAdapter.findInfoItemByName(R.string.explain);
						infoItem.info(explain);
						mDetailItemAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
}
