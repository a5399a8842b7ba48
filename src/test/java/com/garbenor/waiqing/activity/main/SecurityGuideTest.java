package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.settings.SettingTest;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Web pages that the stand-in serves: the security guide and the business analysis. */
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
		assertTrue(page, page.contains("<tr><td>东区</td><td>750.00</td></tr><tr><td>西区</td><td>600.00</td></tr>"));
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
