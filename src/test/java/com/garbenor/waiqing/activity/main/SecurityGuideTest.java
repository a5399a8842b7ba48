package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The app's web screens on the stand-in's pages: the security guide, the business analysis with the
 * order statistics, and the management report. A link is tapped as the page shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityGuideTest extends AppTestBase {

	@Test
	public void guideForAnInstalledSecurityAppShowsItsPage() throws Exception {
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
		assertNotNull(viewWithText(guide.getWindow().getDecorView(), string(R.string.home_common_auto_start_guide)));
		String url = loaded(guide);
		assertTrue(url, url.startsWith(sServer.getApiBase() + "/fun/security?") && url.contains("packet=" + pi.packageName));
	}

	@Test
	public void businessAnalysisOpensTheOrderStatisticsAndTheirFullScreen() throws Exception {
		signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessAnalysisActivity.class).putExtra("fun_id", "33");
		BusinessAnalysisActivity analysis = Robolectric.buildActivity(BusinessAnalysisActivity.class, intent).setup().get();
		String home = loaded(analysis);
		// the refresh button shows once the page has loaded
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(analysis, "mViewRefresh")).getVisibility());
		// A link opens in a sub page named by the link; the sub page follows its own links.
		String stats = link(home, "订单统计");
		assertTrue(tapLink(analysis, stats));
		BusinessAnalysisSubActivity sub = SettingTest.start(BusinessAnalysisSubActivity.class, SettingTest.next(analysis));
		assertEquals(stats, loaded(sub));
		assertNotNull(viewWithText(sub.getWindow().getDecorView(), "订单统计"));
		String persons = link(stats, "人员统计");
		assertFalse(tapLink(sub, persons));
		// the company's orders (order.json) summed by seller
		assertEquals(persons, loaded(sub));
		String shown = page(persons);
		assertTrue(shown, shown.contains("<tr><td>张经理</td><td>93.00</td></tr><tr><td>李业务</td><td>144.00</td></tr>"));
		// The table opens full screen (landscape) on the page that the link names, and closes from there.
		String landscape = link(persons, "横屏查看");
		assertTrue(tapLink(sub, landscape));
		BusinessAnalysisLandScapeActivity full = SettingTest.start(BusinessAnalysisLandScapeActivity.class, SettingTest.next(sub));
		String table = new JSONObject(URLDecoder.decode(landscape.substring(landscape.indexOf('?') + 1), "UTF-8")).getString("url");
		assertEquals(table, loaded(full));
		assertTrue(tapLink(full, link(table, "退出全屏")));
		assertTrue(full.isFinishing());
	}

	/** The address of the link with the text on the page at the url, as the web view shows it. */
	private static String link(String url, String text) throws Exception {
		String page = page(url);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** The page at the url, as the web view gets it. */
	private static String page(String url) throws Exception {
		try (InputStream is = new URL(url).openStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Taps a link: the screen's web client takes it (true), or the web view follows it. */
	private static boolean tapLink(Activity a, String url) {
		WebView wv = (WebView) a.findViewById(R.id.wv);
		boolean taken = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		if (!taken) {
			wv.loadUrl(url);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}

	@Test
	public void managementReportReloadsAfterTheSectionsAreSet() throws Exception {
		signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageReportActivity.class).putExtra("fun_id", "38");
		ManageReportActivity report = Robolectric.buildActivity(ManageReportActivity.class, intent).setup().get();
		loaded(report);
		// the settings button shows once the page has loaded
		View menu = (View) ReflectionHelpers.getField(report, "mViewSet");
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(menu);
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
		// The page loads again; the kept section's link opens its own list: the monthly reports.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		tapLink(report, link(loaded(report), "月报"));
		assertFalse(loading.isShowing());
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

	/** Waits for the page that the screen's web view loads from the stand-in and lets it finish; returns its address. */
	private static String loaded(Activity a) throws Exception {
		WebView wv = (WebView) a.findViewById(R.id.wv);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.startsWith(sServer.getApiBase()));
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		idle();
		return url;
	}
}
