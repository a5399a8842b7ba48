package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the given colour, centred in the view and as large as it fits.
 */
public class CircleView extends View{

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColor(int color){
		if(mPaint.getColor() != color){
			mPaint.setColor(color);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth() - getPaddingLeft() - getPaddingRight();
		final int h = getHeight() - getPaddingTop() - getPaddingBottom();
		final float radius = Math.min(w, h) / 2f;
		if(radius > 0){
			canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, mPaint);
		}
	}
}
