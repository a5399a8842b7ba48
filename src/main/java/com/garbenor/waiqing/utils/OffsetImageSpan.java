package com.garbenor.waiqing.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn shifted by a pixel offset, so an icon can be lined up with the text around it.
 */
public class OffsetImageSpan extends ImageSpan{
	
	private int mYOffset;

	public OffsetImageSpan(Context context, int resourceId, int verticalAlignment) {
		super(context, resourceId, verticalAlignment);
	}
	
	/**
	 * Positive values move the image down.
	 */
	public OffsetImageSpan setYOffset(int offset){
		mYOffset = offset;
		return this;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		canvas.save();
		canvas.translate(0, mYOffset);
		super.draw(canvas, text, start, end, x, top, y, bottom, paint);
		canvas.restore();
	}
}
