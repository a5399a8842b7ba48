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
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Offline mode (issue 18): the offline store plans tile opens today's downloaded plans. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorePlanTest extends OfflineScreens {

	@Test
	public void offlinePlansShowTheDownloadedStores() throws Exception {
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
	}
}
