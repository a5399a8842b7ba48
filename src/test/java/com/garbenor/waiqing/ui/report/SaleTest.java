package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.report.sale.Sale;
import com.garbenor.waiqing.ui.report.sale.SaleDetailActivity;
import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** Sale reports (function 14) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void addedSaleHeadsTheList() throws Exception {
		final SaleTabActivity tab = openFunction("14", SaleTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		final SaleFillActivity fill = openFill(tab);
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁");
		typeCount(fill, "橙汁", "12");
		click(goodsRow(fill, "橙汁").findViewById(R.id.btnPlus));
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.report_fill_success), latestToast());
		waitFor(() -> reports(lv).size() == 3);
		Sale added = (Sale) reports(lv).get(0);
		assertEquals("华联超市", added.name);
		assertEquals("橙汁", added.merchandise);
		assertEquals(PLACE + "附近", added.location);
		showRow(lv, 1);
		assertTrue(texts(lv).toString(), texts(lv).contains("橙汁 500ml, " + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.report_amount, 13f) + ", "
				+ org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.report_price, "")));
	}

	/** The client picker's 附近客户 tab lists the located clients nearest first, with distances; a tap picks one. */
	@Test
	public void nearbyTabPicksAClient() throws Exception {
		final SaleFillActivity fill = openFill(openFunction("14", SaleTabActivity.class));
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.customer));
		CompanyActivity clients = Robolectric.buildActivity(CompanyActivity.class, launched.intent).setup().get();
		final ListView picker = listView(clients);
		waitFor(() -> rowWithText(picker, "华联超市") != null);
		tapTab(clients, picker, R.string.clientmanage_company_nearby);
		// 物美便利 is 1.9 km from the device, the two Hangzhou clients some 160 km
		waitFor(() -> rowWithText(picker, "1.9 千米内") != null);
		int wumei = picker.getPositionForView(rowWithText(picker, "#物美便利"));
		int yonghui = picker.getPositionForView(rowWithText(picker, "永辉超市"));
		assertTrue(wumei + " " + yonghui, wumei < yonghui && yonghui < picker.getPositionForView(rowWithText(picker, "华联超市")));
		// the other tabs still show their own lists
		tapTab(clients, picker, R.string.photo_name_list);
		assertTrue(rowWithText(picker, "华联超市") != null && rowWithText(picker, "1.9 千米内") == null);
		tapTab(clients, picker, R.string.clientmanage_company_nearby);
		View row = rowWithText(picker, "#物美便利");
		picker.performItemClick(row, picker.getPositionForView(row), 0);
		shadowOf(fill).receiveResult(launched.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		idle();
		assertTrue(rowWithText(listView(fill), "物美便利") != null);
	}

	/** Waits for the two seed reports, puts the device at PLACE and opens the fill with the add button. */
	private static SaleFillActivity openFill(SaleTabActivity tab) throws Exception {
		final ListView lv = listView(tab.getCurrentActivity());
		waitFor(() -> reports(lv).size() == 2);
		locateAtPlace();
		showRow(lv, 0);
		tap(tab.getCurrentActivity(), string(R.string.add));
		return Robolectric.buildActivity(SaleFillActivity.class,
				shadowOf(tab.getCurrentActivity()).getNextStartedActivity()).setup().get();
	}

	/** Taps a picker tab; its indicator slides for 500 ms, reposting itself at once until the clock has passed that. */
	private static void tapTab(CompanyActivity clients, ListView picker, int textId) {
		showRow(picker, 0);
		clickable(viewWithText(clients.getWindow().getDecorView(), string(textId))).performClick();
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		idle();
	}

	@Test
	public void detailEditAndDelete() throws Exception {
		final SaleTabActivity tab = openFunction("14", SaleTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		waitFor(() -> reports(lv).size() == 2);
		final Sale mine = (Sale) reports(lv).get(1);
		assertEquals("101", mine.uid);
		tapItem(lv, mine);
		final SaleDetailActivity detail = Robolectric.buildActivity(SaleDetailActivity.class,
				shadowOf(tab.getCurrentActivity()).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("12.0"));
		List<String> shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("华联超市"));
		assertTrue(shown.toString(), shown.contains("￥" + WUtils.formatPrice("4.5")));

		// edit: the fill screen opens with the report; the new count is sent
		tap(detail, string(R.string.modify));
		final SaleFillActivity edit = Robolectric.buildActivity(SaleFillActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		idle();
		typeCount(edit, "橙汁", "15");
		tap(edit, string(R.string.submit));
		waitFor(() -> edit.isFinishing());
		assertEquals(string(R.string.report_modify_success), latestToast());
		waitFor(() -> Float.valueOf(15f).equals(field(reports(lv).get(1), "product_sale")));

		// delete after the confirmation: the report leaves the list
		tap(detail, string(R.string.delete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> reports(lv).size() == 1);
	}
}
