package com.garbenor.waiqing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Runs the app the way Android does (the manifest's application, then its launcher activity)
 * against the backend stand-in, which each test class starts on a free port.
 */
public abstract class AppTestBase {

	public static final String COMPANY = "demo";
	public static final String USER = "zhang";
	public static final String PASSWORD = "123456";

	protected static BackendServer sServer;

	@BeforeClass
	public static void startBackend() throws Exception {
		sServer = BackendServer.start(0, new File("stubs/backend/data.json"));
		System.setProperty(WUtils.PROPERTY_ServerPrefix, sServer.getPrefix());
	}

	@AfterClass
	public static void stopBackend() {
		sServer.stop();
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	public static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; latest toast: " + latestToast());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the launcher and returns the activity that it opens next. */
	protected static Intent startApp() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ViewPager pager = (ViewPager) start.findViewById(R.id.pager);
		if (pager != null) {
			// First use: the guide pages show, and the last one's button goes on.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			start.findViewById(R.id.btnOK).performClick();
		}
		return shadowOf(start).getNextStartedActivity();
	}

	/** Types the login fields and taps OK; returns the login screen. */
	protected static LoginActivity login(String company, String user, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.etCompany)).setText(company);
		((EditText) activity.findViewById(R.id.etUser)).setText(user);
		((EditText) activity.findViewById(R.id.etPwd)).setText(password);
		activity.findViewById(R.id.btnOK).performClick();
		return activity;
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the views under v (v too) that have the id. */
	public static void collectById(View v, int id, List<View> out) {
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collectById(g.getChildAt(i), id, out);
			}
		}
	}

	/** Adds the views under v (v too) that are of the class. */
	public static void collectByClass(View v, Class<?> c, List<View> out) {
		if (c.isInstance(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collectByClass(g.getChildAt(i), c, out);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the list so that the row shows (the list lays its rows out again). */
	public static void showRow(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		idle();
	}

	public static View rowWithText(ListView lv, String text) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			for (int i = 0; i < lv.getChildCount(); ++i) {
				if (viewWithText(lv.getChildAt(i), text) != null) {
					return lv.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** The texts of the list row of the item. */
	public static List<String> rowTexts(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				return texts(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
			}
		}
		return null;
	}

	/** Taps the list row of the item. */
	public static void tapItem(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("not in the list: " + item);
	}

	/** Pulls the list down from its top with a finger and lets go. */
	public static void pullDown(ListView lv) {
		showRow(lv, 0);
		View ptr = (View) lv.getParent().getParent();
		long t = android.os.SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 610; y += 20) {
			ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
		}
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, x, 610, 0));
		idle();
	}

	/** Scrolls to the end of the list, whose bottom row asks for the next page. */
	public static void scrollToEnd(ListView lv) {
		int rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
		showRow(lv, lv.getHeaderViewsCount() + rows - 2);
	}

	public static void tap(Activity a, String text) {
		click(button(a, text));
	}

	/** The clickable view that shows the text, laid out afresh. */
	public static View button(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		return clickable(viewWithText(root, text));
	}

	public static View clickable(View v) {
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	public static View viewWithText(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View found = viewWithText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				out.addAll(texts(g.getChildAt(i)));
			}
		}
		return out;
	}

	public static ListView listView(Activity a) {
		List<View> out = new ArrayList<View>();
		collectByClass(a.getWindow().getDecorView(), ListView.class, out);
		return (ListView) out.get(0);
	}

	/** Whether the submit button is on (the code turns it off while a required item is empty). */
	public static boolean submitEnabled(Activity fill) {
		return clickable(viewWithText(fill.getWindow().getDecorView(), string(R.string.submit))).isEnabled();
	}

	/** A request of li's app (uid 102) to the backend. */
	protected static JSONObject post(String path, String form) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(sServer.getApiBase() + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.getOutputStream().write(("com_id=1001&user=102&" + form).getBytes("UTF-8"));
		return new JSONObject(new String(con.getInputStream().readAllBytes(), "UTF-8"));
	}
}
