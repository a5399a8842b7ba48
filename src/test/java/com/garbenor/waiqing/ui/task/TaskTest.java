package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Tasks (function 21) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest extends TaskScreens {

	/** Each test starts from the seed tasks. */
	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void assignedTaskHeadsTheList() throws Exception {
		TaskTabActivity tab = openTasks();
		showRow(listView(list(tab)), 0);
		tap(list(tab), string(R.string.task_add));
		final TaskFillActivity fill = Robolectric.buildActivity(TaskFillActivity.class,
				shadowOf(list(tab)).getNextStartedActivity()).setup().get();
		// the content, the deadline and a worker are required
		typeRow(fill, R.string.task_describe, "盘点华北区库存");
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 3);
		pickDateTime(fill, R.string.task_last_date, when);
		assertFalse(submitEnabled(fill));
		// a department: zhang's people in it (王工, of the organisation, no account)
		pickWorkers(fill, "技术部");
		assertTrue(submitEnabled(fill));
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_fill_success), latestToast());

		waitFor(() -> "盘点华北区库存".equals(tasks(list(tab)).get(0).content));
		TaskActivity.Task added = tasks(list(tab)).get(0);
		assertEquals("王工", added.uname);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(added.end_time * 1000);
		assertEquals(when.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
		List<String> row = rowTexts(listView(list(tab)), added);
		assertTrue(row.toString(), row.contains("王工"));
		assertTrue(row.toString(), row.contains(string(R.string.task_not_see)));
	}

	@Test
	public void findTasksAssignedToMe() throws Exception {
		TaskTabActivity tab = openTasks();
		assertEquals(2, tasks(list(tab)).size());
		tap(tab, string(R.string.find));
		android.widget.ListView options = listView(findScreen(tab));
		android.view.View toMe = rowWithText(options, string(R.string.task_assigned_to_me));
		options.performItemClick(toMe, options.getPositionForView(toMe), 0);
		// closing the menu applies the conditions
		tab.getSlidingMenu().showContent();
		waitFor(() -> tasks(list(tab)).size() == 1);
		TaskActivity.Task t = tasks(list(tab)).get(0);
		assertEquals("提交本周客户拜访计划", t.content);
		List<String> row = rowTexts(listView(list(tab)), t);
		// zhang's own part is done; the row names the two workers
		assertTrue(row.toString(), row.contains(string(R.string.task_completed)));
		assertTrue(row.toString(), row.contains(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.task_people_number, "2")));
	}

	@Test
	public void assignerRemindsAndDeletes() throws Exception {
		TaskTabActivity tab = openTasks();
		final TaskActivity.Task t = tasks(list(tab)).get(1);
		assertEquals("1002", t.getId());
		tapItem(listView(list(tab)), t);
		final TaskDetailTabActivity detailTab = Robolectric.buildActivity(TaskDetailTabActivity.class,
				shadowOf(list(tab)).getNextStartedActivity()).setup().get();
		waitFor(() -> detailTab.getActivity(0) instanceof TaskDetailActivity);
		final TaskDetailActivity detail = (TaskDetailActivity) detailTab.getActivity(0);
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("提交本周客户拜访计划"));
		// li has not seen the task yet: the leader reminds him
		String notSeen = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.task_item_not_see, "李业务");
		View row = rowWithText(listView(detail), notSeen);
		click(row.findViewById(R.id.tvRemind));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> string(R.string.task_remind_success).equals(latestToast()));

		// delete after the confirmation: the task leaves the list
		tap(detail, string(R.string.delete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> tasks(list(tab)).size() == 1);
		assertEquals("1001", tasks(list(tab)).get(0).getId());
	}
}
