package com.garbenor.waiqing.addressbooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.model.BaseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Signs in, opens the main screen and its address-book tab; helpers to tap lists and follow launches. */
public abstract class AdbTestBase extends AppTestBase {

	protected static MainActivity sMain;

	/**
	 * The animation library keeps its running animations and its handler in statics, which outlive
	 * a test's main looper; the level columns slide with it.
	 */
	@org.junit.Before
	public void resetAnimations() throws Exception {
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		java.lang.reflect.Field f = com.nineoldandroids.animation.ValueAnimator.class.getDeclaredField("sAnimationHandler");
		f.setAccessible(true);
		((ThreadLocal<?>) f.get(null)).remove();
	}

	/** The address-book tab of the main screen, after signing in as the sample user. */
	protected static WQAddressBooksActivity openAddressBooks() throws Exception {
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		sMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(((android.view.ViewGroup) sMain.findViewById(com.garbenor.waiqing_dichan.R.id.tab)).getChildAt(2));
		drainStarted();
		return (WQAddressBooksActivity) sMain.getLocalActivityManager().getActivity("adb");
	}

	/** Taps a button of a screen's bottom tab row, as its view would. */
	protected static void tapTabButton(com.garbenor.waiqing.adapter.TabButtonAdapter adapter, int textId) {
		android.view.View v = new android.view.View(RuntimeEnvironment.getApplication());
		v.setTag(adapter.findTabButtonInfo(textId));
		adapter.onClick(v);
		waitIdle();
	}

	/** Forgets the launches made so far. */
	protected static void drainStarted() {
		while (nextStarted() != null) {
		}
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Builds the activity that the next launch names, the way the launch would start it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Class<T> cls) throws Exception {
		Intent i = nextStarted();
		if (i == null || !cls.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected a launch of " + cls.getSimpleName() + ", got " + i);
		}
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Taps the row whose item's text (toString) is the given one. */
	protected static void tapRow(AdapterView<?> lv, String text) {
		int pos = position(lv, text);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		waitIdle();
	}

	/** Taps the first row whose item passes the check. */
	protected static void tapRow(AdapterView<?> lv, java.util.function.Predicate<Object> check) {
		Adapter a = lv.getAdapter();
		for (int pos = 0; pos < a.getCount(); ++pos) {
			if (a.getItem(pos) != null && check.test(a.getItem(pos))) {
				lv.performItemClick(a.getView(pos, null, lv), pos, a.getItemId(pos));
				waitIdle();
				return;
			}
		}
		throw new AssertionError("no such row in " + texts(a));
	}

	/** The letters that a touch at the top and at the bottom of the screen's letter bar shows, e.g. "L..Q". */
	protected static String letterBarEnds(BaseAddressBooksActivity a) {
		StringBuilder sb = new StringBuilder();
		for (float y : new float[] {0, a.mSectionIndexerView.getHeight() - 1}) {
			a.mSectionIndexerView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, y, 0));
			sb.append(sb.length() > 0 ? ".." : "").append(a.mTextViewLetter.getText());
			a.mSectionIndexerView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, y, 0));
		}
		return sb.toString();
	}

	/** A field of an object, found up its classes (for private state the screens keep). */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	protected static int position(AdapterView<?> lv, String text) {
		Adapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); ++i) {
			if (a.getItem(i) != null && text.equals(a.getItem(i).toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(a));
	}

	/** The names of the people (and other named items) that a list shows. */
	protected static List<String> names(AdapterView<?> lv) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof com.garbenor.core.NameObject) {
				list.add(((com.garbenor.core.NameObject) o).getName());
			}
		}
		return list;
	}

	protected static List<String> texts(Adapter a) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); ++i) {
			list.add(String.valueOf(a.getItem(i)));
		}
		return list;
	}

	/** The names in a level of a multi-level screen (0 = first). */
	protected static List<String> level(BaseUserMultiLevelActivity a, int level) {
		List<String> list = new ArrayList<String>();
		for (BaseUser bu : levelInfo(a, level).mAdapter.getAllItem()) {
			list.add(bu.getName());
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	protected static BaseUserMultiLevelActivity.LevelInfo levelInfo(BaseUserMultiLevelActivity a, int level) {
		try {
			java.lang.reflect.Field f = BaseUserMultiLevelActivity.class.getDeclaredField("mLevelInfos");
			f.setAccessible(true);
			List<BaseUserMultiLevelActivity.LevelInfo> levels = (List<BaseUserMultiLevelActivity.LevelInfo>) f.get(a);
			return level < levels.size() ? levels.get(level) : null;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	protected static int levelCount(BaseUserMultiLevelActivity a) {
		int n = 0;
		while (levelInfo(a, n) != null) {
			++n;
		}
		return n;
	}

	/** Taps the check box of the person's row in a level (multi-select screens). */
	protected static void checkInLevel(BaseUserMultiLevelActivity a, int level, String name) {
		android.widget.ListView lv = levelInfo(a, level).mListView;
		int pos = position(lv, name);
		click(lv.getAdapter().getView(pos, null, lv).findViewById(com.garbenor.waiqing_dichan.R.id.viewForClick));
	}

	/** Taps the row of the person or department in a level. */
	protected static void tapInLevel(BaseUserMultiLevelActivity a, int level, String name) {
		tapRow(levelInfo(a, level).mListView, name);
	}

	/**
	 * Runs what the main looper holds now. The clock moves on a frame after each task, so that
	 * an animation that posts itself again (a tab indicator's scroller) comes to its end.
	 */
	protected static void waitIdle() {
		org.robolectric.shadows.ShadowLooper l = shadowOf(android.os.Looper.getMainLooper());
		while (!l.isIdle()) {
			l.runOneTask();
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
		}
	}
}
