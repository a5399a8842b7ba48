/*
 * Spreads short text across its minimum width: when the text is narrower than that width and has
 * more than two characters, setText puts a transparent image span between each pair of characters.
 * Each gap is the missing width split evenly, so the first and last characters sit at the edges.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class FillBlankTextView extends TextView {
    
    float mTextMinWidth;
    
    public FillBlankTextView(Context context) {
        super(context);
    }
    
    public FillBlankTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMinimumWidth(int minwidth) {
        // Only text set after this call is spread; text already shown is not redone.
        mTextMinWidth = minwidth;
        super.setMinimumWidth(minwidth);
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
        if(mTextMinWidth > 0 && text != null){
            // Measured on the raw text, before any spacer is added.
            float width = getPaint().measureText(text, 0, text.length());
            if(width < mTextMinWidth && text.length() > 2){
                // Example: min width 200, text width 140, four characters gives 60 / 3 = 20 pixels
                // for each of the three gaps.
                float blank = (mTextMinWidth - width) / (text.length() - 1);
                SpannableStringBuilder ssb = new SpannableStringBuilder(text, 0, 1);
                ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
                Paint.FontMetrics fm = getPaint().getFontMetrics();
                // The spacer is as tall as the font's ascent to descent plus 2 pixels, and its
                // width is rounded down to whole pixels.
                int textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
                cd.setBounds(0,0, (int)blank, textHeight);
                // Puts a spacer before each middle character; all spans share one drawable.
                for(int i = 1;i < text.length() - 1;i++){
                    int start = ssb.length();
                    ssb.append("#");
                    ssb.setSpan(new ImageSpan(cd, ImageSpan.ALIGN_BASELINE), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append(text.subSequence(i, i + 1));
                }
                // The last spacer goes before the last character so nothing trails it.
                int start = ssb.length();
                ssb.append("#");
                ssb.setSpan(new ImageSpan(cd, ImageSpan.ALIGN_BASELINE), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(text.subSequence(text.length() - 1, text.length()));
                text = ssb;
            }
        }
        super.setText(text, type);
    }
   
}
