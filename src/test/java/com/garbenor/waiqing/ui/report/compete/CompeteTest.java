package com.garbenor.waiqing.ui.report.compete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.garbenor.waiqing.ui.report.order.ReportScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Competitor reports (function 23) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompeteTest extends ReportScreens {

	@Test
	public void listShowsTheReports() throws Exception {
		Intent intent = openFunction("23");
		assertEquals(CompeteTabActivity.class.getName(), intent.getComponent().getClassName());
		final CompeteTabActivity tab = Robolectric.buildActivity(CompeteTabActivity.class, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof CompeteActivity
				&& items(listView(tab.getCurrentActivity()), Compete.class).size() > 0);
		ListView lv = listView(tab.getCurrentActivity());
		List<String> row = rowTexts(lv, items(lv, Compete.class).get(0));
		assertTrue(row.toString(), row.contains("竞品降价促销"));
		assertTrue(row.toString(), row.contains("李业务"));
	}
}
