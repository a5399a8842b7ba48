package com.garbenor.waiqing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import backend.BackendServer;

/**
 * Runs the app the way Android does (the manifest's application, then its launcher activity)
 * against the backend stand-in, which each test class starts on a free port.
 */
public abstract class AppTestBase {

	public static final String COMPANY = "demo";
	public static final String USER = "zhang";
	public static final String PASSWORD = "123456";

	protected static BackendServer sServer;

	@BeforeClass
	public static void startBackend() throws Exception {
		sServer = BackendServer.start(0, new File("stubs/backend/data.json"));
		System.setProperty(WUtils.PROPERTY_ServerPrefix, sServer.getPrefix());
	}

	@AfterClass
	public static void stopBackend() {
		sServer.stop();
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	public static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; latest toast: " + latestToast());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the launcher and returns the activity that it opens next. */
	protected static Intent startApp() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ViewPager pager = (ViewPager) start.findViewById(R.id.pager);
		if (pager != null) {
			// First use: the guide pages show, and the last one's button goes on.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			start.findViewById(R.id.btnOK).performClick();
		}
		return shadowOf(start).getNextStartedActivity();
	}

	/** Types the login fields and taps OK; returns the login screen. */
	protected static LoginActivity login(String company, String user, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.etCompany)).setText(company);
		((EditText) activity.findViewById(R.id.etUser)).setText(user);
		((EditText) activity.findViewById(R.id.etPwd)).setText(password);
		activity.findViewById(R.id.btnOK).performClick();
		return activity;
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the views under v (v too) that have the id. */
	public static void collectById(View v, int id, List<View> out) {
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collectById(g.getChildAt(i), id, out);
			}
		}
	}

	/** Adds the views under v (v too) that are of the class. */
	public static void collectByClass(View v, Class<?> c, List<View> out) {
		if (c.isInstance(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collectByClass(g.getChildAt(i), c, out);
			}
		}
	}
}
