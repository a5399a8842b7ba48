package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finds and works the views of the visit screens (as the photo tests do) the way a user does. */
abstract class VisitScreens extends AppTestBase {

	static final String PLACE = "上海市黄浦区人民大道200号";

	/** Signs in, opens the main screen and taps the visit tile; returns the function's screen. */
	static ClientVisitTabActivity openVisits() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		tap(home, WQApplication.getFunctionInfo("8").mName);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(home).getNextStartedActivity();
		}
		assertEquals(ClientVisitTabActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitTabActivity tab = Robolectric.buildActivity(ClientVisitTabActivity.class, intent).setup().get();
		idle();
		return tab;
	}

	/** Taps the title's add button with the device at PLACE; returns the fill screen. */
	static ClientVisitFillActivity openFill(ClientVisitTabActivity tab) throws Exception {
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		Bundle extras = new Bundle();
		extras.putString("desc", PLACE);
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		tap(tab, string(R.string.clientvisit_add));
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(ClientVisitFillActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitFillActivity fill = Robolectric.buildActivity(ClientVisitFillActivity.class, intent).setup().get();
		idle();
		return fill;
	}

	/** Picks the client in the client screen (its list comes from the client module). */
	static void pickClient(Activity fill, String company) throws Exception {
		waitFor(() -> viewWithText(fill.getWindow().getDecorView(), string(R.string.customer)) != null);
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.customer));
		Activity clients = Robolectric.buildActivity(com.garbenor.waiqing.ui.clientmanage.CompanyActivity.class,
				launched.intent).setup().get();
		final ListView lv = listView(clients);
		waitFor(() -> rowWithText(lv, company) != null);
		View row = rowWithText(lv, company);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		idle();
	}

	/** Types the summary into the fill screen's edit box. */
	static void typeSummary(Activity fill, String summary) {
		View row = viewWithText(fill.getWindow().getDecorView(), string(R.string.clientvisit_summary));
		while (row.findViewById(R.id.et) == null) {
			row = (View) row.getParent();
		}
		((EditText) row.findViewById(R.id.et)).setText(summary);
		idle();
	}

	/** Picks "look at my own" in the title's menu; returns the own visit list once loaded. */
	static ClientVisitActivity lookSelf(ClientVisitTabActivity tab) throws Exception {
		// the title's menu is filled once the view type (/index/auth) is back, which adds the first tab
		waitFor(() -> tab.getCurrentActivity() != null);
		tap(tab, WQApplication.getFunctionInfo("8").mName);
		tapRow(tab, string(R.string.clientvisit_look_self));
		idle();
		waitFor(() -> tab.getCurrentActivity() instanceof ClientVisitActivity
				&& visits(listView(tab.getCurrentActivity())).size() > 0);
		return (ClientVisitActivity) tab.getCurrentActivity();
	}

	/** The sent visits that the list holds, in order. */
	static List<ClientVisitActivity.ClientVisit> visits(ListView lv) {
		List<ClientVisitActivity.ClientVisit> out = new ArrayList<ClientVisitActivity.ClientVisit>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ClientVisitActivity.ClientVisit && !(item instanceof ClientVisitDraft)) {
				out.add((ClientVisitActivity.ClientVisit) item);
			}
		}
		return out;
	}

	/** Taps the add-photo cell; the camera app (a device) returns a picture in the file it was given. */
	static void takePhoto(Activity fill) throws Exception {
		ListView lv = listView(fill);
		showRow(lv, lv.getAdapter().getCount() - 1);
		List<View> cells = new ArrayList<View>();
		collectById(fill.getWindow().getDecorView(), R.id.ivPic, cells);
		click(clickable(cells.get(cells.size() - 1)));
		ShadowActivity.IntentForResult camera = shadowOf(fill).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(out.getPath());
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(fill).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
	}

	/** Whether the submit button is on (the code turns it off while a required item is empty). */
	static boolean submitEnabled(Activity fill) {
		return clickable(viewWithText(fill.getWindow().getDecorView(), string(R.string.submit))).isEnabled();
	}

	/** Taps the list row that shows the text, in whichever list holds it. */
	static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		List<View> lists = new ArrayList<View>();
		collectByClass(root, ListView.class, lists);
		for (View l : lists) {
			ListView lv = (ListView) l;
			if (lv.getAdapter() == null) {
				continue;
			}
			View row = rowWithText(lv, text);
			if (row != null) {
				lv.performItemClick(row, lv.getPositionForView(row), 0);
				return shadowOf(a).getNextStartedActivityForResult();
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the list row of the item. */
	static void tapItem(ListView lv, Object item) {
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
	static List<String> rowTexts(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				return texts(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
			}
		}
		return null;
	}

	/** Scrolls the list so that the row shows (the list lays its rows out again). */
	static void showRow(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		idle();
	}

	/** Pulls the list down from its top with a finger and lets go. */
	static void pullDown(ListView lv) {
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
	static void scrollToEnd(ListView lv) {
		int rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
		showRow(lv, lv.getHeaderViewsCount() + rows - 2);
	}

	static View rowWithText(ListView lv, String text) {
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

	static ListView listView(Activity a) {
		List<View> out = new ArrayList<View>();
		collectByClass(a.getWindow().getDecorView(), ListView.class, out);
		return (ListView) out.get(0);
	}

	static void tap(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		click(clickable(viewWithText(root, text)));
	}

	static View clickable(View v) {
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	static View viewWithText(View v, String text) {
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

	static List<String> texts(View v) {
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
