package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.report.summary.Summary;
import com.garbenor.waiqing.ui.report.summary.SummaryActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Store summaries (function 29): the list, a summary's detail, and deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest extends ReportScreens {

	@Test
	public void summaryDetailAndDelete() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		tap(main, "数据报表");
		tap(main, WQApplication.getFunctionInfo("29").mName);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final SummaryActivity list = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
		final ListView lv = listView(list);
		waitFor(() -> reports(lv).size() == 2);
		final Summary mine = (Summary) reports(lv).get(1);
		assertEquals("101", mine.uid);
		tapItem(lv, mine);
		final SummaryDetailActivity detail = Robolectric.buildActivity(SummaryDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("货架已整理，缺货两款"));
		List<String> shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("张经理"));

		tap(detail, string(R.string.delete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> reports(lv).size() == 1);
		assertEquals("永辉超市", reports(lv).get(0).name);
	}
}
