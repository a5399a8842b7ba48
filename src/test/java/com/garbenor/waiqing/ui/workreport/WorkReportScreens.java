package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Opens the work report screens from the app's start and works their views as a user does. */
abstract class WorkReportScreens extends AppTestBase {

	/** The screens a test built; destroyed after it so that they stop listening to the app's events. */
	static final List<org.robolectric.android.controller.ActivityController<?>> sBuilt = new ArrayList<>();

	@org.junit.After
	public void destroyScreens() {
		for (int i = sBuilt.size() - 1; i >= 0; --i) {
			try {
				sBuilt.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		sBuilt.clear();
	}

	static <T extends Activity> T build(Class<T> cls, Intent intent) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		sBuilt.add(c);
		return c.get();
	}

	/** Signs in as the user, taps the function's tile and returns the function's tab screen. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openFunction(String user, String funId, Class<T> cls) throws Exception {
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			// the folder view is added to the tab screen's parent
			shadowOf(home).setParent(main);
		}
		View root = main.getWindow().getDecorView();
		// the work report tiles sit in their folder
		clickText(root, "工作报告");
		clickText(root, WQApplication.getFunctionInfo(funId).mName);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return build(cls, intent);
	}

	/** Builds the activity that the screen started last. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return build(cls, intent);
	}

	static void confirm() {
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	static String dialogMessage() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The items of the given class that the list holds, in order. */
	static <T> List<T> items(ListView lv, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item != null && item.getClass() == cls) {
				out.add(cls.cast(item));
			}
		}
		return out;
	}

	static View rowOf(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				return lv.getChildAt(pos - lv.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Clicks the nearest clickable view around the visible text (the last one drawn). */
	static void clickText(View root, String text) {
		idle();
		View v = findText(root, text);
		while (!v.hasOnClickListeners()) {
			if (v.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			v = (View) v.getParent();
		}
		click(v);
	}

	static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; --i) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
