package com.garbenor.waiqing.ui.report.display;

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

/** Display reports (function 22) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static DisplayActivity openDisplays() throws Exception {
		Intent intent = openFunction("22");
		assertEquals(DisplayTabActivity.class.getName(), intent.getComponent().getClassName());
		final DisplayTabActivity tab = Robolectric.buildActivity(DisplayTabActivity.class, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof DisplayActivity
				&& items(listView(tab.getCurrentActivity()), Display.class).size() == 2);
		return (DisplayActivity) tab.getCurrentActivity();
	}

	@Test
	public void filedReportHeadsTheList() throws Exception {
		final DisplayActivity list = openDisplays();
		locateAtPlace();
		showRow(listView(list), 0);
		tap(list, string(R.string.add));
		shadowOf(list).getNextStartedActivityForResult();
		final DisplayFillActivity fill = Robolectric.buildActivity(DisplayFillActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		pickClient(fill, "华联超市");
		workRow(fill, string(R.string.report_display_fee), EditActivity.class, e -> typeAndBack(e, "300"));
		workRow(fill, string(R.string.report_display_area), EditActivity.class, e -> typeAndBack(e, "2平方米"));
		workRow(fill, string(R.string.remark), EditActivity.class, e -> typeAndBack(e, "堆头"));
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		final ListView lv = listView(list);
		waitFor(() -> items(lv, Display.class).size() == 3);
		Display added = items(lv, Display.class).get(0);
		assertEquals("300", added.cost);
		assertEquals("2平方米", added.area);
		List<String> row = rowTexts(lv, added);
		assertTrue(row.toString(), row.contains("华联超市  "));
		assertTrue(row.toString(), row.contains("张经理"));
	}
	@Test
	public void detailAndDelete() throws Exception {
		final DisplayActivity list = openDisplays();
		final ListView lv = listView(list);
		tapItem(lv, items(lv, Display.class).get(1));
		final DisplayDetailActivity detail = Robolectric.buildActivity(DisplayDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(detail)).contains("收银台旁"));
		List<String> shown = listTexts(listView(detail));
		assertTrue(shown.toString(), shown.contains("500") && shown.contains("3平方米"));
		tap(detail, string(R.string.delete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> items(lv, Display.class).size() == 1);
	}
}
