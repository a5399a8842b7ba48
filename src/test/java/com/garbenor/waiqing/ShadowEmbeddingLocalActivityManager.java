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
		Window w = reflector(Direct_.class, mReal).startActivity(id, intent);
		Activity child = mReal.getActivity(id);
		Activity parent = ReflectionHelpers.getField(mReal, "mParent");
		if (child != null && parent != null && child.getParent() == null) {
			((ShadowActivity) Shadow.extract(child)).setParent(parent);
		}
		return w;
	}

	@ForType(LocalActivityManager.class)
	interface Direct_ {
		@Direct
		Window startActivity(String id, Intent intent);
	}
}
