package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import backend.Locate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the home screen asks for consent, then fixes are taken at the upload times and sent. */
@RunWith(RobolectricTestRunner.class)
public class PositionUploadTest extends Locating {

	@Test
	public void agreedTrackingUploadsAtTheTimesAndKeepsFixesWithoutNetwork() throws Exception {
		final HomeCommonActivity home = signIn(USER);
		// islocation 2: the agree dialog shows the upload times
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> LocateManager.getInstance().getLocateInfo() != null && LocateManager.getInstance().getLocateInfo().islocation == 1);
		assertEquals(1, Locate.stateOf(sServer, "settings", "101").getInt("islocation"));
		assertEquals(View.GONE, home.findViewById(R.id.viewLocus).getVisibility());

		setPosition(31.2304, 121.4737, "上海市黄浦区人民广场");
		runStartedServices();
		long at = idleToNextUpload();
		waitFor(() -> held("points", "101").length() == 1);
		JSONObject p = held("points", "101").getJSONObject(0);
		assertEquals(at / 1000, p.getLong("time"));
		assertEquals(31.2304, p.getDouble("lat"), 1e-6);
		assertEquals("上海市黄浦区人民广场附近", p.getString("location"));
		waitFor(() -> XDB.getInstance().readAll(LocateService.LocationInfo.class, true).isEmpty());

		// without network the next fix is kept, and sent when the service starts again
		setNetwork(false);
		stopServer();
		setPosition(31.2397, 121.4998, "上海市浦东新区陆家嘴");
		long at2 = idleToNextUpload();
		waitFor(() -> XDB.getInstance().readAll(Unusual.class, true).size() > 0
				&& XDB.getInstance().readAll(LocateService.LocationInfo.class, true).size() == 1);
		assertTrue(hasCode(UnusualManager.ErrorCode_NoNet));
		restartServer();
		// the new server starts from the seed; the consent given is still there
		Locate.stateOf(sServer, "settings", "101").put("islocation", 1);
		setNetwork(true);
		home();
		waitFor(() -> { runStartedServices(); return held("points", "101").length() > 0; });
		assertEquals(at2 / 1000, held("points", "101").getJSONObject(0).getLong("time"));
	}

	private static boolean hasCode(int code) {
		for (Unusual u : XDB.getInstance().readAll(Unusual.class, true)) {
			if (u.mErrorCode == code) {
				return true;
			}
		}
		return false;
	}
}
