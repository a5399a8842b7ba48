package com.garbenor.waiqing.ui.approval;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.app.AlertDialog;
import android.app.Dialog;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.main.MainActivity;

import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Signs in and opens an approval function from the main screen. */
public abstract class ApprovalTestBase extends AppTestBase {

	/** Signs in as the user, opens the main screen, the folder and the function; returns its screen. */
	protected static Activity openFunction(String user, String folder, String function) throws Exception {
		startApp();
		final LoginActivity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Activity home = main.getLocalActivityManager().getActivity("home");
		waitFor(() -> findText(home.getWindow().getDecorView(), folder) != null);
		click(cellOf(findText(home.getWindow().getDecorView(), folder)));
		View fun = findText(main.getWindow().getDecorView(), function);
		click(cellOf(fun));
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(main).getNextStartedActivity();
		}
		return Robolectric.buildActivity(intent.getComponent().getClassName().equals("") ? null : classOf(intent), intent).setup().get();
	}

	/** Runs what the main looper holds, with a moment for the app's worker threads. */
	public static void settle() throws Exception {
		for (int i = 0; i < 3; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the app asked to start last, created and shown. */
	protected static Activity started() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		settle();
		return a;
	}

	/** Hands the result that the picker finished with to the screen that started it. */
	protected static void returnTo(Activity caller, Activity picker) throws Exception {
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
	}

	/**
	 * The person picker (LeaderActivity / SingleChooseFromOrgActivity, the address book's screens)
	 * was started: it hands back the person that is picked there, as those screens do.
	 */
	protected static void pickPerson(Activity caller, String uid, String name) throws Exception {
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(request.getComponent().getClassName().startsWith("com.garbenor.waiqing.activity.choose."));
		Intent data = new Intent();
		data.putExtra("result", new FindActivity.FindResult(uid, name));
		shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
		settle();
	}

	/** Taps the row of the screen's list that shows the text. */
	protected static void clickRow(Activity a, String text) throws Exception {
		clickRow(a, text, 0);
	}

	/** Taps the row that shows the text, skipping the first matches. */
	protected static void clickRow(Activity a, String text, int skip) throws Exception {
		// what a step loads comes in after the main looper has run
		waitFor(() -> rows(a).toString().contains(text));
		ListView lv = listView(a);
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); ++i) {
			if (!adapter.isEnabled(i)) {
				continue;
			}
			View v = adapter.getView(i, null, lv);
			// a detail group (InfoItemGroupAdapter) holds its rows in a list of its own
			ListView inner = find(v, ListView.class);
			if (inner != null && inner.getAdapter() != null) {
				for (int j = 0; j < inner.getAdapter().getCount(); ++j) {
					View iv = inner.getAdapter().getView(j, null, inner);
					if (texts(iv).contains(text) && skip-- == 0) {
						inner.performItemClick(iv, j, inner.getAdapter().getItemId(j));
						settle();
						return;
					}
				}
			}
			if (texts(v).contains(text) && skip-- == 0) {
				lv.performItemClick(v, i, adapter.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The texts of all rows of the screen's list. */
	protected static List<String> rows(Activity a) {
		ListView lv = listView(a);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			View v = lv.getAdapter().getView(i, null, lv);
			out.addAll(texts(v));
			ListView inner = find(v, ListView.class);
			for (int j = 0; inner != null && inner.getAdapter() != null && j < inner.getAdapter().getCount(); ++j) {
				out.addAll(texts(inner.getAdapter().getView(j, null, inner)));
			}
		}
		return out;
	}

	/** The view with the id in the rows of the screen's list. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T inRows(Activity a, int id) {
		ListView lv = listView(a);
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			View v = lv.getAdapter().getView(i, null, lv).findViewById(id);
			if (v != null) {
				return (T) v;
			}
		}
		return null;
	}

	public static ListView listView(Activity a) {
		return find(a.getWindow().getDecorView(), ListView.class);
	}

	/** Taps the add-photo cell; the camera app (a device) writes a picture to the file it was given. */
	protected static void takePhoto(Activity fill) throws Exception {
		ListView lv = listView(fill);
		lv.setSelection(lv.getAdapter().getCount() - 1);
		View root = fill.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		List<View> cells = new ArrayList<View>();
		byId(root, com.garbenor.waiqing_dichan.R.id.ivPic, cells);
		click(cellOf(cells.get(cells.size() - 1)));
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(fill).getNextStartedActivityForResult();
		android.net.Uri out = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.io.File file = new java.io.File(out.getPath());
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
			android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(fill).receiveResult(camera.intent, Activity.RESULT_OK, null);
		settle();
	}

	static void byId(View v, int id, List<View> out) {
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				byId(g.getChildAt(i), id, out);
			}
		}
	}

	/** Taps the (tab) button that shows the text. */
	public static void tapButton(Activity a, String text) throws Exception {
		View v = findText(a.getWindow().getDecorView(), text);
		assertTrue("no button " + text, v != null);
		click(cellOf(v));
		settle();
	}

	/** Taps the button of the dialog shown last. */
	protected static void answer(int which) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		((AlertDialog) d).getButton(which).performClick();
		settle();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				T found = find(g.getChildAt(i), c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the function as the user and waits for its list to show the row. */
	protected static Activity openList(String user, String folder, String function, String row) throws Exception {
		final ActivityGroup tab = (ActivityGroup) openFunction(user, folder, function);
		waitFor(() -> currentTab(tab) != null);
		final Activity list = currentTab(tab);
		waitFor(() -> rows(list).contains(row));
		return list;
	}

	/** Opens the function's list as the user and the detail of the row. */
	protected static Activity openDetail(String user, String folder, String function, String row) throws Exception {
		Activity list = openList(user, folder, function, row);
		clickRow(list, row);
		final Activity detail = started();
		waitFor(() -> rows(detail).size() > 4);
		return detail;
	}

	/** The id of the find screen that the tab screen shows beside its list. */
	protected static String lastFindId(Activity tab) {
		return org.robolectric.util.ReflectionHelpers.getField(tab, "mLastFindActivityId");
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) throws Exception {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** The clickable view holding the text (a grid cell). */
	static View cellOf(View v) {
		while (v != null && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The current list activity inside a tab screen. */
	protected static Activity currentTab(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	protected static TextView findText(View v, String text) {
		List<TextView> out = new ArrayList<TextView>();
		collect(v, text, out);
		return out.isEmpty() ? null : out.get(0);
	}

	static void collect(View v, String text, List<TextView> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			out.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				collect(g.getChildAt(i), text, out);
			}
		}
	}

	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		texts(v, out);
		return out;
	}

	static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	protected static void pickDate(Activity fill, String row, int year, int month, int day) throws Exception {
		clickRow(fill, row);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(year, month, day);
		answer(DialogInterface.BUTTON_POSITIVE);
		// the time picker follows; its time is kept
		answer(DialogInterface.BUTTON_POSITIVE);
	}
}
