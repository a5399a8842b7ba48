/*
 * Draws a short text label over a background image as one inline span, so a badge can sit within a
 * line of text. The constructor lays out a throwaway TextView with the text at 10sp, white and
 * centered on the resource background, only to measure its natural size and copy its paint.
 * getDrawable sizes the image to that measurement, and draw paints the image and then the text on
 * top.
 */
package com.garbenor.waiqing.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.garbenor.waiqing_dichan.R;

public class TextImageSpan extends OffsetImageSpan{

	private String mText;
	private TextPaint mPaint;
	private int mWidth;
	private int mHeight;
	
	public TextImageSpan(Context context,int resId,String text) {
		super(context, resId, ImageSpan.ALIGN_BASELINE);
		// The view is never shown; measuring it with UNSPECIFIED on both axes gives the size it
		// wants for this text and background.
		TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(context.getResources().getColor(R.color.white));
        tv.setBackgroundResource(resId);
        tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
        
        mText = text;
        mPaint = new TextPaint();
        // Copying the view's paint keeps the 10sp size already scaled for the screen, which
        // measureText and drawText below then use.
        mPaint.set(tv.getPaint());
        mPaint.setColor(context.getResources().getColor(R.color.white));
        
        mWidth = tv.getMeasuredWidth();
        mHeight = tv.getMeasuredHeight();
	}

	@Override
	public Drawable getDrawable() {
		Drawable d = super.getDrawable();
		// Bounds come from the TextView measurement, not the image's own size, so the image
		// stretches to fit the label.
		d.setBounds(0, 0, mWidth,mHeight);
		return d;
	}
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,float x, int top, int y, int bottom, Paint paint) {
		super.draw(canvas, text, start, end, x, top, y, bottom, paint);
		
		float textWidth = mPaint.measureText(mText);
		// Centers horizontally within the measured width, offset by x so the text follows where
		// the span starts. The baseline is lifted by the descent so glyph tails stay
		// inside the image.
		canvas.drawText(mText, x + (mWidth - textWidth) / 2, y-mPaint.getFontMetricsInt().descent, mPaint);
	}
}
