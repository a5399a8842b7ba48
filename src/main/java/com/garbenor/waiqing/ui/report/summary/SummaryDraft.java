/*
 * Offline draft of a work summary that also stores location and photo data. Location calls go to a
 * LocationDraft field, photo calls use the inherited urls list, and the draft's id doubles as its
 * time.
 */
package com.garbenor.waiqing.ui.report.summary;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class SummaryDraft extends Summary implements LocationDraftProtocol,PhotoDraftProtocol{

	private static final long serialVersionUID = 1L;
	LocationDraft mLocationDraft = new LocationDraft();

	public SummaryDraft(String id) {
		super(id);
	}

	@Override
	public String getTime() {
		// Whatever string was passed as the id is what callers receive as the time.
		return getId();
	}

	@Override
	public void setAMapLocation(AMapLocation lo) {
		mLocationDraft.setAMapLocation(lo);
	}

	@Override
	public HashMap<String, String> getLocationValues() {
		return mLocationDraft.getLocationValues();
	}

	@Override
	public List<String> getPics() {
		// Returns the inherited list itself, not a copy.
		return urls;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(urls);
	}
}
