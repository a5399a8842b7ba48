package com.garbenor.im;

import android.text.TextUtils;
import android.util.Base64;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FilePaths;
import com.garbenor.core.IDObject;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.db.DeleteMessageRunner;
import com.garbenor.im.db.MessageBaseRunner;
import com.garbenor.im.db.SaveMessageRunner;
import com.garbenor.im.message.photo.PhotoMessagePluginConfig;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatEditCallback;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.IMGlobalSetting;

import com.loopj.android.http.RequestParams;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat kernel: holds the signed-in user, the groups and contacts, sends messages and takes
 * in what the server sends (through IMClient). A received message is announced with
 * IM_ReceiveMessage, stored with DB_SaveMessage and put into the recent chats with
 * HandleRecentChat, in that order.
 */
public class IMKernel implements IMClient.Listener {

	private static final String KEY_UID = "im_uid";
	private static final String KEY_PWD = "im_pwd";

	private static IMKernel sInstance;

	private final AndroidEventManager	mEventManager = AndroidEventManager.getInstance();
	private final IMClient				mClient = new IMClient(this);
	private final ExecutorService		mExecutor = Executors.newSingleThreadExecutor();

	private volatile String				mLocalUser;
	private volatile String				mViewingChatId;

	private final Map<String, IMGroup>		mMapIdToGroup = new LinkedHashMap<String, IMGroup>();
	private final Map<String, IMContact>	mMapIdToContact = new LinkedHashMap<String, IMContact>();
	// messages that could not be sent yet; sent again once connected
	private final List<XMessage>			mPendingMessages = new ArrayList<XMessage>();
	// the app's event for a new list of contacts (its organisation group chats); 0 = none
	private volatile int					mContactsChangedEventCode;
	private volatile NoticeListener			mNoticeListener;

	/** The app's notices between users (e.g. a locate request and its answers). */
	public static interface NoticeListener {
		/** runs on the kernel's thread, where sendNotice may be called */
		public void onReceiveNotice(String from, String type, String subType, String content);
	}

	public static synchronized IMKernel getInstance() {
		if (sInstance == null) {
			sInstance = new IMKernel();
		}
		return sInstance;
	}

	private IMKernel() {
		mEventManager.registerEventRunner(EventCode.DB_SaveMessage, new SaveMessageRunner());
		mEventManager.registerEventRunner(EventCode.DB_DeleteMessage, new DeleteMessageRunner());
		mEventManager.registerEventRunner(EventCode.IM_CreateGroupChat, new CreateGroupRunner());
		mEventManager.registerEventRunner(EventCode.IM_AddGroupChatMember, new AddMemberRunner());
		mEventManager.registerEventRunner(EventCode.IM_ChangeGroupChatName, new ChangeGroupNameRunner());
		mEventManager.registerEventRunner(EventCode.IM_QuitGroupChat, new LeaveGroupRunner("quitgroup"));
		mEventManager.registerEventRunner(EventCode.IM_DeleteGroupChat, new LeaveGroupRunner("deletegroup"));
		mEventManager.registerEventRunner(EventCode.HTTP_GetChatRecord, new GetChatRecordRunner());
	}

	// ---- user ----

	/**
	 * Stores the user and password, sets the user up and connects to the chat server.
	 */
	public static void login(String uid, String pwd) {
		SharedPreferenceDefine.setStringValue(KEY_UID, uid);
		SharedPreferenceDefine.setStringValue(KEY_PWD, pwd);
		IMKernel kernel = getInstance();
		if (uid != null && uid.equals(kernel.mLocalUser)) {
			// same user again, e.g. with a new password: connect anew
			kernel.mClient.close();
			kernel.mClient.open(uid, pwd);
		} else {
			kernel.initialUserModule(uid, false);
		}
	}

