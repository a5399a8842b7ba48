package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

/**
 * Told on every BaseActivity's onPause.
 */
public interface ActivityPauseListener {
	public void onActivityPause(BaseActivity activity);
}
