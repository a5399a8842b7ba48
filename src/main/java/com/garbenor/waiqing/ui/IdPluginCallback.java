/*
 * Callback that receives a string id when a plugin is registered.
 */
package com.garbenor.waiqing.ui;

public interface IdPluginCallback {

	public void pluginRegistered(String id);
}
