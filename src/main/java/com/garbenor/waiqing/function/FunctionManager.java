/*
 * Static registry from function id to configuration: ids 9 and 12 get their own subclasses at
 * class load, and any other id gets a default created on first request and cached.
 */
package com.garbenor.waiqing.function;

import com.garbenor.waiqing.ui.clientmanage.ClientManageFunctionConfiguration;
import com.garbenor.waiqing.ui.report.order.OrderFunctionConfiguration;

import java.util.HashMap;

public class FunctionManager {
	
	private static HashMap<String,FunctionConfiguration> mapFunIdToConfiguration =
			new HashMap<String, FunctionConfiguration>();
	
	static{
		registerFunctionConfiguration("9", new ClientManageFunctionConfiguration("9"));
		registerFunctionConfiguration("12", new OrderFunctionConfiguration("12"));
	}
	
	public static void registerFunctionConfiguration(String funId,FunctionConfiguration fc){
		mapFunIdToConfiguration.put(funId, fc);
	}
	
	public static FunctionConfiguration getFunctionConfiguration(String funId){
		FunctionConfiguration fc = mapFunIdToConfiguration.get(funId);
		// Never returns null; the cached default is replaced if a configuration is registered for
		// that id later.
		if(fc == null){
			fc = new FunctionConfiguration(funId);
			mapFunIdToConfiguration.put(funId, fc);
		}
		
		return fc;
	}
}
