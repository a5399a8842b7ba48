package com.garbenor.waiqing.ui.report.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.report.order.ReportScreens;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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
		final DisplayFillActivity fill = openFill(list);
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
	public void photoWithADisplayCode() throws Exception {
		final DisplayActivity list = openDisplays();
		final DisplayFillActivity fill = openFill(list);
		pickClient(fill, "华联超市");
		FillCodeActivity codes = fillCode(fill);
		// no code yet: OK is off
		assertEquals(false, clickable(viewWithText(codes.getWindow().getDecorView(), string(R.string.report_fill_code_ok))).isEnabled());
		((EditText) codes.findViewById(R.id.etCode)).setText(" CL-08 ");
		tap(codes, string(R.string.report_fill_code_ok));
		takePhoto(codes);
		assertEquals("CL-08", shadowOf(codes).getResultIntent().getStringExtra("code"));
		handBack(fill, codes);
		assertEquals(1, fill.getPhotoCount());
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		waitFor(() -> items(listView(list), Display.class).size() == 3);
		assertEquals(1, items(listView(list), Display.class).get(0).urls.size());
		// the code is kept: the next code screen lists it, and picking it fills the field
		FillCodeActivity again = fillCode(openFill(list));
		ListView lv = listView(again);
		assertEquals("CL-08", items(lv, Code.class).get(0).getId());
		tapItem(lv, items(lv, Code.class).get(0));
		assertEquals("CL-08", ((EditText) again.findViewById(R.id.etCode)).getText().toString());
	}

	static DisplayFillActivity openFill(DisplayActivity list) throws Exception {
		locateAtPlace();
		showRow(listView(list), 0);
		tap(list, string(R.string.add));
		shadowOf(list).getNextStartedActivityForResult();
		final DisplayFillActivity fill = Robolectric.buildActivity(DisplayFillActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listView(fill).getAdapter().getCount() > 5);
		return fill;
	}

	/** Taps the grid's last cell (add with a display code) and opens the code screen. */
	static FillCodeActivity fillCode(DisplayFillActivity fill) throws Exception {
		ListView lv = listView(fill);
		List<View> cells = new ArrayList<View>();
		for (int pos = 0; cells.isEmpty() && pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			collectById(lv, R.id.ivPic, cells);
		}
		click(clickable(cells.get(cells.size() - 1)));
		return Robolectric.buildActivity(FillCodeActivity.class, shadowOf(fill).peekNextStartedActivityForResult().intent)
				.setup().get();
	}

	static void handBack(android.app.Activity to, android.app.Activity from) {
		ShadowActivity.IntentForResult launched = shadowOf(to).getNextStartedActivityForResult();
		shadowOf(to).receiveResult(launched.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/** The camera app (a device) returns a picture in the file it was given. */
	static void takePhoto(android.app.Activity a) throws Exception {
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(a).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
		idle();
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
