/*
 * Animates a view's layout-params height between two integer values, writing each animated value
 * back on every frame. One of the setTo methods must be called before start to choose the range;
 * start attaches the per-frame listener itself. With setWrapContentOnAnimEnd, the height reverts
 * to WRAP_CONTENT when the animation ends or is cancelled.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.garbenor.waiqing.utils.WUtils;

public class ViewExpandAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener,Animator.AnimatorListener{
	
	private View mView;
	
	public ViewExpandAnimator(View view) {
		mView = view;
	}
	
	public ViewExpandAnimator setToMeasureHeight(int nWidth){
		int nHeight = mView.getMeasuredHeight();
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(nWidth, View.MeasureSpec.EXACTLY);
		// The start value is the last measured height, captured before measure overwrites it. The
		// end value is the content's natural height at the given width, since the height spec is
		// unspecified.
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mView.measure(measuredWidth, measuredHeight);
		setIntValues(nHeight, mView.getMeasuredHeight());
		return this;
	}
	
	public ViewExpandAnimator setToHeight(int nHeight){
		setIntValues(mView.getMeasuredHeight(), nHeight);
		return this;
	}
	
	public ViewExpandAnimator setToHeightFromLayoutParams(int nHeight){
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		setIntValues(lp.height, nHeight);
		return this;
	}
	
	public ViewExpandAnimator setWrapContentOnAnimEnd(){
		addListener(this);
		return this;
	}
	
	@Override
	public void start() {
		addUpdateListener(this);
		super.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
    	Integer value = (Integer) animation.getAnimatedValue();
    	WUtils.setViewLayoutParamsHeight(mView, value);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// Cancelling also restores WRAP_CONTENT, so an interrupted expansion does not stay at a
		// partial height.
		WUtils.setViewLayoutParamsHeight(mView, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		WUtils.setViewLayoutParamsHeight(mView, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

}
