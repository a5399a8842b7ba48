package com.garbenor.core.module;

/**
 * Told when the user logs out.
 */
public interface UserReleaseListener {
	public void onUserRelease(String userId);
}
