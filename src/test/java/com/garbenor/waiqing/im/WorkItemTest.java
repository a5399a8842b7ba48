package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesFillActivity;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseFillActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelFillActivity;
import com.garbenor.waiqing.ui.task.TaskDetailActivity;
import com.garbenor.waiqing.ui.task.TaskDetailTabActivity;
import com.garbenor.waiqing.ui.task.TaskFillActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQSingleChatActivity;
import com.garbenor.waiqing.ui.approval.ApprovalTestBase;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveDetailActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillActivity;
import com.garbenor.waiqing_dichan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A leave request or a task that zhang fills from his chat with li goes into the chat as a work item. */
@RunWith(RobolectricTestRunner.class)
public class WorkItemTest extends ApprovalTestBase {

	@BeforeClass
	public static void startChat() throws Exception {
		ChatTestBase.startChat();
	}

	@AfterClass
	public static void stopChat() {
		ChatTestBase.stopChat();
	}

	@After
	public void signOut() {
		WQApplication.logout();
	}

	@Test
	public void leaveRequestFromTheChatIsAWorkItem() throws Exception {
		try (ChatTestBase.RawClient li = new ChatTestBase.RawClient("102", "123456")) {
			li.next("login");
			li.sendText("101", 1, "请假的话在这里提");
			startApp();
			final Activity login = login(COMPANY, USER, PASSWORD);
			waitFor(() -> login.isFinishing());
			waitFor(() -> !IMKernel.getInstance().getAllContact().isEmpty());
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.setCurrentTab(1);
			final WQRecentChatActivity chats = (WQRecentChatActivity) main.getLocalActivityManager().getActivity("chat");
			final ListView lv = chats.getListView();
			waitFor(() -> ChatTestBase.rows(lv).contains("李业务"));
			lv.performItemClick(null, 1, 0);
			Intent open = shadowOf(chats).getNextStartedActivity();
			WQSingleChatActivity chat = Robolectric.buildActivity(WQSingleChatActivity.class, open).setup().get();

			// the leave plugin of the "more" panel opens the leave form
			ChatTestBase.clickPlugin(chat, 3);
			Activity form = started();
			assertEquals(AskLeaveFillActivity.class, form.getClass());
			FillActivity fill = (FillActivity) form;
			clickRow(fill, "请假类型");
			Activity type = started();
			waitFor(() -> rows(type).contains("病假"));
			clickRow(type, "病假");
			returnTo(fill, type);
			pickDate(fill, "开始时间", 2024, 5, 3);
			pickDate(fill, "结束时间", 2024, 5, 4);
			typeIn(fill, "请假说明", "看病");
			clickRow(fill, "添加审批人");
			pickPerson(fill, "102", "李业务");
			tapButton(fill, "提交");
			Dialog confirm = ShadowDialog.getLatestDialog();
			click(confirm.findViewById(R.id.btnSubmit));
			waitFor(() -> fill.isFinishing());

			// the approver li gets the work item; zhang's chat shows it as his own, waiting
			JSONObject m = li.next("message");
			assertEquals(20, m.getInt("msgtype"));
			JSONObject item = new JSONObject(m.getString("ext"));
			assertEquals("看病", item.getString("explain"));
			final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.prlv)).getRefreshableView();
			waitFor(() -> ChatTestBase.rows(messages).contains("请假|待审批|病假   6月3日-6月4日|张经理:看病"));
			waitFor(() -> ChatTestBase.rows(lv).contains("病假 6月3日-6月4日"));

