package com.garbenor.waiqing.ui.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Reimbursements: detail lines with their own type and amount, and the total that they make. */
@RunWith(RobolectricTestRunner.class)
public class ReimburseTest extends ApprovalTestBase {

	@Test
	public void appliesForAReimbursementOfTwoLines() throws Exception {
		Activity list = openFunctionList("li");
		click(list.findViewById(R.id.btnFill));
		FillActivity fill = (FillActivity) started();
		fillLine(fill, 0, "餐费", "35.5");
		// a line's id is the clock's millisecond (the test clock stands still)
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		tapButton(fill, "添加明细");
		fillLine(fill, 1, "交通费", "12.3");

		assertTrue(rows(fill).contains("￥47.80"));
		clickRow(fill, "添加审批人");
		pickPerson(fill, "101", "张经理");
		tapButton(fill, "提交");

		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		assertEquals("提交成功", latestToast());
		waitFor(() -> rows(list).contains("餐费"));

		clickRow(list, "餐费");
		Activity detail = started();
		waitFor(() -> rows(detail).contains("交通费"));

		assertTrue(rows(detail).containsAll(Arrays.asList("费用合计", "￥47.80", "餐费", "￥35.50", "交通费", "￥12.30", "等待 张经理 审批(流程结束)")));
	}

	@Test
	public void changingAReimbursementShowsEachOfItsLines() throws Exception {
		Activity list = openFunctionList("li");
		click(list.findViewById(R.id.btnFill));
		FillActivity fill = (FillActivity) started();
		fillLine(fill, 0, "住宿费", "200");
		tapButton(fill, "添加明细");
		fillLine(fill, 1, "交通费", "30");
		clickRow(fill, "添加审批人");
		pickPerson(fill, "101", "张经理");
		tapButton(fill, "提交");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		waitFor(() -> rows(list).contains("住宿费"));

		clickRow(list, "住宿费");
		Activity detail = started();
		waitFor(() -> rows(detail).contains("交通费"));
		tapButton(detail, "修改");
		FillActivity edit = (FillActivity) started();
		waitFor(() -> rows(edit).contains("交通费"));
		assertTrue(rows(edit).containsAll(Arrays.asList("住宿费", "￥200.00", "交通费", "￥30.00", "￥230.00")));
	}

	static Activity openFunctionList(String user) throws Exception {
		final android.app.ActivityGroup tab = (android.app.ActivityGroup) openFunction(user, "财务", "费用报销");
		waitFor(() -> currentTab(tab) != null);
		return currentTab(tab);
	}

	/** Fills the type and amount of the line (0 the first). */
	static void fillLine(FillActivity fill, int line, String type, String cost) throws Exception {
		clickRow(fill, "报销类型", line);
		Activity types = started();
		waitFor(() -> rows(types).contains(type));
		clickRow(types, type);
		returnTo(fill, types);
		clickRow(fill, "报销金额", line);
		Activity amount = started();
		((EditText) amount.findViewById(R.id.et)).setText(cost);
		amount.finish();
		returnTo(fill, amount);
	}
}
