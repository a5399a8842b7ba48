/*
 * Per-function factory for the find converter and view-type handler plus a custom-fields hook;
 * this base returns plain instances and leaves the handler unchanged.
 */
package com.garbenor.waiqing.function;

import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsHandler;

public class FunctionConfiguration{
	
	protected String mFunId;
	
	public FunctionConfiguration(String funId){
		mFunId = funId;
	}
	
	public FindConverter createFindConverter(String defLookType){
		return new FindConverter(defLookType);
	}
	
	public ViewTypeHandler createViewTypeHandler(){
		return new ViewTypeHandler();
	}
	
	public void onInitCustomFieldsHandler(CustomFieldsHandler handler){
		
	}
}
