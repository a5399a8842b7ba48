/*
 * Right-hand variant for the user's own messages: it reuses the parent's layout, type test and
 * per-message styling, changing only the sender check and the three background drawables.
 */
package com.garbenor.waiqing.im.ui;

import com.garbenor.im.XMessage;
import com.garbenor.waiqing_dichan.R;

public class ApplyModifyCommonViewRightProvider extends ApplyModifyCommonViewLeftProvider{

    @Override
    public boolean acceptHandle(XMessage message) {
        return message.isFromSelf() && isModifyType(message);
    }
    
    @Override
    protected int getTaskFinishBackgroundResId() {
        return R.drawable.chat_form_agree;
    }
    
    @Override
    protected int getTaskNotifyBackgroundResId() {
        return R.drawable.chat_form_disagree;
    }
    
    @Override
    protected int getModifyBackgroundResId() {
        return R.drawable.chat_form_edit;
    }
}
