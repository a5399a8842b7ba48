package com.garbenor.waiqing.settings;

import com.garbenor.waiqing.WQApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Settings;

/** The settings tab of the main screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestBase {

	@Test
	public void avatarChangeIsUploadedAndKept() throws Exception {
		SettingActivity setting = openSettings();
		SettingUserInfoActivity info = start(SettingUserInfoActivity.class, clickItem(setting, "head"));
		waitFor(() -> "张经理".equals(((TextView) info.findViewById(R.id.tvInfo)).getText().toString()));
		// Take a photo: the camera app writes the file that the run supplies, the crop screen likewise.
		click(info.findViewById(R.id.viewBgAvatar));
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView lv = ((android.app.AlertDialog) menu).getListView();
		lv.performItemClick(null, 0, 0);
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		writeImage(camera);
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		writeImage(crop);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> string(R.string.toast_modify_success).equals(latestToast()));
		String avatar = Settings.user(sServer, COMPANY, USER).getString("avatar");
		assertTrue(avatar.startsWith(sServer.getPrefix()));
		// The avatar opens full screen.
		click(info.findViewById(R.id.ivAvatar));
		assertEquals(LookAvatarActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void croppedAvatarIsUploadedWhenTheScreenWasRecreated() throws Exception {
		SettingActivity setting = openSettings();
		ActivityController<SettingUserInfoActivity> screen = Robolectric.buildActivity(SettingUserInfoActivity.class,
				clickItem(setting, "head")).setup();
		SettingUserInfoActivity info = screen.get();
		click(info.findViewById(R.id.viewBgAvatar));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		writeImage(camera);
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		// The system drops the screen while the crop screen is open and makes it again on return.
		screen.recreate();
		writeImage(crop);
		shadowOf(screen.get()).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> string(R.string.toast_modify_success).equals(latestToast()));
		assertTrue(Settings.user(sServer, COMPANY, USER).getString("avatar").startsWith(sServer.getPrefix()));
	}

	@Test
	public void passwordChangeChecksAndTheNewOneSignsIn() throws Exception {
		SettingActivity setting = openSettings();
		SettingUserInfoActivity info = start(SettingUserInfoActivity.class, clickItem(setting, "head"));
		SettingChangePassActivity pass = start(SettingChangePassActivity.class, clickItem(info, string(R.string.user_info_change_pass)));
		type(pass, "654321", "654321x", PASSWORD);
		assertEquals(string(R.string.change_pass_twice_conflict), latestToast());
		type(pass, "654321", "654321", "wrong");
		waitFor(() -> "原密码错误".equals(latestToast()));
		type(pass, "654321", "654321", PASSWORD);
		waitFor(() -> pass.isFinishing());
		assertEquals(string(R.string.toast_modify_success), latestToast());
		// The new password is not kept in plain text on the device.
		assertTrue(!"654321".equals(com.garbenor.core.SharedPreferenceDefine.getStringValue("pwd", null)));
		// Sign in again with the new password.
		WQApplication.logout();
		final Activity login = login(COMPANY, USER, "654321");
		waitFor(() -> login.isFinishing());
	}

	@Test
	public void noticeSwitchIsSentToTheServer() throws Exception {
		SettingActivity setting = openSettings();
		SettingNewMessageNotifyActivity notify = start(SettingNewMessageNotifyActivity.class,
				clickItem(setting, string(R.string.setting_new_message_notify)));
		clickItem(notify, string(R.string.notify_daka_up));
		waitFor(() -> Settings.user(sServer, COMPANY, USER).has("push"));
		JSONObject push = Settings.user(sServer, COMPANY, USER).getJSONObject("push");
		assertEquals("0", push.optString("push_clockin_up"));
	}

	@Test
	public void updateCheckDownloadsTheOfferedPackage() throws Exception {
		downloadOfferedPackage();
	}

	@Test
	public void updateDownloadReplacesThePackageOfAnEarlierDownload() throws Exception {
		File earlier = new File(DownloadHelper.APK_SAVE_DIR, "waiqing-1.1.apk");
		earlier.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(earlier)) {
			out.write(new byte[16]);
		}
		downloadOfferedPackage();
	}

	/** Checks for an update by hand, confirms the offered one and waits for its install prompt. */
	private static void downloadOfferedPackage() throws Exception {
		// The helper outlives a case: an earlier case's download task may not have ended.
		DownloadHelper.getInstance().reset();
		SettingActivity setting = openSettings();
		Intent[] started = {clickItem(setting, string(R.string.setting_check_update))};
		waitFor(() -> started[0] != null || (started[0] = next(setting)) != null);
		Intent next = started[0];
		assertEquals(CheckUpdateActivity.class.getName(), next.getComponent().getClassName());
		CheckUpdateActivity check = Robolectric.buildActivity(CheckUpdateActivity.class, next).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CheckUpdateDialog);
		click(d.findViewById(R.id.btnOK));
		waitFor(() -> {
			Intent i = shadowOf(check).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
				File apk = new File(i.getData().getPath());
				assertEquals("waiqing-1.1.apk", apk.getName());
				assertEquals(20480, apk.length());
				return true;
			}
			return false;
		});
	}

	@Test
	public void aboutShowsTheVersionAndTheIntro() throws Exception {
		SettingActivity setting = openSettings();
		SettingAboutActivity about = start(SettingAboutActivity.class, clickItem(setting, string(R.string.setting_about)));
		assertEquals(string(R.string.setting_about_info) + "1.0", ((TextView) about.findViewById(R.id.tvAboutInfo)).getText().toString());
		click(about.findViewById(R.id.about));
		AppIntroduceActivity intro = start(AppIntroduceActivity.class, shadowOf(about).getNextStartedActivity());
		assertTrue(((android.support.v4.view.ViewPager) intro.findViewById(R.id.pager)).getAdapter().getCount() > 0);
	}

	@Test
	public void logoutReturnsToTheLoginScreen() throws Exception {
		logout(openSettings());
		assertTrue(!WQApplication.isLogined());
		// Sign in again (with the password the stand-in holds now).
		final Activity login = login(COMPANY, USER, Settings.user(sServer, COMPANY, USER).getString("pwd"));
		waitFor(() -> login.isFinishing());
	}

	/** Signs in and opens the settings tab. */
	static SettingActivity openSettings() throws Exception {
		if (!com.garbenor.waiqing.WQApplication.isLogined()) {
			startApp();
			final Activity login = login(COMPANY, USER, PASSWORD);
			waitFor(() -> login.isFinishing());
			// The login's own start of the main screen is not what the tests look for.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setCurrentTab(3);
		return (SettingActivity) main.getLocalActivityManager().getActivity("setting");
	}

	/** Taps logout and confirms; the login screen comes next. */
	static void logout(SettingActivity setting) throws Exception {
		clickItem(setting, "LoginOut");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof android.app.AlertDialog) {
			click(((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
		} else {
			click(d.findViewById(R.id.btnOK));
		}
		assertEquals(LoginActivity.class.getName(), next(setting).getComponent().getClassName());
	}

	/** The activity that a screen (or the group that holds it) started next. */
	public static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null && a.getParent() != null) {
			i = shadowOf(a.getParent()).getNextStartedActivity();
		}
		return i;
	}

	/** Taps the row whose item is the text, or an info item named so; returns the activity started. */
	public static Intent clickItem(PullToRefreshActivity a, String text) throws Exception {
		ListView lv = a.getListView();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); ++i) {
			Object item = adapter.getItem(i);
			boolean match = text.equals(item);
			if (item instanceof InfoItemAdapter.InfoItem) {
				InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem) item;
				match = text.equals(ii.mName) || text.equals(ii.getId());
			}
			if (match) {
				lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return next(a);
			}
		}
		throw new AssertionError("no row " + text);
	}

	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		assertNotNull(intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void type(SettingChangePassActivity pass, String pwd, String re, String old) {
		((EditText) pass.findViewById(R.id.etPwd)).setText(old);
		((EditText) pass.findViewById(R.id.etPwdNew)).setText(pwd);
		((EditText) pass.findViewById(R.id.etPwdRe)).setText(re);
		click(viewWithText(pass.getWindow().getDecorView(), string(R.string.ok)));
	}

	public static View viewWithText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View found = viewWithText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void writeImage(Intent intent) throws Exception {
		Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = new File(out.getPath());
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4});
		}
	}
}
