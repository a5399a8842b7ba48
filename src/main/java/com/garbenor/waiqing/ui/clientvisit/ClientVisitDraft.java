/*
 * A client visit that doubles as an offline draft: its id is returned as the draft time, location
 * data is handled by a held LocationDraft, and the inherited photo list is exposed and passed to a
 * photo copier.
 */
package com.garbenor.waiqing.ui.clientvisit;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class ClientVisitDraft extends ClientVisitActivity.ClientVisit implements PhotoDraftProtocol,LocationDraftProtocol{
	
	private static final long serialVersionUID = 1L;
	
	public ClientVisitDraft(String id) {
		super(id);
	}

	LocationDraft mLocationDraft = new LocationDraft();
	
	@Override
	public String getTime() {
		// getTime returns the id given to the constructor, so the id is what callers read as the
		// draft time.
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
		return photo;
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(photo);
	}
}
