package com.garbenor.waiqing.ui.promotion.promotioninspection;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline draft of an inspection record with location and photos. It stores the record's fields
 * through the parent class and keeps its location in a separate LocationDraft. The draft's id
 * doubles as its time value, and its three photo groups are handed to the draft manager for
 * copying.
 */
public class PromotionInspectionDraft extends PromotionInspectionRecordActivity.InspectionRecord implements PhotoDraftProtocol,LocationDraftProtocol{

	private static final long serialVersionUID = 1L;
	
	LocationDraft mLocationDraft = new LocationDraft();
	
	public PromotionInspectionDraft(JSONObject jo) throws JSONException {
		super(jo);
	}
	
	@Override
	public String getTime() {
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
		return null;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(activity_pic);
		pc.copy(shelf_row_pic);
		pc.copy(end_socket_pic);
	}

}