	/**
	 * Whether a user and password are stored; they are written to s[0] and s[1] (as far as s
	 * reaches).
	 */
	public static boolean canLogin(String[] s) {
		String uid = SharedPreferenceDefine.getStringValue(KEY_UID, null);
		String pwd = SharedPreferenceDefine.getStringValue(KEY_PWD, null);
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
			return false;
		}
		if (s != null && s.length > 0) {
			s[0] = uid;
		}
		if (s != null && s.length > 1) {
			s[1] = pwd;
		}
		return true;
	}

	/**
	 * Forgets the password, disconnects and releases the user's modules.
	 */
	public static void logout() {
		SharedPreferenceDefine.setStringValue(KEY_PWD, "");
		getInstance().releaseUserModule();
	}

	public static String getLocalUser() {
		IMKernel kernel = sInstance;
		return kernel == null ? null : kernel.mLocalUser;
	}

	public static boolean isLocalUser(String id) {
		String user = getLocalUser();
		return user != null && user.equals(id);
	}

	/**
	 * The id part of a jid: "123@chat.example" gives "123".
	 */
	public static String removeSuffix(String jid) {
		if (jid == null) {
			return null;
		}
		int index = jid.indexOf('@');
		return index >= 0 ? jid.substring(0, index) : jid;
	}

	/**
	 * Sets the user up (at start, when the user is known already): tells the application's
	 * managers (XApplication.notifyUserInitial), loads the user's groups and recent chats and
	 * connects with the stored password. Nothing happens when the user is set up already.
	 */
	public void initialUserModule(String uid) {
		initialUserModule(uid, true);
	}

	private void initialUserModule(String uid, boolean bAlreadyLogined) {
		synchronized (this) {
			if (TextUtils.isEmpty(uid) || uid.equals(mLocalUser)) {
				return;
			}
		}
		if (mLocalUser != null) {
			releaseUserModule();
		}
		synchronized (this) {
			mLocalUser = uid;
		}
		XApplication app = XApplication.getApplication();
		if (app != null) {
			app.notifyUserInitial(uid, bAlreadyLogined);
		}
		loadGroupsAndContacts();
		RecentChatManager.getInstance().initial(this);
		String pwd = SharedPreferenceDefine.getStringValue(KEY_PWD, null);
		if (uid.equals(SharedPreferenceDefine.getStringValue(KEY_UID, null)) && !TextUtils.isEmpty(pwd)) {
			mClient.open(uid, pwd);
		}
	}

	private void releaseUserModule() {
		String uid = mLocalUser;
		if (uid == null) {
			return;
		}
		mClient.close();
		RecentChatManager.getInstance().release();
		synchronized (this) {
			mMapIdToGroup.clear();
			mMapIdToContact.clear();
			mPendingMessages.clear();
			mLocalUser = null;
		}
		XApplication app = XApplication.getApplication();
		if (app != null) {
			app.notifyUserRelease(uid);
		}
	}

	// ---- chats being looked at ----

	/**
	 * The chat shown on screen (null = none); its new messages count as read.
	 */
	public void setViewingChat(String chatId) {
		mViewingChatId = chatId;
	}

	public boolean isViewingChat(String chatId) {
		return chatId != null && chatId.equals(mViewingChatId);
	}

	// ---- groups and contacts ----

	public synchronized IMGroup getGroup(String id) {
		return mMapIdToGroup.get(id);
	}

	public synchronized IMContact getContact(String id) {
		return mMapIdToContact.get(id);
	}

	public synchronized Collection<IMGroup> getAllGroup() {
		return new ArrayList<IMGroup>(mMapIdToGroup.values());
	}

	/**
	 * The event that is run (params: the contacts) when the server sends the contacts, i.e. the
	 * organisation group chats of the user.
	 */
	public void setContactsChangedEventCode(int eventCode) {
		mContactsChangedEventCode = eventCode;
	}

	public void setNoticeListener(NoticeListener listener) {
		mNoticeListener = listener;
	}

	/**
	 * Sends a notice to the user through the server: {"type":"notice","to","notice" (its type),
	 * "subtype","content"}; the user gets it with "from" instead of "to". Fails when not connected.
	 */
	public void sendNotice(String to, String type, String subType, String content) throws Exception {
		JSONObject jo = request("notice");
		jo.put("to", to);
		jo.put("notice", type);
		jo.putOpt("subtype", subType);
		jo.putOpt("content", content);
		mClient.request(jo);
	}

	public synchronized Collection<IMContact> getAllContact() {
		return new ArrayList<IMContact>(mMapIdToContact.values());
	}

	private void loadGroupsAndContacts() {
		List<IMGroup> groups = XDB.getInstance().readAll(IMGroup.class, true);
		List<IMContact> contacts = XDB.getInstance().readAll(IMContact.class, true);
		synchronized (this) {
			mMapIdToGroup.clear();
			for (IMGroup g : groups) {
				mMapIdToGroup.put(g.getId(), g);
			}
			mMapIdToContact.clear();
			for (IMContact c : contacts) {
				mMapIdToContact.put(c.getId(), c);
			}
		}
	}

	private void putGroup(IMGroup group) {
		synchronized (this) {
			mMapIdToGroup.put(group.getId(), group);
		}
		XDB.getInstance().updateOrInsert(group, true);
		notifyGroupsChanged();
	}

	private void removeGroup(String id) {
		synchronized (this) {
			mMapIdToGroup.remove(id);
		}
		XDB.getInstance().delete(id, IMGroup.class, true);
		notifyGroupsChanged();
	}

	private void notifyGroupsChanged() {
		mEventManager.runEvent(EventCode.IM_GroupChatListChanged, getAllGroup());
	}

	// ---- messages ----

	/**
	 * Stores the message (state sending), puts it into the recent chats and hands it to the
	 * server; the state then becomes success or fail and is stored again (DB_SaveMessage).
	 */
	public void sendMessage(final XMessage xm) {
		xm.setSendState(XMessage.SENDSTATE_SENDING);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mEventManager.runEvent(EventCode.DB_SaveMessage, xm);
				mEventManager.runEvent(EventCode.HandleRecentChat, xm);
				transmit(xm);
			}
		});
	}

	/**
	 * Sends a copy of the message to another chat (from type 1 = a user, 2 = a group, 3 = an org
	 * group).
	 */
	public static void forwardMessage(XMessage xm, int fromType, String id, String name) {
		XMessage copy = xm.copyWithNewId();
		copy.setFromType(fromType);
		copy.setFromSelf(true);
		copy.setReaded(true);
		copy.setSendTime(XApplication.getFixSystemTime());
		if (fromType == XMessage.FROMTYPE_SINGLE) {
			copy.setUserId(id);
			copy.setUserName(name);
		} else {
			copy.setGroupId(id);
			copy.setGroupName(name);
			copy.setUserId(getLocalUser());
		}
		getInstance().sendMessage(copy);
	}

	private void transmit(XMessage xm) {
		boolean ok = false;
		try {
			mClient.request(messageToJson(xm));
			ok = true;
		} catch (Exception e) {
			synchronized (this) {
				if (!mPendingMessages.contains(xm)) {
					mPendingMessages.add(xm);
				}
			}
		}
		xm.setSendState(ok ? XMessage.SENDSTATE_SUCCESS : XMessage.SENDSTATE_FAIL);
		mEventManager.runEvent(EventCode.DB_SaveMessage, xm);
	}

	@Override
	public void onConnected() {
		final List<XMessage> pending;
		synchronized (this) {
			pending = new ArrayList<XMessage>(mPendingMessages);
			mPendingMessages.clear();
		}
		for (final XMessage xm : pending) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					xm.setSendState(XMessage.SENDSTATE_SENDING);
					mEventManager.runEvent(EventCode.DB_SaveMessage, xm);
					transmit(xm);
				}
			});
		}
	}

	@Override
	public void onReceive(JSONObject jo) {
		String type = jo.optString("type");
		try {
			if ("message".equals(type)) {
				onReceiveMessage(jsonToMessage(jo));
			} else if ("groups".equals(type)) {
				List<IMGroup> groups = parseGroups(jo.optJSONArray("list"));
				synchronized (this) {
					mMapIdToGroup.clear();
					for (IMGroup g : groups) {
						mMapIdToGroup.put(g.getId(), g);
					}
				}
				XDB.getInstance().deleteAll(IMGroup.class, true);
				for (IMGroup g : groups) {
					XDB.getInstance().updateOrInsert(g, true);
				}
				notifyGroupsChanged();
			} else if ("group".equals(type)) {
				putGroup(parseGroup(jo.getJSONObject("group")));
			} else if ("groupremoved".equals(type)) {
				removeGroup(jo.getString("id"));
			} else if ("contacts".equals(type)) {
				JSONArray ja = jo.optJSONArray("list");
				List<IMContact> contacts = new ArrayList<IMContact>();
				for (int i = 0; ja != null && i < ja.length(); ++i) {
					JSONObject j = ja.getJSONObject(i);
					contacts.add(new IMContact(j.getString("id"), j.optString("name")));
				}
				synchronized (this) {
					mMapIdToContact.clear();
					for (IMContact c : contacts) {
						mMapIdToContact.put(c.getId(), c);
					}
				}
				XDB.getInstance().deleteAll(IMContact.class, true);
				for (IMContact c : contacts) {
					XDB.getInstance().updateOrInsert(c, true);
				}
				if (mContactsChangedEventCode != 0) {
					mEventManager.runEvent(mContactsChangedEventCode, getAllContact());
				}
			} else if ("notice".equals(type) && mNoticeListener != null) {
				final NoticeListener l = mNoticeListener;
				final String from = jo.optString("from");
				final String notice = jo.optString("notice");
				final String subType = jo.optString("subtype", null);
				final String content = jo.optString("content", null);
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						l.onReceiveNotice(from, notice, subType, content);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onReceiveMessage(XMessage xm) {
		if (!xm.isFromSelf() && isViewingChat(xm.getOtherSideId())) {
			xm.setReaded(true);
		}
		mEventManager.runEvent(EventCode.IM_ReceiveMessage, xm);
		mEventManager.runEvent(EventCode.DB_SaveMessage, xm);
		mEventManager.runEvent(EventCode.HandleRecentChat, xm);
		if (!xm.isFromSelf() && !xm.isReaded()) {
			MessageNotifyManager.getInstance().onNewMessage(xm);
		}
	}

	// ---- json ----

	private JSONObject messageToJson(XMessage xm) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", "message");
		jo.put("id", xm.getId());
		jo.put("msgtype", xm.getType());
		jo.put("fromtype", xm.getFromType());
		jo.put("to", xm.getOtherSideId());
		jo.put("content", xm.getContent());
		jo.put("time", xm.getSendTime());
		if (xm.getUrl() != null) {
			jo.put("url", xm.getUrl());
		}
		if (xm.getType() == XMessage.TYPE_LOCATION) {
			jo.put("lat", xm.getLatitude());
			jo.put("lng", xm.getLongitude());
		}
		if (xm.getExtString() != null) {
			jo.put("ext", xm.getExtString());
		}
		if (xm.getType() == XMessage.TYPE_PHOTO) {
			PhotoMessagePluginConfig config = IMGlobalSetting.photoMessagePluginConfig;
			if (config != null) {
				jo.put("attrs", config.buildSendAttributes(xm));
			}
			if (xm.getUrl() == null && xm.getFilePath() != null) {
				// no server copy of the picture: it goes with the message
				String data = readFileBase64(xm.getFilePath());
				if (data != null) {
					jo.put("data", data);
				}
			}
		}
		return jo;
	}

	private XMessage jsonToMessage(JSONObject jo) throws JSONException {
		XMessage xm = IMGlobalSetting.msgFactory.createXMessage(
				jo.optString("id", XMessage.buildMessageId()), jo.optInt("msgtype", XMessage.TYPE_TEXT));
		int fromType = jo.optInt("fromtype", XMessage.FROMTYPE_SINGLE);
		String from = jo.optString("from");
		boolean bSelf = isLocalUser(from);
		xm.setFromType(fromType);
		xm.setFromSelf(bSelf);
		if (fromType == XMessage.FROMTYPE_SINGLE) {
			// the user id names the other side of the chat
			xm.setUserId(bSelf ? jo.optString("to") : from);
			xm.setUserName(bSelf ? jo.optString("toname", null) : jo.optString("fromname", null));
		} else {
			xm.setUserId(from);
			xm.setUserName(jo.optString("fromname", null));
			xm.setGroupId(jo.optString("group"));
			xm.setGroupName(jo.optString("groupname", null));
		}
		xm.setContent(jo.optString("content", null));
		xm.setSendTime(jo.optLong("time", XApplication.getFixSystemTime()));
		xm.setUrl(jo.optString("url", null));
		xm.setLocation(jo.optDouble("lat", 0), jo.optDouble("lng", 0));
		xm.setExtString(jo.optString("ext", null));
		if (jo.has("data")) {
			xm.setFilePath(writeFileBase64(xm.getId(), jo.getString("data")));
		}
		xm.setReaded(bSelf);
		xm.setSendState(XMessage.SENDSTATE_SUCCESS);
		IMGlobalSetting.msgFactory.onMessageReceived(xm);
		return xm;
	}

	private static String readFileBase64(String path) {
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			try {
				dis.readFully(data);
			} finally {
				dis.close();
			}
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	private static String writeFileBase64(String name, String data) {
		try {
			String path = FilePaths.getCameraTempFolderPath() + "im_" + new File(name).getName();
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(Base64.decode(data, Base64.NO_WRAP));
			} finally {
				fos.close();
			}
			return path;
		} catch (Exception e) {
			return null;
		}
	}

	private static IMGroup parseGroup(JSONObject jo) throws JSONException {
		IMGroup group = new IMGroup(jo.getString("id"), jo.optString("name"));
		group.setAdminId(jo.optString("admin", null));
		JSONArray ja = jo.optJSONArray("members");
		for (int i = 0; ja != null && i < ja.length(); ++i) {
			JSONObject j = ja.getJSONObject(i);
			group.addMember(new IMContact(j.getString("id"), j.optString("name")), j.optString("role", null));
		}
		return group;
	}

	private static List<IMGroup> parseGroups(JSONArray ja) throws JSONException {
		List<IMGroup> groups = new ArrayList<IMGroup>();
		for (int i = 0; ja != null && i < ja.length(); ++i) {
			groups.add(parseGroup(ja.getJSONObject(i)));
		}
		return groups;
	}

	private static JSONArray toIdArray(Collection<?> c) {
		JSONArray ja = new JSONArray();
		if (c != null) {
			for (Object o : c) {
				if (o instanceof IDObject) {
					ja.put(((IDObject) o).getId());
				} else if (o != null) {
					ja.put(o.toString());
				}
			}
		}
		return ja;
	}

	private static JSONObject request(String type) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", type);
		return jo;
	}

	// ---- runners of the group and record events ----

	/**
	 * IM_CreateGroupChat(String name, Collection members): members are ids or IDObjects; returns
	 * the new group's id.
	 */
	private class CreateGroupRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = request("creategroup");
			jo.put("name", event.getParamAtIndex(0));
			jo.put("members", toIdArray(event.findParam(Collection.class)));
			IMGroup group = parseGroup(mClient.request(jo).getJSONObject("group"));
			putGroup(group);
			event.addReturnParam(group.getId());
			event.setSuccess(true);
		}
	}

	/**
	 * IM_AddGroupChatMember(String groupId, Collection ids).
	 */
	private class AddMemberRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = request("addmember");
			jo.put("group", event.getParamAtIndex(0));
			jo.put("members", toIdArray(event.findParam(Collection.class)));
			JSONObject reply = mClient.request(jo);
			if (reply.has("group")) {
				putGroup(parseGroup(reply.getJSONObject("group")));
			}
			event.setSuccess(true);
		}
	}

	/**
	 * IM_ChangeGroupChatName(String groupId, String name).
	 */
	private class ChangeGroupNameRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			final String id = (String) event.getParamAtIndex(0);
			final String name = (String) event.getParamAtIndex(1);
			JSONObject jo = request("renamegroup");
			jo.put("group", id);
			jo.put("name", name);
			mClient.request(jo);
			IMGroup group = getGroup(id);
			if (group != null) {
				group.setName(name);
				putGroup(group);
			}
			if (RecentChatManager.getInstance().getRecentChat(id) != null) {
				RecentChatManager.getInstance().editRecentChat(id, new RecentChatEditCallback() {
					@Override
					public boolean onEditRecentChat(RecentChat rc) {
						rc.setName(name);
						return true;
					}
				});
			}
			event.setSuccess(true);
		}
	}

	/**
	 * IM_QuitGroupChat / IM_DeleteGroupChat(String groupId): the group, its recent chat and its
	 * messages go away.
	 */
	private class LeaveGroupRunner implements EventManager.OnEventRunner {
		private final String mType;

		LeaveGroupRunner(String type) {
			mType = type;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			JSONObject jo = request(mType);
			jo.put("group", id);
			mClient.request(jo);
			removeGroup(id);
			if (RecentChatManager.getInstance().getRecentChat(id) != null) {
				RecentChatManager.getInstance().deleteRecentChat(id);
			}
			MessageBaseRunner.deleteMessages(id);
			event.setSuccess(true);
		}
	}

	/**
	 * HTTP_GetChatRecord(String chatId, int fromType): fetches the chat's messages kept on the
	 * server (/message/gethistory) and stores them.
	 */
	private class GetChatRecordRunner extends XHttpRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			Object fromType = event.getParamAtIndex(1);
			RequestParams params = new RequestParams();
			params.put("chat", id);
			params.put("fromtype", String.valueOf(fromType instanceof Integer ? (Integer) fromType : XMessage.FROMTYPE_SINGLE));
			JSONArray ja = doPost(event, "/message/gethistory", params).optJSONArray("list");
			List<XMessage> list = new ArrayList<XMessage>();
			for (int i = 0; ja != null && i < ja.length(); ++i) {
				XMessage xm = jsonToMessage(ja.getJSONObject(i));
				xm.setReaded(true);
				MessageBaseRunner.saveMessage(xm);
				list.add(xm);
			}
			Iterator<XMessage> it = list.iterator();
			while (it.hasNext()) {
				if (!id.equals(it.next().getOtherSideId())) {
					it.remove();
				}
			}
			event.addReturnParam(list);
			event.setSuccess(true);
		}
	}
}
