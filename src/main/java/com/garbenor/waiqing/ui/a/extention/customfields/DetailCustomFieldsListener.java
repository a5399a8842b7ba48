/*
 * Applies custom-field changes to a read-only detail screen. Updates to system fields are ignored,
 * removals take the matching item out of the section adapter, and added fields become detail info
 * items appended to the loader.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

public class DetailCustomFieldsListener implements CustomFieldsHandler.CustomFieldsListener{

	private SectionAdapter mSectionAdapter;
	private InfoItemAdapter mCustomFieldsLoader;
	
	public DetailCustomFieldsListener(SectionAdapter sectionAdapter,InfoItemAdapter loader) {
		super();
		mSectionAdapter = sectionAdapter;
		mCustomFieldsLoader = loader;
	}
	
	@Override
	public void onUpdateSystemFields(String itemId, CustomFields cf) {
	}
	
	@Override
	public void onRemoveSystemFields(String itemId, CustomFields cf) {
		// For photo-type fields the item id passed in is ignored and the fixed "photo" item is
		// removed instead.
		if(cf.isPhotoType()){
			onRemoveItem("photo");
		}else{
			onRemoveItem(itemId);
		}
	}
	
	protected void onRemoveItem(String itemId) {
		InfoItemAdapter.removeInfoItem(mSectionAdapter, itemId);
	}
	
	@Override
	public void onAddCustomFields(CustomFields cf) {
		// Without a loader, added custom fields are dropped silently.
		if(mCustomFieldsLoader != null){
			mCustomFieldsLoader.addItem(CustomFieldsManager.getInstance().buildDetailInfoItem(cf));
		}
	}
	
}
