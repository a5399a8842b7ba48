/*
 * Keeps two nested Bundles inside Intent extras: "transfer" holds values that are forwarded from
 * screen to screen, and "httpmap" holds string request parameters. Each add method reuses the
 * existing nested bundle or creates one, adds the key and puts it back, so repeated calls
 * accumulate. The readers return an empty map or null when nothing was stored.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ActivityValueTransfer {

	public static final String Extra_Transfer = "transfer";
	public static final String Extra_HttpMap = "httpmap";
	
	public static void addContinueTransValue(Activity activity,String key,boolean value){
		Intent i = activity.getIntent();
		Bundle b = i.getBundleExtra(Extra_Transfer);
		if(b == null){
			b = new Bundle();
		}
		b.putBoolean(key, value);
		// Putting the bundle back is what stores a newly created one; the current activity's own
		// intent is modified, so later getIntent calls see the value.
		i.putExtra(Extra_Transfer, b);
	}
	
	public static void addContinueTransValue(Activity activity,String key,String value){
		Intent i = activity.getIntent();
		Bundle b = i.getBundleExtra(Extra_Transfer);
		if(b == null){
			b = new Bundle();
		}
		b.putString(key, value);
		i.putExtra(Extra_Transfer, b);
	}
	
	public static void copyContinueTransValue(Intent to,Intent from){
		Bundle b = from.getBundleExtra(Extra_Transfer);
		if(b != null){
			to.putExtra(Extra_Transfer, b);
			// The values are copied twice: as the nested bundle, so the target can forward them
			// again, and as top-level extras, so it can read keys directly.
			to.putExtras(b);
		}
	}
	
	public static void addHttpMapValue(Intent i,String key,String value){
		Bundle b = i.getBundleExtra(Extra_HttpMap);
		if(b == null){
			b = new Bundle();
		}
		b.putString(key, value);
		i.putExtra(Extra_HttpMap, b);
	}
	
	public static void addHttpMapValue(Bundle bundle,String key,String value){
		Bundle b = bundle.getBundle(Extra_HttpMap);
		if(b == null){
			b = new Bundle();
		}
		b.putString(key, value);
		bundle.putBundle(Extra_HttpMap, b);
	}
	
	public static void addAllHttpMapValue(Bundle bundle,HashMap<String, String> values){
		Bundle b = bundle.getBundle(Extra_HttpMap);
		if(b == null){
			b = new Bundle();
		}
		for(Map.Entry<String, String> entry : values.entrySet()){
			b.putString(entry.getKey(), entry.getValue());
		}
		bundle.putBundle(Extra_HttpMap, b);
	}
	
	public static HashMap<String, String> getInputHttpMapValue(Activity activity){
		Bundle b = activity.getIntent().getBundleExtra(Extra_HttpMap);
		HashMap<String, String> values = new HashMap<String, String>();
		if(b!=null){
			for(String key : b.keySet()){
				// Bundle.getString yields null for a key whose value is not a String.
				values.put(key, b.getString(key));
			}
		}
		return values;
	}
	
	public static String getInputHttpValue(Activity activity,String key){
		Bundle b = activity.getIntent().getBundleExtra(Extra_HttpMap);
		// Null when there is no httpmap bundle or the key is absent.
		return b != null ? b.getString(key) : null;
	}
}
