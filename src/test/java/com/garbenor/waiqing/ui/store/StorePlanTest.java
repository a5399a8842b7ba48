package com.garbenor.waiqing.ui.store;

import static com.garbenor.waiqing.ui.store.StoreTest.clickable;
import static com.garbenor.waiqing.ui.store.StoreTest.listView;
import static com.garbenor.waiqing.ui.store.StoreTest.rowWithText;
import static com.garbenor.waiqing.ui.store.StoreTest.tap;
import static com.garbenor.waiqing.ui.store.StoreTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.Marker;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitFillActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storeplan.mine.StorePlanMineActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffTabActivity;
import com.garbenor.waiqing.ui.storevisit.LinePlanActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Store plans (functions 25-27): a worker's day plan, the staff's plans by day, the line plan on the map. */
@RunWith(RobolectricTestRunner.class)
public class StorePlanTest extends AppTestBase {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Signs in, taps the plan folder and the function's tile; returns the intent that the tile started. */
	public static Intent openPlan(String user, String funId) throws Exception {
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.1950);
		loc.setLongitude(121.4420);
		Bundle extras = new Bundle();
		extras.putString("desc", "上海市徐汇区虹桥路100号");
		loc.setExtras(extras);
		return openPlan(user, funId, loc);
	}

	/** As openPlan, on a device whose fix is loc (null: none yet; the statics outlive a test). */
	private static Intent openPlan(String user, String funId, AMapLocation loc) throws Exception {
		LocationManagerProxy.setLocation(loc);
		if (loc == null) {
			ReflectionHelpers.setStaticField(XLocationManager.class, "mLastLocation", null);
			ReflectionHelpers.setStaticField(XLocationManager.class, "mCurrentListener", null);
		}
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the screens that signing in opened
		}
		tap(main, main.getString(R.string.jihuaxundian));
		List<View> found = new ArrayList<View>();
		withText(main.getWindow().getDecorView(), WQApplication.getFunctionInfo(funId).mName, found);
		click(clickable(found.get(found.size() - 1)));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void workerSeesDayPlan() throws Exception {
		Intent intent = openPlan("li", "25");
		assertEquals(StorePlanMineActivity.class.getName(), intent.getComponent().getClassName());
		final StorePlanMineActivity mine = Robolectric.buildActivity(StorePlanMineActivity.class, intent).setup().get();
		waitFor(() -> listView(mine).getAdapter().getCount() > 1 && rowWithText(listView(mine), "徐家汇店") != null);
	}

	@Test
	public void leaderSeesStaffPlans() throws Exception {
		Intent intent = openPlan(USER, "26");
		assertEquals(StorePlanStaffTabActivity.class.getName(), intent.getComponent().getClassName());
		final StorePlanStaffTabActivity tab = Robolectric.buildActivity(StorePlanStaffTabActivity.class, intent).setup().get();
		final String row = tab.getString(R.string.store_plan_staff_name, "李业务", "1", "0");
		waitFor(() -> tab.getCurrentActivity() != null && listView(tab.getCurrentActivity()).getAdapter() != null
				&& rowWithText(listView(tab.getCurrentActivity()), row) != null);
		Activity staff = tab.getCurrentActivity();
		ListView lv = listView(staff);
		View r = rowWithText(lv, row);
		lv.performItemClick(r, lv.getPositionForView(r), 0);
		final StorePlanStaffDayActivity day = Robolectric.buildActivity(StorePlanStaffDayActivity.class,
				shadowOf(staff).getNextStartedActivity()).setup().get();
		waitFor(() -> listView(day).getAdapter().getCount() > 1 && rowWithText(listView(day), "徐家汇店") != null);
	}

	@Test
	public void linePlanShowsDayStores() throws Exception {
		Intent intent = openPlan("li", "27");
		assertEquals(LinePlanActivity.class.getName(), intent.getComponent().getClassName());
		final LinePlanActivity line = Robolectric.buildActivity(LinePlanActivity.class, intent).setup().get();
		final HashMap<?, ?> markers = (HashMap<?, ?>) StoreTest.field(line, LinePlanActivity.class, "mMapIdToMarker");
		waitFor(() -> markers.size() == 1);
		// tapping the store's marker shows it in the panel
		line.onMarkerClick((Marker) markers.values().iterator().next());
		idle();
		assertEquals("徐家汇店", ((TextView) line.findViewById(R.id.tv_client_name)).getText().toString());
		assertEquals(View.VISIBLE, line.findViewById(R.id.layout_client).getVisibility());
	}

	@Test
	public void linePlanShowsDayStoresWithoutFix() throws Exception {
		Intent intent = openPlan("li", "27", null);
		final LinePlanActivity line = Robolectric.buildActivity(LinePlanActivity.class, intent).setup().get();
		final HashMap<?, ?> markers = (HashMap<?, ?>) StoreTest.field(line, LinePlanActivity.class, "mMapIdToMarker");
		waitFor(() -> markers.size() == 1);
		assertEquals("徐家汇店", ((StoreBaseItem) ((Marker) markers.values().iterator().next()).getObject()).cli_name);
	}

	@Test
	public void lostVisitDraftFromPlan() throws Exception {
		final StorePlanMineActivity mine = Robolectric.buildActivity(StorePlanMineActivity.class, openPlan("li", "25")).setup().get();
		final ListView lv = listView(mine);
		waitFor(() -> lv.getAdapter().getCount() > 1 && rowWithText(lv, "徐家汇店") != null);
		View row = rowWithText(lv, "徐家汇店");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		StorePlanFillActivity fill = Robolectric.buildActivity(StorePlanFillActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		final View lost = (View) StoreTest.field(fill, StorePlanBaseFillActivity.class, "mViewTitleRight");
		waitFor(() -> lost.getVisibility() == View.VISIBLE);
		click(lost);
		LostvisitFillActivity lostFill = Robolectric.buildActivity(LostvisitFillActivity.class,
				shadowOf(fill).getNextStartedActivityForResult().intent).setup().get();
		idle();
		StoreTest.type(lostFill, lostFill.getString(R.string.remark), "门店停业装修");
		tap(lostFill, lostFill.getString(R.string.clientvisit_save_draft));
		StoreTest.answer(lostFill.getString(R.string.save_draft_success));
		assertTrue(lostFill.isFinishing());
		// the planned store now opens its lost-visit draft, with the reason kept
		row = rowWithText(lv, "徐家汇店");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		Intent again = shadowOf(mine).getNextStartedActivity();
		assertEquals(LostvisitFillActivity.class.getName(), again.getComponent().getClassName());
		final LostvisitFillActivity draft = Robolectric.buildActivity(LostvisitFillActivity.class, again).setup().get();
		waitFor(() -> rowWithText(listView(draft), "门店停业装修") != null);
	}

	public static void idle() {
		StoreTest.idle();
	}
}
