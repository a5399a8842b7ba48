package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garbenor.waiqing.ui.report.arrival.ArrivalFillActivity;
import com.garbenor.waiqing.ui.report.arrival.ArrivalTabActivity;
import com.garbenor.waiqing.ui.report.arrival.ArrivalDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arrivals (function 16): the ordered and the arrived count, with the order's number. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTest extends ReportScreens {

	@Test
	public void arrivalWithOrderAndArrivedCounts() throws Exception {
		final ArrivalTabActivity tab = openFunction("16", ArrivalTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		final ArrivalFillActivity fill = openFill(tab.getCurrentActivity(), ArrivalFillActivity.class);
		pickClient(fill, "华联超市");
		pickGoods(fill, "零食", "薯片");
		typeCount(fill, string(R.string.report_arrival_order_number), "10");
		typeCount(fill, string(R.string.report_arrival_arrival_number), "8");
		typeInRow(fill, string(R.string.report_arrival_order_id), "DD-7");
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.report_fill_success), latestToast());
		waitFor(() -> reports(lv).size() == 1);
		assertEquals("DD-7", field(reports(lv).get(0), "order_id"));
		showRow(lv, 1);
		assertTrue(texts(lv).toString(), texts(lv).contains("薯片 70g, " + string(R.string.adapter_prefix_order) + " 10, "
				+ string(R.string.adapter_prefix_arrival) + " 8"));
		openDetail(tab.getCurrentActivity(), lv, reports(lv).get(0), ArrivalDetailActivity.class, "DD-7");
	}
}
