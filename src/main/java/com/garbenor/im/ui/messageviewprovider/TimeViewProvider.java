package com.garbenor.im.ui.messageviewprovider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMMessageViewProvider;
import com.garbenor.library.R;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws the time rows the list puts between messages (XMessage.TYPE_TIME): "HH:mm" today,
 * yesterday's label with the time, otherwise the date.
 */
public class TimeViewProvider implements IMMessageViewProvider {

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_TIME;
	}

	@Override
	public View getView(XMessage message, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.message_time);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvTime);
		tv.setText(formatTime(parent.getContext(), message.getSendTime()));
		return convertView;
	}

	public static String formatTime(Context context, long time) {
		Date date = new Date(time);
		String hm = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		if (DateUtils.isToday(time)) {
			return hm;
		}
		if (DateUtils.isDateDayEqual(time, DateUtils.getTimePrevDay(System.currentTimeMillis()))) {
			return context.getString(R.string.yesterday) + " " + hm;
		}
		if (DateUtils.isInSameYear(time, System.currentTimeMillis())) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}
}
