// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which
// Maven Central does not serve. Holds a menu view behind the content view: showMenu slides the
// content to the right to uncover the menu, leaving a strip of it in view; tapping that strip or
// pressing back slides it back (showContent), after which the OnClosedListener hears onClosed.
// attachToActivity puts it between an activity and its views.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public interface OnClosedListener {
		public void onClosed();
	}

	/** Attach around the whole window content, title bar included. */
	public static final int SLIDING_WINDOW = 0;
	/** Attach around the activity's content view only. */
	public static final int SLIDING_CONTENT = 1;

	private static final long DURATION = 250;
	/** How much of the content stays in view while the menu shows, in dp. */
	private static final int CONTENT_PEEK_DP = 60;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private OnClosedListener mOnClosedListener;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves the activity's views into this menu's content and puts the menu in their place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = slideStyle == SLIDING_WINDOW
				? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
		if (content != null) {
			parent.removeView(content);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (content != null) {
			setContent(content);
		}
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		detach(view);
		mAbove.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The view behind the content; it is as wide as the menu uncovers.
	 */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		detach(view);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.rightMargin = peek();
		mBehind.addView(view, lp);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public void showMenu() {
		if (mMenuShowing) {
			return;
		}
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.animate().cancel();
		mAbove.animate().translationX(Math.max(0, getWidth() - peek())).setDuration(DURATION).setListener(null);
	}

	public void showContent() {
		if (!mMenuShowing) {
			return;
		}
		mMenuShowing = false;
		mAbove.animate().cancel();
		mAbove.animate().translationX(0).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
			private boolean mCanceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAbove.animate().setListener(null);
				if (!mCanceled && !mMenuShowing) {
					mBehind.setVisibility(View.INVISIBLE);
					if (mOnClosedListener != null) {
						mOnClosedListener.onClosed();
					}
				}
			}
		});
	}

	/**
	 * While the menu shows, a touch on the visible strip of content closes it and goes no further.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && ev.getX() >= mAbove.getLeft() + mAbove.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mMenuShowing && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private int peek() {
		return (int) (CONTENT_PEEK_DP * getResources().getDisplayMetrics().density);
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
