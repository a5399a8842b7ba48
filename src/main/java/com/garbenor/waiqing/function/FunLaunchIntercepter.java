/*
 * Before an activity launch, carries context from the launching intent into the new one: function
 * and parent ids, the offline flag, the patrol extra and whatever ActivityValueTransfer copies.
 * The id, offline and patrol extras are filled only when missing.
 */
package com.garbenor.waiqing.function;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.ActivityValueTransfer;

public class FunLaunchIntercepter implements ActivityLaunchManager.LaunchIntercepter{
	
	@Override
	public void onInterceptLaunchActivity(Intent intent, Activity fromActivity) {
		Intent fromIntent = fromActivity.getIntent();
		if(!intent.hasExtra("fun_id")){
			String parentFunId = fromIntent.getStringExtra("parent_fun_id");
			String fromFunId = fromIntent.getStringExtra("fun_id");
			String toFunId = null;
			try {
				// No function id for the target class means the new screen stays in the caller's
				// function and keeps the caller's parent.
				toFunId = WQApplication.getFunIdByPackage(intent.getComponent().getClassName());
				if(TextUtils.isEmpty(toFunId)){
					toFunId = fromFunId;
					if(!TextUtils.isEmpty(parentFunId)){
						intent.putExtra("parent_fun_id", parentFunId);
					}
				}else{
					if(TextUtils.equals(fromFunId, toFunId)){
						if(!TextUtils.isEmpty(parentFunId)){
							intent.putExtra("parent_fun_id", parentFunId);
						}
					}else{
						// Crossing into another function makes the caller's function the parent,
						// e.g. launching function 12 from 9 gives parent_fun_id 9.
						intent.putExtra("parent_fun_id", fromFunId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the lookup threw, toFunId is still null and a null fun_id is put.
			intent.putExtra("fun_id", toFunId);
		}
		if(!intent.hasExtra("offline")){
			intent.putExtra("offline", fromIntent.getBooleanExtra("offline", false));
		}
		if(!intent.hasExtra("patrol") && fromIntent.hasExtra("patrol")){
			intent.putExtra("patrol", fromIntent.getSerializableExtra("patrol"));
		}
		ActivityValueTransfer.copyContinueTransValue(intent, fromIntent);
	}

}
