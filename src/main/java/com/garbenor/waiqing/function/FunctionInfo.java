/*
 * Holds one function's id (passed to IDObject), display name, resource id, class and owning group,
 * all fixed at construction.
 */
package com.garbenor.waiqing.function;

import com.garbenor.core.IDObject;

public class FunctionInfo extends IDObject{

	private static final long serialVersionUID = 1L;
	public final FunctionInfoGroup mParent;
	public final String mName;
	public final int mResId;
	public final Class<?> mClazz;
	
	public FunctionInfo(String id,FunctionInfoGroup parent,String name,int resId,Class<?> clazz){
		super(id);
		mParent = parent;
		mName = name;
		mResId = resId;
		mClazz = clazz;
	}
}
