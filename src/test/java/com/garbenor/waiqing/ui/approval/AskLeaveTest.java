package com.garbenor.waiqing.ui.approval;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChildActivity.class, ShadowChildActivity.Group.class})
public class AskLeaveTest extends ApprovalTestBase {

	@Test
	public void probeApply() throws Exception {
		final Activity tab = openFunction("li", "考勤", "请假");
		waitFor(() -> currentTab((ActivityGroup) tab) != null);
		Activity list = currentTab((ActivityGroup) tab);
		waitFor(() -> rows(list).contains("李业务:回家"));
		click(list.findViewById(R.id.btnFill));
		Activity fill = started();
		System.out.println("FILLROWS " + rows(fill));
		clickRow(fill, "请假类型");
		Activity type = started();
		waitFor(() -> rows(type).contains("病假"));
		clickRow(type, "病假");
		returnTo(fill, type);
		clickRow(fill, "开始时间");
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.getDatePicker().updateDate(2024, 5, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		System.out.println("DLG " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
		answer(DialogInterface.BUTTON_POSITIVE);
		System.out.println("FILLROWS " + rows(fill));
		clickRow(fill, "结束时间");
		d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.getDatePicker().updateDate(2024, 5, 4);
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		clickRow(fill, "请假说明");
		Activity edit = started();
		((EditText) edit.findViewById(R.id.et)).setText("看病");
		edit.finish();
		returnTo(fill, edit);
		System.out.println("FILLROWS " + rows(fill));
		clickRow(fill, "添加审批人");
		pickPerson(fill, "101", "张经理");
		System.out.println("FILLROWS " + rows(fill));
		tap(fill, "提交");
		android.app.Dialog sd = ShadowDialog.getLatestDialog();
		System.out.println("SUBMIT " + texts(sd.getWindow().getDecorView()));
		click(sd.findViewById(R.id.btnSubmit));
		waitFor(() -> fill.isFinishing());
		System.out.println("TOAST " + latestToast());
		idle();
		System.out.println("LISTROWS " + rows(list));
	}

	@Test
	public void probeApprove() throws Exception {
		final Activity tab = openFunction("zhang", "考勤", "请假");
		waitFor(() -> currentTab((ActivityGroup) tab) != null);
		Activity list = currentTab((ActivityGroup) tab);
		waitFor(() -> rows(list).contains("李业务:家里有事"));
		System.out.println("ZLIST " + rows(list));
		clickRow(list, "李业务:家里有事");
		Activity detail = started();
		waitFor(() -> rows(detail).contains("家里有事"));
		System.out.println("DETAIL " + rows(detail) + " // " + texts(detail.getWindow().getDecorView()));
		((EditText) inRows(detail, R.id.etSuggestion)).setText("早去早回");
		for (Object h : ((ApprovalDetailActivity) detail).getPlugins(ApprovalProcessDetailHandler.class)) System.out.println("SUGG " + ((ApprovalProcessDetailHandler) h).getSuggestion() + " " + ((EditText) inRows(detail, R.id.etSuggestion)).getText());
		tap(detail, "同意");
		android.app.Dialog next = ShadowDialog.getLatestDialog();
		System.out.println("NEXT " + texts(next.getWindow().getDecorView()));
		click(next.findViewById(R.id.viewEnd));
		click(next.findViewById(R.id.btnOK));
		answer(DialogInterface.BUTTON_POSITIVE);
		idle();
		for (ApprovalInfo ai : ((ApprovalDetailActivity) detail).getApprovalItem().getProcessDetail().process_list) System.out.println("STEP " + ai.status + " " + ai.remark);
		System.out.println("DETAIL2 " + rows(detail) + " // " + texts(detail.getWindow().getDecorView()) + " " + latestToast());
	}
}
