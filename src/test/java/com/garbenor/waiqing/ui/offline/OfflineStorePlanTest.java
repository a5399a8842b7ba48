package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.report.OfflineSaleTest;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Attendance;

/** Offline mode: today's downloaded store plans; a store visit kept offline and uploaded (on the day or the next). */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorePlanTest extends OfflineScreens {

	@Test
	public void storeVisitKeptOfflineThenUploaded() throws Exception {
		MainActivity main = OfflineSaleTest.signIn();
		OfflineStorePlanActivity plans = saveVisitOffline(main);

		// back online: "upload all" sends the visit; the stand-in holds it
		tap(plans, string(R.string.all_upload));
		waitFor(() -> shows(string(R.string.offline_upload_success)));
		JSONObject visit = backend.Offline.patrols(sServer).getJSONObject(0);
		assertEquals("s1", visit.getString("cli_id"));
		assertEquals("人民广场店", visit.getString("cli_name"));
		assertEquals(com.garbenor.waiqing.ui.report.order.ReportScreens.PLACE + "附近", visit.getString("arrive_shop_loc"));
	}

	@Test
	public void yesterdaysVisitUploadedLeavesNothingWaiting() throws Exception {
		saveVisitOffline(OfflineSaleTest.signIn());
		// the next day (the app takes the server's clock from the login reply)
		Attendance.setTimeDifference(24L * 3600 * 1000);
		final OfflineStorePlanActivity plans = openPlans(OfflineSaleTest.signIn());
		final String waiting = string(R.string.offline_storeplan_wait_upload);
		waitFor(() -> rowWithText(listView(plans), waiting) != null);
		assertTrue(button(plans, string(R.string.all_upload)).isEnabled());

		tap(plans, string(R.string.all_upload));
		waitFor(() -> shows(string(R.string.offline_upload_success)));
		assertEquals(1, backend.Offline.patrols(sServer).length());
		assertFalse(button(plans, string(R.string.all_upload)).isEnabled());
		assertNull(rowWithText(listView(plans), waiting));
	}

	/** Downloads the plans, opens today's and signs in at 人民广场店 offline; returns the plans screen. */
	private static OfflineStorePlanActivity saveVisitOffline(MainActivity main) throws Exception {
		final OfflineActivity data = OfflineSaleTest.openOffline(main, "32", OfflineActivity.class);
		click(data.findViewById(R.id.btDownLoad));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDownload));
		String isNew = data.getString(R.string.offline_isnew);
		waitFor(() -> isNew.equals(text(data, R.id.tvStore)));

		final OfflineStorePlanActivity plans = openPlans(main);
		// today's section lists the user's stores of the downloaded plans
		waitFor(() -> rowWithText(listView(plans), "人民广场店") != null);
		assertTrue(rowWithText(listView(plans), "南京东路店") != null);
		assertTrue(rowWithText(listView(plans), "徐家汇店") == null);

		// sign in at a store offline: the sign-in screen keeps the visit
		com.garbenor.waiqing.ui.report.order.ReportScreens.locateAtPlace();
		List<View> found = new ArrayList<View>();
		withText(rowWithText(listView(plans), "人民广场店"), "登记", found);
		click(clickable(found.get(0)));
		Intent next = shadowOf(plans).getNextStartedActivity();
		assertEquals(StoreSignActivity.class.getName(), next.getComponent().getClassName());
		StoreSignActivity sign = Robolectric.buildActivity(StoreSignActivity.class, next).setup().get();
		found.clear();
		withText(sign.getWindow().getDecorView(), string(R.string.save), found);
		click(clickable(found.get(0)));
		assertTrue(shows(string(R.string.offline_save_success)));
		return plans;
	}

	/** Opens the store plans from their row of the offline function list. */
	private static OfflineStorePlanActivity openPlans(MainActivity main) throws Exception {
		OfflineFunctionActivity functions = OfflineSaleTest.openOffline(main, "31", OfflineFunctionActivity.class);
		ListView lv = listView(functions);
		View row = rowWithText(lv, WQApplication.getFunctionInfo("25").mName + string(R.string.offline_with_brackets));
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		Intent intent = shadowOf(functions).getNextStartedActivity();
		assertEquals(OfflineStorePlanActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OfflineStorePlanActivity.class, intent).setup().get();
	}

	/** Whether a shown dialog holds the text. */
	static boolean shows(String text) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && com.garbenor.waiqing.ui.report.order.ReportScreens.texts(d.getWindow().getDecorView())
					.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
