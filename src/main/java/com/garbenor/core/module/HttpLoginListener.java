package com.garbenor.core.module;

import com.garbenor.core.Event;

import org.json.JSONObject;

/**
 * Told after a successful login request, with the server's reply.
 */
public interface HttpLoginListener {
	public void onHttpLogined(Event event, JSONObject joRet);
}
