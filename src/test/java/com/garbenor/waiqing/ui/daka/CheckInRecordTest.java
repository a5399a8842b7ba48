package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Attendance records (function "4" and the screens it opens), computed by the backend stand-in
 * from the clock-ins it holds: the sample ones of the last two days (attendance.json) and the
 * missed ones. Wednesday 09:20: nobody has clocked in today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class CheckInRecordTest extends AttendanceTestBase {

	@Test
	public void todayMonthAndOnePersonsMonth() throws Exception {
		setServerTime(2025, 3, 12, 9, 20);
		MainActivity main = signIn(USER);
		final CheckInRecordTabActivity tab = openFunction(main, "4");

		// today's abnormal summary: 2 due, 0 came, both missed the start
		final Activity summary = tab.getActivity(0);
		waitForText(summary, "未打卡(2 人次/2人)");
		assertEquals("2", text(summary.findViewById(R.id.tvFinished)));
		assertEquals("0", text(summary.findViewById(R.id.tvUnFinished)));

		// today's detail; the day before (find by date) shows Tuesday's clock-ins
		assertTrue(clickText(tab.findViewById(R.id.tab), string(R.string.daka_today_detail)));
		final Activity today = tab.getActivity(1);
		waitForText(today, "李业务");
		assertTrue(texts(today.getWindow().getDecorView()).contains(string(R.string.daka_not_checkin)));
		assertTrue(clickText(today.getWindow().getDecorView(), string(R.string.prev_day)));
		waitForText(today, "9:30\n" + string(R.string.daka_time_loc_error));

		// month summary: the one with most exceptions first; a person opens their month
		assertTrue(clickText(tab.findViewById(R.id.tab), string(R.string.daka_month_summary)));
		final Activity month = tab.getActivity(2);
		waitForText(month, "李业务");
		List<String> cells = texts(month.getWindow().getDecorView());
		assertTrue(cells.indexOf("李业务") < cells.indexOf("张经理"));
		assertTrue(clickText(month.getWindow().getDecorView(), "李业务"));
		CheckInRecordUserMonthDetailTabActivity person = next();
		final Activity li = person.getCurrentActivity();
		// li: late on Monday; missed Monday's end, both of Tuesday's and today's start
		waitForText(li, "未打卡(4 人次/1人)");
		assertTrue(texts(li.getWindow().getDecorView()).contains("迟到(1 人次/1人)"));
	}

	@Test
	public void ownMonthDayAndExplanation() throws Exception {
		setServerTime(2025, 3, 12, 9, 20);
		MainActivity main = signIn(USER);
		final DakaActivity daka = openFunction(main, "1");
		waitFor(() -> daka.findViewById(R.id.btnWork).isEnabled());
		assertTrue(clickText(daka.getWindow().getDecorView(), string(R.string.check_work_record)));
		final CheckInRecordUserMonthRecordActivity record = next();
		// titled with the user's own name, known from the sign-in
		assertEquals("张经理 2025年3月考勤记录", text(record.getTextViewTitle()));
		waitForText(record, "11");
		assertTrue(clickText(record.getWindow().getDecorView(), "11"));
		final CheckInRecordDetailActivity day = next();
		waitForText(day, "虹口足球场");
		System.out.println("DAY " + texts(day.getWindow().getDecorView()));
		assertTrue(clickText(day.getWindow().getDecorView(), "拜访客户后到岗"));
		CheckInRecordExplainActivity explain = next();
		EditText et = (EditText) explain.findViewById(R.id.et);
		assertEquals("拜访客户后到岗", et.getText().toString());
		et.setText("");
		et.setText("先去了客户处");
		assertTrue(clickText(explain.getWindow().getDecorView(), string(R.string.submit)));
		waitFor(() -> explain.isFinishing());
		waitForText(day, "先去了客户处");
	}
}
