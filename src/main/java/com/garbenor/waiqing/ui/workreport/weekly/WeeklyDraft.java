/*
 * Locally saved weekly report with photo and location draft support. Location calls go to the held
 * LocationDraft, photos are the inherited pics list, and the draft's id doubles as its time.
 */
package com.garbenor.waiqing.ui.workreport.weekly;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class WeeklyDraft extends WeeklyItem implements PhotoDraftProtocol,LocationDraftProtocol{

	private static final long serialVersionUID = 1L;
	
	LocationDraft mLocationDraft = new LocationDraft();
	
	public WeeklyDraft(String id) {
		super(id);
	}
	
	@Override
	public String getTime() {
		// The time is the id string, not the inherited time field.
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
		return pics;
	}
	
	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		// The list itself is handed to the copier, not a copy of it.
		pc.copy(pics);
	}

}
