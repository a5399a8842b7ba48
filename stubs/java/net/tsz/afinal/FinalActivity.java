// Stand-in for the afinal library (net.tsz.afinal.FinalActivity), which Maven Central does not serve.
// Injects views: every field marked @ViewInject(id=...) gets the view with that id, found by
// reflection. Like afinal, one pass covers the fields declared in one class only (not inherited ones).
package net.tsz.afinal;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;

public abstract class FinalActivity extends Activity {

	private static final String TAG = "FinalActivity";

	/**
	 * Fills the activity's own fields from its window.
	 */
	public static void initInjectedView(Activity activity) {
		initInjectedView(activity, activity.getClass(), activity.getWindow().getDecorView());
	}

	/**
	 * Fills the fields declared in the object's class from views under sourceView.
	 */
	public static void initInjectedView(Object injectedSource, View sourceView) {
		initInjectedView(injectedSource, injectedSource.getClass(), sourceView);
	}

	/**
	 * Fills the fields declared in clazz (the object's class or one of its superclasses) from views
	 * under sourceView. A field whose id is not under sourceView keeps its value, so fields filled
	 * from one view (a list row) survive a later pass over another (the window); a view of the
	 * wrong type is logged and the field left as it was.
	 */
	public static void initInjectedView(Object injectedSource, Class<?> clazz, View sourceView) {
		for (Field field : clazz.getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			View view = sourceView.findViewById(inject.id());
			if (view == null) {
				continue;
			}
			if (!field.getType().isInstance(view)) {
				Log.e(TAG, "view " + view.getClass().getName() + " does not fit field "
						+ clazz.getName() + "." + field.getName());
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(injectedSource, view);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "cannot set " + clazz.getName() + "." + field.getName(), e);
			}
		}
	}
}
