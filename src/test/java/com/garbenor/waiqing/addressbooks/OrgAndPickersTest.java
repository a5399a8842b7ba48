package com.garbenor.waiqing.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.UserDetailActivity;
import com.garbenor.waiqing.activity.choose.ChooseFromOrgActivity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndWeekFindActivity;
import com.garbenor.waiqing.activity.choose.LeaderActivity;
import com.garbenor.waiqing.activity.choose.OneYearRangeChooseStartAndEndDateFindActivity;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.ui.IdsChooseUserFilter;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/** The organisation tree of the address book, and the pickers that other screens open for a result. */
@RunWith(RobolectricTestRunner.class)
public class OrgAndPickersTest extends AdbTestBase {

	@Test
	public void orgTreeLevelByLevelWithSearch() throws Exception {
		WQAddressBooksActivity group = openAddressBooks();
		final InternalAddressBooksActivity internal = (InternalAddressBooksActivity) group.getActivity(0);
		waitFor(() -> internal.mAdbAdapter.getCount() > 0);
		tapRow(internal.getListView(), o -> o instanceof InternalAddressBooksActivity.Plugin
				&& ((InternalAddressBooksActivity.Plugin) o).name.equals(string(R.string.company_org)));
		final OrgActivity org = startNext(OrgActivity.class);
		waitFor(() -> level(org, 0).size() > 0);
		tapInLevel(org, 0, "销售部");
		waitFor(() -> levelCount(org) == 2 && level(org, 1).size() > 0);
		assertEquals(Arrays.asList("华北区", "钱经理"), level(org, 1));
		slide();
		tapInLevel(org, 1, "华北区");
		waitFor(() -> levelCount(org) == 3 && level(org, 2).size() > 0);
		assertEquals(Arrays.asList("赵北"), level(org, 2));
		// back closes the last level only
		slide();
		org.onBackPressed();
		slide();
		waitFor(() -> levelCount(org) == 2);
		assertEquals(Arrays.asList("华北区", "钱经理"), level(org, 1));

		// search by name; a tap on a person opens the card
		((EditText) org.findViewById(R.id.etSearch)).setText("王");
		click(org.findViewById(R.id.btnSearch));
		final android.widget.ListView results = (android.widget.ListView) org.findViewById(R.id.lvSearch);
		waitFor(() -> names(results).size() > 0);
		assertEquals(Arrays.asList("王工"), names(results));
		drainStarted();
		tapRow(results, "王工");
		assertEquals("103", startNext(UserDetailActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void pickPeopleAndSubordinatesForTheCaller() throws Exception {
		openAddressBooks();
		Activity caller = sMain.getLocalActivityManager().getActivity("home");

		// several people from the organisation; the filter keeps 李业务 from being chosen
		Intent i = new Intent(caller, ChooseFromOrgActivity.class);
		i.putExtra("choose_user_filter", new IdsChooseUserFilter().addFilterId("102"));
		caller.startActivityForResult(i, 1);
		final ChooseFromOrgActivity choose = startNext(ChooseFromOrgActivity.class);
		waitFor(() -> level(choose, 0).size() > 0);
		tapInLevel(choose, 0, "李业务");
		tapInLevel(choose, 0, "张经理");
		tapInLevel(choose, 0, "技术部");
		waitFor(() -> levelCount(choose) == 2 && level(choose, 1).size() > 0);
		tapInLevel(choose, 1, "孙助理");
		click(choose.findViewById(R.id.btnOK));
		FindActivity.FindResult fr = result(choose);
		assertEquals(Arrays.asList("101", "106"), sorted(fr.getId()));

		// one subordinate: only the people who report to the user are offered
		caller.startActivityForResult(new Intent(caller, SubordinateActivity.class), 2);
		final SubordinateActivity sub = startNext(SubordinateActivity.class);
		waitFor(() -> level(sub, 0).size() > 0);
		assertEquals(Arrays.asList("销售部", "技术部", "李业务"), level(sub, 0));
		tapInLevel(sub, 0, "技术部");
		waitFor(() -> levelCount(sub) == 2 && level(sub, 1).size() > 0);
		assertEquals(Arrays.asList("王工"), level(sub, 1));
		((EditText) sub.findViewById(R.id.etSearch)).setText("赵");
		click(sub.findViewById(R.id.btnSearch));
		final android.widget.ListView results = (android.widget.ListView) sub.findViewById(R.id.lvSearch);
		waitFor(() -> names(results).size() > 0);
		tapRow(results, "赵北");
		tapInLevel(sub, 1, "王工");
		click(sub.findViewById(R.id.btnOK));
		assertEquals(Arrays.asList("103", "104"), sorted(result(sub).getId()));
	}

	@Test
	public void pickLeaderAsAMember() throws Exception {
		startApp();
		final Activity login = login(COMPANY, "li", PASSWORD);
		waitFor(() -> login.isFinishing());
		drainStarted();
		Activity caller = org.robolectric.Robolectric.buildActivity(com.garbenor.waiqing.activity.main.MainActivity.class).setup().get();
		caller.startActivityForResult(new Intent(caller, LeaderActivity.class), 3);
		final LeaderActivity leader = startNext(LeaderActivity.class);
		waitFor(() -> level(leader, 0).size() > 0);
		assertEquals(Arrays.asList("张经理"), level(leader, 0));
		tapInLevel(leader, 0, "张经理");
		FindActivity.FindResult fr = result(leader);
		assertEquals("101", fr.getId());
		assertEquals("张经理", fr.showString);
	}

	@Test
	public void pickWeekAndDateRanges() throws Exception {
		openAddressBooks();
		Activity caller = sMain.getLocalActivityManager().getActivity("home");

		// a week range: a picked start day snaps to its Monday, the end to a Sunday
		caller.startActivityForResult(new Intent(caller, ChooseStartAndEndWeekFindActivity.class), 4);
		ChooseStartAndEndWeekFindActivity week = startNext(ChooseStartAndEndWeekFindActivity.class);
		pickDate(week, 0, 2024, Calendar.MAY, 15);
		week.getBaseScreen().getViewTitleRight().performClick();
		FindActivity.FindResult fr = result(week);
		Calendar monday = Calendar.getInstance();
		monday.clear();
		monday.set(2024, Calendar.MAY, 13);
		assertEquals(monday.getTimeInMillis() / 1000, fr.start_time);
		Calendar afterEnd = Calendar.getInstance();
		afterEnd.setTimeInMillis((fr.end_time + 1) * 1000);
		assertEquals(Calendar.MONDAY, afterEnd.get(Calendar.DAY_OF_WEEK));

		// a date range of more than a year is refused with the code's message
		Intent ri = new Intent(caller, OneYearRangeChooseStartAndEndDateFindActivity.class);
		ri.putExtra("data", new FindActivity.FindResult("", 1672531200L, 1709251200L, null));
		caller.startActivityForResult(ri, 5);
		OneYearRangeChooseStartAndEndDateFindActivity range = startNext(OneYearRangeChooseStartAndEndDateFindActivity.class);
		range.getBaseScreen().getViewTitleRight().performClick();
		assertEquals(string(R.string.choose_date_over_one_year), latestToast());
		// and an end before the start with its own
		pickDate(range, 0, 2099, Calendar.MARCH, 1);
		range.getBaseScreen().getViewTitleRight().performClick();
		assertEquals(string(R.string.choose_date_end_before_start), latestToast());
		assertTrue(!range.isFinishing());
	}

	/** Taps the start (0) or end (1) row and sets the date in the picker that opens. */
	private static void pickDate(Activity a, int row, int year, int month, int day) {
		click((android.view.View) field(a, row == 0 ? "mTextViewStart" : "mTextViewEnd"));
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitIdle();
	}

	/** Lets a column finish sliding in or out (a tap is ignored while it moves). */
	private static void slide() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private static FindActivity.FindResult result(Activity picker) {
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return (FindActivity.FindResult) shadowOf(picker).getResultIntent().getSerializableExtra("result");
	}

	private static java.util.List<String> sorted(String ids) {
		java.util.List<String> list = new java.util.ArrayList<String>(Arrays.asList(ids.split(",")));
		java.util.Collections.sort(list);
		return list;
	}
}
