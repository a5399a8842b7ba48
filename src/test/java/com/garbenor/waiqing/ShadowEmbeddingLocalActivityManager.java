package com.garbenor.waiqing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity answers getParent only with what is set on its shadow; an activity that
 * an ActivityGroup embeds (its tabs and pages) gets the group as its parent, as on a device.
 */
@Implements(LocalActivityManager.class)
public class ShadowEmbeddingLocalActivityManager {

	@RealObject
	private LocalActivityManager mReal;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		final Activity parent = ReflectionHelpers.getField(mReal, "mParent");
		// the child knows its group already in its onCreate (the first activity this call creates)
		PreCreate pc = parent == null ? null : new PreCreate(parent);
		if (pc != null) {
			parent.getApplication().registerActivityLifecycleCallbacks(pc);
		}
		Window w;
		try {
			w = reflector(Direct_.class, mReal).startActivity(id, intent);
		} finally {
			if (pc != null) {
				parent.getApplication().unregisterActivityLifecycleCallbacks(pc);
			}
		}
		Activity child = mReal.getActivity(id);
		if (child != null && parent != null && child.getParent() == null) {
			((ShadowActivity) Shadow.extract(child)).setParent(parent);
		}
		return w;
	}

	private static class PreCreate implements android.app.Application.ActivityLifecycleCallbacks {
		private final Activity mParent;
		private boolean mDone;

		PreCreate(Activity parent) {
			mParent = parent;
		}

		@Override
		public void onActivityPreCreated(Activity a, android.os.Bundle b) {
			if (!mDone && a != mParent) {
				mDone = true;
				if (a.getParent() == null) {
					((ShadowActivity) Shadow.extract(a)).setParent(mParent);
				}
			}
		}

		@Override
		public void onActivityCreated(Activity a, android.os.Bundle b) {
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityResumed(Activity a) {
		}

		@Override
		public void onActivityPaused(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
		}
	}

	@ForType(LocalActivityManager.class)
	interface Direct_ {
		@Direct
		Window startActivity(String id, Intent intent);
	}
}
