package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical bar of section names (letters) beside a list. Touching or sliding over it reports
 * the section under the finger to the listener and shows its name in the prompt text view while
 * the finger is down.
 */
public class SectionIndexerView extends View {
	
	public static interface OnSectionListener{
		public void onSectionSelected(SectionIndexerView view, int section);
	}
	
	private List<String> 		mSections = new ArrayList<String>();
	private OnSectionListener 	mListener;
	private TextView 			mTextViewPrompt;
	private Paint 				mPaint;
	private float 				mMaxTextSize;
	private int 				mCurrentSection = -1;
	
	public SectionIndexerView(Context context) {
		this(context, null);
	}
	
	public SectionIndexerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SectionIndexerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, 
				getResources().getDisplayMetrics());
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public void setSections(List<String> sections){
		mSections.clear();
		if(sections != null){
			mSections.addAll(sections);
		}
		mCurrentSection = -1;
		invalidate();
	}
	
	/**
	 * The text view that shows the touched section; it is hidden until a touch.
	 */
	public void setTextViewPrompt(TextView tv){
		mTextViewPrompt = tv;
		if(tv != null){
			tv.setVisibility(View.GONE);
		}
	}
	
	public void setOnSectionListener(OnSectionListener listener){
		mListener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = mSections.size();
		if(count == 0){
			return;
		}
		final int top = getPaddingTop();
		final float itemHeight = (float) (getHeight() - top - getPaddingBottom()) / count;
		mPaint.setTextSize(Math.min(mMaxTextSize, itemHeight * 0.8f));
		final float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		final float baselineOffset = itemHeight / 2 - (fm.ascent + fm.descent) / 2;
		for(int i = 0; i < count; ++i){
			canvas.drawText(mSections.get(i), x, top + itemHeight * i + baselineOffset, mPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setPressed(true);
			onTouchSection(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			mCurrentSection = -1;
			if(mTextViewPrompt != null){
				mTextViewPrompt.setVisibility(View.GONE);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	private void onTouchSection(float y){
		final int count = mSections.size();
		if(count == 0){
			return;
		}
		final int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if(height <= 0){
			return;
		}
		int section = (int) ((y - getPaddingTop()) * count / height);
		section = Math.max(0, Math.min(count - 1, section));
		if(section == mCurrentSection){
			return;
		}
		mCurrentSection = section;
		if(mTextViewPrompt != null){
			mTextViewPrompt.setText(mSections.get(section));
			mTextViewPrompt.setVisibility(View.VISIBLE);
		}
		if(mListener != null){
			mListener.onSectionSelected(this, section);
		}
	}
}
