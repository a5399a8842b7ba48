package com.garbenor.waiqing.ui.locus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceRegistry;
import com.amap.api.services.core.PoiItem;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.main.HomeCommonActivity;
import com.garbenor.waiqing.im.ChatTestBase;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 5's "where is he now": the leader's request goes through the chat server to li's app. */
@RunWith(RobolectricTestRunner.class)
public class TimelyLocateTest extends ChatTestBase {

	@Test
	public void leaderSeesWhereLiIsNow() throws Exception {
		HomeCommonActivity home = (HomeCommonActivity) signIn(USER).getLocalActivityManager().getActivity("home");
		final SubordinateLocusActivity locus = (SubordinateLocusActivity) LocusTest.open(home, "5").getActivity(0);
		ListView people = LocusTest.waitForPeople(locus);
		people.performItemClick(null, LocusTest.userAt(people), 0);
		waitFor(() -> "102".equals(locus.getCurrentUserId()) && locus.mLocusAttach != null);

		// li signed out: nobody answers, and after 30 s the code's text
		click(locus.mBtnOperation);
		click(locus.mBtnLocation);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(locus.getString(R.string.locus_can_not_get_ta_location_by_ta_not_exist, "李业务"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// li signed in: his app starts locating, and its upload brings his position to the map
		try (RawClient li = new RawClient("102", PASSWORD)) {
			li.next("login");
			click(locus.mBtnOperation);
			click(locus.mBtnLocation);
			JSONObject ask = li.next("notice");
			assertEquals("locate", ask.getString("notice"));
			li.request(new JSONObject().put("type", "notice").put("to", ask.getString("from")).put("notice", "locatestart"));
			waitFor(() -> string(R.string.locus_ta_start_locating).equals(latestToast()));
			post("/locus/online", "id=101&lat=31.2397&lng=121.4998&location=" + java.net.URLEncoder.encode("上海市浦东新区陆家嘴", "UTF-8")
					+ "&location_type=1&acc=30&uptime=" + System.currentTimeMillis() / 1000 + "&status=1");
			waitFor(() -> locus.mTaLocationMarker != null);
			assertEquals(121.4998, locus.mTaLocationMarker.getPosition().longitude, 1e-9);
			assertTrue(texts(locus.mViewDetailContent).toString().contains("上海市浦东新区陆家嘴"));
		}
	}

	@Test
	public void locateStartBeforeAnyoneIsPickedIsIgnored() throws Exception {
		HomeCommonActivity home = (HomeCommonActivity) signIn(USER).getLocalActivityManager().getActivity("home");
		final SubordinateLocusActivity locus = (SubordinateLocusActivity) LocusTest.open(home, "5").getActivity(0);
		LocusTest.waitForPeople(locus);
		try (RawClient li = new RawClient("102", PASSWORD)) {
			li.next("login");
			li.request(new JSONObject().put("type", "notice").put("to", "101").put("notice", "locatestart"));
			// notices run in order, so once zhang's app answers this one the first has been handled
			li.request(new JSONObject().put("type", "notice").put("to", "101").put("notice", "locate"));
			li.next("notice");
			idle();
		}
		assertFalse(locus.isFinishing());
	}

	@Test
	public void liAnswersWithHisPositionAndAddress() throws Exception {
		PoiItem place = new PoiItem("p1", new LatLonPoint(31.2397, 121.4998), "东方明珠", "世纪大道1号");
		place.setCityName("上海市");
		place.setAdName("浦东新区");
		PlaceRegistry.addPlace(place);
		AMapLocation l = new AMapLocation("lbs");
		l.setLatitude(31.2398);
		l.setLongitude(121.4997);
		l.setAccuracy(25);
		LocationManagerProxy.setLocation(l);
		signIn("li");
		try (RawClient zhang = new RawClient("101", PASSWORD)) {
			zhang.next("login");
			zhang.request(new JSONObject().put("type", "notice").put("to", "102").put("notice", "locate"));
			assertEquals("locatestart", zhang.next("notice").getString("notice"));
			JSONObject reply = zhang.next("notice");
			assertEquals("locatereply", reply.getString("notice"));
			JSONObject position = new JSONObject(reply.getString("content"));
			assertEquals("102", position.getString("uid"));
			assertEquals(31.2398, position.getDouble("lat"), 1e-9);
			assertTrue(position.getString("location"), position.getString("location").startsWith("上海市浦东新区世纪大道1号"));
		}
	}

	@Test
	public void liWithoutPositionAnswersLocateFail() throws Exception {
		LocationManagerProxy.setLocation(null);
		ReflectionHelpers.setStaticField(XLocationManager.class, "mLastLocation", null);
		signIn("li");
		try (RawClient zhang = new RawClient("101", PASSWORD)) {
			zhang.next("login");
			zhang.request(new JSONObject().put("type", "notice").put("to", "102").put("notice", "locate"));
			JSONObject fail = zhang.next("notice");
			assertEquals("locatefail", fail.getString("notice"));
			assertEquals("1", fail.getString("subtype"));
		}
	}
}
