package com.garbenor.waiqing.locate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing.activity.main.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import backend.BackendServer;
import backend.Locate;

/** What the location tests share: sign-in, the device's position and network, and the services. */
public abstract class Locating extends AppTestBase {

	/** Signs in from the launcher and returns the main screen's home tab. */
	protected static HomeCommonActivity signIn(String user) throws Exception {
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		return home();
	}

	/** Opens the main screen (as after a restart) and returns its home tab. */
	protected static HomeCommonActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (HomeCommonActivity) main.getLocalActivityManager().getActivity("home");
	}

	/** Where the device is now (the AMap location stand-in reports it). */
	protected static void setPosition(double lat, double lng, String desc) {
		AMapLocation l = new AMapLocation("lbs");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(25);
		l.setTime(System.currentTimeMillis());
		Bundle b = new Bundle();
		b.putString("desc", desc);
		l.setExtras(b);
		LocationManagerProxy.setLocation(l);
	}

	protected static void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (on) {
			shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		} else {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/** Runs the services that the app asked Android to start since the last call (one of each). */
	protected static void runStartedServices() {
		Intent it;
		while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			boolean locate = LocateService.class.getName().equals(it.getComponent().getClassName());
			ServiceController<? extends Service> c = locate ? sLocate : sUnusual;
			if (c == null) {
				c = locate ? Robolectric.buildService(LocateService.class, it).create()
						: Robolectric.buildService(UnusualUploadService.class, it).create();
				if (locate) {
					sLocate = c;
				} else {
					sUnusual = c;
				}
			}
			c.withIntent(it).startCommand(0, 1);
		}
	}

	/** A fresh device: no services, no fix (the classes' statics outlive a test in Robolectric). */
	@Before
	public void freshDevice() {
		sLocate = null;
		sUnusual = null;
		LocationManagerProxy.setLocation(null);
		ReflectionHelpers.setStaticField(XLocationManager.class, "mLastLocation", null);
		ReflectionHelpers.setStaticField(XLocationManager.class, "mCurrentListener", null);
	}

	private static ServiceController<? extends Service> sLocate;
	private static ServiceController<? extends Service> sUnusual;

	/** Lets the clock run up to the next upload time of the settings and a little beyond. */
	protected static long idleToNextUpload() {
		long now = XApplication.getFixSystemTime();
		long next = LocateManager.getInstance().getLocateInfo().getNextUploadTime(now);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - now + 1000));
		return next;
	}

	protected static JSONArray held(String kind, String uid) throws Exception {
		JSONArray ja = Locate.state(sServer).getJSONObject(kind).optJSONArray(uid);
		return ja == null ? new JSONArray() : ja;
	}

	/** The backend goes away (or comes back on the same address). */
	protected static void stopServer() {
		sPort = sServer.getPort();
		sServer.stop();
	}

	protected static void restartServer() throws Exception {
		sServer = BackendServer.start(sPort, new java.io.File("stubs/backend/data.json"));
	}

	private static int sPort;
}
