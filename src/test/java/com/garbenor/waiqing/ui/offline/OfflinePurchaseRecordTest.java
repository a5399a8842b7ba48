package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 4: purchase records of chosen clients are downloaded and shown from the stored data. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePurchaseRecordTest extends OfflineScreens {

	@Test
	public void chosenClientsRecordsShownOffline() throws Exception {
		final OfflineActivity data = openFunction("32", OfflineActivity.class);
		// no client is chosen: the record row opens the client picker
		click(data.findViewById(R.id.btRecord));
		ShadowActivity.IntentForResult launched = shadowOf(data).getNextStartedActivityForResult();
		final ChooseOfflinePurchaseClientActivity choose = Robolectric.buildActivity(
				ChooseOfflinePurchaseClientActivity.class, launched.intent).setup().get();
		final ListView clients = listView(choose);
		waitFor(() -> rowWithText(clients, "华联超市") != null);
		View row = rowWithText(clients, "华联超市");
		clients.performItemClick(row, clients.getPositionForView(row), 0);
		idle();
		click(choose.findViewById(R.id.btnOK));
		assertTrue(choose.isFinishing());

		// back on the offline screen: the records of the one client are downloaded
		sScreen.pause().resume();
		String isNew = data.getString(R.string.offline_isnew);
		waitFor(() -> isNew.equals(text(data, R.id.tvRecord)));
		assertEquals(data.getString(R.string.offline_client_count, 1), text(data, R.id.tvRecordNumber));

		// the manage button lists the chosen client with its stored records
		click(data.findViewById(R.id.btManage));
		Intent intent = shadowOf(data).getNextStartedActivity();
		final LookOfflineClientPurchaseRecordActivity look = Robolectric.buildActivity(
				LookOfflineClientPurchaseRecordActivity.class, intent).setup().get();
		final ListView lv = listView(look);
		waitFor(() -> rowWithText(lv, "华联超市") != null);
		assertTrue(rowWithText(lv, look.getString(R.string.client_stock_num, 2)) != null);
		assertTrue(rowWithText(lv, look.getString(R.string.offline_clientpurchase_tip, 1)) != null);

		// the offline order list's purchase records: the client's goods as its orders give them
		OfflineFunctionActivity functions = com.garbenor.waiqing.ui.report.OfflineSaleTest.openOffline(sMain, "31",
				OfflineFunctionActivity.class);
		row = rowWithText(listView(functions), WQApplication.getFunctionInfo("12").mName + data.getString(R.string.offline_with_brackets));
		listView(functions).performItemClick(row, listView(functions).getPositionForView(row), 0);
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class, shadowOf(functions).getNextStartedActivity()).setup().get();
		click(orders.findViewById(R.id.btnRight));
		final ClientPurchaseRecordsActivity records = Robolectric.buildActivity(ClientPurchaseRecordsActivity.class,
				shadowOf(orders).getNextStartedActivity()).setup().get();
		waitFor(() -> rowWithText(listView(records), "华联超市") != null);
		row = rowWithText(listView(records), "华联超市");
		listView(records).performItemClick(row, listView(records).getPositionForView(row), 0);
		final GoodsPurchaseRecordsActivity goods = Robolectric.buildActivity(GoodsPurchaseRecordsActivity.class,
				shadowOf(records).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(goods.getWindow().getDecorView()).contains("矿泉水 550ml"));
		assertTrue(texts(goods.getWindow().getDecorView()).toString(), texts(goods.getWindow().getDecorView()).containsAll(
				java.util.Arrays.asList("单价￥ 2.00", "数量 24.0")));
	}
}
