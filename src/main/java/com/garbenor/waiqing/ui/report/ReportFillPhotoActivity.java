/*
 * Form for adding or modifying a photo report of type T, also used inside a patrol when a
 * PatrolParams arrives under "patrol". A record under "data" supplies the id being modified, and
 * isModify is true only when that id is non-empty. onInit fills the form from that record or else
 * from the loaded draft; patrol values are applied afterwards, so they win for customer and store.
 * Submitting merges fill-provider values with patrol fields and pushes the subclass's add or
 * modify code. Drafts go straight into the local database or, in a patrol, into a StorePlanDraft
 * found by the patrol draft id and "draft_id".
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.fillitem.CustomerFillHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.LocationFillItemHandler;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanDraft;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

public abstract class ReportFillPhotoActivity<T extends ReportPhoto> extends FillPhotoActivity{

	protected T						mDraft;
	protected PatrolParams 			mPatrolParams;
	protected String 				mId;
	protected int 					mModifyEventCode,mAddEventCode;
	protected int					mInfoItemRemarkTextId = R.string.remark;
	
	protected abstract int getAddEventCode();
	protected abstract int getModifyEventCode();
	@Override
	protected abstract int getBizType();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPatrolParams = (PatrolParams) getIntent().getSerializableExtra("patrol");
		T p = (T)getIntent().getSerializableExtra("data");
		if(p != null){
			mId = p.getId();
		}
		// mId is set before super.onCreate so that any isModify check during base setup already
		// sees it.
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		
		onInit(p);
		
		if(mPatrolParams != null){
			// In a patrol the customer is fixed, so its row loses its arrow and is filled from the
			// patrol's client and store.
			InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, R.string.customer, false);
			setInfoItemLaunchInfoResult(R.string.customer, new FindActivity.FindResult(mPatrolParams.cli_id, mPatrolParams.cli_name));
			setInfoItemLaunchInfoResult(R.string.store, new FindActivity.FindResult(mPatrolParams.store_id, mPatrolParams.store_name));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = FunUtils.getFillTitleByFunId(this, isModify());
	}
	
	protected void onInit(T p){
		
		initTabButton(true, mDraft != null);
		if(p != null){
			// Only a modify record replaces photos and location here; for a draft, just the values
			// in setValue are restored.
			replacePhotos(p.urls);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, com.garbenor.library.R.string.location, p.location, false);
		}else{
			p = mDraft;
		}
	
		requestLocateIfNeeded();
		if(p != null )
			setValue(p);
	}
	
	/**
	 * The remark is stored as both id and display text, which is why getRemark can read it back as
	 * the id.
	 */
	public void setValue(T item){
		setInfoItemLaunchInfoResult(R.string.customer, new FindActivity.FindResult(item.cli_id, item.name));
		setInfoItemLaunchInfoResult(R.string.store, new FindActivity.FindResult(item.store_id, item.store));
		setInfoItemLaunchInfoResult(mInfoItemRemarkTextId,  new FindActivity.FindResult(item.remark, item.remark));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// Appends one section with the customer and location rows; the remark row is added only by
		// subclasses calling addRemarkFillItem.
		super.onCreateAdapter();
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		addCustomerFillItem(infoAdapter, false);
		new LocationFillItemHandler().addFillItem(com.garbenor.library.R.string.location, infoAdapter, this);
		
		mSectionAdapter.addSection(infoAdapter);
		return mSectionAdapter;
	}
	
	public void addCustomerFillItem(InfoItemAdapter adapter,boolean bCanEmpty){
		// The customer may be left empty in a patrol or when bCanEmpty is set, and its value is
		// sent as "cli_id" and "name".
		new FillActivity.FillItemBuilder(R.string.customer)
			.canEmpty(mPatrolParams != null || bCanEmpty)
			.launchClass(CompanyActivity.class)
			.httpProvider(new FillActivity.TwoParamFillFindResultToHttpValueProvider("cli_id", "name"))
			.idPlugin(new CustomerFillHandler()).build(adapter, this);
	}
	
	protected void addRemarkFillItem(InfoItemAdapter adapter){
		// Optional remark edited in EditActivity and sent under "remark".
		new FillActivity.FillItemBuilder(mInfoItemRemarkTextId)
			.canEmpty(true)
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("remark"))
			.build(adapter, this);
	}
	
	@Override
	public void loadCustomFields(List<CustomFields> list) {
		super.loadCustomFields(list);
		// Custom field values are restored from ext_field of the modify record or the draft, if
		// either exists.
		ReportPhoto rp = (ReportPhoto)getModifyDataOrDraft();
		if(rp != null){
			setCustomFields(rp.ext_field);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onDraftLoaded() {
		super.onDraftLoaded();
		// The base keeps the draft untyped, so it is cast to T here for onInit and initTabButton.
		mDraft = (T)mPhotoDraft;
	}
	
	@Override
	protected boolean onCheckFillChange() {
		// Always reports a change.
		return true;
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem infoItem, View view) {
		// The store can only be picked after a customer; without one a toast is shown and the row
		// does not open.
		if(infoItem.getId().equals(getString(R.string.store))
				&& TextUtils.isEmpty(getClientId())){
			mToastManager.show(R.string.report_please_fill_name);
		}else{
			super.onInfoItemClicked(infoItem, view);
		}
	}
	
	public String getClientId(){
		return getFindResultId(R.string.customer);
	}
	public String getClientName(){
		return getFindResultShowString(R.string.customer);
	}
	
	public String getStoreId(){
		return getFindResultId(R.string.store);
	}
	public String getStoreName(){
		return getFindResultShowString(R.string.store);
	}
	
	public String getRemark(){
		return getFindResultId(mInfoItemRemarkTextId);
	}
	
	/**
	 * Read again from the intent on each call, so it is null when adding.
	 */
	public ReportPhoto getModifyData(){
		return (ReportPhoto)getIntent().getSerializableExtra("data");
	}
	
	@Override
	protected void initTabButton(boolean canSaveDraft, boolean isDraft) {
		super.initTabButton(canSaveDraft, isDraft);
		// When modifying inside a patrol, the upload tab is removed.
		if(mPatrolParams != null && isModify()){
			mTabButtonAdapter.removeItemById(getString(R.string.upload));
		}
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		if(mPatrolParams != null){
			// Offline submissions carry the patrol client id under "pat_cli_id".
			values.put("pat_cli_id", mPatrolParams.patrol_cli_id);
		}
		return values;
	}
	
	@Override
	protected void onSuccessFinishEventEnd(Event event) {
		if(event.isSuccess()){
			// RESULT_OK is set before the base finishes, so a ReportDetailActivity that launched
			// this with REQUEST_CODE_MODIFY sees a successful edit.
			setResult(RESULT_OK);
		}
		super.onSuccessFinishEventEnd(event);
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		WUtils.patrolParamsToHashMap(mPatrolParams, mapValues);
		// A store id of "0" means no store, so {"store_id":"0"} loses the key and no store is
		// sent.
		if("0".equals(mapValues.get("store_id"))){
			mapValues.remove("store_id");
		}
		return mapValues;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onDraftTabButtonClicked() {
		T d = (T)buildDraft();
		if(mPatrolParams == null){
			// Outside a patrol the draft is saved directly and a Notify_AddDraft event is pushed.
			XDB.getInstance().updateOrInsert(d, true);
			mEventManager.pushEvent(WQEventCode.Notify_AddDraft, d);
		}else{
			// Inside a patrol the draft is stored in the plan's StorePlanDraft under getDraftId,
			// creating the container on first use.
			StorePlanDraft psd = XDB.getInstance().readById(
					mPatrolParams.getDraftId(), StorePlanDraft.class,true);
			if(psd == null){
				psd = new StorePlanDraft(mPatrolParams.getDraftId());
			}
			String draftId = getDraftId();
			psd.addDraft(draftId, d);
			XDB.getInstance().updateOrInsert(psd, true);
			
			mEventManager.runEvent(WQEventCode.Notify_StorePlanDraftChanged, psd);
		}
		// The draft location request is sent only when no draft was loaded, that is, for a new
		// draft.
		if(mDraft == null){
			pushEventNoProgress(WQEventCode.HTTP_SaveDraftLocation, getBizType(),d);
		}
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(getAddEventCode(), R.string.toast_add_success, buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		// The event carries the id, the form values as a HashMap and the original record, which
		// ReportModifyRunner looks up by type.
		pushEventSuccessFinish(getModifyEventCode(),  R.string.toast_modify_success, mId, buildHttpValuesByFillProvider(),getModifyData());
	}
	
	@Override
	protected void deletePhotoDraft() {
		// In a patrol the entry is removed from the plan's StorePlanDraft and listeners are told
		// before the base deletes the draft itself.
		if(mPatrolParams != null){
			StorePlanDraft psd = XDB.getInstance().readById(
					mPatrolParams.getDraftId(), StorePlanDraft.class,true);
			if(psd != null){
				psd.removeDraft(getDraftId());
				mEventManager.runEvent(WQEventCode.Notify_StorePlanDraftChanged, psd);
			}
		}
		super.deletePhotoDraft();
	}
	
	protected String getDraftId(){
		// Null when the launcher passed no "draft_id".
		return getIntent().getStringExtra("draft_id");
	}
	
	@Override
	public boolean isModify() {
		return !TextUtils.isEmpty(mId);
	}

}
