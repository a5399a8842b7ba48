package com.garbenor.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.im.XMessage;

/**
 * An entry of the chat's "more" panel. Of send type SENDTYPE_LAUNCHACTIVITY it starts an
 * activity (startActivityForResult) whose result may become a message (onActivityResult); of
 * type SENDTYPE_DIRECT it makes its message at once (onCreateXMessage). A null message sends
 * nothing.
 */
public abstract class SendPlugin {

	public static final int SENDTYPE_LAUNCHACTIVITY	= 0;
	public static final int SENDTYPE_DIRECT			= 1;

	protected String	mName;
	protected int		mIconResId;

	public SendPlugin(String name, int iconResId) {
		mName = name;
		mIconResId = iconResId;
	}

	public String getName() {
		return mName;
	}

	public int getIconResId() {
		return mIconResId;
	}

	public abstract int getSendType();

	public abstract int getLaunchActivityRequestCode();

	/**
	 * @param b the chat: "id", "name" and "fromtype"
	 */
	public abstract void startActivityForResult(Activity activity, int requestCode, Bundle b);

	public abstract XMessage onActivityResult(int resultCode, int requestCode, Intent data);

	public abstract XMessage onCreateXMessage();

	/**
	 * Whether the panel closes when the entry is clicked.
	 */
	public abstract boolean isHideEditPullUpView();
}
