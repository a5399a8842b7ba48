package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.CompanyPurchaseRecentSelectActivity;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Purchase records (the orders a client was sent), opened from the order list's right button. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRecordsTest extends ReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static ClientPurchaseRecordsActivity openClients(OrderActivity orders) throws Exception {
		click(orders.mBtnRight);
		ClientPurchaseRecordsActivity clients = Robolectric.buildActivity(ClientPurchaseRecordsActivity.class,
				shadowOf(orders).getNextStartedActivity()).setup().get();
		waitFor(() -> items(listView(clients), ClientPurchaseRecordsActivity.PurchaseRecord.class).size() > 0);
		return clients;
	}

	/** Taps the list row with the text; returns the screen it starts. */
	static android.content.Intent tapText(Activity a, String text) {
		View row = rowWithText(listView(a), text);
		listView(a).performItemClick(row, listView(a).getPositionForView(row), 0);
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static GoodsPurchaseRecordsActivity openGoods(Activity from, String text) throws Exception {
		return Robolectric.buildActivity(GoodsPurchaseRecordsActivity.class, tapText(from, text)).setup().get();
	}

	/** The records of a level as they show (their toString is the name). */
	static List<String> names(GoodsPurchaseRecordsActivity a, int level) {
		List<String> out = new java.util.ArrayList<String>();
		if (level(a, level) != null) {
			for (Object o : level(a, level).mAdapter.getAllItem()) {
				out.add(String.valueOf(o));
			}
		}
		return out;
	}

	static List<String> shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	@Test
	public void clientsRecordsShowItsGoods() throws Exception {
		ClientPurchaseRecordsActivity clients = openClients(OrderTest.openOrders());
		assertTrue(listTexts(listView(clients)).toString(), listTexts(listView(clients)).contains("库存：1"));
		final GoodsPurchaseRecordsActivity goods = openGoods(clients, "联华超市");
		waitFor(() -> shown(goods).contains("可乐500ml 箱"));
		assertTrue(shown(goods).toString(), shown(goods).contains("最近入库：2025-12-06"));
		assertTrue(shown(goods).toString(), shown(goods).contains("数量 3.0"));
		assertTrue(shown(goods).toString(), shown(goods).contains("历史共 1 种商品"));

		// a name that no client with records has
		((EditText) clients.findViewById(R.id.etSearch)).setText("永辉");
		click(clients.findViewById(R.id.btnSearch));
		waitFor(() -> shown(clients).contains(string(R.string.no_client_stock_record)));
	}

	@Test
	public void recentSelectReopensAClient() throws Exception {
		ClientPurchaseRecordsActivity clients = openClients(OrderTest.openOrders());
		openGoods(clients, "联华超市");
		CompanyPurchaseRecentSelectActivity recent = Robolectric.buildActivity(CompanyPurchaseRecentSelectActivity.class,
				tapText(clients, string(R.string.clientmanage_recentselect))).setup().get();
		assertTrue(listTexts(listView(recent)).contains("联华超市"));
		final GoodsPurchaseRecordsActivity goods = openGoods(recent, "联华超市");
		waitFor(() -> shown(goods).contains("可乐500ml 箱"));
	}

	@Test
	public void reorderFromARecord() throws Exception {
		final OrderActivity orders = OrderTest.openOrders();
		final GoodsPurchaseRecordsActivity goods = openGoods(openClients(orders), "联华超市");
		waitFor(() -> shown(goods).contains("可乐500ml 箱"));
		// the goods' button opens a one-goods order, whose count is saved on this screen
		tap(goods, string(R.string.ok));
		ShadowActivity.IntentForResult launched = shadowOf(goods).getNextStartedActivityForResult();
		final OrderFillActivity one = Robolectric.buildActivity(OrderFillActivity.class, launched.intent).setup().get();
		waitFor(() -> listView(one).getAdapter().getCount() > 5);
		typeCount(one, "可乐500ml", "5");
		tap(one, string(R.string.save));
		shadowOf(goods).receiveResult(launched.intent, shadowOf(one).getResultCode(), shadowOf(one).getResultIntent());
		idle();
		assertTrue(shown(goods).toString(), shown(goods).contains("数量 5.0"));
		// leaving with an unsent order asks first
		goods.onBackPressed();
		String ask = goods.getString(R.string.dialog_purchase_title, string(R.string.report_all_confirm));
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(ask));
		ShadowDialog.getLatestDialog().dismiss();

		// confirm all: the order is sent and heads the order list
		tap(goods, string(R.string.report_all_confirm));
		launched = shadowOf(goods).getNextStartedActivityForResult();
		final OrderFillActivity confirm = Robolectric.buildActivity(OrderFillActivity.class, launched.intent).setup().get();
		waitFor(() -> listView(confirm).getAdapter().getCount() > 5);
		tap(confirm, string(R.string.submit));
		waitFor(() -> confirm.isFinishing());
		shadowOf(goods).receiveResult(launched.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		idle();
		assertTrue(goods.isFinishing());
		pullDown(listView(orders));
		waitFor(() -> items(listView(orders), OrderCfy.class).size() == 3);
		List<String> row = rowTexts(listView(orders), items(listView(orders), OrderCfy.class).get(0));
		assertTrue(row.toString(), row.toString().contains("共 5 件"));
	}

	@Test
	public void placedOrderIsListedByTypeAndFound() throws Exception {
		final OrderActivity orders = OrderTest.openOrders();
		final OrderFillActivity fill = OrderTest.openFill(orders);
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁");
		typeCount(fill, "橙汁", "10");
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		final GoodsPurchaseRecordsActivity goods = openGoods(openClients(orders), "华联超市");
		waitFor(() -> shown(goods).contains("橙汁 500ml"));
		assertTrue(shown(goods).toString(), shown(goods).contains("数量 10.0"));

		// by type: the goods' type, then the goods in it
		tap(goods, string(R.string.goods_stock_by_type));
		waitFor(() -> names(goods, 0).contains("饮料"));
		ListView types = level(goods, 0).mListView;
		int pos = names(goods, 0).indexOf("饮料") + types.getHeaderViewsCount() + 1;
		types.performItemClick(types.getAdapter().getView(pos, null, types), pos, 0);
		waitFor(() -> names(goods, 1).contains("橙汁"));

		// search by name
		((EditText) goods.findViewById(R.id.etSearch)).setText("橙");
		click(goods.findViewById(R.id.btnSearch));
		final ListView results = (ListView) goods.findViewById(R.id.lvSearch);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
		assertTrue(String.valueOf(results.getAdapter().getItem(0)).equals("橙汁"));
	}
}
