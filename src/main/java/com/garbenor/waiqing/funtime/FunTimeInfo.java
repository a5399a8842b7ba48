/*
 * Record of one timed stay in a function: its id plus start and end times.
 */
package com.garbenor.waiqing.funtime;

import com.garbenor.core.IDObject;

public class FunTimeInfo extends IDObject{

	private static final long serialVersionUID = 1L;

	public long start_time;
	public long end_time;
	public String fun_id;
	
	public FunTimeInfo(String id,String fun_id) {
		super(id);
		this.fun_id = fun_id;
	}

}
