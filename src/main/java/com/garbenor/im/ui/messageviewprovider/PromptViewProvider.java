package com.garbenor.im.ui.messageviewprovider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMMessageViewProvider;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

/**
 * Draws prompt messages (XMessage.TYPE_PROMPT) as a centred line of text.
 */
public class PromptViewProvider implements IMMessageViewProvider {

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_PROMPT;
	}

	@Override
	public View getView(XMessage message, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.message_time);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvTime);
		tv.setText(message.getContent());
		return convertView;
	}
}
