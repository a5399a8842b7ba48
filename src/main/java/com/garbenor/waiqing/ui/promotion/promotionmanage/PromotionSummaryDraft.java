/*
 * A promotion summary that can be saved as a draft of the summary form. Its location values are
 * delegated to a LocationDraft held by each instance, and its photos are the inherited
 * summary_pics list, which is both returned and handed to the photo copier. getTime returns the
 * summary id, so a draft is keyed the same way as the form's offline data id.
 */
package com.garbenor.waiqing.ui.promotion.promotionmanage;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.promotion.Promotion;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionSummaryDraft extends Promotion.PromotionSummary implements PhotoDraftProtocol, LocationDraftProtocol{
	private static final long serialVersionUID = 1L;
	LocationDraft mLocationDraft = new LocationDraft();
	
	public PromotionSummaryDraft(JSONObject jo) throws JSONException {
		super(jo);
	}

	@Override
	public String getTime() {
		// Returns the record id rather than a timestamp, matching getOfflineDataId in the summary
		// fill activity.
		return getId();
	}

	@Override
	public void setAMapLocation(AMapLocation location) {
		mLocationDraft.setAMapLocation(location);
	}

	@Override
	public HashMap<String, String> getLocationValues() {
		return mLocationDraft.getLocationValues();
	}

	@Override
	public List<String> getPics() {
		return summary_pics;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		// Photo copying works on the same summary_pics list that getPics returns.
		pc.copy(summary_pics);
	}

}
