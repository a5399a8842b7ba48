package com.garbenor.waiqing.ui.report.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Works the report screens (orders, competitor, display) the way a user does. */
public abstract class ReportScreens extends AppTestBase {

	/** Signs in, opens the main screen and taps the function's tile; returns the intent it starts. */
	public static Intent openFunction(String funId) throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		String name = WQApplication.getFunctionInfo(funId).mName;
		if (viewWithText(main.getWindow().getDecorView(), name) == null) {
			// in a folder: the folder tile opens it over the main screen
			tap(main, string(com.garbenor.waiqing_dichan.R.string.data_report));
		}
		tap(main, name);
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts of all the list's rows, scrolling through it. */
	public static List<String> listTexts(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
			if (row != null) {
				out.addAll(texts(row));
			}
		}
		return out;
	}

	/** The items of the list's adapter that are of the class, in order. */
	public static <T> List<T> items(ListView lv, Class<T> c) {
		List<T> out = new ArrayList<T>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (c.isInstance(item)) {
				out.add(c.cast(item));
			}
		}
		return out;
	}

	public static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		ListView lv = listView(a);
		View row = rowWithText(lv, text);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return shadowOf(a).getNextStartedActivityForResult();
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

	/** Scrolls the list so that the row shows (the list lays its rows out again). */
	public static void showRow(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		idle();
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

	public static ListView listView(Activity a) {
		List<View> out = new ArrayList<View>();
		collectByClass(a.getWindow().getDecorView(), ListView.class, out);
		return (ListView) out.get(0);
	}

	public static void tap(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		click(clickable(viewWithText(root, text)));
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
}
