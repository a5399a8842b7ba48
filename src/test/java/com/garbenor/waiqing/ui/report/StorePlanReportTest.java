package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.report.sale.SaleActivity;
import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryDetailActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryFillActivity;
import com.garbenor.waiqing.ui.store.StorePlanTest;
import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storeplan.mine.StorePlanMineActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Store plans: a store report filed from a planned store shows in the store's work rows. */
@RunWith(RobolectricTestRunner.class)
public class StorePlanReportTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Opens the planned store 徐家汇店 and signs in about 476 m from it. */
	static StorePlanFillActivity signedInStore() throws Exception {
		final StorePlanMineActivity mine = Robolectric.buildActivity(StorePlanMineActivity.class,
				StorePlanTest.openPlan("li", "25")).setup().get();
		final ListView plan = listView(mine);
		waitFor(() -> plan.getAdapter().getCount() > 1 && rowWithText(plan, "徐家汇店") != null);
		View row = rowWithText(plan, "徐家汇店");
		plan.performItemClick(row, plan.getPositionForView(row), 0);
		final StorePlanFillActivity fill = Robolectric.buildActivity(StorePlanFillActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		final View lost = planField(fill, "mViewTitleRight");
		waitFor(() -> lost.getVisibility() == View.VISIBLE);

		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.1950);
		loc.setLongitude(121.4420);
		Bundle extras = new Bundle();
		extras.putString("desc", "上海市徐汇区虹桥路100号");
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		List<View> tops = new ArrayList<View>();
		collectById(fill.getWindow().getDecorView(), R.id.viewTopBg, tops);
		click(tops.get(0));
		ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		final StoreSignActivity sign = Robolectric.buildActivity(StoreSignActivity.class, launched.intent).setup().get();
		waitFor(() -> rowWithText(listView(sign), "476") != null);
		tap(sign, string(R.string.submit));
		answer(string(R.string.sumbit_success));
		shadowOf(fill).receiveResult(launched.intent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		idle();
		return fill;
	}

	@Test
	public void saleFromPlannedStoreShowsDone() throws Exception {
		StorePlanFillActivity fill = signedInStore();
		// the sale row opens the visit's sales, whose add row opens the form with the store as its client
		ListView flv = listView(fill);
		View saleRow = rowWithText(flv, string(R.string.report_sale));
		flv.performItemClick(saleRow, flv.getPositionForView(saleRow), 0);
		ShadowActivity.IntentForResult toSales = shadowOf(fill).getNextStartedActivityForResult();
		final SaleActivity sales = Robolectric.buildActivity(SaleActivity.class, toSales.intent).setup().get();
		waitFor(() -> rowWithText(listView(sales), string(R.string.add)) != null);
		final SaleFillActivity saleFill = openFill(sales, SaleFillActivity.class);
		assertTrue(allTexts(saleFill).contains("徐家汇店"));
		pickGoods(saleFill, "饮料", "橙汁");
		typeCount(saleFill, "橙汁", "12");
		tap(saleFill, string(R.string.submit));
		waitFor(() -> saleFill.isFinishing());

		// the store's sale row shows the amount (12 x 4.5), the mark of a filed module
		waitFor(() -> rowWithText(flv, "¥54.00") != null);
	}

	@Test
	public void summaryFromPlannedStoreShowsItsText() throws Exception {
		StorePlanFillActivity fill = signedInStore();
		final ListView flv = listView(fill);
		View row = rowWithText(flv, string(R.string.report_summary));
		flv.performItemClick(row, flv.getPositionForView(row), 0);
		SummaryFillActivity summary = Robolectric.buildActivity(SummaryFillActivity.class,
				shadowOf(fill).getNextStartedActivity()).setup().get();
		// an empty summary can't be sent
		assertFalse(submit(summary).isEnabled());
		ShadowActivity.IntentForResult launched = tapRow(summary, string(R.string.report_summary));
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, launched.intent).setup().get();
		((EditText) editor.findViewById(R.id.et)).setText("货架已补齐");
		editor.onBackPressed();
		shadowOf(summary).receiveResult(launched.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertTrue(submit(summary).isEnabled());
		click(submit(summary));
		waitFor(() -> summary.isFinishing());
		// the store's summary row shows the text, and opens the summary's detail
		waitFor(() -> rowWithText(flv, "货架已补齐") != null);
		row = rowWithText(flv, "货架已补齐");
		flv.performItemClick(row, flv.getPositionForView(row), 0);
		final SummaryDetailActivity detail = Robolectric.buildActivity(SummaryDetailActivity.class,
				shadowOf(fill).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("货架已补齐"));
	}

	/** The fill screen's submit button, laid out afresh. */
	static View submit(android.app.Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		return clickable(viewWithText(root, string(R.string.submit)));
	}

	/** Waits for the dialog with the message and taps its positive button. */
	static void answer(String message) throws Exception {
		waitFor(() -> dialog(message) != null);
		dialog(message).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static android.app.AlertDialog dialog(String message) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof android.app.AlertDialog && texts(d.getWindow().getDecorView()).contains(message)) {
				return (android.app.AlertDialog) d;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T planField(StorePlanBaseFillActivity a, String name) throws Exception {
		java.lang.reflect.Field f = StorePlanBaseFillActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(a);
	}
}
