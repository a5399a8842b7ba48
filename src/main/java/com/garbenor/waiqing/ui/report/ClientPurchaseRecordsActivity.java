/*
 * Lists client stock records from "/report/clistock" in a pull-to-refresh list, with a one-row
 * "recent" entry stacked above the records. The search button sends the trimmed text as "name" to
 * the server. In offline mode it refilters locally through onFilterItems instead, which also hides
 * the recent row while a search term is present. Pull-down refresh and load-more reuse the last
 * searched mName, and load-more adds the pagination offset. Tapping a record saves it under
 * KEY_RECENT and opens goods records for that client; tapping the recent row opens
 * CompanyPurchaseRecentSelectActivity, which reads the same key.
 */
package com.garbenor.waiqing.ui.report;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPurchaseRecordsActivity extends SimplePullToRefreshActivity<ClientPurchaseRecordsActivity.PurchaseRecord> implements View.OnClickListener{
	
	/**
	 * Key under which tapped records are saved with RecentUseHelper;
	 * CompanyPurchaseRecentSelectActivity reads its list from the same key.
	 */
	public static final String KEY_RECENT = "client_purchase_records_recent";
	
	/**
	 * Last searched name, set only when the search button is pressed, so refresh and load-more
	 * keep that filter until the next search; it is null before any search.
	 */
	protected String mName;
	
	TextView mBtnSearch;
	EditText mEditTextSearch;
	
	/**
	 * Assigned in onCreateAdapter; onFilterItems checks it for null so filtering works even if it
	 * runs before the adapter exists.
	 */
	private RecentSelectAdapter mRecentSelectAdapter;
	
	/**
	 * Record with a client name and stock count; the JSON constructor needs an "id" key (getString
	 * throws JSONException without it), then JsonParseUtils fills the remaining fields.
	 */
	public static class PurchaseRecord extends IDObject{
		private static final long serialVersionUID = 1L;

		public PurchaseRecord(String id) {
			super(id);
		}
		
		public PurchaseRecord(JSONObject jo) throws JSONException{
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
		}
		
		String name;
		int stock_num;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered in onCreate so every later pushEventRefresh or pushEventLoad with this code
		// has a runner for the endpoint.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientClistock, 
				new SimpleGetListRunner("/report/clistock", PurchaseRecord.class));
		
		WUtils.initBottomTabUI(this);
		setNoResultTextId(R.string.no_client_stock_record);
		mBtnSearch = (TextView) findViewById(R.id.btnSearch);
		mBtnSearch.setOnClickListener(this);
		mEditTextSearch = (EditText) findViewById(R.id.etSearch);
		registerEditTextForClickOutSideHideIMM(mEditTextSearch);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBtnSearch){
			// Offline mode has no server to query, so the loaded items are refiltered locally
			// instead of fetched.
			mName = mEditTextSearch.getText().toString().trim();
			if(WUtils.isOfflineMode(this)){
				updateFilterItems();
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", mName);
				
				// The progress dialog shown here is dismissed in onReplaceItems when the result
				// arrives.
				showXProgressDialog();
				pushEventRefresh(WQEventCode.HTTP_ClientClistock, map);
			}
		}
	}
	
	@Override
	protected Collection<PurchaseRecord> onFilterItems(Collection<PurchaseRecord> items) {
		// Reads the edit text directly rather than mName, so the filter follows the current field
		// content.
		String name = SystemUtils.getTrimText(mEditTextSearch);
		if(!TextUtils.isEmpty(name)){
			if(mRecentSelectAdapter != null){
				mRecentSelectAdapter.setIsShow(false);
			}
			
			Collection<PurchaseRecord> filters = new ArrayList<PurchaseRecord>();
			// Keeps only records whose name passes SystemUtils.nameFilter against the typed text;
			// an empty result is returned as an empty list, not as the original items.
			for(PurchaseRecord r : items){
				if(SystemUtils.nameFilter(r.name, name)){
					filters.add(r);
				}
			}
			items = filters;
		}else{
			// With no search text the recent row is shown again above the full list.
			if(mRecentSelectAdapter != null){
				mRecentSelectAdapter.setIsShow(true);
			}
		}
		return items;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_order_client_purchase_title;
		ba.mActivityLayoutId = R.layout.order_activity_clientpurchaserecords;
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", mName);
		
		pushEventRefresh(WQEventCode.HTTP_ClientClistock, map);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", mName);
		// The offset comes from the activity's pagination state, so each load-more continues after
		// the rows already shown.
		map.put("offset", getXHttpPagination().getOffset());
		
		pushEventLoad(WQEventCode.HTTP_ClientClistock, map);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		// Sections are added in order, so the recent row always sits above the records.
		sectionAdapter.addSection(mRecentSelectAdapter = new RecentSelectAdapter());
		mSetAdapter = onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}
	
	@Override
	protected SetBaseAdapter<PurchaseRecord> onCreateSetAdapter(){
		// Also assigns mSetAdapter, so the field is set whichever creation path runs.
		return mSetAdapter = new PurchaseRecordAdapter();
	}
	
	@Override
	public void onReplaceItems(Collection<PurchaseRecord> items) {
		super.onReplaceItems(items);
		getBaseScreen().dismissAllXProgressDialog();
		// An empty result while offline prompts to download offline data only if
		// "/offline/downclientorder" was never downloaded; otherwise the plain no-result text
		// applies.
		if(items.size() == 0 && WUtils.isOfflineMode(this)
				&& !OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downclientorder")){
			showNoDownloadDialog();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_ClientClistock){
			System.out.println("event:" + event);
		}
	}
	
	protected void showNoDownloadDialog(){
		WUtils.showNoDownloadDialog(this, getString(R.string.offline_client_stock_record));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof PurchaseRecord){
			PurchaseRecord pr = (PurchaseRecord) item;
			Bundle b = new Bundle();
			// stock_num is passed as text by concatenation; 12 becomes "12".
			GoodsPurchaseRecordsActivity.buildLaunchBundle(b, 
					pr.getId(), pr.name, "" + pr.stock_num);
			
			// Saved before launching, so the record is in the recent list when the user returns.
			updateDB(pr, KEY_RECENT);
			
			SystemUtils.launchActivity(this, GoodsPurchaseRecordsActivity.class, b);
		}else if(item instanceof String && "recent".equals(item)){
			SystemUtils.launchActivity(this, CompanyPurchaseRecentSelectActivity.class);
		}
	}
	
	/**
	 * Records with an empty name are not saved to the recent list.
	 */
	public static void updateDB(PurchaseRecord pr,String tabName){
		if(!TextUtils.isEmpty(pr.name)){
			RecentUseHelper.save(pr,tabName, 50);
		}
	}
	
	/**
	 * Holder shared by both adapters; afinal fills its fields from the view ids in the row layout.
	 */
	private static class ViewHolder{
		@ViewInject(id = R.id.tvName)
		TextView mTextViewCompany;
		@ViewInject(id = R.id.tvNumber)
		TextView mTextViewNumber;
		@ViewInject(id = R.id.ivArrow)
		View mViewArrow;
	}
	/**
	 * Row adapter for records; the two flags let other screens hide the arrow or the stock number.
	 */
	public static class PurchaseRecordAdapter extends SetBaseAdapter<PurchaseRecord>{
		
		public boolean mShowArrow = true;
		public boolean mShowNum = true;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			// Inflation and injection happen only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.goodsrecords_adapter_purchase_records);
				
				ViewHolder holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				
				convertView.setTag(holder);
			}
			PurchaseRecord pr = (PurchaseRecord) getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			holder.mViewArrow.setVisibility(mShowArrow ? View.VISIBLE : View.GONE);
			holder.mTextViewCompany.setText(pr.name);
			
			// When mShowNum is false the number text is left untouched, so it keeps whatever the
			// layout holds.
			if(mShowNum){
				holder.mTextViewNumber.setText(
						context.getString(R.string.client_stock_num, pr.stock_num));
			}
			
			return convertView;
		}
		
		public PurchaseRecordAdapter setShowNum(boolean bShow){
			mShowNum = bShow;
			return this;
		}
		
	}
	
	/**
	 * Adapter for the fixed "recent" row; its label, blue color and empty number are set only when
	 * the view is first inflated, and recycled views keep them.
	 */
	public static class RecentSelectAdapter extends HideableAdapter{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.goodsrecords_adapter_purchase_records);
				
				ViewHolder holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				
				holder.mTextViewCompany.setText(R.string.clientmanage_recentselect);
				holder.mTextViewCompany.setTextColor(context.getResources().getColor(R.color.blue));
				holder.mTextViewNumber.setText("");
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return "recent";
		}
		
	}
}
