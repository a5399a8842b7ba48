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

/** The goods picker of a report: search by name, and a goods' detail with its facts and price. */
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
}
