/*
 * Shows a two-pane goods catalogue of categories and goods, fetched through registered HTTP event
 * runners, and lets the user pick goods in one of three modes: multi-select, single-select, or a
 * read-only library view. A virtual root entry with id "-1" lists recently used goods, which
 * GetRunner reads from a local table under the same lock that updateGoodsDB writes with. In
 * multi-select mode each chosen row expands a panel with an editable count and an asynchronously
 * loaded price, and the counts are kept in mMapGoodsNum by goods id. On confirm, the chosen goods
 * become a FindActivity.FindResult with comma-joined ids and names. That result is either returned
 * to the caller together with the counts map, or forwarded to an activity named by the "class"
 * extra.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Activity;
import com.garbenor.core.http.XHttpRunner;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.ui.offline.OfflineEventParam;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.report.order.SelectSinglePriceActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class GoodsActivity extends BaseUserMultiLevelActivity{

	/**
	 * Request code for ScanActivity; onActivityResult acts only on results carrying this code.
	 */
	private final int RequestCode_Scan = 2000;
	/**
	 * Modes take the values 0 (multi), 1 (single) and 2 (library/disabled). Several checks compare
	 * mSelectMode against the literal 0, which is this multi value.
	 */
	public static final int SELECT_MODE_MULIT = 0;
	public static final int SELECT_MODE_SINGLE = SELECT_MODE_MULIT + 1;
	public static final int SELECT_MODE_DISABLE = SELECT_MODE_SINGLE + 1;
	/**
	 * Library mode is the fallback when the launching intent carries no "mSelectMode" extra.
	 */
	int mSelectMode = SELECT_MODE_DISABLE;
	
	/**
	 * Id of the row whose chosen state changed last. updateDetailUI animates the count panel for
	 * this row only, then clears the id so later rebinds just set the height.
	 */
	String mNeedAnimateId;
	
	/**
	 * Ids given to views created in code. SHOW_DETAIL_ID (100) tags the "show detail" row, and
	 * onClick compares view ids against DETAIL_CLICK_ID (101) and CHECK_CLICK_ID (102).
	 */
	final int SHOW_DETAIL_ID = 100;
	int DETAIL_CLICK_ID = SHOW_DETAIL_ID+1;
	int CHECK_CLICK_ID = DETAIL_CLICK_ID +1;
	/**
	 * Lock shared by the background save in updateGoodsDB and the local read in GetRunner, so the
	 * recent table is never read while it is being written.
	 */
	Object mRecentSync = new Object();
	
	/**
	 * Goods id to count, as display strings. It is seeded from the "counts" extra, defaulted to
	 * min_count for each row shown in multi mode, changed by the count dialog, merged from scan
	 * results, and returned as "counts".
	 */
	HashMap<String,String> mMapGoodsNum = new HashMap<String,String>();
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Preselection runs before super.onCreate. The i-th id is paired with the i-th name, so
		// both extras must hold the same number of comma-separated entries; for example, "3,7"
		// with "A,B" yields Goods("3","A") and Goods("7","B").
		String ids = getIntent().getStringExtra("id");
		String names = getIntent().getStringExtra("name");
		HashMap<String, String> counts = (HashMap<String, String>) getIntent().getSerializableExtra("counts");
		if(counts != null){
			mMapGoodsNum = counts;
		}
		if(ids != null && names != null){
			String[] arrChilden = ids.split(",");
			String[] arrName = names.split(",");
			if(arrChilden != null && arrChilden.length > 0){
				for(int i = 0;i < arrChilden.length; ++i){
					putChooseItem(new Goods(arrChilden[i],arrName[i]));
				}
			}
		}
		
		// The mode is read before super.onCreate, so any override reached during the base setup
		// already sees the requested mode.
		mSelectMode = getIntent().getIntExtra("mSelectMode", SELECT_MODE_DISABLE);
		super.onCreate(savedInstanceState);
		
		setNoResultTextId(R.string.no_result_goods);
		
		// The recent-goods lock is handed to the list runner here, because the runner is a static
		// class with no access to the activity's fields.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportGoodsList, new GetRunner().setRecentSync(mRecentSync));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportSearchGoods, new SearchRunner());
		// This runner serves the price requests that PriceAdapterViewValueLoader issues for each
		// goods row.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportGoodsCliPrice, new OrderFillActivity.GetPriceRunner());
		updateOKBtn();
		// In library mode the "id" extra doubles as a function id, and its name becomes the title;
		// when no function matches, a fixed catalogue title is used.
		if(mSelectMode == SELECT_MODE_DISABLE){
			FunctionInfo fi = WQApplication.getFunctionInfo(ids);
			if(fi != null){
				mTextViewTitle.setText(fi.mName);
			}else{
				mTextViewTitle.setText(R.string.shangpingku);
			}
		}
		
		mEditText.setHint(R.string.search_input_goods);
		
		// A scan button appears only in the multi and single modes, and only when the screen was
		// not opened from the find flow. It is created with one label and then relabelled and
		// given a scan icon.
		if(!(mSelectMode == SELECT_MODE_DISABLE || WUtils.isFromFind(this)) ){
			TextView tv = (TextView) addTextButtonInTitleRight(R.string.all_save);
			tv.setText(R.string.scanproduct);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_nav_btn_scan, 0, 0, 0);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleText = null;
		// The base title text is cleared so that the resource id chosen here takes effect.
		ba.mTitleTextStringId = WUtils.isFromFind(this) ? R.string.report_select_goods : R.string.report_goods_list;
	}
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		BaseUserActivity.BaseUserAdapter adapter = new GoodsAdapter();
		adapter.setShowAvatar(false);
		return adapter;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected <T extends BaseUser> void updateAdapter(
			String departId, BaseUserActivity.BaseUserAdapter adapter, Collection<T> users) {
		// At the root level a virtual Goods with id "-1" is put first. Opening it makes GetRunner
		// answer from the local recent table. The cast assumes the base passes a List.
		if(isRootLevel(departId)){
			// "-1" is the recently used goods entry
			Goods g = new Goods("-1");
			g.isType = "1";
			((List<T>)users).add(0, (T)g);
		}
		super.updateAdapter(departId, adapter, users);
	}
	
	protected static String getGoodsRecentTableName(){
		return "recentgoods";
	}
	
	/**
	 * Saves each selected goods that has a non-empty standard into the recent table on a
	 * background thread, passing 50 as the third argument. Goods without a standard are not
	 * recorded.
	 */
	public void updateGoodsDB(final List<Goods> goodses){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				synchronized (mRecentSync) {
					for(Goods g : goodses){
						if(!TextUtils.isEmpty(g.standard)){
							RecentUseHelper.save(g, getGoodsRecentTableName(), 50);
						}
					}
				}
				return null;
			}
			
		}.execute();
	}

	@Override
	public Class<?> getItemClass() {
		return Goods.class;
	}
	
	@Override
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter, BaseUser user) {
		// For all three defined modes, tapping a goods row opens its detail screen. The base
		// handler is reached only for categories or for a mode value outside 0 to 2.
		if(user.isDept()){
			super.onItemClicked(adapter, user);
		}else{
			if(mSelectMode == SELECT_MODE_SINGLE){
				launchGoodsDetailActivity(user);
			}else if(mSelectMode == SELECT_MODE_DISABLE){
				//商品库
				launchGoodsDetailActivity(user);
			}else{
				if(mSelectMode == 0){//多选
					launchGoodsDetailActivity(user);
				}else{
					super.onItemClicked(adapter, user);
				}
			}
				
		}
	}
	
	@Override
	protected void addChooseItem(BaseUser user) {
		// Both add and remove record the id before delegating, so the next bind can animate that
		// row's count panel open or closed.
		if(user != null)
			mNeedAnimateId = user.getId();
		super.addChooseItem(user);
	}

	@Override
	protected void removeChooseItem(BaseUser user) {
		if(user != null)
			mNeedAnimateId = user.getId();
		super.removeChooseItem(user);
	}

	@Override
	public void onClick(View v) {
		BaseUser user = (BaseUser) v.getTag();
		// In single mode, tapping the row's click area on a goods item ends the screen at once,
		// with that item as the only selection.
		if(mSelectMode == SELECT_MODE_SINGLE){
			if(v.getId() == R.id.viewForClick){
				if(!user.isDept()){
					selectFinish(user);
					return;
				}
			}
		}
		if(v.getId() == DETAIL_CLICK_ID && !user.isDept()){
			launchGoodsDetailActivity(user);
		}else if(v.getId() == CHECK_CLICK_ID && !user.isDept()){
			if(isMultiSelect()){
				toggleChooseItem(user);
			}else{
				onHandleSingleSelect();
			}
		}else{
			super.onClick(v);
		}
	}
	
	/**
	 * Clearing before putting keeps the result to exactly one item, whatever was chosen before.
	 */
	private void selectFinish(BaseUser user){
		clearChooseItems();
		putChooseItem(user);
		invalidateListViews();
		finishWithResult();
	}
	
	protected void launchGoodsDetailActivity(BaseUser user){
		// The detail screen receives the whole goods object plus its id and a fixed title.
		Bundle b = new Bundle();
		b.putSerializable("goods", user);
		b.putString("title", getString(R.string.goods_detail));
		b.putString("id", user.getId());
		SystemUtils.launchActivity(this, GoodsDetailActivity.class, b);
	}

	@Override
	public boolean handleBackPressed() {
		// When the base does not consume back, a confirmation dialog is shown instead of leaving,
		// but only if the launching intent asked for it; launch() always does.
		if(!super.handleBackPressed()){
			 boolean showDialog = getIntent()
					.getBooleanExtra("ifShowDialogOnBackPress", false);
				if (showDialog) {// 退出界面选择弹框
					showSureCancelFillDialog();
					return true;
				}
			return false;
		}
		return true;
	}
	
	/**
	 * Opens multi-select with isForResult false, so confirming forwards to the activity named by
	 * className rather than returning a result. Keys in b are put last and override the defaults
	 * set here.
	 */
	public static void launch(Activity activity, String className, Bundle b){
		Intent i = new Intent(activity, GoodsActivity.class);
		if (className != null) {
			i.putExtra("class", className);
		}
		i.putExtra("mSelectMode", SELECT_MODE_MULIT);
		i.putExtra("isForResult", false);
		i.putExtra("ifShowDialogOnBackPress", true);
		if (b != null) {
			i.putExtras(b);
		}
		activity.startActivity(i);
	}
	
	/**
	 * Shortcut for multi-select, with the defaults of the overload below.
	 */
	public static void launchWithResult(Activity activity, String id,String name, int requestCode){
		launchWithResult(activity, id, name, requestCode, SELECT_MODE_MULIT);
	}

	public static void launchWithResult(Activity activity, String id,String name, int requestCode,int mode){
		
		// Defaults: no preset counts, empty client id, min_count "1", and the standard count
		// label. Because "isForResult" is not set, onOKBtnClick treats it as true and returns a
		// result.
		launchWithResult(activity, id, name, requestCode, mode, null,"","1",R.string.select_goods_num);
	}
	
	/**
	 * The pre-selected goods travel as comma-joined id and name strings, which onCreate splits
	 * pairwise. mapForCount may be null, and then onCreate keeps its own empty map.
	 */
	public static void launchWithResult(Activity activity, String id,String name, int requestCode,int mode,HashMap<String, String> mapForCount,String cli_id,String min_count,int reportNumTextId){
		Intent i = new Intent(activity, GoodsActivity.class);
		if(!TextUtils.isEmpty(id))
			i.putExtra("id", id);
		if(!TextUtils.isEmpty(name))
			i.putExtra("name", name);
		i.putExtra("mSelectMode", mode);
		i.putExtra("counts", mapForCount);
		i.putExtra("cli_id", cli_id);
		i.putExtra("min_count", min_count);
		i.putExtra("report_num_text_id", reportNumTextId);
		activity.startActivityForResult(i, requestCode);
	}
	
	protected int getReportNumTextId(){
		// The string resource must take the count as a format argument, as updateDetailUI passes
		// it one.
		return getIntent().getIntExtra("report_num_text_id", R.string.select_goods_num);
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_ReportGoodsList;
	}

	@Override
	public int getSearchEventCode() {
		return WQEventCode.HTTP_ReportSearchGoods;
	}


	@Override
	protected int initLeftWidth() {
		// The category pane takes 30% of the screen width; on a 1080-pixel-wide screen that is
		// 1080 * 30 / 100 = 324 pixels.
		return XApplication.getScreenWidth() * 30 / 100;
	}

	@Override
	protected boolean isMultiSelect(){
		// Only mode 0 counts as multi-select; single and library modes both return false.
		return ((mSelectMode == SELECT_MODE_MULIT));
	}

	@Override
	public boolean isChooseBarImageMode() {
		return false;
	}

	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = super.buildHttpValues();
		// The list request sends is_lib "1" in library mode and "0" otherwise, plus the client id.
		// The client id is null when the screen was opened through launch() without a "cli_id" in
		// its bundle.
		String is_lib = "0";
		if(mSelectMode == SELECT_MODE_DISABLE){
			is_lib = "1";
		}
		values.put("is_lib",is_lib);
		values.put("cli_id",getClientId());
		return values;
	}
	
	public String getClientId(){
		return getIntent().getStringExtra("cli_id");
	}
	@Override
	public HashMap<String, String> buildSearchValues() {
		HashMap<String, String> values = super.buildSearchValues();
		values.put("cli_id",getClientId());
		return values;
	}

	@Override
	protected <T extends BaseUser> void handleDeptChilds(boolean bLoadMore,
			String departId, Collection<T> users) {
		// An empty root list in offline mode triggers a prompt, but only when the offline goods
		// data has not been downloaded.
		if (isRootLevel(departId)) {
			if (users.size() == 0 && WUtils.isOfflineMode(this)) {
				if(!OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downgoods")){
					WUtils.showNoDownloadDialog(this, getString(R.string.offline_goods_data));
				}
			}
		}
		super.handleDeptChilds(bLoadMore, departId, users);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		// Hands the current selection, min_count and client id to the scanner. getResult() also
		// records the selection in the recent table unless the screen came from find.
		super.onTitleRightButtonClicked(v);
		Bundle b = new Bundle();
		b.putSerializable("data", getResult());
		String min_count = getIntent().getStringExtra("min_count");
		b.putString("min_count", min_count);
		b.putString("cli_id", getClientId());
		SystemUtils.launchActivityForResult(this, ScanActivity.class, b, RequestCode_Scan);
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Scanned goods join the current selection, and their counts overwrite existing entries
		// with the same id. The screen then confirms at once, as if OK had been pressed.
		if(requestCode == RequestCode_Scan && resultCode == RESULT_OK){

			List<Goods> goods = (ArrayList<Goods>) data.getSerializableExtra("result");
			for(Goods g : goods){
				putChooseItem(g);
			}
			HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("counts");
			if(map != null){
				mMapGoodsNum.putAll(map);
			}
			onOKBtnClick(mBtnOK);
			return;
		}
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		// Nothing happens when no item is chosen. "isForResult" defaults to true, so only launch()
		// takes the forwarding path.
		if (getChooseItemCount() > 0) {
			if(getIntent().getBooleanExtra("isForResult", true)){
				finishWithResult();
			}else{
				launchFillActivity(getResult());
			}
		}
	}

	/**
	 * Starts the activity named by the "class" extra through reflection, passing all of this
	 * screen's extras plus the result, then closes. When the extra is absent or the class cannot
	 * be found, the screen stays open.
	 */
	protected void launchFillActivity(FindActivity.FindResult fr) {
		try {
			String className = getIntent().getStringExtra("class");
			if (className == null) {
				return;
			}
			Intent data = new Intent(this,
					Class.forName(className));
			Bundle b = getIntent().getExtras();
			if (b != null) {
				data.putExtras(b);
			}
			data.putExtra("result", fr);
			startActivity(data);
			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result carries every extra this screen was started with, so a caller gets its own keys
	 * back. The entries "result" and "counts" are written last.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			data.putExtras(b);
		}
		data.putExtra("result", getResult());
		data.putExtra("counts", mMapGoodsNum);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Builds the comma-joined ids and names from the chosen Goods and skips other BaseUser types;
	 * for example, goods 3 "A" and 7 "B" give "3,7" and "A,B". With nothing chosen, both strings
	 * are empty. Each call also saves the goods to the recent table unless the screen came from
	 * find.
	 */
	private FindActivity.FindResult getResult() {
		String ids = "";
		String names = "";
		ArrayList<Goods> goods = new ArrayList<Goods>();
		for (BaseUser bu : getChooseItems()) {
			if(bu instanceof Goods){
				Goods good = (Goods) bu;
				goods.add(good);
				ids += good.getId() + ",";
				names += good.getName() + ",";
			}
		}
		if (!WUtils.isFromFind(this)) {
			updateGoodsDB(goods);
		}
		// Removes the trailing separator left by the loop.
		if (ids.endsWith(",")) {
			ids = ids.substring(0, ids.length() - 1);
		}
		if (names.endsWith(",")) {
			names = names.substring(0, names.length() - 1);
		}
		FindActivity.FindResult result =  new FindActivity.FindResult(ids, names);
		// Callers that need more than ids and names read the full Goods list from this field.
		result.object = goods;
		return result;
	}

	/**
	 * Loads one tree level from "/report/goods", sending the parent id under the key "id". The
	 * virtual "-1" level is answered from the local recent table instead.
	 */
	private static class GetRunner extends SimpleMultiLevelHttpRunner {
		Object mRecentSync;

		public GetRunner() {
			super("/report/goods", Goods.class);
			setDepartIdHttpKey("id");
		}
		
		public GetRunner setRecentSync(Object obj) {
			mRecentSync = obj;
			return this;
		}
		@Override
		public void request(RequestParams params, Event event)
				throws Exception {
			String id = XHttpRunner.getUrlParams(params, "id");
			if("-1".equals(id)){
				// Reads under the activity's lock, so a save running in updateGoodsDB finishes
				// before this read starts.
				synchronized (mRecentSync) {
					List<Goods> goods = RecentUseHelper.readAll(getGoodsRecentTableName());
					event.addReturnParam(goods);
					event.setSuccess(true);
				}
			}else{
				super.request(params, event);
			}

		}
	}
	
	/**
	 * Searches "/report/searchgoods", sending the query text under the key "name".
	 */
	private static class SearchRunner extends SimpleSearchHttpRunner{
		public SearchRunner() {
			super("/report/searchgoods", Goods.class);
			setSearchHttpKey("name");
		}
	}
	
	/**
	 * Cache and binding key for a price lookup. Null ids become empty strings, so hashCode can
	 * always be computed. Two queries are treated as equal when their hash codes match, where each
	 * hash is the goods hash times 29 plus the client hash.
	 */
	private static class PriceQuery {
		String goods_id;
		String cli_id;

		public PriceQuery(String goods_id, String cli_id) {
			this.goods_id = goods_id == null ? "" : goods_id;
			this.cli_id = cli_id == null ? "" : cli_id;
		}

		@Override
		public int hashCode() {
			return goods_id.hashCode() * 29 + cli_id.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof PriceQuery
					&& hashCode() == o.hashCode();
		}
	}
	
	private class PriceAdapterViewValueLoader extends
			AdapterViewValueLoader<TextView, PriceQuery, SelectSinglePriceActivity.Price> {

		@Override
		protected SelectSinglePriceActivity.Price doInBackground(PriceQuery item) {
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("cli_id", item.cli_id);
			values.put("goods_id", item.goods_id);
			values.put("data_type", "1");
			Event e = mEventManager.runEvent(
					WQEventCode.HTTP_ReportGoodsCliPrice, values,
					new OfflineEventParam(GoodsActivity.this));
			List<SelectSinglePriceActivity.Price> prices = e
					.findReturnParam(List.class);
			return WUtils.getFirstItem(prices);
		}

		@Override
		public void onUpdateView(TextView holder, PriceQuery item,
				SelectSinglePriceActivity.Price result) {
			// The resource formats the price into the row's price label.
			holder.setText(holder.getContext().getString(
					R.string.select_goods_price, result.price));
		}

		@Override
		public void onUpdateEmpty(TextView holder, PriceQuery item) {
			super.onUpdateEmpty(holder, item);
			// When no price is available, the label is cleared so a recycled row does not keep the
			// previous item's price.
			holder.setText(null);
		}
	}
	
	/**
	 * List adapter that reshapes the base row for goods. It adds a count and price panel in multi
	 * mode, or a "show detail" link in the other modes, and it owns the price loader.
	 */
	class GoodsAdapter extends MultiLevelSelectAdapter{
		PriceAdapterViewValueLoader mPriceLoader = new PriceAdapterViewValueLoader();
		
		@Override
		protected void onSetViewHolder(BaseUserActivity.ViewHolder holder, View convertView) {
			super.onSetViewHolder(holder, convertView);
			// Only single mode routes the row's click area to the activity. There, onClick turns a
			// tap on a goods item into an immediate selection.
			if(mSelectMode == SELECT_MODE_SINGLE){
				holder.mViewForClick.setOnClickListener(GoodsActivity.this);
			}
		}
		
		@Override
		protected void onUpdateView(View convertView, BaseUserActivity.ViewHolder holder, BaseUser l) {
			// Layout changes are applied before the base binds the row, so that the base binding
			// sees multi-line text and the new margins.
			holder.mTextViewInfo.setSingleLine(false);
			holder.mTextViewName.setSingleLine(false);
			holder.mTextViewName.setTextSize(15);
			
			holder.mViewInfo.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.mViewInfo.getLayoutParams();
			rlp.topMargin = SystemUtils.dipToPixel(holder.mViewInfo.getContext(), 12);
			rlp.leftMargin = SystemUtils.dipToPixel(holder.mViewInfo.getContext(), 10);
			rlp.rightMargin = SystemUtils.dipToPixel(holder.mViewInfo.getContext(), 10);
			// Goods rows drop vertical centring so the info block stays at the top while the count
			// panel expands beneath it, and the check icon is pinned to the top of the info block.
			if(!l.isDept()){
				rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			}
			holder.mViewInfo.setLayoutParams(rlp);
			
			if(!l.isDept()){
				RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) holder.mImageViewCheck.getLayoutParams();
				rlp1.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				rlp1.addRule(RelativeLayout.ALIGN_TOP, R.id.viewInfo);
				rlp1.topMargin = SystemUtils.dipToPixel(holder.mImageViewCheck.getContext(), 10);
				holder.mImageViewCheck.setLayoutParams(rlp1);
			}
			
			super.onUpdateView(convertView, holder, l);
			if(l instanceof Goods){
				// The virtual recent entry has its own look: white text on the selected background
				// when open, blue text otherwise. Its click area is hidden so it cannot be
				// checked.
				if (l.getId().equals("-1")) {
					if(isSelected(l)){
						SystemUtils.setTextColorResId(holder.mTextViewName, R.color.white);
						convertView.setBackgroundResource(R.drawable.gen_organization_s);
					}else{
						SystemUtils.setTextColorResId(holder.mTextViewName, R.color.blue);
						convertView.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
					}
					holder.mViewForClick.setVisibility(View.GONE);
					holder.mTextViewName.setText(R.string.recent_select);
				}else{
					// Goods are labelled with name and standard separated by a space; for example,
					// name "Bolt" with standard "M6" shows "Bolt M6".
					holder.mTextViewName.setText(l.getName() +" " +((Goods)l).standard);
				}
				
				// Single and library modes show a "show detail" link, while multi mode shows the
				// count and price panel.
				if(mSelectMode != SELECT_MODE_MULIT){
					updateDetailUIAsLib(convertView, holder, l);
				}else{
					updateDetailUI(convertView, holder, (Goods)l);
				}
				
				updateCheckUI((RelativeLayout) convertView, l);
			}
		}
		
		@Override
		public void setImageCheckByChoose(ImageView ivCheck, BaseUser user) {
			// In single mode goods rows get their check image directly from the chosen state;
			// categories and the other modes keep the base behaviour.
			if(mSelectMode == SELECT_MODE_SINGLE){
				if(user.isDept()){
					super.setImageCheckByChoose(ivCheck, user);
				}else{
					if(isChooseItem(user)){
						ivCheck.setImageResource(R.drawable.gen_icon_check_s);
					}else{
						ivCheck.setImageResource(R.drawable.gen_icon_check);
					}
				}
			}else{
				super.setImageCheckByChoose(ivCheck, user);
			}
		}
		
		/**
		 * Adds the "show detail" row under the goods info the first time a recycled view needs it,
		 * and finds it again later by SHOW_DETAIL_ID. Category rows hide it. The info view is cast
		 * to LinearLayout to hold it.
		 */
		private void updateDetailUIAsLib(View convertView, BaseUserActivity.ViewHolder holder, BaseUser l) {
			LinearLayout detail_ll = (LinearLayout) holder.mViewInfo.findViewById(SHOW_DETAIL_ID);
			if(l.isDept()){
				if(detail_ll != null){
					detail_ll.setVisibility(View.GONE);
				}
			}else{
				if(detail_ll == null){
	    			detail_ll = new LinearLayout(convertView.getContext());
	    			detail_ll.setGravity(Gravity.CENTER_VERTICAL);
	    			detail_ll.setId(SHOW_DETAIL_ID);
	    			TextView detail_tv = new TextView(convertView.getContext());
	    			SystemUtils.setTextColorResId(detail_tv, com.garbenor.library.R.color.gray);
	    			int topAndBottomPadding = 13;
	    			detail_tv.setTextSize(topAndBottomPadding);
	    			detail_tv.setGravity(Gravity.CENTER_VERTICAL);
	    			detail_tv.setText(R.string.goods_show_detail);
	    			detail_tv.setPadding(SystemUtils.dipToPixel(convertView.getContext(), 0), SystemUtils.dipToPixel(convertView.getContext(), topAndBottomPadding), 0, SystemUtils.dipToPixel(convertView.getContext(), topAndBottomPadding));
	    			ImageView iv_arrow = new ImageView(convertView.getContext());
	    			iv_arrow.setImageResource(R.drawable.btn_icon_arrow);
	    			iv_arrow.setPadding(SystemUtils.dipToPixel(convertView.getContext(), 2), SystemUtils.dipToPixel(convertView.getContext(), 15), 0, SystemUtils.dipToPixel(convertView.getContext(), topAndBottomPadding));
	    			detail_ll.addView(detail_tv);
	    			detail_ll.addView(iv_arrow,new LinearLayout.LayoutParams(-2, -2));
	    			((LinearLayout)holder.mViewInfo).addView(detail_ll,new LinearLayout.LayoutParams(-2, -2));
	    		}
	    		detail_ll.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Inflates the count and price panel below the info block once per recycled view. It fills
		 * in the count and price, wires the count dialog, and sizes the panel by chosen state.
		 */
		private void updateDetailUI(View convertView, BaseUserActivity.ViewHolder holder, final Goods l) {
			if(convertView instanceof RelativeLayout){
				RelativeLayout mLayout = (RelativeLayout) convertView;
				RelativeLayout mLayoutFill = (RelativeLayout) mLayout.findViewById(R.id.mLayoutFill);
				if(mLayoutFill == null){
					mLayoutFill = (RelativeLayout) SystemUtils.inflate(mLayout.getContext(), R.layout.goods_adapter_select_detail_info);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-1,-2);
					rlp.addRule(RelativeLayout.BELOW,R.id.viewInfo);
					rlp.topMargin = SystemUtils.dipToPixel(mLayout.getContext(),7);
					mLayout.addView(mLayoutFill,rlp);
						
				}
				final TextView mBtnFill=(TextView) mLayoutFill.findViewById(R.id.btnFill);
				TextView mTvNum=(TextView) mLayoutFill.findViewById(R.id.tvNum);
				TextView mTvPrice=(TextView) mLayoutFill.findViewById(R.id.tvPrice);
				final String mer_id=l.getId();
				String num = null;
				if(mMapGoodsNum != null){
					num = mMapGoodsNum.get(mer_id);
				}
				// A goods with no stored count falls back to the min_count extra. That value is
				// then written into the map, so every goods row shown gets an entry in the
				// returned counts.
				if(num == null){
					num = getIntent().getStringExtra("min_count");
				}
				mTvNum.setText(getString(getReportNumTextId(), num));
				if(mMapGoodsNum != null){
					mMapGoodsNum.put(mer_id, num);
				}
				
				//价格
				if(WUtils.isOfflineMode(GoodsActivity.this)){
					// Offline, every goods price is loaded through the loader. Category rows
					// unbind the label so a pending load cannot write into it.
					if(l.isDept()){
						mPriceLoader.removeBindView(mTvPrice);
					}else{
						mPriceLoader.bindView(mTvPrice, new PriceQuery(l.getId(), getClientId()));
					}
				}else{
					if(l.isDept()){
						mPriceLoader.removeBindView(mTvPrice);
					}else{
						// Online, only goods under the recent entry "-1" are loaded through the
						// loader. Other goods show the cli_price that came with the list, after
						// unbinding any earlier load from this recycled label.
						if(l.mParent != null && "-1".equals(l.mParent.getId())){
							mPriceLoader.bindView(mTvPrice, new PriceQuery(l.getId(), getClientId()));
						}else{
							mPriceLoader.removeBindView(mTvPrice);
							mTvPrice.setText(getString(R.string.select_goods_price, l.cli_price));
						}
					}
				}
				
				// The dialog starts with the stored count, or min_count, and accepts 0 to 99999.
				// The price shown is the cached loaded price, else the item's cli_price, else an
				// empty string.
				View.OnClickListener listener = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String num = null;
						if(mMapGoodsNum != null){
							num = mMapGoodsNum.get(mer_id);
						}
						
						String price = "";
						SelectSinglePriceActivity.Price p = mPriceLoader.getCache(new PriceQuery(l.getId(), getClientId()));
						if(p != null){
							price = p.price;
						}
						
						if(TextUtils.isEmpty(price)){
							price = l.cli_price;
						}
						if(price == null){
							price = "";
						}
						FillGoodsNumDialog dialog = new FillGoodsNumDialog(v.getContext(), num == null ? getIntent().getStringExtra("min_count") : num, 99999, 0, getString(R.string.dialog_fill_num),price,l.getDeclaredName());
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								FillGoodsNumDialog d = (FillGoodsNumDialog) dialog;
								// The dialog reports through its cancel listener, and only a
								// positive result stores the new count and refreshes the list.
								if(d.getResult()){
									mMapGoodsNum.put(mer_id, d.getNum());
									notifyDataSetChanged();
								}
							}
						});
						dialog.show();
					}
				};
				
				mBtnFill.setOnClickListener(listener);
				View mFillNumView = mLayoutFill.findViewById(R.id.mLayoutFillNum);
				mFillNumView.setOnClickListener(listener);
				// Category rows hide the panel. For goods, the count row is 49 dp high when chosen
				// and 0 otherwise, and only the row in mNeedAnimateId changes height with a 200 ms
				// animation.
				mLayoutFill.setVisibility(l.isDept() ? View.GONE : View.VISIBLE);
				//neccesary for the first time to show or hide detail
				if(isChooseItem(l)){
					int openHeight = SystemUtils.dipToPixel(mFillNumView.getContext(), 49);
					if(l.getId().equals(mNeedAnimateId)){
						mNeedAnimateId = null;
						new ViewExpandAnimator(mFillNumView).setToHeightFromLayoutParams(openHeight).setDuration(200).start();
					}else{
						WUtils.setViewLayoutParamsHeight(mFillNumView, openHeight);
					}
				}else{
					if(l.getId().equals(mNeedAnimateId)){
						mNeedAnimateId = null;
						new ViewExpandAnimator(mFillNumView).setToHeightFromLayoutParams(0).setDuration(200).start();
					}else{
						WUtils.setViewLayoutParamsHeight(mFillNumView, 0);
					}
				}
			}
		}
		
		/**
		 * Resizes the check area to a 65 dp column at the top right. In multi mode it reaches down
		 * to the bottom of the count panel; in other modes it stops at the info block.
		 */
		private void updateCheckUI(RelativeLayout rl, BaseUser l) {
			View checkView = rl.findViewById(R.id.viewForClick);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SystemUtils.dipToPixel(rl.getContext(), 65),-2);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if(mSelectMode == 0){
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mLayoutFill);
			}else{
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.viewInfo);
			}
			lp.bottomMargin = 0;
			checkView.setLayoutParams(lp);
		}
		
		
	}
}
