/*
 * Draft form of a Display that adds location and photo access for draft handling. Its id doubles
 * as its time, location calls pass through to one LocationDraft, and the photo list and photo
 * copies both use the inherited urls list.
 */
package com.garbenor.waiqing.ui.report.display;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class DisplayDraft extends Display implements LocationDraftProtocol,PhotoDraftProtocol{
	
	private static final long serialVersionUID = 1L;
	
	LocationDraft mLocationDraft = new LocationDraft();
	
	public DisplayDraft(String id) {
		super(id);
	}
	
	@Override
	public String getTime() {
		// The draft id is returned as its time value.
		return getId();
	}
	@Override
	public void setAMapLocation(AMapLocation aMapLocation) {
		mLocationDraft.setAMapLocation(aMapLocation);
	}

	@Override
	public HashMap<String, String> getLocationValues() {
		return mLocationDraft.getLocationValues();
	}
	@Override
	public List<String> getPics() {
		// Returns the urls list itself, so changes made by the caller alter this draft's photos.
		return urls;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(urls);
	}
}
