/*
 * Fills a TextView in an adapter row with a user's info text looked up by key, doing the lookup
 * off the UI thread in doInBackground.
 */
package com.garbenor.waiqing.ui;

import android.widget.TextView;

import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.UserDetail;

public class UserDetailAdapterViewValueLoader extends AdapterViewValueLoader<TextView, String, UserDetail>{

	@Override
	protected UserDetail doInBackground(String key) {
		// The cached vCard is tried first. Only on a miss is the HTTP user-detail event run
		// synchronously, and a failed event leaves the result null.
		UserDetail ud = (UserDetail) VCardProvider.getInstance().loadVCard(key, false);
		if(ud == null){
			Event event = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_GetUserDetail, key);
			if(event.isSuccess()){
				ud = event.findReturnParam(UserDetail.class);
			}
		}
		return ud;
	}

	@Override
	public void onUpdateView(TextView holder, String key, UserDetail item) {
		holder.setText(item.getInfo());
	}
	
	@Override
	public void onUpdateEmpty(TextView holder, String key){
		super.onUpdateEmpty(holder, key);
		// Clears the text so a recycled row does not keep a previous user's info.
		holder.setText(null);
	}
	
}
