/*
 * Adds a leave-request entry, with its label and icon, to the chat's send menu. Picking it opens
 * the leave form through SystemUtils.launchActivity, so no message is produced here.
 */
package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillActivity;
import com.garbenor.waiqing_dichan.R;

public class AskLeaveSendPlugin extends SendPlugin{

	public AskLeaveSendPlugin() {
		super(XApplication.getApplication().getString(R.string.qingjia), 
				R.drawable.main_icon_1_vacation);
	}

	@Override
	public int getSendType() {
		return 0;
	}

	@Override
	public int getLaunchActivityRequestCode() {
    	return SendPluginRequestCode.AskLeave;
	}

    @Override
    public void startActivityForResult(Activity activity,int requestCode, Bundle b) {
        // Neither requestCode nor the bundle is passed on, and onActivityResult and
        // onCreateXMessage both return null.
        SystemUtils.launchActivity(activity, AskLeaveFillActivity.class);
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
