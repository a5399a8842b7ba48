package com.garbenor.waiqing.ui.experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.im.ui.activity.NoticeBulletinActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.Settings;

/** Trial accounts: register with the code the stand-in issues, count function time, end of trial. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceTest extends AppTestBase {

	private static final String PHONE = "13800000001";

	@Test
	public void registerUseAndExpire() throws Exception {
		startApp();
		// the phone was signed in to a company before: the trial's server is the one that its login uses
		LoginActivity before = login(COMPANY, USER, PASSWORD);
		waitFor(() -> before.isFinishing());
		WQApplication.logout();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login.findViewById(R.id.btnExperience));
		Intent intent = shadowOf(login).getNextStartedActivity();
		ExperienceRegisterActivity register = Robolectric.buildActivity(ExperienceRegisterActivity.class, intent).setup().get();

		// A short number is refused before anything is sent.
		type(register, R.id.etPhone, "1380000");
		click(register.findViewById(R.id.tvGet));
		assertEquals(string(R.string.experience_phone_error), latestToast());

		type(register, R.id.etPhone, PHONE);
		click(register.findViewById(R.id.tvGet));
		waitFor(() -> string(R.string.experience_code_send).equals(latestToast()));
		type(register, R.id.etCode, Settings.issuedCode(sServer, PHONE));
		click(register.findViewById(R.id.btnOK));
		waitFor(() -> register.isFinishing());
		assertTrue(WQApplication.isExperience());
		waitFor(() -> MainActivity.class.getName().equals(nextClass(login)));
		assertEquals("体验中心", WQApplication.getHomeName());

		// Time in business analysis (function 40 for the trial count) is uploaded.
		ActivityController<BusinessAnalysisActivity> c = Robolectric.buildActivity(BusinessAnalysisActivity.class).setup();
		Thread.sleep(1100);
		c.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> Settings.trialUser(sServer, PHONE).has("funtime"));
		JSONObject funtime = Settings.trialUser(sServer, PHONE).getJSONObject("funtime");
		assertTrue(funtime.getLong("40") >= 1);

		// Once the trial has ended, a new code does not sign in again.
		Settings.trialUser(sServer, PHONE).put("expire", System.currentTimeMillis() - 1000);
		// nor does the kept sign-in get the notices
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setCurrentTab(2);
		ListView adb = ((PullToRefreshActivity) ((TitleTabViewPagerActivityGroup) main.getLocalActivityManager()
				.getActivity("adb")).getActivity(0)).getListView();
		View row = rowWithText(adb, string(R.string.notice_bulletin));
		adb.performItemClick(row, adb.getPositionForView(row), 0);
		NoticeBulletinActivity notices = Robolectric.buildActivity(NoticeBulletinActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(notices.getWindow().getDecorView()).contains("体验账号已到期"));
		WQApplication.logout();
		ExperienceRegisterActivity second = Robolectric.buildActivity(ExperienceRegisterActivity.class).setup().get();
		type(second, R.id.etPhone, PHONE);
		org.robolectric.shadows.ShadowToast.reset();
		click(second.findViewById(R.id.tvGet));
		waitFor(() -> string(R.string.experience_code_send).equals(latestToast()));
		type(second, R.id.etCode, Settings.issuedCode(sServer, PHONE));
		click(second.findViewById(R.id.btnOK));
		waitFor(() -> "体验账号已到期".equals(latestToast()));
		assertTrue(!second.isFinishing());
		assertTrue(!WQApplication.isLogined());
	}

	private static String nextClass(LoginActivity login) {
		Intent i = shadowOf(login).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
