/*
 * Fans each custom-field callback out to every group in an InfoItemGroupAdapter. One
 * FillInfoItemGroupCustomFieldsListener is reused: before each delegated call it is pointed at the
 * next group through setInfoItemGroup, so the groups are handled one after another.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.adapter.InfoItemGroupAdapter;

public class FillInfoItemGroupAdapterCustomFieldsListener implements CustomFieldsHandler.CustomFieldsListener{

	private FillInfoItemGroupCustomFieldsListener mListener;
	private InfoItemGroupAdapter mAdapter;
	
	public FillInfoItemGroupAdapterCustomFieldsListener(
			FillInfoItemGroupCustomFieldsListener listener,InfoItemGroupAdapter adapter) {
		super();
		mAdapter = adapter;
		mListener = listener;
	}
	
	public FillInfoItemGroupCustomFieldsListener getInfoItemGroupListener(){
		return mListener;
	}
	
	@Override
	public void onUpdateSystemFields(String itemId, CustomFields cf) {
		// The group set at each step stays on the shared listener after the loop, still pointing
		// at the last group.
		for(InfoItemGroupAdapter.InfoItemGroup g : mAdapter.getAllItem()){
			mListener.setInfoItemGroup(g).onUpdateSystemFields(itemId, cf);
		}
	}
	
	@Override
	public void onRemoveSystemFields(String itemId, CustomFields cf) {
		for(InfoItemGroupAdapter.InfoItemGroup g : mAdapter.getAllItem()){
			mListener.setInfoItemGroup(g).onRemoveSystemFields(itemId, cf);
		}
	}
	
	@Override
	public void onAddCustomFields(CustomFields cf) {
		for(InfoItemGroupAdapter.InfoItemGroup g : mAdapter.getAllItem()){
			mListener.setInfoItemGroup(g).onAddCustomFields(cf);
		}
	}

}
