package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FillActivity;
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
import org.robolectric.shadows.ShadowDialog;

/** A leave request that zhang fills from his chat with li goes into the chat as a work item. */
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
			waitFor(() -> IMKernel.getInstance().isConnected());
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.setCurrentTab(1);
			final WQRecentChatActivity chats = (WQRecentChatActivity) main.getLocalActivityManager().getActivity("chat");
			final ListView lv = chats.getListView();
			waitFor(() -> ChatTestBase.rows(lv).contains("李业务"));
			lv.performItemClick(null, 1, 0);
			Intent open = shadowOf(chats).getNextStartedActivity();
			WQSingleChatActivity chat = Robolectric.buildActivity(WQSingleChatActivity.class, open).setup().get();

			// the leave plugin of the "more" panel opens the leave form
			clickPlugin(chat, 3);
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
			clickRow(fill, "请假说明");
			Activity edit = started();
			((EditText) edit.findViewById(R.id.et)).setText("看病");
			edit.finish();
			returnTo(fill, edit);
			clickRow(fill, "添加审批人");
			pickPerson(fill, "102", "李业务");
			tap(fill, "提交");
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
			int row = -1;
			for (int i = 0; i < messages.getAdapter().getCount(); ++i) {
				Object o = messages.getAdapter().getItem(i);
				if (o instanceof XMessage && ((XMessage) o).getType() == 20) {
					row = i;
				}
			}
			click(messages.getAdapter().getView(row, null, messages).findViewById(R.id.viewContent));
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
			JSONObject request = post("/leave/add", "type_id=1&explain=" + java.net.URLEncoder.encode("家里装修", "UTF-8")
					+ "&start_time=" + start + "&end_time=" + c.getTimeInMillis() / 1000 + "&approval_id=101&approval_name="
					+ java.net.URLEncoder.encode("张经理", "UTF-8"));
			li.next("message");

			WQSingleChatActivity chat = openChatWithLi();
			final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.prlv)).getRefreshableView();
			waitFor(() -> ChatTestBase.rows(messages).contains("请假|待审批|事假   6月10日-6月11日|李业务:家里装修"));
			click(messages.getAdapter().getView(typeRow(messages, 20), null, messages).findViewById(R.id.viewContent));
			Intent open = shadowOf(chat).getNextStartedActivity();
			assertEquals(request.getString("id"), open.getStringExtra("id"));

			// zhang agrees on the detail; li hears of it, and both rows of the chat show it
			Activity detail = Robolectric.buildActivity(AskLeaveDetailActivity.class, open).setup().get();
			waitFor(() -> rows(detail).contains("等待 张经理 审批(流程结束)"));
			((EditText) inRows(detail, R.id.etSuggestion)).setText("早去早回");
			tap(detail, "同意");
			Dialog next = ShadowDialog.getLatestDialog();
			click(next.findViewById(R.id.viewEnd));
			click(next.findViewById(R.id.btnOK));
			answer(DialogInterface.BUTTON_POSITIVE);
			JSONObject m = li.next("message");
			assertEquals(21, m.getInt("msgtype"));
			assertEquals(true, new JSONObject(m.getString("ext")).getBoolean("agree"));
			waitFor(() -> ChatTestBase.rows(messages).contains("[请假|已通过|事假   6月10日-6月11日|李业务:家里装修|]"
					+ "[张经理 已同意|事假  6月10日-6月11日|[审批意见] 早去早回|]"));
		}
	}

	private static WQSingleChatActivity openChatWithLi() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		waitFor(() -> IMKernel.getInstance().isConnected());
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

	/** A request of li's app to the backend. */
	private static JSONObject post(String path, String form) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(sServer.getApiBase() + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.getOutputStream().write(("com_id=1001&user=102&" + form).getBytes("UTF-8"));
		return new JSONObject(new String(con.getInputStream().readAllBytes(), "UTF-8"));
	}

	private static void pickDate(Activity fill, String row, int year, int month, int day) throws Exception {
		clickRow(fill, row);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(year, month, day);
		answer(DialogInterface.BUTTON_POSITIVE);
		// the time picker follows; its time is kept
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the input bar's "more" panel and taps the send plugin at the index. */
	private static void clickPlugin(Activity chat, int index) {
		click(chat.findViewById(R.id.btnMore));
		GridView grid = findGrid(chat.findViewById(R.id.vpMore));
		grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView findGrid(View v) {
		if (v instanceof GridView) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				GridView g = findGrid(((ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}
}
