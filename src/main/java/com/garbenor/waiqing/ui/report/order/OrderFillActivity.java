/*
 * An order-entry screen built on the report fill screen: each chosen goods item becomes a group
 * holding an amount, a unit price, a line price and a remark, and the screen sums them into an
 * original total and a discounted total. The "fill_type" extra selects plain fill, sign-for
 * confirmation, or single-goods editing that returns its values to the caller instead of
 * uploading. Unit prices are fetched per goods and client: loadPrices or a tap on the unit-price
 * row calls requestPrice, whose reply reaches handle through onEventRunEnd. handle fills empty
 * unit prices, updateGroupItem derives the line price, and computePrices refreshes the totals.
 * Replies are cached per goods and client, so a later request for the same pair reuses the stored
 * event without a new request.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XException;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.editactivity.EditNumberDecimalActivity;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.extention.customfields.FillCustomFieldsListener;
import com.garbenor.waiqing.ui.approval.ApprovalUtils;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.report.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.GoodsDetailRunner;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter.Menu;
import com.garbenor.waiqing.ui.report.MenuGroup;
import com.garbenor.waiqing.ui.report.MenuGroupFillCustomFieldsListener;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportAddRunner.OrderAddException;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.ui.report.order.ConsigneeFillActivity.Consignee;
import com.garbenor.waiqing.ui.report.order.SelectSinglePriceActivity.Price;
import com.garbenor.waiqing.ui.report.order.SelectStorehouseActivity.Warehouse;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFillActivity extends ReportFillActivity implements GoodsInfoItemAdapter.OnCountChangeListener{
	
	/**
	 * Values of the "fill_type" intent extra read in onCreate; TYPE_FILL is the default when the
	 * extra is absent.
	 */
	public final static int TYPE_FILL = 0;
	public final static int TYPE_FILL_CONFIRM = 1;//签收
	public final static int TYPE_SINGLE_FILL = 2;	//单个商品填写
	
	/**
	 * Shows the sum of amount times unit price. It and mRealityPrice exist only when
	 * decorateInfoAdapter built the totals section, which it skips in single-fill mode.
	 */
	TextView mTotalPrice;
	TextView mRealityPrice;
	
	/**
	 * Totals section; it stays null in single-fill mode, which is why updatePricesUI checks it
	 * first.
	 */
	SimpleViewAdapter mSimpleViewAdapter;
	
	int mInfoItemGoodsRemark = R.string.report_goods_remark;
	int mInfoItemMerchandiseId = R.string.report_order_merchandise;
	int mInfoItemAmountId = R.string.report_order_amount;
	int mInfoItemNumberId = R.string.report_order_number;
	int mInfoItemBindNameId = R.string.report_order_bind_name;
	int mInfoItemBindAmountId = R.string.report_order_bind_amount;
	int mInfoItemPriceId = R.string.report_order_price;
	int mInfoItemSinglePriceId = R.string.report_order_single_price;
	int mInfoItemReceiptInfoId = R.string.report_order_receipt_info;
	int mInfoItemReceiptExpressNum = R.string.report_order_receipt_express_num;
	int mInfoItemWarehouseId = R.string.report_order_storehouse;
	
	/**
	 * Both totals are rebuilt from zero on every computePrices call, so they never carry stale
	 * sums from removed goods.
	 */
	private double mOriginalTotalPrice = 0;//商品合计价格
	private double mPresentTotalPrice = 0;//优惠后的总价
	/**
	 * Price options returned by the server, keyed by goods id. SinPriceInfoItemLaunchProvider
	 * treats a missing entry as "not loaded yet" and requests prices instead of opening the
	 * picker.
	 */
	private Map<String, ArrayList<Price>> mMapPriceInfo = new HashMap<>();
	/**
	 * The server's is_edit flag per goods id; it sets whether the line-price row shows an arrow
	 * and is passed on to the price picker.
	 */
	private Map<String, Boolean> mMapPriceEdit = new HashMap<>();
	/**
	 * The Price object last chosen for each goods id, or null when a plain value was used; the
	 * picker receives it as "system_price".
	 */
	private Map<String, Price> mMapUsedPrice = new HashMap<>();
	/**
	 * Price reply events keyed by buildKey(goods id, client id); requestPrice replays a cached
	 * event through handle instead of sending a new request. Cleared in onDestroy.
	 */
	private Map<String, Event> mEventCache = new HashMap<>();
	
	private int mType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate because onInitAttribute, decorateInfoAdapter and
		// computePrices all branch on mType, and the base creation may already call them.
		mType = getIntent().getIntExtra("fill_type", TYPE_FILL);
		super.onCreate(savedInstanceState);
		mReadDraft = false;
		
		// Adds go to the order-add path and modifications to the confirm-edit path; code_add,
		// checked in onEventRunEnd and onHandleXException, refers to the add event set up here.
		initEventRunner(WQEventCode.HTTP_ReportOrderAdd, WQEventCode.HTTP_ReportOrderCryModify, 
				new ReportAddRunner("/reportups/orderadd"),
				new ReportModifyRunner("/reportedit/ordercfyedit"));
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_GoodsDetail,new GoodsDetailRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportGoodsCliPrice, new GetPriceRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_Warehouse, 
				new SimpleGetListRunner("/report/warehouse", Warehouse.class));
		
		// Fills the totals for any goods groups already built from the report; in single-fill mode
		// it returns at once.
		computePrices();
		
		// When modifying, the warehouse comes from the passed data, so the list is only fetched
		// for a new order. handleWarehouse auto-selects it when exactly one warehouse comes back.
		if(getIntent().getBooleanExtra("is_show_warehouse", false) && !isModify()){
			HashMap<String, String> warMap = new HashMap<>();
			warMap.put("no_goods", "1");
			pushEventRefreshInfoItem(mInfoItemWarehouseId, WQEventCode.HTTP_Warehouse, new Object[]{warMap});
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		switch(mType){
		// Only the confirmation mode swaps the title; the other modes keep the base title.
		case TYPE_FILL_CONFIRM:
			attribute.mTitleText = null;
			attribute.mTitleTextStringId = R.string.report_fill_confirm;
			break;
		}
		
	}
	
	@Override
	protected void initParams() {
		super.initParams();
		mInfoItemRemarkId = R.string.report_order_remark;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Single-fill mode replaces the base tab bar with back, delete (only when modifying) and
		// save, because its result goes back to the caller rather than to the server.
		if(mType==TYPE_SINGLE_FILL){
			mTabButtonAdapter.clear();
			mTabButtonAdapter.addBackItem();
			if(isModify()){
				mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_del);
			}
			mTabButtonAdapter.addItem(addCheckInfoItemEmptyTabBtnTextId(R.string.save), R.drawable.tab_btn_done);
		}
		
	}
	
	@Override
	protected boolean hasAddAndRemoveGoodsBtns() {
		return true;
	}
	
	@Override
	protected Report createDefaultItem() {
		return new Order("default");
	}

	@Override
	protected void initInfoItem(Report report) {
		super.initInfoItem(report);
		// When confirming, the location row starts from the report's stored location and a fresh
		// fix is requested.
		if(mType == TYPE_FILL_CONFIRM){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, getString(mInfoItemLocationId), report.location, true);
			mLocationDesc = report.location;
			requestLocate();
		}
	}
	
	@Override
	protected void onGoodsChange() {
		super.onGoodsChange();
		// Totals are only recomputed for a new order; when modifying, goods changes leave the
		// shown totals as they are.
		if(isAdd()){
			computePrices();
			updatePricesUI();
		}
	}
	
	@Override
	protected boolean checkGoodsEmpty() {
		// The totals section is shown only while at least one goods group exists; this hook runs
		// on each emptiness check to keep it in step.
		boolean isEmpty = super.checkGoodsEmpty();
		updatePricesUI();
		return isEmpty;
	}
	
	private void updatePricesUI(){
		if(mSimpleViewAdapter != null){
			boolean z = mMenuGroupAdapter != null && !mMenuGroupAdapter.isEmpty();
			mSimpleViewAdapter.setIsShow(z);
		}
	}
	
	@Override
	protected String getAmountHttpKeyName() {
		return "amount";
	}
	
	@Override
	protected void onRemoveGoods(ArrayList<MenuGroup> removedList) {
		super.onRemoveGoods(removedList);
		for(MenuGroup group : removedList){
			String mer_id = group.getAdapter().getId();
			Collection<String> set = mMapFieldsKeyMap.getCollection(mer_id);
			for(String fieldId : set){
				mMapIdToLaunchInfo.remove(fieldId);
			}
		}
	}
	
	@Override
	public boolean isModify() {
		// A confirmation never counts as a modification, even when the base class sees an existing
		// report.
		return super.isModify() && mType != TYPE_FILL_CONFIRM;
	}
	
	@Override
	protected void decorateInfoAdapter(InfoItemAdapter infoAdapter) {
		super.decorateInfoAdapter(infoAdapter);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 3)));

		// Single-fill mode has no totals section, so mTotalPrice and mRealityPrice stay null
		// there, and computePrices returns early in that mode.
		if(mType != TYPE_SINGLE_FILL){
			//合计
			mSectionAdapter.addSection(mSimpleViewAdapter = new SimpleViewAdapter(R.layout.order_adapter_prices));
			mTotalPrice = (TextView) mSimpleViewAdapter.findViewById(R.id.total_price);
			mRealityPrice = (TextView) mSimpleViewAdapter.findViewById(R.id.reality_price);
			CopyHelper.setCopyable(mTotalPrice);
			CopyHelper.setCopyable(mRealityPrice);
		}
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 17)));//填充空串
		// Order-level rows (warehouse, receipt, express number, bound name, remark, custom fields,
		// approver) exist only in fill and confirm modes. Single-fill mode registers only custom
		// fields.
		if(mType == TYPE_FILL || mType == TYPE_FILL_CONFIRM){
			InfoItemAdapter adapter = new InfoItemAdapter();
			mSectionAdapter.addSection(adapter);
			OrderCfy o = (OrderCfy) getIntent().getSerializableExtra("data");
			// A missing "data" extra falls back to an empty OrderCfy, so every row below starts
			// from its default values.
			if(o == null) o = new OrderCfy("default");
			
			adapter.addItem(mInfoItemWarehouseId, o.war_name, true);
			// Converts the chosen warehouse into two upload fields: the id under war_id and the
			// name under war_name.
			FillFindResultToHttpValueProvider hProvider = new TwoParamFillFindResultToHttpValueProvider("war_id", "war_name");
			Bundle b = new Bundle();
			b.putString("goods_id", o.mer_id);
			InfoItemLaunchProvider provider = new LaunchActivityWithBundleProvider(SelectStorehouseActivity.class, b);
			addInfoItemLaunchInfoEx(getString(mInfoItemWarehouseId), provider, true);
			setInfoItemLaunchInfoResult(getString(mInfoItemWarehouseId), new FindResult(o.war_id, o.war_name));
			registerInfoItemIdToHttpConvertProvider(getString(mInfoItemWarehouseId), hProvider);
			
			// The receipt block and express number are skipped for orders nested in a patrol and
			// in offline mode.
			if(mPatrolParams == null && !mIsOfflineMode){//嵌套巡店的订单没有收获地址
				Consignee consignee = o.getReceipt();
				String receipt_info_show = consignee.getShowString(); 
				adapter.addItem(mInfoItemReceiptInfoId, receipt_info_show, true);
				FillFindResultToHttpValueProvider receiptHttpProvider = new ConsigneeFillActivity.ConsigneeFillFindResultToHttpValueProvider();
				InfoItemLaunchProvider receiptLaunchProvider = new LaunchActivityInfoItemLaunchProvider(ConsigneeFillActivity.class);
				addInfoItemLaunchInfoEx(getString(mInfoItemReceiptInfoId), receiptLaunchProvider, true);
				String receiptInfoId = getString(mInfoItemReceiptInfoId);
				FindResult receiptResult = receiptLaunchProvider.onBuildFindResult(receipt_info_show);
				setInfoItemLaunchInfoResult(receiptInfoId, receiptResult);
				// Set after the result is built so the full Consignee travels with the result for
				// the receipt converter, not only its display string.
				receiptResult.object = consignee;	//存下Consignee对象
				registerInfoItemIdToHttpConvertProvider(getString(mInfoItemReceiptInfoId), receiptHttpProvider);
				
				initItem(mInfoItemReceiptExpressNum, "express_num", EditActivity.class, o.express_num,
						adapter);
			}
			initItem(mInfoItemBindNameId, "bind_name", EditActivity.class, o.bind_name,
					adapter);
			initItem(mInfoItemRemarkId, "remark", EditActivity.class, o.remark,
					adapter);
			setCustomFieldsLoader(adapter);
			ApprovalUtils.addApprovalItemsAdapter(this, mSectionAdapter);
			setInfoItemLaunchInfoResult(getString(R.string.approval_approver), new FindResult(o.approval_id, o.approval_name));
		}else{
			setUseCustomFields();
			getCustomFieldsHandler().addCustomFieldsListener(new FillCustomFieldsListener(this, null));
		}
	}
	
	/**
	 * Wires one plain order-level row in four steps: the visible item, a launch to toJumpClass, a
	 * starting result taken from content, and a converter that uploads the result under httpKey.
	 */
	void initItem(int resId, String httpKey, Class<? extends Activity> toJumpClass, String content,
			InfoItemAdapter adapter){
		String id = getString(resId);
		InfoItem infoItem = InfoItem.build(resId).info(content).showArrow(true);
		adapter.addItem(infoItem);
		FillFindResultToHttpValueProvider exProvider = new SimpleFillFindResultToHttpValueProvider(httpKey);
		InfoItemLaunchProvider expressNumLaunchProvider = new LaunchActivityInfoItemLaunchProvider(toJumpClass);
		addInfoItemLaunchInfoEx(id, expressNumLaunchProvider, true);
		setInfoItemLaunchInfoResult(id, expressNumLaunchProvider.onBuildFindResult(content));
		registerInfoItemIdToHttpConvertProvider(id, exProvider);
	}
	
	@Override
	protected MenuGroup createGroup(Report r) {
		// Builds one goods group from an Order: the amount row, unit price, line price and remark,
		// each registered so edits return through updateGroupItem.
		Order o = (Order) r;
		GoodsInfoItemAdapter adapter = new GoodsInfoItemAdapter(o.mer_id, o);
		adapter.setListener(this);
		
		Menu goodsInfo = new Menu("amount", o.getDeclaredGoods(), 
				GoodsCountHelper.floatToString(o.getAmount()));
		goodsInfo.mNameColorResId = com.garbenor.library.R.color.normal_black;
		// Offline saves may come back with an "error" extra, a JSON object keyed by report id. A
		// non-empty entry for this goods is shown in red brackets on its amount row.
		if(mIsOfflineMode){
			String error = getIntent().getStringExtra("error");
			if(!TextUtils.isEmpty(error)){
				JSONObject jo = WUtils.safeToJsonObject(error);
				String prefix = WUtils.safeGetString(jo, r.getId());
				if(!TextUtils.isEmpty(prefix)){
					goodsInfo.setItemError(buildItemError(prefix));
				}
			}
		}
		adapter.addItem(goodsInfo);
		
		// An empty unit price stays empty instead of being formatted, so handle later treats the
		// row as unfilled and fills it from the server price.
		String sin_price = TextUtils.isEmpty(o.sin_price)?"":WUtils.formatPrice(o.sin_price);
		adapter.addItem(mInfoItemSinglePriceId, 
				sin_price, R.color.must_fit_light, true);
		FillFindResultToHttpValueProvider sinPriceHttpProvider = new SimpleFillFindResultToHttpValueProvider("sin_price");
		FindResult sinPriceResult = new FindResult(sin_price, sin_price);
		// The unit-price row opens the price picker through SinPriceInfoItemLaunchProvider instead
		// of a plain edit screen.
		InfoItemLaunchProvider sinPriceLaunchProvider = new SinPriceInfoItemLaunchProvider(o.mer_id);
		registerAllOfGroupItem(getString(mInfoItemSinglePriceId), adapter, 
				sinPriceHttpProvider, sinPriceResult, sinPriceLaunchProvider, false);
		
		String s = TextUtils.isEmpty(o.price)?"":WUtils.formatPrice(o.price);
		adapter.addItem(mInfoItemPriceId, 
				s, R.color.must_fit_light, false);
		FindResult priceDefaultResult = new FindResult(s,s);
		FillFindResultToHttpValueProvider priceHttpProvider = new SimpleFillFindResultToHttpValueProvider("price");
		Bundle priceBundle = new Bundle();
		// Tells the decimal editor to ignore an empty result, so backing out does not wipe the
		// line price.
		priceBundle.putBoolean("ignore_null_result", true);
		InfoItemLaunchProvider priceLaunchProvider = new LaunchActivityWithBundleProvider(EditNumberDecimalActivity.class, priceBundle);
		registerAllOfGroupItem(getString(mInfoItemPriceId), adapter, priceHttpProvider, priceDefaultResult, priceLaunchProvider, 
				false);
		
		adapter.setIsLimitNameWidth(true);//调整名字宽度
		
		String remark = o.remark;
		adapter.addItem(InfoItem.build(buildLaunchInfoId(mInfoItemGoodsRemark, adapter), getString(mInfoItemGoodsRemark))
				.showArrow(true).info(remark));
		registerAllOfGroupItem(getString(mInfoItemGoodsRemark), adapter, 
				new SimpleFillFindResultToHttpValueProvider("remark"), 
				new FindResult(remark,remark),
				new LaunchActivityInfoItemLaunchProvider(EditActivity.class), true);
		
		return new MenuGroup(this,adapter);
	}
	
	/**
	 * Totals trace: amount 3 with unit price "2.50" and line price "7.00" give an original total
	 * of 7.5 and a discounted total of 7.0. Unparseable prices count through
	 * WUtils.safeParseDouble. Each raw sum is also stored as the view's tag.
	 */
	private void computePrices(){
		if(mType == TYPE_SINGLE_FILL){
			return;
		}
		mOriginalTotalPrice = 0;
		mPresentTotalPrice = 0;
		for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
			Order o = (Order) group.getAdapter().getReport();
			mOriginalTotalPrice += o.getAmount()*WUtils.safeParseDouble(o.sin_price);
			mPresentTotalPrice += WUtils.safeParseDouble(o.price);
		}
		mTotalPrice.setText(getString(R.string.report_price,WUtils.formatPrice(mOriginalTotalPrice)));
		mTotalPrice.setTag(String.valueOf(mOriginalTotalPrice));
		mRealityPrice.setText(getString(R.string.report_price,WUtils.formatPrice(mPresentTotalPrice)));
		mRealityPrice.setTag(String.valueOf(mPresentTotalPrice));
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		// In single-fill mode save returns the values through finishWithResult; every other button
		// is handled by the base class.
		if(bi.getId().equals(getString(R.string.save))){
			if(mType == OrderFillActivity.TYPE_SINGLE_FILL){
				finishWithResult();
			}
		}else{
			super.onTabButtonClicked(bi);
		}
	}
	
	@Override
	protected void showSureCancelFillDialog() {
		// Single-fill mode asks before closing and just finishes on yes, returning no result.
		if(mType == OrderFillActivity.TYPE_SINGLE_FILL){
			showYesNoDialog(R.string.yes, R.string.no, 
					R.string.dialog_cancel_fill_msg,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								OrderFillActivity.this.finish();
							}
						}
					});
		}else{
			super.showSureCancelFillDialog();
		}
	}
	
	/**
	 * Hands the caller the upload field map, the order id taken from its "id" entry, and the
	 * caller's own "gpr_id" sent back unchanged.
	 */
	private void finishWithResult(){
		Intent i = new Intent();
		HashMap<String, String> map = buildOfflineHttpValues();
		i.putExtra("local_http_values", map);
		i.putExtra("order_id", map.get("id"));
		i.putExtra("gpr_id", getIntent().getStringExtra("gpr_id"));
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	protected void onDeleteTabButtonClicked() {
		// In single-fill mode delete is only signalled to the caller: RESULT_OK with the order id
		// and gpr_id but no "local_http_values", which tells it apart from a save.
		if(mType == OrderFillActivity.TYPE_SINGLE_FILL){
			String titleTag = getString(R.string.report_tag_order);
			showYesNoDialog(R.string.yes, R.string.no, 
					getString(R.string.dialog_delete_report_msg,titleTag),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								Intent i = new Intent();
								i.putExtra("order_id", buildOfflineHttpValues().get("id"));
								i.putExtra("gpr_id", getIntent().getStringExtra("gpr_id"));
								setResult(RESULT_OK, i);
								finish();
							}
						}
					});
		}else{
			super.onDeleteTabButtonClicked();
		}
	}
	
	@Override
	public void saveOfflineUploadData() {
		// Each goods entry gets an id made from the order's "id" plus its index, so with id "abc"
		// the entries become "abc-0", "abc-1" and so on. The renumbered array then replaces "data"
		// before the save.
		JSONArray ja = getData();
		try{
			HashMap<String, String> map = buildOfflineHttpValues();
			//修改订单的id
			JSONArray jaNew = new JSONArray();
			for(int i=0;i<ja.length();i++){
				JSONObject jo = ja.getJSONObject(i);
				String groupId = map.get("id");
				jo.put("id", groupId+"-"+i);
				jaNew.put(jo);
			}
			map.put("data", jaNew.toString());
			OfflineManager.getInstance().saveUploadData(getParentFunId(), map, generateOfflineTag());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected JSONObject genEachData(Report r) {
		JSONObject jo = super.genEachData(r);
		Order o = (Order) r;
		try{
			// In each goods entry, "id" holds the goods id and "amount" holds the count formatted
			// by GoodsCountHelper.
			jo.put("id", o.mer_id);
			jo.put("amount", GoodsCountHelper.floatToString(o.getAmount()));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// RequestCode_Result coming back OK triggers a reload of all prices.
			if(requestCode == RequestCode_Result){
				loadPrices();
			}
		}
		// Runs for every result, including cancels, so empty-row markers and totals always match
		// the latest values.
		checkInfoItemEmpty();
		computePrices();
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String id, FindResult result) {
		super.setInfoItemLaunchInfoResult(id, result);
		// Only a change chosen by the user clears the stored prices; because handle fills only
		// empty unit-price rows, clearing forces the new client's server prices to be applied.
		// Prices are reloaded either way.
		if(getString(mInfoItemNameId).equals(id)){//名称项更新，清空所有价格并重新加载
			if(isSetFindResultFromChoose()){
				for(MenuGroup mg : mMenuGroupAdapter.getAllItem()){
					GoodsInfoItemAdapter adapter = mg.getAdapter();
					adapter.findInfoItemById(mInfoItemSinglePriceId).mInfo = "";
					adapter.findInfoItemById(mInfoItemPriceId).mInfo = "";
				}
				invalidateViews();
			}			
			loadPrices();
		}
	}
	
	@Override
	protected void updateGroupItem(GoodsInfoItemAdapter adapter,
			InfoItem ii, FindResult result) {
		// A price ending in a bare point gets "00" first, so "12." becomes "12.00" before it is
		// formatted. Empty input stays empty and also clears the order's price.
		if(ii.equalTextId(mInfoItemPriceId)){
			Order o = (Order) adapter.report;
			if(!TextUtils.isEmpty(result.showString) && result.showString.endsWith(".")){
				result.showString += "00";
			}
			result.showString = TextUtils.isEmpty(result.showString)?"":WUtils.formatPrice(result.showString);
			ii.mInfo = result.showString;
			o.price = result.showString;
			invalidateViews();
		}else if(ii.equalTextId(mInfoItemSinglePriceId)){
			if(!TextUtils.isEmpty(result.showString) && result.showString.endsWith(".")){
				result.showString += "00";
			}
			Price p = (Price) result.object;
			mMapUsedPrice.put(adapter.report.mer_id, p);
			Order order = (Order) adapter.report;
			String price = TextUtils.isEmpty(result.showString)?"":WUtils.formatPrice(result.showString);
			order.sin_price = price;
			// An empty unit price clears the line price instead of calculating it.
			if(TextUtils.isEmpty(price)){
				order.price = "";
			}else{
				order.calculatePrice();
			}
			result.showString = price;
			ii.mInfo = price;
			String s = p==null?"":p.name;
			if(!TextUtils.isEmpty(s)){
				ii.mInfo = s + ":" + price;
			}
			setInfoItemLaunchInfoResult(buildLaunchInfoId(mInfoItemPriceId, adapter), 
					new FindResult(order.price, order.price));
			invalidateViews();
		}else{
			super.updateGroupItem(adapter, ii, result);
		}
	}
	
	@Override
	protected ArrayList<MenuGroup> reportToGroup() {
		ArrayList<MenuGroup> list = new ArrayList<>();
		// Goods groups are only built when the report is an OrderCfy, one per entry in its data;
		// any other report yields an empty list.
		if(mReport instanceof OrderCfy){
			OrderCfy detail = (OrderCfy) mReport;
			for(Order order : detail.data){
				list.add(createGroup(order));
			}
			return list;
		}
		return list;
	}
	
	@Override
	protected void onAddGoods(MenuGroup group) {
		super.onAddGoods(group);
		// Each added group gets its own copy of the per-goods custom fields.
		loadSubCustomFields(group);
	}
	
	public void loadCustomFields(List<CustomFields> cfs) {
		super.loadCustomFields(cfs);
		// When per-goods custom fields exist, each group gets them. The group's remark and every
		// custom-use field value are then put back into their launch results, since loading the
		// fields resets those rows.
		if(hasSubCustomFields()){
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				loadSubCustomFields(group);
				Order o = (Order) group.getAdapter().getReport();
				setInfoItemLaunchInfoResult(buildLaunchInfoId(mInfoItemGoodsRemark, group.getAdapter()), 
						new FindResult(o.remark, o.remark));
				if(o.ext_field != null){
					for(CustomFields cf : o.ext_field){
						if(cf.isCustomUse()){
							setInfoItemLaunchInfoResult(buildLaunchInfoId(cf.alias, group.getAdapter()),
									CustomFieldsManager.getInstance().buildFindResult(cf));
						}
					}
				}
			}
		}
		// The order-level custom field values come from the passed data, when present.
		OrderCfy oc = (OrderCfy) getIntent().getSerializableExtra("data");
		if(oc != null){
			setCustomFields(oc.ext_field);
		}
	}
	
	public void loadSubCustomFields(MenuGroup group){
		getCustomFieldsHandler().loadCustomFields(mSubCustomFields, 
				new MenuGroupFillCustomFieldsListener(this).setMenuGroup(group));
	}
	
	@Override
	protected void setCount(GoodsInfoItemAdapter r, String count) {
		super.setCount(r, count);
		// Keeps the amount row's text in step with the count set elsewhere, then reruns the
		// count-change logic. Failures there are only printed.
		Menu menu = r.findMenuById("amount");
		menu.mInfo = count;
		try{
			onCountChange(menu, r);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCountChange(Menu menu,GoodsInfoItemAdapter adapter) {
		//获取到数量变化
		float amount = WUtils.safeParseFloat(String.valueOf(menu.mInfo));
		Order o = (Order) adapter.getReport();
		o.setAmount(amount);
		setInfoItemLaunchInfoResult(buildLaunchInfoId(mInfoItemPriceId, adapter), 
				new FindResult(o.price, o.price));
		computePrices();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_ReportGoodsCliPrice){
			handle(event);
		}else if(event.getEventCode() == code_add && event.isSuccess() 
				&& mType == TYPE_FILL_CONFIRM){
			setResult(RESULT_OK);
		}
	}
	
	@Override
	protected void onRefreshInfoItemEventFinish(Event event, String itemId) {
		super.onRefreshInfoItemEventFinish(event, itemId);
		if(event.getEventCode() == WQEventCode.HTTP_Warehouse){
			handleWarehouse(event);
		}
	}
	
	/**
	 * Returns false when no goods group matches the reply or when anything throws; the reply is
	 * cached only after its group is found. The first Price in the list is the default, and it is
	 * ignored when its is_use flag is off. A unit price already shown is kept, so user choices
	 * survive a reload.
	 */
	private boolean handle(Event event){
		List<Price> l = event.findReturnParam(List.class);
		boolean ret ;
		try{
			GoodsInfoItemAdapter goodsIIAdapter = findAdapter(event);
			if(goodsIIAdapter != null){
				
				Order o = (Order) goodsIIAdapter.report;
				
				ret = true;
				// The is_edit flag comes from a JSON object in the reply and decides whether the
				// line-price row shows an arrow.
				boolean is_edit = event.findReturnParam(JSONObject.class).getBoolean("is_edit");
				mMapPriceEdit.put(o.mer_id, is_edit);
				goodsIIAdapter.findInfoItemById(mInfoItemPriceId).showArrow(is_edit);
				
				Price usedPrice= l.get(0);
				InfoItem ii = goodsIIAdapter.findInfoItemById(mInfoItemSinglePriceId);
				mMapPriceInfo.put(o.mer_id, (ArrayList<Price>) l);
				String key = buildKey(o.mer_id, mReport.cli_id);
				mEventCache.put(key, event);
				if(TextUtils.isEmpty(ii.mInfo)){
					String price = usedPrice.price;
					if(!usedPrice.is_use){
						price = null;
					}
					String s = buildLaunchInfoId(mInfoItemSinglePriceId, goodsIIAdapter);
					if(price == null){
						usedPrice = null;
					}
					setInfoItemLaunchInfoResult(s, new FindResult(price, price,usedPrice));
				}
				computePrices();
				checkInfoItemEmpty();
				invalidateViews();
			}else{
				ret = false;
			}
		}catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}
	
	private void handleWarehouse(Event event){
		// The warehouse is filled in automatically only when exactly one comes back; with none or
		// several, the user must pick.
		List<Warehouse> warehouseList = event.findReturnParam(List.class);
		if(warehouseList != null && warehouseList.size() == 1){
			Warehouse w = warehouseList.get(0);
			setInfoItemLaunchInfoResult(mInfoItemWarehouseId, new FindResult(w.getId(), w.name));
			checkInfoItemEmpty();
		}
	}
	
	/**
	 * Matches a price reply to its goods group through the "goods_id" request parameter sent by
	 * requestPrice.
	 */
	private GoodsInfoItemAdapter findAdapter(Event event){
		GoodsInfoItemAdapter adapter;
		
		HashMap<String, String> params = (HashMap<String, String>) event.findParam(HashMap.class);
		String goods_id = params.get("goods_id");
		
		adapter = findAdapter(goods_id);
		return adapter;
	}
	
	/**
	 * Returns the first group whose goods id equals goods_id, or null when none does, for example
	 * after that goods was removed while its request was pending.
	 */
	private GoodsInfoItemAdapter findAdapter(String goods_id){
		GoodsInfoItemAdapter adapter;
		for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
			String each = group.getAdapter().report.mer_id;
			if(each.equals(goods_id)){
				adapter = group.getAdapter();
				return adapter;
			}
		}
		adapter = null;
		return adapter;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEventCache.clear();
	}
	
	private void loadPrices(){
		// Without a client no price can be looked up, so nothing is requested until one is set.
		if(mReport.cli_id != null){
			for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
				String goods_id = (group.getAdapter()).report.mer_id;
				requestPrice(goods_id);
			}
		}
	}
	
	private void requestPrice(String goods_id){
		HashMap<String, String> httpParams = new HashMap<>();
		httpParams.put("cli_id", mReport.cli_id);
		httpParams.put("goods_id", goods_id);
		// The data type defaults to "1"; inside a patrol the patrol's own data_type is sent
		// instead.
		String data_type = "1";
		if(mPatrolParams != null){
			data_type = String.valueOf(mPatrolParams.data_type);
		}
		httpParams.put("data_type", data_type);
		
		String key = buildKey(goods_id, mReport.cli_id);
		// A cached reply for the same goods and client is replayed through handle at once, so no
		// request goes out.
		if(mEventCache.containsKey(key)){
			handle(mEventCache.get(key));
		}else{
			pushEvent(WQEventCode.HTTP_ReportGoodsCliPrice, httpParams); 
		}
	}
	
	/**
	 * For example, goods "g1" with client "c9" gives the key "g1_c9".
	 */
	private String buildKey(String mer_id,String cli_id){
		return mer_id+"_"+cli_id;
	}
	
	@Override
	protected void onHandleXException(Event event, XException exception) {
		// A failed add can report per-goods errors as a JSON object keyed by goods id. Each one is
		// shown in red on that goods' amount row, a shortage dialog appears, and the base handler
		// is skipped. If the message does not parse, the base handler runs instead.
		if(event.getEventCode() == code_add && exception instanceof OrderAddException){
			String msg = ((OrderAddException) exception).getMsg();
			try{
				JSONObject jo_msg = new JSONObject(msg);
				for(MenuGroup group : mMenuGroupAdapter.getAllItem()){
					String each_id = group.getAdapter().report.mer_id;
					Menu menu = (Menu) group.getAdapter().getItemById("amount");
					String error = WUtils.safeGetString(jo_msg, each_id);
					if(!TextUtils.isEmpty(error)){
						menu.setItemError(buildItemError(error));
					}
				}
				mMenuGroupAdapter.notifyDataSetChanged();
				showYesNoDialog(R.string.ok, 0, R.string.dialog_order_short_message, R.string.dialog_order_short_title, null);
				return;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onHandleXException(event, exception);
	}
	
	/**
	 * Wraps the message in brackets and colours the whole span red, so "out of stock" shows as
	 * "[out of stock]".
	 */
	protected SpannableStringBuilder buildItemError(String error){
		SpannableStringBuilder ssb = new SpannableStringBuilder("[");
		ssb.append(error);
		ssb.append("]");
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)),
				0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * Fetches the price list for one goods and client from "/report/goodscliprice", parsing each
	 * entry as a Price.
	 */
	public static class GetPriceRunner extends SimpleGetListRunner{

		public GetPriceRunner() {
			super("/report/goodscliprice", Price.class);
		}
		
	}
	
	/**
	 * Opens the unit-price picker for one goods. It does nothing outside OrderFillActivity or when
	 * checkClient fails.
	 */
	public static class SinPriceInfoItemLaunchProvider implements InfoItemLaunchProvider{

		String mer_id;
		public SinPriceInfoItemLaunchProvider(String mer_id) {
			this.mer_id = mer_id;
		}
		
		@Override
		public void onLaunch(InfoItemLaunchInfo launchInfo, InfoItem ii,
				View view, FillActivity activity) {
			OrderFillActivity oAct = null;
			if(activity instanceof OrderFillActivity){
				oAct = (OrderFillActivity) activity;
			}
			
			if(oAct == null){
				return;
			}
			if(!oAct.checkClient()){
				return;
			}
			ArrayList<Price> prices = oAct.mMapPriceInfo.get(mer_id);
			// On the first tap no price list is cached yet, so it only sends a request, and a
			// second tap opens the picker. When a list is cached, the picker gets the client,
			// goods, current result, price list, edit flag and, if present, the last chosen Price,
			// and its result returns under this row's request code.
			if(prices == null){
				oAct.requestPrice(mer_id);
			}else{
				Bundle b = new Bundle();
				b.putString("cli_id", oAct.mReport.cli_id);
				b.putString("goods_id", mer_id);
				b.putString("id", oAct.getString(R.string.report_order_select_price));
				b.putSerializable("data", launchInfo.mFindResult);
				b.putSerializable("prices", prices);
				b.putBoolean("is_edit", oAct.mMapPriceEdit.get(mer_id));
				Price p = oAct.mMapUsedPrice.get(mer_id);
				if(p != null){
					b.putSerializable("system_price", p);
				}
				SystemUtils.launchActivityForResult(activity, SelectSinglePriceActivity.class,
						b, launchInfo.mRequestCode);
			}
		}
		
		@Override
		public FindResult onBuildFindResult(String value) {
			return null;
		}
	}
}
