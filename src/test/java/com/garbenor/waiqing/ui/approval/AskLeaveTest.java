package com.garbenor.waiqing.ui.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Leave requests: li (uid 102) applies, his leader zhang (101) approves. */
@RunWith(RobolectricTestRunner.class)
public class AskLeaveTest extends ApprovalTestBase {

	@Test
	public void listsMyRequestsAndFindsThemByStatus() throws Exception {
		Activity list = openList("li", "考勤", "请假", "李业务:回家");
		List<String> rows = rows(list);
		assertTrue(rows.containsAll(java.util.Arrays.asList("李业务:回家", "已通过", "年假  6月1日-6月1日", "李业务:发烧", "待审批")));

		// The find screen beside the list: status "已通过" leaves the passed request only.
		PerspectiveTab2Activity tab = (PerspectiveTab2Activity) list.getParent();
		tapButton(tab, "查找");
		Activity find = tab.getLocalActivityManager().getActivity(lastFindId(tab));
		clickRow(find, "已通过");
		tab.onClosed();
		waitFor(() -> !rows(list).contains("李业务:发烧"));
		assertTrue(rows(list).contains("李业务:回家"));
	}

	@Test
	public void appliesForLeaveWithTypeDatesReasonAndApprover() throws Exception {
		Activity list = openList("li", "考勤", "请假", "李业务:回家");
		click(list.findViewById(R.id.btnFill));
		FillActivity fill = (FillActivity) started();
		// Type, dates and approver are required: submit stays off until they are given.
		assertFalse(fill.getTabButtonAdapter().isItemEnable(R.string.submit));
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
		assertFalse(fill.getTabButtonAdapter().isItemEnable(R.string.submit));
		clickRow(fill, "添加审批人");
		pickPerson(fill, "101", "张经理");
		assertTrue(rows(fill).containsAll(java.util.Arrays.asList("病假", "看病", "第一审批人", "张经理")));
		assertTrue(fill.getTabButtonAdapter().isItemEnable(R.string.submit));

		tapButton(fill, "提交");
		Dialog confirm = ShadowDialog.getLatestDialog();
		click(confirm.findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		assertEquals("提交成功", latestToast());
		waitFor(() -> rows(list).contains("李业务:看病"));
		List<String> rows = rows(list);
		assertEquals("待审批", rows.get(rows.indexOf("李业务:看病") + 1));
		assertEquals("病假  6月3日-6月4日", rows.get(rows.indexOf("李业务:看病") + 2));
	}

	@Test
	public void approverAgreesAndTheRequesterSeesItPassed() throws Exception {
		Activity detail = openDetail("zhang", "李业务:家里有事");
		assertTrue(rows(detail).containsAll(java.util.Arrays.asList("李业务,请事假", "等待 张经理 审批(流程结束)")));
		((EditText) inRows(detail, R.id.etSuggestion)).setText("早去早回");
		// zhang is the last approver: agreeing asks whether to end the process or hand it on.
		tapButton(detail, "同意");
		Dialog next = ShadowDialog.getLatestDialog();
		click(next.findViewById(R.id.viewEnd));
		click(next.findViewById(R.id.btnOK));
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(detail).contains("张经理 已同意(流程结束)"));
		assertTrue(rows(detail).contains("早去早回"));
		assertTrue(findText(detail.getWindow().getDecorView(), "同意") == null);

		com.garbenor.waiqing.WQApplication.logout();
		Activity mine = openDetail("li", "李业务:家里有事");
		assertTrue(rows(mine).containsAll(java.util.Arrays.asList("张经理 已同意(流程结束)", "早去早回")));
		assertFalse(rows(mine).contains("等待 张经理 审批(流程结束)"));
	}

	@Test
	public void approverRefusesAndTheRequesterChangesAndSendsItAgain() throws Exception {
		Activity detail = openDetail("zhang", "李业务:发烧");
		tapButton(detail, "不同意");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(detail).contains("张经理 不同意(流程结束)"));

		com.garbenor.waiqing.WQApplication.logout();
		Activity list = openList("li", "考勤", "请假", "李业务:发烧");
		List<String> rows = rows(list);
		assertEquals("已拒绝", rows.get(rows.indexOf("李业务:发烧") + 1));
		clickRow(list, "李业务:发烧");
		Activity mine = started();
		waitFor(() -> rows(mine).contains("张经理 不同意(流程结束)"));
		// A refused request of one's own may be changed and sent again (update).
		tapButton(mine, "修改");
		FillActivity fill = (FillActivity) started();
		waitFor(() -> rows(fill).containsAll(java.util.Arrays.asList("病假", "发烧")));
		clickRow(fill, "请假说明");
		Activity edit = started();
		((EditText) edit.findViewById(R.id.et)).setText("发烧已开证明");
		edit.finish();
		returnTo(fill, edit);
		if (!rows(fill).contains("张经理")) {
			clickRow(fill, "添加审批人");
			pickPerson(fill, "101", "张经理");
		}
		tapButton(fill, "提交");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		assertEquals("修改成功", latestToast());
		waitFor(() -> rows(list).contains("李业务:发烧已开证明"));
		rows = rows(list);
		assertEquals("待审批", rows.get(rows.indexOf("李业务:发烧已开证明") + 1));
	}

	@Test
	public void approverHandsTheRequestOnToANextApprover() throws Exception {
		Activity detail = openDetail("zhang", "李业务:旅游");
		tapButton(detail, "同意");
		Dialog next = ShadowDialog.getLatestDialog();
		click(next.findViewById(R.id.viewChooseClick));
		pickPerson(detail, "105", "钱经理");
		click(next.findViewById(R.id.btnOK));
		waitFor(() -> rows(detail).contains("等待 钱经理 审批"));
		assertTrue(rows(detail).contains("张经理 已同意"));
		// zhang may still change the next approver; the request stays waiting.
		assertTrue(findText(detail.getWindow().getDecorView(), "修改") != null);
		Activity list = openList("zhang", "考勤", "请假", "李业务:旅游");
		List<String> rows = rows(list);
		assertEquals("待审批", rows.get(rows.indexOf("李业务:旅游") + 1));
	}

	static Activity openDetail(String user, String row) throws Exception {
		return openDetail(user, "考勤", "请假", row);
	}
}
