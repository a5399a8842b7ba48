package com.garbenor.waiqing.ui.daka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import backend.Attendance;

/**
 * Attendance runs: the server's clock (the backend stand-in's, which the app follows), the
 * device's place, and opening a function from the main screen.
 */
abstract class AttendanceTestBase extends AppTestBase {

	/** The allowed place of the company (stubs/backend/attendance.json). */
	static final double SITE_LAT = 31.2304, SITE_LNG = 121.4737;

	/** Sets the backend's clock; the app takes the server's time from the login reply. */
	static long setServerTime(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, 0);
		long difference = c.getTimeInMillis() - System.currentTimeMillis();
		Attendance.setTimeDifference(difference);
		return c.getTimeInMillis();
	}

	static void setPlace(double lat, double lng, String desc) {
		AMapLocation l = new AMapLocation("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(30);
		Bundle b = new Bundle();
		b.putString("desc", desc);
		l.setExtras(b);
		LocationManagerProxy.setLocation(l);
	}

	/** Signs in and returns the main screen. */
	static MainActivity signIn(String user) throws Exception {
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the function's tile on the main screen (opening its folder first) and starts its screen. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openFunction(MainActivity main, String funId) throws Exception {
		View root = main.getWindow().getDecorView();
		// Robolectric's LocalActivityManager leaves the tab screens without their parent, which the
		// folder view is added to
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		String name = WQApplication.getFunctionInfo(funId).mName;
		if (!clickText(root, name)) {
			// in a folder: the folder tile opens it over the main screen
			if (!clickText(root, string(com.garbenor.waiqing_dichan.R.string.kaoqing)) || !clickText(root, name)) {
				throw new AssertionError("no tile " + name);
			}
		}
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** Starts the activity that the app started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** Clicks the nearest clickable view around the visible text. */
	static boolean clickText(View root, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		View v = findText(root, text);
		while (v != null && !v.hasOnClickListeners()) {
			if (v.getParent() instanceof android.widget.AdapterView) {
				// a list row: the list tells its item listener
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		if (v == null) {
			return false;
		}
		click(v);
		return true;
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

	/** Waits until the activity shows the text. */
	static void waitForText(final Activity a, final String text) throws Exception {
		try {
			waitFor(() -> texts(a.getWindow().getDecorView()).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("no " + text + " in " + texts(a.getWindow().getDecorView()));
		}
	}

	/** The visible texts under the view. */
	public static java.util.List<String> texts(View v) {
		shadowOf(Looper.getMainLooper()).idle();
		java.util.List<String> out = new java.util.ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, java.util.List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(String.valueOf(((TextView) v).getText()));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static String text(View v) {
		return String.valueOf(((TextView) v).getText());
	}
}
