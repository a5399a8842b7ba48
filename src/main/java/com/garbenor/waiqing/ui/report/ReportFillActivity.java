/*
 * Base screen for entering a new goods report for a customer, or changing a saved one. It builds a
 * sectioned list: customer and location rows, a spacer, an add-goods placeholder, one group per
 * goods item, extra rows and a bottom spacer. A Report in the "data" extra selects modify mode;
 * without one, a default Report with id "default" selects add mode. Goods are picked in
 * GoodsActivity, and onActivityResult merges the returned list into the groups. Each group's
 * fields are registered under ids of the form name_adapterId, and genEachData reads them back to
 * build one JSON object per goods item. getData collects those objects for submission, offline
 * saving and the amount checks. edit_mode switches between filling and choosing groups to delete.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.ui.a.extention.fillitem.CustomerFillHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.LocationFillItemHandler;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.report.arrival.ArrivalFillActivity;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.storage.StorageFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.map.MultiValueMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportFillActivity extends FillActivity implements View.OnClickListener, MenuGroupAdapter.OnGroupItemClickListener, MenuGroupAdapter.OnDeleteClickListener{
	protected static final String TAG = "ReportFillActivity";
	protected static final String DEFAULT_ID = "default";
	/**
	 * Data for one report line. mReport holds the header values (customer, store, location), and
	 * each goods group carries its own Report, which fillGroups fills in from the header.
	 */
	public static class Report extends BaseItem{
		private static final long serialVersionUID = 1L;
		public String cli_id;
		public String uname;
		public String name;
		public String mer_id;
		public String mer_price;
		public String mer_standard;
		public String merchandise;
		public int sort_key;
		public String uid;
		public String store;
		public String store_id;
		public long time;
		public String remark;
		public double lng;
		public double lat;
		public String location;
		public String location_type;
		
		public Report(String id) {
			super(id);
		}
		
		/**
		 * True only when both the customer id and the goods id are non-empty. fillGroups skips
		 * reports that are already full, and onInitCheckInfoItemEmpty needs every group to be
		 * full.
		 */
		public boolean isInfoFull(){
			return !TextUtils.isEmpty(cli_id) && !TextUtils.isEmpty(mer_id);
		}
		
		/**
		 * Joins the name and the standard with two spaces, so "Cola" and "500ml" give "Cola
		 * 500ml". The result is an empty string only when both parts are empty.
		 */
		public String getDeclaredGoods(){
			String result =  merchandise + "  " + mer_standard;
			if(TextUtils.isEmpty(mer_standard) && TextUtils.isEmpty(merchandise)){
				result = "";
			}
			return result;
		}
		
		public boolean isDataInvalid(){
			return TextUtils.isEmpty(mer_standard) && TextUtils.isEmpty(merchandise);
		}
		
		/**
		 * Copies the picked goods into this line. The price becomes text through string
		 * concatenation, and sort_key is kept for ordering in onActivityResult.
		 */
		public void setAll(Goods goods){
			mer_id = goods.getId();
			merchandise = goods.getName();
			mer_price = goods.getPrice() + "";
			mer_standard = goods.standard;
			
			sort_key = goods.sort_key;
		}

		@Override
		public String toString() {
			return "Report [isInfoFull()=" + isInfoFull()
					+ ", getDeclaredGoods()=" + getDeclaredGoods()
					+ ", isDataInvalid()=" + isDataInvalid() + "]";
		}
	}
	
	/**
	 * Request code used to launch GoodsActivity; onActivityResult acts only on results carrying
	 * this code.
	 */
	protected final int RequestCode_Result = 999;
	protected final int RequestCode_Base = 1002; 
	
	protected int mTextFillSuccessId = R.string.report_fill_success;
	protected int mTextModifySuccessId = R.string.report_modify_success;
	
	protected PatrolParams mPatrolParams;
	protected Report mReport;
	
	protected SimpleViewAdapter mAddGoodsAdapter;
	protected MenuGroupAdapter mMenuGroupAdapter;

	protected int mInfoItemNameId = R.string.customer;
	protected int mInfoItemLocationId = com.garbenor.library.R.string.location;
	protected int mInfoItemRemarkId = R.string.remark;
	
	protected String DEFAULT_COUNT = "1";
	
	protected View mBottomBlankView;
	
	/**
	 * Event codes set by initEventRunner. submit picks one of them, and onEventRunEnd re-enables
	 * the delete button when either event ends. Both stay 0 until a subclass calls
	 * initEventRunner.
	 */
	protected int code_add;
	protected int code_modify;
	
	protected int mButtonAddTextId = R.string.report_add_goods;
	protected int mButtonDeleteTextId = R.string.report_delete_goods;
	
	View rightButton;
	View leftButton;
	
	/**
	 * Starts in MODE_FILL (1). MODE_EDIT (0) is the delete-selection mode, entered from the left
	 * title button and left again through it or through the back key.
	 */
	int edit_mode = 1;
	final int MODE_EDIT = 0;
	final int MODE_FILL = 1;
	
	/**
	 * Maps a group adapter id (the goods id) to every field id registered for that group.
	 * readHttpValuesFromMap uses it to serialize a group, and onRemoveGoods uses it to drop the
	 * group's results.
	 */
	protected MultiValueMap<String, String> mMapFieldsKeyMap 
		= new MultiValueMap<String, String>();
	
	/**
	 * Maps a field id to the converter that turns its stored find result into HTTP values.
	 */
	protected HashMap<String, FillFindResultToHttpValueProvider> mMapProvider 
		= new HashMap<String, FillFindResultToHttpValueProvider>();
	
	/**
	 * mReport and mPatrolParams are set before super.onCreate, because isAdd, isModify and the
	 * customer row colour all read them. initInfoItem and the title buttons come after
	 * super.onCreate, since they need mSectionAdapter and the title layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initReport();
		initParams();
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		initTabButton(false, false);
		initInfoItem(mReport);
		// In add mode the title gets an add button on the right and a delete button on the left. A
		// restock launch hides both buttons. Delete starts disabled, and checkGoodsEmpty enables
		// it if groups exist. In modify mode only the customer row's arrow is hidden.
		if(hasAddAndRemoveGoodsBtns()){
			rightButton = addTextButtonInTitleRight(mButtonAddTextId);
			leftButton = addTextButtonInTitleLeft(mButtonDeleteTextId);
			if(getIntent().getBooleanExtra("restock", false)){
				leftButton.setVisibility(View.INVISIBLE);
				rightButton.setVisibility(View.INVISIBLE);
			}
			setButtonEnable(leftButton, false);
		}else{
			InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, mInfoItemNameId, false);
		}
		checkGoodsEmpty();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = FunUtils.getFillTitle(getTitleFunName(), isModify());
	}

	public String getTitleFunName(){
		return FunUtils.getFunName(this);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		// The customer row label uses the must-fill colour unless patrol params supplied the
		// customer. Tapping the row opens CompanyActivity.
		new FillItemBuilder(InfoItemAdapter.InfoItem.build(mInfoItemNameId).nameColorResId(
								mPatrolParams == null ? R.color.must_fit_light : com.garbenor.library.R.color.normal_black).showArrow(true))
					.launchClass(CompanyActivity.class).idPlugin(new CustomerFillHandler()).build(infoAdapter, this);
		new LocationFillItemHandler().addFillItem(mInfoItemLocationId, infoAdapter, this);
		
		mSectionAdapter.addSection(infoAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 9)));
		
		mAddGoodsAdapter = new SimpleViewAdapter(R.layout.order_adapter_add);
		// The placeholder's button runs the same customer-check-then-pick flow as the title add
		// button.
		mAddGoodsAdapter.findViewById(R.id.btnFill).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddGoodsClicked();
			}
		});
		mSectionAdapter.addSection(mAddGoodsAdapter);
		
		BaseAdapter groupAdapter = onCreateGroupAdapter();
		if(groupAdapter != null){
			mSectionAdapter.addSection(groupAdapter);
		}
		
		InfoItemAdapter infoAdapter1 = new InfoItemAdapter();
		decorateInfoAdapter(infoAdapter1);
		
		mSectionAdapter.addSection(infoAdapter1);
		
		SimpleViewAdapter mBottomAdapter = new SimpleViewAdapter(R.layout.report_adapter_bottom_blank);
		mBottomBlankView = mBottomAdapter.findViewById(R.id.viewBottomBlank);
		mSectionAdapter.addSection(mBottomAdapter);
		
		return mSectionAdapter;
	}
	
	/**
	 * Fills the group adapter with the initial groups from onSetMenuGroup. When the keyboard is
	 * dismissed, the bottom spacer is hidden. The null check in onCreateAdapter lets an override
	 * return no section.
	 */
	protected BaseAdapter onCreateGroupAdapter(){
	
		mMenuGroupAdapter = new MenuGroupAdapter(this);
		mMenuGroupAdapter.setImmListener(new MenuGroupAdapter.OnIMMDismissListener() {
			
			@Override
			public void onIMMDismiss() {
				mBottomBlankView.setVisibility(View.GONE);
			}
		});
		mMenuGroupAdapter.setDeleteListener(this);
		mMenuGroupAdapter.addAll(onSetMenuGroup());
		return mMenuGroupAdapter;
	}
	
	protected boolean hasAddAndRemoveGoodsBtns() {
		return isAdd();
	}
	
	/**
	 * A disabled button is drawn at half opacity; a null button is ignored.
	 */
	public static void setButtonEnable(View btn, boolean enable) {
		if(btn != null) {
			btn.setEnabled(enable);
			ViewHelper.setAlpha(btn, enable?1:0.5f);
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		onAddGoodsClicked();
	}
	
	protected void showCustomDialog(int nPositiveTextId, int nNegativeTextId,
			int nMsgId, DialogInterface.OnClickListener l) {
		WUtils.showBtnReverseDialog(this, nPositiveTextId, nNegativeTextId, nMsgId, l);
	}
	
	protected boolean checkClient(){
		return checkClient(R.string.dialog_choose_client);
	}
	
	/**
	 * Returns false and shows a dialog when no customer id is set. Only the BUTTON_NEGATIVE
	 * callback opens the customer row's picker; other buttons do nothing here.
	 */
	protected boolean checkClient(int msgId) {
		boolean isClientChosen;
		if (TextUtils.isEmpty(mReport.cli_id)) {
			isClientChosen = false;
			showCustomDialog(R.string.store_choose_client, R.string.no, msgId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						onInfoItemClicked(InfoItemAdapter.findInfoItemById(mSectionAdapter,
								mInfoItemNameId), null);
					}
				}
			});
		}else{
			isClientChosen = true;
		}
		return isClientChosen;
	}
	
	
	/**
	 * Sends the current goods to the picker as comma-joined ids and names with the trailing comma
	 * removed, so groups 12 and 40 give "12,40". It also passes the current amounts, the customer,
	 * the minimum count and the prompt text. With no groups, both strings are empty.
	 */
	private void onAddGoodsClicked() {
		if(checkClient()){
			String ids = "";
			String names = "";
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				Report report = group.getAdapter().getReport();
				ids += report.mer_id + ",";
				names += report.merchandise + ",";
			}
			if(ids.endsWith(",")){
				ids = ids.substring(0, ids.length() - 1);
			}
			if(names.endsWith(",")){
				names = names.substring(0, names.length() - 1);
			}
			GoodsActivity.launchWithResult(this, ids, names, RequestCode_Result, 0, getGoodsNumMap(), mReport.cli_id,
					getMinCount(), getReportNumText());
		}
	}

	/**
	 * Arrival screens get their own amount prompt; all others use the generic one.
	 */
	protected int getReportNumText() {
		return this instanceof ArrivalFillActivity ? R.string.select_goods_num_arrival: R.string.select_goods_num;
	}
	
	protected String getMinCount(){
		return "0";
	}
	
	/**
	 * Maps goods id to amount, read from getData. An entry missing either key throws JSONException
	 * and is logged and skipped. A repeated mer_id keeps the last amount.
	 */
	public HashMap<String , String> getGoodsNumMap(){
		HashMap<String , String> temp = new HashMap<String , String>();
		JSONArray ja = getData();
		for(int i = 0 ; i< ja.length() ; i++){
			try {
				JSONObject jo = ja.getJSONObject(i);
				String amount = jo.getString(getAmountHttpKeyName());
				String mer_id = jo.getString("mer_id");
				temp.put(mer_id, amount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	protected boolean canSaveDraft() {
		return true;
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> mapValues = super.buildOfflineHttpValues();
		mapValues.put("name", mReport.name);
		mapValues.put("store", mReport.store);
		if(mPatrolParams != null ){
			mapValues.put("pat_cli_id", mPatrolParams.patrol_cli_id);
		}
		return mapValues;
	}
	
	@Override
	public void saveOfflineUploadData() {
		JSONArray ja = getData();
		try {
			for (int i = 0; i < ja.length(); ++i) {
				JSONObject jo = ja.getJSONObject(i);
				HashMap<String, String> map = buildOfflineHttpValues();
				WUtils.safePutJsonObjectToMap(map, jo);
				
				if (!isModify()) {
					String id = map.get("id");
					map.put("id", id + "_index_" + i);
				}
				JSONArray sin_ja = new JSONArray();
				sin_ja.put(jo);
				map.put("data", sin_ja.toString());
				OfflineManager.getInstance().saveUploadData(getParentFunId(), map, generateOfflineTag());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkInfoItemEmpty();
	}

	@Override
	public boolean onInitCheckInfoItemEmpty() {
		fillGroups();
		boolean bFull = true;
		for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
			bFull = bFull && group.getAdapter().getReport().isInfoFull();
			if(!bFull){
				break;
			}
		}
		bFull = mMenuGroupAdapter.getCount() == 0 ? false :bFull;
		
		if(edit_mode == MODE_EDIT){
			bFull = false;
		}
		return bFull;
	}
	

	/**
	 * 获取商品资料
	 * @param adapter_id
	 * @return
	 */
	protected  GoodsInfoItemAdapter getGoodsAdapter(String adapter_id){
		// Linear search by adapter id. Returns null when the group adapter is not built yet or no
		// group matches.
		GoodsInfoItemAdapter ret = null;
		if(mMenuGroupAdapter != null){
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				String _id = group.getAdapter().getId();
				if(_id.equals(adapter_id)){
					ret = group.getAdapter();
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 获取商品资料中的项
	 * @param itemId
	 * @param adapter
	 * @return
	 */
	protected InfoItemAdapter.InfoItem getInfoItem(String itemId, GoodsInfoItemAdapter adapter){
		// Matches the row's mName against the item part of a field id and returns the first match,
		// or null.
		if(adapter != null){
			List<InfoItemAdapter.InfoItem> items = adapter.getAllItem();
			for(InfoItemAdapter.InfoItem item : items){
				if(TextUtils.equals(item.mName, itemId)){
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Active only in fill mode, and it always reports the click as handled. Tapping a menu row
	 * (not its background) scrolls to its group. The position is the group's index, plus the index
	 * of the first SectionAdapter section, plus 1: group 2 with that section at 3 selects 6. If a
	 * lookup finds nothing, its index stays 0. The bottom spacer is shown only for the last group.
	 * After that, any launch provider registered for the row runs.
	 */
	@Override
	public boolean onGroupItemClick(GoodsInfoItemAdapter adapter,
			InfoItemAdapter.InfoItem infoItem, View v) {
		if(edit_mode != MODE_EDIT){
			if(infoItem instanceof GoodsInfoItemAdapter.Menu && v.getId() != R.id.viewBg){
				int indexInMenuGroup = 0;
				for(int i = 0;i < mMenuGroupAdapter.getCount();i++){
					MenuGroup group = (MenuGroup) mMenuGroupAdapter.getItem(i);
					if(group.adapter == adapter){
						indexInMenuGroup = i;
						break;
					}
				}
				
				int goodsGroupAdapterIndex = 0;
				int adapterCount = mSectionAdapter.getAllSectionAdapter().size();
				for(int i = 0;i < adapterCount;i++){
					BaseAdapter sectionAdapter = mSectionAdapter.getAdapter(i);
					if(sectionAdapter instanceof SectionAdapter){
						goodsGroupAdapterIndex = i;
						break;
					}
				}
				
				MenuGroup group = ((MenuGroup) mMenuGroupAdapter.getItem(mMenuGroupAdapter.getCount() - 1));
				if(group.adapter == adapter){
					mBottomBlankView.setVisibility(View.VISIBLE);
				}else{
					mBottomBlankView.setVisibility(View.GONE);
				}
				setSelection(indexInMenuGroup + goodsGroupAdapterIndex + 1);
			}
			InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(buildLaunchInfoId(String.valueOf(infoItem.mName), adapter));
			if(info != null && info.mProvider != null){
				info.mProvider.onLaunch(info, infoItem, v, this);
			}
		}
		return true;
	}
	
	public String buildLaunchInfoId(int resId, GoodsInfoItemAdapter loader) {
		return buildLaunchInfoId(getString(resId), loader);
	}

	/**
	 * Field ids are name + "_" + adapter id, such as "Remark_105". setInfoItemLaunchInfoResult
	 * splits at the last underscore, so names may contain underscores but adapter ids must not.
	 */
	public String buildLaunchInfoId(String name, GoodsInfoItemAdapter loader) {
		return name + "_" + loader.getId();
	}
			
	protected void registerGroupItemIdToHttpConvertProvider(String key , FillFindResultToHttpValueProvider provider){
		mMapProvider.put(key, provider);
	}
	
	/**
	 * For each field registered under this goods id that still has launch info, its provider
	 * writes HTTP values from the stored find result. The collected values are then merged into
	 * jo.
	 */
	protected void readHttpValuesFromMap(String mer_id , JSONObject jo) {
		Collection<String> set = mMapFieldsKeyMap.getCollection(mer_id);
		HashMap<String , String> mapValues = new HashMap<String , String>();
		for(String fieldId : set){
			InfoItemLaunchInfo ii = mMapIdToLaunchInfo.get(fieldId);
			if(ii != null){
				FindActivity.FindResult fr = ii.mFindResult;
				mMapProvider.get(fieldId).findResultToHttpValue(fieldId, fr, mapValues);
			}
		}
		WUtils.safePutMapToJsonObject(jo, mapValues);
	}
	
	/**
	 * Shorthand that opens the given activity, sends the result under a single httpKey, and allows
	 * the field to stay empty.
	 */
	public void registerAllOfGroupItem(String name, GoodsInfoItemAdapter adapter,
			String httpKey ,FindActivity.FindResult fr,  Class<? extends Activity> clazz) {
		
		InfoItemLaunchProvider provider = new LaunchActivityInfoItemLaunchProvider(clazz);
		FillFindResultToHttpValueProvider hProvider = new SimpleFillFindResultToHttpValueProvider(httpKey);
		
		registerAllOfGroupItem(name, adapter, hProvider, fr, provider, true);
	}
	
	/**
	 * Registers the field's launch info and default result, records the field id under the group
	 * id, and stores its HTTP converter. Setting the result goes through the override below, so a
	 * matching group row shows the default text at once.
	 */
	public void registerAllOfGroupItem(String name, GoodsInfoItemAdapter adapter, 
			FillFindResultToHttpValueProvider hProvider, FindActivity.FindResult defaultFindResult,
			InfoItemLaunchProvider provider , boolean bCanEmpty){
		final String groupId = adapter.getId();
		final String fieldId = buildLaunchInfoId(name, adapter);
		
		addInfoItemLaunchInfoEx(fieldId, provider, bCanEmpty);
		setInfoItemLaunchInfoResult(fieldId, defaultFindResult);
		
		mMapFieldsKeyMap.put(groupId, fieldId);
		registerGroupItemIdToHttpConvertProvider(fieldId, hProvider);		
	}
	
	/**
	 * Adds a remark row, edited through EditActivity and sent as "remark". Its default result uses
	 * the remark as both id and display text.
	 */
	protected void addRemarkItem(GoodsInfoItemAdapter adapter, Report r) {
		adapter.addItem(mInfoItemRemarkId, r.remark ,true);
		FindActivity.FindResult remarkResult = new FindActivity.FindResult(r.remark, r.remark);
		registerAllOfGroupItem(getString(mInfoItemRemarkId), adapter, "remark",
				remarkResult, EditActivity.class);
	}
	
	
	
	@Override
	public boolean isModify() {
		return !DEFAULT_ID.equals(mReport.getId());
	}
	
	/**
	 * Add mode builds groups from the goods list in the "result" extra. Modify mode shows mReport
	 * as a single group.
	 */
	protected Collection<MenuGroup> onSetMenuGroup(){
		ArrayList<MenuGroup> list;
		if(isAdd()){
			FindActivity.FindResult fr = (FindActivity.FindResult) getIntent().getSerializableExtra("result");
			list = parseListFromResult(fr);
		}else{
			list = reportToGroup();
		}
		return list;
	}
	protected abstract Report createDefaultItem();
	protected abstract MenuGroup createGroup(Report r);
	
	public boolean isAdd(){
		return mReport.getId().equals(DEFAULT_ID);
	}
	
	protected ArrayList<MenuGroup> reportToGroup(){
		ArrayList<MenuGroup> list = new ArrayList<MenuGroup>();
		list.add(createGroup(mReport));
		return list;
	}
	
	@Override
	public void onBackPressed() {
		if(edit_mode == MODE_EDIT){
			changeToMode(MODE_FILL);
		}else{
			showSureCancelFillDialog();
		}
	}
	
	/**
	 * A null result gives an empty list. fr.object is cast to a goods list without a check.
	 */
	protected ArrayList<MenuGroup> parseListFromResult(FindActivity.FindResult fr) { 
		ArrayList<MenuGroup> result = new ArrayList<MenuGroup>();
		if(fr != null){
			ArrayList<Goods> goodsList = (ArrayList<Goods>) fr.object;
			for(Goods goods : goodsList){
				result.add(createMenuGroupByGoods(goods));
			}
		}
	
		return result;
	}

	/**
	 * A Report in the "data" extra is used first; otherwise the subclass supplies a default one.
	 */
	protected void initReport() {
		Report report = (Report)getIntent().getSerializableExtra("data");
		if(report != null){
			mReport = report;
		}
		if(mReport == null){
			mReport = createDefaultItem();
		}
	}
	
	protected void initParams(){
		mPatrolParams = (PatrolParams) getIntent().getSerializableExtra("patrol");
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String id, FindActivity.FindResult result) {
		super.setInfoItemLaunchInfoResult(id, result);
		if(getString(mInfoItemNameId).equals(id)){
			mReport.cli_id = result.id;
			mReport.name = result.showString;
		}
		
		int lastIndexOfUnderline = id.lastIndexOf('_');
		if(lastIndexOfUnderline != -1){
			String adapter_id = id.substring(lastIndexOfUnderline + 1);
			String item_id = id.substring(0, lastIndexOfUnderline);
			GoodsInfoItemAdapter adapter = getGoodsAdapter(adapter_id);
			if(adapter != null){
				InfoItemAdapter.InfoItem ii = getInfoItem(item_id,adapter);
				if(ii != null){
					updateGroupItem(adapter, ii, result);
				}
			}
		}
	}

	/**
	 * Shows the result text in the row and redraws. Subclasses can override this to also update
	 * report fields.
	 */
	protected void updateGroupItem(GoodsInfoItemAdapter adapter, InfoItemAdapter.InfoItem ii,
			FindActivity.FindResult result) {
		ii.mInfo = result.showString;
		invalidateViews();
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		if(edit_mode != MODE_EDIT){
			super.onInfoItemClicked(item, view);
		}
	}
	
	/**
	 * Subclasses call this to set the add and modify event codes and register their runners.
	 */
	protected void initEventRunner(int code_add , int code_modify,
			EventManager.OnEventRunner addRunner , EventManager.OnEventRunner modifyRunner){
		this.code_add = code_add;
		this.code_modify = code_modify;
		
		mEventManager.registerEventRunner(code_add, addRunner);
		mEventManager.registerEventRunner(code_modify, modifyRunner);
	}
	
	/**
	 * Add mode checks GPS and requests a location, which arrives in onGetLocationFinished. Modify
	 * mode shows the saved location and customer. Patrol params then override the customer and
	 * hide its arrow. Restock extras are applied last, so they win over both. Restock hides the
	 * arrow even when its extras are empty.
	 */
	protected void initInfoItem(Report report){
		if(isAdd()){
			WUtils.checkGPS(this);
			requestLocate();
		}else{
			InfoItemAdapter.updateInfoItem(mSectionAdapter, getString(mInfoItemLocationId), report.location, false);
			setInfoItemLaunchInfoResult(mInfoItemNameId,
					new FindActivity.FindResult(report.cli_id, report.name));
		}
		
		if(mPatrolParams != null){
			setInfoItemLaunchInfoResult(mInfoItemNameId,
					new FindActivity.FindResult(mPatrolParams.cli_id, mPatrolParams.cli_name));
			InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, mInfoItemNameId, false);
		}
		
		if(getIntent().getBooleanExtra("restock", false)){
			String cli_id = getIntent().getStringExtra("cli_id");
			String cli_name = getIntent().getStringExtra("cli_name");
			if(!TextUtils.isEmpty(cli_id) && !TextUtils.isEmpty(cli_name)){
				setInfoItemLaunchInfoResult(mInfoItemNameId,
						new FindActivity.FindResult(cli_id, cli_name));
			}
			InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, mInfoItemNameId, false);
		}
	}
	
	protected void decorateInfoAdapter(InfoItemAdapter infoAdapter) {
		
	}
	
	@Override
	protected void onSuccessFinishEventEnd(Event event) {
		if(event.isSuccess()){
			setResult(RESULT_OK);
		}
		super.onSuccessFinishEventEnd(event);
	}
	
	@Override
	protected void requestSubmit(){
		if(checkNumberOk()){
			if(isAdd()){
				setButtonEnable(leftButton, false);
			}
			setIsXProgressFocusable(true);
			super.requestSubmit();
		}
	}
	
	/**
	 * Sale and storage screens accept zero. Every other screen stops at the first amount at or
	 * below 0 and shows a dialog, so "0" on an order gives false. A JSONException, such as a
	 * missing amount key, ends the check and returns true.
	 */
	public boolean checkNumberOk() {
		boolean result = true;
		JSONArray ja = getData();
		try {
			for(int i = 0 ; i< ja.length() ; i++){
				JSONObject jo = ja.getJSONObject(i);
				String amount = jo.getString(getAmountHttpKeyName());
				boolean canBeZero = false;
				if(this instanceof SaleFillActivity
						|| this instanceof StorageFillActivity){
					canBeZero = true;
				}
				if(!canBeZero && WUtils.safeParseFloat(amount) <= 0){
					showNumberZeroDialog();
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	protected void showNumberZeroDialog() {
		showYesNoDialog(R.string.ok, 0, R.string.dialog_num_zero_msg, R.string.dialog_submit_fail, null);
	}
	
	@Override
	protected void submit() {
		if(isModify()){
			pushEventSuccessFinish(code_modify, mTextModifySuccessId, 
					buildHttpValuesByFillProvider(), mReport,mPatrolParams);
		}else{
			pushEventSuccessFinish(code_add, mTextFillSuccessId, 
					buildHttpValuesByFillProvider());
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == code_add
				|| event.getEventCode() == code_modify){
			if (leftButton != null) {
				setButtonEnable(leftButton, true);
			}
		}
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		if (isModify()) {
			mapValues.put("id", mReport.getId());
			mapValues.put("cli_id", mReport.cli_id);
			mapValues.put("store_id", mReport.store_id);
			JSONArray ja = getData();
			if(ja.length() == 1 && !(this instanceof OrderFillActivity)){
				try {
					JSONObject jo = ja.getJSONObject(0);
					Iterator<String> iterator = jo.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						String value = jo.getString(key);
						mapValues.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				mapValues.put("data", ja.toString());
			}
			
		} else {
			mapValues.put("cli_id", mReport.cli_id);
			mapValues.put("store_id", mReport.store_id);
			mapValues.put("location", mReport.location);
			mapValues.put("location_type", mReport.location_type);
			mapValues.put("lat", String.valueOf(mReport.lat));
			mapValues.put("lng", String.valueOf(mReport.lng));
			mapValues.put("data", getData().toString());
			WUtils.patrolParamsToHashMap(mPatrolParams, mapValues);
		}
		WUtils.logd(TAG, "buildHttpValuesByFillProvider: " + mapValues);
		return mapValues;
	}
	
	protected abstract String getAmountHttpKeyName();
	
	/**
	 * Base goods fields come first, then the values from the fields registered for this goods id.
	 * On a JSONException the partly filled object is still returned.
	 */
	protected JSONObject genEachData(Report r){
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", r.getId());
			jo.put("mer_id", r.mer_id);
			jo.put("mer_standard", r.mer_standard);
			jo.put("mer_price", r.mer_price);
			jo.put("merchandise", r.merchandise);
			jo.put("sort_key", r.sort_key);
			jo.put("remark", r.remark);
			readHttpValuesFromMap(r.mer_id, jo);
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * One object per group, in list order. An exception stops early and returns the objects built
	 * so far.
	 */
	protected JSONArray getData(){
		JSONArray ja = new JSONArray();
		try{
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				ja.put(genEachData(genReport(group)));
			}
			return ja;
		}catch(Exception e){
			e.printStackTrace();
		}
		return ja;
	}
	
	/**
	 * Copies the header customer, store and location into each group report that is not yet full;
	 * full reports are left as they are.
	 */
	protected void fillGroups(){
		for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
			Report r = group.getAdapter().getReport();
			if(r.isInfoFull()){
				continue;
			}
			r = genReport(group);
			r.name = mReport.name;
			r.store_id = mReport.store_id;
			r.store = mReport.store;
			r.cli_id = mReport.cli_id;
			r.location = mReport.location;
			r.lat = mReport.lat;
			r.lng = mReport.lng;
			r.location_type = mReport.location_type;
		}
	}

	protected Report genReport(MenuGroup group) {
		return group.getAdapter().getReport();
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		if(bSuccess){
			String location2 = XLocationManager.getLocationDesc(location);
			mReport.location = location2;
			mReport.lat = location.getLatitude();
			mReport.lng = location.getLongitude();
			mReport.location_type = WUtils.getLocationTypeHttpParam(location);
			if(edit_mode != MODE_EDIT){
				checkInfoItemEmpty();
			}
		}
	}
	
	/**
	 * Builds a fresh default report from the goods and lets the subclass wrap it in a group.
	 */
	protected MenuGroup createMenuGroupByGoods(Goods goods){
		Report r = createDefaultItem();
		r.setAll(goods);
		return createGroup(r);
	}
	
	protected View addTextButtonInTitleLeft(int textId) {
		View v = WUtils.addTextButtonInTitleLeft(this.mRelativeLayoutTitle, textId);
		v.setOnClickListener(this);
		return v;
	}

	@Override
	public void onDeleteClick() {
		showYesNoDialog(R.string.yes, R.string.no, R.string.report_sure_delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					ArrayList<MenuGroup> list = mMenuGroupAdapter.finish();
					onRemoveGoods(list);
					onGoodsChange();
					dialog.cancel();
				}else{
					mMenuGroupAdapter.clearChoose();
					mMenuGroupAdapter.notifyDataSetChanged();
					dialog.cancel();
				}
			}
		}).setCancelable(false);
	}
	
	protected void onAddGoods(MenuGroup group) {}
	
	/**
	 * Drops the stored result of every field registered for each removed group, then refreshes the
	 * placeholder and buttons.
	 */
	protected void onRemoveGoods(ArrayList<MenuGroup> removedList) {
		for(int i = 0;i < removedList.size();i++){
			MenuGroup group = removedList.get(i);
			Collection<String> set = mMapFieldsKeyMap.getCollection(group.getAdapter().getId());
			for(String fieldId : set){
				removeInfoItemLaunchInfoResult(fieldId);
			}
		}
		checkGoodsEmpty();
	}

	/**
	 * With groups present, delete is enabled and the placeholder hidden. With none, the
	 * placeholder shows and delete is disabled, unless it reads "finish", so edit mode can still
	 * be left. A null adapter counts as empty.
	 */
	protected boolean checkGoodsEmpty() {
		boolean isEmpty;
		if (mMenuGroupAdapter != null && !mMenuGroupAdapter.isEmpty()) {
			isEmpty = false;
			if(leftButton != null) {
				setButtonEnable(leftButton, true);
			}
			mAddGoodsAdapter.setIsShow(false);
		} else {
			isEmpty = true;
			if(leftButton != null && leftButton instanceof TextView
					&& !((TextView)leftButton).getText().equals(getString(R.string.finish))){
				setButtonEnable(leftButton, false);
			}
			mAddGoodsAdapter.setIsShow(true);
		}
		return isEmpty;
	}

	@Override
	public void onClick(View v) {
		if(v instanceof TextView){
			if(((TextView)v).getText().toString().equals(getString(mButtonDeleteTextId))){
				changeToMode(MODE_EDIT);
			}	
			else if(((TextView)v).getText().toString().equals(getString(R.string.finish).trim())){
				changeToMode(MODE_FILL);
			}else if(((TextView)v).getText().toString().equals(getString(mButtonAddTextId).trim())){
			}
		}
	}
	
	/**
	 * Edit mode turns on group selection and disables other views. Fill mode also clears any
	 * selection.
	 */
	private void changeToMode(int mode){
		if(mode == MODE_EDIT){
			edit_mode = MODE_EDIT;
			mMenuGroupAdapter.edit(true);
			setViewsEnable(false);
		}else if(mode == MODE_FILL){
			edit_mode = MODE_FILL;
			mMenuGroupAdapter.edit(false);
			mMenuGroupAdapter.clearChoose();
			setViewsEnable(true);
		}
	}
	
	/**
	 * Toggles the add button, the tabs, every InfoItemAdapter section and the group adapter. While
	 * editing, the left button shows the pressed background and a white "finish". Padding is set
	 * after the background because a new background can reset it.
	 */
	private void setViewsEnable(boolean enable){
		setButtonEnable(rightButton, enable);
		leftButton.setBackgroundResource(enable? R.drawable.nav_btn_60h: R.drawable.nav_btn_60h_p);
		leftButton.setPadding(SystemUtils.dipToPixel(this, 8), 0, SystemUtils.dipToPixel(this, 8), 0);
		mTabButtonAdapter.setAllEnable(enable);
		if(enable){
			checkInfoItemEmpty();
		}
		List<BaseAdapter> list = mSectionAdapter.getAllSectionAdapter();
		for(int i = 0;i < list.size();i++){
			BaseAdapter adapter = list.get(i);
			if(adapter instanceof InfoItemAdapter){
				((InfoItemAdapter)adapter).setEnable(enable);
			}
		}
		mMenuGroupAdapter.setEnable(enable);
		((TextView)leftButton).setText(enable? mButtonDeleteTextId : R.string.finish);
		((TextView)leftButton).setTextColor(getResources().getColor(enable? com.garbenor.library.R.color.normal_black:R.color.white));
		
		checkGoodsEmpty();
	}

	protected void onGoodsChange() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Result && resultCode == RESULT_OK){
			FindActivity.FindResult fr = WUtils.getReturnFindResult(data);
			ArrayList<Goods> goodsList = (ArrayList<Goods>) fr.object;
			ArrayList<String> addedList = new ArrayList<String>();
			ArrayList<MenuGroup> removedList = new ArrayList<MenuGroup>();
			ArrayList<String> resultList = new ArrayList<String>();
			for(Iterator<Goods> iterator = goodsList.iterator();iterator.hasNext();){
				Goods g = iterator.next();
				resultList.add(g.getId());
			}
			
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				String oldId = (group.getAdapter()).getId();
				if(!resultList.contains(oldId)){
					removedList.add(group);
				}
			}
			
			for(String merId : resultList){
				boolean exists = false;
				for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
					if(group.getAdapter().getId().equals(merId)){
						exists = true;
						break;
					}
				}
				if(!exists){
					addedList.add(merId);
				}
			}
			
			ArrayList<MenuGroup> addedMenuGroupList = new ArrayList<MenuGroup>();
			for(String merId : addedList){
				for(Goods goods : goodsList){
					if(goods.getId().equals(merId)){
						addedMenuGroupList.add(createMenuGroupByGoods(goods));
					}
				}
			}
			
			for(MenuGroup addGroup : addedMenuGroupList){
				boolean bAdded = false;
				int pos = 0;
				for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
					if(addGroup.getAdapter().getReport().sort_key < group.getAdapter().getReport().sort_key){
						addMenuGroup(pos , addGroup);
						bAdded = true;
						break;
					}else if(addGroup.getAdapter().getReport().sort_key == group.getAdapter().getReport().sort_key){
						if(SystemUtils.safeParseInt(addGroup.getAdapter().getId())
								<= SystemUtils.safeParseInt(group.getAdapter().getId())){
							addMenuGroup(pos , addGroup);
							bAdded = true;
							break;
						}
					}
					pos++;
				}
				
				if(!bAdded){
					addMenuGroup(pos , addGroup);
				}
			}
			
			onRemoveGoods(removedList);
			mMenuGroupAdapter.removeAllItem(removedList);
			updateGoodsCount((HashMap<String, String>) data.getSerializableExtra("counts"));
			
			if(edit_mode == MODE_EDIT){
				changeToMode(MODE_FILL);
			}
		}
		// Runs for every request code, so any returning screen refreshes completeness, and add
		// mode reports a goods change.
		checkInfoItemEmpty();
		if(isAdd()){
			onGoodsChange();
		}
	}
	
	/**
	 * Inserts without animation, then calls the onAddGoods hook.
	 */
	protected void addMenuGroup(int pos , MenuGroup group){
		mMenuGroupAdapter.addItemWithoutAnim(pos, group);
		onAddGoods(group);
	}
	
	/**
	 * A null map is ignored. Only groups whose goods id appears in it get setCount, which does
	 * nothing in this class.
	 */
	protected void updateGoodsCount(HashMap<String, String> counts) {
		if(counts != null){
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				String mer_id = group.getAdapter().getId();
				String count = counts.get(mer_id);
				if(count != null){
					setCount(group.adapter, count);
				}
			}
		}
	}
	
	protected void setCount(GoodsInfoItemAdapter r, String count) {
		
	}
	
	/**
	 * Returns a Goods holding only the group's goods id.
	 */
	protected Goods getGoodsList(MenuGroup group) {
		Report r = group.getAdapter().getReport();
		return new Goods(r.mer_id);
	}
	
	
}
