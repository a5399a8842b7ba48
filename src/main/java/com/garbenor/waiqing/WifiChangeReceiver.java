/*
 * Reacts to network broadcasts by reading the Wi-Fi NetworkInfo and reducing its detailed state to
 * a boolean. That boolean is true only for CONNECTED, and it is passed to
 * WQApplication.notifyAllListener. The other two listener callbacks do nothing. The nested
 * interface gives listeners an onWifiChange(boolean) callback.
 */
package com.garbenor.waiqing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.garbenor.common.NetworkManager;

public class WifiChangeReceiver implements NetworkManager.OnNetworkListener{

	@Override
	public void onNetworkAvailable() {
		
	}

	@Override
	public void onNetworkChanged() {
	}

	@Override
	public void onReceive(Context context) {
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null, for example on a device without Wi-Fi. In that case no
		// listener is notified at all.
		if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI){
			DetailedState ds=ni.getDetailedState();
			boolean isConnected = false;
			// Every state except CONNECTED, including CONNECTING and OBTAINING_IPADDR, reports
			// false.
			switch(ds){
			
			case CONNECTED:
				isConnected = true;
				break;
			case DISCONNECTED:
				break;
			case BLOCKED:
			case CONNECTING:
			case DISCONNECTING:
			case FAILED:
			case IDLE:
			case OBTAINING_IPADDR:
			case SCANNING:
			case SUSPENDED:
			case VERIFYING_POOR_LINK:
				break;
			}
			// Listeners are notified on every receive with Wi-Fi info, even when the state has not
			// changed since the last call.
			WQApplication.notifyAllListener(isConnected);
		}
	}
	
	public static interface INetworkChangeListener{
		public void onWifiChange(boolean enable);
	}
}
