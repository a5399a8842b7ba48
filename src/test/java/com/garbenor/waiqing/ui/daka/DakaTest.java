package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Circle;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Clocking in (function "1"): the day's rules from the backend, the place from the location
 * stand-in, the status that DakaActivity computes from the rules and the server's time.
 */
@RunWith(RobolectricTestRunner.class)
public class DakaTest extends AttendanceTestBase {

	@Test
	public void clocksInLateAtTheAllowedPlace() throws Exception {
		// Wednesday 09:05, start 09:00 with 10 minutes allowed: late
		setServerTime(2025, 3, 12, 9, 5);
		MainActivity main = signIn(USER);
		final DakaActivity daka = openFunction(main, "1");
		setPlace(SITE_LAT + 0.0005, SITE_LNG, "人民广场");
		waitFor(() -> daka.findViewById(R.id.btnWork).isEnabled()
				&& "人民广场附近".equals(text(daka.findViewById(R.id.tvAddress))));

		// the map shows the allowed circle (300 m) and the device's place
		AMap map = ((SupportMapFragment) daka.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		boolean site = false;
		for (Circle c : map.getCircles()) {
			site |= c.getRadius() == 300 && c.getCenter().latitude == SITE_LAT;
		}
		assertTrue(site);

		// a second clock-in screen, opened before the clock-in below
		final DakaActivity again = org.robolectric.Robolectric.buildActivity(DakaActivity.class, daka.getIntent()).setup().get();
		waitFor(() -> again.findViewById(R.id.btnWork).isEnabled());

		click(daka.findViewById(R.id.btnWork));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.daka_late), text(dialog.findViewById(R.id.tvTip)));
		click(dialog.findViewById(R.id.btnOK));
		waitFor(() -> !daka.findViewById(R.id.btnWork).isEnabled());
		assertEquals("09:05 " + string(R.string.daka), text(daka.findViewById(R.id.tvWork)));

		// an abnormal clock-in asks for an explanation, which opens the day's records
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		click(ask.findViewById(android.R.id.button1));
		CheckInRecordDetailActivity detail = next();
		waitForText(detail, "09:05(" + string(R.string.daka_late) + ")");

		// the same clock-in again from the older screen: the backend refuses, the screen says why
		click(again.findViewById(R.id.btnWork));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
		waitFor(() -> "已经打过卡了，不能重复打卡".equals(latestToast()));
	}

	@Test
	public void outsideTheRangeShowsAPlaceErrorAndOffWorkEarlyIsEarly() throws Exception {
		// Thursday 17:55, end 18:00 with 10 minutes allowed, 3 km away
		setServerTime(2025, 3, 13, 17, 55);
		MainActivity main = signIn("li");
		final DakaActivity daka = openFunction(main, "1");
		setPlace(SITE_LAT + 0.03, SITE_LNG, "虹口");
		waitFor(() -> daka.findViewById(R.id.btnOffWork).isEnabled()
				&& "虹口附近".equals(text(daka.findViewById(R.id.tvAddress))));
		click(daka.findViewById(R.id.btnOffWork));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.daka_status_loc_error) + "、" + string(R.string.daka_leave_early),
				text(dialog.findViewById(R.id.tvTip)));
	}
}
