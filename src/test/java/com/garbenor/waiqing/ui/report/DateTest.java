package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.garbenor.waiqing.ui.report.date.DateFillActivity;
import com.garbenor.waiqing.ui.report.date.DateTabActivity;
import com.garbenor.waiqing.ui.report.date.DateDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Production dates (function 17): the goods' date is picked in the date picker. */
@RunWith(RobolectricTestRunner.class)
public class DateTest extends ReportScreens {

	@Test
	public void pickedProductionDateIsFiled() throws Exception {
		final DateTabActivity tab = openFunction("17", DateTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		final DateFillActivity fill = openFill(tab.getCurrentActivity(), DateFillActivity.class);
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁");
		typeCount(fill, "橙汁", "6");
		tap(fill, string(R.string.report_date_product_date));
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(2026, 2, 9);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.report_fill_success), latestToast());
		waitFor(() -> reports(lv).size() == 1);
		assertEquals("6", field(reports(lv).get(0), "number"));
		showRow(lv, 1);
		assertTrue(texts(lv).toString(), texts(lv).contains("橙汁 500ml, " + string(R.string.adapter_prefix_product_date)
				+ "  2026-03-09"));
		List<String> detail = allTexts(openDetail(tab.getCurrentActivity(), lv, reports(lv).get(0), DateDetailActivity.class,
				"2026-03-09"));
		assertTrue(detail.toString(), detail.contains("6"));
	}
}
