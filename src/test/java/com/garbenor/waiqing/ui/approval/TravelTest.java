package com.garbenor.waiqing.ui.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Business trips share the leave screens' code; their own fill and detail are run once. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest extends ApprovalTestBase {

	@Test
	public void appliesForATripAndSeesItsDetail() throws Exception {
		final ActivityGroup tab = (ActivityGroup) openFunction("li", "考勤", "出差");
		waitFor(() -> currentTab(tab) != null);
		Activity list = currentTab(tab);
		click(list.findViewById(R.id.btnFill));
		FillActivity fill = (FillActivity) started();
		clickRow(fill, "出差类型");
		Activity type = started();
		waitFor(() -> rows(type).contains("参加展会"));
		clickRow(type, "参加展会");
		returnTo(fill, type);
		pickDate(fill, "开始时间", 2024, 6, 8);
		pickDate(fill, "结束时间", 2024, 6, 10);
		clickRow(fill, "添加审批人");
		pickPerson(fill, "101", "张经理");
		tapButton(fill, "提交");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		assertEquals("提交成功", latestToast());
		waitFor(() -> rows(list).contains("李业务"));

		clickRow(list, "李业务");
		Activity detail = started();
		waitFor(() -> rows(detail).contains("李业务,参加展会"));
		assertTrue(rows(detail).containsAll(Arrays.asList("出差日期", "等待 张经理 审批(流程结束)")));
	}
}
