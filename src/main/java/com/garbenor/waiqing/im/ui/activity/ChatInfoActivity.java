/*
 * Builds the settings screen for one chat. It reads the chat id and name from the launching
 * intent, then handles taps on info rows. A tap can flip per-chat message notification, or it can
 * ask for confirmation before pushing an event that deletes the local messages or fetches the chat
 * record from the server. Subclasses supply the source type sent with that fetch. A toast reports
 * a fetch that succeeds.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.MessageNotifyManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

public abstract class ChatInfoActivity extends PullToRefreshTabButtonActivity{

	protected String mId;
	protected String mName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields are set before super.onCreate runs, so they are already filled for anything
		// the superclass setup calls. Either one is null when its extra is absent.
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		super.onCreate(savedInstanceState);
		// The screen has no reload or paging, which is why the refresh and load-more overrides
		// below are empty.
		disableRefresh();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.chatinfo;
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	@Override
	public void onPullDownToRefresh() {
	}
	
	@Override
	protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem infoItem, int viewId, View view) {
		// Taps on a row's child view, such as the switch image, go through the same handler as
		// taps on the whole row, so both toggle alike.
		onInfoItemClicked(infoItem, view);
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		
		if(item.equalTextId(R.string.chatinfo_new_msg_notify)){
			// The new state is the inverse of the stored one. For example, a chat that currently
			// notifies is set to silent and gets the off switch image, and invalidateViews redraws
			// the row so the new icon shows.
			boolean bNotify = !MessageNotifyManager.getInstance().isNotify(mId);
			MessageNotifyManager.getInstance().setNotify(mId, bNotify);
			item.mArrowResId = bNotify ? R.drawable.gen_switch_on : R.drawable.gen_switch_off;
			invalidateViews();
		}else if(item.equalTextId(R.string.chatinfo_clear_record)){
			showYesNoDialog(R.string.chatinfo_dialog_msg_clear_record, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts; the negative button or dismissing the dialog
					// leaves the messages untouched.
					if(which == DialogInterface.BUTTON_POSITIVE){
						pushEvent(EventCode.DB_DeleteMessage, mId);
					}
				}
			});
		}else if(item.equalTextId(R.string.chatinfo_sync_chatrecord)){
			showYesNoDialog(R.string.chatinfo_dialog_msg_sync_chat, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						// The fetch carries the chat id plus the subclass-specific source type
						// from getFromType.
						pushEvent(EventCode.HTTP_GetChatRecord, mId,getFromType());
					}
				}
			});
		}
	}
	
	protected abstract int getFromType();
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		// Only a successful fetch is reported here; failures get nothing beyond what the
		// superclass does.
		if(eventCode == EventCode.HTTP_GetChatRecord && event.isSuccess()){
			mToastManager.show(R.string.chatinfo_sycn_success);
		}
		
	}
	
	/**
	 * Adapter for a single fixed caption row: gray 14sp text from a string resource, padded 10dp
	 * left, 12dp top and 8dp bottom.
	 */
	protected static class TextAdapter extends HideableAdapter{
		
		private int mTextId;

		public TextAdapter(int textId) {
			super();
			mTextId = textId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The TextView is built only when no recycled view is passed in. A recycled view is
			// returned as it is, without setting its text again.
			if(convertView == null){
				TextView tv = new TextView(parent.getContext());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
				tv.setPadding(SystemUtils.dipToPixel(parent.getContext(), 10), SystemUtils.dipToPixel(parent.getContext(), 12), 0, SystemUtils.dipToPixel(parent.getContext(), 8));
				tv.setText(mTextId);
				convertView = tv;
			}
			return convertView;
		}
		
	}
}
