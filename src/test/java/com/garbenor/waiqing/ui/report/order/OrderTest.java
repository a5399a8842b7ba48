package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
