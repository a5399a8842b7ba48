/*
 * Shows text cut to a set number of lines, with "..." and an expand button in the bottom-right
 * corner, and toggles to the full text on click. Truncation needs the view's measured width, so
 * text set before layout is applied again, collapsed, once onMeasure runs. In expanded mode a
 * transparent image span after the text leaves room for the collapse button. A listener passed to
 * setOnClickListener replaces the toggling.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class ExpandableTextView extends FrameLayout implements View.OnClickListener {

	private TextView mTextView;
	private TextView mBtnExpand;

	private boolean mCollapsed = true;
	private int mMaxCollapsedLines = 3;
	private CharSequence mText;

	private Rect bounds = new Rect();
	
	private boolean mSetTextAfterMeasure;
	private boolean mExpandHideBtnMode;

	public ExpandableTextView(Context context) {
		super(context);
		init(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mTextView = new TextView(getContext(), attrs);
		try{
			// The multiplier is read as a dimen resource string; if reading or parsing throws, 1.2
			// is used.
			mTextView.setLineSpacing(1.0f, 
					WUtils.safeParseFloat(getResources().getString(R.dimen.multiline_spacingmultiplier)));
		}catch (Exception e) {
			mTextView.setLineSpacing(1.0f, 1.2f);
		}
		addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mBtnExpand = new TextView(getContext());
		mBtnExpand.setVisibility(View.GONE);
		// Matches the button text size to the body text so the space reserved for it lines up.
		mBtnExpand.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextView.getTextSize());
		SystemUtils.setTextColorResId(mBtnExpand, com.garbenor.library.R.color.gray);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		lp.bottomMargin = SystemUtils.dipToPixel(getContext(), 4);
		lp.rightMargin = SystemUtils.dipToPixel(getContext(), 4);
		addView(mBtnExpand, lp);
		// The super call is needed because setOnClickListener is overridden to store an outside
		// listener instead.
		super.setOnClickListener(this);
		mTextView.setOnClickListener(this);
	}

	private OnClickListener mOnClickListener;
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}
	
	public void setExpandHideBtnMode(boolean expandHideBtnMode){
		mExpandHideBtnMode = expandHideBtnMode;
	}

	public TextView getTextView() {
		return this.mTextView;
	}

	public void setMaxCollapsedLines(int maxCollapsedLines) {
		mMaxCollapsedLines = maxCollapsedLines;
	}

	private void setTextAfterMeasure(CharSequence text) {
		mText = text;
		mCollapsed = true;
		setTextInternal();
	}

	public void setText(CharSequence text) {
		setText(text, true);
	}

	public void setText(CharSequence text, boolean bCollapsed) {
		mText = text;
		mCollapsed = bCollapsed;
		mTextView.setTag(mText);
		setTextInternal();
	}

	private void setTextInternal() {
		if (mCollapsed) {
			mBtnExpand.setText(R.string.view_expand_all);
			if (TextUtils.isEmpty(mText)) {
				mTextView.setText(mText);
				hideBtnExpand();
			} else {
				// A width of zero means no layout yet; the text is applied after the next
				// onMeasure.
				if (getMeasuredWidth() == 0) {
					mSetTextAfterMeasure = true;
				} else {
					int width = getMeasuredWidth();
					TextPaint paint = mTextView.getPaint();
					String content = mText.toString();
					StaticLayout sl = new StaticLayout(content, paint, width,Layout.Alignment.ALIGN_NORMAL, 1.f, 1.f, true);
					if (sl.getLineCount() > mMaxCollapsedLines) {
						mBtnExpand.setVisibility(View.VISIBLE);
						// Line index mMaxCollapsedLines - 1 is the last line that stays visible.
						int start = sl.getLineStart(mMaxCollapsedLines - 1);
						int end = sl.getLineEnd(mMaxCollapsedLines - 1);
						measureExpandBtn();
						width -= mBtnExpand.getMeasuredWidth();
						paint.getTextBounds("...", 0, "...".length(), bounds);
						// Example: width 600, button 120 and "..." 30 give 600 - 120 - 60 = 420
						// pixels, and characters are dropped from the end of that line until it
						// fits in 420.
						width -= bounds.width() * 2;
						// Shorten the last visible line until it fits beside the button and the ellipsis
						while (end > start) {
							paint.getTextBounds(content, start, end, bounds);
							if (width >= bounds.width()) {
								break;
							}
							end--;
						}
						CharSequence cs = mText.subSequence(0, end);
						// A spannable builder keeps its spans when "..." is appended; string
						// concatenation would turn them into plain text.
						if (cs instanceof SpannableStringBuilder) {
							SpannableStringBuilder ssb = (SpannableStringBuilder) cs;
							ssb.append("...");
							mTextView.setText(ssb);
						} else {
							mTextView.setText(cs + "...");
						}
					} else {
						hideBtnExpand();
						mTextView.setText(mText);
					}
				}
			}
		}else{
			if(mExpandHideBtnMode){
				mBtnExpand.setVisibility(View.GONE);
			}
			setExpandText();
		}
	}
	
	public boolean canExpand(){
		return mCollapsed && mBtnExpand.getVisibility() == View.VISIBLE;
	}
	
	protected void hideBtnExpand(){
		mBtnExpand.setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mSetTextAfterMeasure){
			mSetTextAfterMeasure = false;
			// Posting runs setTextAfterMeasure after this measure pass, when the measured width is
			// set; it always collapses the text again.
			post(new Runnable() {
				
				@Override
				public void run() {
					setTextAfterMeasure(mText);
				}
			});
		}
	};
	
	@Override
	public void onClick(View v) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this);
		} else {
			// Toggles only when text was truncated, since the button is visible only then.
			if (mBtnExpand.getVisibility() == View.VISIBLE) {
				mCollapsed = !mCollapsed;
				if (mCollapsed) {
					setText(mText);
					new ViewExpandAnimator(this).setToMeasureHeight(getMeasuredWidth()).setWrapContentOnAnimEnd().setDuration(200).start();
				} else {
					setExpandText();
					new ViewExpandAnimator(this).setToMeasureHeight(getMeasuredWidth()).setWrapContentOnAnimEnd().setDuration(200).start();
				}
			}
		}
	}

	protected void setExpandText() {   	
		mBtnExpand.setText(R.string.view_collapse);
		measureExpandBtn();
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if(!TextUtils.isEmpty(mText)){
			ssb.append(mText);
		}
		int start = ssb.length();
		// "#" is a placeholder character that the image span below replaces.
		ssb.append("#");
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		// The transparent box is as wide as the button plus 4dp, so the last text line never runs
		// under the button.
		cd.setBounds(0, 0, mBtnExpand.getMeasuredWidth() + SystemUtils.dipToPixel(getContext(), 4), 
				mBtnExpand.getMeasuredHeight() - SystemUtils.dipToPixel(getContext(), 5));
		ssb.setSpan(new ImageSpan(cd, ImageSpan.ALIGN_BASELINE), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		mTextView.setText(ssb);
	}
	
	private void measureExpandBtn(){
    	// UNSPECIFIED specs give the button its natural size even while it is GONE and has not
    	// been laid out.
    	mBtnExpand.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
    				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
}
