package com.garbenor.waiqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher, signs in with the README's sample account and prints the main
 * screen's texts (README: mvn -q test -Dtest=AppStartTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

	@Test
	public void signsInAndShowsTheGrantedFunctions() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		assertTrue(home instanceof HomeCommonActivity);
		waitFor(() -> true);

		List<String> texts = new ArrayList<String>();
		collectTexts(home.getWindow().getDecorView(), texts);
		System.out.println("Main screen: " + texts);
		assertTrue(texts.contains(WQApplication.getHomeName()));
		assertTrue(texts.contains(WQApplication.getFunctionInfo("18").mName));
		assertEquals("外勤演示", WQApplication.getHomeName());
		saveScreenshot(main.getWindow().getDecorView());

		// A restart opens the main screen while the login is kept; logout goes back to the login
		// screen, which keeps the company and user but not the password.
		assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
		WQApplication.logout();
		assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(COMPANY, ((EditText) again.findViewById(R.id.etCompany)).getText().toString());
		assertEquals(USER, ((EditText) again.findViewById(R.id.etUser)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.etPwd)).getText().toString());
	}

	@Test
	public void aNetworkChangeWithoutWifiInfoKeepsTheAppRunning() throws Exception {
		startApp();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Some devices have no Wi-Fi network info at all.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		assertFalse(shadowOf(app).getReceiversForIntent(change).isEmpty());
		app.sendBroadcast(change);
		idle();
		assertFalse(login.isFinishing());
	}

	private static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collectTexts(g.getChildAt(i), out);
			}
		}
	}

	private static void saveScreenshot(View root) {
		try {
			int w = root.getWidth() > 0 ? root.getWidth() : 480;
			int h = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screenshots");
			dir.mkdirs();
			try (FileOutputStream os = new FileOutputStream(new File(dir, "main.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		} catch (Throwable e) {
			System.out.println("No screenshot: " + e);
		}
	}
}
