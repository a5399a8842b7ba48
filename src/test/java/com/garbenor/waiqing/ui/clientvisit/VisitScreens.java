package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finds and works the views of the visit screens (as the photo tests do) the way a user does. */
abstract class VisitScreens extends AppTestBase {

	static final String PLACE = "上海市黄浦区人民大道200号";

	/** Signs in, opens the main screen and taps the visit tile; returns the function's screen. */
	static ClientVisitTabActivity openVisits() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		tap(home, WQApplication.getFunctionInfo("8").mName);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(home).getNextStartedActivity();
		}
		assertEquals(ClientVisitTabActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitTabActivity tab = Robolectric.buildActivity(ClientVisitTabActivity.class, intent).setup().get();
		idle();
		return tab;
	}

	/** Taps the title's add button with the device at PLACE; returns the fill screen. */
	static ClientVisitFillActivity openFill(ClientVisitTabActivity tab) throws Exception {
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		Bundle extras = new Bundle();
		extras.putString("desc", PLACE);
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		tap(tab, string(R.string.clientvisit_add));
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(ClientVisitFillActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitFillActivity fill = Robolectric.buildActivity(ClientVisitFillActivity.class, intent).setup().get();
		idle();
		return fill;
	}

	/** Picks the client in the client screen (its list comes from the client module). */
	static void pickClient(Activity fill, String company) throws Exception {
		waitFor(() -> viewWithText(fill.getWindow().getDecorView(), string(R.string.customer)) != null);
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.customer));
		Activity clients = Robolectric.buildActivity(com.garbenor.waiqing.ui.clientmanage.CompanyActivity.class,
				launched.intent).setup().get();
		final ListView lv = listView(clients);
		waitFor(() -> rowWithText(lv, company) != null);
		View row = rowWithText(lv, company);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		idle();
	}

	/** Types the summary into the fill screen's edit box. */
	static void typeSummary(Activity fill, String summary) {
		View row = viewWithText(fill.getWindow().getDecorView(), string(R.string.clientvisit_summary));
		while (row.findViewById(R.id.et) == null) {
			row = (View) row.getParent();
		}
		((EditText) row.findViewById(R.id.et)).setText(summary);
		idle();
	}

	/** Picks "look at my own" in the title's menu; returns the own visit list once loaded. */
	static ClientVisitActivity lookSelf(ClientVisitTabActivity tab) throws Exception {
		// the title's menu is filled once the view type (/index/auth) is back, which adds the first tab
		waitFor(() -> tab.getCurrentActivity() != null);
		tap(tab, WQApplication.getFunctionInfo("8").mName);
		tapRow(tab, string(R.string.clientvisit_look_self));
		idle();
		waitFor(() -> tab.getCurrentActivity() instanceof ClientVisitActivity
				&& visits(listView(tab.getCurrentActivity())).size() > 0);
		return (ClientVisitActivity) tab.getCurrentActivity();
	}

	/** The sent visits that the list holds, in order. */
	static List<ClientVisitActivity.ClientVisit> visits(ListView lv) {
		List<ClientVisitActivity.ClientVisit> out = new ArrayList<ClientVisitActivity.ClientVisit>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ClientVisitActivity.ClientVisit && !(item instanceof ClientVisitDraft)) {
				out.add((ClientVisitActivity.ClientVisit) item);
			}
		}
		return out;
	}

	/** Taps the add-photo cell; the camera app (a device) returns a picture in the file it was given. */
	static void takePhoto(Activity fill) throws Exception {
		ListView lv = listView(fill);
		showRow(lv, lv.getAdapter().getCount() - 1);
		List<View> cells = new ArrayList<View>();
		collectById(fill.getWindow().getDecorView(), R.id.ivPic, cells);
		click(clickable(cells.get(cells.size() - 1)));
		ShadowActivity.IntentForResult camera = shadowOf(fill).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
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

	/** Taps the list row that shows the text, in whichever list holds it. */
	static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		List<View> lists = new ArrayList<View>();
		collectByClass(root, ListView.class, lists);
		for (View l : lists) {
			ListView lv = (ListView) l;
			if (lv.getAdapter() == null) {
				continue;
			}
			View row = rowWithText(lv, text);
			if (row != null) {
				lv.performItemClick(row, lv.getPositionForView(row), 0);
				return shadowOf(a).getNextStartedActivityForResult();
			}
		}
		throw new AssertionError("no row " + text);
	}
}
