package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Orders (function 12) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static OrderActivity openOrders() throws Exception {
		Intent intent = openFunction("12");
		assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
		final OrderActivity list = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
		waitFor(() -> items(listView(list), OrderCfy.class).size() > 0);
		return list;
	}

	@Test
	public void listShowsTheOrders() throws Exception {
		OrderActivity list = openOrders();
		ListView lv = listView(list);
		OrderCfy first = items(lv, OrderCfy.class).get(0);
		List<String> row = rowTexts(lv, first);
		assertTrue(row.toString(), row.contains("联华超市"));
		assertTrue(row.toString(), row.toString().contains("李业务"));
	}

	@Test
	public void goodsNeedAClientFirst() throws Exception {
		OrderFillActivity fill = openFill(openOrders());
		click(clickable(viewWithText(rowWithText(listView(fill), string(R.string.fill)), string(R.string.fill))));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(texts(d.getWindow().getDecorView()).contains(string(R.string.dialog_choose_client)));
	}

	@Test
	public void detailShowsTheGoodsAndTotals() throws Exception {
		OrderActivity list = openOrders();
		ListView lv = listView(list);
		tapItem(lv, items(lv, OrderCfy.class).get(0));
		final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(detail)).contains("上海总仓"));
		List<String> texts = listTexts(listView(detail));
		assertTrue(texts.toString(), texts.contains("数量 3  单价 ￥48.00  金额 ￥144.00"));
		assertTrue(texts.toString(), texts.contains("共 3 件，合计 ￥144.00"));
		assertTrue(texts.toString(), texts.contains("王店长,13800000001,上海市黄浦区南京东路1号"));
		assertTrue(texts.toString(), texts.contains(string(R.string.approval_wait_approval)));
	}

	@Test
	public void placedOrderHeadsTheListAndIsEditedAndDeleted() throws Exception {
		final OrderActivity list = openOrders();
		final OrderFillActivity fill = openFill(list);
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁", "矿泉水");
		// the client's prices: the one in use is the unit price
		waitFor(() -> texts(fill.getWindow().getDecorView()).contains("标准价:4.50"));
		typeCount(fill, "橙汁", "10");
		typeCount(fill, "矿泉水", "2");
		// a typed unit price for the juice
		workRow(fill, "标准价:4.50", SelectSinglePriceActivity.class, a -> {
			((android.widget.EditText) a.findViewById(R.id.etPrice)).setText("4");
			tap(a, string(R.string.ok));
		});
		workRow(fill, string(R.string.report_order_storehouse), SelectStorehouseActivity.class, a -> {
			waitFor(() -> rowWithText(listView(a), "浦东分仓") != null);
			tapRow(a, "浦东分仓");
		});
		workRow(fill, string(R.string.report_order_receipt_info), ConsigneeFillActivity.class, a -> {
			workRow(a, string(R.string.report_order_receipt_people), com.garbenor.waiqing.editactivity.SingleLineEditActivity.class,
					e -> typeAndBack(e, "赵经理"));
			workRow(a, string(R.string.report_order_receipt_addr), com.garbenor.waiqing.editactivity.EditActivity.class,
					e -> typeAndBack(e, "上海市浦东新区1号"));
			a.onBackPressed();
		});
		List<String> shown = listTexts(listView(fill));
		assertTrue(shown.toString(), shown.contains("赵经理,上海市浦东新区1号"));
		// the totals: 10 x 4.00 + 2 x 2.00
		assertTrue(shown.toString(), shown.contains("￥44.00"));
		assertEquals(true, submitButton(fill).isEnabled());
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.report_fill_success), latestToast());
		pullDown(listView(list));
		waitFor(() -> items(listView(list), OrderCfy.class).size() == 3);
		List<String> row = rowTexts(listView(list), items(listView(list), OrderCfy.class).get(0));
		assertTrue(row.toString(), row.contains("华联超市"));
		assertTrue(row.toString(), row.contains("共 12 件，合计 ￥44.00，张经理"));

		// edit from the detail: 20 juices, the code computes the new total (20 x 4.00 + 2 x 2.00)
		OrderDetailActivity detail = openDetail(list);
		tap(detail, string(R.string.modify));
		final OrderFillActivity edit = Robolectric.buildActivity(OrderFillActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(edit)).contains("￥44.00"));
		typeCount(edit, "橙汁", "20");
		assertTrue(listTexts(listView(edit)).contains("￥84.00"));
		tap(edit, string(R.string.submit));
		waitFor(() -> edit.isFinishing());
		assertEquals(string(R.string.report_modify_success), latestToast());
		waitFor(() -> rowTexts(listView(list), items(listView(list), OrderCfy.class).get(0))
				.contains("共 22 件，合计 ￥84.00，张经理"));

		// delete from the detail, after the confirmation: only the seed orders are left
		final OrderDetailActivity again = openDetail(list);
		tap(again, string(R.string.delete));
		click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> again.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> items(listView(list), OrderCfy.class).size() == 2);
		assertEquals("501", items(listView(list), OrderCfy.class).get(0).getId());
	}

	@Test
	public void editShowsTheOrdersClient() throws Exception {
		OrderActivity list = openOrders();
		// zhang's seed order for 华联超市
		tapItem(listView(list), items(listView(list), OrderCfy.class).get(1));
		final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(detail)).contains("共 34 件，合计 ￥93.00"));
		tap(detail, string(R.string.modify));
		final OrderFillActivity edit = Robolectric.buildActivity(OrderFillActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(edit)).contains("￥93.00"));
		assertTrue(listTexts(listView(edit)).toString(), listTexts(listView(edit)).contains("华联超市"));
	}

	/** Opens the list's first order. */
	static OrderDetailActivity openDetail(OrderActivity list) throws Exception {
		tapItem(listView(list), items(listView(list), OrderCfy.class).get(0));
		final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listTexts(listView(detail)).contains("浦东分仓"));
		return detail;
	}

	@Test
	public void zeroCountShowsTheCodesMessage() throws Exception {
		final OrderFillActivity fill = openFill(openOrders());
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁");
		waitFor(() -> texts(fill.getWindow().getDecorView()).contains("标准价:4.50"));
		// the goods' count is still 0
		assertEquals(true, submitButton(fill).isEnabled());
		tap(fill, string(R.string.submit));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(texts(d.getWindow().getDecorView()).toString(),
				texts(d.getWindow().getDecorView()).contains(string(R.string.dialog_num_zero_msg)));
		assertEquals(false, fill.isFinishing());
	}

	/** The fill screen's submit button, laid out afresh. */
	static android.view.View submitButton(OrderFillActivity fill) {
		android.view.View root = fill.getWindow().getDecorView();
		root.measure(android.view.View.MeasureSpec.makeMeasureSpec(root.getWidth(), android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(root.getHeight(), android.view.View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		return clickable(viewWithText(root, string(R.string.submit)));
	}

	static OrderFillActivity openFill(OrderActivity list) throws Exception {
		locateAtPlace();
		tap(list, string(R.string.report_order_fill));
		// started for a result: take it from both queues, so later picks get their own screens
		shadowOf(list).getNextStartedActivity();
		final OrderFillActivity fill = Robolectric.buildActivity(OrderFillActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> listView(fill).getAdapter().getCount() > 5);
		return fill;
	}
}
