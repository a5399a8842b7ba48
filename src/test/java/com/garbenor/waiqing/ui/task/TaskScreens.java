package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.addressbooks.AdbTestBase;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Finds and works the views of the task screens the way a user does. */
abstract class TaskScreens extends AdbTestBase {

	/** Signs in, opens the main screen and taps the task tile; returns the function's screen. */
	static TaskTabActivity openTasks() throws Exception {
		return openTasks(USER);
	}

	static TaskTabActivity openTasks(String user) throws Exception {
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		drainStarted();
		tap(home, WQApplication.getFunctionInfo("21").mName);
		Intent intent = nextStarted();
		assertEquals(TaskTabActivity.class.getName(), intent.getComponent().getClassName());
		final TaskTabActivity tab = Robolectric.buildActivity(TaskTabActivity.class, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof TaskActivity && tasks(list(tab)).size() > 0);
		return tab;
	}

	/** The find screen that the find button put in the sliding menu. */
	static TaskFindActivity findScreen(TaskTabActivity tab) throws Exception {
		java.lang.reflect.Field f = com.garbenor.waiqing.activity.PerspectiveTab2Activity.class.getDeclaredField("mLastFindActivityId");
		f.setAccessible(true);
		return (TaskFindActivity) tab.getLocalActivityManager().getActivity((String) f.get(tab));
	}

	static TaskActivity list(TaskTabActivity tab) {
		return (TaskActivity) tab.getCurrentActivity();
	}

	/** The tasks that a list screen holds, in order. */
	static List<TaskActivity.Task> tasks(Activity a) {
		ListView lv = listView(a);
		List<TaskActivity.Task> out = new ArrayList<TaskActivity.Task>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			if (lv.getAdapter().getItem(i) instanceof TaskActivity.Task) {
				out.add((TaskActivity.Task) lv.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** Types a text in the edit screen that the row opens, and goes back. */
	static void typeRow(Activity fill, int rowText, String text) {
		ShadowActivity.IntentForResult launched = tapRow(fill, string(rowText));
		Activity editor = Robolectric.buildActivity(EditActivity.class, launched.intent).setup().get();
		((EditText) editor.findViewById(R.id.et)).setText(text);
		editor.onBackPressed();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitIdle();
	}

	/** Taps the row and sets the day in the date picker, then takes the time that the time picker offers. */
	static void pickDateTime(Activity fill, int rowText, Calendar when) {
		tapRow(fill, string(rowText));
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitIdle();
		net.simonvt.timepicker.TimePickerDialog t = (net.simonvt.timepicker.TimePickerDialog) ShadowDialog.getLatestDialog();
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitIdle();
	}

	/** Taps the grid's add cell and checks the named subordinates in the picker. */
	static void pickWorkers(Activity fill, String... names) throws Exception {
		tap(fill, string(R.string.add));
		ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		final SubordinateActivity sub = Robolectric.buildActivity(SubordinateActivity.class, launched.intent).setup().get();
		waitFor(() -> level(sub, 0).size() > 0);
		for (String name : names) {
			checkInLevel(sub, 0, name);
		}
		click(sub.findViewById(R.id.btnOK));
		shadowOf(fill).receiveResult(launched.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		waitIdle();
	}

	static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		ListView lv = listView(a);
		View row = rowWithText(lv, text);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Taps the list row of the item. */
	public static void tapItem(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
				waitIdle();
				return;
			}
		}
		throw new AssertionError("not in the list: " + item);
	}

	/** The texts of the list row of the item. */
	public static List<String> rowTexts(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				return texts(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
			}
		}
		return null;
	}

	/** Scrolls the list so that the row shows (the list lays its rows out again). */
	public static void showRow(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		waitIdle();
	}

	public static View rowWithText(ListView lv, String text) {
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
}
