package com.garbenor.im.ui;

import android.app.Activity;
import android.content.Context;

import com.garbenor.im.ui.messageviewprovider.PromptViewProvider;
import com.garbenor.im.ui.messageviewprovider.TextViewLeftProvider;
import com.garbenor.im.ui.messageviewprovider.TextViewRightProvider;
import com.garbenor.im.ui.messageviewprovider.TimeViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the message view providers of a chat screen (the context); a message is drawn by the
 * first provider in the list that accepts it. Set the app's factory in
 * IMGlobalSetting.messageViewProviderFactory.
 */
public class IMMessageViewProviderFactory {

	public List<IMMessageViewProvider> createIMMessageViewProviders(Context context) {
		List<IMMessageViewProvider> list = new ArrayList<IMMessageViewProvider>();
		list.add(new TextViewLeftProvider((Activity) context));
		list.add(new TextViewRightProvider((Activity) context));
		list.add(new TimeViewProvider());
		list.add(new PromptViewProvider());
		return list;
	}
}
