package com.garbenor.im.vcard;

import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.NameObject;
import com.garbenor.core.PicUrlObject;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.LocalAvatar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vCards (name and picture) of users. A vCard is whatever the load event returns as a
 * PicUrlObject; its name is getName() of a NameObject, else its toString(). vCards are cached in
 * memory and in XDB (when they are IDObjects), and fetched by running the event set with
 * setLoadEventCode with the user id as param 0.
 */
public class VCardProvider implements EventManager.OnEventListener {

	private static final String TABLE = "im_vcard";

	public static final int AVATARTYPE_USER		= 1;
	public static final int AVATARTYPE_GROUP	= 2;
	public static final int AVATARTYPE_ORGGROUP	= 3;

	private static VCardProvider sInstance;

	private final Map<String, PicUrlObject>	mMapIdToVCard = new ConcurrentHashMap<String, PicUrlObject>();
	private volatile int					mLoadEventCode;
	private AvatarNameManager				mAvatarNameManager;

	public static synchronized VCardProvider getInstance() {
		if (sInstance == null) {
			sInstance = new VCardProvider();
		}
		return sInstance;
	}

	private VCardProvider() {
	}

	/**
	 * The event that fetches a vCard: param 0 the user id, a PicUrlObject among the return
	 * params. Its results are cached whoever pushes it.
	 */
	public void setLoadEventCode(int eventCode) {
		AndroidEventManager em = AndroidEventManager.getInstance();
		if (mLoadEventCode != 0) {
			em.removeEventListener(mLoadEventCode, this);
		}
		mLoadEventCode = eventCode;
		if (eventCode != 0) {
			em.addEventListener(eventCode, this);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (event.getEventCode() == mLoadEventCode && event.isSuccess()) {
			Object id = event.getParamAtIndex(0);
			PicUrlObject vcard = event.findReturnParam(PicUrlObject.class);
			if (id instanceof String && vcard != null) {
				putVCard((String) id, vcard);
			}
		}
	}

	/**
	 * The stored vCard of the user (memory, then database), null when there is none. bRefresh
	 * also fetches it anew in the background.
	 */
	public PicUrlObject loadVCard(String id, boolean bRefresh) {
		if (id == null) {
			return null;
		}
		PicUrlObject vcard = mMapIdToVCard.get(id);
		if (vcard == null) {
			Object o = XDB.getInstance().readById(TABLE, id, true);
			if (o instanceof PicUrlObject) {
				vcard = (PicUrlObject) o;
				mMapIdToVCard.put(id, vcard);
			}
		}
		if (bRefresh && mLoadEventCode != 0) {
			AndroidEventManager.getInstance().pushEventCheckRunning(mLoadEventCode, id);
		}
		return vcard;
	}

	/**
	 * The stored vCard, else fetched right now; call off the main thread.
	 */
	PicUrlObject loadVCardBlocking(String id) {
		PicUrlObject vcard = loadVCard(id, false);
		if (vcard == null && id != null && mLoadEventCode != 0) {
			Event event = AndroidEventManager.getInstance().runEvent(mLoadEventCode, id);
			if (event.isSuccess()) {
				vcard = event.findReturnParam(PicUrlObject.class);
				if (vcard != null) {
					putVCard(id, vcard);
				}
			}
		}
		return vcard;
	}

	/**
	 * Caches the user's vCard (e.g. the own one from the login reply).
	 */
	public void putVCard(String id, PicUrlObject vcard) {
		mMapIdToVCard.put(id, vcard);
		if (vcard instanceof IDObject) {
			XDB.getInstance().updateOrInsert(TABLE, (IDObject) vcard, true);
		}
	}

	/**
	 * The vCard in memory or in the database, without fetching.
	 */
	public PicUrlObject getCache(String id) {
		return loadVCard(id, false);
	}

	/**
	 * The name of the stored vCard, null when there is none.
	 */
	public String getCacheName(String id) {
		return getVCardName(getCache(id));
	}

	static String getVCardName(PicUrlObject vcard) {
		if (vcard == null) {
			return null;
		}
		if (vcard instanceof NameObject) {
			return ((NameObject) vcard).getName();
		}
		try {
			if (vcard.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
				return vcard.toString();
			}
		} catch (NoSuchMethodException e) {
		}
		return null;
	}

	private synchronized AvatarNameManager getAvatarNameManager() {
		if (mAvatarNameManager == null) {
			mAvatarNameManager = createAvatarManager();
		}
		return mAvatarNameManager;
	}

	/**
	 * Shows the user's avatar in the view, loading it when needed. A null id only drops what
	 * the view was bound to, leaving its picture as it is.
	 */
	public void setAvatar(ImageView iv, String id) {
		if (id == null) {
			getAvatarNameManager().unbindAvatar(iv);
		} else {
			getAvatarNameManager().setAvatar(iv, id, AVATARTYPE_USER);
		}
	}

	public void setGroupAvatar(ImageView iv, String groupId) {
		getAvatarNameManager().setAvatar(iv, groupId, AVATARTYPE_GROUP);
	}

	/**
	 * Shows the user's name in the view, loading the vCard when needed.
	 */
	public void setName(TextView tv, String id) {
		getAvatarNameManager().setName(tv, id, null, AVATARTYPE_USER);
	}

	/**
	 * A manager with loaders of its own (e.g. for one list), which can take extra avatar loaders.
	 */
	public AvatarNameManager createAvatarManager() {
		return new AvatarNameManager();
	}

	/**
	 * Shows avatars and names by type: 1 = user (vCard), 2 = group, 3 = org group; other types
	 * show their LocalAvatar picture. A loader added for a type replaces the default one.
	 */
	public static class AvatarNameManager {

		private final SparseArray<SimpleVCardAvatarLoader>	mAvatarLoaders = new SparseArray<SimpleVCardAvatarLoader>();
		private final NameLoader							mNameLoader = new NameLoader();

		protected AvatarNameManager() {
			mAvatarLoaders.put(AVATARTYPE_USER, new SimpleVCardAvatarLoader());
		}

		public void addAvatarLoader(int type, SimpleVCardAvatarLoader loader) {
			mAvatarLoaders.put(type, loader);
		}

		void unbindAvatar(ImageView iv) {
			for (int i = 0; i < mAvatarLoaders.size(); ++i) {
				mAvatarLoaders.valueAt(i).removeBindView(iv);
			}
		}

		public void setAvatar(ImageView iv, String id, int type) {
			unbindAvatar(iv);
			SimpleVCardAvatarLoader loader = mAvatarLoaders.get(type);
			if (loader != null && id != null) {
				loader.bindView(iv, id);
			} else {
				iv.setImageResource(LocalAvatar.getAvatarResId(type));
			}
		}

		/**
		 * A non-empty name is shown as it is; otherwise the name of the user's vCard, group or
		 * org group.
		 */
		public void setName(TextView tv, String id, String name, int type) {
			mNameLoader.removeBindView(tv);
			if (!TextUtils.isEmpty(name)) {
				tv.setText(name);
			} else if (type == AVATARTYPE_USER) {
				mNameLoader.bindView(tv, id);
			} else if (type == AVATARTYPE_GROUP) {
				IMGroup group = IMKernel.getInstance().getGroup(id);
				tv.setText(group == null ? id : group.getName());
			} else if (type == AVATARTYPE_ORGGROUP) {
				IMContact contact = IMKernel.getInstance().getContact(id);
				tv.setText(contact == null ? id : contact.getName());
			} else {
				tv.setText(id);
			}
		}
	}

	private static class NameLoader extends AdapterViewValueLoader<TextView, String, PicUrlObject> {

		@Override
		protected PicUrlObject doInBackground(String key) {
			return getInstance().loadVCardBlocking(key);
		}

		@Override
		public void onUpdateView(TextView view, String key, PicUrlObject result) {
			String name = getVCardName(result);
			view.setText(TextUtils.isEmpty(name) ? key : name);
		}

		@Override
		public void onUpdateEmpty(TextView view, String key) {
			view.setText(key);
		}
	}
}
