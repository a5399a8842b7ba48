package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The goods picker of a report: search by name, a goods' detail with its facts and price, and the recent goods. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest extends ReportScreens {

	@Test
	public void searchedGoodsOpensItsDetail() throws Exception {
		SaleTabActivity tab = openFunction("14", SaleTabActivity.class);
		SaleFillActivity fill = openFill(tab.getCurrentActivity(), SaleFillActivity.class);
		tap(fill, string(R.string.report_add_goods));
		final GoodsActivity picker = Robolectric.buildActivity(GoodsActivity.class,
				shadowOf(fill).getNextStartedActivityForResult().intent).setup().get();
		((EditText) picker.findViewById(R.id.etSearch)).setText("水");
		click(picker.findViewById(R.id.btnSearch));
		final ListView results = (ListView) picker.findViewById(R.id.lvSearch);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
		assertEquals(1, results.getAdapter().getCount());
		int pos = position(results, "矿泉水");
		results.performItemClick(results.getAdapter().getView(pos, null, results), pos, 0);
		idle();

		Intent shown0 = shadowOf(picker).getNextStartedActivity();
		assertEquals("602", shown0.getStringExtra("id"));
		final GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, shown0).setup().get();
		final ListView lv = listView(detail);
		waitFor(() -> lv.getAdapter().getCount() > 1);
		List<String> shown = allTexts(detail);
		assertTrue(shown.toString(), shown.contains("零售价"));
		assertTrue(shown.toString(), shown.contains(string(R.string.goods_detail)));
		assertTrue(shown.toString(), shown.contains("550ml"));
		assertTrue(shown.toString(), shown.contains("6901000000602"));
	}

	@Test
	public void pickedGoodsAreListedAsRecentOnTheNextVisit() throws Exception {
		SaleTabActivity tab = openFunction("14", SaleTabActivity.class);
		SaleFillActivity fill = openFill(tab.getCurrentActivity(), SaleFillActivity.class);
		pickClient(fill, "华联超市");
		pickGoods(fill, "饮料", "橙汁");
		// the picker saves its picks in an AsyncTask: wait until the serial executor has run it
		java.util.concurrent.FutureTask<Void> saved = new java.util.concurrent.FutureTask<Void>(() -> null);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(saved);
		saved.get(15, java.util.concurrent.TimeUnit.SECONDS);
		tap(fill, string(R.string.report_add_goods));
		final GoodsActivity picker = Robolectric.buildActivity(GoodsActivity.class,
				shadowOf(fill).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> levelNames(picker, 0).contains("饮料"));
		// the recent goods row heads the root level (id -1, named by its adapter)
		ListView root = level(picker, 0).mListView;
		int pos = 0;
		while (!(root.getAdapter().getItem(pos) instanceof Goods) || !"-1".equals(((Goods) root.getAdapter().getItem(pos)).getId())) {
			++pos;
		}
		root.performItemClick(root.getAdapter().getView(pos, null, root), pos, root.getAdapter().getItemId(pos));
		idle();
		waitFor(() -> levelNames(picker, 1).size() > 0);
		assertEquals(1, levelNames(picker, 1).size());
		assertTrue(levelNames(picker, 1).toString(), levelNames(picker, 1).get(0).startsWith("橙汁"));
	}
}
