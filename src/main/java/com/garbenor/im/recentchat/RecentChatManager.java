package com.garbenor.im.recentchat;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.db.MessageBaseRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of recent chats of the local user, kept in XDB so it survives a restart. Objects
 * handed to the HandleRecentChat event (e.g. XMessages) update it through the
 * RecentChatProvider registered for their class; pinned ("top") chats come first. Every change
 * is announced with UnreadMessageCountChanged.
 * <p>
 * The manager constructed last is the one getInstance returns, so an app builds its subclass
 * once at start.
 */
public class RecentChatManager implements EventManager.OnEventListener {

	/**
	 * A pinned chat and the time it was pinned.
	 */
	public static class TopId extends IDObject {

		private static final long serialVersionUID = 1L;

		private long mTime;

		public TopId(String id, long time) {
			super(id);
			mTime = time;
		}

		public long getTime() {
			return mTime;
		}
	}

	private static RecentChatManager sInstance;

	private static final Map<String, Integer> sMapConstantIdToActivityType = new HashMap<String, Integer>();

	protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();

	private final Map<String, RecentChat>				mMapIdToRecentChat = new LinkedHashMap<String, RecentChat>();
	private final Map<String, TopId>					mMapIdToTopId = new LinkedHashMap<String, TopId>();
	private final Map<Class<?>, RecentChatProvider>		mMapClassToProvider = new HashMap<Class<?>, RecentChatProvider>();

	private boolean		mInitialed;
	private boolean		mLoaded;

	private final EventManager.OnEventRunner mHandleRunner = new EventManager.OnEventRunner() {
		@Override
		public void onEventRun(Event event) throws Exception {
			for (Object obj : event.getParams()) {
				if (obj != null) {
					handleRecentChat(obj);
				}
			}
			event.setSuccess(true);
		}
	};

	public static synchronized RecentChatManager getInstance() {
		if (sInstance == null) {
			new RecentChatManager();
		}
		return sInstance;
	}

	public RecentChatManager() {
		synchronized (RecentChatManager.class) {
			sInstance = this;
		}
		mMapClassToProvider.put(XMessage.class, new XMessageRecentChatProvider());
	}

	/**
	 * The activity type registered for the fixed id; 0 for any other id.
	 */
	public static int getConstantIdActivityType(String id) {
		synchronized (sMapConstantIdToActivityType) {
			Integer type = sMapConstantIdToActivityType.get(id);
			return type == null ? 0 : type;
		}
	}

	/**
	 * The provider for objects of the class (and its subclasses); replaces an earlier one.
	 */
	public synchronized void registerRecentChatProvider(Class<?> c, RecentChatProvider provider) {
		mMapClassToProvider.put(c, provider);
	}

	// ---- life cycle (called by IMKernel) ----

	public final void initial(IMKernel kernel) {
		synchronized (this) {
			if (mInitialed) {
				return;
			}
			mInitialed = true;
		}
		onInitial(kernel);
	}

	public final void release() {
		synchronized (this) {
			if (!mInitialed) {
				return;
			}
			mInitialed = false;
		}
		onRelease();
	}

	/**
	 * The user is set up: the list is read from the database and HandleRecentChat is taken.
	 */
	protected void onInitial(IMKernel kernel) {
		mEventManager.registerEventRunner(EventCode.HandleRecentChat, mHandleRunner);
		asyncLoadDataNotify();
	}

	protected void onRelease() {
		mEventManager.removeEventRunner(EventCode.HandleRecentChat);
		synchronized (this) {
			mMapIdToRecentChat.clear();
			mMapIdToTopId.clear();
			mLoaded = false;
		}
		notifyChanged();
	}

	@Override
	public void onEventRunEnd(Event event) {
	}

	/**
	 * Reads the list from the database off the main thread (once), then announces
	 * UnreadMessageCountChanged.
	 */
	public void asyncLoadDataNotify() {
		new Thread("recentchat-load") {
			@Override
			public void run() {
				loadIfNeeded();
				notifyChanged();
			}
		}.start();
	}

	private void loadIfNeeded() {
		synchronized (this) {
			if (mLoaded || IMKernel.getLocalUser() == null) {
				return;
			}
			mLoaded = true;
			mMapIdToRecentChat.clear();
			for (RecentChat rc : XDB.getInstance().readAll(RecentChat.class, true)) {
				mMapIdToRecentChat.put(rc.getId(), rc);
			}
			loadTopIds();
		}
	}

	private void loadTopIds() {
		mMapIdToTopId.clear();
		for (TopId ti : XDB.getInstance().readAll(TopId.class, true)) {
			mMapIdToTopId.put(ti.getId(), ti);
		}
	}

	protected void notifyChanged() {
		mEventManager.runEvent(EventCode.UnreadMessageCountChanged);
	}

	// ---- reading ----

	public synchronized RecentChat getRecentChat(String id) {
		return mMapIdToRecentChat.get(id);
	}

