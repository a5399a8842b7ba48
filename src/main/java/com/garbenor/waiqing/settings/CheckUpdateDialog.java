package com.garbenor.waiqing.settings;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.garbenor.waiqing.XDialog;
import com.garbenor.waiqing_dichan.R;

/**
 * The dialog that offers a new version: an XDialog whose message (version and change notes, over
 * several lines) is left aligned. Back cancels it, so subclasses hear cancel().
 */
public class CheckUpdateDialog extends XDialog{

	public CheckUpdateDialog(Context context) {
		super(context);
		setCancelable(true);
		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
		if(tvMessage != null){
			tvMessage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
	}
}
