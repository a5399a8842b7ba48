/*
 * Fetches clients in a map area from /clientele/nearby and returns the parsed ClientManage list
 * followed by the raw response.
 */
package com.garbenor.waiqing.http;

import com.amap.api.maps.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.clientmanage.ClientManage;

import java.util.HashMap;

import org.json.JSONObject;

public class GetNearbyClientRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams rp;
		// If a HashMap parameter is present, it becomes the whole request and the positional uid
		// and corner parameters are not read.
		HashMap<String, String> map = event.findParam(HashMap.class);
		if(map == null){
			String uid = (String)event.getParamAtIndex(0);
			LatLng latLngLeftDown = (LatLng)event.getParamAtIndex(1);
			LatLng latLngRightTop = (LatLng)event.getParamAtIndex(2);
			rp = new RequestParams();
			rp.add("uid", uid);
			// Each corner is sent as "latitude,longitude", for example 30.5,104.1.
			rp.add("leftdown",latLngLeftDown.latitude+","+latLngLeftDown.longitude);
			rp.add("righttop",latLngRightTop.latitude+","+latLngRightTop.longitude);
		}else{
			rp = new RequestParams(map);
		}
		
		JSONObject jo = doPost(event, "/clientele/nearby", rp);
		// The list is added before the raw JSON, so it is the first return value.
		event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", ClientManage.class));
		event.addReturnParam(jo);
		event.setSuccess(true);
	}

}
