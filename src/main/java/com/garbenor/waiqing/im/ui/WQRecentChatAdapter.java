/*
 * Adapts the recent-chat list so that at most one row is "open" at a time. The open row expands a
 * remark panel, and every other row is dimmed by a half-opaque mask that takes its clicks.
 * setOpenItem records the open row, sets mIsAnimate and rebinds every visible row. While the flag
 * is set, onUpdateView animates the panel height and the mask alpha; otherwise it snaps them to
 * their final values. The rows share one alpha start value and start time. Any animator that ends
 * or is cancelled clears the flag, so binds after that, such as on scrolling, jump straight to the
 * end state.
 */
package com.garbenor.waiqing.im.ui;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.XApplication;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.simpleimpl.RecentChatAdapter;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.im.RemarkInfo;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class WQRecentChatAdapter extends RecentChatAdapter{

	public WQRecentChatAdapter(Context context) {
		super(context);
	}
	
	/**
	 * The row whose remark panel is expanded, or null when none is. onUpdateView compares rows to
	 * it with equals.
	 */
	private RecentChat mOpenItem;
	/**
	 * Both are captured from the first open or unmasked row bound after setOpenItem, and every
	 * later row reuses them. A value of -1 in mCurrentAlpha means they have not been captured yet.
	 */
	private long mAlphaAnimStartTime;
	private float mCurrentAlpha;
	/**
	 * True from setOpenItem until the first animator ends or is cancelled. While it is true, binds
	 * animate instead of setting the final height and alpha.
	 */
	private boolean mIsAnimate;
	
	/**
	 * Passing null collapses every row. notifyDataSetChanged rebinds the visible rows, and each of
	 * them starts its own transition in onUpdateView.
	 */
	public void setOpenItem(RecentChat rc){
		mOpenItem = rc;
		mIsAnimate = true;
		mCurrentAlpha = -1;
		notifyDataSetChanged();
	}
	
	public RecentChat getOpenItem(){
		return mOpenItem;
	}
	
	@Override
	protected RcViewHolder onCreateViewHolder() {
		return new WViewHolder();
	}
	@Override
	protected void onSetViewHolder(RcViewHolder viewHolder, View convertView) {
		super.onSetViewHolder(viewHolder, convertView);
		WViewHolder holder = (WViewHolder) viewHolder;
		
		// Fills the annotated WViewHolder fields from convertView. This must run before the
		// listeners below are set, or those fields are still null.
		FinalActivity.initInjectedView(holder, convertView);
		
		// The adapter listens for all these clicks. It tells rows apart by the RecentChat that
		// onUpdateView stores as each view's tag.
		holder.mBtnClose.setOnClickListener(this);
		holder.mBtnRemark.setOnClickListener(this);
		holder.mViewRemarkClick.setOnClickListener(this);
	}
	@Override
	protected void onUpdateView(RcViewHolder viewHolder, RecentChat item,
			int position) {
		super.onUpdateView(viewHolder, item, position);
		
		WViewHolder holder = (WViewHolder) viewHolder;
		// Tags are reset on every bind because recycled views would otherwise point at the item
		// that was bound before.
		holder.mBtnClose.setTag(item);
		holder.mViewRemarkClick.setTag(item);
		holder.mBtnRemark.setTag(item);
		holder.mViewMask.setTag(item);
		
		if(isSelected(item)){
			holder.mViewBg.setBackgroundResource(R.drawable.gen_list_withe_p);
		}else{
			holder.mViewBg.setBackgroundResource(R.drawable.selector_list_item_bg);
		}
		
		if(RecentChatManager.getInstance().isTopId(item.getId())){
			holder.mViewTop.setVisibility(View.VISIBLE);
		}else{
			holder.mViewTop.setVisibility(View.GONE);
		}
		
		// The extra object must be a RemarkInfo or null; any other type throws ClassCastException.
		// The remark indicators show only when the remark text is non-empty.
		RemarkInfo ri = (RemarkInfo) item.getExtraObj();
		if(ri != null && !TextUtils.isEmpty(ri.mInfo)){
			holder.mViewRemarkClick.setVisibility(View.VISIBLE);
			holder.mViewRemarkFlag.setVisibility(View.VISIBLE);
		}else{
			holder.mViewRemarkClick.setVisibility(View.GONE);
			holder.mViewRemarkFlag.setVisibility(View.GONE);
		}
		
		if(item.equals(mOpenItem)){
			if(ri != null){
				holder.mTextViewRemark.setText(ri.mInfo);
				// Shows the remark-time label string, a space, then the remark time formatted by
				// DateFormatUtils.
				holder.mTextViewRemarkTime.setText(WUtils.getString(com.garbenor.waiqing_dichan.R.string.remark_time)+" "+DateFormatUtils.formatBarsYMdHm(ri.mRemarkTime));
			}
			
			if(mIsAnimate){
				final View viewRemark = holder.mViewRemark;
				ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) viewRemark.getLayoutParams();
				// The expansion starts from whatever height the panel's layout params hold now,
				// which is 0 for a collapsed panel.
				int oldHeight = lp.height;
				// Measures at an exact width of the screen width minus 24dp, with unbounded
				// height, to get the panel's natural content height. For example, a 1080px screen
				// at density 3 gives 1080 - 72 = 1008px.
				viewRemark.measure(View.MeasureSpec.makeMeasureSpec(XApplication.getScreenWidth() - SystemUtils.dipToPixel(XApplication.getApplication(), 24), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int newHeight = viewRemark.getMeasuredHeight();
				// Over 200ms, each frame writes the current value into the panel's layout-param
				// height, which grows it from oldHeight to newHeight.
				ValueAnimator animator = ValueAnimator.ofInt(oldHeight, newHeight);
				animator.setDuration(200);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int value = (Integer) animation.getAnimatedValue();
						WUtils.setViewLayoutParamsHeight(viewRemark, value);
					}
				});
				animator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Clearing the flag makes later rebinds take the non-animated branches.
						mIsAnimate = false;
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						mIsAnimate = false;
					}
				});
				animator.start();
			}else{
				// Once the animation is over, the open row's panel simply wraps its content.
				WUtils.setViewLayoutParamsHeight(holder.mViewRemark, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}else{
			final View viewRemark = holder.mViewRemark;
			ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) viewRemark.getLayoutParams();
			// Rows whose panel height is already 0 are left alone, so only the row that was open
			// before collapses.
			if(lp.height != 0 ){
				if(mIsAnimate){
					ValueAnimator animator = ValueAnimator.ofInt(lp.height, 0);
					animator.setDuration(200);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							WUtils.setViewLayoutParamsHeight(viewRemark, value);
						}
					});
					animator.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							mIsAnimate = false;
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
							mIsAnimate = false;
						}
					});
					
					animator.start();
				}else{
					// When not animating, the panel is collapsed at once by writing height 0 back
					// to it.
					lp.height = 0;
					holder.mViewRemark.setLayoutParams(lp);
				}
			}
		}
		
		
		
		// With nothing open, or on the open row itself, the mask fades out. The first row bound
		// records the start alpha and time, and all rows share them.
		if(mOpenItem == null || item.equals(mOpenItem)){
			if(mIsAnimate){
				// The first row here records its current mask alpha and the time. The other rows
				// fade from that same alpha, so they all look in step.
				if(mCurrentAlpha == -1){
					mCurrentAlpha = ViewHelper.getAlpha(holder.mViewMask);
					mAlphaAnimStartTime = SystemClock.elapsedRealtime();
				}
				
				// If 200ms have passed since the capture, the fade would already be done, so alpha
				// goes straight to 0. For example, a row bound 250ms after the capture is set to
				// 0, while one bound at 50ms runs a new 200ms fade.
				if(SystemClock.elapsedRealtime() - mAlphaAnimStartTime >= 200){
					ViewHelper.setAlpha(holder.mViewMask, 0);
				}else{
					ObjectAnimator anim = ObjectAnimator.ofFloat(holder.mViewMask, "alpha", mCurrentAlpha,0).setDuration(200);
					anim.start();
				}
			}else{
				ViewHelper.setAlpha(holder.mViewMask, 0);
			}
			// With the mask inert, taps reach the row itself.
			holder.mViewMask.setOnClickListener(null);
			holder.mViewMask.setClickable(false);
		}else{
			if(mIsAnimate){
				// Each dimmed row fades from its current alpha to 0.5. Its mask then catches taps
				// and sends them to the adapter, with the row's item as the mask's tag.
				ObjectAnimator.ofFloat(holder.mViewMask, "alpha", ViewHelper.getAlpha(holder.mViewMask), 0.5f).setDuration(200).start();
			}else{
				ViewHelper.setAlpha(holder.mViewMask, 0.5f);
			}
			holder.mViewMask.setOnClickListener(this);
		}
	}
	
	/**
	 * Fields are bound by id through FinalActivity.initInjectedView in onSetViewHolder.
	 */
	private static class WViewHolder extends RcViewHolder{

		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.viewBg)
		View mViewBg;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.ivTop)
		View mViewTop;
		
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.btnClose)
		View mBtnClose;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.viewRemark)
		View mViewRemark;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.viewMask)
		View mViewMask;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.btnRemark)
		View mBtnRemark;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.tvRemark)
		TextView mTextViewRemark;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.tvRemarkTime)
		TextView mTextViewRemarkTime;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.viewRemarkClick)
		View mViewRemarkClick;
		@ViewInject(id=com.garbenor.waiqing_dichan.R.id.ivRemark)
		View mViewRemarkFlag;
	}

}
