/*
 * A client-company picker built on one sectioned list: a tab bar, then the server client list, the
 * recently picked companies and the nearby companies, with the current tab deciding which company
 * section is shown. Startup reads the incoming FindResult to preselect companies, then gets a view
 * type from the intent, from offline mode or from an HTTP_GetAuth request. That view type builds
 * the title menu, and the menu choice sets mType and loads the client list. The three company
 * adapters share one selection state. A click returns at once in single-choice mode, while
 * multi-choice collects picks until OK. Refresh and load-more are routed by the current tab, and
 * the nearby tab needs a location fix before it can request.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.TabBaseAdapter;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class CompanyActivity extends PullToRefreshActivity
			implements View.OnClickListener,TitleMenuHelper.OnMenuSelectListener
			,XLocationManager.OnGetLocationListener,PullToRefreshPlugin.AdapterEmptyChecker{
	
	/**
	 * Bound by FinalActivity.initInjectedView in onCreate, so it is null until that call.
	 */
	@ViewInject(id=R.id.etSearch)
	TextView mTextViewSearch;
	
	/**
	 * Request code for SearchCompanyActivity; only this code is handled in onActivityResult.
	 */
	private final int RequestCode_Company = 1002;
	
	private TitleMenuHelper mTitleMenuHelper = new TitleMenuHelper();
	
	/**
	 * Paging state from the latest client-list response, handed to the plugin before each
	 * load-more and used to decide hasMore when tab 0 is shown.
	 */
	private HttpPageParam mClientManageParam;
	private HttpPageParam mCompanyNearbyParam;
	
	protected CompanyAdapter mClientManageAdapter;
	private CompanyAdapter mRecentSelectAdapter;
	private CompanyNearbyAdapter mCompanyNearbyAdapter;
	private TabAdapter mTabAdapter;
	
	/**
	 * Sent as "type" for the client list; it stays "0" until OnMenuSelected maps the title menu
	 * choice to "1", "2" or "3".
	 */
	private String mType = "0";
	/**
	 * Filled from the "auth" object of a client-list response and passed to
	 * ClientManageFillActivity.
	 */
	private ClientManageActivity.Auth mAuth;
	/**
	 * Last successful location fix, sent as lat and lng for the nearby request.
	 */
	private double mLocationLat;
	private double mLocationLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The FindResult passed in by the caller; it drives the preselection further down.
		FindResult result = WUtils.getInputFindResult(this);
		
		// Set before super.onCreate. The first load here is started from OnMenuSelected once the
		// view type is known.
		setIsCreateRefresh(false);
		super.onCreate(savedInstanceState);
		
		mRelativeLayoutTitle.setBackgroundResource(R.drawable.nav_bg_gray);
		
		mPullToRefreshPlugin.setAdapterEmptyChecker(this);
		
		// Must run before mTextViewSearch is used below.
		FinalActivity.initInjectedView(this, CompanyActivity.class, getWindow().getDecorView());
		
		// The add-client button is shown only online and only when the screen was not opened from
		// a find flow.
		if(addNearbyClientBtn() && !WUtils.isFromFind(this)){
			TextView tv = (TextView) addTextButtonInTitleRight(R.string.clientmanage_add_client);
			tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 1));
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_btn_icon_add, 0, 0, 0);
		}
		
		{
			TextView tv = mTextViewSearch;
			tv.setHint(R.string.search_client);
			// Not focusable in touch mode, so a tap reaches onClick and opens the search screen
			// instead of editing text.
			tv.setFocusableInTouchMode(false);
			tv.setOnClickListener(this);
		}
		
		WUtils.initBottomTabUI(this);
		
		// Client list requests go to GetRunner, which may answer from offline data; nearby
		// requests go straight to /clientele/selectnear.
		mEventManager.registerEventRunner(WQEventCode.HTTP_PhotoName, new GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_CompanyNearby, 
				new SimpleGetListRunner("/clientele/selectnear", Company.class));
		// On success of an add-client event, onEventRunEnd passes the new company to
		// selectCompany, which returns it to the caller.
		addAndManageEventListener(WQEventCode.HTTP_ClientManageAdd,true);
		
		if(WUtils.isMultiChoose(this)){
			WUtils.showView(this, R.id.viewChoose);
			WUtils.hideView(this, R.id.hlv);
			WUtils.hideView(this, R.id.lvChoose);
			
			findViewById(R.id.btnBack).setOnClickListener(this);
			findViewById(R.id.btnOK).setOnClickListener(this);
			
			// The adapters here were created in onCreateAdapter.
			mClientManageAdapter.setMultiSelectMode();
			mRecentSelectAdapter.setMultiSelectMode();
			// In multi-choice mode every company passed in starts selected, and the OK label shows
			// the count.
			Collection<Company> companies = buildSelectCompanys(result);
			addAllSelectItem(companies);
			updateOKBtn();
		}else{
			if(result != null){
				// In single-choice mode only the one id passed in is marked selected.
				addSelectItem(new Company(result.getId()));
			}
		
			findViewById(R.id.viewChoose).setVisibility(View.GONE);
		}
		mTabAdapter.initTab();
		
		if(WUtils.isOfflineMode(this)){
			// Offline mode skips the auth request and uses view type 3, which loads "my clients"
			// with no title menu.
			onGetAuthSuccess(3);
		}else{
			requestGetAuth();
		}
		
		if(!WUtils.isFromFind(this)){
			mTextViewTitle.setText(R.string.store_choose_client);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.all;
		attribute.mActivityLayoutId = R.layout.clientmanage_activity_select_company;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XLocationManager.cancelCurrentLocationListener();
	}

	/**
	 * Section order is the tab bar, then the client list, recent and nearby adapters. onTabChanged
	 * shows only one company section at a time through setIsShow.
	 */
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mTabAdapter = new TabAdapter(this));
		adapter.addSection(mClientManageAdapter = new CompanyAdapter());
		adapter.addSection(mRecentSelectAdapter = new CompanyAdapter());
		adapter.addSection(mCompanyNearbyAdapter = new CompanyNearbyAdapter());
		return adapter;
	}
	
	/**
	 * Also decides whether TabAdapter adds the nearby tab.
	 */
	protected boolean addNearbyClientBtn(){
		return !WUtils.isOfflineMode(this);
	}
	
	/**
	 * Uses result.object as the collection if it is one. If it is null, the comma-separated id is
	 * split, so id "7,9" gives two Company objects with ids "7" and "9". If the cast or the split
	 * throws, a non-empty id is split the same way. A null result, or a failure with an empty id,
	 * yields an immutable empty list.
	 */
	static Collection<Company> buildSelectCompanys(FindResult result){
		Collection<Company> companies;
		if(result != null){
			try{
				companies = (Collection<Company>) result.object;
				if(companies == null){
					String[] ids = result.getId().split(",");
					companies = new ArrayList<Company>();
					for(String id : ids){
						companies.add(new Company(id));
					}
				}
				return companies;
			}catch(Exception e){
				if(!TextUtils.isEmpty(result.getId())){
					String[] ids = result.getId().split(",");
					companies = new ArrayList<Company>();
					for(String id : ids){
						companies.add(new Company(id));
					}
					return companies;
				}
			}
		}
		companies = Collections.emptyList();
		return companies;
	}
	
	/**
	 * An int "view_type" extra skips the server round trip; -1 means the extra is absent.
	 * Otherwise the answer arrives in onEventRunEnd.
	 */
	protected void requestGetAuth(){
		int view_type = getIntent().getIntExtra("view_type", -1);
		if(view_type != -1){
			onGetAuthSuccess(view_type);
		}else{
			showXProgressDialog();
			pushEvent(WQEventCode.HTTP_GetAuth, 
					WUtils.getParentFunId(this));
		}
	}	
	
	/**
	 * View type 2 offers "my" and "subordinate" clients and defaults to "my". Types 1 and 4 add
	 * "all" and default to it. Type 3 has no menu and loads "my". Any other value leaves the list
	 * unloaded.
	 */
	protected void onGetAuthSuccess(int view_type){
		if(view_type == 0){
			finish();
		}
		
		switch(view_type){
		case 2:
			mTitleMenuHelper.create(this, mTextViewTitle, this);
			TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
			adapter.addItem(R.string.clientmanage_my_client);
			adapter.addItem(R.string.clientmanage_xiashu_client);
			adapter.setSelectItem(getString(R.string.clientmanage_my_client));
			mTitleMenuHelper.updateTitle(false);
			OnMenuSelected(getString(R.string.clientmanage_my_client));
		
			break;
		case 1:
		case 4:
			mTitleMenuHelper.create(this, mTextViewTitle, this);
			adapter = mTitleMenuHelper.getAdapter();
			adapter.addItem(R.string.all);
			adapter.addItem(R.string.clientmanage_my_client);
			adapter.addItem(R.string.clientmanage_xiashu_client);
			adapter.setSelectItem(getString(R.string.all));
			mTitleMenuHelper.updateTitle(false);
			OnMenuSelected(getString(R.string.all));
		
			break;
		case 3:
			OnMenuSelected(getString(R.string.clientmanage_my_client));
			break;
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_GetAuth){
			dismissXProgressDialog();
			if(event.isSuccess()){
				// Unboxed straight into an int, so the success result is expected to contain an
				// Integer.
				int view_type = event.findReturnParam(Integer.class);
				onGetAuthSuccess(view_type);
			}
		}else if(code == WQEventCode.HTTP_ClientManageAdd){
			if(event.isSuccess()){
				Company c = event.findReturnParam(Company.class);
				selectCompany(c);
			}
		}else{
			if(event.isSuccess() && event.findParam(HttpPageParam.class) == null){
				if(event.getEventCode() == WQEventCode.HTTP_PhotoName){
					mClientManageAdapter.replaceAll((List<Company>) event.findReturnParam(List.class));
					// Kept for the next load-more on tab 0.
					mClientManageParam = event.findReturnParam(HttpPageParam.class);
					
					JSONObject jsonObject = event.findReturnParam(JSONObject.class);
					// mAuth is replaced by a fresh Auth before parsing, so if parseAll fails the
					// error is only logged and mAuth holds whatever was parsed so far.
					if(jsonObject != null && jsonObject.has("auth")){
						try {
							JsonParseUtils.parseAll(jsonObject.getJSONObject("auth"), mAuth = new ClientManageActivity.Auth());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					checkNoResult();
				}else if(event.getEventCode() == WQEventCode.HTTP_CompanyNearby){
					mCompanyNearbyAdapter.replaceAll((List<Company>) event.findReturnParam(List.class));
					mCompanyNearbyParam = event.findReturnParam(HttpPageParam.class);
					checkNoResult();
				}
			}
		}
	}

	@Override
	public void onPullDownToRefresh() {
		int index = mTabAdapter.getCurrentTab();
		if(index == 0){
			pushEventRefresh(WQEventCode.HTTP_PhotoName, buildHttpValues(false));
		}else if(index == 1){
			post(new Runnable() {
				@Override
				public void run() {
					completeRefresh();
				}
			});
		}else{
			XLocationManager.requestGetLocation(this);
		}
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation aMapLocation,
			boolean bSuccess) {
		if(bSuccess){
			mLocationLat = aMapLocation.getLatitude();
			mLocationLng = aMapLocation.getLongitude();
			
			if(mTabAdapter.getCurrentTab() == 2){
				pushEventRefresh(WQEventCode.HTTP_CompanyNearby, buildHttpValues(true));
			}else{
				pushEvent(WQEventCode.HTTP_CompanyNearby, buildHttpValues(true));
			}
		}else{
			mToastManager.show(R.string.toast_locate_fail);
			if(mTabAdapter.getCurrentTab() == 2){
				completeRefresh();
			}
		}
		XLocationManager.cancelCurrentLocationListener();
	}

	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
		int index = mTabAdapter.getCurrentTab();
		if(index == 0){
			return mClientManageAdapter.getCount() <= 0;
		}else if(index == 1){
			return mRecentSelectAdapter.getCount() <= 0;
		}else{
			return mCompanyNearbyAdapter.getCount() <= 0;
		}
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		int index = mTabAdapter.getCurrentTab();
		if(index == 0){
			mPullToRefreshPlugin.setXHttpPagination(mClientManageParam);
			pushEventLoad(WQEventCode.HTTP_PhotoName, buildHttpValues(false));
		}else if(index == 2){
			mPullToRefreshPlugin.setXHttpPagination(mCompanyNearbyParam);
			pushEventLoad(WQEventCode.HTTP_CompanyNearby, buildHttpValues(true));
		}
	}
	
	/**
	 * Example: nearBy false, mType "2", fun_id "5", no "patrol" extra and not from find gives
	 * {type=2, fun_id=5}. fun_id "12" always adds data_type=1 and sets type=1, overriding mType,
	 * and in nearby requests it adds type alongside lat and lng. Otherwise data_type comes from
	 * the "patrol" extra if present, and is_look=1 marks a find-flow lookup.
	 */
	protected HashMap<String, String> buildHttpValues(boolean nearBy){
		HashMap<String, String> values = new HashMap<String, String>();
		if(nearBy){
			values.put("lat", String.valueOf(mLocationLat));
			values.put("lng", String.valueOf(mLocationLng));
		}else{
			values.put("type", mType);
		}
		String fun_id = WUtils.getParentFunId(this);
		values.put("fun_id", fun_id);
		if("12".equals(fun_id)){
			values.put("data_type", "1");
			values.put("type", "1");
		}else{
			PatrolParams params = (PatrolParams) getIntent().getSerializableExtra("patrol");
			if(params != null){
				values.put("data_type", String.valueOf(params.data_type));
			}
		}
		if(WUtils.isFromFind(this)){
			values.put("is_look", "1");
		}
		return values;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View view) {
		super.onTitleRightButtonClicked(view);
		ClientManageFillActivity.launch(this, mAuth);
	}
	
	protected static String getCompanyRecentTableName(){
		return "recentcompany";
	}
	
	/**
	 * Companies without a name are not recorded; others are saved to the recent table, passing 50
	 * to RecentUseHelper.save.
	 */
	public static void updateDB(Company company){
		if(!TextUtils.isEmpty(company.company)){
			RecentUseHelper.save(company, getCompanyRecentTableName(), 50);
		}
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		
		if(event.isSuccess()){
			if(event.getEventCode() == WQEventCode.HTTP_PhotoName){
				mClientManageAdapter.addAll(event.findReturnParam(List.class));
				mClientManageParam = event.findReturnParam(HttpPageParam.class);
			}else if(event.getEventCode() == WQEventCode.HTTP_CompanyNearby){
				mCompanyNearbyAdapter.addAll(event.findReturnParam(List.class));
				mCompanyNearbyParam = event.findReturnParam(HttpPageParam.class);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		
		// The toggle is applied in all three adapters. Single-choice then returns the company at
		// once; multi-choice only refreshes the OK count.
		if(item instanceof Company){
			Company company = (Company) item;
			toggleSelectItem(company);
			if(WUtils.isMultiChoose(this)){
				updateOKBtn();
			}else{
				selectCompany(company);
			}
		}
	}
	
	/**
	 * Recent use is recorded only outside the find flow. The full Company rides in result.object
	 * so the caller gets more than id and name.
	 */
	public void selectCompany(Company company){
		if(!WUtils.isFromFind(this)){
			updateDB(company);
		}
		FindResult result = new FindResult(company.getId(), company.company);
		result.object = company;
		finishWithResult(result);
	}
	
	/**
	 * Selection is mirrored in all three adapters so the checks stay the same when switching tabs;
	 * updateOKBtn and onClick read only mClientManageAdapter and rely on this.
	 */
	public void toggleSelectItem(Company item){
		mClientManageAdapter.toggleSelectItem(item);
		mRecentSelectAdapter.toggleSelectItem(item);
		mCompanyNearbyAdapter.toggleSelectItem(item);
	}
	
	public void addSelectItem(Company item){
		mClientManageAdapter.addSelectItem(item);
		mRecentSelectAdapter.addSelectItem(item);
		mCompanyNearbyAdapter.addSelectItem(item);
	}
	
	public void addAllSelectItem(Collection<Company> ones){
		mClientManageAdapter.addAllSelectItem(ones);
		mRecentSelectAdapter.addAllSelectItem(ones);
		mCompanyNearbyAdapter.addAllSelectItem(ones);
	}
	
	/**
	 * With three companies selected the label reads the R.string.ok text followed by "(3)".
	 */
	protected void updateOKBtn(){
		TextView tv = (TextView) findViewById(R.id.btnOK);
		tv.setText(new StringBuilder(getString(R.string.ok)).append("(")
				.append(mClientManageAdapter.getAllSelectItem().size()).append(")").toString());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pick from the search screen is added to the selection in multi-choice mode; a result
		// that is not a Company is only logged. In single-choice mode the result is passed
		// straight back to this screen's caller.
		if(requestCode == RequestCode_Company && resultCode == RESULT_OK){
			FindResult findResult = WUtils.getReturnFindResult(data);
			if(WUtils.isMultiChoose(this)){
				try{
					Company c = (Company) findResult.object;
					addSelectItem(c);
					updateOKBtn();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				finishWithResult(findResult);
			}
		}
	}
	
	/**
	 * Copies the caller's own extras back so it gets its input along with "result".
	 */
	private void finishWithResult(FindResult result){
		Intent data = new Intent();
		Bundle b = getIntent().getExtras();
		if(b != null){
			data.putExtras(b);
		}
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void OnMenuSelected(String item) {
		mTextViewTitle.setText(item);
		if(item.equals(getString(R.string.all))){
			mType = "1";
		}else if(item.equals(getString(R.string.clientmanage_xiashu_client))){
			mType = "3";
		}else{
			mType = "2";
		}
		int index = mTabAdapter.getCurrentTab();
		if(index == 0){
			startRefreshCancelPre();
		}else{
			pushEvent(WQEventCode.HTTP_PhotoName, buildHttpValues(false));
		}
	}

	@Override
	public void onClick(View v) {
		// OK with nothing selected does nothing. Otherwise each pick is recorded as recent use
		// outside the find flow and all picks are returned in one result.
		if(v.getId() == R.id.btnOK){
			Collection<Company> selects = mClientManageAdapter.getAllSelectItem();
			if(selects.size() > 0){
				if(!WUtils.isFromFind(this)){
					for(Company company : selects){
						updateDB(company);
					}
				}
				Intent intent = new Intent();
				intent.putExtra("result", buildMultiSelectFindResult(selects));
				setResult(RESULT_OK, intent);
				finish();
			}
		}else if(v.getId() == R.id.btnBack){
			onBackPressed();
		}else if(v.getId() == R.id.etSearch){
			// The search screen gets the same multi-choice flag, is told it is choosing, and
			// receives the caller's "data" extra if one was given.
			Bundle b = new Bundle();
			b.putBoolean("multichoose", WUtils.isMultiChoose(this));
			b.putBoolean("choose", true);
			Serializable data = getIntent().getSerializableExtra("data");
			if(data != null){
				b.putSerializable("data", data);
			}
			SystemUtils.launchActivityForResult(this, SearchCompanyActivity.class, b, RequestCode_Company);
		}
	}
	
	/**
	 * Example: ids "3" and "8" with names "A" and "B" give id "3,8" and name "A,B"; the substring
	 * drops the trailing comma. result.object is a new list of the selected companies.
	 */
	protected FindResult buildMultiSelectFindResult(Collection<Company> selects){
		if(selects == null || selects.isEmpty()){
			return null;
		}
		
		StringBuffer sbId = new StringBuffer();
		StringBuffer sbName = new StringBuffer();
		for(Company c : selects){
			sbId.append(c.getId()).append(",");
			sbName.append(c.company).append(",");
		}
		
		String ids = sbId.substring(0, sbId.length() - 1);
		String names = sbName.substring(0, sbName.length() - 1);
		FindResult result = new FindResult(ids, names);
		result.object = new ArrayList<Company>(selects);
		return result;
	}
	
	public static class CompanyAdapter extends HideableSetAdapter<Company>{
		
		/**
		 * Off unless setShowInfo(true) is called, in which case a contact line appears under the
		 * name.
		 */
		boolean mShowInfo;
		
		public CompanyAdapter setShowInfo(boolean bShowInfo){
			mShowInfo = bShowInfo;
			notifyDataSetChanged();
			return this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_list);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			Company company = (Company)getItem(position);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// For view_range "0", a "#" placeholder at index 0 is covered by an ImageSpan of the
			// lock icon. setBounds is needed or the drawable has no size to draw with.
			if("0".equals(company.view_range)){//仅自己可见
				ssb.append("#");
				Drawable d = parent.getContext().getResources().getDrawable(R.drawable.manage_icon_lock);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan is = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);
				ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			ssb.append(company.company);
			vh.mTextViewCompany.setText(ssb);
			
			if(mShowInfo){
				// The line reads "name-position  phone", and the position and phone parts are
				// dropped when empty; with no contact name the line is hidden.
				if(TextUtils.isEmpty(company.contact_name)){
					vh.mTextViewInfo.setVisibility(View.GONE);
				}else{
					vh.mTextViewInfo.setVisibility(View.VISIBLE);
					
					StringBuffer sb = new StringBuffer();
					sb.append(company.contact_name);
					if(!TextUtils.isEmpty(company.contact_position)){
						sb.append("-").append(company.contact_position);
					}
					if(!TextUtils.isEmpty(company.contact_phone)){
						sb.append("  ").append(company.contact_phone);
					}
					vh.mTextViewInfo.setText(sb);
				}
			}else{
				vh.mTextViewInfo.setVisibility(View.GONE);
			}
			
			// In single mode the check mark shows only on the selected row, using INVISIBLE so the
			// row layout keeps its width.
			vh.mImageViewCheck.setSelected(isSelected(company));
			if(mSingleMode){
				if(isSelected(company)){
					vh.mImageViewCheck.setVisibility(View.VISIBLE);
				}else{
					vh.mImageViewCheck.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}
	
	public static class CompanyNearbyAdapter extends HideableSetAdapter<Company>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderNearby vh = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_nearby);
				vh = new ViewHolderNearby();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolderNearby) convertView.getTag();
			}
			Company company = (Company)getItem(position);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			if("0".equals(company.view_range)){//仅自己可见
				ssb.append("#");
				Drawable d = parent.getContext().getResources().getDrawable(R.drawable.manage_icon_lock);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan is = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);
				ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			ssb.append(company.company);
			vh.mTextViewCompany.setText(ssb);
			
			// Example: 350 shows as metres; 1530 becomes 1.53, which "0.#" formats as "1.5", and
			// 2000 becomes "2".
			if(company.distance < 1000){
				vh.mTextViewDistance.setText(parent.getContext().getString(
						R.string.clientmanage_within_metre,company.distance));
				
			}else{
				vh.mTextViewDistance.setText(parent.getContext().getString(
						R.string.clientmanage_within_kilometre,
						new DecimalFormat("0.#").format(company.distance / 1000.0)));
			}
			
			if(mSingleMode){
				if(isSelected(company)){
					vh.mImageViewCheck.setVisibility(View.VISIBLE);
				}else{
					vh.mImageViewCheck.setVisibility(View.INVISIBLE);
				}
			}else{
				if(isSelected(company)){
					vh.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
				}else{
					vh.mImageViewCheck.setImageResource(R.drawable.gen_icon_check);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Fields are bound by FinalActivity.initInjectedView from the row layout ids.
	 */
	private static class ViewHolder{
		@ViewInject(id=R.id.tvName)
		TextView mTextViewCompany;
		@ViewInject(id=R.id.tvInfo)
		TextView mTextViewInfo;
		@ViewInject(id=R.id.ivCheck)
		ImageView mImageViewCheck;
	}
	
	private static class ViewHolderNearby{
		@ViewInject(id=R.id.tvName)
		TextView mTextViewCompany;
		@ViewInject(id=R.id.ivCheck)
		ImageView mImageViewCheck;
		@ViewInject(id=R.id.tvDistance)
		TextView mTextViewDistance;
	} 
	
	/**
	 * Tab 0 is the client list and tab 1 the recent picks; tab 2, nearby, exists only when
	 * addNearbyClientBtn is true. mLoaded marks a tab index with 1 once it has been shown.
	 */
	private class TabAdapter extends TabBaseAdapter{

		private SparseIntArray mLoaded = new SparseIntArray();
		
		public TabAdapter(Context context) {
			super(context);
			
			addTab(context, R.layout.storeplan_tab_textview);
			addTab(context, R.layout.storeplan_tab_textview);
			setText(0, R.string.photo_name_list);
			setText(1, R.string.clientmanage_recentselect);
			
			TextView tv = (TextView) getTabView(1);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
			TextView stickyTv = (TextView) getStickyTabView(1);
			stickyTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
			
			if(addNearbyClientBtn()){
				addTab(context, R.layout.storeplan_tab_textview);
				setText(2, R.string.clientmanage_company_nearby);
				TextView tabTv = (TextView) getTabView(2);
				tabTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
				TextView stickyTabTv = (TextView) getStickyTabView(2);
				stickyTabTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
			}
			
			setBackground(com.garbenor.library.R.drawable.gen_list_withe);
		}
		
		@Override
		protected void onTabChanged(int tabIndex) {
			super.onTabChanged(tabIndex);
			
			if(tabIndex == 0){
				mClientManageAdapter.setIsShow(true);
				mRecentSelectAdapter.setIsShow(false);
				mCompanyNearbyAdapter.setIsShow(false);
				mPullToRefreshPlugin.getEndlessAdapter().
					setHasMore(mClientManageParam == null ? false : mClientManageParam.hasMore());
				setNoResultTextId(R.string.no_result_company);
				if(mLoaded.get(tabIndex) == 0){
					getEndlessAdapter().hideBottomView();
					mLoaded.put(tabIndex, 1);
				}else{
					checkNoResult();
				}
			}else if(tabIndex == 1){
				mClientManageAdapter.setIsShow(false);
				mRecentSelectAdapter.setIsShow(true);
				mCompanyNearbyAdapter.setIsShow(false);
				mPullToRefreshPlugin.getEndlessAdapter().setHasMore(false);
				setNoResultTextId(R.string.no_result_company_recent_select);
				if(mLoaded.get(tabIndex) == 0){
					mLoaded.put(tabIndex, 1);
					List<Company> companies = RecentUseHelper.readAll(getCompanyRecentTableName());
					mRecentSelectAdapter.addAll(companies);
				}
				checkNoResult();
				completeRefresh();
			}else{
				mClientManageAdapter.setIsShow(false);
				mRecentSelectAdapter.setIsShow(false);
				mCompanyNearbyAdapter.setIsShow(true);
				mPullToRefreshPlugin.getEndlessAdapter().
					setHasMore(mCompanyNearbyParam == null ? false : mCompanyNearbyParam.hasMore());
				setNoResultTextId(R.string.no_result_company_nearby);
				if(mLoaded.get(tabIndex) == 0){
					getEndlessAdapter().hideBottomView();
					mLoaded.put(tabIndex, 1);
					startRefreshCancelPre();
				}else{
					checkNoResult();
				}
			}
		}
	}
	
	private static class GetRunner extends SimpleGetListRunner{

		public GetRunner() {
			super("/clientele/clilist", Company.class);
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Offline requests are answered from OfflineManager's stored companies with a null
			// second argument and marked successful without any HTTP call; other requests run the
			// normal GET on /clientele/clilist.
			if(OfflineManager.getInstance().isOfflineRequest(event)) {
				List<Company> datas = OfflineManager.getInstance().readDatas(Company.class, null);
				event.addReturnParam(datas);
				event.setSuccess(true);
			}else{
				super.onEventRun(event);
			}
		}
	}
}
