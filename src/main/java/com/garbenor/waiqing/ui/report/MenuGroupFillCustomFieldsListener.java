/*
 * Applies custom field changes to a MenuGroup's item list on the fill screen and keeps the
 * ReportFillActivity in step. A removed system field loses its item and the activity's launch
 * result for it. An updated one has its item refreshed. A new custom field gets a new item with an
 * arrow, and its value, default result and launch providers are registered with the activity.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsHandler;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.extention.customfields.FillCustomFieldsListener;

public class MenuGroupFillCustomFieldsListener implements CustomFieldsHandler.CustomFieldsListener{
	
	private ReportFillActivity mActivity;
	private MenuGroup mGroup;
	
	public MenuGroupFillCustomFieldsListener(ReportFillActivity activity){
		mActivity = activity;
	}

	/**
	 * Must be called before any callback, since each one reads mGroup. Returns this so it can be
	 * chained after the constructor.
	 */
	public MenuGroupFillCustomFieldsListener setMenuGroup(MenuGroup group){
		mGroup = group;
		return this;
	}	
	
	@Override
	public void onUpdateSystemFields(String itemId, CustomFields cf) {
		// Nothing is updated when no item has this name.
		InfoItemAdapter.InfoItem ii = mGroup.adapter.findInfoItemByName(itemId);
		if (ii != null) {
			FillCustomFieldsListener.updateItem(mActivity, ii, cf);
		}
	}

	@Override
	public void onRemoveSystemFields(String itemId, CustomFields cf) {
		InfoItemAdapter.InfoItem ii = mGroup.adapter.findInfoItemByName(itemId);
		if (ii != null) {
			mGroup.getAdapter().removeItem(ii);
			// The activity's launch result for the removed item is also dropped, using the removed
			// item's id.
			mActivity.removeInfoItemLaunchInfoResult(ii.getId());
		}
	}

	@Override
	public void onAddCustomFields(CustomFields cf) {
		// The activity builds the new item's id from the field alias and this adapter, and the
		// same alias is used to register the item with it.
		GoodsInfoItemAdapter adapter = mGroup.adapter;
		adapter.addItem(CustomFieldsManager.getInstance().buildFillInfoItem(cf, InfoItemAdapter.InfoItem.build(mActivity.buildLaunchInfoId(cf.alias, adapter), cf.alias).showArrow(true)));
		// The last argument is the negation of cf.is_must, so it is true for fields that are not
		// required.
		mActivity.registerAllOfGroupItem(cf.alias, adapter, 
				CustomFieldsManager.getInstance().buildHttpValueProvider(cf), 
				CustomFieldsManager.getInstance().buildDefaultFindResult(cf),
				CustomFieldsManager.getInstance().buildInfoItemLaunchProvider(cf),
				!cf.is_must);
	}

}
