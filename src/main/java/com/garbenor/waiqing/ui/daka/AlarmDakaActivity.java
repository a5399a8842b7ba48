/*
 * Dialog that offers to open function "1" from a check-in alarm. launch starts it only when this
 * app or a home screen is in front. Closing it cancels both the up and down alarm notifications.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.DialogActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class AlarmDakaActivity extends DialogActivity{
	
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button opens the function; other buttons do nothing here.
		if(which == DialogInterface.BUTTON_POSITIVE){
			WUtils.launchFunctionActivity(this, "1");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DakaUtils.cancelUpDakaNotification();
		DakaUtils.cancelDownDakaNotification();
	}

	public static void launch(int tipResId){
		Context c = XApplication.getApplication();
		String topPackageName = WUtils.getTopActivityPackageName();
		// With any other app in front no dialog is started, so the alarm does not pop over it.
		if(XApplication.getApplication().getPackageName().equals(topPackageName)
				|| WUtils.getHomes().contains(topPackageName)){
			Intent i = buildLaunchIntent(c, AlarmDakaActivity.class);
			i.putExtras(buildLaunchBundle(null, 
					WUtils.getString(tipResId),
					WUtils.getString(R.string.daka_alarm_dialog_go), 
					WUtils.getString(R.string.daka_alarm_dialog_cancel)));
			c.startActivity(i);
		}
	}
}
