package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.addressbooks.AdbTestBase;
import com.garbenor.waiqing.ui.workreport.daily.DailyActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyDetailTabActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyItem;
import com.garbenor.waiqing.ui.workreport.daily.DailyTabActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A leader sets whose daily reports he follows, sees who has not handed in and reminds him. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AdbTestBase {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@After
	public void destroyScreens() {
		new WorkReportScreens() {
		}.destroyScreens();
	}

	static View tip(WorkReportActivity look) {
		return field(look, "mViewSetupTip");
	}

	/** Opens the daily reports as zhang (a leader) and follows li through the setup screen. */
	static WorkReportActivity followLi() throws Exception {
		final DailyTabActivity tab = WorkReportScreens.openFunction(USER, "35", DailyTabActivity.class);
		waitFor(() -> tab.getCurrentActivity() instanceof WorkReportActivity);
		final WorkReportActivity look = (WorkReportActivity) tab.getCurrentActivity();
		// nobody is followed yet: the setup tip covers the list
		waitFor(() -> tip(look) != null && tip(look).getVisibility() == View.VISIBLE);
		click(tip(look).findViewById(R.id.btnSetup));
		ShadowActivity.IntentForResult launched = shadowOf(look).getNextStartedActivityForResult();
		final SetupWorkReportPeopleActivity setup = Robolectric.buildActivity(SetupWorkReportPeopleActivity.class,
				launched.intent).setup().get();
		waitFor(() -> level(setup, 0).contains("李业务"));
		checkInLevel(setup, 0, "李业务");
		click(setup.findViewById(R.id.btnOK));
		waitFor(() -> setup.isFinishing());
		assertEquals(string(R.string.clientmanage_set_success), latestToast());
		shadowOf(look).receiveResult(launched.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		waitFor(() -> level(look, 0).contains("李业务"));
		assertEquals(View.GONE, tip(look).getVisibility());
		return look;
	}

	@Test
	public void setupAndRemind() throws Exception {
		WorkReportActivity look = followLi();
		// li has not handed in today's report
		ListView lv = levelInfo(look, 0).mListView;
		View row = lv.getAdapter().getView(position(lv, "李业务"), null, lv);
		click(row.findViewById(R.id.viewInfo));
		assertTrue(WorkReportScreens.dialogMessage(), WorkReportScreens.dialogMessage().contains("李业务"));
		WorkReportScreens.confirm();
		waitFor(() -> string(R.string.task_remind_success).equals(latestToast()));
	}

	/** The leader reads li's reports and comments; li finds the comment among his new ones. */
	@Test
	public void subordinateReportsAndNewComments() throws Exception {
		WorkReportActivity look = followLi();
		tapInLevel(look, 0, "李业务");
		final DailyDetailTabActivity pages = WorkReportScreens.build(DailyDetailTabActivity.class,
				shadowOf(look).getNextStartedActivity());
		waitFor(() -> pages.getCurrentActivity() instanceof DailyActivity
				&& WorkReportScreens.items(WorkReportScreens.listView(pages.getCurrentActivity()), DailyItem.class).size() == 1);
		final DailyActivity list = (DailyActivity) pages.getCurrentActivity();
		ListView lv = WorkReportScreens.listView(list);
		final DailyItem report = WorkReportScreens.items(lv, DailyItem.class).get(0);
		assertEquals("4002", report.getId());
		click(WorkReportScreens.rowOf(lv, report).findViewById(R.id.tvComment));
		((EditText) list.findViewById(R.id.etTalk)).setText("华联的订单要跟紧");
		click(list.findViewById(R.id.btnSend));
		waitFor(() -> report.comm_num == 1);

		// li signs in and opens the latest comments
		final DailyTabActivity tab = WorkReportScreens.openFunction("li", "35", DailyTabActivity.class);
		WorkReportScreens.tap(tab, string(R.string.latest_comments));
		final NewMessageActivity news = WorkReportScreens.next(tab, NewMessageActivity.class);
		waitFor(() -> WorkReportScreens.texts(news.getWindow().getDecorView()).contains("华联的订单要跟紧"));
	}
}
