package com.garbenor.waiqing.ui.locus;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.ListView;

import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing.locate.Locating;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the abnormal tracks of zhang and his people, by day, and the find screen's type filter. */
@RunWith(RobolectricTestRunner.class)
public class LocusReportTest extends Locating {

	@Test
	public void abnormalTracksAreListedByDayAndFilteredByType() throws Exception {
		HomeCommonActivity home = signIn(USER);
		final LocusFunctionGroupActivity group = LocusTest.open(home, "39");
		final LocusReportTabActivity tab = (LocusReportTabActivity) group.getActivity(1);
		waitFor(() -> tab.getCurrentActivity() instanceof LocusReportActivity);
		final LocusReportActivity list = (LocusReportActivity) tab.getCurrentActivity();
		waitFor(() -> rows(list).size() == 5);
		// newest first, a date row before each day
		assertEquals("[2026-12-03, 张经理, 李业务, 2026-12-02, 李业务]", rows(list).toString());

		LocusTest.clickText(tab, string(R.string.find));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		LocusReportFindActivity find = (LocusReportFindActivity) group.getLocalActivityManager().getCurrentActivity();
		LocusTest.clickText(find, string(R.string.history_guiji_incomplete));
		group.onClosed();
		waitFor(() -> rows(list).size() == 2);
		assertEquals("[2026-12-02, 李业务]", rows(list).toString());
	}

	static List<String> rows(LocusReportActivity a) {
		List<String> out = new ArrayList<String>();
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); ++i) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof LocusReportActivity.LocusReport) {
				LocusReportActivity.LocusReport r = (LocusReportActivity.LocusReport) o;
				out.add(r.isTime ? r.showString : r.uname);
			}
		}
		return out;
	}
}
