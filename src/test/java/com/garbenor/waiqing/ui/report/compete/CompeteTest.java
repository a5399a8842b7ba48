package com.garbenor.waiqing.ui.report.compete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.report.order.ReportScreens;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Competitor reports (function 23) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompeteTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static CompeteTabActivity openCompetes() throws Exception {
		Intent intent = openFunction("23");
		assertEquals(CompeteTabActivity.class.getName(), intent.getComponent().getClassName());
		final CompeteTabActivity tab = Robolectric.buildActivity(CompeteTabActivity.class, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof CompeteActivity
				&& items(listView(tab.getCurrentActivity()), Compete.class).size() == 2);
		return tab;
	}

	@Test
	public void listShowsTheReports() throws Exception {
		CompeteTabActivity tab = openCompetes();
		ListView lv = listView(tab.getCurrentActivity());
		List<String> row = rowTexts(lv, items(lv, Compete.class).get(0));
		assertTrue(row.toString(), row.contains("竞品降价促销"));
		assertTrue(row.toString(), row.contains("李业务"));
	}

	@Test
	public void filedReportHeadsTheList() throws Exception {
		CompeteTabActivity tab = openCompetes();
		final CompeteActivity list = (CompeteActivity) tab.getCurrentActivity();
		locateAtPlace();
		showRow(listView(list), 0);
		tap(list, string(R.string.add));
		shadowOf(list).getNextStartedActivityForResult();
		final CompeteFillActivity fill = Robolectric.buildActivity(CompeteFillActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		pickClient(fill, "华联超市");
		workRow(fill, string(R.string.report_compete_brand), EditActivity.class, e -> typeAndBack(e, "百事"));
		workRow(fill, string(R.string.remark), EditActivity.class, e -> typeAndBack(e, "买二送一"));
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		final ListView lv = listView(list);
		waitFor(() -> items(lv, Compete.class).size() == 3);
		List<String> row = rowTexts(lv, items(lv, Compete.class).get(0));
		assertTrue(row.toString(), row.contains("百事,买二送一"));
		assertTrue(row.toString(), row.contains("张经理"));
	}
	@Test
	public void detailAndDelete() throws Exception {
		CompeteTabActivity tab = openCompetes();
		final CompeteActivity list = (CompeteActivity) tab.getCurrentActivity();
		final ListView lv = listView(list);
		tapItem(lv, items(lv, Compete.class).get(1));
		final CompeteDetailActivity detail = Robolectric.buildActivity(CompeteDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(detail)).contains("康师傅"));
		assertTrue(listTexts(listView(detail)).contains("买一送一"));
		tap(detail, string(R.string.delete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> items(lv, Compete.class).size() == 1);
	}
}
