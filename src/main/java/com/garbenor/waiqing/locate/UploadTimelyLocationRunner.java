/*
 * Posts an online-status record to /locus/online: location fields from locationToParams plus id,
 * uptime and status taken from the event.
 */
package com.garbenor.waiqing.locate;

import com.amap.api.location.AMapLocation;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class UploadTimelyLocationRunner extends XHttpRunner{
	
	public static HashMap<String,String> locationToParams(AMapLocation location){
		HashMap<String,String> mapValues = new HashMap<String, String>();
		// A null location yields an empty map, so the request carries only id, uptime and status.
		if(location != null){
			mapValues.put("lng", String.valueOf(location.getLongitude()));
			mapValues.put("lat", String.valueOf(location.getLatitude()));
			mapValues.put("location", XLocationManager.getLocationDesc(location));
			mapValues.put("location_type", WUtils.getLocationTypeHttpParam(location));
			mapValues.put("acc", String.valueOf(location.getAccuracy()));
		}
		return mapValues;
	}
	
    @Override
    public void onEventRun(Event event) throws Exception {
    	// Event params are positional: index 0 id, 2 time, 3 status, all cast to String; the
    	// location is found by type.
    	String id = (String)event.getParamAtIndex(0);
    	final AMapLocation location = event.findParam(AMapLocation.class);
    	String time = (String)event.getParamAtIndex(2);
    	String status = (String)event.getParamAtIndex(3);
    	
    	RequestParams params = new RequestParams(locationToParams(location));
        params.add("id", id);
    	params.add("uptime", time);
    	params.add("status", status);
    	
        doPost(event, "/locus/online", params);
        
        // Success is set only if doPost returns without throwing.
        event.setSuccess(true);
    }
}
