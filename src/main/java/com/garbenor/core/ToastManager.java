package com.garbenor.core;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new text replaces the toast on screen.
 */
public class ToastManager {

	private static ToastManager sInstance;

	private final Context	mContext;
	private Toast			mToast;

	public static synchronized ToastManager getInstance(Context context) {
		Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new ToastManager(app);
		}
		return sInstance;
	}

	private ToastManager(Context context) {
		mContext = context;
	}

	public void show(int textId) {
		show(mContext.getString(textId));
	}

	public void show(final CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
			XApplication.getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					show(text);
				}
			});
			return;
		}
		if (mToast == null) {
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}
}
