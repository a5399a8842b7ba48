package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.List;

import com.garbenor.waiqing.ui.workreport.weekly.WeeklyActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyFillActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyItem;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weekly reports (36; monthly, 37, takes the same path): li writes one and finds it in his own list. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyMonthlyTest extends WorkReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Writes the report from the tab screen's title button; returns the own list once it shows one report. */
	static <L extends Activity> L write(android.app.ActivityGroup tab, int name, Class<? extends WorkReportFillActivity> fillClass,
			Class<L> listClass, Class<?> itemClass) throws Exception {
		tap(tab, string(R.string.write) + string(name));
		final WorkReportFillActivity fill = next(tab, fillClass);
		waitFor(() -> texts(fill.getWindow().getDecorView()).contains("已交报告"));
		fill.mSummaryHandler.getEditText().setText("完成了华东区的铺货");
		fill.mNextPlanHandler.getEditText().setText("开拓两家新经销商");
		tap(fill, string(R.string.submit));
		confirm();
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		final Activity list = tab.getCurrentActivity();
		waitFor(() -> listClass.isInstance(list) && items(listView(list), itemClass).size() == 1);
		return listClass.cast(list);
	}

	@Test
	public void writeWeekly() throws Exception {
		final WeeklyTabActivity tab = openFunction("li", "36", WeeklyTabActivity.class);
		waitFor(() -> tab.getCurrentActivity() instanceof WeeklyActivity);
		WeeklyActivity list = write(tab, R.string.weekly, WeeklyFillActivity.class,
				WeeklyActivity.class, WeeklyItem.class);
		ListView lv = listView(list);
		List<String> row = rowTexts(lv, items(lv, WeeklyItem.class).get(0));
		assertTrue(row.toString(), row.contains("完成了华东区的铺货"));
		assertTrue(row.toString(), row.contains("开拓两家新经销商"));
	}
}
