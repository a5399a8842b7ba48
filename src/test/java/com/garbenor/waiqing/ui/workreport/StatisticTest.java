package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.ui.TableBaseActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyDetailTabActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyFillActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyTabActivity;
import com.garbenor.waiqing_dichan.R;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Who handed in the daily report, counted by the stand-in from the reports it holds. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest extends WorkReportScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	static BaseTableAdapter table(WorkReportStatisticActivity a) throws Exception {
		java.lang.reflect.Field f = TableBaseActivity.class.getDeclaredField("mAdapter");
		f.setAccessible(true);
		return (BaseTableAdapter) f.get(a);
	}

	/** The cell as the table draws it. */
	static View cell(WorkReportStatisticActivity a, int row, int column) throws Exception {
		return table(a).getView(row, column, null, (android.view.ViewGroup) a.findViewById(R.id.table));
	}

	static String text(WorkReportStatisticActivity a, int row, int column) throws Exception {
		return ((TextView) cell(a, row, column).findViewById(R.id.tv)).getText().toString();
	}

	@Test
	public void handedInAndNot() throws Exception {
		DailyTabActivity tab = openFunction(USER, "35", DailyTabActivity.class);
		// zhang hands in today's report
		final DailyFillActivity fill = DailyTest.openFill(tab);
		fill.mSummaryHandler.getEditText().setText("走访两家门店");
		tap(fill, string(R.string.submit));
		confirm();
		waitFor(() -> fill.isFinishing());

		tap(tab, WorkReportUtils.getStatisticTitle("35"));
		WorkReportStatisticTabActivity group = next(tab, WorkReportStatisticTabActivity.class);
		final WorkReportStatisticActivity stat = (WorkReportStatisticActivity) group.getCurrentActivity();
		waitFor(() -> table(stat) != null && table(stat).getRowCount() == 2);
		// the last seven days, today last
		int today = table(stat).getColumnCount() - 1;
		assertEquals(8, today + 1);
		assertEquals("张经理", text(stat, 0, -1));
		assertEquals("1", text(stat, 0, 0));
		assertEquals("李业务", text(stat, 1, -1));
		assertEquals("0", text(stat, 1, 0));

		// zhang's cell of today opens his report
		click(cell(stat, 0, today));
		Intent open = shadowOf(stat).getNextStartedActivity();
		assertEquals(DailyDetailTabActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("张经理", open.getStringExtra("name"));

		// this month also holds the seed reports (of December 1 and 2, 2026) when they fall in it
		java.util.Calendar seed = java.util.Calendar.getInstance();
		seed.setTimeInMillis(1796083200000L);
		int seeds = seed.get(java.util.Calendar.MONTH) == java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)
				&& seed.get(java.util.Calendar.YEAR) == java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) ? 1 : 0;
		tap(stat, string(R.string.choose_time));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		final String zhang = String.valueOf(1 + seeds);
		// a column a day of the month
		final int days = 1 + java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		waitFor(() -> table(stat).getColumnCount() == days && zhang.equals(text(stat, 0, 0)));
		assertEquals(String.valueOf(seeds), text(stat, 1, 0));
	}
}
