package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * A tap on a phone number opens the dialer with the number filled in.
 */
public class PhoneInfoItemChildViewClickHandler extends InfoItemChildViewClickHandler{

	@Override
	protected void onHandleClicked(Activity activity, InfoItemAdapter.InfoItem infoItem, String value) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
		try{
			activity.startActivity(intent);
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
	}
}
