package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garbenor.waiqing.ui.report.storage.StorageFillActivity;
import com.garbenor.waiqing.ui.report.storage.StorageTabActivity;
import com.garbenor.waiqing.ui.report.storage.StorageDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storage (function 13): no goods, no submit; unlike returns, a zero stock is a count the report accepts. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends ReportScreens {

	@Test
	public void zeroStockIsFiled() throws Exception {
		final StorageTabActivity tab = openFunction("13", StorageTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		final StorageFillActivity fill = openFill(tab.getCurrentActivity(), StorageFillActivity.class);
		pickClient(fill, "永辉超市");
		// an empty report can't be submitted
		assertFalse(clickable(viewWithText(fill.getWindow().getDecorView(), string(R.string.submit))).isEnabled());
		pickGoods(fill, "饮料", "矿泉水");
		typeCount(fill, "矿泉水", "0");
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.report_fill_success), latestToast());
		waitFor(() -> reports(lv).size() == 1);
		assertEquals("永辉超市", reports(lv).get(0).name);
		showRow(lv, 1);
		assertTrue(texts(lv).toString(), texts(lv).contains("矿泉水 550ml, " + string(R.string.adapter_suffix_reality_storage) + "0"));
		openDetail(tab.getCurrentActivity(), lv, reports(lv).get(0), StorageDetailActivity.class, "永辉超市");
	}
}
