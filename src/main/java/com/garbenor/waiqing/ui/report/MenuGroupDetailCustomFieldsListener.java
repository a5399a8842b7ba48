/*
 * Keeps one MenuGroup's detail item list in step with custom field changes, removing items for
 * removed system fields and adding built detail items for new custom fields.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsHandler;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;

public class MenuGroupDetailCustomFieldsListener implements CustomFieldsHandler.CustomFieldsListener{
	
	private MenuGroup mGroup;
	
	public MenuGroupDetailCustomFieldsListener(MenuGroup group){
		mGroup = group;
	}

	@Override
	public void onUpdateSystemFields(String itemId, CustomFields cf) {
	}	

	@Override
	public void onRemoveSystemFields(String itemId, CustomFields cf) {
		// The lookup uses the field's item id as the item name. When no item matches, nothing is
		// removed.
		InfoItemAdapter.InfoItem ii = mGroup.getAdapter().findInfoItemByName(itemId);
		if (ii != null) {
			mGroup.getAdapter().removeItem(ii);
		}
	}

	@Override
	public void onAddCustomFields(CustomFields cf) {
		mGroup.getAdapter().addItem(CustomFieldsManager.getInstance().buildAndSetDetailInfoItem(cf));
	}

}
