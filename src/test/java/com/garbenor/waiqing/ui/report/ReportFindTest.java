package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A report list's filter: the client picked in the find screen leaves that client's reports only. */
@RunWith(RobolectricTestRunner.class)
public class ReportFindTest extends ReportScreens {

	@Test
	public void findByClientKeepsThatClientsReports() throws Exception {
		final SaleTabActivity tab = openFunction("14", SaleTabActivity.class);
		final ListView lv = listView(tab.getCurrentActivity());
		waitFor(() -> reports(lv).size() == 2);
		tap(tab, string(R.string.find));
		Activity find = findScreen(tab);
		ListView options = listView(find);
		String byClient = string(R.string.report_find_by_name);
		for (int pos = 0; pos < options.getAdapter().getCount(); ++pos) {
			Object item = options.getAdapter().getItem(pos);
			if (item instanceof InfoItemAdapter.InfoItem && byClient.equals(((InfoItemAdapter.InfoItem) item).getId())) {
				showRow(options, pos);
				options.performItemClick(options.getChildAt(pos - options.getFirstVisiblePosition()), pos, 0);
				break;
			}
		}
		idle();
		ShadowActivity.IntentForResult launched = shadowOf(find).getNextStartedActivityForResult();
		if (launched == null) {
			launched = shadowOf(tab).getNextStartedActivityForResult();
		}
		CompanyActivity clients = Robolectric.buildActivity(CompanyActivity.class, launched.intent).setup().get();
		final ListView cl = listView(clients);
		waitFor(() -> rowWithText(cl, "永辉超市") != null);
		View row = rowWithText(cl, "永辉超市");
		cl.performItemClick(row, cl.getPositionForView(row), 0);
		shadowOf(find).receiveResult(launched.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		idle();
		// closing the menu applies the conditions
		tab.getSlidingMenu().showContent();
		waitFor(() -> reports(lv).size() == 1);
		assertEquals("永辉超市", reports(lv).get(0).name);
	}

	static Activity findScreen(SaleTabActivity tab) throws Exception {
		java.lang.reflect.Field f = PerspectiveTab2Activity.class.getDeclaredField("mLastFindActivityId");
		f.setAccessible(true);
		return tab.getLocalActivityManager().getActivity((String) f.get(tab));
	}
}
