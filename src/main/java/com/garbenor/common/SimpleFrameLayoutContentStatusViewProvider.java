package com.garbenor.common;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.ContentStatusViewProvider;

/**
 * Shows the fail and no-result texts in a centred text view laid over the children of a
 * FrameLayout. The text view is added the first time it is needed.
 */
public class SimpleFrameLayoutContentStatusViewProvider implements ContentStatusViewProvider {

	protected FrameLayout	mFrameLayout;
	protected TextView		mTextViewStatus;
	protected CharSequence	mFailText;
	protected CharSequence	mNoResultText;
	// whether the view shows the no-result text (and not the fail text)
	private boolean			mIsNoResultShowing;

	public SimpleFrameLayoutContentStatusViewProvider(FrameLayout frameLayout) {
		mFrameLayout = frameLayout;
	}

	protected TextView getStatusTextView() {
		if (mTextViewStatus == null && mFrameLayout != null) {
			TextView tv = new TextView(mFrameLayout.getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.GRAY);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			int padding = (int) (16 * tv.getResources().getDisplayMetrics().density);
			tv.setPadding(padding, padding, padding, padding);
			tv.setVisibility(View.GONE);
			mFrameLayout.addView(tv, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mTextViewStatus = tv;
		}
		return mTextViewStatus;
	}

	protected void showText(CharSequence text) {
		TextView tv = getStatusTextView();
		if (tv != null) {
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
			tv.bringToFront();
		}
	}

	@Override
	public void setFailText(CharSequence text) {
		mFailText = text;
	}

	@Override
	public void showFailView() {
		mIsNoResultShowing = false;
		showText(mFailText);
	}

	@Override
	public void hideFailView() {
		hideText();
	}

	@Override
	public void setNoResultText(CharSequence text) {
		mNoResultText = text;
		if (mIsNoResultShowing) {
			mTextViewStatus.setText(text);
		}
	}

	@Override
	public void showNoResultView() {
		showText(mNoResultText);
		mIsNoResultShowing = mTextViewStatus != null;
	}

	@Override
	public void hideNoResultView() {
		hideText();
	}

	protected void hideText() {
		mIsNoResultShowing = false;
		if (mTextViewStatus != null) {
			mTextViewStatus.setVisibility(View.GONE);
		}
	}
}
