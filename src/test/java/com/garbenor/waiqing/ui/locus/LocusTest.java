package com.garbenor.waiqing.ui.locus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing.locate.Locating;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 3 and 4: a subordinate's track of a day on the map, and a day picked from his history. */
@RunWith(RobolectricTestRunner.class)
public class LocusTest extends Locating {

	@Test
	public void historyDayIsDrawnSmoothedWithItsLatestPosition() throws Exception {
		HomeCommonActivity home = signIn(USER);
		final LocusFunctionGroupActivity group = open(home, "5");
		final SubordinateLocusActivity locus = (SubordinateLocusActivity) group.getActivity(0);
		// the people list: li (102), whom zhang leads
		final ListView people = waitForPeople(locus);
		BaseUser li = (BaseUser) people.getItemAtPosition(userAt(people));
		assertEquals("李业务", li.getName());
		people.performItemClick(null, userAt(people), 0);
		waitFor(() -> "102".equals(locus.getCurrentUserId()) && !locus.mMapIdToLocusMarker.isEmpty() || locus.mIsShowBlank);

		// history: the days with a track; 2026-12-01 returns its time to the track screen
		clickText(group, string(com.garbenor.waiqing_dichan.R.string.history_guiji));
		Intent it = shadowOf(group).getNextStartedActivity();
		final HistoryLocusActivity history = Robolectric.buildActivity(HistoryLocusActivity.class, it).setup().get();
		waitFor(() -> dayAt(history, "20261201") >= 0);
		history.getListView().performItemClick(null, dayAt(history, "20261201"), 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(history.isFinishing());
		shadowOf(group).receiveResult(it, android.app.Activity.RESULT_OK, shadowOf(history).getResultIntent());
		waitFor(() -> WUtils.timeStampToHttpParam(locus.getChooseTime()).equals("20261201") && locus.mMap.getPolylines().size() == 1);

		// four normal points: one line of 3 smoothed segments, 21 samples each
		AMap map = locus.mMap;
		Polyline line = map.getPolylines().get(0);
		List<LatLng> points = line.getPoints();
		assertEquals(63, points.size());
		assertEquals(31.2304, points.get(0).latitude, 1e-9);
		assertEquals(31.2050, points.get(points.size() - 1).latitude, 1e-9);
		// markers: the start, the stay and the end, which is the latest position of the day
		assertEquals(2, locus.mMapIdToLocusMarker.size());
		Marker end = locus.mMapIdToLocusMarker.get(locus.mEndLocusId);
		assertEquals(121.5900, end.getPosition().longitude, 1e-9);
		assertEquals(View.VISIBLE, locus.mTextViewTotalLength.getVisibility());
	}

	/** Taps the locate folder's function on the home screen; returns the screen that opens. */
	static LocusFunctionGroupActivity open(HomeCommonActivity home, String funId) {
		WUtils.launchFunctionActivity(home, WQApplication.getFunctionInfo(funId));
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(LocusFunctionGroupActivity.class, intent).setup().get();
	}

	static ListView waitForPeople(final SubordinateLocusActivity locus) throws Exception {
		final ListView[] lv = new ListView[1];
		waitFor(() -> (lv[0] = peopleList(locus.getWindow().getDecorView())) != null);
		return lv[0];
	}

	private static ListView peopleList(View v) {
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			if (userAt(lv) >= 0) {
				return lv;
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				ListView found = peopleList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int dayAt(HistoryLocusActivity history, String day) {
		for (int i = 0; i < history.getListView().getCount(); ++i) {
			Object o = history.getListView().getItemAtPosition(i);
			if (o instanceof HistoryLocusActivity.HistoryLocus && day.equals(((HistoryLocusActivity.HistoryLocus) o).day)) {
				return i;
			}
		}
		return -1;
	}

	static int userAt(ListView lv) {
		for (int i = 0; i < lv.getCount(); ++i) {
			if (lv.getItemAtPosition(i) instanceof BaseUser && "102".equals(((BaseUser) lv.getItemAtPosition(i)).getId())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the view that shows the text (or its clickable parent). */
	static void clickText(android.app.Activity a, String text) {
		View v = withText(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) v.getParent();
			int pos = av.getPositionForView(v);
			av.performItemClick(v, pos, av.getItemIdAtPosition(pos));
		} else {
			click(v);
		}
	}

	static View withText(View v, String text) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
