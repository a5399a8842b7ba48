package com.garbenor.im.ui.messageviewprovider;

import android.app.Activity;

import com.garbenor.im.XMessage;

/**
 * Draws one's own text, photo and location messages.
 */
public class TextViewRightProvider extends TextViewLeftProvider {

	public TextViewRightProvider(Activity activity) {
		super(activity);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.isFromSelf() && isHandledType(message);
	}
}
