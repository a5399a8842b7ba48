package com.garbenor.im;

import com.garbenor.core.SharedPreferenceDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notification switches: whether new messages notify at all, with sound and with
 * vibration, and any number of named switches (e.g. "push_work_report"). Values are kept as
 * "1"/"0"; observers hear every change.
 */
public class IMConfigManager {

	public static interface ConfigObserver {
		public void onConfigChanged(String key, String value);
	}

	private static final String PREFERENCE_KEY = "im_config";

	private static final String KEY_NEW_MESSAGE			= "new_message";
	private static final String KEY_NEW_MESSAGE_SOUND	= "new_message_sound";
	private static final String KEY_NEW_MESSAGE_VIBRATE	= "new_message_vibrate";

	private static IMConfigManager sInstance;

	private JSONObject						mConfig;
	private final List<ConfigObserver>		mObservers = new ArrayList<ConfigObserver>();

	public static synchronized IMConfigManager getInstance() {
		if (sInstance == null) {
			sInstance = new IMConfigManager();
		}
		return sInstance;
	}

	private IMConfigManager() {
	}

	public static boolean toBoolean(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public void registerConfigObserver(ConfigObserver observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}

	public boolean isReceiveNewMessageNotify() {
		return isNotify(KEY_NEW_MESSAGE, true);
	}

	public void setReceiveNewMessageNotify(boolean b) {
		setNotify(KEY_NEW_MESSAGE, b);
	}

	public boolean isReceiveNewMessageSoundNotify() {
		return isNotify(KEY_NEW_MESSAGE_SOUND, true);
	}

	public void setReceiveNewMessageSoundNotify(boolean b) {
		setNotify(KEY_NEW_MESSAGE_SOUND, b);
	}

	public boolean isReceiveNewMessageVibrateNotify() {
		return isNotify(KEY_NEW_MESSAGE_VIBRATE, true);
	}

	public void setReceiveNewMessageVibrateNotify(boolean b) {
		setNotify(KEY_NEW_MESSAGE_VIBRATE, b);
	}

	/**
	 * The switch of the key; def when it was never set.
	 */
	public synchronized boolean isNotify(String key, boolean def) {
		JSONObject config = getConfig();
		return config.has(key) ? toBoolean(config.optString(key)) : def;
	}

	public void setNotify(String key, boolean notify) {
		String value = notify ? "1" : "0";
		synchronized (this) {
			JSONObject config = getConfig();
			if (value.equals(config.optString(key, null))) {
				return;
			}
			try {
				config.put(key, value);
			} catch (JSONException e) {
				return;
			}
			SharedPreferenceDefine.setStringValue(PREFERENCE_KEY, config.toString());
		}
		List<ConfigObserver> observers;
		synchronized (mObservers) {
			observers = new ArrayList<ConfigObserver>(mObservers);
		}
		for (ConfigObserver o : observers) {
			o.onConfigChanged(key, value);
		}
	}

	/**
	 * Every switch that was set, key to "1"/"0", e.g. to send the user's settings to the server.
	 */
	public synchronized HashMap<String, String> getNotifyExtras() {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject config = getConfig();
		Iterator<String> it = config.keys();
		while (it.hasNext()) {
			String key = it.next();
			map.put(key, config.optString(key));
		}
		return map;
	}

	private JSONObject getConfig() {
		if (mConfig == null) {
			String s = SharedPreferenceDefine.getStringValue(PREFERENCE_KEY, null);
			try {
				mConfig = s == null ? new JSONObject() : new JSONObject(s);
			} catch (JSONException e) {
				mConfig = new JSONObject();
			}
		}
		return mConfig;
	}
}
