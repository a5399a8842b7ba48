package com.garbenor.waiqing.locate;

import android.app.Service;

/**
 * Hears the timed locate service: created, locating started (settings that ask for it), and
 * destroyed. Register with LocateManager.getInstance().addLocateServiceListener.
 */
public interface LocateServiceListener {
	public void onLocateServiceCreated(Service service);
	public void onLocateStarted(Service service);
	public void onLocateServiceDestroyed(Service service);
}
