package com.garbenor.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of all screens: builds the screen frame from a BaseAttribute, keeps plugins, and
 * tells the framework managers about the life cycle.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * How the frame of an activity is built; filled in onInitAttribute.
	 */
	public static class BaseAttribute {
		/** layout put into the content area; 0 = none */
		public int		mActivityLayoutId;
		/** title text; wins over mTitleTextStringId when not null */
		public String	mTitleText;
		public int		mTitleTextStringId;
		public boolean	mHasTitle = true;
		public boolean	mAddBackButton = false;
		/** false: the activity sets its content view itself */
		public boolean	mSetContentView = true;
	}

	protected BaseAttribute	mBaseAttribute;
	protected BaseScreen	mBaseScreen;
	protected TextView		mTextViewTitle;
	/** the title bar (null without title) */
	protected RelativeLayout	mRelativeLayoutTitle;
	/** the last button added with addTextButtonInTitleRight/addImageButtonInTitleRight */
	protected View			mViewTitleRight;
	/** the second title line, made by addSubTitle (null before) */
	protected TextView		mTextViewSubTitle;

	private boolean			mUseDefaultAnimation = true;

	private final List<Object>	mPlugins = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mUseDefaultAnimation) {
			overridePendingTransition(0, 0);
		}
		mBaseAttribute = new BaseAttribute();
		onInitAttribute(mBaseAttribute);
		if (mBaseAttribute.mActivityLayoutId == 0) {
			mBaseAttribute.mActivityLayoutId = findLayoutByClassName();
		}
		XApplication app = XApplication.getApplication();
		mBaseScreen = app == null ? new ActivityScreen(this, mBaseAttribute)
				: app.onCreateScreen(this, mBaseAttribute);
		if (mBaseAttribute.mSetContentView) {
			mBaseScreen.onCreate();
			mTextViewTitle = mBaseScreen.getTextViewTitle();
			mRelativeLayoutTitle = mBaseScreen.getViewTitle();
		}
		if (app != null) {
			app.notifyActivityCreate(this);
		}
	}

	/**
	 * The layout named after the class: LoginActivity -> activity_login; 0 when there is none.
	 */
	private int findLayoutByClassName() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Activity")) {
			name = name.substring(0, name.length() - "Activity".length());
		}
		if (name.length() == 0) {
			return 0;
		}
		return getResources().getIdentifier("activity_" + name.toLowerCase(Locale.US), "layout", getPackageName());
	}

	/**
	 * Fill in the attribute (layout, title, back button) before the frame is built.
	 */
	protected void onInitAttribute(BaseAttribute attribute) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mBaseScreen.onPostCreate();
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onPostCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityLaunchManager.getInstance().onActivityResumed(this);
		XApplication app = XApplication.getApplication();
		if (app != null) {
			app.notifyActivityResume(this);
		}
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityLaunchManager.getInstance().onActivityPaused(this);
		XApplication app = XApplication.getApplication();
		if (app != null) {
			app.notifyActivityPause(this);
		}
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onDestroy();
		}
		mBaseScreen.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			p.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onBackPressed() {
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			if (p.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (ActivityPlugin<?> p : getActivityPlugins()) {
			if (p.dispatchTouchEvent(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		ActivityLaunchManager.getInstance().onLaunchActivity(intent, this);
		super.startActivityForResult(intent, requestCode, options);
	}

	public BaseScreen getBaseScreen() {
		return mBaseScreen;
	}

	/**
	 * false: this activity opens and closes without the window animation. Call before
	 * super.onCreate.
	 */
	public void setUseDefaultAnimation(boolean bUse) {
		mUseDefaultAnimation = bUse;
	}

	@Override
	public void finish() {
		super.finish();
		if (!mUseDefaultAnimation) {
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * The context to build dialogs with: the parent activity when this one is embedded
	 * (e.g. in a tab), else this.
	 */
	public Context getDialogContext() {
		Context c = this;
		while (c instanceof android.app.Activity && ((android.app.Activity) c).getParent() != null) {
			c = ((android.app.Activity) c).getParent();
		}
		return c;
	}

	// ---- plugins ----

	/**
	 * Adds a plugin: an ActivityPlugin is bound to this activity; any object can be found again
	 * with getPlugins by one of its interfaces.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void registerPlugin(Object plugin) {
		if (plugin == null || mPlugins.contains(plugin)) {
			return;
		}
		mPlugins.add(plugin);
		if (plugin instanceof ActivityPlugin) {
			((ActivityPlugin) plugin).setActivity(this);
		}
	}

	/**
	 * The registered plugins that are instances of the class, in registration order.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getPlugins(Class<T> c) {
		List<T> ret = new ArrayList<T>();
		for (Object o : new ArrayList<Object>(mPlugins)) {
			if (c.isInstance(o)) {
				ret.add((T) o);
			}
		}
		return ret;
	}

	@SuppressWarnings("rawtypes")
	private List<ActivityPlugin> getActivityPlugins() {
		return getPlugins(ActivityPlugin.class);
	}

	// ---- title bar ----

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mBaseScreen != null) {
			mBaseScreen.setTitle(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getText(titleId));
	}

	public TextView getTextViewTitle() {
		return mBaseScreen.getTextViewTitle();
	}

	public RelativeLayout getViewTitle() {
		return mBaseScreen.getViewTitle();
	}

	/**
	 * Adds a smaller second line at the bottom of the title bar (layout textview_subtitle) and
	 * moves the title up to make room; its text is set through mTextViewSubTitle. Does nothing
	 * without a title bar or when the line is there already.
	 */
	public void addSubTitle() {
		if (mTextViewSubTitle != null || mRelativeLayoutTitle == null) {
			return;
		}
		mTextViewSubTitle = (TextView) LayoutInflater.from(this).inflate(
				com.garbenor.library.R.layout.textview_subtitle, mRelativeLayoutTitle, false);
		mRelativeLayoutTitle.addView(mTextViewSubTitle);
		if (mTextViewTitle != null) {
			int offset = (int) (14 * getResources().getDisplayMetrics().density);
			mTextViewTitle.setPadding(mTextViewTitle.getPaddingLeft(), mTextViewTitle.getPaddingTop(),
					mTextViewTitle.getPaddingRight(), mTextViewTitle.getPaddingBottom() + offset);
		}
	}

	public View addTextButtonInTitleRight(int textId) {
		View v = mBaseScreen.addTextButtonInTitleRight(textId, mTitleRightClickListener);
		mViewTitleRight = mBaseScreen.getViewTitleRight();
		return v;
	}

	public View addImageButtonInTitleRight(int imageId) {
		View v = mBaseScreen.addImageButtonInTitleRight(imageId, mTitleRightClickListener);
		mViewTitleRight = mBaseScreen.getViewTitleRight();
		return v;
	}

	private final View.OnClickListener mTitleRightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onTitleRightButtonClicked(v);
		}
	};

	/**
	 * Click on the button added with addTextButtonInTitleRight/addImageButtonInTitleRight.
	 */
	protected void onTitleRightButtonClicked(View v) {
	}

	// ---- dialogs ----

	public Dialog showYesNoDialog(int msgId, DialogInterface.OnClickListener l) {
		return showYesNoDialog(com.garbenor.library.R.string.yes, com.garbenor.library.R.string.no, msgId, l);
	}

	public Dialog showYesNoDialog(int yesId, int noId, int msgId, DialogInterface.OnClickListener l) {
		return showYesNoDialog(yesId, noId, getString(msgId), l);
	}

	public Dialog showYesNoDialog(int yesId, int noId, String msg, DialogInterface.OnClickListener l) {
		return showYesNoDialog(stringOrNull(yesId), stringOrNull(noId), msg, 0, null, l);
	}

	public Dialog showYesNoDialog(int yesId, int noId, int msgId, int titleId,
			DialogInterface.OnClickListener l) {
		return showYesNoDialog(stringOrNull(yesId), stringOrNull(noId), getString(msgId), 0,
				stringOrNull(titleId), l);
	}

	/**
	 * A null yes/no text leaves that button out; iconId 0 = no icon.
	 */
	public Dialog showYesNoDialog(String yesText, String noText, String msg, int iconId,
			String title, DialogInterface.OnClickListener l) {
		return mBaseScreen.showYesNoDialog(yesText, noText, msg, iconId, title, l);
	}

	private String stringOrNull(int resId) {
		return resId == 0 ? null : getString(resId);
	}

	// ---- progress dialog ----

	public void showXProgressDialog() {
		showXProgressDialog(null);
	}

	public void showXProgressDialog(String text) {
		mBaseScreen.showXProgressDialog(text);
	}

	public void dismissXProgressDialog() {
		mBaseScreen.dismissXProgressDialog();
	}

	public void setXProgressText(String text) {
		mBaseScreen.setXProgressText(text);
	}

	public void setIsXProgressFocusable(boolean bFocusable) {
		mBaseScreen.setIsXProgressFocusable(bFocusable);
	}
}
