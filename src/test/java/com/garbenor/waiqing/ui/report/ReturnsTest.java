package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.garbenor.waiqing.ui.report.returns.ReturnsFillActivity;
import com.garbenor.waiqing.ui.report.returns.ReturnsTabActivity;
import com.garbenor.waiqing.ui.report.returns.ReturnsDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Returns (function 15): a zero count is refused, unlike a sale's; a counted return is added. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void zeroCountIsRefusedThenTheReturnIsAdded() throws Exception {
		final ReturnsTabActivity tab = openFunction("15", ReturnsTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		final ReturnsFillActivity fill = openFill(tab.getCurrentActivity(), ReturnsFillActivity.class);
		pickClient(fill, "永辉超市");
		pickGoods(fill, "零食", "薯片");
		typeInRow(fill, string(R.string.report_returns_return_cause), "过期");
		typeCount(fill, "薯片", "0");
		tap(fill, string(R.string.submit));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.dialog_num_zero_msg), shadowOf(dialog).getMessage().toString());
		assertFalse(fill.isFinishing());
		dialog.dismiss();

		typeCount(fill, "薯片", "3");
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.report_fill_success), latestToast());
		waitFor(() -> reports(lv).size() == 1);
		assertEquals("过期", field(reports(lv).get(0), "return_cause"));
		showRow(lv, 1);
		assertTrue(texts(lv).toString(), texts(lv).contains("薯片 70g, " + string(R.string.adapter_prefix_return) + " 3"));
		openDetail(tab.getCurrentActivity(), lv, reports(lv).get(0), ReturnsDetailActivity.class, "过期");
	}
}
