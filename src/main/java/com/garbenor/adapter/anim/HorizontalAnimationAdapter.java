package com.garbenor.adapter.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import com.garbenor.adapter.AnimatableAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * For horizontal lists: a newly added item slides in from the right edge of the list while it
 * fades in.
 */
public class HorizontalAnimationAdapter extends AnimatableAdapter{
	
	private static final long DURATION = 300;
	
	public HorizontalAnimationAdapter(BaseAdapter wrapped){
		super(wrapped);
	}

	@Override
	protected Animator onCreateAddAnimator(ViewGroup parent, View view) {
		// The row is not laid out yet, so the distance is the list's width: the item starts just
		// beyond the right edge wherever it ends up.
		float distance = parent == null ? 0 : parent.getWidth();
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(view, "translationX", distance, 0),
				ObjectAnimator.ofFloat(view, "alpha", 0, 1));
		set.setDuration(DURATION);
		set.setInterpolator(new DecelerateInterpolator());
		return set;
	}

	@Override
	protected void onResetView(View view) {
		ViewHelper.setTranslationX(view, 0);
		ViewHelper.setAlpha(view, 1);
	}
}
