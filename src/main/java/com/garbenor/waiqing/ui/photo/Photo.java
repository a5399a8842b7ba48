/*
 * Photo report record that adds a type id and name and builds its draft summary from the inherited
 * urls list.
 */
package com.garbenor.waiqing.ui.photo;

import com.garbenor.waiqing.ui.report.ReportPhoto;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class Photo extends ReportPhoto{

	private static final long serialVersionUID = 1L;
	
	public String photo_type_id;
	public String photo_type_name;
	
	public Photo(String id) {
		super(id);
	}
	
	@Override
	public String getPatrolDraftShow(){
		StringBuffer sb = new StringBuffer();
		int picnum = urls.size();
		// With no urls the summary is empty; with 3 it is the photo label, "3", then the zhang
		// string.
		if(picnum > 0){
			sb.append(WUtils.getString(R.string.photo))
			.append(picnum+"").append(WUtils.getString(R.string.zhang));
		}
		return sb.toString();
	}

}
