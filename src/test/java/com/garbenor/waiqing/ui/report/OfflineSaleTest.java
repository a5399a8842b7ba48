package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.offline.OfflineActivity;
import com.garbenor.waiqing.ui.offline.OfflineFunctionActivity;
import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Offline mode with sale reports: download the data, fill a report offline and keep
 * it, then upload the kept reports once back online.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSaleTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Signs in and returns the main screen. */
	public static MainActivity signIn() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		return main;
	}

	/** Taps a tile in the offline folder of the main screen and starts the screen it opens. */
	public static <T extends Activity> T openOffline(MainActivity main, String funId, Class<T> clazz) {
		com.garbenor.waiqing.activity.main.HomeCommonActivity home =
				(com.garbenor.waiqing.activity.main.HomeCommonActivity) main.getLocalActivityManager().getActivity("home");
		if (!home.isFolderShowing()) {
			tap(main, "离线功能");
		}
		// the folder holds the tile (the last view of that name; 31 has the folder's name)
		java.util.List<View> found = new java.util.ArrayList<View>();
		collectText(main.getWindow().getDecorView(), WQApplication.getFunctionInfo(funId).mName, found);
		click(clickable(found.get(found.size() - 1)));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(clazz.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	public static void collectText(View v, String text, java.util.List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collectText(g.getChildAt(i), text, out);
			}
		}
	}

	static String badge(OfflineFunctionActivity functions, String funId) {
		ListView lv = listView(functions);
		View row = rowWithText(lv, WQApplication.getFunctionInfo(funId).mName + string(R.string.offline_with_brackets));
		TextView number = (TextView) row.findViewById(R.id.tvNumber);
		return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
	}

	@Test
	public void keptOfflineThenUploaded() throws Exception {
		MainActivity main = signIn();
		final OfflineActivity data = openOffline(main, "32", OfflineActivity.class);
		click(data.findViewById(R.id.btDownLoad));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDownload));
		String isNew = data.getString(R.string.offline_isnew);
		waitFor(() -> isNew.equals(((TextView) data.findViewById(R.id.tvClient)).getText().toString())
				&& isNew.equals(((TextView) data.findViewById(R.id.tvGoods)).getText().toString()));

		// offline: the sale list of the offline functions, its fill screen keeps the report
		final OfflineFunctionActivity functions = openOffline(main, "31", OfflineFunctionActivity.class);
		assertEquals("", badge(functions, "14"));
		ListView lv = listView(functions);
		View row = rowWithText(lv, WQApplication.getFunctionInfo("14").mName + string(R.string.offline_with_brackets));
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		Intent intent = shadowOf(functions).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<SaleTabActivity> tabScreen =
				Robolectric.buildActivity(SaleTabActivity.class, intent).setup();
		final SaleTabActivity tab = tabScreen.get();
		waitFor(() -> tab.getCurrentActivity() instanceof ReportActivity);
		// offline screens carry the offline mark in their title
		String title = tab.getBaseScreen().getTextViewTitle().getText().toString();
		assertEquals(WQApplication.getFunctionInfo("14").mName + string(R.string.offline_with_brackets), title);
		final ListView list = listView(tab.getCurrentActivity());
		locateAtPlace();
		showRow(list, 0);
		tap(tab.getCurrentActivity(), string(R.string.add));
		final SaleFillActivity fill = Robolectric.buildActivity(SaleFillActivity.class,
				shadowOf(tab.getCurrentActivity()).getNextStartedActivity()).setup().get();
		pickClient(fill, "华联超市");
		tap(fill, string(R.string.report_add_goods));
		org.robolectric.shadows.ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		final GoodsActivity picker = Robolectric.buildActivity(GoodsActivity.class, launched.intent).setup().get();
		waitFor(() -> levelNames(picker, 0).contains("饮料"));
		tapInLevel(picker, 0, "饮料");
		waitFor(() -> levelNames(picker, 1).contains("橙汁"));
		ListView goods = level(picker, 1).mListView;
		click(goods.getAdapter().getView(position(goods, "橙汁"), null, goods).findViewById(R.id.viewForClick));
		click(picker.findViewById(R.id.btnOK));
		shadowOf(fill).receiveResult(launched.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		typeCount(fill, "橙汁", "12");
		tap(fill, string(R.string.save));
		Dialog saved = ShadowDialog.getLatestDialog();
		assertEquals(true, texts(saved.getWindow().getDecorView()).contains(string(R.string.offline_save_success)));
		click(clickable(viewWithText(saved.getWindow().getDecorView(), string(R.string.ok))));
		waitFor(() -> reports(list).size() == 1);
		assertEquals("1", badge(functions, "14"));
		// the list is in front again
		tabScreen.pause().resume();

		// without network the upload fails: the report stays kept and the count of failures shows
		int port = sServer.getPort();
		sServer.stop();
		tap(tab.getCurrentActivity(), string(R.string.all_upload));
		String failed = RuntimeEnvironment.getApplication().getString(R.string.offline_upload_fail, 1);
		waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(failed));
		assertEquals(1, reports(list).size());
		sServer = backend.BackendServer.start(port, new java.io.File("stubs/backend/data.json"));

		// back online: "upload all" sends the kept report; the stand-in holds it and none remains
		tap(tab.getCurrentActivity(), string(R.string.all_upload));
		waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow()
				.getDecorView()).contains(string(R.string.offline_upload_success)));
		waitFor(() -> reports(list).isEmpty());
		assertEquals("", badge(functions, "14"));
		org.json.JSONArray held = backend("/reportlist/daysalelist").getJSONArray("list");
		assertEquals(3, held.length());
		assertEquals("华联超市", held.getJSONObject(0).getString("name"));
		assertEquals("橙汁", held.getJSONObject(0).getString("merchandise"));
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
