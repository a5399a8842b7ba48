/*
 * Offline draft of a competitor report that also carries a location and its photos. Location calls
 * are forwarded to an embedded LocationDraft, while getPics and copyPhotos both work on the
 * inherited urls list.
 */
package com.garbenor.waiqing.ui.report.compete;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class CompeteDraft extends Compete implements LocationDraftProtocol,PhotoDraftProtocol{

	private static final long serialVersionUID = 1L;
	
	LocationDraft mLocationDraft = new LocationDraft();

	public CompeteDraft(String id) {
		super(id);
	}
	
	@Override
	public String getTime() {
		// The draft's id doubles as its time value.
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
		return urls;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(urls);
	}

}
