/*
 * Local draft of a photo report that adds location and picture access to Photo. Location calls go
 * to a LocationDraft that each draft owns. Picture calls work on the inherited urls list directly.
 * The draft's id is reported as its time.
 */
package com.garbenor.waiqing.ui.photo;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class PhotoDraft extends Photo implements LocationDraftProtocol,PhotoDraftProtocol{

	private static final long serialVersionUID = 1L;

	public PhotoDraft(String id) {
		super(id);
	}

	/**
	 * Created with the draft, so location calls never see a null delegate.
	 */
	LocationDraft mLocationDraft = new LocationDraft();
	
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
		// This is the live list, not a copy, so caller edits change the draft.
		return urls;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(urls);
	}
}
