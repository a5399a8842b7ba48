package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login screen's checks and the server's errors, from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	@Test
	public void emptyCompanyShowsItsToast() {
		Intent next = startApp();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity activity = login("", USER, PASSWORD);
		assertEquals(string(R.string.login_toast_input_company), latestToast());
		activity = login(COMPANY, USER, "");
		assertEquals(string(R.string.login_toast_input_pwd), latestToast());
	}

	@Test
	public void wrongPasswordShowsTheServerErrorAndStays() throws Exception {
		final LoginActivity activity = login(COMPANY, USER, "wrong");
		waitFor(() -> "用户名或密码错误".equals(latestToast()));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(WQApplication.isLogined());

		login("nosuch", USER, PASSWORD);
		waitFor(() -> "企业代码不存在".equals(latestToast()));
	}
}
