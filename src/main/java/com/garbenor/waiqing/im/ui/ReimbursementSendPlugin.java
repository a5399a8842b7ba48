package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseFillActivity;
import com.garbenor.waiqing_dichan.R;

/**
 * Chat "more" panel entry that opens the reimbursement form; it never produces a chat message
 * itself.
 */
public class ReimbursementSendPlugin extends SendPlugin{

	public ReimbursementSendPlugin() {
		super(XApplication.getApplication().getString(R.string.feiyong_baoxiao), 
				R.drawable.main_icon_3_expense);
	}

	@Override
	public int getSendType() {
		return 0;
	}

	@Override
	public int getLaunchActivityRequestCode() {
    	return SendPluginRequestCode.Reimburse;
	}

    /**
     * Started without a result, so onActivityResult always returns null.
     */
    @Override
    public void startActivityForResult(Activity activity,int requestCode, Bundle b) {
        Intent i = new Intent(activity, ReimburseFillActivity.class);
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
