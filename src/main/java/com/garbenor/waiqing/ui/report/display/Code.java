/*
 * Holds one code string as its id, saved and listed by FillCodeActivity.
 */
package com.garbenor.waiqing.ui.report.display;

import com.garbenor.core.IDObject;

public class Code extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public Code(String id){
		super(id);
	}
}
