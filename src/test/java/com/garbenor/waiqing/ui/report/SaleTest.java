package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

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
		waitFor(() -> reports(lv).size() == 2);
		locateAtPlace();
		showRow(lv, 0);
		tap(tab.getCurrentActivity(), string(R.string.add));
		final SaleFillActivity fill = Robolectric.buildActivity(SaleFillActivity.class,
				shadowOf(tab.getCurrentActivity()).getNextStartedActivity()).setup().get();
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
