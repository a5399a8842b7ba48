/*
 * Monthly report draft that also carries a location and photos, so it meets both the photo and the
 * location draft protocols. Location calls go to the held LocationDraft, and photo calls use the
 * pics list inherited from MonthlyItem.
 */
package com.garbenor.waiqing.ui.workreport.monthly;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class MonthlyDraft extends MonthlyItem implements PhotoDraftProtocol,LocationDraftProtocol{

	private static final long serialVersionUID = 1L;

	LocationDraft mLocationDraft = new LocationDraft();
	
	public MonthlyDraft(String id) {
		super(id);
	}
	
	@Override
	public String getTime(){
		// The draft's id doubles as its time, so the id given to the constructor serves as its
		// time value.
		return getId();
	}

	@Override
	public void setAMapLocation(AMapLocation amap) {
		mLocationDraft.setAMapLocation(amap);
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
		pc.copy(pics);
	}
}
