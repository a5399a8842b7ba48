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

	static OrderFillActivity openFill(OrderActivity list) throws Exception {
		tap(list, string(R.string.report_order_fill));
		final OrderFillActivity fill = Robolectric.buildActivity(OrderFillActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> listView(fill).getAdapter().getCount() > 5);
		return fill;
	}
}
