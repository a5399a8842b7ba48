package com.garbenor.waiqing.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitDetailActivity;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitFillActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Store patrol from the app's start: the store lists and a sign-in at a store. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestBase {

	/** Each test starts from the seed stores. */
	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Signs in, opens the main screen and taps the store tile; returns the function's screen. */
	static StoreTabActivity openStores(String user) throws Exception {
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		// the folder of the same name holds the tile: open it, then tap the tile in it
		String name = WQApplication.getFunctionInfo("24").mName;
		tap(main, name);
		List<View> found = new ArrayList<View>();
		withText(main.getWindow().getDecorView(), name, found);
		click(clickable(found.get(found.size() - 1)));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StoreTabActivity.class.getName(), intent.getComponent().getClassName());
		final StoreTabActivity tab = Robolectric.buildActivity(StoreTabActivity.class, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof StoreActivity
				&& listView(tab.getCurrentActivity()).getAdapter().getCount() > 1);
		return tab;
	}

	@Test
	public void leaderSeesVisitsPerPerson() throws Exception {
		StoreTabActivity tab = openStores(USER);
		ListView lv = listView(tab.getCurrentActivity());
		View row = rowWithText(lv, "李业务，" + tab.getString(R.string.store_visit_num, 0));
		assertTrue(row != null);
		// the person's row opens his stores of the day
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		final StoreSubordinateActivity sub = Robolectric.buildActivity(StoreSubordinateActivity.class,
				shadowOf(tab.getCurrentActivity()).getNextStartedActivity()).setup().get();
		waitFor(() -> listView(sub).getAdapter().getCount() > 0 && rowWithText(listView(sub), "徐家汇店") != null);
	}

	@Test
	public void leaderFindsByPerson() throws Exception {
		StoreTabActivity tab = openStores(USER);
		final ListView lv = listView(tab.getCurrentActivity());
		final String zhang = "张经理，" + tab.getString(R.string.store_visit_num, 0);
		final String li = "李业务，" + tab.getString(R.string.store_visit_num, 0);
		assertTrue(rowWithText(lv, zhang) != null);
		// the find screen's "by person" group: select, then check the person in the picker
		tap(tab, tab.getString(R.string.find));
		Activity find = tab.getLocalActivityManager().getActivity(
				(String) field(tab, com.garbenor.waiqing.activity.PerspectiveTab2Activity.class, "mLastFindActivityId"));
		assertTrue(find instanceof StoreFindActivity);
		ListView options = listView(find);
		View select = rowWithText(options, tab.getString(R.string.select));
		options.performItemClick(select, options.getPositionForView(select), 0);
		idle();
		ShadowActivity.IntentForResult launched = shadowOf(find).getNextStartedActivityForResult();
		if (launched == null) {
			launched = shadowOf(tab).getNextStartedActivityForResult();
		}
		final SubordinateActivity people = Robolectric.buildActivity(SubordinateActivity.class, launched.intent).setup().get();
		waitFor(() -> personRow(people, "李业务") != null);
		click(personRow(people, "李业务"));
		click(people.findViewById(R.id.btnOK));
		shadowOf(find).receiveResult(launched.intent, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
		idle();
		// closing the menu applies the filter: the list asks for his stores only
		tab.getSlidingMenu().showContent();
		waitFor(() -> rowWithText(lv, li) != null && rowWithText(lv, zhang) == null);
	}

	/** The check box of the person in the picker's first level, or null. */
	@SuppressWarnings("unchecked")
	static View personRow(BaseUserMultiLevelActivity a, String name) throws Exception {
		List<BaseUserMultiLevelActivity.LevelInfo> levels =
				(List<BaseUserMultiLevelActivity.LevelInfo>) field(a, BaseUserMultiLevelActivity.class, "mLevelInfos");
		if (levels.isEmpty()) {
			return null;
		}
		ListView plv = levels.get(0).mListView;
		for (int i = 0; i < plv.getAdapter().getCount(); ++i) {
			Object o = plv.getAdapter().getItem(i);
			if (o instanceof com.garbenor.core.NameObject && name.equals(((com.garbenor.core.NameObject) o).getName())) {
				return plv.getAdapter().getView(i, null, plv).findViewById(R.id.viewForClick);
			}
		}
		return null;
	}

	@Test
	public void workerSignsInAtStore() throws Exception {
		StoreTabActivity tab = openStores("li");
		StoreActivity list = (StoreActivity) tab.getCurrentActivity();
		ListView lv = listView(list);
		View row = rowWithText(lv, "徐家汇店");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		final StoreFillActivity fill = Robolectric.buildActivity(StoreFillActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> rowWithText(listView(fill), "徐家汇店") != null);
		// the device is 500 m or so east of the store
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.1950);
		loc.setLongitude(121.4420);
		Bundle extras = new Bundle();
		extras.putString("desc", "上海市徐汇区虹桥路100号");
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		List<View> tops = new ArrayList<View>();
		collectById(fill.getWindow().getDecorView(), R.id.viewTopBg, tops);
		click(tops.get(0));
		ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		final StoreSignActivity sign = Robolectric.buildActivity(StoreSignActivity.class, launched.intent).setup().get();
		// the distance to the store, as the form computes it from the location stand-in
		waitFor(() -> rowWithText(listView(sign), "476") != null);
		// submit: the code's success dialog, then the fill screen shows the sign-in's detail
		tap(sign, sign.getString(R.string.submit));
		answer(sign.getString(R.string.sumbit_success));
		assertTrue(sign.isFinishing());
		shadowOf(fill).receiveResult(launched.intent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		idle();
		tops.clear();
		collectById(fill.getWindow().getDecorView(), R.id.viewTopBg, tops);
		click(tops.get(0));
		final StoreSignDetailActivity detail = Robolectric.buildActivity(StoreSignDetailActivity.class,
				shadowOf(fill).getNextStartedActivity()).setup().get();
		waitFor(() -> rowWithText(listView(detail), "上海市徐汇区虹桥路100号附近") != null
				&& rowWithText(listView(detail), "476" + detail.getString(R.string.mi)) != null);
	}

	@Test
	public void workerReportsLostVisit() throws Exception {
		StoreTabActivity tab = openStores("li");
		final StoreActivity list = (StoreActivity) tab.getCurrentActivity();
		final ListView lv = listView(list);
		waitFor(() -> rowWithText(lv, "徐家汇店") != null);
		View row = rowWithText(lv, "徐家汇店");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		final StoreFillActivity fill = Robolectric.buildActivity(StoreFillActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		final View lost = (View) field(fill, com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity.class, "mViewTitleRight");
		waitFor(() -> lost.getVisibility() == View.VISIBLE);
		// the store's place on the map
		click(rowWithText(listView(fill), "上海市徐汇区虹桥路1号").findViewById(R.id.ivCheck));
		StoreLookLocationActivity look = Robolectric.buildActivity(StoreLookLocationActivity.class,
				shadowOf(fill).getNextStartedActivity()).setup().get();
		List<com.amap.api.maps.model.Marker> markers = ((com.amap.api.maps.AMap) field(look,
				com.garbenor.waiqing.activity.BaseMapActivity.class, "mMap")).getMarkers();
		assertTrue(markers.stream().anyMatch(m -> Math.abs(m.getPosition().latitude - 31.1950) < 1e-6
				&& Math.abs(m.getPosition().longitude - 121.4370) < 1e-6));
		// the device is near the store's door
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.1950);
		loc.setLongitude(121.4372);
		Bundle extras = new Bundle();
		extras.putString("desc", "上海市徐汇区虹桥路3号");
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		click(lost);
		ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		final LostvisitFillActivity lostFill = Robolectric.buildActivity(LostvisitFillActivity.class, launched.intent).setup().get();
		idle();
		type(lostFill, lostFill.getString(R.string.remark), "门店停业装修");
		tap(lostFill, lostFill.getString(R.string.submit));
		answer(lostFill.getString(R.string.sumbit_success));
		assertTrue(lostFill.isFinishing());
		// the row turns lost at once; pulled down, the list reloads it, and its detail shows the reason and the place
		assertEquals("3", ((StoreActivity.Store) lv.getAdapter().getItem(lv.getPositionForView(rowWithText(lv, "徐家汇店")))).status);
		list.startRefresh();
		waitFor(() -> lostRow(lv) != null);
		View lostRow = lostRow(lv);
		lv.performItemClick(lostRow, lv.getPositionForView(lostRow), 0);
		final LostvisitDetailActivity detail = Robolectric.buildActivity(LostvisitDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> rowWithText(listView(detail), "门店停业装修") != null
				&& rowWithText(listView(detail), "上海市徐汇区虹桥路3号附近") != null);
	}

	/** Taps the row, types the text in the editor that opens and goes back. */
	static void type(Activity fill, String row, String text) {
		ListView flv = listView(fill);
		View r = rowWithText(flv, row);
		flv.performItemClick(r, flv.getPositionForView(r), 0);
		ShadowActivity.IntentForResult edit = shadowOf(fill).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(EditActivity.class, edit.intent).setup().get();
		((android.widget.EditText) editor.findViewById(R.id.et)).setText(text);
		editor.onBackPressed();
		shadowOf(fill).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	/** Waits for the dialog with the message and taps its positive button. */
	static void answer(String message) throws Exception {
		waitFor(() -> shownDialog(message) != null);
		shownDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static AlertDialog shownDialog(String message) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && texts(d.getWindow().getDecorView()).contains(message)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The row of a lost visit (status 3), or null. */
	static View lostRow(ListView lv) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			Object item = lv.getAdapter().getItem(pos);
			if (item instanceof StoreActivity.Store && "3".equals(((StoreActivity.Store) item).status)
					&& ((StoreActivity.Store) item).lostvisit.lost_time != 0) {
				showRow(lv, pos);
				return lv.getChildAt(pos - lv.getFirstVisiblePosition());
			}
		}
		return null;
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void withText(View v, String text, List<View> out) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				withText(((ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}
}
