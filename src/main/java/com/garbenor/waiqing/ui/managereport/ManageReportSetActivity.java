/*
 * Lets the user choose which report categories appear on the management page, with one check mark
 * per category. A pull refresh fetches the current flags from "/setting/managereportget" and
 * applies them to the rows by server key. The submit tab posts every row's flag to
 * "/setting/managereport". A bidirectional map ties each server key to its row object, so the same
 * map decodes the response and encodes the submission. At least one row must stay checked, and a
 * successful submission is the event ManageReportActivity reloads on.
 */
package com.garbenor.waiqing.ui.managereport;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

public class ManageReportSetActivity extends PullToRefreshTabButtonActivity{

	private ItemAdapter mItemAdapter;
	/**
	 * The map is bidirectional so keys find rows when parsing and rows find keys when submitting.
	 * Both keys and values are unique, so reusing a SetItem under a second key drops its earlier
	 * mapping.
	 */
	private DualHashBidiMap<String, SetItem> mMapKeyToItem = new DualHashBidiMap<String, SetItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		
		// GetRunner serves the pull refresh and SetRunner serves the submit tab.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ManageReportSetList, new GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ManageReportSet, new SetRunner());
		getRefreshView().setBackgroundColor(getResources().getColor(R.color.web_bg_color));
		// Rows are listed in registration order, and these keys must match the field names inside
		// the server's "set" object.
		registerSetItem("presence", new SetItem(R.drawable.main_icon_1_punch, getString(R.string.manage_report_daka)));
		registerSetItem("visit", new SetItem(R.drawable.main_icon_4_visit, getString(R.string.manage_report_clientvisit)));
		registerSetItem("work_report1", new SetItem(R.drawable.main_icon_report_d, getString(R.string.manage_report_workreport_day)));
		registerSetItem("work_report2", new SetItem(R.drawable.main_icon_report_w, getString(R.string.manage_report_workreport_week)));
		registerSetItem("work_report3", new SetItem(R.drawable.main_icon_report_m, getString(R.string.manage_report_workreport_month)));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.manage_report_setup;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		SimpleTextViewAdapter tva = new SimpleTextViewAdapter(this)
		.setText(getString(R.string.manage_report_setup_tip))
		.setTextSize(14)
		.setColorResId(com.garbenor.library.R.color.gray)
		.setPadding(6, 11, 6, 11);
		sa.addSection(tva);
		// mItemAdapter is assigned only here, and registerSetItem appends to it, so rows can be
		// registered only after this method has run.
		sa.addSection(mItemAdapter = new ItemAdapter());
		return sa;
	}
	
	public void registerSetItem(String key,SetItem si){
		mMapKeyToItem.put(key, si);
		mItemAdapter.addItemWithoutAnim(si);
	}

	@Override
	public void onPullDownToRefresh() {
		// The result arrives in onRefreshEventEnd.
		pushEventRefresh(WQEventCode.HTTP_ManageReportSetList);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			// Response keys with no registered row are skipped, and rows missing from the response
			// keep their current check state.
			Iterator<String> its = jo.keys();
			while(its.hasNext()){
				String key = its.next();
				SetItem si = mMapKeyToItem.get(key);
				if(si != null){
					si.check = WUtils.safeGetBoolean(jo, key);
				}
			}
			mItemAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof SetItem){
			// 勾选数量
			int selectCount = 0;
			// Checked rows are counted before the toggle so that the last checked row cannot be
			// cleared. For example, if only "visit" is checked, tapping it gives a count of 1 and
			// shows the toast, while tapping an unchecked row always checks it.
			for(SetItem si:mItemAdapter.getAllItem()){
				if(si.check){
					selectCount++;
				}
			}
			
			SetItem setItem = (SetItem)item;
			if(setItem.check && selectCount == 1){
				// 最后只剩下一个了
				mToastManager.show(R.string.manage_report_setup_toast);
			}else{
				setItem.check = !setItem.check;
				mItemAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		// The submit tab is recognised by its icon, which was added in onCreate.
		if(bi.mIcon == R.drawable.tab_btn_done){
			JSONObject jo = new JSONObject();
			JSONObject joSet = new JSONObject();
			try {
				// The body has the shape {"set": {"presence": …, "visit": …, "work_report1": …}},
				// with one entry per row and each flag converted by booleanToHttpValue. It is then
				// flattened into a string map for the POST.
				jo.put("set", joSet);
				for(SetItem si:mItemAdapter.getAllItem()){
					String key = mMapKeyToItem.getKey(si);
					joSet.put(key, WUtils.booleanToHttpValue(si.check));
				}
				
				HashMap<String, String> values = new HashMap<String, String>();
				// The map is sent as the event parameter, which SetRunner reads back with
				// findParam(HashMap.class).
				pushEventSuccessFinish(WQEventCode.HTTP_ManageReportSet, R.string.clientmanage_set_success
						, WUtils.safePutJsonObjectToMap(values, jo));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject joReturn = doPost(event, "/setting/managereportget", null);
			// getJSONObject throws if the response has no "set" object, so the event is then never
			// marked successful.
			event.addReturnParam(joReturn.getJSONObject("set"));
			event.setSuccess(true);
		}
		
	}
	
	private static class SetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Marked successful only when doPost returns without throwing, and only a success
			// triggers the reload in ManageReportActivity.
			doPost(event, "/setting/managereport", new RequestParams(event.findParam(HashMap.class)));
			event.setSuccess(true);
		}
		
	}
	
	private static class ItemAdapter extends SetBaseAdapter<SetItem>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and a layout is inflated only when none is supplied.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.manage_report_setup_adapter);
			}
			ImageView ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
			TextView tv = (TextView)convertView.findViewById(R.id.tvName);
			View viewCheck = convertView.findViewById(R.id.ivCheck);
			SetItem item = (SetItem)getItem(position);
			ivIcon.setImageResource(item.icon);
			tv.setText(item.name);
			// The check mark is drawn through the selected state of ivCheck.
			viewCheck.setSelected(item.check);
			return convertView;
		}
	}
	
	private static class SetItem{
		/**
		 * Starts false until the server response or a tap sets it.
		 */
		boolean check;
		int icon;
		String name;
		
		public SetItem(int icon,String name){
			this.icon = icon;
			this.name = name;
		}
	}
}
