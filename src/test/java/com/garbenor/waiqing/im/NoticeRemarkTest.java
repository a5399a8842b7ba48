package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.im.ui.activity.NoticeBulletinActivity;
import com.garbenor.waiqing.im.ui.activity.NoticeBulletinDetailActivity;
import com.garbenor.waiqing.im.ui.activity.RemarkActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notice board (from the address book tab) and a remark on a recent chat. */
@RunWith(RobolectricTestRunner.class)
public class NoticeRemarkTest extends ChatTestBase {

	@Test
	public void noticesListAndDetail() throws Exception {
		openChatTab();
		MainActivity main = sMain;
		main.setCurrentTab(2);
		TitleTabViewPagerActivityGroup adb = (TitleTabViewPagerActivityGroup) main.getLocalActivityManager().getActivity("adb");
		final PullToRefreshActivity internal = (PullToRefreshActivity) adb.getActivity(0);
		ListView lv = internal.getListView();
		int row = find(lv, string(R.string.notice_bulletin));
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
		Intent next = shadowOf(internal).getNextStartedActivity();
		assertEquals(NoticeBulletinActivity.class.getName(), next.getComponent().getClassName());

		NoticeBulletinActivity notices = Robolectric.buildActivity(NoticeBulletinActivity.class, next).setup().get();
		final ListView list = notices.getListView();
		waitFor(() -> rows(list).contains("五月销售冲刺"));
		System.out.println("Notices: " + rows(list));
		// newest first, each with its abstract
		assertTrue(rows(list).matches(".*\\[本月目标与奖励\\|五月销售冲刺\\|.*\\[打卡时间调整为 9:00\\|考勤制度更新\\|.*"));
		row = find(list, "考勤制度更新");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		next = shadowOf(notices).getNextStartedActivity();
		final NoticeBulletinDetailActivity detail = Robolectric.buildActivity(NoticeBulletinDetailActivity.class, next).setup().get();
		waitFor(() -> "考勤制度更新".equals(text(detail, "mTextViewTitle")));
		final android.webkit.WebView web = (android.webkit.WebView) field(detail, "mWebView");
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("上班打卡时间为 9:00"));
	}

	@Test
	public void remarkOnARecentChat() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			li.next("login");
			li.sendText("101", 1, "客户资料发你了");
			Activity chats = openChatTab();
			final ListView lv = ((WQRecentChatActivity) chats).getListView();
			waitFor(() -> rows(lv).contains("客户资料发你了"));
			int row = find(lv, "李业务");
			((WQRecentChatActivity) chats).onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, 0);
			click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvRemark));
			Intent next = shadowOf(chats).getNextStartedActivity();
			assertEquals(RemarkActivity.class.getName(), next.getComponent().getClassName());
			RemarkActivity remark = Robolectric.buildActivity(RemarkActivity.class, next).setup().get();
			((EditText) remark.findViewById(R.id.et)).setText("  周五前回复  ");
			click((android.view.View) field(remark, "mViewTitleRight"));
			assertTrue(remark.isFinishing());
			assertEquals("周五前回复", WQRecentChatManager.getRemarkInfo(
					com.garbenor.im.recentchat.RecentChatManager.getInstance().getRecentChat("102")));
			// the row's remark opens with its text
			row = find(lv, "李业务");
			click(lv.getAdapter().getView(row, null, lv).findViewById(R.id.viewRemarkClick));
			waitFor(() -> rows(lv).contains("周五前回复"));
		}
	}

	private static int find(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			if (rowText(lv, i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(lv));
	}

	private static String rowText(ListView lv, int i) {
		return rows(lv).split("\\]", -1)[i];
	}

	private static String text(Activity a, String name) throws Exception {
		TextView tv = (TextView) field(a, name);
		return tv == null ? null : tv.getText().toString();
	}
}
