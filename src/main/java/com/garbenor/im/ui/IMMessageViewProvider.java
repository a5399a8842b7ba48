package com.garbenor.im.ui;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.im.XMessage;

/**
 * Draws the messages it accepts in the chat's list. Each provider has one row view type, so a
 * convertView it gets was made by itself.
 */
public interface IMMessageViewProvider {

	public boolean acceptHandle(XMessage message);

	public View getView(XMessage message, View convertView, ViewGroup parent);
}
