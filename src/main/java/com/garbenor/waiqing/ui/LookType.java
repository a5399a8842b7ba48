/*
 * Maps look-type codes to behaviour objects in a static registry. valueOf returns the registered
 * object, or for an unknown or null code a shared default whose containAllUser is false. Code "3"
 * is registered as AllLookType, which returns true.
 */
package com.garbenor.waiqing.ui;

import java.util.HashMap;

public class LookType {
	
	private static HashMap<String, LookType> mapLookType = new HashMap<String, LookType>();
	private static LookType defaultLookType = new LookType();
	
	public static class AllLookType extends LookType{
		@Override
		public boolean containAllUser() {
			return true;
		}
	}
	
	static{
		registerLookType("3", new AllLookType());
	}
	
	public static LookType valueOf(String lookType){
		LookType lt = mapLookType.get(lookType);
		if(lt == null){
			lt = defaultLookType;
		}
		return lt;
	}
	
	public static void registerLookType(String lookType,LookType lt){
		mapLookType.put(lookType, lt);
	}
	
	public boolean containAllUser(){
		return false;
	}
}
