/*
 * Adds a location entry to the send menu, opens the location picker for a result, and turns the
 * returned coordinates and place text into a location chat message. This plugin also asks for the
 * edit pull-up view to be hidden.
 */
package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.library.R;
import com.garbenor.waiqing.im.ui.activity.SendMyLocationActivity;

public class LocationSendPlugin extends SendPlugin{
	
	public LocationSendPlugin() {
		// The label comes from the library's resources while the icon comes from the app's own R
		// class.
		super(XApplication.getApplication().getString(R.string.location), 
				com.garbenor.waiqing_dichan.R.drawable.main_icon_chat_location);
	}

	@Override
	public int getSendType() {
		return 0;
	}

	@Override
	public int getLaunchActivityRequestCode() {
		return SendPluginRequestCode.Location;
	}

    @Override
    public void startActivityForResult(Activity activity,int requestCode, Bundle b) {
        SendMyLocationActivity.launchForResult(activity, requestCode);
    }
    
	@Override
	public XMessage onActivityResult(int resultCode, int requestCode, Intent data) {
		XMessage xm = null;
		// Anything other than an OK result for the location request code yields null.
		if(resultCode == Activity.RESULT_OK && requestCode == SendPluginRequestCode.Location){
            double lng = data.getDoubleExtra("lng", 0);
            double lat = data.getDoubleExtra("lat", 0);
            String location = data.getStringExtra("location");
            xm = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_LOCATION);
            // setLocation takes latitude first; a missing coordinate extra reads as 0.
            xm.setLocation(lat, lng);
            xm.setContent(location);
		}
		return xm;
	}

	@Override
	public XMessage onCreateXMessage() {
		return null;
	}

	@Override
	public boolean isHideEditPullUpView() {
		return true;
	}
}
