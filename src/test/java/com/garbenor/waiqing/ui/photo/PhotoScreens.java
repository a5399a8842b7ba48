package com.garbenor.waiqing.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finds and works the views of the photo screens the way a user does. */
abstract class PhotoScreens extends AppTestBase {

	static final String PLACE = "上海市黄浦区人民大道200号";

	/** Signs in, opens the main screen and taps the photo tile; returns the function's screen. */
	static PhotoTabActivity openPhotos() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		tap(home, WQApplication.getFunctionInfo("18").mName);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(home).getNextStartedActivity();
		}
		assertEquals(PhotoTabActivity.class.getName(), intent.getComponent().getClassName());
		final PhotoTabActivity tab = Robolectric.buildActivity(PhotoTabActivity.class, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof PhotoActivity
				&& reports(listView(tab.getCurrentActivity())).size() > 0);
		return tab;
	}

	static PhotoActivity list(PhotoTabActivity tab) {
		return (PhotoActivity) tab.getCurrentActivity();
	}

	/** The find screen that the find button put in the sliding menu. */
	static PhotoFindActivity findScreen(PhotoTabActivity tab) throws Exception {
		java.lang.reflect.Field f = com.garbenor.waiqing.activity.PerspectiveTab2Activity.class.getDeclaredField("mLastFindActivityId");
		f.setAccessible(true);
		return (PhotoFindActivity) tab.getLocalActivityManager().getActivity((String) f.get(tab));
	}

	/** Opens the fill screen from the list's add row, with the device at PLACE. */
	static PhotoFillActivity openFill(PhotoTabActivity tab) throws Exception {
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		Bundle extras = new Bundle();
		extras.putString("desc", PLACE);
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		ListView lv = listView(list(tab));
		showRow(lv, 0);
		tap(list(tab), string(R.string.add));
		return Robolectric.buildActivity(PhotoFillActivity.class, shadowOf(list(tab)).getNextStartedActivity()).setup().get();
	}

	/** Picks the type in the type screen (its list comes from the server). */
	static void pickType(PhotoFillActivity fill, String type) throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.type));
		PhotoTypeActivity types = Robolectric.buildActivity(PhotoTypeActivity.class, launched.intent).setup().get();
		final ListView lv = listView(types);
		waitFor(() -> rowWithText(lv, type) != null);
		View row = rowWithText(lv, type);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		shadowOf(fill).receiveResult(launched.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		idle();
	}

	/** Types the remark in the edit screen and goes back. */
	static void typeRemark(PhotoFillActivity fill, String remark) throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.photo_remark));
		Activity editor = Robolectric.buildActivity(EditActivity.class, launched.intent).setup().get();
		((EditText) editor.findViewById(R.id.et)).setText(remark);
		editor.onBackPressed();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	/**
	 * Taps the add-photo cell; the camera app (a device) returns a picture in the file it was given.
	 * The device has two camera apps: the app's provider picks the system one, so no chooser shows.
	 */
	static void takePhoto(PhotoFillActivity fill) throws Exception {
		for (String pkg : new String[] { "com.meitu.meiyancamera", "com.android.camera" }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Camera";
			shadowOf(fill.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
		}
		ListView lv = listView(fill);
		showRow(lv, lv.getAdapter().getCount() - 1);
		List<View> cells = new ArrayList<View>();
		collectById(fill.getWindow().getDecorView(), R.id.ivPic, cells);
		click(clickable(cells.get(cells.size() - 1)));
		ShadowActivity.IntentForResult camera = shadowOf(fill).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals("com.android.camera", camera.intent.getPackage());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(out.getPath());
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(fill).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
	}

	static ShadowActivity.IntentForResult tapRow(Activity a, String text) throws Exception {
		final ListView lv = listView(a);
		waitFor(() -> rowWithText(lv, text) != null);
		View row = rowWithText(lv, text);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** The submitted reports that the list holds, in order. */
	static List<Photo> reports(ListView lv) {
		List<Photo> out = new ArrayList<Photo>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Photo && !(item instanceof PhotoDraft)) {
				out.add((Photo) item);
			}
		}
		return out;
	}

	static List<PhotoDraft> drafts(ListView lv) {
		List<PhotoDraft> out = new ArrayList<PhotoDraft>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			if (lv.getAdapter().getItem(i) instanceof PhotoDraft) {
				out.add((PhotoDraft) lv.getAdapter().getItem(i));
			}
		}
		return out;
	}
}
