/*
 * Keeps a map from the fixed slot keys "1" to "4" to ReportPhoto drafts for one plan entry id. It
 * keeps the stored XDB record in step with that map. Removing the last draft deletes the record;
 * removing any other draft rewrites it. delete() passes each draft to PhotoDraftManager before
 * removing the record.
 */
package com.garbenor.waiqing.ui.storeplan;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.report.ReportPhoto;

import java.util.HashMap;

public class StorePlanDraft extends IDObject{

	private static final long serialVersionUID = 2L;
	
	public static final String DraftId_Photo = "1";
	public static final String DraftId_Display = "2";
	public static final String DraftId_Compete = "3";
	public static final String DraftId_Summary = "4";
	
	/**
	 * Keyed by the DraftId_ constants, so a second addDraft with the same key replaces the earlier
	 * draft. addDraft itself does not write to XDB.
	 */
	private HashMap<String, ReportPhoto> mMapIdToDraft = new HashMap<String, ReportPhoto>();
	
	public StorePlanDraft(String id) {
		super(id);
	}
	
	public int getDraftCount(){
		return mMapIdToDraft.size();
	}
	
	public ReportPhoto getDraft(String draftId){
		return mMapIdToDraft.get(draftId);
	}
	
	public void addDraft(String draftId,ReportPhoto rp){
		mMapIdToDraft.put(draftId, rp);
	}
	
	public void removeDraft(String draftId){
		mMapIdToDraft.remove(draftId);
		if(getDraftCount() == 0){
			XDB.getInstance().delete(getId(), StorePlanDraft.class, true);
		}else{
			XDB.getInstance().updateOrInsert(this, true);
		}
	}
	
	public void delete(){
		for(ReportPhoto rp : mMapIdToDraft.values()){
			// Each stored ReportPhoto must also implement PhotoDraftProtocol, or this cast throws
			// before the record is deleted.
			PhotoDraftManager.deleteDraft((PhotoDraftProtocol) rp);
		}
		XDB.getInstance().delete(getId(), StorePlanDraft.class, true);
	}
}
