package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

/**
 * Told on every BaseActivity's onCreate.
 */
public interface ActivityCreateListener {
	public void onActivityCreate(BaseActivity activity);
}
