/*
 * Sends stored Unusual rows to /locus/upstatus as a JSON array under "status". With no Unusual
 * param it batches every stored row and deletes them after the post; an empty store returns true,
 * which UnusualUploadService takes as the signal to stop. With a param, only that row is posted.
 */
package com.garbenor.waiqing.locate;

import android.os.SystemClock;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadUnusualRunner extends XHttpRunner{
	
    @Override
    public void onEventRun(Event event) throws Exception {
    	Unusual un = event.findParam(Unusual.class);
    	if(un == null){
    		List<Unusual> us = XDB.getInstance().readAll(Unusual.class, true);
    		if(us.size()>0){
    			JSONArray ja = new JSONArray();
    			for(Unusual u : us){
    				ja.put(toJsonObject(u));
    			}
    			RequestParams rp = new RequestParams();
    	    	rp.add("status", ja.toString());
    	        doPost(event, "/locus/upstatus", rp);
    	        // Deletion follows doPost, so a post that throws leaves the rows for the next try.
    	        for(Unusual u:us){
    	        	XDB.getInstance().delete(u.getId(), Unusual.class, true);
    	        }
    	        event.setSuccess(true);
    		}else{
    			event.addReturnParam(true);
    			event.setSuccess(true);
    		}
    	}else{
    		JSONArray ja = new JSONArray();
    		ja.put(toJsonObject(un));
        	RequestParams rp = new RequestParams();
        	rp.add("status", ja.toString());
	        doPost(event, "/locus/upstatus", rp);
	        event.setSuccess(true);
    	}
    }
    
    private JSONObject toJsonObject(Unusual u)throws JSONException{
    	JSONObject jo = new JSONObject();
    	jo.put("error_code", ""+u.mErrorCode);
    	String id = u.getId();
    	int index = id.indexOf("-");
    	// Ids lacking a time prefix are deleted and yield null.
    	if(index > 0){
    		long sysTime = SystemUtils.safeParseLong(id.substring(0,index));
    		if(u.mErrorCode == UnusualManager.ErrorCode_OpenPhone){
    			// Phone-start time is recomputed from the corrected clock minus uptime rather than
    			// taken from the stored value.
    			jo.put("time", XApplication.getFixSystemTime()/1000-SystemClock.elapsedRealtime()/1000);
    		}else{
    			// Other times are shifted by XApplication.getTimeDifference(): id "5000-7" with a
    			// difference of 2000 gives time "7" and sys_time "5".
    			jo.put("time", String.valueOf((sysTime + XApplication.getTimeDifference()) / 1000));
    		}
    		jo.put("sys_time", String.valueOf(sysTime/1000));
    	}else{
    		XDB.getInstance().delete(id, Unusual.class, true);
    		jo = null;
    	}
    	return jo;
    }
}
