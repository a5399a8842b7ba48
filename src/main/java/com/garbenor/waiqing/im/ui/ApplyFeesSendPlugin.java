/*
 * Adds a fee-application entry, with its label string and icon, to the chat's send menu. Choosing
 * it only opens the fee form screen, so the plugin never builds or returns a chat message itself.
 */
package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesFillActivity;
import com.garbenor.waiqing_dichan.R;

public class ApplyFeesSendPlugin extends SendPlugin{

	public ApplyFeesSendPlugin() {
		super(XApplication.getApplication().getString(R.string.feiyong_shenqing), 
				R.drawable.main_icon_3_application);
	}

	@Override
	public int getSendType() {
		return 0;
	}

	@Override
	public int getLaunchActivityRequestCode() {
    	return SendPluginRequestCode.ApplyFees;
	}

    @Override
    public void startActivityForResult(Activity activity,int requestCode, Bundle b) {
        // The form is opened with startActivity rather than for a result, so requestCode and the
        // bundle go unused and onActivityResult has nothing to turn into a message.
        Intent i = new Intent(activity, ApplyFeesFillActivity.class);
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
