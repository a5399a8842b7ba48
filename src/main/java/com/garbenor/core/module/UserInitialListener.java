package com.garbenor.core.module;

/**
 * Told when a user is set up: at start for a user already logged in, or after a login.
 */
public interface UserInitialListener {
	public void onUserInitial(String userId, boolean bAlreadyLogined);
}
