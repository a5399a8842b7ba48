package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Task summaries: a worker writes one, the assigner comments on it. */
@RunWith(RobolectricTestRunner.class)
public class TaskSummaryTest extends TaskScreens {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Opens the task's detail screen from the list; returns it once its tabs are built. */
	static TaskDetailTabActivity openDetail(TaskTabActivity tab, String id) throws Exception {
		for (TaskActivity.Task t : tasks(list(tab))) {
			if (t.getId().equals(id)) {
				tapItem(listView(list(tab)), t);
			}
		}
		final TaskDetailTabActivity detail = Robolectric.buildActivity(TaskDetailTabActivity.class,
				shadowOf(list(tab)).getNextStartedActivity()).setup().get();
		waitFor(() -> detail.getActivity(1) != null);
		// the summary tab
		click(((android.view.ViewGroup) detail.findViewById(R.id.viewTab)).getChildAt(1));
		waitIdle();
		return detail;
	}

	@Test
	public void workerWritesSummary() throws Exception {
		TaskTabActivity tab = openTasks("li");
		TaskDetailTabActivity detail = openDetail(tab, "1001");
		final TaskSummaryStaffActivity staff = (TaskSummaryStaffActivity) detail.getActivity(1);
		// the summary is required
		assertFalse(staff.getTabButtonAdapter().isItemEnable(R.string.submit));
		typeRow(staff, R.string.task_summary, "陈列照片已全部上传");
		assertTrue(staff.getTabButtonAdapter().isItemEnable(R.string.submit));
		tap(staff, string(R.string.submit));
		// the screen turns into the summary's detail, with the modify button
		waitFor(() -> texts(staff.getWindow().getDecorView()).contains(string(R.string.task_summary_modify)));
		assertTrue(texts(staff.getWindow().getDecorView()).contains("陈列照片已全部上传"));
		// li has finished the task
		waitFor(() -> tasks(list(tab)).size() > 0);
		list(tab).onPullDownToRefresh();
		waitFor(() -> rowTexts(listView(list(tab)), task(tab, "1001")).contains(string(R.string.task_completed)));
	}

	static TaskActivity.Task task(TaskTabActivity tab, String id) {
		for (TaskActivity.Task t : tasks(list(tab))) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void leaderCommentsOnSummary() throws Exception {
		TaskTabActivity tab = openTasks();
		TaskDetailTabActivity detail = openDetail(tab, "1002");
		final TaskSummaryLeaderActivity leader = (TaskSummaryLeaderActivity) detail.getActivity(1);
		waitFor(() -> texts(leader.getWindow().getDecorView()).contains("已把拜访计划发到群里"));
		String replyNum = RuntimeEnvironment.getApplication().getString(R.string.task_summary_reply_num, "0");
		assertTrue(texts(leader.getWindow().getDecorView()).contains(replyNum));

		tap(leader, replyNum);
		final TaskSummaryLeaderSingleActivity single = Robolectric.buildActivity(TaskSummaryLeaderSingleActivity.class,
				shadowOf(leader).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(single.getWindow().getDecorView()).contains("已把拜访计划发到群里"));
		((EditText) single.findViewById(R.id.etTalk)).setText("很好，继续跟进");
		click(single.findViewById(R.id.btnSend));
		waitFor(() -> texts(single.getWindow().getDecorView()).contains("很好，继续跟进"));
		// zhang wrote the summary and assigned the task: his comment is among his new replies
		tap(tab, string(R.string.new_comment));
		final TaskMessageActivity replies = Robolectric.buildActivity(TaskMessageActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(replies.getWindow().getDecorView()).contains("很好，继续跟进"));

		click(rowWithText(listView(single), "很好，继续跟进").findViewById(R.id.tvDelete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> !texts(single.getWindow().getDecorView()).contains("很好，继续跟进"));
		// nor is it among the new replies
		tap(tab, string(R.string.new_comment));
		final TaskMessageActivity again = Robolectric.buildActivity(TaskMessageActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(again.getWindow().getDecorView()).contains(string(R.string.comment_no_result_task)));
	}
}
