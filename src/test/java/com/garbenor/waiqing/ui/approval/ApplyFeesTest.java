package com.garbenor.waiqing.ui.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.List;

import backend.Approvals;

/** Fee applications: the amount comes from the decimal editor; approving them needs a suggestion. */
@RunWith(RobolectricTestRunner.class)
public class ApplyFeesTest extends ApprovalTestBase {

	@Test
	public void appliesForFeesWithTypeAndAmount() throws Exception {
		Activity list = openList("li", "财务", "费用申请", "李业务:请客户吃饭");
		click(list.findViewById(R.id.btnFill));
		FillActivity fill = (FillActivity) started();
		clickRow(fill, "费用类型");
		Activity type = started();
		waitFor(() -> rows(type).contains("市场推广费"));
		clickRow(type, "市场推广费");
		returnTo(fill, type);
		clickRow(fill, "添加审批人");
		pickPerson(fill, "101", "张经理");
		// the amount is still missing
		assertFalse(fill.getTabButtonAdapter().isItemEnable(R.string.submit));
		clickRow(fill, "申请金额");
		Activity amount = started();
		EditText et = (EditText) amount.findViewById(R.id.et);
		et.setText("1250.567");
		assertEquals("", et.getText().toString());
		et.setText("1250.5");
		amount.finish();
		returnTo(fill, amount);
		assertTrue(rows(fill).contains("￥1250.50"));
		assertTrue(fill.getTabButtonAdapter().isItemEnable(R.string.submit));
		// a photo of the receipt goes up before the request
		takePhoto(fill);

		tapButton(fill, "提交");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		assertEquals("提交成功", latestToast());
		waitFor(() -> rows(list).contains("市场推广费  ¥ 1250.50"));
		JSONArray sent = Approvals.requests(sServer, "cost");
		JSONArray pics = sent.getJSONObject(sent.length() - 1).getJSONArray("pics");
		assertEquals(1, pics.length());
		assertTrue(pics.getString(0), pics.getString(0).startsWith(sServer.getPrefix()));
	}

	@Test
	public void approverMustGiveASuggestionToRefuse() throws Exception {
		Activity detail = openDetail("zhang", "财务", "费用申请", "李业务:请客户吃饭");
		assertTrue(rows(detail).containsAll(Arrays.asList("招待费", "￥800.00", "请客户吃饭")));
		// this function's approve_remark field is required: no answer without a suggestion
		DetailActivity d = (DetailActivity) detail;
		assertFalse(d.getTabButtonAdapter().isItemEnable(R.string.approval_disagree));
		assertFalse(d.getTabButtonAdapter().isItemEnable(R.string.approval_agree));
		((EditText) inRows(detail, R.id.etSuggestion)).setText("超出预算");
		assertTrue(d.getTabButtonAdapter().isItemEnable(R.string.approval_disagree));
		tapButton(detail, "不同意");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(detail).contains("张经理 不同意(流程结束)"));
		assertTrue(rows(detail).contains("超出预算"));
		Activity list = openList("zhang", "财务", "费用申请", "李业务:请客户吃饭");
		List<String> rows = rows(list);
		assertEquals("已拒绝", rows.get(rows.indexOf("李业务:请客户吃饭") + 1));
	}
}
