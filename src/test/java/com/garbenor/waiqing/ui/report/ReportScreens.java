package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing_dichan.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Finds and works the views of the store report screens the way a user does. */
abstract class ReportScreens extends AppTestBase {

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

	static final String PLACE = "上海市黄浦区人民大道200号";

	/** Puts the device at PLACE, so a fill screen's location row gets filled. */
	static void locateAtPlace() {
		com.amap.api.location.AMapLocation loc = new com.amap.api.location.AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString("desc", PLACE);
		loc.setExtras(extras);
		com.amap.api.location.LocationManagerProxy.setLocation(loc);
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

	/** Taps the list row of the item. */
	static void tapItem(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("not in the list: " + item);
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

	@SuppressWarnings("unchecked")
	static BaseUserMultiLevelActivity.LevelInfo level(BaseUserMultiLevelActivity a, int level) {
		try {
			java.lang.reflect.Field f = BaseUserMultiLevelActivity.class.getDeclaredField("mLevelInfos");
			f.setAccessible(true);
			List<BaseUserMultiLevelActivity.LevelInfo> levels = (List<BaseUserMultiLevelActivity.LevelInfo>) f.get(a);
			return level < levels.size() ? levels.get(level) : null;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static List<String> levelNames(BaseUserMultiLevelActivity a, int level) {
		List<String> out = new ArrayList<String>();
		if (level(a, level) != null) {
			for (com.garbenor.waiqing.model.BaseUser bu : level(a, level).mAdapter.getAllItem()) {
				out.add(bu.getName());
			}
		}
		return out;
	}

	static void tapInLevel(BaseUserMultiLevelActivity a, int level, String name) {
		ListView lv = level(a, level).mListView;
		int pos = position(lv, name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		idle();
	}

	static int position(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof com.garbenor.core.NameObject && name.equals(((com.garbenor.core.NameObject) o).getName())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		ListView lv = listView(a);
		View row = rowWithText(lv, text);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return shadowOf(a).getNextStartedActivityForResult();
	}
	static void showRow(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		idle();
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

	static ListView listView(Activity a) {
		List<View> out = new ArrayList<View>();
		collectByClass(a.getWindow().getDecorView(), ListView.class, out);
		return (ListView) out.get(0);
	}

	static void tap(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		click(clickable(viewWithText(root, text)));
	}

	static View clickable(View v) {
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	static View viewWithText(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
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
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				out.addAll(texts(g.getChildAt(i)));
			}
		}
		return out;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
