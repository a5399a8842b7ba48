package com.garbenor.im.ui.simpleimpl;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.IMKernel;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.library.R;

/**
 * The list of recent chats; it follows RecentChatManager, opens a chat on click and offers to
 * delete one on a long press.
 */
public class RecentChatActivity extends PullToRefreshActivity
		implements OnChildViewClickListener, AdapterView.OnItemLongClickListener {

	protected RecentChatAdapter mRecentChatAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IMKernel.getInstance();
		setIsCreateRefresh(false);
		super.onCreate(savedInstanceState);
		disableRefresh();
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		addAndManageEventListener(EventCode.UnreadMessageCountChanged);
		addAndManageEventListener(EventCode.HandleRecentChat);
		RecentChatManager.getInstance().asyncLoadDataNotify();
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_recentchat;
		ba.mTitleTextStringId = R.string.message_center;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mRecentChatAdapter = onCreateRecentChatAdapter();
		mRecentChatAdapter.setOnChildViewClickListener(this);
		mRecentChatAdapter.replaceAll(RecentChatManager.getInstance().getAllRecentChat());
		return mRecentChatAdapter;
	}

	protected RecentChatAdapter onCreateRecentChatAdapter() {
		return new RecentChatAdapter(this);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.UnreadMessageCountChanged || code == EventCode.HandleRecentChat) {
			if (mRecentChatAdapter != null) {
				mRecentChatAdapter.replaceAll(RecentChatManager.getInstance().getAllRecentChat());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if (item instanceof RecentChat) {
			onItemClick((RecentChat) item);
		}
	}

	/**
	 * Opens the chat with the activity of its type.
	 */
	protected void onItemClick(RecentChat rc) {
		ActivityType.launchChatActivity(this, rc.getActivityType(), rc.getId(), rc.getName());
	}

	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof RecentChat) {
			final RecentChat rc = (RecentChat) item;
			showYesNoDialog(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						RecentChatManager.getInstance().deleteRecentChat(rc.getId());
					}
				}
			});
			return true;
		}
		return false;
	}
}
