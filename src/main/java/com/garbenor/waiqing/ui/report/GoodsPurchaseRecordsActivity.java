/*
 * Shows one client's goods purchase records and lets the user stage new purchase orders for them
 * before submitting those orders together. The list comes from HTTP runners registered in
 * onCreate: a flat list sorted by date, a grouped list that drills into type levels, or a name
 * search. Each goods row shows the latest purchase, today's server-side purchases and any locally
 * staged orders. Staged orders live in mCacheLocalHttpValuesList, keyed by record id, and are
 * edited through OrderFillActivity, whose results come back through onActivityResult. The confirm
 * tab and the back-press dialog merge the cache into one order for OrderFillActivity, and a
 * successful submit closes this screen.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.report.order.Order;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.ui.report.order.OrderDetailActivity;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.report.order.SelectStorehouseActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsPurchaseRecordsActivity extends BaseUserMultiLevelActivity implements OnChildViewClickListener{

	/**
	 * Request code for filling or editing one staged order; onActivityResult uses its reply to
	 * add, replace or remove a cache entry.
	 */
	private int RequestCode_LocalList = 234;
	/**
	 * Request code for the final submit of all staged orders; RESULT_OK under this code finishes
	 * the screen.
	 */
	private int REQUEST_CODE_SUBMIT = 124;
	private TabButtonAdapter mTabButtonAdapter;
	/**
	 * Sort value sent as "sort": "1" shows the down arrow and "2" the up arrow; onClick toggles
	 * between them.
	 */
	private String mSort = "1";
	private String mCli_id,mCli_name;
	private SimpleViewAdapter mClientInfoAdapter;
	private TextView mViewTitleLeft;
	private TextView mViewTitleRight;	
	/**
	 * Remembers whether setInfo enabled the client header, so onLevelCountChanged can show it
	 * again when the user returns to the root level.
	 */
	private boolean mClientInfoShow;
	private Map<String, List<Map<String,String>>> mCacheLocalHttpValuesList = new HashMap<String, List<Map<String,String>>>();//缓存代下单里添加的货品信息
	/**
	 * String resource id of the confirm tab; it doubles as the tab's lookup key and as text in the
	 * back-press dialog.
	 */
	private int mCheckTabEnableTextId;
	private int ALL_OK = R.string.report_all_confirm;
	/**
	 * Order ids shown with the error tag by toInfoList; an id is dropped once its cached order is
	 * edited successfully.
	 */
	private Set<String> mErrorOrderIds = new HashSet<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Client id and name are read before the base onCreate, so these fields are already set
		// while it runs.
		mCli_id = getIntent().getStringExtra("cli_id");
		mCli_name = getIntent().getStringExtra("cli_name");
		super.onCreate(savedInstanceState);
		
		// The grouped runner sends the level id under "id" (see GetByTypeRunner);
		// getExcuteEventCode picks between this one and the flat-list runner.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GoodsStockByType, new GetByTypeRunner("/report/typegoodsrecord", GoodsPurchaseRecords.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_GoodsStock, new SimpleGetListRunner("/report/goodsrecord", GoodsPurchaseRecords.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_GoodsStockSearch, new SearchRunner());	
		
		setNoResultTextId(R.string.goods_stock_record_no_result);
		mViewTitleLeft = (TextView) WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.report_sort);
		mViewTitleLeft.setOnClickListener(this);
		mViewTitleLeft.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 4));
		// Must run after mViewTitleLeft is created above, because updateSortUI dereferences it.
		updateSortUI();

		// In offline mode the search bar is hidden and no listeners are added for server order
		// changes, since onEventRunEnd only acts on those events online.
		if (WUtils.isOfflineMode(this)) {
			WUtils.hideView(this, R.id.viewSearchBar); 
		}else{
			addAndManageEventListener(WQEventCode.HTTP_ReportOrderModify);
			addAndManageEventListener(WQEventCode.HTTP_ReportOrderDelete);
		}	
		
		mTabButtonAdapter = WUtils.initBottomTabUI(this);
		mTabButtonAdapter.setOnChildViewClickListener(this);		
		WUtils.showView(this, R.id.hlv);
		// The tab's text id is stored so checkTabEnable and handleBackPressed can find the same
		// tab later.
		mTabButtonAdapter.addItem(mCheckTabEnableTextId = ALL_OK, R.drawable.tab_btn_done);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportOrderAdd,new ReportAddRunner("/reportups/orderadd"));
		// The cache is empty at this point, so the confirm tab starts disabled.
		checkTabEnable();
		setIsXProgressFocusable(true);
		// setInfo does nothing while the header adapter is still null; onExecuteEventRunEnd fills
		// the header later from "stock_num".
		String count = getIntent().getStringExtra("cli_count");
		setInfo(mCli_name, count);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.goods_stock_record); 
	}

	@Override
	public Class<?> getItemClass() {
		return GoodsPurchaseRecords.class;
	}	

	@Override
	protected int getExcuteEventCode() {
		//按类型显示时请求 /report/typegoodsrecord，否则请求 /report/goodsrecord
		return isByType()?WQEventCode.HTTP_GoodsStockByType:WQEventCode.HTTP_GoodsStock;
	}
	
	@Override
	public int getSearchEventCode() {
		return WQEventCode.HTTP_GoodsStockSearch;
	}	

	/**
	 * The mode is stored in the right title button's text: while grouping by type, the button
	 * offers "by goods". The button is created lazily on first call. Offline mode always returns
	 * false before the button exists, so offline the grouped mode is never used.
	 */
	public boolean isByType(){
		
		boolean show_type = false;
		if (WUtils.isOfflineMode(this)) {
			return show_type;
		}
		if (mViewTitleRight == null) {
			mViewTitleRight = (TextView) addTextButtonInTitleRight(R.string.goods_stock_by_type);
			mViewTitleRight.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 4));
			updateClassifyBtnUI();
		}
		if(getString(R.string.goods_stock_by_goods).equals(mViewTitleRight.getText())){
			show_type = true;
		}
		return show_type;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		
		super.onTitleRightButtonClicked(v);
		// Leaving grouped mode drops the sub-levels and any search and resets the label. Entering
		// it clears the first level's items and hides the endless-list footer before reloading.
		// pushExcuteCodeEvent then reloads using the endpoint that matches the new mode.
		if (isByType()) {
			removeAllLevelExcludeFirst();
			searchBack();
			mViewTitleRight.setText(R.string.goods_stock_by_type);
		} else {
			LevelInfo li = WUtils.getFirstItem(mLevelInfos);
			if (li != null) {
				li.mAdapter.clear();
			}
			mFirstLevelPullToRefreshPlugin.getEndlessAdapter().hideBottomView();
			mViewTitleRight.setText(R.string.goods_stock_by_goods);
		}
		updateClassifyBtnUI();
		pushExcuteCodeEvent(null);
	}
	
	/**
	 * Grouped mode shows the goods icon, hides the sort button and shows the search bar; flat mode
	 * does the reverse. Calling isByType here is safe inside its own lazy setup, because
	 * mViewTitleRight is already assigned by then.
	 */
	public void updateClassifyBtnUI() {
		
		if (isByType()) {
			mViewTitleRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_btn_icon_wares, 0, 0, 0);
			if (mViewTitleLeft != null) {
				mViewTitleLeft.setVisibility(View.GONE);
			}
			WUtils.showView(this, R.id.viewSearchBar);
		} else {
			mViewTitleRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_btn_icon_classify, 0, 0, 0);
			if (mViewTitleLeft != null) {
				mViewTitleLeft.setVisibility(View.VISIBLE);
			}
			WUtils.hideView(this, R.id.viewSearchBar); 
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Sorting only applies in flat mode; in grouped mode a tap on the left button is ignored.
		// Each tap flips mSort, shows a toast naming the new order and reloads.
		if(mViewTitleLeft == v){
			if(!isByType()){
				if("1".equals(mSort)){
					mSort = "2";
					mToastManager.show(R.string.goods_stock_record_sort_old);
				}else{
					mSort = "1";
					mToastManager.show(R.string.goods_stock_record_sort_new);
				}
				updateSortUI();
				pushExcuteCodeEvent(null);
			}
		}else{
			super.onClick(v);
		}
	}
	
	private void updateSortUI(){
		mViewTitleLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0,"1".equals(mSort)?R.drawable.nav_btn_sort_down:R.drawable.nav_btn_sort_up, 0);
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item,	int viewId, View v) {
		if(item instanceof TabButtonAdapter.TabButtonInfo){
			onTabButtonClicked((TabButtonAdapter.TabButtonInfo)item);
		}
	}
	
	/**
	 * Only the confirm tab has an action; a JSON failure while building the merged order is only
	 * logged, and nothing is launched.
	 */
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi){
		
		if(bi.getId().equals(getString(ALL_OK))){	
			try {
				toFillActivity();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected BaseAdapter onCreateListAdapter(String departId,BaseUserActivity.BaseUserAdapter adapter) {
		// At the root level a section adapter puts the client info header above the records, and
		// mClientInfoAdapter is replaced each time the root adapter is rebuilt.
		if (isRootLevel(departId)) {
			SectionAdapter adapter1 = new SectionAdapter();
			adapter1.addSection(mClientInfoAdapter = new SimpleViewAdapter(R.layout.goodsrecord_adapter_client_purchase_info));
			adapter1.addSection(adapter);
			return adapter1;
		}
		return super.onCreateListAdapter(departId, adapter);
	}
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		return new GoodsPurchaseRecordsAdapter();
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		
		// Query for both list endpoints: client, parent function id, sort order and the data type
		// added by WUtils.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cli_id", mCli_id);
		map.put("fun_id", WUtils.getParentFunId(this));
		map.put("sort", mSort);
		WUtils.putDataTypeToHashMap(this, map);
		return map;	 
	}

	@Override
	public HashMap<String, String> buildSearchValues() {

		// Search keeps the base search values and adds the client id and data type, but no sort.
		HashMap<String,String> values = super.buildSearchValues();
		values.put("cli_id", mCli_id);
		WUtils.putDataTypeToHashMap(this, values);
		return values;
	}

	/**
	 * Merges every staged order into one request and opens OrderFillActivity with fill_type 1; a
	 * RESULT_OK reply under REQUEST_CODE_SUBMIT finishes this screen.
	 */
	private void toFillActivity()throws JSONException {
		
		HashMap<String, String> httpValues = buildOrderAddHttpValues();
		httpValues.put("cli_name", mCli_name);
		OrderCfy detail = mapToDetail(httpValues);
		Intent i = new Intent(this, OrderFillActivity.class);
		i.putExtra("data", detail);
		i.putExtra("fill_type", 1);
		startActivityForResult(i, REQUEST_CODE_SUBMIT);
	}
	/**
	 * Works on a copy, so the cached map keeps "data" as a string. That string is parsed into a
	 * real JSONArray and nested back, so OrderCfy receives an array. For example
	 * {"cli_id":"7","data":"[{...}]"} becomes {"cli_id":"7","cli_name":…,"data":[{...}]}. A
	 * missing or malformed "data" throws JSONException, which callers catch.
	 */
	private OrderCfy mapToDetail(Map<String,String> map) throws JSONException{
		
		Map<String,String> tempMap = new HashMap<String,String>();
		tempMap.putAll(map);
		tempMap.put("cli_name", mCli_name);
		String jaString = tempMap.get("data");
		JSONArray ja_data = new JSONArray(jaString);
		tempMap.remove("data");
		JSONObject jo = new JSONObject(tempMap);
		jo.put("data", ja_data);
		return new OrderCfy(jo);
	}
	
	/**
	 * Shared order fields are copied from the first map of the first non-empty list, in HashMap
	 * iteration order. Each cached order adds the first element of its own "data" array, with a
	 * fresh id "groupId-index". With groupId 1000 and three cached orders, the ids are 1000-0,
	 * 1000-1 and 1000-2, in iteration order. An entry whose data fails to parse is logged and
	 * skipped. The copy also brings that first map's "id"; offline mode overwrites it with
	 * groupId.
	 */
	private HashMap<String, String> buildOrderAddHttpValues(){		
		
		HashMap<String, String> httpValuesMap = new HashMap<String, String>();
		Set<String> s = mCacheLocalHttpValuesList.keySet();
		JSONArray params_data = new JSONArray();
		JSONArray each_data;
		JSONObject order_data;
		boolean mHasFillPubParams = false;
		int index = 0;
		// Group id is the server-adjusted time in seconds, shared by all orders merged in one
		// submit.
		String groupId = String.valueOf(XApplication.getFixSystemTime()/1000);
		for (String string : s) {
			List<Map<String, String>> each_list= mCacheLocalHttpValuesList.get(string);
			if(!mHasFillPubParams&&each_list.size()!=0){
				httpValuesMap.putAll(each_list.get(0));
				mHasFillPubParams = true;
			}
			for (Map<String, String> eachOrderMap : each_list) {
				try {
					each_data = new JSONArray(eachOrderMap.get("data"));
					order_data = each_data.getJSONObject(0);
					String genId = groupId +"-"+ (index++);
					order_data.put("id",genId);
					params_data.put(order_data);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
		if(WUtils.isOfflineMode(this)){
			httpValuesMap.put("id", groupId);	
		}
		httpValuesMap.put("data",params_data.toString());
		return httpValuesMap;
	}
	
	
	/**
	 * Linear search of one record's cached orders by their "id" value; returns null when the
	 * record has no list or no entry matches.
	 */
	private Map<String,String> findMapFromCache(String gpr_id,String order_id){
		
		List<Map<String, String>> list = mCacheLocalHttpValuesList.get(gpr_id);
		Map<String, String> targetMap = null;
		if (list != null) {
			for (Map<String, String> map2 : list) {
				if (map2.get("id").equals(order_id)) {
					targetMap = map2;
					break;
				}
			}
		}
		return targetMap;	
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cache merge rules: a null "local_http_values" means delete the order; a non-null map
		// either replaces the matching entry's values or is appended. When the record has no list
		// yet, only a non-null map creates one, so deleting an unknown order does nothing. A
		// replacement also clears the order's error flag.
		if (resultCode == RESULT_OK) {
			if(requestCode == RequestCode_LocalList){
				// on complete result from OrderFillActivity
				Map<String, String> map = (Map<String, String>) data.getSerializableExtra("local_http_values");
				String gprId = data.getStringExtra("gpr_id");
				String order_id = data.getStringExtra("order_id");
				List<Map<String, String>> list = mCacheLocalHttpValuesList.get(gprId);
				WUtils.logd("DEBUG","result->map "+map);
				if(list == null){
					if(map!=null){
						list = new ArrayList<Map<String,String>>();
						list.add(map);
						mCacheLocalHttpValuesList.put(gprId, list);
					}
				}else{
					Map<String, String> targetMap = findMapFromCache(gprId, order_id);
					if(map == null){
						if(targetMap != null){
							list.remove(targetMap);
						}
					}else{
						if(targetMap == null){
							WUtils.logd("DEBUG", "ADD ITEM  "+mCacheLocalHttpValuesList);
							list.add(map);
							WUtils.logd("DEBUG", "ADD ITEM  "+mCacheLocalHttpValuesList);
						}else{
							// putAll updates the map already stored in the list, so the entry
							// keeps its place.
							targetMap.putAll(map);
							mErrorOrderIds.remove(order_id);
						}
					}
				}
				// Tab state and rows are refreshed, because the + button and the staged lines
				// depend on the cache.
				checkTabEnable();
				invalidateListViews();
			}else if(requestCode == REQUEST_CODE_SUBMIT){
				finish();
			}
		} 
	}

	
	private void checkTabEnable(){
		mTabButtonAdapter.setEnableItem(mCheckTabEnableTextId, !isDataEmpty());
	}
	
	/**
	 * Counts entries across all records; lists left empty by deletions count as zero, so the tab
	 * disables even though their keys remain.
	 */
	public boolean isDataEmpty(){
		
		int data_count = 0;
		Set<String> orderDatas = mCacheLocalHttpValuesList.keySet();
		for (String str : orderDatas) {
			List<Map<String, String>> list = mCacheLocalHttpValuesList.get(str);
			data_count+=list.size();
		}
		return data_count == 0;
	}
	
	public static Bundle buildLaunchBundle(Bundle b,String cliId,String cliName){
		return buildLaunchBundle(b, cliId, cliName, null);
	}
	
	/**
	 * A null bundle is replaced by a new one; a null or "0" count keeps the client header hidden
	 * at start (see setInfo).
	 */
	public static Bundle buildLaunchBundle(Bundle b,String cliId,String cliName,String count){
		
		if (b == null) {
			b = new Bundle();
		}
		b.putString("cli_id", cliId);
		b.putString("cli_name", cliName);
		b.putString("cli_count", count);
		return b;
	}

	/**
	 * Grouped-list runner that sends the requested level id under the "id" key.
	 */
	private static class GetByTypeRunner extends SimpleMultiLevelHttpRunner{
		
		public GetByTypeRunner(String list_url,Class<? extends IDObject> clazz){
			super(list_url, clazz);
			setDepartIdHttpKey("id");
		}
	}
	
	@Override
	public boolean handleBackPressed() {
		// The base class handles back first, for example leaving a sub-level. Only at that point,
		// with staged orders present, does a dialog appear.
		if(super.handleBackPressed()){
			return true;
		}
		if(!isDataEmpty()){
			String dialog_message = getString(R.string.dialog_purchase_title,getString(mCheckTabEnableTextId));
			Dialog d = showYesNoDialog(R.string.no, R.string.yes, dialog_message,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive button closes the screen and drops the cache; every other
					// choice runs the confirm-tab flow instead.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						break;
					default:
						onTabButtonClicked( mTabButtonAdapter.findTabButtonInfo(getString(mCheckTabEnableTextId)));
						break;
					}
					
				}
			});
			// The button colours are set only when the dialog layout has views with these ids.
			TextView mTextViewYes = (TextView) d.findViewById(R.id.btnOK);
			TextView mTextViewNo = (TextView) d.findViewById(R.id.btnCancel);
			if (mTextViewYes != null) {
				mTextViewYes.setTextColor(getResources().getColorStateList(R.color.selector_btn_black_white));
			}
			if (mTextViewNo != null) {
				mTextViewNo.setTextColor(getResources().getColorStateList(R.color.selector_btn_red_white));
			}
			return true;
		}
		return false;
	}	
	
	/**
	 * One JSON row of the list. Rows with istype set act as levels (isDept), and the others are
	 * goods with their latest purchase and today's purchases.
	 */
	public static class GoodsPurchaseRecords extends BaseUser {
		private static final long serialVersionUID = 1L;
		
		public String cli_id;
		public String goods_id;
		public String name;
		public String standard;
		public String price_name;
		public double price;
		public double sale_price;
		public int storage_num;
		public boolean show_storage;
		public boolean istype;
		
		long stock_date;
		int amount;
		double sin_price;
		String data_group;
		/**
		 * Annotation tells the JSON binder which element class to build for the list.
		 */
		@JsonAnnotation(listItem = Info.class)
		List<Info> today_list = new ArrayList<Info>();
		@JsonAnnotation(jsonKey="warehouse_list",listItem=SelectStorehouseActivity.Warehouse.class)
		List<SelectStorehouseActivity.Warehouse> warehouse_list = new ArrayList<SelectStorehouseActivity.Warehouse>();

		public GoodsPurchaseRecords(String id) {
			super(id);
		}

		@Override
		public boolean isDept() {
			return istype;
		}

		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Builds the Goods object that the + button passes to OrderFillActivity inside a
		 * FindResult.
		 */
		public Goods parseGoods(){
			
			Goods g = new Goods(goods_id);
			g.name = name;
			g.setName(g.name);
			g.sale_price = sale_price;
			g.show_storage = show_storage;
			g.storage_num = storage_num;
			g.standard = standard;
			g.price = price;
			
			return g;
		}
	}
	
	/**
	 * One purchase line under a goods row. The info_type value decides its label, colour and click
	 * action in getStockView, and an error_code of -1 shows the error tag.
	 */
	static class Info extends IDObject{

		private static final long serialVersionUID = 1L;
		
		public static final int TYPE_TODAY_IN = 0;
		public static final int TYPE_LATEST_IN = -1;
		public static final int TYPE_NATIVE_IN = 1;
		public float amount;
		public double sin_price;
		public String data_group;
		public int info_type;
		public int error_code;
		public Info(String id) {
			super(id);
		}
		
	}
	
	/**
	 * The adapter uses two view types, so level rows and goods rows never share recycled views.
	 */
	private class GoodsPurchaseRecordsAdapter extends BaseUserActivity.BaseUserAdapter{

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			BaseUser bu = (BaseUser) getItem(position);
			return bu.isDept()?0:1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();
			final GoodsPurchaseRecords gpr = (GoodsPurchaseRecords) getItem(position);
			View v;
			// Level rows reuse the base user layout with the avatar and info hidden. The arrow
			// shows only while isShowUser is true.
			if(gpr.isDept()){
				v = buildConvertView(BaseUserActivity.ViewHolder.class, convertView, context, R.layout.adapter_baseuser);
				BaseUserActivity.ViewHolder holder = (BaseUserActivity.ViewHolder) v.getTag();
				holder.mTextViewName.setText(gpr.name);
				holder.mImageViewAvatar.setVisibility(View.GONE);
				holder.mImageViewCheck.setImageResource(R.drawable.gen_arrow_gray);
				holder.mTextViewInfo.setVisibility(View.GONE);
				if(isShowUser()){
					holder.mImageViewCheck.setVisibility(View.VISIBLE);
				}else{
					holder.mImageViewCheck.setVisibility(View.GONE);
				}
				updateSelectStatus(gpr, holder.mTextViewName,v);
				SystemUtils.setPaddingLeft(v, SystemUtils.dipToPixel(context, 4));
			}else{
				// Goods rows look different per mode: grouped mode uses a separator and hides the
				// detail text, with a smaller left padding.
				v = buildConvertView(ViewHolder.class, convertView, context, R.layout.goodsrecord_adapter_goods_stock);
				ViewHolder holder = (ViewHolder) v.getTag();
				if (isByType()) {
					holder.mViewGoodsInfo.setBackgroundResource(R.drawable.selector_list_item_no_separator);
					holder.mViewDetailSeperator.setVisibility(View.VISIBLE);
					holder.mTextViewDetail.setVisibility(View.GONE);
					SystemUtils.setPaddingLeft(holder.mTextViewGoods, SystemUtils.dipToPixel(context, 9));
				}else {
					holder.mViewGoodsInfo.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
					holder.mViewDetailSeperator.setVisibility(View.GONE);
					holder.mTextViewDetail.setVisibility(View.VISIBLE);
					SystemUtils.setPaddingLeft(holder.mTextViewGoods, SystemUtils.dipToPixel(context, 14));
				}
				
				// The record is stored as the tag, and the click handler reads its id back from
				// the clicked view.
				holder.mBtnOk.setTag(gpr);
				holder.mBtnOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A record without goods_id can't be ordered, so the user only sees the
						// deleted-goods toast.
						if (TextUtils.isEmpty(gpr.goods_id)) {
							mToastManager.show(R.string.offline_goods_deleted);
						}else {
							Intent i = new Intent(context, OrderFillActivity.class);
							ArrayList<Goods> goodsList = new ArrayList<Goods>();
							goodsList.add(gpr.parseGoods());
							FindActivity.FindResult fr = new FindActivity.FindResult(gpr.goods_id);
							fr.object = goodsList;
							i.putExtra("result",fr);
							i.putExtra("cli_id", mCli_id);
							i.putExtra("cli_name", mCli_name);
							i.putExtra("is_local", true);
							String gprId = ((GoodsPurchaseRecords)(v.getTag())).getId();
							i.putExtra("gpr_id", gprId);
							i.putExtra("fill_type",2);
							startActivityForResult(i, RequestCode_LocalList);
						}
						
					}
				});
				holder.mTextViewGoods.setText(new StringBuilder(String.valueOf(gpr.name)).append(" ").append(gpr.standard).toString());
				holder.mViewGoodsInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putString("title", getString(R.string.goods_detail));
						b.putString("id", gpr.goods_id);
						SystemUtils.launchActivity(GoodsPurchaseRecordsActivity.this, GoodsDetailActivity.class, b);
					}
				});
				// Recycled views still hold the previous row's stock lines, so they are cleared
				// before rebuilding.
				holder.mLinearLayoutStock.removeAllViews();
				// The first line is the latest purchase (type -1). It has no gpr_id and uses the
				// record id as its order id.
				holder.mLinearLayoutStock.addView(getStockView(context, gpr.stock_date, gpr.sin_price, gpr.amount,gpr.getId(),-1,null,0,gpr.data_group));
				initStockList(holder.mLinearLayoutStock, gpr.today_list,gpr.getId());
				// Staged orders come last. The + button is hidden once the record has any, so more
				// lines for that goods are added only by editing.
				List<Info> list = toInfoList(gpr.getId());
				holder.mBtnOk.setVisibility(list.size()>0?View.GONE:View.VISIBLE);
				initStockList(holder.mLinearLayoutStock, list,gpr.getId());
			}
			return v;
		}
		
		public void initStockList(LinearLayout ll,List<Info> list,String gpr_id){
			
			Context context = ll.getContext();
			for (int positon = 0 ; positon < list.size() ; positon++) {
				
				Info info = list.get(positon);
				ll.addView(getStockView(context, 0, info.sin_price, info.amount,info.getId(),info.info_type,gpr_id,info.error_code,info.data_group));
			}
		}

		/**
		 * Builds one stock line with the layout of the current mode. Today's lines show the
		 * current date, from server-adjusted milliseconds divided into seconds, while latest lines
		 * show the given time. Staged lines are red; with error_code -1 they show the error tag
		 * and no date. Other error codes keep the layout's default text.
		 */
		LinearLayout getStockView(final Context context,long time,double price,float amount,final String order_id,final int type,final String gpr_id,int error_code,final String data_group){
			
			LinearLayout mItem = (LinearLayout) SystemUtils.inflate(context, isByType()?R.layout.goodsrecords_item_stock_type:R.layout.goodsrecords_item_stock);
			TextView tvTime = (TextView) mItem.findViewById(R.id.tvTime);
			TextView tvPrice = (TextView) mItem.findViewById(R.id.tvPrice);
			TextView tvNumber = (TextView) mItem.findViewById(R.id.tvNumber);
			if (type == Info.TYPE_TODAY_IN) {
				tvTime.setText(context.getString(R.string.goods_stock_today_in,DateFormatUtils.format(XApplication.getFixSystemTime()/1000, DateFormatUtils.dfBarsYMd)));
				SystemUtils.setTextColorResId(tvTime, R.color.status_green);
			}else if (type == Info.TYPE_LATEST_IN) {
				tvTime.setText(context.getString(R.string.goods_stock_last_in,DateFormatUtils.format(time, DateFormatUtils.dfBarsYMd)));
				SystemUtils.setTextColorResId(tvTime, R.color.status_blue);
			}else if (type == Info.TYPE_NATIVE_IN) {
				if (error_code == 0) {
					tvTime.setText(context.getString(R.string.goods_stock_today_in,DateFormatUtils.format(XApplication.getFixSystemTime()/1000, DateFormatUtils.dfBarsYMd)));
					tvTime.setCompoundDrawables(null,null,null,null);
				}else if(error_code == -1){
					tvTime.setText(context.getString(R.string.goods_stock_today_in,""));
					tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off_tag_short,0,0,0);
				}
				SystemUtils.setTextColorResId(tvTime, R.color.red);
			}
			tvPrice.setText(new StringBuilder(context.getString(R.string.report_order_single_price)).append("￥ ").append(WUtils.formatPrice(price)).toString());
			tvNumber.setText(new StringBuilder(context.getString(R.string.amount)).append(" ").append(amount));
			mItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Offline, only staged and latest lines respond, both by opening the
					// staged-order editor. Online, staged lines open the editor, and server lines
					// open the order detail for their data_group.
					if (WUtils.isOfflineMode(GoodsPurchaseRecordsActivity.this)) {
						switch (type) {
						case Info.TYPE_NATIVE_IN:
						case Info.TYPE_LATEST_IN:
							modifyNativeOrder(context,gpr_id,order_id);
							break;
						}
					}else {
						switch (type) {
						case Info.TYPE_NATIVE_IN:
							modifyNativeOrder(context,gpr_id,order_id);
							break;
						case Info.TYPE_TODAY_IN:
						case Info.TYPE_LATEST_IN:
							if (!WUtils.isOfflineMode(GoodsPurchaseRecordsActivity.this)) {
								Intent i = new Intent(context, OrderDetailActivity.class);
								i.putExtra("id", data_group);
								context.startActivity(i);
							}
							
							break;
						}
					}
				}
			});
			return mItem;
		}
	}

	/**
	 * Converts one record's cached orders into Info lines for display. Only orders whose data
	 * holds exactly one item are shown, and a map that fails to parse is logged and skipped. Each
	 * line takes its id from the map's "id" value, which is also the key used by findMapFromCache
	 * and mErrorOrderIds.
	 */
	public List<Info> toInfoList(final String gprId){
		
		List<Info> list = new ArrayList<Info>();
		List<Map<String, String>> local_list = mCacheLocalHttpValuesList.get(gprId);
		if (local_list==null||local_list.size() == 0) {
			return list;
		}else {
			for (Map<String,String> each: local_list) {
				try {
					OrderCfy detail = mapToDetail(each);
					WUtils.logd("DEBUG", "gprId "+gprId+",local_list  "+local_list);
					if (detail.data.size() == 1) {
						Order o = detail.data.get(0);
						Info i = new Info(each.get("id"));
						i.amount = o.amount;
						i.sin_price = WUtils.safeParseDouble(o.sin_price);
						i.info_type = Info.TYPE_NATIVE_IN;
						if (isErrorOrder(each.get("id"))) {
							i.error_code = -1;
						}else{
							i.error_code = 0;
						}
						list.add(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
		return list;
	}
	
	private boolean isErrorOrder(String order_id){
		return mErrorOrderIds.contains(order_id);
	}
	
	/**
	 * Reopens the cached order in OrderFillActivity. It passes the same gpr_id and order_id, so
	 * onActivityResult can find and replace or delete that entry. Any failure, such as a missing
	 * map, is logged and nothing is opened.
	 */
	private void modifyNativeOrder(Context context,String gpr_id,String order_id){
		try{
			Intent i = new Intent(context, OrderFillActivity.class);
			Map<String, String> map = findMapFromCache(gpr_id, order_id);
			i.putExtra("data", mapToDetail(map));
			
			i.putExtra("gpr_id", gpr_id);
			i.putExtra("order_id", order_id);
			i.putExtra("fill_type",2);
			startActivityForResult(i, RequestCode_LocalList);
		}catch(Exception e){
			e.printStackTrace();
			WUtils.loge("DEBUG", "modifyNativeOrder catch exception "+e.getMessage());
		}
	}
	/**
	 * Views of the goods row layout, bound by the ids in the annotations.
	 */
	private static class ViewHolder {
		@ViewInject(id = R.id.llGoodsInfo)
		View mViewGoodsInfo;
		@ViewInject(id = R.id.tvGoods)
		TextView mTextViewGoods;
		@ViewInject(id = R.id.tvDetail)
		View mTextViewDetail;
		@ViewInject(id=R.id.viewDetailSeperator)
		View mViewDetailSeperator;
		@ViewInject(id = R.id.btnOK)
		TextView mBtnOk;
		@ViewInject(id = R.id.llStock)
		LinearLayout mLinearLayoutStock;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onExecuteEventRunEnd(Event evt) {
		super.onExecuteEventRunEnd(evt);
		
		// Header handling only applies to a first load. In grouped mode that is the root level,
		// whose id is the event's first parameter. In flat mode it is a request without a page
		// parameter, so load-more pages are skipped.
		if(evt.isSuccess()){
			List<GoodsPurchaseRecords> list = evt.findReturnParam(List.class);
			boolean bHandleInfo = false;
			if (this.isByType()) {
				String id = (String)evt.getParamAtIndex(0);
				if (isRootLevel(id)) {
					bHandleInfo = true;
				}
			}else if (evt.findParam(HttpPageParam.class) == null) {
				bHandleInfo = true;
			}
			if (bHandleInfo) {
				if (WUtils.isOfflineMode(this)) {
					// Offline, an empty result with no downloaded client orders prompts the user
					// to download them.
					if (list.size() == 0 && !OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downclientorder")) {
						WUtils.showNoDownloadDialog(this, getString(R.string.offline_client_stock_record));
					}
				}
				// The header is filled from the response's "stock_num" only while it isn't already
				// shown.
				if (!mClientInfoAdapter.isShow()) {
					JSONObject jo = evt.findReturnParam(JSONObject.class);
					setInfo(mCli_name, WUtils.safeGetString(jo, "stock_num"));
				}				
			}			
		}
	}
	
	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		int code = evt.getEventCode();
		// A server-side modify is matched to a row by the order's mer_id against goods_id. The
		// today_list entry at indexOf(i), which uses Info's equals, is replaced with new price and
		// amount, but its data_group is kept. Rows are redrawn whenever the record is found, even
		// if no entry matched.
		if (code == WQEventCode.HTTP_ReportOrderModify) {
			if (evt.isSuccess()) {
				Order o = evt.findReturnParam(Order.class);
				GoodsPurchaseRecords r = (GoodsPurchaseRecords) findUserByGoodsId(o.mer_id);
				if (r != null) {
					Info i = new Info(o.getId());
					i.sin_price = WUtils.safeParseDouble(o.sin_price);
					i.amount = o.getAmount();
					int index = r.today_list.indexOf(i);
					if (index >= 0) {
						i.data_group = r.today_list.get(index).data_group;
						r.today_list.set(index, i);
					}
					invalidateListViews();
				}
			}
		}else if (code == WQEventCode.HTTP_ReportOrderDelete) {
			if (evt.isSuccess()) {
				String id = (String) evt.getParamAtIndex(0); 
				GoodsPurchaseRecords r;
				for (LevelInfo li : mLevelInfos) {
					for (BaseUser user : li.mAdapter.getAllItem()) {
						if (!user.isDept()) {
							r = (GoodsPurchaseRecords) user;
							for (Info i : r.today_list) {
								if (i.getId().equals(id)) {
									// The method returns right after the removal, so the for-each
									// over today_list never continues on a changed list.
									r.today_list.remove(i);
									invalidateListViews();
									return;
								}
							}
						}
					}
				}
			}
		}
		
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		
		// Every activity this screen starts for a result, including both OrderFillActivity
		// launches, receives "restock" set to true.
		intent.putExtra("restock", true);
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Search runner for the name search endpoint, sending the keyword under "name".
	 */
	private static class SearchRunner extends SimpleSearchHttpRunner{

		public SearchRunner() {
			super("/report/searchgoodsrecord", GoodsPurchaseRecords.class);
			setSearchHttpKey("name");
		}		
	}

	/**
	 * Returns the first goods row, across all levels, whose goods_id matches; level rows are
	 * skipped. The labeled break exits both loops, and null comes back when nothing matches.
	 */
	public BaseUser findUserByGoodsId(String goods_id){
		BaseUser bu = null;
		mLoop:for(LevelInfo li : mLevelInfos){
			for(BaseUser f : li.mAdapter.getAllItem()){
				if(f.isDept() == false){
					GoodsPurchaseRecords fi = (GoodsPurchaseRecords) f;
					if(goods_id.equals(fi.goods_id)){
						bu = f;
						break mLoop;
					}
				}
			}
		}
		return bu;
	}
	
	@Override
	protected void onLevelCountChanged() {
		super.onLevelCountChanged();
		// The header shows only at the root level and only if setInfo enabled it. Any deeper level
		// hides it.
		if(mLevelInfos.size() == 1){
			if (mClientInfoShow) {
				mClientInfoAdapter.setIsShow(true);
			}
		}else{
			mClientInfoAdapter.setIsShow(false);
		}
	}
	
	private void setInfo(String name,String count){
		// An empty or "0" count hides the header, and any other count shows the client name and
		// total. While the adapter is null nothing changes, mClientInfoShow included.
		if (TextUtils.isEmpty(count) || "0".equals(count)) {
			if (mClientInfoAdapter != null) {
				mClientInfoAdapter.setIsShow(false);
				mClientInfoShow = false;
			}
		}else {
			if (mClientInfoAdapter != null) {
				mClientInfoShow = true;
				mClientInfoAdapter.setIsShow(true);
				TextView tvName = (TextView) mClientInfoAdapter.findViewById(R.id.tvName);
				TextView tvInfo = (TextView) mClientInfoAdapter.findViewById(R.id.tvInfo);
				if (tvName != null) {
					tvName.setText(name);
				}
				if (tvInfo != null) {
					String info = getString(R.string.report_history_total_goods, count);
					tvInfo.setText(info);
				}
			}
		}
	}
}
