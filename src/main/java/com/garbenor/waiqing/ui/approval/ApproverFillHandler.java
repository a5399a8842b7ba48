/*
 * Manages the approver part of a fill form. It keeps a list of chosen approvers and an
 * add-approver row as two sections, and hooks into FillActivity through several callbacks. Picking
 * a person through the add row builds a new numbered approver item, and deleting one renumbers the
 * rest. After each change the current approvers are written to XDB under a default-next-approver
 * id, and onHandleSystemFields reads that record back to prefill the list. On submit, ids and
 * names are joined into approval_id and approval_name; offline, new forms can't pick approvers and
 * upload is disabled while none exist.
 */
package com.garbenor.waiqing.ui.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillActivity.CheckInfoItemEmptyEndPlugin;
import com.garbenor.waiqing.activity.FillActivity.EmptyChecker;
import com.garbenor.waiqing.activity.FillActivity.FillFindResultToHttpValueProvider;
import com.garbenor.waiqing.activity.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.activity.FillActivity.InfoItemLaunchInfo;
import com.garbenor.waiqing.activity.FillActivity.LaunchActivityInfoItemIntercepter;
import com.garbenor.waiqing.activity.FillActivity.LaunchActivityInfoItemLaunchProvider;
import com.garbenor.waiqing.activity.FillActivity.SetFindResultHandler;
import com.garbenor.waiqing.activity.FillActivity.SystemFieldsHandler;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler;
import com.garbenor.waiqing.activity.choose.LeaderActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.IdsChooseUserFilter;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ApproverFillHandler extends ActivityPlugin<FillActivity> 
		implements LaunchActivityInfoItemIntercepter,SystemFieldsHandler,
		SetFindResultHandler,InfoItemChildViewClickHandler,FillFindResultToHttpValueProvider
		,EmptyChecker,CheckInfoItemEmptyEndPlugin{

	/**
	 * Section with one item per chosen approver; each item id starts with the approval_approver
	 * string, which isApproverItem relies on.
	 */
	private InfoItemAdapter mInfoItemAdapter;
	/**
	 * Section holding only the add-approver row, whose name colour records whether any approver
	 * has been set.
	 */
	private InfoItemAdapter mAddApproverAdapter;
	/**
	 * Number words from R.array.numbers, read by numberConvert with indexes 0 to 9.
	 */
	private String[] mNumbers;
	
	/**
	 * Must run before the other callbacks, because it creates both adapters and mNumbers, which
	 * they use. The approver section is added first, so it sits above the add row.
	 */
	public void addFillItems(FillActivity activity,
			SectionAdapter sa) {
		mInfoItemAdapter = new InfoItemAdapter().setAutoAddTopBlack(true).setOnChildViewClickListener(activity);
		mNumbers = activity.getResources().getStringArray(R.array.numbers);
		sa.addSection(mInfoItemAdapter);
		
		InfoItemAdapter iia = new InfoItemAdapter();
		iia.setAutoAddTopBlack(true);
		sa.addSection(iia);
		mAddApproverAdapter = iia;
		
		// The approver id prefix routes item events here; the add-approver id is excluded from
		// drafts and linked to the approver id in custom-field handling.
		activity.registerIdPlugin(WUtils.getString(R.string.approval_approver), this);
		activity.addIgoneDraftId(R.string.approval_add_approver);
		activity.getCustomFieldsHandler().addRelationIds(
				WUtils.getString(R.string.approval_approver),
				WUtils.getString(R.string.approval_add_approver));
		
		new FillItemBuilder(
				InfoItem.buildMustFillItem(R.string.approval_add_approver)
				.viewProvider(new AddApproverInfoItemViewProvider()))
			.launchProvider(new AddApproverLaunchProvider(LeaderActivity.class))
			.idPlugin(this)
			.build(iia, activity);
		
		if(WUtils.isOfflineMode(activity)){
			activity.registerPlugin(this);
		}
	}
	
	/**
	 * Every approver already chosen is disabled and filtered out in the picker. The exception is
	 * an existing approver item being relaunched, whose own current pick stays selectable; the add
	 * row instead drops the data extra.
	 */
	@Override
	public boolean onInterceptLaunchActivityInfoItem(Intent i,
			InfoItemLaunchInfo li,InfoItem ii) {
		i.putExtras(buildLaunchChooseBundle(new Bundle()));
		
		IdsChooseUserFilter filter = new ApprovalChooseUserFilter();
		List<FindResult> frs = getApproverResults();
		for(FindResult fr : frs){
			filter.addFilterId(fr.getId());
		}
		if(ii.equalTextId(R.string.approval_add_approver)){
			i.removeExtra("data");
		}else{
			if(li.mFindResult != null){
				filter.removeFilterId(li.mFindResult.getId());
			}
		}
		i.putStringArrayListExtra("disable_ids", filter.getFilterIds());
		i.putExtra("choose_user_filter", filter);
		return false;
	}
	
	/**
	 * Shared picker options, static so other screens can reuse them: hide_self and add_org flags
	 * plus an is_all=1 HTTP parameter.
	 */
	public static Bundle buildLaunchChooseBundle(Bundle b){
		b.putBoolean("hide_self", true);
		b.putBoolean("add_org", true);
		ActivityValueTransfer.addHttpMapValue(b, "is_all", "1");
		return b;
	}

	/**
	 * Prefills only when the custom field is in use, and only online or when modifying; offline
	 * new forms start empty. Each saved result becomes its own numbered item.
	 */
	@Override
	public void onHandleSystemFields(CustomFields cf) {
		if(cf.is_use){
			if(!WUtils.isOfflineMode(mActivity) 
					|| mActivity.isModify()){
				DefaultApproverList dna = XDB.getInstance().readById(
						ApprovalUtils.getDefaultNextApproverId(mActivity), DefaultApproverList.class, true);
				if(dna != null && dna.mApprovers != null){
					for(FindResult fr : dna.mApprovers){
						buildApproverItem(fr);
					}
				}
			}
		}
	}

	/**
	 * Called once per item through httpProvider, but the containsKey guard means only the first
	 * call on a map fills it, from all approver items at once. Example: ids a and b named X and Y
	 * give approval_id a,b and approval_name X,Y once the trailing comma is cut.
	 */
	@Override
	public void findResultToHttpValue(String itemId,FindResult result,
			HashMap<String, String> mapValues) {
		if(!mapValues.containsKey("approval_id")){
			List<FindResult> frs = getApproverResults();
			StringBuffer sb = new StringBuffer();
			StringBuffer sbName = new StringBuffer();
			for(FindResult fr : frs){
				sb.append(fr.id).append(",");
				sbName.append(fr.showString).append(",");
			}
			mapValues.put("approval_id", sb.substring(0, sb.length() - 1));
			mapValues.put("approval_name", sbName.substring(0, sbName.length() - 1));
		}
	}
	

	/**
	 * Online, the form counts as empty until some approver item exists; offline this check never
	 * reports empty.
	 */
	@Override
	public boolean onCheckEmpty(FillActivity activity, FindResult fr) {
		if(!WUtils.isOfflineMode(activity)){
			return !activity.hasFillItemStartWith(R.string.approval_approver);
		}
		return false;
	}
	
	@Override
	public void onHandleChildViewClicked(
			InfoItem item,int viewId, View view) {
		String id = item.getId();
		// Only the delete button is handled. Remaining items are renamed from index 0, so
		// numbering stays gapless: deleting the second of three makes the third one second.
		if(viewId == R.id.viewDel){
			mInfoItemAdapter.removeItemById(id);
			mActivity.removeInfoItemLaunchInfoResult(id);
			if(mInfoItemAdapter.getCount() > 0){
				int index = 0;
				for(InfoItem ii : mInfoItemAdapter.getAllItem()){
					ii.name(getApproverItemName(index++));
				}
			}else{
				mAddApproverAdapter.findInfoItemById(R.string.approval_add_approver)
					.nameColorResId(R.color.must_fit_light);
				mActivity.changeInfoItemLaunchInfo(R.string.approval_add_approver, false);
			}
			// Saved even when the list is now empty, so the stored default matches what remains.
			saveCurrentApprover();
			mInfoItemAdapter.notifyDataSetChanged();
			mActivity.checkInfoItemEmpty();
		}
	}

	/**
	 * Offline, an enabled upload button is disabled while the add row exists but no approver item
	 * has been filled.
	 */
	@Override
	public void onHandleCheckInfoItemEmptyEnd() {
		if(WUtils.isOfflineMode(mActivity) 
				&& mActivity.hasFillItem(R.string.approval_add_approver)){
			TabButtonAdapter tba = mActivity.getTabButtonAdapter();
			if(tba.isItemEnable(R.string.upload)){
				if(!mActivity.hasFillItemStartWith(R.string.approval_approver)){
					tba.setEnableItem(R.string.upload, false);
				}
			}
		}
	}
	
	
	/**
	 * Draws the add row as a centred dashed box. Normal black (set once an approver exists) shows
	 * gray text with the plain add icon; any other colour, such as must-fill, shows that colour
	 * with the red icon.
	 */
	private static class AddApproverInfoItemViewProvider 
			implements InfoItemAdapter.FillItemViewProvider{

		@Override
		public View getView(int position, InfoItem item, View convertView,
				ViewGroup parent, InfoItemAdapter adapter) {
			// The view tree is built once and reused; only the colour and icon are refreshed on
			// each bind.
			if(convertView == null){
				Context context = parent.getContext();
				int padding = context.getResources().getDimensionPixelSize(R.dimen.info_item_padding);
				FrameLayout content = new FrameLayout(context);
				content.setPadding(padding, 0, padding, 0);
				
				FrameLayout bg = new FrameLayout(context);
				bg.setBackgroundResource(R.drawable.selector_gen_table_dash);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
				content.addView(bg,new FrameLayout.LayoutParams(-1, -2));
				
				TextView tv = new TextView(parent.getContext()); 
				tv.setText(R.string.approval_add_approver);
				tv.setGravity(Gravity.CENTER);
				tv.setId(R.id.tvInfo);
				tv.setMinHeight(SystemUtils.dipToPixel(parent.getContext(), 40));
				tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 2));
				
				bg.addView(tv,new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
				convertView = content;
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvInfo);
			if(item.mNameColorResId == com.garbenor.library.R.color.normal_black){
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
			}else{
				SystemUtils.setTextColorResId(tv, item.mNameColorResId);
			}
			if(item.mNameColorResId == com.garbenor.library.R.color.normal_black){
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_table_icon_add, 0, 0, 0);
			}else{
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_table_icon_add_red, 0, 0, 0);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Blocks picking approvers on offline new forms: a clickable add row shows a dialog instead of
	 * opening the picker. Edits and online use launch normally.
	 */
	private static class AddApproverLaunchProvider extends LaunchActivityInfoItemLaunchProvider{

		public AddApproverLaunchProvider(
				Class<? extends Activity> clazz) {
			super(clazz);
		}

		@Override
		public void onLaunch(InfoItemLaunchInfo launchInfo,
				InfoItem infoItem,
				View view, FillActivity activity) {
			if(infoItem.canClick() 
					&& WUtils.isOfflineMode(activity) 
					&& !activity.isModify()){
				activity.showYesNoDialog(R.string.ok, 0, R.string.report_order_offline_dialog_can_not_choose_approver, null);
			}else{
				super.onLaunch(launchInfo, infoItem, view, activity);
			}
		}
		
	}

	/**
	 * Only results coming back from a chooser are handled. A pick on the add row creates a new
	 * approver item, and any pick, including one on an existing approver, resaves the list.
	 */
	@Override
	public void onHandleFindResult(String id,FindResult result) {
		if(mActivity.isSetFindResultFromChoose()){
			if(id.equals(WUtils.getString(R.string.approval_add_approver))){
				buildApproverItem(result);
			}
			saveCurrentApprover();
		}
	}

	
	/**
	 * Overwrites the stored list under the activity's default-next-approver id, the record that
	 * onHandleSystemFields reads back.
	 */
	private void saveCurrentApprover(){
		DefaultApproverList dna = new DefaultApproverList(ApprovalUtils.getDefaultNextApproverId(mActivity));
		dna.mApprovers = getApproverResults();
		XDB.getInstance().updateOrInsert(dna, true);
	}
	
	/**
	 * Gathers, in display order, the activity's stored find result for each approver item id.
	 */
	private List<FindResult> getApproverResults(){
		List<FindResult> frs = new ArrayList<FindResult>();
		for(InfoItem ii : mInfoItemAdapter.getAllItem()){
			if(isApproverItem(ii)){
				frs.add(mActivity.getFindResult(ii.getId()));
			}
		}
		return frs;
	}
	
	private boolean isApproverItem(InfoItem ii){
		return ii.getId().startsWith(WUtils.getString(R.string.approval_approver));
	}
	
	/**
	 * Marks the add row as filled (normal black, launch info true), then appends an item whose
	 * random UUID suffix keeps ids distinct, preset to fr and sent with the approval values.
	 */
	private void buildApproverItem(FindResult fr){
		mAddApproverAdapter.findInfoItemById(R.string.approval_add_approver)
			.nameColorResId(com.garbenor.library.R.color.normal_black);
		mActivity.changeInfoItemLaunchInfo(R.string.approval_add_approver, true);
		
		// The name index is count minus one, floored at zero and taken before the new item is
		// added; a count of 0 or of 1 both give mNumbers[0].
		new FillItemBuilder(
				InfoItem.buildFillItem(WUtils.getString(R.string.approval_approver) + "-" + UUID.randomUUID().toString())
					.name(getApproverItemName(Math.max(0, mInfoItemAdapter.getCount() - 1)))
					.isShowDel(true))
			.launchClass(LeaderActivity.class)
			.httpProvider(this)
			.defaultFindResult(fr)
			.isSubmitInfoDialogItems(true)
			.idPlugin(this)
			.build(mInfoItemAdapter, mActivity);
	}
	
	private String getApproverItemName(int pos){
		return mActivity.getString(R.string.approval_number_approver, numberConvert(pos));
	}
	
	/**
	 * Only 0 to 9 map to a number word; an index of 10 or more gives an empty string, so that name
	 * carries no number.
	 */
	private String numberConvert(int number){
		return (number >= 0 && number < 10)?mNumbers[number]:"";
	}
}
