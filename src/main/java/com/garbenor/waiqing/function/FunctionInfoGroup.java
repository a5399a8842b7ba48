/*
 * Named group of functions with its own home class, keeping members in insertion order.
 */
package com.garbenor.waiqing.function;

import com.garbenor.core.IDObject;

import java.util.LinkedList;
import java.util.List;

public class FunctionInfoGroup extends IDObject{

	private static final long serialVersionUID = 1L;
	/**
	 * getFunctionInfos hands out this list itself, and adding the same info twice keeps both.
	 */
	private List<FunctionInfo> mAppPlugins = new LinkedList<FunctionInfo>();
	public final Class<?> mClazz;
	
	public FunctionInfoGroup(String name,Class<?> homeTabClass){
		super(name);
		mClazz = homeTabClass;
	}
	
	public void addFunctionInfo(FunctionInfo functionInfo){
		mAppPlugins.add(functionInfo);
	}
	
	public List<FunctionInfo> getFunctionInfos(){
		return mAppPlugins;
	}
	
	public boolean hasFunctionInfo(FunctionInfo fi){
		// Null is never a member; otherwise the list's contains decides, using equals.
		return fi == null ? false : mAppPlugins.contains(fi);
	}
}
