package com.garbenor.waiqing.ui.report.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.waiqing.ui.report.scan.camera.CameraManager;
import com.garbenor.waiqing_dichan.R;

/**
 * Drawn over the camera preview: darkens everything outside the framing rectangle, marks its
 * corners and moves a scan line through it.
 */
public final class ViewfinderView extends View{
	
	private static final long ANIMATION_DELAY_MS = 30L;
	
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mMaskColor;
	private final int mCornerColor = Color.GREEN;
	private final int mLaserColor = Color.GREEN;
	private final int mCornerLength;
	private final int mCornerWidth;
	private final int mLaserHeight;
	private final int mLaserStep;
	private int mLaserTop = -1;
	
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskColor = context.getResources().getColor(R.color.viewfinder_mask);
		float density = context.getResources().getDisplayMetrics().density;
		mCornerLength = (int)(18 * density);
		mCornerWidth = Math.max(1, (int)(4 * density));
		mLaserHeight = Math.max(1, (int)(2 * density));
		mLaserStep = Math.max(1, (int)(3 * density));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager cm = CameraManager.get();
		if(cm == null){
			return;
		}
		Rect frame = cm.getFramingRect();
		int width = getWidth();
		int height = getHeight();
		
		mPaint.setColor(mMaskColor);
		canvas.drawRect(0, 0, width, frame.top, mPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
		canvas.drawRect(0, frame.bottom, width, height, mPaint);
		
		mPaint.setColor(mCornerColor);
		drawCorner(canvas, frame.left, frame.top, 1, 1);
		drawCorner(canvas, frame.right, frame.top, -1, 1);
		drawCorner(canvas, frame.left, frame.bottom, 1, -1);
		drawCorner(canvas, frame.right, frame.bottom, -1, -1);
		
		// The scan line runs from top to bottom again and again.
		if(mLaserTop < frame.top || mLaserTop > frame.bottom - mLaserHeight){
			mLaserTop = frame.top;
		}else{
			mLaserTop += mLaserStep;
		}
		mPaint.setColor(mLaserColor);
		canvas.drawRect(frame.left + mCornerWidth, mLaserTop, frame.right - mCornerWidth, mLaserTop + mLaserHeight, mPaint);
		
		postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
	}
	
	private void drawCorner(Canvas canvas, int x, int y, int dx, int dy){
		int x2 = x + dx * mCornerLength;
		int y2 = y + dy * mCornerLength;
		int xw = x + dx * mCornerWidth;
		int yw = y + dy * mCornerWidth;
		canvas.drawRect(Math.min(x, x2), Math.min(y, yw), Math.max(x, x2), Math.max(y, yw), mPaint);
		canvas.drawRect(Math.min(x, xw), Math.min(y, y2), Math.max(x, xw), Math.max(y, y2), mPaint);
	}
	
	/**
	 * Redraws the viewfinder, e.g. when decoding starts again.
	 */
	public void drawViewfinder(){
		mLaserTop = -1;
		invalidate();
	}
}
