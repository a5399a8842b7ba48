package com.garbenor.waiqing;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets activities embedded by an ActivityGroup (the main screen's tabs) start under Robolectric:
 * SDK 35 asks the package manager for the SDK sandbox's package, which Robolectric's package
 * manager doesn't answer. No intent of this app is a sandbox activity's.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
