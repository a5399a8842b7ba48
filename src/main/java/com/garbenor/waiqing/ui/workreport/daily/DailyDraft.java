/*
 * Draft form of a DailyItem that can carry a location and photos. Location handling is passed to
 * its own LocationDraft. Photos are the inherited pics list, so photo code and the item's JSON
 * field share one list.
 */
package com.garbenor.waiqing.ui.workreport.daily;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class DailyDraft extends DailyItem implements PhotoDraftProtocol,LocationDraftProtocol{

	private static final long serialVersionUID = 1L;
	
	LocationDraft mLocationDraft = new LocationDraft();
	
	public DailyDraft(String id) {
		super(id);
	}
	
	@Override
	public String getTime() {
		// The draft's id string is its time value.
		return getId();
	}
	
	@Override
	public void setAMapLocation(AMapLocation l) {
		mLocationDraft.setAMapLocation(l);
	}

	@Override
	public HashMap<String, String> getLocationValues() {
		return mLocationDraft.getLocationValues();
	}
	
	@Override
	public List<String> getPics() {
		return pics;
	}
	
	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		// Hands the live pics list to the copier rather than a copy.
		pc.copy(pics);
	}
}
