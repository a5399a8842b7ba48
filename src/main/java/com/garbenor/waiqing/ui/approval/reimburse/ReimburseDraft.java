/*
 * A locally saved reimbursement that also serves as a photo and location draft. Location calls are
 * delegated to an owned LocationDraft, and the draft time is its id. getPics returns null; photos
 * are instead copied per SubItem through copyPhotos.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.approval.ApplyItem;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReimburseDraft extends ReimburseActivity.Reimbursement implements PhotoDraftProtocol,
																 LocationDraftProtocol{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Created with the draft, so location calls never see a null delegate.
	 */
	LocationDraft mLocationDraft = new LocationDraft();
	
	public ReimburseDraft(JSONObject json) throws JSONException {
		super(json);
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
		// Hands each SubItem's picture list to the copier in turn; nothing is copied when data is
		// empty.
		for(ApplyItem.SubItem si : data){
			pc.copy(si.pics);
		}
	}

}
