package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.settings.SettingTest;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisLandScapeActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Web pages that the stand-in serves: the security guide, the business analysis with the order statistics, and the management report. */
@RunWith(RobolectricTestRunner.class)
public class SecurityGuideTest extends AppTestBase {

	@Test
	public void guideForAnInstalledSecurityAppShowsItsSteps() throws Exception {
		// The device has 360 installed.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.qihoo360.mobilesafe";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);

		signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		click(home.findViewById(R.id.viewMIUI));
		SecuritySoftwareListActivity list = SettingTest.start(SecuritySoftwareListActivity.class, SettingTest.next(home));
		SecurityGuideActivity guide = SettingTest.start(SecurityGuideActivity.class, SettingTest.clickItem(list, pi.packageName));
		String page = page(guide);
		assertTrue(page, page.contains("<li>进入软件管理 > 开机启动</li>"));
	}

	@Test
	public void businessAnalysisSumsTheOrdersByArea() throws Exception {
		signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessAnalysisActivity.class).putExtra("fun_id", "33");
		BusinessAnalysisActivity analysis = Robolectric.buildActivity(BusinessAnalysisActivity.class, intent).setup().get();
		String page = page(analysis);
		// the company's orders (order.json): 华联超市 (杭州) 93.00, 联华超市 (no client of the company) 144.00
		assertTrue(page, page.contains("<tr><td></td><td>144.00</td></tr><tr><td>杭州</td><td>93.00</td></tr>"));
		// The order statistics open in a sub page; one of them sums the orders by seller.
		tapLink(analysis, link(page, "订单统计"));
		BusinessAnalysisSubActivity sub = SettingTest.start(BusinessAnalysisSubActivity.class, SettingTest.next(analysis));
		tapLink(sub, link(page(sub), "人员统计"));
		String persons = page(sub);
		assertTrue(persons, persons.contains("<tr><td>张经理</td><td>93.00</td></tr><tr><td>李业务</td><td>144.00</td></tr>"));
		// The table full screen (landscape), and back.
		tapLink(sub, link(persons, "横屏查看"));
		BusinessAnalysisLandScapeActivity full = SettingTest.start(BusinessAnalysisLandScapeActivity.class, SettingTest.next(sub));
		String fullPage = page(full);
		assertTrue(fullPage, fullPage.contains("<tr><td>李业务</td><td>144.00</td></tr>"));
		tapLink(full, link(fullPage, "退出全屏"));
		assertTrue(full.isFinishing());
	}

	/** The address of the page's link with the text. */
	private static String link(String page, String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** Taps a link: the screen's web client takes it, or the web view follows it. */
	private static void tapLink(Activity a, String url) {
		WebView wv = (WebView) a.findViewById(R.id.wv);
		if (!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url)) {
			wv.loadUrl(url);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void managementReportShowsTheSectionsThatAreKept() throws Exception {
		signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageReportActivity.class).putExtra("fun_id", "38");
		ManageReportActivity report = Robolectric.buildActivity(ManageReportActivity.class, intent).setup().get();
		assertTrue(page(report).contains(">日报</a></li>"));
		click((View) ReflectionHelpers.getField(report, "mViewSet"));
		ManageReportSetActivity set = SettingTest.start(ManageReportSetActivity.class, SettingTest.next(report));
		for (String name : new String[] {"考勤打卡", "客户拜访", "日报", "周报"}) {
			tapSection(set, name);
		}
		// The last section stays.
		tapSection(set, "月报");
		assertEquals(string(R.string.manage_report_setup_toast), latestToast());
		click(clickable(SettingTest.viewWithText(set.getWindow().getDecorView(), string(R.string.submit))));
		waitFor(() -> set.isFinishing());
		assertEquals(string(R.string.clientmanage_set_success), latestToast());
		String page = page(report);
		assertTrue(page, page.contains("<ul><li><a href=") && page.contains(">月报</a></li></ul>") && !page.contains(">日报<"));
		// A section's link opens its own list: the monthly reports.
		tapLink(report, link(page, "月报"));
		assertEquals("37", SettingTest.next(report).getStringExtra("fun_id"));
	}

	/** Taps the section row that shows the name, once the list has loaded. */
	private static void tapSection(ManageReportSetActivity set, String name) throws Exception {
		ListView lv = set.getListView();
		waitFor(() -> lv.isShown() && row(lv, name) >= 0);
		int i = row(lv, name);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int row(ListView lv, String name) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); ++i) {
			if (SettingTest.viewWithText(a.getView(i, null, lv), name) != null) {
				return i;
			}
		}
		return -1;
	}

	private static void signIn() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
	}

	/** Waits for the page that the web view loads and reads it from the stand-in. */
	private static String page(Activity a) throws Exception {
		WebView wv = (WebView) a.findViewById(R.id.wv);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.startsWith(sServer.getApiBase()));
		try (InputStream is = new URL(url).openStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
