package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import com.garbenor.waiqing.ui.workreport.daily.DailyActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyItem;
import com.garbenor.waiqing.ui.workreport.daily.DailyDraft;

import com.garbenor.waiqing.ui.workreport.daily.DailyFillActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Daily reports (function 35) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DailyTest extends WorkReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static DailyFillActivity openFill(DailyTabActivity tab) throws Exception {
		tap(tab, string(R.string.write) + string(R.string.daily));
		final DailyFillActivity fill = next(tab, DailyFillActivity.class);
		waitFor(() -> texts(fill.getWindow().getDecorView()).contains("已交报告"));
		return fill;
	}

	/** li writes a report without a plan: it heads his list, in the row that showed the older report's plan. */
	@Test
	public void writeDaily() throws Exception {
		DailyActivity list = openOwnList();
		DailyFillActivity fill = openFill((DailyTabActivity) list.getParent());
		assertEquals(string(R.string.write) + string(R.string.daily), fill.getTextViewTitle().getText().toString());
		fill.mSummaryHandler.getEditText().setText("拜访了两家新客户");
		fill.mNextPlanHandler.getEditText().setText("整理报价单");
		tap(fill, string(R.string.submit));
		confirm();
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		final ListView lv = listView(list);
		waitFor(() -> items(lv, DailyItem.class).size() == 2);
		List<String> row = rowTexts(lv, items(lv, DailyItem.class).get(0));
		assertTrue(row.toString(), row.contains("拜访了两家新客户"));
		assertFalse(row.toString(), row.contains(string(R.string.daily_curplan)));
		assertFalse(row.toString(), row.contains("拜访三家客户"));
	}

	/** li (no leader) gets his own list straight away; his report shows with its plans. */
	static DailyActivity openOwnList() throws Exception {
		final DailyTabActivity tab = openFunction("li", "35", DailyTabActivity.class);
		waitFor(() -> tab.getCurrentActivity() instanceof DailyActivity
				&& items(listView(tab.getCurrentActivity()), DailyItem.class).size() > 0);
		return (DailyActivity) tab.getCurrentActivity();
	}

	@Test
	public void listOwnReports() throws Exception {
		DailyActivity list = openOwnList();
		ListView lv = listView(list);
		List<DailyItem> reports = items(lv, DailyItem.class);
		assertEquals(1, reports.size());
		List<String> row = rowTexts(lv, reports.get(0));
		assertTrue(row.toString(), row.contains(reports.get(0).getNameDate()));
		assertTrue(row.toString(), row.contains("拜访了华联超市，下了两箱订单"));
		assertTrue(row.toString(), row.contains("回访华联超市"));
	}

	@Test
	public void commentAndDelete() throws Exception {
		final DailyActivity list = openOwnList();
		final ListView lv = listView(list);
		final DailyItem report = items(lv, DailyItem.class).get(0);
		click(rowOf(lv, report).findViewById(R.id.tvComment));
		((EditText) list.findViewById(R.id.etTalk)).setText("明天一起去");
		click(list.findViewById(R.id.btnSend));
		waitFor(() -> report.comm_num == 1);
		// the count opens the comments
		click(rowOf(lv, report).findViewById(R.id.tvCommentNum));
		assertTrue(rowTexts(lv, report).toString(), rowTexts(lv, report).toString().contains("明天一起去"));

		click(rowOf(lv, report).findViewById(R.id.tvDelete));
		confirm();
		waitFor(() -> report.comm_num == 0);
		assertFalse(rowTexts(lv, report).toString().contains("明天一起去"));
	}

	/** The summary is required: submit stays off until it is typed; the unsent report stays as a draft. */
	@Test
	public void draftKeepsUnsentReport() throws Exception {
		final DailyTabActivity tab = openFunction("li", "35", DailyTabActivity.class);
		final DailyFillActivity fill = openFill(tab);
		assertFalse(enabled(fill, string(R.string.submit)));
		fill.mSummaryHandler.getEditText().setText("还没写完");
		idle();
		assertTrue(enabled(fill, string(R.string.submit)));
		tap(fill, string(R.string.clientvisit_save_draft));
		confirm();
		waitFor(() -> fill.isFinishing());

		final DailyActivity list = (DailyActivity) tab.getCurrentActivity();
		waitFor(() -> items(listView(list), DailyDraft.class).size() == 1);
		DailyDraft draft = items(listView(list), DailyDraft.class).get(0);
		List<String> row = rowTexts(listView(list), draft);
		assertTrue(row.toString(), row.contains("还没写完"));
		assertTrue(row.toString(), row.toString().contains("[" + string(R.string.draft) + "]"));
	}

	static boolean enabled(android.app.Activity a, String text) {
		return clickable(viewWithText(a.getWindow().getDecorView(), text)).isEnabled();
	}
}
