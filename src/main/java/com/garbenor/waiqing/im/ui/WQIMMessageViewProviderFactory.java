/*
 * Builds the ordered list of message view providers used by the chat: plain text for each side,
 * time and prompt rows, then left and right pairs for application, approval and modify cards.
 */
package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Context;

import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageViewProvider;
import com.garbenor.im.ui.IMMessageViewProviderFactory;
import com.garbenor.im.ui.messageviewprovider.PromptViewProvider;
import com.garbenor.im.ui.messageviewprovider.TextViewLeftProvider;
import com.garbenor.im.ui.messageviewprovider.TextViewRightProvider;
import com.garbenor.im.ui.messageviewprovider.TimeViewProvider;

import java.util.ArrayList;
import java.util.List;

public class WQIMMessageViewProviderFactory extends IMMessageViewProviderFactory{
	
	@Override
	public List<IMMessageViewProvider> createIMMessageViewProviders(Context context) {
	    List<IMMessageViewProvider> list = new ArrayList<IMMessageViewProvider>();
	    // The context must be an Activity, and a ChatActivity for the application card providers,
	    // or these casts throw ClassCastException.
	    list.add(new TextViewLeftProvider((Activity) context));
	    list.add(new TextViewRightProvider((Activity) context));
        list.add(new TimeViewProvider());
        list.add(new PromptViewProvider());
        list.add(new ApplyCommonViewLeftProvider((ChatActivity)context));
        list.add(new ApplyCommonViewRightProvider((ChatActivity)context));
        list.add(new ApplyApproveCommonViewLeftProvider());
        list.add(new ApplyApproveCommonViewRightProvider());
        // The modify providers split by sender, so each message of those types matches exactly one
        // of the pair.
        list.add(new ApplyModifyCommonViewLeftProvider());
        list.add(new ApplyModifyCommonViewRightProvider());
	    return list;
	}
}
