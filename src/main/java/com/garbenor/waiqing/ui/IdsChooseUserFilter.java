/*
 * User filter that rejects any user whose id is in a serializable list of excluded ids; add and
 * remove return the filter so calls can be chained.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.model.BaseUser;

import java.io.Serializable;
import java.util.ArrayList;

public class IdsChooseUserFilter implements ChooseUserFilter, Serializable{

	private static final long serialVersionUID = 1L;
	
	private ArrayList<String> mFilterIds = new ArrayList<String>();

	public IdsChooseUserFilter addFilterId(String id){
		mFilterIds.add(id);
		return this;
	}
	
	public IdsChooseUserFilter removeFilterId(String id){
		// Only the first match is removed, so an id added twice stays excluded until removed
		// twice.
		mFilterIds.remove(id);
		return this;
	}
	
	public ArrayList<String> getFilterIds(){
		// The live list is returned, so changes to it alter the filter.
		return mFilterIds;
	}
	
	@Override
	public boolean canChoose(BaseUser bu) {
		return !mFilterIds.contains(bu.getId());
	}

}
