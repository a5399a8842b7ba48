package com.garbenor.waiqing.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		PhotoTabActivity tab = openPhotos();
		waitFor(() -> tab.getCurrentActivity() instanceof PhotoActivity);
		PhotoActivity list = (PhotoActivity) tab.getCurrentActivity();
		waitFor(() -> texts(list.getWindow().getDecorView()).contains("活动照"));
		System.out.println("LIST: " + texts(list.getWindow().getDecorView()));
		ListView lv = listView(list);
		System.out.println("ROWS: " + photos(lv).size());
		showRow(lv, lv.getAdapter().getCount() - 3);
		waitFor(() -> photos(lv).size() == 12);
		showRow(lv, 0);
		click(list.findViewById(com.garbenor.waiqing_dichan.R.id.btnFill));
		Intent fill = shadowOf(list).getNextStartedActivity();
		if (fill == null) fill = shadowOf(tab).getNextStartedActivity();
		System.out.println("FILL: " + fill);
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		android.os.Bundle b = new android.os.Bundle();
		b.putString("desc", "上海市黄浦区人民大道200号");
		loc.setExtras(b);
		LocationManagerProxy.setLocation(loc);
		PhotoFillActivity f = Robolectric.buildActivity(PhotoFillActivity.class, fill).setup().get();
		waitFor(() -> true);
		System.out.println("FILLTEXTS: " + texts(f.getWindow().getDecorView()));
		// type
		ListView flv = listView(f);
		View typeRow = rowWithText(flv, "类型");
		flv.performItemClick(typeRow, flv.getPositionForView(typeRow), 0);
		org.robolectric.shadows.ShadowActivity.IntentForResult typeIntent = shadowOf(f).getNextStartedActivityForResult();
		PhotoTypeActivity types = Robolectric.buildActivity(PhotoTypeActivity.class, typeIntent.intent).setup().get();
		ListView tlv = listView(types);
		waitFor(() -> rowWithText(tlv, "货架照") != null);
		View shelf = rowWithText(tlv, "货架照");
		tlv.performItemClick(shelf, tlv.getPositionForView(shelf), 0);
		System.out.println("TYPE result " + shadowOf(types).getResultCode() + " " + shadowOf(types).getResultIntent() + " finishing " + types.isFinishing());
		shadowOf(f).receiveResult(typeIntent.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		waitFor(() -> true);
		// camera
		showRow(flv, flv.getAdapter().getCount() - 1);
		List<View> pics = new ArrayList<View>();
		collectById(f.getWindow().getDecorView(), com.garbenor.waiqing_dichan.R.id.ivPic, pics);
		View cell = pics.get(pics.size() - 1);
		while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
		click(cell);
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(f).getNextStartedActivityForResult();
		System.out.println("CAMERA " + camera.intent + " " + camera.intent.getExtras());
		android.net.Uri out = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		writeJpeg(new java.io.File(out.getPath()));
		shadowOf(f).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(() -> true);
		System.out.println("PHOTOS " + f.getAllPhoto() + " exists " + new java.io.File(out.getPath()).exists());
		System.out.println("FILLTEXTS2: " + texts(f.getWindow().getDecorView()));
		View remarkRow = rowWithText(flv, "照片说明");
		flv.performItemClick(remarkRow, flv.getPositionForView(remarkRow), 0);
		org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(f).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(com.garbenor.waiqing.editactivity.EditActivity.class, edit.intent).setup().get();
		((android.widget.EditText) editor.findViewById(com.garbenor.waiqing_dichan.R.id.et)).setText("门头新装");
		editor.onBackPressed();
		shadowOf(f).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitFor(() -> true);
		showRow(flv, 0);
		System.out.println("FILLTEXTS3: " + texts(f.getWindow().getDecorView()));
		tapText(f, "提交");
		waitFor(() -> f.isFinishing());
		System.out.println("TOAST " + latestToast());
		waitFor(() -> photos(lv).size() == 13);
		System.out.println("HEAD " + photos(lv).get(0).photo_type_name + " " + photos(lv).get(0).remark + " " + photos(lv).get(0).urls + " " + photos(lv).get(0).location);
	}

	static void tapText(Activity a, String text) {
		View v = viewWithText(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		click(v);
	}

	static void writeJpeg(java.io.File file) throws Exception {
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
		}
	}

	static void collectById(View v, int id, List<View> out) {
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) collectById(g.getChildAt(i), id, out);
		}
	}

	static void collectByClass(View v, Class<?> c, List<View> out) {
		if (c.isInstance(v)) out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) collectByClass(g.getChildAt(i), c, out);
		}
	}

	static View rowWithText(ListView lv, String text) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			for (int i = 0; i < lv.getChildCount(); ++i) {
				if (viewWithText(lv.getChildAt(i), text) != null) {
					return lv.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Scrolls the list so that the row shows (the list lays its rows out again). */
	static void showRow(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static ListView listView(Activity list) {
		return (ListView) find(list.getWindow().getDecorView(), ListView.class);
	}

	static View find(View v, Class<?> c) {
		if (c.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View found = find(g.getChildAt(i), c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The submitted reports that the list holds, in order. */
	static List<Photo> photos(ListView lv) {
		List<Photo> out = new ArrayList<Photo>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Photo && !(item instanceof PhotoDraft)) {
				out.add((Photo) item);
			}
		}
		return out;
	}

	/** Signs in, opens the main screen and taps the photo tile. */
	static PhotoTabActivity openPhotos() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		View tile = viewWithText(home.getWindow().getDecorView(), WQApplication.getFunctionInfo("18").mName);
		while (!tile.hasOnClickListeners()) {
			tile = (View) tile.getParent();
		}
		click(tile);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(home).getNextStartedActivity();
		}
		assertEquals(PhotoTabActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoTabActivity.class, intent).setup().get();
	}

	static View viewWithText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View found = viewWithText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
