package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Opens the offline screens from the app's start and works their views the way a user does. */
abstract class OfflineScreens extends AppTestBase {

	/** Each test starts from the seed data. */
	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** The controller of the screen that openFunction started (to bring it back to the front). */
	static org.robolectric.android.controller.ActivityController<?> sScreen;
	/** The main screen that openFunction opened. */
	static MainActivity sMain;

	/** Signs in, opens the offline folder on the main screen and taps the function's tile. */
	static <T extends Activity> T openFunction(String funId, Class<T> clazz) throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = sMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		tap(main, "离线功能");
		List<View> found = new ArrayList<View>();
		withText(main.getWindow().getDecorView(), WQApplication.getFunctionInfo(funId).mName, found);
		click(clickable(found.get(found.size() - 1)));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(clazz.getName(), intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(clazz, intent).setup();
		sScreen = c;
		return c.get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static View rowWithText(ListView lv, String text) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			for (int i = 0; i < lv.getChildCount(); ++i) {
				List<View> found = new ArrayList<View>();
				withText(lv.getChildAt(i), text, found);
				if (!found.isEmpty()) {
					return lv.getChildAt(i);
				}
			}
		}
		return null;
	}

	public static void tap(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		List<View> found = new ArrayList<View>();
		withText(root, text, found);
		click(clickable(found.get(0)));
	}

	static void withText(View v, String text, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				withText(g.getChildAt(i), text, out);
			}
		}
	}
}
