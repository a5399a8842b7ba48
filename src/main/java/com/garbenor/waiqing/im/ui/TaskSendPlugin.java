/*
 * Adds a task entry to the send menu but first asks, through an HTTP_GetOpauth event, whether the
 * user may assign tasks. startActivityForResult shows a progress dialog and queues the event with
 * this plugin as listener. onEventRunEnd then closes the dialog and either opens the task form or
 * shows a no-permission toast.
 */
package com.garbenor.waiqing.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.task.TaskFillActivity;
import com.garbenor.waiqing_dichan.R;

import java.lang.ref.SoftReference;

public class TaskSendPlugin extends SendPlugin implements EventManager.OnEventListener{

	/**
	 * Held as a soft reference so a pending check does not keep the activity alive; onEventRunEnd
	 * skips all work once it has been cleared.
	 */
	private SoftReference<XBaseActivity> mActivity;
	
	private Bundle mBundle;
	
	public TaskSendPlugin() {
		super(XApplication.getApplication().getString(R.string.task), 
				R.drawable.main_icon_task);
	}

	@Override
	public int getSendType() {
		return 0;
	}

	@Override
	public int getLaunchActivityRequestCode() {
    	return SendPluginRequestCode.Task;
	}

    @Override
    public void startActivityForResult(Activity activity,int requestCode, Bundle b) {
    	// The caller must be an XBaseActivity, since the cast provides the progress dialog and the
    	// failure handling used later.
    	mActivity = new SoftReference<XBaseActivity>((XBaseActivity) activity);
    	mActivity.get().showXProgressDialog();
    	AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetOpauth, TaskSendPlugin.this, "21");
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

	@Override
	public void onEventRunEnd(Event event) {
		if(mActivity != null){
			XBaseActivity activity = mActivity.get();
			if(activity != null){
				activity.dismissXProgressDialog();
				if(event.isSuccess()){
					Boolean b = event.findReturnParam(Boolean.class);
					// Only an explicit TRUE return opens the form; a null or false return shows
					// the no-permission toast.
					if(b != null && b == true){
						startFillActivity(activity);
					}else{
						ToastManager.getInstance(activity).show(R.string.no_assign_task_auth);
					}
				}else{
					// A failed event is handed to the activity's own onEventRunEnd.
					activity.onEventRunEnd(event);
				}
			}
		}
	}
	
	/**
	 * Any extras held in mBundle are copied onto the form's intent.
	 */
	protected void startFillActivity(Activity activity){
		Intent i = new Intent(activity, TaskFillActivity.class);
		if(mBundle != null){
			i.putExtras(mBundle);
		}
		activity.startActivity(i);
	}
}
