package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Wraps a SetBaseAdapter and animates the row of each newly added item the first time it is
 * shown. The SetBaseAdapter reports added items once it is given this adapter through
 * SetBaseAdapter.setAnimatableAdapter; subclasses choose the animation. Animations run only
 * after a list has been bound with setAbsListView.
 */
public abstract class AnimatableAdapter extends AdapterWrapper{
	
	private AbsListView mAbsListView;
	
	private List<Object> mPendingAddItems = new ArrayList<Object>();
	
	// running animation of each row view, so a recycled view never keeps a stale one
	private WeakHashMap<View, Animator> mRunningAnimators = new WeakHashMap<View, Animator>();
	
	public AnimatableAdapter(BaseAdapter wrapped){
		super(wrapped);
	}
	
	public void setAbsListView(AbsListView listView){
		mAbsListView = listView;
	}
	
	void animateItemAdded(Object item){
		if(mAbsListView != null && item != null){
			mPendingAddItems.add(item);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView != null){
			Animator old = mRunningAnimators.remove(convertView);
			if(old != null){
				old.cancel();
			}
		}
		final View v = super.getView(position, convertView, parent);
		if(v == null){
			return null;
		}
		Object item = getItem(position);
		if(item != null && mPendingAddItems.remove(item)){
			Animator animator = onCreateAddAnimator(parent, v);
			if(animator != null){
				mRunningAnimators.put(v, animator);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						onResetView(v);
						mRunningAnimators.remove(v);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						onResetView(v);
					}
				});
				animator.start();
			}
		}else if(convertView != null){
			onResetView(v);
		}
		return v;
	}
	
	/**
	 * @return the animation that brings in the row view of a newly added item, or null for none
	 */
	protected abstract Animator onCreateAddAnimator(ViewGroup parent, View view);
	
	/**
	 * Puts a view back into its resting state after (or instead of) an animation.
	 */
	protected abstract void onResetView(View view);
}
