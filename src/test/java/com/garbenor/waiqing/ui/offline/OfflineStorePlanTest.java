package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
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

/** Offline mode: today's downloaded store plans; a store visit kept offline and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorePlanTest extends OfflineScreens {

	@Test
	public void storeVisitKeptOfflineThenUploaded() throws Exception {
		MainActivity main = OfflineSaleTest.signIn();
		final OfflineActivity data = OfflineSaleTest.openOffline(main, "32", OfflineActivity.class);
		click(data.findViewById(R.id.btDownLoad));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDownload));
		String isNew = data.getString(R.string.offline_isnew);
		waitFor(() -> isNew.equals(text(data, R.id.tvStore)));

		OfflineFunctionActivity functions = OfflineSaleTest.openOffline(main, "31", OfflineFunctionActivity.class);
		ListView lv = listView(functions);
		View row = rowWithText(lv, WQApplication.getFunctionInfo("25").mName + string(R.string.offline_with_brackets));
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		Intent intent = shadowOf(functions).getNextStartedActivity();
		assertEquals(OfflineStorePlanActivity.class.getName(), intent.getComponent().getClassName());
		final OfflineStorePlanActivity plans = Robolectric.buildActivity(OfflineStorePlanActivity.class, intent)
				.setup().get();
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

		// back online: "upload all" sends the visit; the stand-in holds it
		tap(plans, string(R.string.all_upload));
		waitFor(() -> shows(string(R.string.offline_upload_success)));
		JSONObject visit = backend.Offline.patrols(sServer).getJSONObject(0);
		assertEquals("s1", visit.getString("cli_id"));
		assertEquals("人民广场店", visit.getString("cli_name"));
		assertEquals(com.garbenor.waiqing.ui.report.order.ReportScreens.PLACE + "附近", visit.getString("arrive_shop_loc"));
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
