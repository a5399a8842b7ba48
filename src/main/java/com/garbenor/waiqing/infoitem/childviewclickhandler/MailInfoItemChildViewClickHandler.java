package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * A tap on a mail address opens a mail app with a new mail to it.
 */
public class MailInfoItemChildViewClickHandler extends InfoItemChildViewClickHandler{

	@Override
	protected void onHandleClicked(Activity activity, InfoItemAdapter.InfoItem infoItem, String value) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
		try{
			activity.startActivity(intent);
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
	}
}
