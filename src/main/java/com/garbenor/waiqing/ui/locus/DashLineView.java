/*
 * Draws a vertical dashed line by tiling one bitmap from the top of the view down, leaving a fixed
 * gap after each copy. The bitmap and gap are loaded once at construction and are used by both
 * drawing and the height helper.
 */
package com.garbenor.waiqing.ui.locus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class DashLineView extends View{
	
	private Bitmap mBmp;
	private int mSpace;
	
	public DashLineView(Context context){
		super(context);
		init();
	}
	
	public DashLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		Drawable drawable = getContext().getResources().getDrawable(R.drawable.track_timeline_red);
		mBmp = ((BitmapDrawable)drawable).getBitmap();
		mSpace = SystemUtils.dipToPixel(getContext(), 5);
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		int curHeight = 0;
		// Tiles start at y = 0 and repeat while the top edge is inside the view, so the last tile
		// may be cut off by the bottom edge.
		while(curHeight < getHeight()){
			canvas.drawBitmap(mBmp, 0, curHeight, null);
			curHeight += mBmp.getHeight() + mSpace;
		}
	}

	public int getFixHeight(int height,boolean hasLastSpace){
		int size = mBmp.getHeight() + mSpace;
		// Rounds up to whole bitmap-plus-gap steps. With a 10px bitmap and a 5px gap, size is 15,
		// and a height of 31 gives 2 full steps plus a remainder, so 3 steps and 45px, or 40px
		// without the trailing gap.
		int hh = height / size + (height % size > 0 ? 1 : 0) ; 
		return hh * size - (hasLastSpace ?  0 : mSpace);
	}
}
