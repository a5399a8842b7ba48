/*
 * Stores a lost visit saved as a draft within a patrol plan. It keeps the Lostvisit fields, holds
 * location values in a LocationDraft, and exposes urls as the draft's photos. The id is the patrol
 * client id followed by a 10-character day time; getPatId and getDayTime split it apart.
 */
package com.garbenor.waiqing.ui.store.lostvisit;

import com.amap.api.location.AMapLocation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.LocationDraft;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;

import java.util.HashMap;
import java.util.List;

public class LostvisitPlanDraft extends Lostvisit implements LocationDraftProtocol,PhotoDraftProtocol{

	private static final long serialVersionUID = 1L;
	
	LocationDraft mLocationDraft = new LocationDraft();
	
	public LostvisitPlanDraft(String id) {
		super(id);
	}

	@Override
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc) {
		pc.copy(urls);
	}

	@Override
	public List<String> getPics() {
		return urls;
	}

	@Override
	public String getTime() {
		// The id doubles as the draft time. For a standalone draft created by the form, that id is
		// the save time in seconds.
		return getId();
	}

	@Override
	public void setAMapLocation(final AMapLocation location) {
		mLocationDraft.setAMapLocation(location);
	}

	@Override
	public HashMap<String, String> getLocationValues() {
		return mLocationDraft.getLocationValues();
	}
	
	public String getPatCliId(){
		return getPatId(getId());
	}
	
	// the draft id ends with a 10-character day time; the rest is the patrol client id
	public static String getPatId(String draftId){
		// For example, "abc1234567890" gives "abc". An id shorter than 10 characters throws
		// StringIndexOutOfBoundsException.
		return draftId.substring(0,draftId.length() - 10);
	}
	
	public long getDayTime(){
		String draftId = getId();
		// Takes the last 10 characters, the part getPatId cuts off.
		String dayTime = draftId.substring(draftId.length() - 10);
		return SystemUtils.safeParseLong(dayTime);
	}
}
