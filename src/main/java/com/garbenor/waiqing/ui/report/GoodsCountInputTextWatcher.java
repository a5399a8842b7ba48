/*
 * Watches a quantity field, runs two WUtils decimal checks and, when the value exceeds the max,
 * deletes the integer digits beyond the max's digit count.
 */
package com.garbenor.waiqing.ui.report;

import android.text.Editable;
import android.text.TextWatcher;

import com.garbenor.waiqing.utils.WUtils;

public class GoodsCountInputTextWatcher implements TextWatcher{

    private int mMaxCount;
    /**
     * Digit count of the max; 100 gives 3.
     */
    private int mMaxCountLength;

    public GoodsCountInputTextWatcher(int maxCount){
        mMaxCount = maxCount;
        mMaxCountLength = String.valueOf(maxCount).length();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            WUtils.checkNumberDecimalValid(s);
            WUtils.checkNumberDecimalDigit(s, 2);
            String str = s.toString();
            // Example with max 100: "1234.5" has its point at index 4, so characters 3 to 4 are
            // removed, leaving "123.5".
            if(Double.parseDouble(str) > mMaxCount){
                int index = str.indexOf(".");
                if(index < 0){
                    // Without a point the whole text is the integer part.
                    index = s.length();
                }
                
                // drop the integer digits beyond the max value's length
                s.replace(mMaxCountLength, index, "");
            }
        } catch (Exception e) {
            // Parse failures, such as an empty field reaching parseDouble, are caught here and
            // leave the text as typed.
            e.printStackTrace();
        }
    }
}
