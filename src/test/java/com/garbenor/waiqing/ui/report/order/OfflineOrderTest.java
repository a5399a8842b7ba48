package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.offline.OfflineActivity;
import com.garbenor.waiqing.ui.offline.OfflineFunctionActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Offline mode with orders: fill an order offline and keep it, then upload it once back online. */
@RunWith(RobolectricTestRunner.class)
public class OfflineOrderTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void keptOfflineThenUploaded() throws Exception {
		MainActivity main = com.garbenor.waiqing.ui.report.OfflineSaleTest.signIn();
		final OfflineActivity data = com.garbenor.waiqing.ui.report.OfflineSaleTest.openOffline(main, "32",
				OfflineActivity.class);
		click(data.findViewById(R.id.btDownLoad));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDownload));
		String isNew = data.getString(R.string.offline_isnew);
		waitFor(() -> isNew.equals(((TextView) data.findViewById(R.id.tvClient)).getText().toString())
				&& isNew.equals(((TextView) data.findViewById(R.id.tvGoods)).getText().toString()));

		// offline: the order list of the offline functions; its fill screen keeps the order
		OfflineFunctionActivity functions = com.garbenor.waiqing.ui.report.OfflineSaleTest.openOffline(main, "31",
				OfflineFunctionActivity.class);
		ListView lv = listView(functions);
		View row = rowWithText(lv, WQApplication.getFunctionInfo("12").mName + string(R.string.offline_with_brackets));
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		final OrderActivity list = Robolectric.buildActivity(OrderActivity.class,
				shadowOf(functions).getNextStartedActivity()).setup().get();
		final OrderFillActivity fill = OrderTest.openFill(list);
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁");
		// offline the price comes from the downloaded goods file
		waitFor(() -> texts(fill.getWindow().getDecorView()).contains("统一价:4.50"));
		typeCount(fill, "橙汁", "10");
		tapShown(fill, string(R.string.save));
		// a progress dialog follows the saved note
		Dialog saved = shownWith(string(R.string.offline_save_success));
		click(clickable(viewWithText(saved.getWindow().getDecorView(), string(R.string.ok))));
		waitFor(() -> items(listView(list), OrderCfy.class).size() == 1);
		java.util.List<String> kept = rowTexts(listView(list), items(listView(list), OrderCfy.class).get(0));
		// offline the row leaves out the submitter; the client name carries the delivery tag
		assertTrue(kept.toString(), kept.contains("共 1 件，合计 ￥45.00") && kept.toString().contains("华联超市"));

		// back online: "upload all" sends the kept order; the stand-in's order list then holds it
		tap(list, string(R.string.all_upload));
		waitFor(() -> items(listView(list), OrderCfy.class).isEmpty());
		org.json.JSONObject first = backend("/reportlist/ordercfylist").getJSONArray("list").getJSONObject(0);
		assertEquals("华联超市", first.getString("cli_name"));
		assertEquals("10", first.getJSONArray("data").getJSONObject(0).getString("amount"));
	}

	/** The last shown dialog with the text. */
	static Dialog shownWith(String text) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
				found = d;
			}
		}
		assertTrue(text, found != null);
		return found;
	}

	/** Taps the shown view with the text (a hidden parent hides it). */
	static void tapShown(android.app.Activity a, String text) {
		java.util.List<View> found = new java.util.ArrayList<View>();
		com.garbenor.waiqing.ui.report.OfflineSaleTest.collectText(a.getWindow().getDecorView(), text, found);
		click(clickable(found.get(0)));
	}

	/** What the stand-in answers the signed-in user for a path. */
	static org.json.JSONObject backend(String path) throws Exception {
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(sServer.getApiBase() + path
				+ "?com_id=1001&user=101").openConnection();
		try (java.io.InputStream is = conn.getInputStream()) {
			return new org.json.JSONObject(new String(is.readAllBytes(), "UTF-8"));
		}
	}
}
