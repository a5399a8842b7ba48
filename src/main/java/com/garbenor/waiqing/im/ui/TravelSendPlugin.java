/*
 * Adds a send-menu entry labelled by R.string.chuchai that opens TravelFillActivity with a plain
 * startActivity. The form's outcome never comes back here, so both message hooks return null.
 */
package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.waiqing.ui.approval.travel.TravelFillActivity;
import com.garbenor.waiqing_dichan.R;

public class TravelSendPlugin extends SendPlugin{

	public TravelSendPlugin() {
		super(XApplication.getApplication().getString(R.string.chuchai), 
				R.drawable.main_icon_1_travel);
	}

	@Override
	public int getSendType() {
		return 0;
	}

	@Override
	public int getLaunchActivityRequestCode() {
    	return SendPluginRequestCode.Travel;
	}

    @Override
    public void startActivityForResult(Activity activity,int requestCode, Bundle b) {
        // requestCode and the bundle are ignored; only the target screen is set on the intent.
        Intent i = new Intent(activity, TravelFillActivity.class);
        activity.startActivity(i);
    }
    
	@Override
	public XMessage onActivityResult(int resultCode, int requestCode, Intent data) {
		return null;
	}

	@Override
	public XMessage onCreateXMessage() {
		return null;
	}

	@Override
	public boolean isHideEditPullUpView() {
		return false;
	}
	
}