	/**
	 * Pinned chats first (latest pin first), then the others, latest first.
	 */
	public synchronized List<RecentChat> getAllRecentChat() {
		List<RecentChat> list = new ArrayList<RecentChat>(mMapIdToRecentChat.values());
		Collections.sort(list, new Comparator<RecentChat>() {
			@Override
			public int compare(RecentChat lhs, RecentChat rhs) {
				long l = getTopIdTimeLocked(lhs.getId());
				long r = getTopIdTimeLocked(rhs.getId());
				if (l != r) {
					return l > r ? -1 : 1;
				}
				if (lhs.getTime() == rhs.getTime()) {
					return 0;
				}
				return lhs.getTime() > rhs.getTime() ? -1 : 1;
			}
		});
		return list;
	}

	public synchronized int getUnreadMessageTotalCount() {
		int count = 0;
		for (RecentChat rc : mMapIdToRecentChat.values()) {
			count += rc.getUnreadMessageCount();
		}
		return count;
	}

	// ---- changing ----

	/**
	 * The chat's messages have been read.
	 */
	public void clearUnreadMessageCount(final String id) {
		synchronized (this) {
			RecentChat rc = mMapIdToRecentChat.get(id);
			if (rc == null || rc.getUnreadMessageCount() == 0) {
				return;
			}
			rc.setUnreadMessageCount(0);
			XDB.getInstance().updateOrInsert(rc, true);
		}
		new Thread() {
			@Override
			public void run() {
				MessageBaseRunner.setAllReaded(id);
			}
		}.start();
		notifyChanged();
	}

	/**
	 * Lets the callback change the chat; stores and announces it when the callback returns true.
	 */
	public void editRecentChat(String strId, RecentChatEditCallback editCallback) {
		synchronized (this) {
			RecentChat rc = mMapIdToRecentChat.get(strId);
			if (rc == null || !editCallback.onEditRecentChat(rc)) {
				return;
			}
			XDB.getInstance().updateOrInsert(rc, true);
		}
		notifyChanged();
	}

	public void deleteRecentChat(String strId) {
		synchronized (this) {
			if (mMapIdToRecentChat.remove(strId) == null) {
				return;
			}
			XDB.getInstance().delete(strId, RecentChat.class, true);
			if (mMapIdToTopId.remove(strId) != null) {
				XDB.getInstance().delete(strId, TopId.class, true);
			}
		}
		notifyChanged();
	}

	/**
	 * Puts the given chats in place of all chats, with the pins now in the database.
	 */
	public void replaceAll(List<RecentChat> rcs) {
		synchronized (this) {
			mLoaded = true;
			XDB.getInstance().deleteAll(RecentChat.class, true);
			mMapIdToRecentChat.clear();
			for (RecentChat rc : rcs) {
				mMapIdToRecentChat.put(rc.getId(), rc);
				XDB.getInstance().updateOrInsert(rc, true);
			}
			loadTopIds();
		}
		notifyChanged();
	}

	public synchronized boolean isTopId(String strId) {
		return mMapIdToTopId.containsKey(strId);
	}

	/**
	 * The time the chat was pinned; 0 when it is not.
	 */
	public synchronized long getTopIdTime(String strId) {
		return getTopIdTimeLocked(strId);
	}

	private long getTopIdTimeLocked(String strId) {
		TopId ti = mMapIdToTopId.get(strId);
		return ti == null ? 0 : ti.getTime();
	}

	public void addTopId(String strId) {
		synchronized (this) {
			TopId ti = new TopId(strId, System.currentTimeMillis());
			mMapIdToTopId.put(strId, ti);
			XDB.getInstance().updateOrInsert(ti, true);
		}
		notifyChanged();
	}

	public void removeTopId(String strId) {
		synchronized (this) {
			if (mMapIdToTopId.remove(strId) == null) {
				return;
			}
			XDB.getInstance().delete(strId, TopId.class, true);
		}
		notifyChanged();
	}

	/**
	 * Unpins every chat; bNotify false leaves the announcement to the caller.
	 */
	public void removeAllTopId(boolean bNotify) {
		synchronized (this) {
			mMapIdToTopId.clear();
			XDB.getInstance().deleteAll(TopId.class, true);
		}
		if (bNotify) {
			notifyChanged();
		}
	}

	/**
	 * Updates the recent chat of the object through its provider (HandleRecentChat runs this).
	 */
	public void handleRecentChat(Object obj) {
		RecentChatProvider provider = findProvider(obj.getClass());
		if (provider == null) {
			return;
		}
		String id = provider.getId(obj);
		if (id == null) {
			return;
		}
		loadIfNeeded();
		RecentChat rc;
		synchronized (this) {
			rc = mMapIdToRecentChat.get(id);
			if (rc == null) {
				rc = new RecentChat(id);
				mMapIdToRecentChat.put(id, rc);
			}
			provider.onHandleRecentChat(rc, obj);
			XDB.getInstance().updateOrInsert(rc, true);
		}
		onHandleRecentChat(rc, obj, provider);
		notifyChanged();
	}

	/**
	 * The recent chat has been updated from the object and stored.
	 */
	protected void onHandleRecentChat(RecentChat rc, Object obj, RecentChatProvider provider) {
	}

	private synchronized RecentChatProvider findProvider(Class<?> c) {
		while (c != null) {
			RecentChatProvider p = mMapClassToProvider.get(c);
			if (p != null) {
				return p;
			}
			c = c.getSuperclass();
		}
		return null;
	}
}
