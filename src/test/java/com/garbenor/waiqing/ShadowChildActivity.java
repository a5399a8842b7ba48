package com.garbenor.waiqing;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() only with a parent set on the shadow, so an
 * activity that an ActivityGroup (LocalActivityManager) starts has none; this one falls back to the
 * parent that Activity.attach was given.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@RealObject
	private Activity mReal;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(mReal, "mParent");
	}

	/** Activity groups take the same shadow (and ActivityGroup's own methods run as they are). */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowChildActivity {
	}
}
