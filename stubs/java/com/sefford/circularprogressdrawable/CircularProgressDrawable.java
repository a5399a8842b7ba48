// Stand-in for the CircularProgressDrawable library (com.sefford.circularprogressdrawable), which
// Maven Central does not serve. Draws a full outline circle and, over it, a ring arc from the top
// going clockwise for the share of the circle given by the progress (0 to 1).
package com.sefford.circularprogressdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircularProgressDrawable extends Drawable {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();
	private final int mOutlineColor;
	private final int mRingColor;
	private final int mRingWidth;
	private int mOutlineWidth;
	private float mProgress;

	private CircularProgressDrawable(int outlineColor, int ringColor, int ringWidth) {
		mOutlineColor = outlineColor;
		mRingColor = ringColor;
		mRingWidth = ringWidth;
		mOutlineWidth = ringWidth;
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Kept within 0 to 1; a value that is not a number counts as 0.
	 */
	public void setProgress(float progress) {
		if (Float.isNaN(progress)) {
			progress = 0f;
		}
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidateSelf();
	}

	public void setOutlineWidth(int width) {
		mOutlineWidth = width;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float size = Math.min(b.width(), b.height());
		float inset = Math.max(mRingWidth, mOutlineWidth) / 2f;
		float left = b.left + (b.width() - size) / 2f + inset;
		float top = b.top + (b.height() - size) / 2f + inset;
		mArcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);

		mPaint.setColor(mOutlineColor);
		mPaint.setStrokeWidth(mOutlineWidth);
		canvas.drawOval(mArcBounds, mPaint);

		mPaint.setColor(mRingColor);
		mPaint.setStrokeWidth(mRingWidth);
		canvas.drawArc(mArcBounds, -90f, 360f * mProgress, false, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Builder {
		private int mOutlineColor = 0xffcccccc;
		private int mRingColor = 0xff000000;
		private int mRingWidth = 1;

		public Builder setOutlineColor(int color) {
			mOutlineColor = color;
			return this;
		}

		public Builder setRingColor(int color) {
			mRingColor = color;
			return this;
		}

		public Builder setRingWidth(int width) {
			mRingWidth = width;
			return this;
		}

		public CircularProgressDrawable create() {
			return new CircularProgressDrawable(mOutlineColor, mRingColor, mRingWidth);
		}
	}
}
