/*
 * Shows message-notification on/off switches and saves each change remotely. onCreateAdapter
 * builds four sections, and each switch icon reflects a flag read from IMConfigManager or
 * WQNotifyCheckManager. A tap reaches onInfoItemClicked through onChildViewClicked. That method
 * flips the matching flag, swaps the row's icon and pushes HTTP_Setting. The runner registered in
 * onCreate turns that event into a POST of every notify extra to "/setting/push".
 */
package com.garbenor.waiqing.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMConfigManager;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQNotifyCheckManager;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

public class SettingNewMessageNotifyActivity extends PullToRefreshTabButtonActivity{

	private SectionAdapter mSectionAdapter;
	
	/**
	 * String resource ids that serve as row labels. After getString, they are also the text that
	 * onInfoItemClicked compares a clicked item's id against.
	 */
	private int mInfoItemVibrateId = R.string.notify_vibrate;
	private int mInfoItemVoiceNotifyId = R.string.notify_voice;
	
	private int mInfoItemAcceptNewMessageNotify = R.string.notify_new_message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableRefresh();
		findViewById(R.id.prlv).setBackgroundColor(getResources().getColor(R.color.bg_setting_color));
		
		// Every branch of onInfoItemClicked pushes HTTP_Setting, so this runner must be registered
		// before any toggle can be saved.
		mEventManager.registerEventRunner(WQEventCode.HTTP_Setting, new UpdateSettingRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setting_new_message_notify;
	}
	
	@Override
	public void onPullDownToRefresh() {}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.setIsLimitNameWidth(false);
		// The master switch is keyed by its label resource, while the rows built by buildInfoItem
		// are keyed by push names.
		adapter.addItemWithArrowResId(mInfoItemAcceptNewMessageNotify, 
				isNotifyNewMessage() ? R.drawable.gen_switch_on : R.drawable.gen_switch_off);
		adapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(adapter);
		
		adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.setIsLimitNameWidth(false);
		adapter.addItem(buildInfoItem("push_add_visit", R.string.notify_client_push));
		// The work-report and order rows are added only when filterFunction returns false for
		// their codes, so this section holds one to three rows.
		if(WQApplication.filterFunction("35") == false){
			adapter.addItem(buildInfoItem("push_work_report",R.string.notify_work_report_push));
		}
		adapter.setOnChildViewClickListener(this);
		if(WQApplication.filterFunction("12") == false){
			adapter.addItem(buildInfoItem("push_new_order",R.string.notify_order));
		}
		mSectionAdapter.addSection(adapter);
		
		adapter = new InfoItemAdapter().setAutoAddTopBlack(true).setIsLimitNameWidth(false);
		adapter.addItem(buildInfoItem("push_clockin_up", R.string.notify_daka_up));
		adapter.addItem(buildInfoItem("push_clockin_down", R.string.notify_daka_down));
		adapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(adapter);
	
		adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.setIsLimitNameWidth(false);
		adapter.addItemWithArrowResId(mInfoItemVoiceNotifyId, 
				isNotifyVoice() ? R.drawable.gen_switch_on : R.drawable.gen_switch_off);
		adapter.addItemWithArrowResId(mInfoItemVibrateId, 
				isNotifyVibrate() ? R.drawable.gen_switch_on : R.drawable.gen_switch_off);
		adapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(adapter);
		
		return mSectionAdapter;
	}
	
	/**
	 * Builds a row whose id is the push key and whose icon shows that key's current state; for
	 * example, a key that WQNotifyCheckManager reports as notifying gets gen_switch_on.
	 */
	public InfoItemAdapter.InfoItem buildInfoItem(String key,int nameId){
		return InfoItemAdapter.InfoItem.build(key, getString(nameId)).arrowResId(getSwitchResId(key));
	}
	
	public int getSwitchResId(String key){
		return getSwitchResId(WQNotifyCheckManager.isNotify(key));
	}
	
	public int getSwitchResId(boolean bNotify){
		return bNotify ? R.drawable.gen_switch_on : R.drawable.gen_switch_off;
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		
		// Rows built from a label resource match when their id equals the resolved label text.
		// Every other row falls to the last branch, where the id is a push key.
		String text = item.getId();
		if(getString(mInfoItemAcceptNewMessageNotify).equals(text)){
			// The flag is flipped before the icon is chosen, so isNotifyNewMessage reads the new
			// state and the icon matches it.
			IMConfigManager.getInstance().setReceiveNewMessageNotify(!isNotifyNewMessage());
			item.mArrowResId = getSwitchResId(isNotifyNewMessage());
			pushEventNoProgress(WQEventCode.HTTP_Setting);
		}else if(getString(mInfoItemVibrateId).equals(text)){
			IMConfigManager.getInstance().setReceiveNewMessageVibrateNotify(!isNotifyVibrate());
			pushEventNoProgress(WQEventCode.HTTP_Setting);
			item.mArrowResId = getSwitchResId(isNotifyVibrate());
		}else if(getString(mInfoItemVoiceNotifyId).equals(text)){
			IMConfigManager.getInstance().setReceiveNewMessageSoundNotify(!isNotifyVoice());
			item.mArrowResId = getSwitchResId(isNotifyVoice());
			pushEventNoProgress(WQEventCode.HTTP_Setting);
		}else{
			String key = item.getId();
			// notify is the inverse of the current state. A key that is on now gives false, which
			// is stored through setNotify and shown as gen_switch_off.
			boolean notify = WQNotifyCheckManager.isNotify(key) == false;
			IMConfigManager.getInstance().setNotify(key, notify);
			item.arrowResId(getSwitchResId(notify));
			pushEventNoProgress(WQEventCode.HTTP_Setting);
		}
		
		invalidateViews();
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter parent, Object item,
			int viewId, View view) {
		super.onChildViewClicked(parent, item, viewId, view);
		
		// Only InfoItem rows are toggled; any other clicked object goes to the base class alone.
		if(item instanceof InfoItemAdapter.InfoItem){
			onInfoItemClicked((InfoItemAdapter.InfoItem) item, view);
		}
	}
	
	private static class UpdateSettingRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Each post carries every current switch state, not just the changed one. setSuccess
			// is reached only if doPost returns without throwing.
			RequestParams params = new RequestParams(IMConfigManager.getInstance().getNotifyExtras());
			doPost(event, "/setting/push", params);
			event.setSuccess(true);
		}
	}
	
	boolean isNotifyNewMessage(){
		return IMConfigManager.getInstance().isReceiveNewMessageNotify();
	}
	
	boolean isNotifyVoice(){
		return IMConfigManager.getInstance().isReceiveNewMessageSoundNotify();
	}
	
	boolean isNotifyVibrate(){
		return IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify();
	}
}
