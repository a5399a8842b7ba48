package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.garbenor.waiqing.WQApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 2: login, install, a locate that fails with GPS off, and logout are reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class UnusualTest extends Locating {

	@Test
	public void anomaliesAreRecordedAndUploaded() throws Exception {
		signIn(USER);
		runStartedServices();
		waitFor(() -> codes().contains(",7,") && codes().contains(",8,"));

		// tracking agreed, but at the upload time the device has no fix and GPS is off
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> LocateManager.getInstance().getLocateInfo() != null && LocateManager.getInstance().getLocateInfo().islocation == 1);
		runStartedServices();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idleToNextUpload();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(() -> { runStartedServices(); return codes().contains("," + UnusualManager.ErrorCode_CloseGPSAndNet + ","); });

		WQApplication.logout();
		waitFor(() -> codes().contains("," + UnusualManager.ErrorCode_Logout + ","));
		assertTrue(codes().indexOf(",7,") < codes().indexOf(",6,"));
	}

	/** The codes that the server got from zhang, in order, as ",7,8,...,". */
	private static String codes() throws Exception {
		JSONArray ja = held("unusual", "101");
		StringBuilder sb = new StringBuilder(",");
		for (int i = 0; i < ja.length(); ++i) {
			sb.append(ja.getJSONObject(i).getString("error_code")).append(',');
		}
		return sb.toString();
	}
}
