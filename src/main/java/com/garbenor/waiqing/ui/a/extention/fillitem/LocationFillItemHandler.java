/*
 * Adds one refreshable location item to the fill form and keeps its text in step with locating. A
 * tap on the item's child view requests a location, onRequestLocate shows a "locating" label, and
 * onGetLocationFinished writes the description or an offline notice and then ends the refreshing
 * state. A draft location is written straight into the item. The id stored by addFillItem is used
 * by every callback, so addFillItem must run first.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.text.TextUtils;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class LocationFillItemHandler extends ActivityPlugin<FillActivity>
	implements FillActivity.GetLocationPlugin,FillPhotoActivity.SetDraftLocationPlugin,
	PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler,
	FillActivity.EmptyChecker{

	protected String mItemId;

	public void addFillItem(int resId,InfoItemAdapter adapter,FillActivity context){
		addFillItem(context.getString(resId), adapter, context);
	}

	public void addFillItem(String itemId,InfoItemAdapter adapter,FillActivity context){
		mItemId = itemId;
		// The id is used both as the item's id and as its label. The item is optional, shows a
		// refresh arrow, and uses this handler as its id plugin.
		new FillActivity.FillItemBuilder(InfoItemAdapter.InfoItem.build(mItemId, itemId)
				.arrowResId(R.drawable.tab_btn_refresh))
				.canEmpty(true)
				.idPlugin(this)
				.build(adapter, context);
		adapter.setOnChildViewClickListener(context);
		// Registers this handler for the location and click callbacks it implements.
		context.registerPlugin(this);
	}

	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		CharSequence str = null;
		InfoItemAdapter.InfoItem ii = InfoItemAdapter.findInfoItemById(mActivity.getInfoItemSectionAdapter(),mItemId);
		// Only an item that is present and shows its arrow is updated.
		if(ii != null && ii.mShowArrow){
			if(bSuccess){
				str = WUtils.getLocationDescCheckMock(location);
			}else{
				// A failure while online leaves str null, so the item keeps its previous text.
				if(WUtils.isOfflineMode(mActivity)){
					str = mActivity.getString(R.string.offline_no_location);
				}
			}
			if (str != null) {
				ii.mInfo = str;
				// Emptiness is rechecked only for required items, since the new text may satisfy
				// them.
				if(!mActivity.isInfoItemCanEmpty(ii.getId())){
					mActivity.checkInfoItemEmpty();
				}
			}
		}
		// The refreshing state is cleared on every result, even when the item was missing or no
		// text was set.
		InfoItemAdapter.updateInfoItemRefresh(mActivity.getInfoItemSectionAdapter(),mItemId, false);
	}

	@Override
	public void onRequestLocate() {
		final InfoItemAdapter.InfoItem ii = InfoItemAdapter.findInfoItemById(mActivity.getInfoItemSectionAdapter(),mItemId);
		if(ii != null && ii.mShowArrow){
			InfoItemAdapter.updateInfoItemRefresh(mActivity.getInfoItemSectionAdapter(),mItemId, 
					WUtils.getString(R.string.info_item_locating));
		}
	}

	@Override
	public void onHandleChildViewClicked(InfoItemAdapter.InfoItem infoItem, int resId, View v) {
		mActivity.requestLocate();
	}

	@Override
	public void setDraftLocation(String location) {
		// Writes the draft text with a flag that is true when the draft location is empty.
		InfoItemAdapter.updateInfoItem(mActivity.getInfoItemSectionAdapter(),mItemId, location, 
				TextUtils.isEmpty(location));
	}

	@Override
	public boolean onCheckEmpty(FillActivity activity, FindActivity.FindResult fr) {
		// The item counts as empty only for a new record that has neither a location description
		// nor a current location. When modifying, it is never empty.
		return !activity.isModify() && TextUtils.isEmpty(activity.getLocationDesc()) && 
				activity.getCurrentLocation() == null;
	}
}
