package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.waiqing.ui.workreport.daily.DailyFillActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Daily reports (function 35) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DailyTest extends WorkReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static DailyFillActivity openFill(DailyTabActivity tab) throws Exception {
		tap(tab, string(R.string.write) + string(R.string.daily));
		final DailyFillActivity fill = next(tab, DailyFillActivity.class);
		waitFor(() -> texts(fill.getWindow().getDecorView()).contains("已交报告"));
		return fill;
	}

	@Test
	public void writeDaily() throws Exception {
		DailyTabActivity tab = openFunction(USER, "35", DailyTabActivity.class);
		DailyFillActivity fill = openFill(tab);
		fill.mSummaryHandler.getEditText().setText("拜访了两家新客户");
		fill.mNextPlanHandler.getEditText().setText("整理报价单");
		tap(fill, string(R.string.submit));
		confirm();
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
	}
}
