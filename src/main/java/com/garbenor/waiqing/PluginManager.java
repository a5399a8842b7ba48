package com.garbenor.waiqing;

import android.app.Activity;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds plugins to screens by screen class: a plugin class registered for an activity class is
 * built (no-arg constructor) and registered on every screen of that class or of a subclass.
 * WQScreen.onPostCreate calls loadPlugin for every screen, before the plugins get onPostCreate.
 */
public class PluginManager {

	private static final Map<Class<?>, List<Class<?>>> sMapActivityClassToPluginClasses = 
			new LinkedHashMap<Class<?>, List<Class<?>>>();

	/**
	 * Builds and registers on the activity the plugins registered for its class; a plugin that
	 * cannot be built is left out.
	 */
	public static void loadPlugin(Activity activity){
		if(!(activity instanceof BaseActivity)){
			return;
		}
		List<Class<?>> pluginClasses = new ArrayList<Class<?>>();
		synchronized(PluginManager.class){
			for(Map.Entry<Class<?>, List<Class<?>>> e : sMapActivityClassToPluginClasses.entrySet()){
				if(e.getKey().isInstance(activity)){
					pluginClasses.addAll(e.getValue());
				}
			}
		}
		BaseActivity ba = (BaseActivity)activity;
		for(Class<?> c : pluginClasses){
			try{
				ba.registerPlugin(c.newInstance());
			}catch(Exception e){
				XApplication.getLogger().warning("plugin " + c.getName() + " not loaded: " + e);
			}
		}
	}
}
