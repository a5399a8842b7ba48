/*
 * Applies custom-field changes to an editable FillActivity screen. System fields keep their item,
 * but their colour and can-be-empty flag follow is_must. Removed fields leave the screen. Added
 * fields get an info item, a launch provider, a default value and an HTTP value provider, all
 * keyed by the field alias.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

public class FillCustomFieldsListener implements CustomFieldsHandler.CustomFieldsListener{
	
	protected FillActivity mActivity;
	protected InfoItemAdapter mCustomFieldsLoader;
	
	public FillCustomFieldsListener(FillActivity activity,InfoItemAdapter loader) {
		super();
		mActivity = activity;
		mCustomFieldsLoader = loader;
	}

	@Override
	public void onUpdateSystemFields(String itemId, CustomFields cf) {
		InfoItemAdapter.InfoItem ii = mActivity.findInfoItem(itemId);
		// When the item is not on screen the launch info is still updated, so the required rule
		// takes effect even without a visible row.
		if(!updateItem(ii,cf)){
			mActivity.changeInfoItemLaunchInfo(itemId, !cf.is_must);
		}
	}
	
	protected boolean updateItem(InfoItemAdapter.InfoItem ii,CustomFields cf){
		return updateItem(mActivity,ii,cf);
	}
	
	/**
	 * Shared with the group listener. It returns false only for a null item; otherwise it
	 * recolours the label and sets launch info as can-be-empty exactly when the field is not
	 * required.
	 */
	public static boolean updateItem(FillActivity activity,InfoItemAdapter.InfoItem ii,CustomFields cf){
		boolean update = true;
		if(ii != null){
			ii.mNameColorResId = cf.is_must?R.color.must_fit_light
					:com.garbenor.library.R.color.normal_black;
			activity.changeInfoItemLaunchInfo(ii.getId(), !cf.is_must);
		}else{
			update = false;
		}
		return update;
	}
	
	@Override
	public void onRemoveSystemFields(String itemId,CustomFields cf) {
		mActivity.removeFillItem(itemId);
	}
	
	@Override
	public void onAddCustomFields(CustomFields cf) {
		// Without a loader nothing is registered. Otherwise the provider built once is used both
		// for launch info and for converting default_val, and every registration uses cf.alias as
		// the id.
		if(mCustomFieldsLoader != null){
			mCustomFieldsLoader.addItem(CustomFieldsManager.getInstance().buildFillInfoItem(cf));
			FillActivity.InfoItemLaunchProvider provider = CustomFieldsManager.getInstance().buildInfoItemLaunchProvider(cf);
			mActivity.addInfoItemLaunchInfoEx(cf.alias, provider, !cf.is_must);
			mActivity.setInfoItemLaunchInfoResult(cf.alias, CustomFieldsManager.getInstance().buildDefaultFindResult(cf,provider));
			mActivity.registerInfoItemIdToHttpConvertProvider(cf.alias, CustomFieldsManager.getInstance().buildHttpValueProvider(cf));
		}
	}

}
