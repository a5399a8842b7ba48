package com.garbenor.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.db.MessageBaseRunner;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.library.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A chat screen: the stored messages of the chat "id" (extra; "name" is its title), newer ones
 * as they come, and the input bar that sends text and the send plugins' messages. Pulling the
 * list down shows older messages.
 */
public abstract class ChatActivity extends XBaseActivity implements XChatEditView.OnEditListener {

	/**
	 * Opens a message when it is clicked; registered per message type with registerMessageOpener.
	 */
	public static interface MessageOpener {
		public void onOpenMessage(XMessage xm, ChatActivity activity);
	}

	private static final SparseArray<MessageOpener> sMapTypeToOpener = new SparseArray<MessageOpener>();

	protected static final int PAGE_COUNT = 15;
	// a time row goes between messages further apart than this
	private static final long TIME_ROW_INTERVAL = 5 * 60 * 1000;

	protected String				mId;
	protected String				mName;
	protected MessageAdapter		mMessageAdapter;
	protected XChatEditView			mEditView;
	protected PullToRefreshListView	mPullToRefreshListView;
	protected ListView				mListView;

	public static synchronized void registerMessageOpener(int msgType, MessageOpener opener) {
		sMapTypeToOpener.put(msgType, opener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		// the kernel runs the message events
		IMKernel.getInstance();
		super.onCreate(savedInstanceState);

		mMessageAdapter = new MessageAdapter(
				IMGlobalSetting.messageViewProviderFactory.createIMMessageViewProviders(this));
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.prlv);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mListView.setAdapter(mMessageAdapter);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMessages(mMessageAdapter.getFirstMessageTime(), false);
			}
		});

		mEditView = onCreateEditView();
		mEditView.setOnEditListener(this);
		onInitEditViewSendPlugin();

		addAndManageEventListener(EventCode.IM_ReceiveMessage);
		addAndManageEventListener(EventCode.DB_SaveMessage);
		addAndManageEventListener(EventCode.DB_DeleteMessage);
		addAndManageEventListener(EventCode.HTTP_GetChatRecord);

		loadMessages(0, true);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_chat;
		ba.mAddBackButton = true;
		ba.mTitleText = mName;
	}

	/**
	 * The input view: an XChatEditView in the layout when it has one, else an
	 * IMGlobalSetting.editViewClass added below the message list.
	 */
	protected XChatEditView onCreateEditView() {
		XChatEditView editView = findEditView(getWindow().getDecorView());
		if (editView != null) {
			return editView;
		}
		try {
			editView = IMGlobalSetting.editViewClass.getConstructor(android.content.Context.class).newInstance(this);
		} catch (Exception e) {
			editView = new XChatEditView(this);
		}
		ViewGroup parent = (ViewGroup) mPullToRefreshListView.getParent();
		if (parent instanceof LinearLayout) {
			parent.addView(editView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			parent.addView(editView);
		}
		return editView;
	}

	private static XChatEditView findEditView(View v) {
		if (v instanceof XChatEditView) {
			return (XChatEditView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				XChatEditView ret = findEditView(vg.getChildAt(i));
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Puts the send plugins into the input view; by default all of
	 * IMGlobalSetting.publicSendPlugins.
	 */
	protected void onInitEditViewSendPlugin() {
		for (SendPlugin plugin : IMGlobalSetting.publicSendPlugins) {
			mEditView.addSendPlugin(plugin);
		}
	}

	/**
	 * 1 = one-to-one chat, 2 = group, 3 = org group.
	 */
	protected abstract int getFromType();

	protected abstract boolean isGroupChat();

	@Override
	protected void onResume() {
		super.onResume();
		IMKernel.getInstance().setViewingChat(mId);
		RecentChatManager.getInstance().clearUnreadMessageCount(mId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (IMKernel.getInstance().isViewingChat(mId)) {
			IMKernel.getInstance().setViewingChat(null);
		}
	}

	/**
	 * Reads up to PAGE_COUNT messages before the time (0 = the latest) off the main thread and
	 * puts them before those shown.
	 */
	protected void loadMessages(final long beforeTime, final boolean bScrollToEnd) {
		final String id = mId;
		final int fromType = getFromType();
		new Thread("chat-load") {
			@Override
			public void run() {
				final List<XMessage> list = MessageBaseRunner.readMessages(id, fromType, beforeTime, PAGE_COUNT);
				XApplication.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						mPullToRefreshListView.onRefreshComplete();
						int added = mMessageAdapter.addMessagesFront(list);
						if (bScrollToEnd) {
							mListView.setSelection(mMessageAdapter.getCount() - 1);
						} else {
							mListView.setSelection(added);
						}
					}
				});
			}
		}.start();
	}

	// ---- sending ----

	@Override
	public void onSendText(String text) {
		XMessage xm = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
		xm.setContent(text);
		sendMessage(xm);
	}

	@Override
	public void onSendPluginClicked(SendPlugin plugin) {
		if (plugin.getSendType() == SendPlugin.SENDTYPE_DIRECT) {
			XMessage xm = plugin.onCreateXMessage();
			if (xm != null) {
				sendMessage(xm);
			}
		} else {
			Bundle b = new Bundle();
			b.putString("id", mId);
			b.putString("name", mName);
			b.putInt("fromtype", getFromType());
			plugin.startActivityForResult(this, plugin.getLaunchActivityRequestCode(), b);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (SendPlugin plugin : mEditView.getSendPlugins()) {
			XMessage xm = plugin.onActivityResult(resultCode, requestCode, data);
			if (xm != null) {
				sendMessage(xm);
				break;
			}
		}
	}

	/**
	 * Addresses the message to this chat, shows it and hands it to IMKernel.
	 */
	public void sendMessage(XMessage xm) {
		xm.setFromType(getFromType());
		xm.setFromSelf(true);
		xm.setReaded(true);
		if (xm.getSendTime() == 0) {
			xm.setSendTime(XApplication.getFixSystemTime());
		}
		if (getFromType() == XMessage.FROMTYPE_SINGLE) {
			xm.setUserId(mId);
			xm.setUserName(mName);
		} else {
			xm.setGroupId(mId);
			xm.setGroupName(mName);
			xm.setUserId(IMKernel.getLocalUser());
			xm.setUserName(VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser()));
		}
		mMessageAdapter.addMessage(xm);
		mListView.setSelection(mMessageAdapter.getCount() - 1);
		IMKernel.getInstance().sendMessage(xm);
	}

	// ---- clicks ----

	/**
	 * A long press on a message: copy its text (text messages) or forward it; the forward screen
	 * (IMGlobalSetting.forwardActivityClass) gets the chat's "id", "fromtype" and the "message_id".
	 */
	protected void onMessageLongClicked(final XMessage xm) {
		final List<Integer> items = new ArrayList<Integer>();
		if (xm.getType() == XMessage.TYPE_TEXT) {
			items.add(R.string.copymessage);
		}
		if (IMGlobalSetting.forwardActivityClass != null) {
			items.add(R.string.forwardmessage);
		}
		if (items.isEmpty()) {
			return;
		}
		CharSequence[] texts = new CharSequence[items.size()];
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = getString(items.get(i));
		}
		new android.app.AlertDialog.Builder(this).setItems(texts, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				if (items.get(which) == R.string.copymessage) {
					android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setPrimaryClip(android.content.ClipData.newPlainText(null, xm.getContent()));
				} else {
					Intent i = new Intent(ChatActivity.this, IMGlobalSetting.forwardActivityClass);
					i.putExtra("id", mId);
					i.putExtra("fromtype", getFromType());
					i.putExtra("message_id", xm.getId());
					startActivity(i);
				}
			}
		}).show();
	}

	/**
	 * Opens the message with the MessageOpener registered for its type.
	 */
	public void openMessage(XMessage m) {
		MessageOpener opener;
		synchronized (ChatActivity.class) {
			opener = sMapTypeToOpener.get(m.getType());
		}
		if (opener != null) {
			opener.onOpenMessage(m, this);
		}
	}

	/**
	 * A click on a sender's avatar; in a group another member's opens a chat with the member.
	 */
	protected void onAvatarClicked(XMessage m) {
		if (!m.isFromSelf() && isGroupChat() && m.getUserId() != null) {
			ActivityType.launchChatActivity(this, XMessage.FROMTYPE_SINGLE, m.getUserId(), m.getUserName());
		}
	}

	/**
	 * Draws the messages again (e.g. when data they show has changed).
	 */
	public void redrawMessage(XMessage m) {
		mMessageAdapter.notifyDataSetChanged();
	}

	// ---- events ----

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.IM_ReceiveMessage) {
			XMessage xm = event.findParam(XMessage.class);
			if (xm != null && isOfThisChat(xm) && mMessageAdapter.findMessage(xm.getId()) == null) {
				boolean bAtEnd = mListView.getLastVisiblePosition() >= mMessageAdapter.getCount() - 1;
				mMessageAdapter.addMessage(xm);
				if (bAtEnd || xm.isFromSelf()) {
					mListView.setSelection(mMessageAdapter.getCount() - 1);
				}
			}
		} else if (code == EventCode.DB_SaveMessage) {
			XMessage xm = event.findParam(XMessage.class);
			if (xm != null && isOfThisChat(xm)) {
				mMessageAdapter.updateMessage(xm);
			}
		} else if (code == EventCode.DB_DeleteMessage) {
			if (mId != null && mId.equals(event.getParamAtIndex(0))) {
				mMessageAdapter.clear();
			}
		} else if (code == EventCode.HTTP_GetChatRecord) {
			if (event.isSuccess() && mId != null && mId.equals(event.getParamAtIndex(0))) {
				mMessageAdapter.clear();
				loadMessages(0, true);
			}
		}
	}

	private boolean isOfThisChat(XMessage xm) {
		return mId != null && mId.equals(xm.getOtherSideId());
	}

	/**
	 * The messages of the chat with time rows between them; each row is drawn by the first
	 * provider that accepts its message.
	 */
	public class MessageAdapter extends BaseAdapter {

		private final List<IMMessageViewProvider>		mProviders;
		private final VCardProvider.AvatarNameManager	mAvatarNameManager = VCardProvider.getInstance().createAvatarManager();
		private final List<XMessage>					mMessages = new ArrayList<XMessage>();
		private final List<XMessage>					mRows = new ArrayList<XMessage>();

		public MessageAdapter(List<IMMessageViewProvider> providers) {
			mProviders = providers;
			for (IMMessageViewProvider p : providers) {
				if (p instanceof CommonViewProvider) {
					((CommonViewProvider<?>) p).setAvatarNameManager(mAvatarNameManager);
				}
			}
		}

		public VCardProvider.AvatarNameManager getAvatarNameManager() {
			return mAvatarNameManager;
		}

		public XMessage findMessage(String id) {
			for (XMessage xm : mMessages) {
				if (xm.getId().equals(id)) {
					return xm;
				}
			}
			return null;
		}

		long getFirstMessageTime() {
			return mMessages.isEmpty() ? 0 : mMessages.get(0).getSendTime();
		}

		public void addMessage(XMessage xm) {
			mMessages.add(xm);
			rebuildRows();
		}

		/**
		 * Puts older messages before those shown; returns how many rows were added.
		 */
		int addMessagesFront(Collection<XMessage> list) {
			int oldCount = mRows.size();
			List<XMessage> older = new ArrayList<XMessage>();
			for (XMessage xm : list) {
				if (findMessage(xm.getId()) == null) {
					older.add(xm);
				}
			}
			mMessages.addAll(0, older);
			rebuildRows();
			return mRows.size() - oldCount;
		}

		/**
		 * Takes the stored state of a shown message (e.g. its send state).
		 */
		void updateMessage(XMessage xm) {
			for (int i = 0; i < mMessages.size(); ++i) {
				if (mMessages.get(i).getId().equals(xm.getId())) {
					mMessages.set(i, xm);
					rebuildRows();
					return;
				}
			}
		}

		public void clear() {
			mMessages.clear();
			rebuildRows();
		}

		private void rebuildRows() {
			mRows.clear();
			long last = 0;
			for (XMessage xm : mMessages) {
				if (last == 0 || xm.getSendTime() - last > TIME_ROW_INTERVAL) {
					XMessage time = new XMessage("time_" + xm.getId(), XMessage.TYPE_TIME);
					time.setSendTime(xm.getSendTime());
					mRows.add(time);
				}
				last = xm.getSendTime();
				mRows.add(xm);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return mProviders.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			XMessage xm = mRows.get(position);
			for (int i = 0; i < mProviders.size(); ++i) {
				if (mProviders.get(i).acceptHandle(xm)) {
					return i;
				}
			}
			return mProviders.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final XMessage xm = mRows.get(position);
			int type = getItemViewType(position);
			if (type == mProviders.size()) {
				// a message no provider draws: its text
				TextView tv = (TextView) convertView;
				if (tv == null) {
					tv = new TextView(parent.getContext());
					int padding = (int) (parent.getResources().getDisplayMetrics().density * 8);
					tv.setPadding(padding, padding, padding, padding);
				}
				tv.setText(xm.getContent());
				return tv;
			}
			View v = mProviders.get(type).getView(xm, convertView, parent);
			View avatar = v.findViewById(R.id.ivAvatar);
			if (avatar != null) {
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onAvatarClicked(xm);
					}
				});
			}
			View content = v.findViewById(R.id.viewContent);
			if (content != null) {
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMessage(xm);
					}
				});
				content.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onMessageLongClicked(xm);
						return true;
					}
				});
			}
			return v;
		}
	}
}
