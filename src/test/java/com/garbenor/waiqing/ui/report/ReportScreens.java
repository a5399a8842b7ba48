package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Finds and works the views of the store report screens the way a user does. */
abstract class ReportScreens extends com.garbenor.waiqing.ui.report.order.ReportScreens {

	/** Signs in, opens the main screen and taps the function's tile; returns its tab screen. */
	static <T extends PerspectiveTab2Activity> T openFunction(String funId, Class<T> tabClass) throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		// the folder view is added to the tab screen's parent, which Robolectric leaves unset
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		View root = main.getWindow().getDecorView();
		tap(main, "数据报表");
		tap(main, WQApplication.getFunctionInfo(funId).mName);
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(tabClass.getName(), intent.getComponent().getClassName());
		final T tab = Robolectric.buildActivity(tabClass, intent).setup().get();
		waitFor(() -> tab.getCurrentActivity() instanceof ReportActivity);
		return tab;
	}

	/** The reports that the list holds, in order. */
	static List<ReportFillActivity.Report> reports(ListView lv) {
		List<ReportFillActivity.Report> out = new ArrayList<ReportFillActivity.Report>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ReportFillActivity.Report) {
				out.add((ReportFillActivity.Report) item);
			}
		}
		return out;
	}

	/** Picks the client in the client screen that the customer row opens. */
	static void pickClient(ReportFillActivity fill, String name) throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.customer));
		CompanyActivity clients = Robolectric.buildActivity(CompanyActivity.class, launched.intent).setup().get();
		final ListView lv = listView(clients);
		waitFor(() -> rowWithText(lv, name) != null);
		View row = rowWithText(lv, name);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		shadowOf(fill).receiveResult(launched.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		idle();
	}

	/** Opens the goods picker with the title's add button, ticks the goods of a type and confirms. */
	static void pickGoods(ReportFillActivity fill, String type, String... goods) throws Exception {
		tap(fill, string(R.string.report_add_goods));
		ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		final GoodsActivity picker = Robolectric.buildActivity(GoodsActivity.class, launched.intent).setup().get();
		waitFor(() -> levelNames(picker, 0).contains(type));
		tapInLevel(picker, 0, type);
		waitFor(() -> levelNames(picker, 1).contains(goods[0]));
		for (String g : goods) {
			ListView lv = level(picker, 1).mListView;
			int pos = position(lv, g);
			click(lv.getAdapter().getView(pos, null, lv).findViewById(R.id.viewForClick));
		}
		click(picker.findViewById(R.id.btnOK));
		shadowOf(fill).receiveResult(launched.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** Taps the row with the label, types the text in the edit screen and goes back. */
	static void typeInRow(ReportFillActivity fill, String label, String text) {
		tap(fill, label);
		ShadowActivity.IntentForResult launched = shadowOf(fill).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(com.garbenor.waiqing.editactivity.EditActivity.class, launched.intent)
				.setup().get();
		((android.widget.EditText) editor.findViewById(R.id.et)).setText(text);
		editor.onBackPressed();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	/** Opens the fill screen of a report list from its add row, with the device at PLACE. */
	static <T extends ReportFillActivity> T openFill(Activity list, Class<T> fillClass) {
		locateAtPlace();
		showRow(listView(list), 0);
		tap(list, string(R.string.add));
		return Robolectric.buildActivity(fillClass, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** A field of a report kind (their fields are package-private). */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the report in the list and waits until its detail screen shows the text. */
	static <T extends Activity> T openDetail(Activity list, ListView lv, Object item, Class<T> cls, String shown)
			throws Exception {
		tapItem(lv, item);
		final T detail = Robolectric.buildActivity(cls, shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> allTexts(detail).contains(shown));
		return detail;
	}

	/** The texts of the screen and of every row of its list, shown or scrolled away. */
	static List<String> allTexts(Activity a) {
		List<String> out = texts(a.getWindow().getDecorView());
		ListView lv = listView(a);
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			out.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return out;
	}

	/** The goods row (count row) of a fill screen whose name starts with the goods. */
	static View goodsRow(ReportFillActivity fill, String goods) {
		List<View> names = new ArrayList<View>();
		collectById(fill.getWindow().getDecorView(), R.id.tvName, names);
		for (View v : names) {
			if (((TextView) v).getText().toString().startsWith(goods)) {
				View row = (View) v.getParent();
				while (row.findViewById(R.id.btnPlus) == null) {
					row = (View) row.getParent();
				}
				return row;
			}
		}
		throw new AssertionError("no goods row " + goods);
	}

	/** Taps the goods' count, types it in the input dialog and closes the dialog. */
	static void typeCount(ReportFillActivity fill, String goods, String count) {
		click(goodsRow(fill, goods).findViewById(R.id.tvInfo));
		ReportInputMethodDialog imm = (ReportInputMethodDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		imm.mEditText.setText(count);
		imm.dismiss();
		idle();
	}

	public static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		ListView lv = listView(a);
		View row = rowWithText(lv, text);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return shadowOf(a).getNextStartedActivityForResult();
	}
}
