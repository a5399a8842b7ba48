package com.garbenor.waiqing.ui.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageActivity;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageFillActivity;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageFillSummaryActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Promotions (functions 28 and 30) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PromotionTest extends AppTestBase {

	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void addPromotion() throws Exception {
		final PromotionManageActivity list = open("28");
		final ListView lv = listView(list);
		waitFor(() -> promotions(lv).size() == 2);
		clickText(list.getWindow().getDecorView(), string(R.string.promotionmanage_add));
		final PromotionManageFillActivity fill = next();
		assertFalse(submitEnabled(fill));
		type(fill, string(R.string.promotion_name), "五一满减");
		pickDate(fill, string(R.string.ask_leave_start_time), 2099, 4, 1);
		pickDate(fill, string(R.string.ask_leave_end_time), 2099, 4, 5);
		assertFalse(submitEnabled(fill));
		type(fill, string(R.string.promotion_budget), "2500");
		pickPerson(fill, string(R.string.promotion_chargeperson), "李业务");
		assertTrue(submitEnabled(fill));
		type(fill, string(R.string.promotion_explain), "满100减20");
		clickText(fill.getWindow().getDecorView(), string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		waitFor(() -> promotions(lv).size() == 3);
		Promotion p = promotions(lv).get(0);
		assertEquals("五一满减", p.name);
		assertEquals("2500", p.budget);
		assertEquals("李业务", p.charge_uname);
		assertEquals(1, p.status);
		assertEquals("2099.05.01~05.05", p.getShowTime());
	}

	@Test
	public void summarizeEndedPromotion() throws Exception {
		final PromotionManageActivity list = open("28");
		final ListView lv = listView(list);
		waitFor(() -> promotions(lv).size() == 2);
		// the running promotion can't be summed up yet
		click(summaryButton(lv, promotions(lv).get(0)));
		assertEquals(string(R.string.promotion_not_finish), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
				.filter(t -> t.equals(string(R.string.promotion_not_finish))).findFirst().orElse(null));
		ShadowDialog.getLatestDialog().dismiss();
		final Promotion ended = promotions(lv).get(1);
		click(summaryButton(lv, ended));
		final PromotionManageFillSummaryActivity fill = start(shadowOf(list).getNextStartedActivity());
		type(fill, string(R.string.promotion_totalsales), "5000");
		type(fill, string(R.string.promotion_salescost), "800");
		type(fill, string(R.string.promotion_salesituation), "卖得好");
		assertFalse(submitEnabled(fill));
		type(fill, string(R.string.promotion_summary), "效果不错");
		assertTrue(submitEnabled(fill));
		clickText(fill.getWindow().getDecorView(), string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		waitFor(() -> ended.mSummary.has_fill);
		assertEquals("5000", ended.mSummary.getSale_price());
		assertEquals("800", ended.mSummary.getPromotion_price());
		assertEquals("效果不错", ended.mSummary.summary);
	}

	@Test
	public void inspectionRecords() throws Exception {
		final Activity list = open("30");
		final ListView lv = listView(list);
		waitFor(() -> promotions(lv).size() == 2);
		Promotion running = promotions(lv).get(0);
		assertEquals(1, running.check_num);
		assertTrue(findText(lv, list.getString(R.string.promotion_inspectiontimes_s, 1)) != null);
		clickText(lv, running.getShowTime());
		final Activity records = start(shadowOf(list).getNextStartedActivity());
		final ListView rlv = listView(records);
		waitFor(() -> rlv.getAdapter().getCount() > 0 && rowHas(rlv, "堆头已摆好"));
		// the record's photo opens in the viewer, titled with its kind
		showRow(rlv, 0);
		List<View> strips = new ArrayList<View>();
		allById(rlv, R.id.sumPhotos, strips);
		it.sephiroth.android.library.widget.AdapterView<?> strip = (it.sephiroth.android.library.widget.AdapterView<?>) strips.get(0);
		strip.performItemClick(null, 0, 0);
		final Activity photos = start(shadowOf(records).getNextStartedActivity());
		assertEquals(string(R.string.promotion_activity) + "(1/1)",
				((TextView) findText(photos.getWindow().getDecorView(), string(R.string.promotion_activity) + "(1/1)")).getText().toString());
	}

	static void allById(View v, int id, List<View> out) {
		if (v.getId() == id && v.getVisibility() == View.VISIBLE) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				allById(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	@Test
	public void addInspection() throws Exception {
		final Activity list = open("30");
		final ListView lv = listView(list);
		waitFor(() -> promotions(lv).size() == 2);
		final Promotion running = promotions(lv).get(0);
		click(rowButton(lv, running, R.id.tvAdd));
		final Activity fill = start(shadowOf(list).getNextStartedActivity());
		assertFalse(submitEnabled(fill));
		pickClient(fill, "华联超市");
		type(fill, string(R.string.promotion_salesituation), "已售200件");
		assertTrue(submitEnabled(fill));
		clickText(fill.getWindow().getDecorView(), string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		// the list counts the new inspection; its records show it first
		assertEquals(2, running.check_num);
		clickText(lv, running.getShowTime());
		final Activity records = start(shadowOf(list).getNextStartedActivity());
		final ListView rlv = listView(records);
		waitFor(() -> rlv.getAdapter().getCount() > 1 && rowHas(rlv, "已售200件"));
	}

	/** Picks the client in the client screen (its list comes from the client module). */
	static void pickClient(Activity fill, String company) throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, string(R.string.customer));
		Activity clients = start(launched.intent);
		final ListView lv = listView(clients);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		View row = rowWithText(lv, company);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		idle();
	}

	static boolean rowHas(ListView lv, String part) {
		showRow(lv, 0);
		for (String t : texts(lv)) {
			if (t.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** The fill-summary button of the promotion's row. */
	static View summaryButton(ListView lv, Promotion p) {
		return rowButton(lv, p, R.id.tvFillSummary);
	}

	static View rowButton(ListView lv, Promotion p, int id) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == p) {
				showRow(lv, pos);
				return lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(id);
			}
		}
		throw new AssertionError("no row " + p.name);
	}

	/** Signs in, opens the promotion folder and taps the function's tile. */
	static <T extends Activity> T open(String funId) throws Exception {
		// the device is at a place (the fill screens locate before they send)
		AMapLocation loc = new AMapLocation("gps");
		loc.setLatitude(31.2304);
		loc.setLongitude(121.4737);
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString("desc", "上海市黄浦区人民大道200号");
		loc.setExtras(extras);
		LocationManagerProxy.setLocation(loc);
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getActivity("home");
		if (home.getParent() == null) {
			shadowOf(home).setParent(main);
		}
		View root = main.getWindow().getDecorView();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the screens that signing in opened
		}
		if (!clickText(root, string(R.string.promotion))) {
			throw new AssertionError("no folder");
		}
		// the folder opens over the main screen; function 28 has the folder's name, so its tile is the last
		List<View> tiles = new ArrayList<View>();
		allText(root, WQApplication.getFunctionInfo(funId).mName, tiles);
		View tile = tiles.get(tiles.size() - 1);
		while (!tile.hasOnClickListeners()) {
			tile = (View) tile.getParent();
		}
		tile.performClick();
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(home).getNextStartedActivity();
		}
		return intent == null ? next() : start(intent);
	}

	/** Starts the activity that the app started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next() throws Exception {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** Taps the row, types the text in the editor that opens and goes back. */
	static void type(Activity fill, String row, String text) throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, row);
		Activity editor = start(launched.intent);
		((EditText) editor.findViewById(R.id.et)).setText(text);
		editor.onBackPressed();
		shadowOf(fill).receiveResult(launched.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	/** Taps the row and picks the person in the organisation screen that opens. */
	static void pickPerson(Activity fill, String row, String name) throws Exception {
		ShadowActivity.IntentForResult launched = tapRow(fill, row);
		final BaseUserMultiLevelActivity choose = start(launched.intent);
		java.lang.reflect.Field f = BaseUserMultiLevelActivity.class.getDeclaredField("mLevelInfos");
		f.setAccessible(true);
		final ListView lv = ((List<BaseUserMultiLevelActivity.LevelInfo>) f.get(choose)).get(0).mListView;
		waitFor(() -> {
			for (int pos = 0; lv.getAdapter() != null && pos < lv.getAdapter().getCount(); ++pos) {
				Object item = lv.getAdapter().getItem(pos);
				if (item instanceof BaseUser && name.equals(((BaseUser) item).getName())) {
					lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
					idle();
					return true;
				}
			}
			return false;
		});
		assertTrue(choose.isFinishing());
		shadowOf(fill).receiveResult(launched.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		idle();
	}

	/** Taps the row and sets the date (month from 0) in the picker that opens. */
	static void pickDate(Activity fill, String row, int year, int month, int day) {
		tapRow(fill, row);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ShadowActivity.IntentForResult tapRow(Activity a, String text) {
		ListView lv = listView(a);
		View row = rowWithText(lv, text);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	public static boolean submitEnabled(Activity fill) {
		View v = findText(fill.getWindow().getDecorView(), string(R.string.submit));
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v.isEnabled();
	}

	static List<Promotion> promotions(ListView lv) {
		List<Promotion> out = new ArrayList<Promotion>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			if (lv.getAdapter().getItem(i) instanceof Promotion) {
				out.add((Promotion) lv.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** Clicks the nearest clickable view around the visible text (a list row: its item click). */
	static boolean clickText(View root, String text) {
		idle();
		View v = findText(root, text);
		while (v != null && !v.hasOnClickListeners()) {
			if (v.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				idle();
				return true;
			}
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		if (v == null) {
			return false;
		}
		v.performClick();
		idle();
		return true;
	}

	public static View rowWithText(ListView lv, String text) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			showRow(lv, pos);
			for (int i = 0; i < lv.getChildCount(); ++i) {
				if (findText(lv.getChildAt(i), text) != null) {
					return lv.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + text);
	}

	static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	static void allText(View v, String text, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				allText(((ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}

	public static ListView listView(Activity a) {
		List<View> out = new ArrayList<View>();
		collect(a.getWindow().getDecorView(), out);
		return (ListView) out.get(0);
	}

	static void collect(View v, List<View> out) {
		if (v instanceof ListView) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
