package com.garbenor.waiqing.ui.report.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.report.GoodsActivity;
import com.garbenor.waiqing.ui.report.ReportInputMethodDialog;
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Works the report screens (orders, competitor, display) the way a user does. */
public abstract class ReportScreens extends AppTestBase {

	/** Signs in, opens the main screen and taps the function's tile; returns the intent it starts. */
	public static Intent openFunction(String funId) throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		String name = WQApplication.getFunctionInfo(funId).mName;
		if (viewWithText(main.getWindow().getDecorView(), name) == null) {
			// in a folder: the folder tile opens it over the main screen
			tap(main, string(com.garbenor.waiqing_dichan.R.string.data_report));
		}
		tap(main, name);
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static final String PLACE = "上海市黄浦区人民大道200号";

	/** Puts the device at PLACE, so a fill screen's location row gets filled. */
	public static void locateAtPlace() {
		com.amap.api.location.AMapLocation loc = new com.amap.api.location.AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString("desc", PLACE);
		loc.setExtras(extras);
		com.amap.api.location.LocationManagerProxy.setLocation(loc);
	}

	/** Picks the client in the client screen that the customer row opens. */
	public static void pickClient(Activity fill, String name) throws Exception {
		waitFor(() -> rowWithText(listView(fill), string(R.string.customer)) != null);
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
	public static void pickGoods(Activity fill, String type, String... goods) throws Exception {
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

	/** Taps the row with the label, starts its screen, lets the test work it and hands its result back. */
	public static <T extends Activity> void workRow(Activity fill, String label, Class<T> c, Work<T> work)
			throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, label);
		T screen = Robolectric.buildActivity(c, launched.intent).setup().get();
		work.run(screen);
		shadowOf(fill).receiveResult(launched.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	public interface Work<T> {
		void run(T screen) throws Exception;
	}

	/** Types the text in an edit screen and goes back. */
	public static void typeAndBack(Activity editor, String text) {
		((android.widget.EditText) editor.findViewById(R.id.et)).setText(text);
		editor.onBackPressed();
	}

	/** The goods row (count row) of a fill screen whose name starts with the goods. */
	public static View goodsRow(Activity fill, String goods) {
		ListView lv = listView(fill);
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			List<View> names = new ArrayList<View>();
			collectById(lv, R.id.tvName, names);
			for (View v : names) {
				if (((TextView) v).getText().toString().startsWith(goods)) {
					View row = (View) v.getParent();
					while (row.findViewById(R.id.btnPlus) == null) {
						row = (View) row.getParent();
					}
					return row;
				}
			}
		}
		throw new AssertionError("no goods row " + goods);
	}

	/** Taps the goods' count, types it in the input dialog and closes the dialog. */
	public static void typeCount(Activity fill, String goods, String count) {
		click(goodsRow(fill, goods).findViewById(R.id.tvInfo));
		ReportInputMethodDialog imm = (ReportInputMethodDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		imm.mEditText.setText(count);
		imm.dismiss();
		idle();
	}

	@SuppressWarnings("unchecked")
	public static BaseUserMultiLevelActivity.LevelInfo level(BaseUserMultiLevelActivity a, int level) {
		try {
			java.lang.reflect.Field f = BaseUserMultiLevelActivity.class.getDeclaredField("mLevelInfos");
			f.setAccessible(true);
			List<BaseUserMultiLevelActivity.LevelInfo> levels = (List<BaseUserMultiLevelActivity.LevelInfo>) f.get(a);
			return level < levels.size() ? levels.get(level) : null;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<String> levelNames(BaseUserMultiLevelActivity a, int level) {
		List<String> out = new ArrayList<String>();
		if (level(a, level) != null) {
			for (com.garbenor.waiqing.model.BaseUser bu : level(a, level).mAdapter.getAllItem()) {
				out.add(bu.getName());
			}
		}
		return out;
	}

	public static void tapInLevel(BaseUserMultiLevelActivity a, int level, String name) {
		ListView lv = level(a, level).mListView;
		int pos = position(lv, name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		idle();
	}

	public static int position(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof com.garbenor.core.NameObject && name.equals(((com.garbenor.core.NameObject) o).getName())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The texts of all the list's rows, scrolling through it. */
	public static List<String> listTexts(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
			if (row != null) {
				out.addAll(texts(row));
			}
		}
		return out;
	}

	/** The items of the list's adapter that are of the class, in order. */
	public static <T> List<T> items(ListView lv, Class<T> c) {
		List<T> out = new ArrayList<T>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (c.isInstance(item)) {
				out.add(c.cast(item));
			}
		}
		return out;
	}

	/** Taps the row with the text (or the clickable part of a goods row that holds it). */
	public static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		ListView lv = listView(a);
		View row = rowWithText(lv, text);
		View v = viewWithText(row, text);
		while (v != row && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		if (v != row) {
			click(v);
		} else {
			lv.performItemClick(row, lv.getPositionForView(row), 0);
		}
		return shadowOf(a).getNextStartedActivityForResult();
	}
}