			// a tap opens the request's detail
			click(messages.getAdapter().getView(typeRow(messages, 20), null, messages).findViewById(R.id.viewContent));
			Intent detail = shadowOf(chat).getNextStartedActivity();
			assertEquals(AskLeaveDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(item.getString("id"), detail.getStringExtra("id"));
		}
	}

	@Test
	public void approverAgreesToAWorkItemInTheChat() throws Exception {
		try (ChatTestBase.RawClient li = new ChatTestBase.RawClient("102", "123456")) {
			li.next("login");
			// li's app files a leave request to zhang
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.set(2024, 5, 10, 9, 0);
			long start = c.getTimeInMillis() / 1000;
			c.set(2024, 5, 11, 18, 0);
			String form = "type_id=1&explain=" + java.net.URLEncoder.encode("家里装修", "UTF-8")
					+ "&start_time=" + start + "&end_time=" + c.getTimeInMillis() / 1000 + "&approval_id=101&approval_name="
					+ java.net.URLEncoder.encode("张经理", "UTF-8");
			JSONObject request = post("/leave/add", form);
			li.next("message");
			// and changes it (/leave/update, as AskLeaveFillActivity does): zhang gets a modify item
			post("/leave/update", form + "&id=" + request.getString("id"));
			li.next("message");

			WQSingleChatActivity chat = openChatWithLi();
			final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.prlv)).getRefreshableView();
			waitFor(() -> ChatTestBase.rows(messages).contains("请假|待审批|事假   6月10日-6月11日|李业务:家里装修"));
			waitFor(() -> ChatTestBase.rows(messages).contains("[请假申请已修改:事假 家里装修|事假 家里装修|]"));
			click(messages.getAdapter().getView(typeRow(messages, 28), null, messages).findViewById(R.id.viewContent));
			Intent changed = shadowOf(chat).getNextStartedActivity();
			assertEquals(AskLeaveDetailActivity.class.getName(), changed.getComponent().getClassName());
			assertEquals(request.getString("id"), changed.getStringExtra("id"));
			click(messages.getAdapter().getView(typeRow(messages, 20), null, messages).findViewById(R.id.viewContent));
			Intent open = shadowOf(chat).getNextStartedActivity();
			assertEquals(request.getString("id"), open.getStringExtra("id"));

			// zhang agrees on the detail; li hears of it, and both rows of the chat show it
			Activity detail = Robolectric.buildActivity(AskLeaveDetailActivity.class, open).setup().get();
			waitFor(() -> rows(detail).contains("等待 张经理 审批(流程结束)"));
			((EditText) inRows(detail, R.id.etSuggestion)).setText("早去早回");
			tapButton(detail, "同意");
			Dialog next = ShadowDialog.getLatestDialog();
			click(next.findViewById(R.id.viewEnd));
			click(next.findViewById(R.id.btnOK));
			answer(DialogInterface.BUTTON_POSITIVE);
			JSONObject m = li.next("message");
			assertEquals(21, m.getInt("msgtype"));
			assertEquals(true, new JSONObject(m.getString("ext")).getBoolean("agree"));
			waitFor(() -> ChatTestBase.rows(messages).contains("[请假|已通过|事假   6月10日-6月11日|李业务:家里装修|]")
					&& ChatTestBase.rows(messages).contains("[张经理 已同意|事假  6月10日-6月11日|[审批意见] 早去早回|]"));
		}
	}

	@Test
	public void taskFromTheChatIsAWorkItemAndItsChangeAModifyItem() throws Exception {
		try (ChatTestBase.RawClient li = new ChatTestBase.RawClient("102", "123456")) {
			li.next("login");
			li.sendText("101", 1, "任务发这里");
			WQSingleChatActivity chat = openChatWithLi();
			// fees, reimbursement and travel open their forms as leave does
			Class<?>[] forms = {ApplyFeesFillActivity.class, ReimburseFillActivity.class, TravelFillActivity.class};
			for (int i = 0; i < forms.length; ++i) {
				ChatTestBase.clickPlugin(chat, 4 + i);
				assertEquals(forms[i].getName(), nextIntent().getComponent().getClassName());
			}
			// the task plugin asks for the add right first, then opens the task form
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
				// what the sign-in started
			}
			ChatTestBase.clickPlugin(chat, 7);
			Intent open = nextIntent();
			assertEquals(TaskFillActivity.class.getName(), open.getComponent().getClassName());
			FillActivity fill = Robolectric.buildActivity(TaskFillActivity.class, open).setup().get();
			typeIn(fill, "任务描述", "盘点库存");
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.add(java.util.Calendar.DAY_OF_MONTH, 3);
			pickDate(fill, "截止日期", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
			press(fill, "添加");
			Intent pick = nextIntent();
			java.util.ArrayList<BaseUser> users = new java.util.ArrayList<BaseUser>();
			users.add(new BaseUser("102"));
			users.get(0).setName("李业务");
			shadowOf(fill).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", new FindActivity.FindResult("102", "李业务", users)));
			settle();
			press(fill, "提交");
			waitFor(() -> fill.isFinishing());

			// li gets the task; zhang's chat shows it, not yet seen, and a tap opens its detail
			JSONObject m = li.next("message");
			assertEquals(32, m.getInt("msgtype"));
			String id = new JSONObject(m.getString("ext")).getString("id");
			final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.prlv)).getRefreshableView();
			waitFor(() -> ChatTestBase.rows(messages).contains("[任务|未查看|盘点库存|"));
			click(messages.getAdapter().getView(typeRow(messages, 32), null, messages).findViewById(R.id.viewContent));
			open = shadowOf(chat).getNextStartedActivity();
			assertEquals(TaskDetailTabActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(id, open.getStringExtra("id"));

			// zhang changes the task on its detail: li gets a modify item naming it, the chat shows it
			final TaskDetailTabActivity tab = Robolectric.buildActivity(TaskDetailTabActivity.class, open).setup().get();
			waitFor(() -> tab.getActivity(0) instanceof TaskDetailActivity && texts(tab.getActivity(0).getWindow().getDecorView()).contains("盘点库存"));
			press(tab.getActivity(0), "修改");
			FillActivity change = (FillActivity) started();
			typeIn(change, "任务描述", "盘点库存和退货");
			press(change, "提交");
			waitFor(() -> change.isFinishing());
			m = li.next("message");
			assertEquals(35, m.getInt("msgtype"));
			assertEquals(id, m.getString("url"));
			waitFor(() -> ChatTestBase.rows(messages).contains("[任务:盘点库存和退货|盘点库存和退货|]"));
			// the task's own row shows the change too
			waitFor(() -> ChatTestBase.rows(messages).contains("[任务|未查看|盘点库存和退货|"));
			click(messages.getAdapter().getView(typeRow(messages, 35), null, messages).findViewById(R.id.viewContent));
			open = shadowOf(chat).getNextStartedActivity();
			assertEquals(TaskDetailTabActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(id, open.getStringExtra("id"));
		}
	}

	/** The activity that the app asked to start last, once it has. */
	private static Intent nextIntent() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void typeIn(Activity fill, String row, String text) throws Exception {
		clickRow(fill, row);
		Activity edit = started();
		((EditText) edit.findViewById(R.id.et)).setText(text);
		edit.finish();
		returnTo(fill, edit);
	}

	/** Lays the screen out (grid cells, tab buttons) and taps the text. */
	private static void press(Activity a, String text) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		tapButton(a, text);
	}

	private static WQSingleChatActivity openChatWithLi() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		waitFor(() -> !IMKernel.getInstance().getAllContact().isEmpty());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setCurrentTab(1);
		final WQRecentChatActivity chats = (WQRecentChatActivity) main.getLocalActivityManager().getActivity("chat");
		final ListView lv = chats.getListView();
		waitFor(() -> ChatTestBase.rows(lv).contains("李业务"));
		lv.performItemClick(null, 1, 0);
		Intent open = shadowOf(chats).getNextStartedActivity();
		return Robolectric.buildActivity(WQSingleChatActivity.class, open).setup().get();
	}

	private static int typeRow(ListView messages, int type) {
		int row = -1;
		for (int i = 0; i < messages.getAdapter().getCount(); ++i) {
			Object o = messages.getAdapter().getItem(i);
			if (o instanceof XMessage && ((XMessage) o).getType() == type) {
				row = i;
			}
		}
		return row;
	}
}
