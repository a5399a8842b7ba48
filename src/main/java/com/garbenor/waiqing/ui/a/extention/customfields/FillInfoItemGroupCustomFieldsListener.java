/*
 * Applies custom-field changes inside a single group of a FeesApprovalFillActivity.
 * setInfoItemGroup must be called before any callback, because ids and items are resolved against
 * the current group. Plain field ids are turned into group-scoped ids by the activity.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.approval.FeesApprovalFillActivity;

public class FillInfoItemGroupCustomFieldsListener implements CustomFieldsHandler.CustomFieldsListener{

	private FeesApprovalFillActivity mActivity;
	private InfoItemGroupAdapter.InfoItemGroup mGroup;
	
	public FillInfoItemGroupCustomFieldsListener(FeesApprovalFillActivity activity) {
		super();
		mActivity = activity;
	}
	
	public FillInfoItemGroupCustomFieldsListener setInfoItemGroup(InfoItemGroupAdapter.InfoItemGroup group){
		mGroup = group;
		return this;
	}

	@Override
	public void onUpdateSystemFields(String itemId, CustomFields cf) {
		// Ids that already contain "-" are used unchanged.
		String id = itemId;
		// Ids without "-" are not yet bound to a group
		if(itemId.indexOf("-") < 0){
			id = mActivity.buildDetailInfoId(mGroup, itemId);
		}
		InfoItemAdapter.InfoItem ii = mGroup.findInfoItem(id);
		// A null item, when the id is not in this group, makes this call do nothing.
		FillCustomFieldsListener.updateItem(mActivity, ii, cf);
	}
	
	@Override
	public void onRemoveSystemFields(String itemId, CustomFields cf) {
		String id = itemId;
		if(itemId.indexOf("-") < 0){
			id = mActivity.buildDetailInfoId(mGroup, itemId);
		}
		mGroup.removeInfoItem(id);
		// Both the row and its stored launch result are removed, so no stale value stays for that
		// id.
		mActivity.removeInfoItemLaunchInfoResult(id);
	}
	
	@Override
	public void onAddCustomFields(CustomFields cf) {
		// Captured so that a later setInfoItemGroup call cannot change the group this item is
		// built for.
		final InfoItemGroupAdapter.InfoItemGroup g = mGroup;
		FillActivity.FillItemBuilder builder = new FillActivity.FillItemBuilder(CustomFieldsManager.getInstance()
				.buildFillInfoItem(cf,mActivity.buildDetailInfoItem(g, cf.alias)))
				.canEmpty(!cf.is_must)
				.launchProvider(CustomFieldsManager.getInstance().buildInfoItemLaunchProvider(cf))
				.httpProvider(CustomFieldsManager.getInstance().buildHttpValueProvider(cf))
				.defaultFindResult(CustomFieldsManager.getInstance().buildDefaultFindResult(cf));
		// The item is placed in this group's own adapter, not in a screen-wide one.
		builder.build(g.mInfoAdapter, mActivity);
	}

}
