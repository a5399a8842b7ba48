/*
 * Declares one callback that receives an untyped object when a plugin loads.
 */
package com.garbenor.waiqing;

public interface XPlugin {
	
	public void onPluginLoaded(Object obj);

}
