/*
 * Handles a tap on a user in a work-report list. For the local user it opens the matching fill
 * screen; for anyone else it asks for confirmation and sends a reminder through
 * WorkReportNotifyHttpRunner. setActivity must run before handleClick so that the runner and the
 * end handler are registered. onHandleEventEnd then shows a toast when the reminder succeeds.
 */
package com.garbenor.waiqing.ui.workreport;

import android.content.DialogInterface;
import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.workreport.daily.DailyFillActivity;
import com.garbenor.waiqing.ui.workreport.monthly.MonthlyFillActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class WorkReportNotifyPlugin extends ActivityPlugin<XBaseActivity>
	implements XBaseActivity.ActivityEventHandler{
	
	@Override
	public void setActivity(XBaseActivity act) {
		super.setActivity(act);
		// The runner is registered on the shared AndroidEventManager, while the result handler is
		// tied to this activity.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_WorkReportNotify,
				new WorkReportNotifyHttpRunner());
		act.registerActivityEventHandler(WQEventCode.HTTP_WorkReportNotify, this);
	}
	
	public void handleClick(String uid,String uname){
		// Time 0 means no "time" entry is put in the bundle.
		handleClick(uid, uname, 0);
	}
	
	public void handleClick(final String uid,final String uname,long time){
		String funId = WUtils.getFunId(mActivity);
		if(IMKernel.isLocalUser(uid)){
			Class<?> clazz = null;
			// Three function ids map to the daily, weekly and monthly fill screens; any other id
			// opens nothing.
			if("35".equals(funId)){
				clazz = DailyFillActivity.class;
			}else if("36".equals(funId)){
				clazz = WeeklyFillActivity.class;
			}else if("37".equals(funId)){
				clazz = MonthlyFillActivity.class;
			}
			if(clazz != null){
				Bundle b = new Bundle();
				if(time > 0){
					b.putLong("time", time);
				}
				SystemUtils.launchActivity(mActivity,clazz , b);
			}
		}else{
			mActivity.showYesNoDialog(R.string.ok, R.string.cancel, 
					mActivity.getString(R.string.workreport_notify_dialog_msg,uname,FunUtils.getFunName(funId)),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								// The HTTP type is derived from the function id read at click
								// time, and uid is the user being reminded.
								mActivity.pushEvent(WQEventCode.HTTP_WorkReportNotify, 
										WorkReportUtils.funIdToHttpType(WUtils.getFunId(mActivity)),
										uid);
							}
						}
					});
		}
	}
	
	@Override
	public void onHandleEventEnd(Event event, XBaseActivity activity) {
		if(event.isSuccess()){
			ToastManager.getInstance(activity).show(R.string.task_remind_success);
		}
	}
}
