/*
 * Backs a fees approval form made of repeatable expense detail groups, each with its own field
 * adapter and a photo item, followed by a computed total-cost row and the approval items. Every
 * detail field id has the form "<groupId>-<label>". That prefix lets deletion drop a group's
 * results and lets HTTP building route each field into that group's object in a JSON array stored
 * under "data". The suffix lets the total be summed from all fields whose id ends with the cost
 * label. A title-left button toggles edit mode for deleting groups, and while editing the add
 * button and tabs are disabled. Subclasses supply each group's field adapter.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillActivity.FillFindResultToHttpValueProvider;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter.InfoItemGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.extention.customfields.FillInfoItemGroupAdapterCustomFieldsListener;
import com.garbenor.waiqing.ui.a.extention.customfields.FillInfoItemGroupCustomFieldsListener;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider.UIParam;
import com.garbenor.waiqing.ui.approval.ApplyItem.SubItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FeesApprovalFillActivity extends ApprovalFillActivity implements View.OnClickListener{
	
    protected InfoItemGroupAdapter mDetailItemAdapter;
    
    protected TextView mBtnDeleteDetail;
	
	/**
	 * Label whose text, as an id suffix, marks a field as an amount to add into the total.
	 */
	protected int mCostResId = R.string.reimbursement_quota;
	
	protected FillInfoItemGroupCustomFieldsListener mCustomFieldsListener;
	
	/**
	 * One interceptor per group id, created on first use and kept; its buffered values are cleared
	 * after each full build.
	 */
	protected HashMap<String, GroupBuildHttpValuesIntercepter> mMapGroupIdToHttpValuesIntercepter = 
			new HashMap<String, FeesApprovalFillActivity.GroupBuildHttpValuesIntercepter>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.getLogger().info("Fees onCreate");
		mReadDraft = false;
		addTextButtonInTitleRight(R.string.approval_add_detail);
		mBtnDeleteDetail = (TextView) WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.approval_remove_detail);
		mBtnDeleteDetail.setOnClickListener(this);
		// Sets the first button state: with one group or none, and not editing, deleting is
		// disabled and drawn at half alpha.
		updateDeleteDetailBtn();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		mDetailItemAdapter = new InfoItemGroupAdapter(this);
		mDetailItemAdapter.setOnClickListener(this);
		mSectionAdapter.addSection(mDetailItemAdapter);
		
		// An empty add starts with one blank group; otherwise groups come from loadCustomFields.
		if(isEmptyAdd()){
			mDetailItemAdapter.addItem(buildDetailItem());
		}
		
		setUseCustomFields();
		// The listener is kept in mCustomFieldsListener so loadCustomFields(list, di) can point it
		// at a new group later.
		getCustomFieldsHandler().addCustomFieldsListener(
				new FillInfoItemGroupAdapterCustomFieldsListener(
						mCustomFieldsListener = new FillInfoItemGroupCustomFieldsListener(this),
						mDetailItemAdapter));
		
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 10));
		// The total row may be empty, and its value is written only by updateTotalCost.
		new FillActivity.FillItemBuilder(InfoItem.build(R.string.approval_total_cost))
			.canEmpty(true)
			.infoItemDisplayer(mCostInfoItemDisplayer)
			.isSubmitInfoDialogItems(true)
			.build(adapter, this);
		mSectionAdapter.addSection(adapter);
		ApprovalUtils.addApprovalItemsAdapter(this, mSectionAdapter);
		return mSectionAdapter;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		InfoItemGroup di = buildDetailItem();
		// Custom fields are loaded into the new group before it is added, so the group appears
		// with its extra fields.
		loadCustomFields(mCustomFields, di);
		mDetailItemAdapter.addItem(di);
		updateDeleteDetailBtn();
		checkInfoItemEmpty();
	}
	
	private long mLastDetailGroupId;
	
	protected InfoItemGroup buildDetailItem(){
		// The group id is the elapsed-realtime string, and field ids become "<groupId>-<label>";
		// a group built in the same millisecond as the previous one takes the next number instead.
		long groupId = Math.max(SystemClock.elapsedRealtime(), mLastDetailGroupId + 1);
		mLastDetailGroupId = groupId;
		InfoItemGroup di = new InfoItemGroup(String.valueOf(groupId));
		di.mInfoAdapter = onCreateDetailInfoAdapter(di);
		
		PhotoFillItemHandler handler = new PhotoFillItemHandler();
		// The photo item's id uses the same group prefix, so it is routed and removed together
		// with the group's other fields.
		String infoId = buildDetailInfoId(di, handler.getHttpKey());
		di.mInfoAdapterPhoto = new InfoItemAdapter();
		handler.addFillItem(infoId, this, di.mInfoAdapterPhoto, false, 
				new UIParam().setAddTip(false).setPhotoTextPaddingTop(SystemUtils.dipToPixel(this, 10)));
		return di;
	}
	
	protected void removeDetailItem(InfoItemGroup di){
		mDetailItemAdapter.removeItem(di);
		// With one group or none left, edit mode ends; onEditModeChanged then re-enables the add
		// button and tabs and refreshes the delete button.
		if(mDetailItemAdapter.getCount() <= 1){
			mDetailItemAdapter.setIsEdit(false);
			onEditModeChanged();
		}else{
			updateDeleteDetailBtn();
		}
		// Drops every stored result whose id starts with the group id, so the recomputed total no
		// longer includes that group's amount.
		removeInfoItemLaunchInfoResultAllStartWith(di.getId());
		updateTotalCost();
		checkInfoItemEmpty();
	}

	protected void updateDeleteDetailBtn(){
		if(mBtnDeleteDetail != null){
			mBtnDeleteDetail.setSelected(mDetailItemAdapter.isEdit());
			mBtnDeleteDetail.setText(mDetailItemAdapter.isEdit()?R.string.finish : R.string.approval_remove_detail);
			// For example, one group and not editing gives a disabled button at 0.5 alpha, while
			// editing with one group keeps it enabled so "finish" can be pressed.
			if(mDetailItemAdapter.getCount() <= 1 && !mDetailItemAdapter.isEdit()){
				mBtnDeleteDetail.setEnabled(false);
				ViewHelper.setAlpha(mBtnDeleteDetail, 0.5f);
			}else{
				mBtnDeleteDetail.setEnabled(true);
				ViewHelper.setAlpha(mBtnDeleteDetail, 1);
			}
		}
	}
	
	public InfoItem buildDetailInfoItem(InfoItemGroup di,int resId){
		return InfoItem.build(buildDetailInfoId(di, resId), getString(resId))
				.showArrow(true);
	}
	
	public InfoItem buildDetailInfoItem(InfoItemGroup di,String text){
		return InfoItem.build(buildDetailInfoId(di,text), text)
				.showArrow(true);
	}
	
	/**
	 * For example, group "5000" and a label "Amount" give "5000-Amount".
	 */
	public String buildDetailInfoId(InfoItemGroup di, int resId){
		return new StringBuilder().append(di.getId())
				.append("-").append(getString(resId)).toString();
	}
	
	public String buildDetailInfoId(InfoItemGroup di,String text){
		return new StringBuilder().append(di.getId())
				.append("-").append(text).toString();
	}
	
	@Override
	protected boolean onInterceptBuildHttpValues(String id,
			FillFindResultToHttpValueProvider provider, FindResult result,
			HashMap<String, String> map) {
		// detail item ids have the form "<groupId>-<field>"
		int index = id.indexOf("-");
		// Only ids with a dash after at least one character are checked against groups; all others
		// go to the superclass.
		if(index > 0){
			String groupId = id.substring(0, index);
			// The first detail field seen seeds "data" with one {"id": groupId} object per group
			// in adapter order, so every group is listed even if it has no values.
			if(TextUtils.isEmpty(map.get("data"))){
				try {
					JSONArray ja = new JSONArray();
					for(InfoItemGroup i : mDetailItemAdapter.getAllItem()){
						JSONObject jo = new JSONObject();
						jo.put("id", i.getId());
						ja.put(jo);
					}
					map.put("data", ja.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Only a prefix that matches a current group is handled here; returning true skips the
			// superclass. A prefix matching no group falls through to super.
			for(InfoItemGroup i : mDetailItemAdapter.getAllItem()){
				if(i.getId().equals(groupId)){
					GroupBuildHttpValuesIntercepter g = this.mMapGroupIdToHttpValuesIntercepter.get(groupId);
					if(g == null){
						g = new GroupBuildHttpValuesIntercepter("data", groupId);
						this.mMapGroupIdToHttpValuesIntercepter.put(groupId, g);
					}
					g.onInterceptBuildHttpValues(id, provider, result, map);
					return true;
				}
			}
		}
		return super.onInterceptBuildHttpValues(id, provider, result, map);
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> map = super.buildHttpValuesByFillProvider();
		// Buffered per-group values are cleared once the whole map is built, so the next build
		// starts fresh.
		for(GroupBuildHttpValuesIntercepter i : this.mMapGroupIdToHttpValuesIntercepter.values()){
			i.onBuildHttpValuesEnd(map);
		}
		return map;
	}

	@Override
	public void loadCustomFields(List<CustomFields> listCustomFields) {
		super.loadCustomFields(listCustomFields);
		XApplication.getLogger().info("Fees loadCustomFields");
		// Rebuilds groups from an ApplyItem passed as the "data" extra, or from the photo draft if
		// the extra is absent.
		ApplyItem ai = (ApplyItem) getIntent().getSerializableExtra("data");
		if(ai == null && mPhotoDraft != null){
			ai = (ApplyItem) mPhotoDraft;
		}
		if(ai != null){
			// Each SubItem becomes one group, refilled with type, amount, explanation, custom
			// fields in use, and photos.
			for(SubItem si : ai.data){
				InfoItemGroup di = buildDetailItem();
				loadCustomFields(listCustomFields, di);
				mDetailItemAdapter.addItemWithoutAnim(di);
				setInfoItemLaunchInfoResult(buildDetailInfoId(di, R.string.reimbursement_type), 
						new FindResult(si.type, si.typename));
				// The amount serves as both id and name, because updateTotalCost parses the amount
				// from the id.
				setInfoItemLaunchInfoResult(buildDetailInfoId(di, R.string.reimbursement_quota), 
						new FindResult(si.cost, si.cost));
				setInfoItemLaunchInfoResult(buildDetailInfoId(di, R.string.reimbursement_explain), 
						new FindResult(si.explain, si.explain));
				for(CustomFields cf : si.ext_field){
					if(cf.isCustomUse()){
						setInfoItemLaunchInfoResult(buildDetailInfoId(di, cf.alias), 
								CustomFieldsManager.getInstance().buildFindResult(cf));
					}
				}
				replacePhotos(di.getId(), si.pics);
			}
		}
	}
	
	/**
	 * Points the shared listener at the given group before loading, so the fields are added to
	 * that group.
	 */
	public void loadCustomFields(List<CustomFields> listCustomFields,InfoItemGroup di){
		getCustomFieldsHandler().loadCustomFields(listCustomFields, 
				mCustomFieldsListener.setInfoItemGroup(di));
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String id, FindResult fr) {
		super.setInfoItemLaunchInfoResult(id, fr);
		// Setting any amount field recomputes the total.
		if(id.endsWith(getString(mCostResId))){
			updateTotalCost();
		}
	}
	
	public void updateTotalCost(){
		// Adds each amount through BigDecimal; for example, "12.5" and "7.25" give "19.75".
		// Entries with no result are skipped.
		BigDecimal bd = new BigDecimal(0);
		for(Map.Entry<String, FillActivity.InfoItemLaunchInfo> e : mMapIdToLaunchInfo.entrySet()){
			if(e.getKey().endsWith(getString(mCostResId))){
				FindResult fr = e.getValue().mFindResult;
				if(fr != null){
					bd = bd.add(BigDecimal.valueOf(WUtils.safeParseDouble(fr.id)));
				}
			}
		}
		String s = bd.toString();
		setInfoItemLaunchInfoResult(R.string.approval_total_cost, new FindResult(s, s));
	}
	
	/**
	 * Builds one group's field adapter; its field ids should come from buildDetailInfoId so prefix
	 * routing and deletion work.
	 */
	public abstract InfoItemAdapter onCreateDetailInfoAdapter(InfoItemGroup di);

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mBtnDeleteDetail){
			mDetailItemAdapter.setIsEdit(!mDetailItemAdapter.isEdit());
			onEditModeChanged();
		}else if(v.getId() == R.id.ivDelete){
			// The delete icon's tag holds its group, which is removed only if the positive button
			// is pressed.
			final InfoItemGroup di = (InfoItemGroup) v.getTag();
			showYesNoDialog(R.string.yes, R.string.no, R.string.approval_dialog_delete_detail_msg, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						removeDetailItem(di);
					}
				}
			});
		}
	}
	
	public void onEditModeChanged(){
		updateDeleteDetailBtn();
		// While editing, the add button and tabs are disabled and drawn at half alpha; leaving
		// edit mode re-enables them and rechecks empty items.
		if(isEditMode()){
			mBaseScreen.getViewTitleRight().setEnabled(false);
			ViewHelper.setAlpha(mBaseScreen.getViewTitleRight(), 0.5f);
			mTabButtonAdapter.setAllEnable(false);
		}else{
			mBaseScreen.getViewTitleRight().setEnabled(true);
			ViewHelper.setAlpha(mBaseScreen.getViewTitleRight(), 1);
			mTabButtonAdapter.setAllEnable(true);
			checkInfoItemEmpty();
		}
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// The empty-item check runs only outside edit mode and only when at least one group
		// exists.
		return !isEditMode() && mDetailItemAdapter.getCount() > 0;
	}
	
	public boolean isEditMode(){
		return mDetailItemAdapter.isEdit();
	}
	
	/**
	 * Gathers one group's field values and writes them into that group's object in the JSON array
	 * stored under mJsonArrayKey.
	 */
	private static class GroupBuildHttpValuesIntercepter{
		String mGroupId;
		String mJsonArrayKey;
		private HashMap<String, String> mTempValues = new HashMap<String, String>();
		
		public GroupBuildHttpValuesIntercepter(String jsonArrayKey,String groupId) {
			mJsonArrayKey = jsonArrayKey;
			mGroupId = groupId;
		}
		
		public boolean onInterceptBuildHttpValues(String id,
				FillFindResultToHttpValueProvider provider, FindResult result,
				HashMap<String, String> map) {
			JSONArray ja = WUtils.safeToJsonArray(map.get(mJsonArrayKey));
			// Values build up in mTempValues across calls, so each call rewrites every field of
			// the group seen so far into its object.
			provider.findResultToHttpValue(id, result, mTempValues);
			
			JSONObject jo = null;
			for(int i=0, size=ja.length();i<size;++i){
				try {
					JSONObject o = ja.getJSONObject(i);
					if(mGroupId.equals(WUtils.safeGetString(o, "id"))){
						jo = o;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If no object has this group id yet, a new one is appended to the array.
			if(jo == null){
				try {
					jo = new JSONObject();
					jo.put("id", mGroupId);
					ja.put(jo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(jo != null){
				WUtils.safePutMapToJsonObject(jo, mTempValues);
			}
			// The array is serialized back into the map on every call, so the last call leaves the
			// complete array.
			map.put(mJsonArrayKey, ja.toString());
			return true;
		}
		
		public void onBuildHttpValuesEnd(HashMap<String, String> map){
			mTempValues.clear();
		}
	}
	
}
