package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

/**
 * Told on every BaseActivity's onResume.
 */
public interface ActivityResumeListener {
	public void onActivityResume(BaseActivity activity);
}
