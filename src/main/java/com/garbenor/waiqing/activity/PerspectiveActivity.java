/*
 * A base list screen for one function's records, filtered by a look range and by find conditions,
 * with optional draft rows and an offline-upload mode. The find converter turns the chosen
 * conditions into HTTP parameter values, and buildHttpValues copies them and lets plugins add
 * their own. A change of conditions updates the converter first, then the look type, the add and
 * draft adapters, the refresh and the summary text. In offline mode the rows come from the offline
 * manager on a worker thread and are kept current by upload events; drafts are also read off the
 * main thread and updated by draft events. Nested adapters draw the add row, the summary row and
 * items with draft tags and upload-status icons, and nested providers map find results to HTTP
 * values.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FindConverter;
import com.garbenor.waiqing.function.FindResultToHttpValueProvider;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.TabButtonActivityPluginListener;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.offline.OfflineUploadData;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;

/**
 * E is the item type; the click, modify and offline paths cast items to IDObject and Serializable,
 * so items reaching them must implement both.
 */
public abstract class PerspectiveActivity<E> extends SimplePullToRefreshActivity<E>
	implements ConditionChangeable,View.OnClickListener{
	
	/**
	 * Look type codes compared with mLookType; offline mode forces LookType_My, and with it
	 * buildFindSummary drops the chosen-people text and isShowUserName hides user names.
	 */
	public final static String LookType_My = "1";
	public final static String LookType_SubOrdinate = "2";
	public final static String LookType_All = "3";
	public final static String LookType_SubAndMy = "4";
	
	/**
	 * Starts as the launching intent's action, is replaced by the converter's look type after
	 * every condition change, and is handed to child activities in startActivityForResult.
	 */
	protected String mLookType;
	
	protected HideableAdapter mAddAdapter;
	protected PerspectiveSetAdapter<E> mPerspectiveSetAdapter;
	/**
	 * Stays null unless a subclass sets it; the draft paths check for null first, and loadDraft is
	 * only reached from onPostCreate after such a check.
	 */
	protected PerspectiveSetAdapter mDraftAdapter;
	protected FindSummaryAdapter mFindSummaryAdapter;
	protected TabButtonAdapter mTabButtonAdapter;
	
	protected FindConverter mFindConverter;
	
	/**
	 * When true, onFindConditionChanged builds a summary and shows or hides the summary row by
	 * whether it is empty.
	 */
	protected boolean mIsShowFindSummary;
	
	protected boolean mIsOfflineMode;
	/**
	 * Created only in offline mode and keyed by item id; getOfflineUploadData reads it to draw
	 * each row's upload status, and upload events update it.
	 */
	protected HashMap<String, OfflineUploadData> mOfflineUploadDatas;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		// Offline mode overrides the intent's look type with LookType_My.
		mLookType = getIntent().getAction();
		mIsOfflineMode = getIntent().getBooleanExtra("offline", false);
		if(mIsOfflineMode){
			mLookType = LookType_My;
		}
		
		// The converter comes from the current function's configuration for this look type and
		// must exist before any find-condition or HTTP-value call below.
		FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
		mFindConverter = fc.createFindConverter(mLookType);
		
		// Null when getAddAdapterTextId returns 0.
		mAddAdapter = onCreateAddAdapter();
		
		super.onCreate(savedInstanceState);
		
		// Lets draft rows count as content when a refresh returns nothing; see
		// DraftEventResultEmptyChecker.
		mPullToRefreshPlugin.setEventResultEmptyChecker(new DraftEventResultEmptyChecker());
		updateAddAdapter();
		// Without a title bar the refresh view's top margin is set to zero.
		if(!mBaseAttribute.mHasTitle){
			WUtils.setViewMarginTop(getRefreshView(), 0);
		}
		
		updateDraftAdapter();
		
		// The base list adapter is kept typed only when it is a PerspectiveSetAdapter; both it and
		// the draft adapter get this activity so rows can read the look type, offline flag and
		// draft identity.
		if(mSetAdapter instanceof PerspectiveSetAdapter){
			mPerspectiveSetAdapter = (PerspectiveSetAdapter)mSetAdapter;
		}
		if(mPerspectiveSetAdapter != null){
			mPerspectiveSetAdapter.setActivity(this);
		}
		if(mDraftAdapter != null){
			mDraftAdapter.setActivity(this);
		}
		
		onInitTabButton();
		
		// Offline mode lists data read through the offline manager instead of server results, so
		// pull-to-refresh is turned off and the three upload events keep the list in step.
		if(mIsOfflineMode){
			disableRefresh();
			mOfflineUploadDatas = new HashMap<String, OfflineUploadData>();
			addAndManageEventListener(WQEventCode.Notify_OfflineUploadDataRemoved);
			addAndManageEventListener(WQEventCode.Notify_OfflineUploadDataUpdated);
			addAndManageEventListener(WQEventCode.Notify_OfflineUploadDataStatusChanged);
			loadOfflineUploadDatas();
		}else{
			// May be null when no title view is found; see onBuildNoResultText.
			String noResultText = onBuildNoResultText();
			setNoResultText(noResultText);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Offline mode picks a different layout from the plain pull-to-refresh one.
		if(mIsOfflineMode){
			ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		}else{
			ba.mActivityLayoutId = R.layout.pulltorefresh;
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Drafts are wired only when a draft adapter exists and no
		// OnDraftPerspectiveActivityPlugin refuses; one false answer is enough, though every
		// plugin is still asked.
		if(mDraftAdapter != null){
			boolean bUse = true;
			for(OnDraftPerspectiveActivityPlugin ap : getPlugins(OnDraftPerspectiveActivityPlugin.class)){
				if(ap.onCheckUseDraft() == false){
					bUse = false;
				}
			}
			if(bUse){
				mDraftAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
				// Draft add and delete events are listened for only here, so without drafts they
				// are ignored.
				addAndManageEventListener(WQEventCode.Notify_AddDraft);
				addAndManageEventListener(WQEventCode.Notify_DeleteDraft);
				loadDraft();
			}
		}
	}
	
	/**
	 * Reads drafts on a new thread, since onLoadDraft goes to the database, then adds them on the
	 * main thread through the application's main handler so the adapter is only changed on the UI
	 * thread.
	 */
	protected final void loadDraft(){
		new Thread(){
			public void run() {
				final Collection<PhotoDraftProtocol> drafts = onLoadDraft();
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public void run() {
						mDraftAdapter.addAll(drafts);
					}
				});
			};
		}.start();
	}
	
	/**
	 * Returns every stored draft of the function's draft class through XDB, ordered by id, or an
	 * empty set when the function has no draft class.
	 */
	protected Collection<PhotoDraftProtocol> onLoadDraft(){
		Class<PhotoDraftProtocol> draftClass = (Class<PhotoDraftProtocol>) FunReflectManager.getDraftClass(this);
		if(draftClass != null){
			return XDB.getInstance().readAllOrderById(draftClass, true, true);
		}else{
			return Collections.emptySet();
		}
	}
	
	/**
	 * Each activity started for a result carries the current look type as a continue-transfer
	 * value named look_type.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ActivityValueTransfer.addContinueTransValue(this, "look_type", mLookType);
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Builds the empty-list text from the no-result prefix and a title: inside a
	 * PerspectiveTabActivity the tab parent's screen title, otherwise this activity's own title.
	 * It returns null when the chosen title is missing; a tab parent without a title does not fall
	 * back to the own title.
	 */
	protected String onBuildNoResultText(){
		Activity parent = getParent();
		if(parent != null){
			if(parent instanceof PerspectiveTabActivity){
				BaseScreen bs = ((PerspectiveTabActivity)parent).getBaseScreen();
				if(bs != null && bs.getTextViewTitle() != null){
					return getString(R.string.no_result_prefix) + bs.getTextViewTitle().getText();
				}
			}else{
				if(mTextViewTitle != null){
					return getString(R.string.no_result_prefix) + mTextViewTitle.getText();
				}
			}
		}else{
			if(mTextViewTitle != null){
				return getString(R.string.no_result_prefix) + mTextViewTitle.getText();
			}
		}
		
		return null;
	}
	
	/**
	 * Reports a result empty only when the base check says so and the draft list has no rows; with
	 * no draft adapter it defers fully to the base check.
	 */
	private class DraftEventResultEmptyChecker extends PullToRefreshPlugin.DefaultEventResultEmptyChecker{

		@Override
		public boolean onCheckEventResultEmpty(Event e) {
			return mDraftAdapter == null ? super.onCheckEventResultEmpty(e) : 
				(mDraftAdapter.getCount() <= 0 && super.onCheckEventResultEmpty(e));
		}
	}
	
	/**
	 * Shows a progress dialog, builds the HTTP values on the calling thread before the worker
	 * starts, reads the data on the worker and hands it back on the main thread, where the dialog
	 * is dismissed.
	 */
	protected final void loadOfflineUploadDatas(){
		showXProgressDialog();
		final HashMap<String, String> params = buildHttpValues();
		new Thread(){
			public void run() {
				try{
					final List<? extends E> datas = readOfflineUploadDatas(params);
					XApplication.getMainThreadHandler().post(new Runnable() {
						
						@Override
						public void run() {
							dismissXProgressDialog();
							onOfflineUploadDataLoaded(datas);
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Shows or hides the no-result view by whether any data arrived, replaces every row, and
	 * updates the all-upload tab button.
	 */
	protected void onOfflineUploadDataLoaded(
			List<? extends E> datas){
		if(datas != null && datas.size() > 0){
			hideNoResultView();
		}else{
			showNoResultView();
		}
		mSetAdapter.replaceAll(datas);
		onOfflineUploadDataChanged();
	}
	
	/**
	 * The list counts as empty only when both the base adapter and the draft adapter have no rows.
	 */
	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
		return mDraftAdapter == null ? super.onCheckAdapterEmpty(prp) : 
			(super.onCheckAdapterEmpty(prp) && mDraftAdapter.getCount() <= 0);
	}
	
	/**
	 * The tab strip is optional: when the layout has no R.id.hlv view, mTabButtonAdapter stays
	 * null. Its child clicks go through TabButtonActivityPluginListener.
	 */
	protected void onInitTabButton(){
		View view = findViewById(R.id.hlv);
        if(view != null){
        	HListView hlv = (HListView)view;
        	mTabButtonAdapter = new TabButtonAdapter(this);
        	TabButtonAdapter tba = mTabButtonAdapter;
        	tba.addBackItem();
        	tba.setOnChildViewClickListener(new TabButtonActivityPluginListener(this));
        	hlv.setAdapter(tba);
        }
	}
	
	public TabButtonAdapter getTabButtonAdapter(){
		return mTabButtonAdapter;
	}
	
	protected String getFunctionName(){
		return FunUtils.getFunName(this);
	}
	
	/**
	 * The map passed here is the same one getOfflineUploadData looks items up in.
	 */
	protected List<? extends E> readOfflineUploadDatas(HashMap<String, String> params){
		return OfflineManager.getInstance().readUploadDatas(getParentFunId(),
				getFillActivityDataClass(), params, mOfflineUploadDatas);
	}
	
	/**
	 * Looks the item up by its id; null outside offline mode or when no upload data is held for
	 * that id.
	 */
	protected OfflineUploadData getOfflineUploadData(E item){
		return mOfflineUploadDatas == null ? null : mOfflineUploadDatas.get(((IDObject)item).getId());
	}
	
	protected void deleteOfflineUploadData(E item){
		OfflineManager.getInstance().deleteUploadData(getParentFunId(),
				((IDObject)item).getId(), this);
	}
	
	/**
	 * Defaults to the activity's generic item class; offline reads and the upload-to-item
	 * conversion both use it.
	 */
	protected Class<? extends E> getFillActivityDataClass(){
		return getGenericClass();
	}
	
	public final String getParentFunId(){
		return WUtils.getParentFunId(this);
	}
	
	/**
	 * Both overloads tie a filter group, given as a string resource or a name, to a provider that
	 * writes its HTTP values into the converter.
	 */
	protected final void registerFindGroupIdToHttpConvertProvider(int filterNameResId,FindResultToHttpValueProvider provider){
		mFindConverter.registerFindGroupIdToHttpConvertProvider(filterNameResId, provider);
	}
	
	protected final void registerFindGroupIdToHttpConvertProvider(String filterName,FindResultToHttpValueProvider provider){
		mFindConverter.registerFindGroupIdToHttpConvertProvider(filterName, provider);
	}
	
	public void putHttpNameValues(String name,String value){
		mFindConverter.putHttpNameValues(name, value);
	}
	
	public void putAllHttpNameValues(HashMap<String, String> map){
		mFindConverter.putAllHttpNameValues(map);
	}
	
	protected String getHttpValue(String httpParam){
		return mFindConverter.getHttpValue(httpParam);
	}
	
	/**
	 * These readers return the keys written by TimeFindResultToHttpValueProvider under its default
	 * names and by PeopleFindResultToHttpValueProvider.
	 */
	protected String getStartTimeValue(){
		return getHttpValue("time_start");
	}
	
	protected String getEndTimeValue(){
		return getHttpValue("time_end");
	}
	
	protected String getUidValue(){
		return getHttpValue("uid");
	}
	
	/**
	 * Returning 0 means no add row is created.
	 */
	protected abstract int getAddAdapterTextId();
	
	/**
	 * The add row's fill button sends its clicks to this activity's onClick.
	 */
	protected HideableAdapter onCreateAddAdapter(){
		AddAdapter add = null;
		if(getAddAdapterTextId() != 0){
			add = new AddAdapter(this, getAddAdapterTextId());
			add.mConvertView.findViewById(R.id.btnFill).setOnClickListener(this);
		}
		
		return add;
	}
	
	/**
	 * Wraps the base list in a SectionAdapter so the summary row comes before the items, after any
	 * sections a subclass adds in onPreAddFindSummaryAdapter. The summary starts hidden and is
	 * shown only by onFindConditionChanged.
	 */
	@Override
	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter wrapped) {
		SectionAdapter sa = new SectionAdapter();
		mFindSummaryAdapter = onCreateFindSummaryAdapter();
		if(mIsShowFindSummary){
			mFindSummaryAdapter.setIsShow(false);
		}else{
			mFindSummaryAdapter.setIsShow(false);
		}
		onPreAddFindSummaryAdapter(sa);
		sa.addSection(mFindSummaryAdapter);
		sa.addSection((BaseAdapter) wrapped);
		wrapped = sa;
		return super.onCreateEndlessAdapter(wrapped);
	}
	
	protected void onPreAddFindSummaryAdapter(SectionAdapter sectionAdapter){}
	
	protected FindSummaryAdapter onCreateFindSummaryAdapter(){
		return new FindSummaryAdapter(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnFill){
			onAddViewClicked();
		}
		
	}
	
	protected void onAddViewClicked(){
		launchFillActivityClass();
	}
	
	/**
	 * Does nothing when the function has no fill activity; subclasses add extras through
	 * onInitLaunchFillActivityBundle.
	 */
	protected final void launchFillActivityClass(){
		Class<?> clazz = getFillActivityClass();
		if(clazz != null){
			Bundle b = new Bundle();
			onInitLaunchFillActivityBundle(b);
			
			SystemUtils.launchActivity(this, clazz, b);
		}
	}
	
	protected void onInitLaunchFillActivityBundle(Bundle b){
	}
	
	/**
	 * Draft rows open the fill activity with the draft. Other rows open the detail screen online,
	 * or in offline mode open the fill activity for editing unless that item is uploading.
	 * Exceptions from the casts or launches are printed, not thrown.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		try{
			if(item instanceof PhotoDraftProtocol){
				onDraftItemClick((PhotoDraftProtocol)item);
			}else{
				@SuppressWarnings("unchecked")
				E e = (E)item;
				if(mIsOfflineMode){
					String itemId = ((IDObject)item).getId();
					if(!OfflineManager.getInstance().isDataUploading(getParentFunId(), itemId)){
							onLaunchOfflineModifyActivity(e);
					}
				}else{
					onItemClick(e);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes like an item click, except that online it opens the fill activity with the item as
	 * data instead of the detail screen.
	 */
	public void requestModifyItem(E item){
		if(item instanceof PhotoDraftProtocol){
			onDraftItemClick((PhotoDraftProtocol)item);
		}else{
			E e = item;
			if(mIsOfflineMode){
				String itemId = ((IDObject)item).getId();
				if(!OfflineManager.getInstance().isDataUploading(getParentFunId(), itemId)){
					onLaunchOfflineModifyActivity(e);
				}
			}else{
				Intent i = new Intent(this,getFillActivityClass());
				i.putExtra("data", (Serializable)item);
				startActivity(i);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void onLaunchOfflineModifyActivity(E item){
		String itemId = ((IDObject)item).getId();
		if(!OfflineManager.getInstance().isDataUploading(getParentFunId(), itemId)){
			Class<?> clazz = getFillActivityClass();
			if(clazz != null){
				Bundle b = new Bundle();
				b.putSerializable("data", (Serializable)item);
				onInitLaunchFillActivityBundle(b);
				SystemUtils.launchActivity(this, clazz, b);
			}
		}
	}
	
	protected Class<?> getFillActivityClass(){
		return FunReflectManager.getFillActivityClass(this);
	}	
	
	protected Class<?> getDetailActivityClass(){
		return FunReflectManager.getDetailActivityClass(this);
	}
	
	/**
	 * The draft travels under the extra draft, while edited and viewed items use data.
	 */
	protected void onDraftItemClick(PhotoDraftProtocol draft){
		Class<?> clazz = getFillActivityClass();
		if(clazz != null){
			Intent i = new Intent(this, clazz);
			i.putExtra("draft", (Serializable)draft);
			startActivity(i);
		}
	}
	
	protected void onItemClick(E item){
		launchDetailActivity(item);
	}
	
	protected void launchDetailActivity(E item){
		Class<?> clazz = getDetailActivityClass();
		if(clazz != null){
			Intent i = new Intent(this,clazz);
			i.putExtra("data", (Serializable)item);
			startActivity(i);
		}
	}
	
	protected void onMapConditionChanged(HashMap<String, FindResult> mapFindResult){}
	
	/**
	 * Copies the converter's values, so plugins can add or change parameters without touching the
	 * converter's own map.
	 */
	protected HashMap<String,String> buildHttpValues(){
		HashMap<String,String> values = new HashMap<String, String>(mFindConverter.getHttpValues());
		for(HttpParamActivityPlugin ap : getPlugins(HttpParamActivityPlugin.class)){
			ap.onAddHttpParam(values);
		}
		return values;
	}
	
	/**
	 * Offline events keep mOfflineUploadDatas and the rows in step; draft events insert or remove
	 * draft rows. A status change only stores the new data and redraws, because each row's status
	 * icon is read from the map while its view is built.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// These three codes are listened for only in offline mode, where mOfflineUploadDatas
		// exists.
		if(code == WQEventCode.Notify_OfflineUploadDataUpdated){
			OfflineUploadData data = event.findParam(OfflineUploadData.class);
			onOfflineUploadDataUpdated(data);
		}else if(code == WQEventCode.Notify_OfflineUploadDataRemoved){
			onOfflineUploadDateDeleted(event.findParam(String.class));
		}else if(code == WQEventCode.Notify_OfflineUploadDataStatusChanged){
			OfflineUploadData data = event.findParam(OfflineUploadData.class);
			if(data != null){
				mOfflineUploadDatas.put(data.getId(), data);
			}
			mSetAdapter.notifyDataSetChanged();
		}else if(code == WQEventCode.Notify_AddDraft){
			if(mDraftAdapter != null){
				Object param = event.getParamAtIndex(0);
				if(checkDraftType(param)){
					mDraftAdapter.updateOrInsertItem(0, param);
				}
			}
		}else if(code == WQEventCode.Notify_DeleteDraft){
			if(mDraftAdapter != null){
				Object param = event.getParamAtIndex(0);
				if(checkDraftType(param)){
					mDraftAdapter.removeItem(param);
				}
			}
		}
	}
	
	/**
	 * Subclasses can narrow which draft params are accepted; the default accepts any non-null
	 * param, since the generic cast is not checked at run time.
	 */
	protected boolean checkDraftType(Object draft){
		@SuppressWarnings("unchecked")
		E item = (E)draft;
		
		return item != null;
	}
	
	@SuppressWarnings("unchecked")
	protected void onOfflineUploadDataUpdated(OfflineUploadData data){
		mOfflineUploadDatas.put(data.getId(), data);
		E item = (E)OfflineManager.getInstance().uploadDataToItem(getParentFunId(),
				data, getFillActivityDataClass());
		if(item != null){
			hideNoResultView();
			mSetAdapter.updateOrInsertItem(0, item);
			onOfflineUploadDataChanged();
		}
	}
	
	/**
	 * Shows the no-result view once the last row is gone.
	 */
	protected void onOfflineUploadDateDeleted(String id){
		mSetAdapter.removeItemById(id);
		if(mSetAdapter.getCount() <= 0){
			showNoResultView();
		}
		onOfflineUploadDataChanged();
	}
	
	/**
	 * The all-upload tab button is enabled only while rows exist.
	 */
	protected void onOfflineUploadDataChanged(){
		mTabButtonAdapter.setEnableItem(R.string.all_upload, mSetAdapter.getCount() > 0);
	}
	
	@Override
	public void onFindConditionChanged(List<FindResult> results, HashMap<String, FindResult> mapFindResult) {
		mFindConverter.findResultToHttpValues(mapFindResult);
		mLookType = mFindConverter.getLookType();
		onMapConditionChanged(mapFindResult);
		updateAddAdapter();
		updateDraftAdapter();
		if(isRefreshing()){
			cancelRefresh();
		}
		startRefresh();
		
		if(mIsShowFindSummary){
			String summary = buildFindSummary(results, mapFindResult);
			if(TextUtils.isEmpty(summary)){
				mFindSummaryAdapter.setIsShow(false);
			}else{
				mFindSummaryAdapter.setIsShow(true);
				mFindSummaryAdapter.setSummary(summary);
			}
		}
	}
	
	/**
	 * Joins the conditions' texts with commas. Example, with look range text R whose object is
	 * TRUE, then people A,B,C, then time T: R gives R, and leaves showLookType false; the people
	 * result sets it true and replaces R, with A plus the count text and a comma; T is appended;
	 * the trailing comma is cut, giving A plus count, then T. With only the look range on its
	 * first option, the result is empty.
	 */
	protected String buildFindSummary(List<FindResult> results, HashMap<String, FindResult> mapResults){
		StringBuffer sb = new StringBuffer();
		int lookTypeSummaryPos = -1;
		int lookTypeSummaryLength = 0;
		FindResult frLookType = mapResults.get(getString(R.string.look_range));
		boolean showLookType = false;
		for(FindResult r : results){
			if(r == frLookType){
				lookTypeSummaryPos = sb.length();
			}
			if(!TextUtils.isEmpty(r.showString)){
				boolean bHandle = false;
				if(r == frLookType){
					lookTypeSummaryLength = r.showString.length();
					Boolean firstItem = (Boolean)r.object;
					if(!showLookType){
						if(firstItem == null){
							showLookType = false;
						}else{
							if(firstItem){
								showLookType = false;
							}else{
								showLookType = true;
							}
						}
					}
				}else{
					showLookType = true;
					if(isChoosePeopleFindResult(r)){
						if(LookType_My.equals(mLookType)){
							bHandle = true;
						}else{
							// Names are comma separated; more than one name shows the first name
							// plus a formatted count, so A,B,C becomes A followed by the count
							// text for 3.
							String[] temp = r.showString.split(",");
							if(temp != null && temp.length > 0){
								String peopleShow;
								if(temp.length > 1){
									peopleShow = temp[0] + getString(R.string.find_summary_people_show, temp.length);
								}else{
									peopleShow = temp[0];
								}
								// the chosen people take the place of the look range text
								if(lookTypeSummaryPos == -1){
									sb.append(peopleShow).append(",");
								}else{
									// The replaced span is the look range text plus its comma;
									// when that text was empty, nothing is removed and the people
									// text is inserted at its position. If the look range comes
									// after the people result, the position is still -1 and the
									// people text is appended instead.
									sb.replace(lookTypeSummaryPos,
											lookTypeSummaryPos + (lookTypeSummaryLength == 0 ? 0 : (lookTypeSummaryLength + 1)),
											peopleShow + ",");
								}
								bHandle = true;
							}
						}
					}
				}
				
				if(!bHandle){
					// Newlines inside a condition's text become ~ so each condition stays a single
					// segment.
					sb.append(r.showString.replace("\n", "~")).append(",");
				}
			}
		}
		// showLookType stays false when no condition but the look range has text and that look
		// range is on its first option or has no marker; the caller then hides the row.
		if(!showLookType){
			sb = new StringBuffer();
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}
	
	/**
	 * A result counts as a people choice when its object is a non-empty list whose first element
	 * is a BaseUser.
	 */
	private boolean isChoosePeopleFindResult(FindResult r){
		if(r.object instanceof List){
			List l = (List)r.object;
			if(l.size() > 0 && l.get(0) instanceof BaseUser){
				return true;
			}
		}
		return false;
	}
	
	protected void updateAddAdapter(){
	}
	
	/**
	 * Drafts show only when no condition other than the look range has text, and then only when
	 * WUtils.lookTypeContainMine accepts the look type; a time filter with text, for example,
	 * hides them.
	 */
	protected void updateDraftAdapter(){
		if(mDraftAdapter != null){
			boolean bShow = true;
			HashMap<String, FindResult> mapFindResults = mFindConverter.getCurrentFindResults();
			if(mapFindResults != null){
				for(Map.Entry<String, FindResult> e : mapFindResults.entrySet()){
					if(!e.getKey().equals(getString(R.string.look_range))){
						FindResult r = e.getValue();
						if(r != null){
							if(!TextUtils.isEmpty(r.showString)){
								bShow = false;
								break;
							}
						}
					}
				}
			}
			if(bShow){
				mDraftAdapter.setIsShow(WUtils.lookTypeContainMine(mLookType));
			}else{
				mDraftAdapter.setIsShow(false);
			}
		}
	}
	/**
	 * Add events are applied only when WUtils.lookTypeContainMine accepts the current look type;
	 * subclasses can override handleTriggerAddEvent to change how an accepted event is applied.
	 */
	@Override
	protected void onTriggerAddEvent(Event event) {
		if(checkTriggerAdd()){
			handleTriggerAddEvent(event);
		}
	}
	
	protected void handleTriggerAddEvent(Event event){
		super.onTriggerAddEvent(event);
	}
	
	protected boolean checkTriggerAdd(){
		return WUtils.lookTypeContainMine(mLookType);
	}
	
	/**
	 * Maps the default option's id to an empty value and any other id to itself, under the given
	 * parameter name.
	 */
	public static class DefaultIdToEmptyFindResultToHttpValueProvider extends SimpleFindResultToHttpValueProvider{

		protected String mDefaultId;
		
		public DefaultIdToEmptyFindResultToHttpValueProvider(String defaultId, String httpParamName) {
			super(httpParamName);
			mDefaultId = defaultId;
		}

		@Override
		public void findResultToHttpValue(String groupId,
				FindResult result, String lookType,HashMap<String, String> mapValues) {
			if(mDefaultId.equals(result.getId())){
				mapValues.put(mHttpParamName, "");
			}else{
				mapValues.put(mHttpParamName, result.getId());
			}
		}
	}
	
	/**
	 * Writes the chosen result's id unchanged under the given parameter name.
	 */
	public static class SimpleFindResultToHttpValueProvider implements FindResultToHttpValueProvider{

		protected String mHttpParamName;
		
		public SimpleFindResultToHttpValueProvider(String httpParamName){
			mHttpParamName = httpParamName;
		}
		
		@Override
		public void findResultToHttpValue(String groupId,
				FindResult result, String lookType,HashMap<String, String> mapValues) {
			mapValues.put(mHttpParamName, result.getId());
		}
	}
	
	/**
	 * The peopleall id becomes an empty uid before WUtils adjusts it for the look type; the value
	 * always goes under uid.
	 */
	public static class PeopleFindResultToHttpValueProvider implements FindResultToHttpValueProvider{

		@Override
		public void findResultToHttpValue(String groupId,
				FindResult result, String lookType,
				HashMap<String, String> mapValues) {
			String uid;
			if("peopleall".equals(result.getId())){
				uid = "";
			}else{
				uid = result.getId();
			}
			uid = WUtils.handleLookTypeUidHttpParam(uid,lookType);
			mapValues.put("uid", uid);
		}
		
	}
	
	/**
	 * timeall clears both time parameters. Otherwise both are written only when at least one bound
	 * is non-zero: start 0 and end 5 write "0" and "5", while two zeros leave earlier values in
	 * place.
	 */
	public static class TimeFindResultToHttpValueProvider implements FindResultToHttpValueProvider{

		protected String mStartTimeHttpName;
		protected String mEndTimeHttpName;
		
		public TimeFindResultToHttpValueProvider(){
			this("time_start","time_end");
		}
		
		public TimeFindResultToHttpValueProvider(String startTimeParamName,String endTimeParamName){
			mStartTimeHttpName = startTimeParamName;
			mEndTimeHttpName = endTimeParamName;
		}
		
		@Override
		public void findResultToHttpValue(String groupId,
				FindResult result, String lookType,
				HashMap<String, String> mapValues) {
			if("timeall".equals(result.getId())){
				mapValues.put(mStartTimeHttpName, "");
				mapValues.put(mEndTimeHttpName, "");
			}else{
				if(result.start_time != 0 || result.end_time != 0){
					mapValues.put(mStartTimeHttpName, String.valueOf(result.start_time));
					mapValues.put(mEndTimeHttpName, String.valueOf(result.end_time));
				}
			}
		}
		
	}
	
	/**
	 * A single fixed row that returns the same inflated view for every position.
	 */
	protected static class AddAdapter extends HideableAdapter{

		View mConvertView;
		
		public AddAdapter(Context context,int textResId){
			mConvertView = SystemUtils.inflate(context, R.layout.adapter_simple_addbtn);
			TextView tvAdd = (TextView)mConvertView.findViewById(R.id.tvAdd);
			tvAdd.setText(textResId);
			FinalActivity.initInjectedView(context, mConvertView);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}
	
	/**
	 * A single fixed row holding the find summary text; setSummary only changes the text, and
	 * visibility is set separately through setIsShow.
	 */
	protected static class FindSummaryAdapter extends HideableAdapter{

		public View mConvertView;
		public TextView mTextViewFindSummary;
		
		public FindSummaryAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.header_findsummary);
			mTextViewFindSummary = (TextView)mConvertView.findViewById(R.id.tvContent);
		}
		
		public void setSummary(String summary){
			mTextViewFindSummary.setText(summary);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	/**
	 * Row adapter used for both the main list and the draft list; it knows it is the draft list
	 * only by being the same object as the activity's mDraftAdapter. mActivity is null until
	 * setActivity, and isDraft, isOfflineMode and isShowUserName then answer false.
	 */
	public static abstract class PerspectiveSetAdapter<E> extends HideableSetAdapter<E>
		implements View.OnClickListener{
		
		protected PerspectiveActivity<E> mActivity;
		
		protected OfflineUIHandler<E> mOfflineUIHandler;
		protected boolean mDeleteOfflineDialog;
		
		protected int mTypeNoChooseResId = R.string.no_choose_client;
		
		public void setActivity(PerspectiveActivity<E> activity){
			mActivity = activity;
		}
		
		public void setTypeNoChooseResId(int resId){
			mTypeNoChooseResId = resId;
		}
		
		/**
		 * The uid is not used; names show only for non-draft rows when the look type is not
		 * LookType_My.
		 */
		protected boolean isShowUserName(String uid){
			return mActivity != null && 
					(!isDraft() && !LookType_My.equals(mActivity.mLookType));
		}
		
		protected boolean isOfflineMode(){
			return mActivity == null ? false : mActivity.mIsOfflineMode;
		}
		
		protected boolean isDraft(){
			return mActivity != null && mActivity.mDraftAdapter == this;
		}
		
		protected boolean isDraftOrOffline(){
			return isDraft() || mActivity.mIsOfflineMode;
		}
		
		/**
		 * Rows reuse an AskLeaveActivity.ViewHolder kept in the view tag. Subclasses fill it in
		 * onUpdateView; draft rows then get a red draft tag and the no-choose text when the type
		 * is empty, and the offline status is applied last so its icon comes before the final type
		 * text.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			AskLeaveActivity.ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.adapter_simple_item);
				holder = new AskLeaveActivity.ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				onInitViewHolder(holder);
				convertView.setTag(holder);
			}else{
				holder = (AskLeaveActivity.ViewHolder)convertView.getTag();
			}
			
			E item = (E)getItem(position);
			onUpdateView(item, holder, convertView);
			
			if(isDraft()){
				SpannableStringBuilder ssb = buildDraftShowString();
				ssb.append(holder.mTextViewInfo.getText());
				holder.mTextViewInfo.setText(ssb);
				if(TextUtils.isEmpty(holder.mTextViewType.getText())){
					holder.mTextViewType.setText(mTypeNoChooseResId);
				}
			}
			
			setOfflineStatus(item, holder.mTextViewType, convertView);
			return convertView;
		}
		
		/**
		 * The colour span covers only the bracketed tag, so the space and the text after it keep
		 * their own colour.
		 */
		public SpannableStringBuilder buildDraftShowString(){
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append("[")
				.append(WUtils.getString(R.string.draft))
				.append("]");
			int length = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(XApplication.getApplication().getResources().getColor(R.color.red)), 0,
					length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			return ssb;
		}
		
		/**
		 * The handler is created on the first offline, non-draft row and reused for every later
		 * row.
		 */
		protected void setOfflineStatus(E item, TextView tv, View convertView){
			if(!isDraft() && mActivity != null && mActivity.mIsOfflineMode){
				if(mOfflineUIHandler == null){
					mOfflineUIHandler = onCreateOfflineUIHandler();
				}
				mOfflineUIHandler.onHandleOfflineUI(item, tv, convertView);
			}
		}
		
		protected OfflineUIHandler<E> onCreateOfflineUIHandler(){
			return new DefaultOfflineUIHandler<E>(this);
		}
		
		protected void onInitViewHolder(AskLeaveActivity.ViewHolder holder){}
		protected void onUpdateView(E item, AskLeaveActivity.ViewHolder holder, View convertView){}
		
		/**
		 * Only delete buttons act, and only once an activity is set. In offline mode the tag holds
		 * the item set by generateOfflineStatusIcon, and deletion is confirmed first when
		 * mDeleteOfflineDialog is true; otherwise a draft in the tag is deleted after confirmation
		 * and Notify_DeleteDraft is fired so the draft list drops it.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if(mActivity != null &&
					v.getId() == R.id.btnDelete){
				if(isOfflineMode()){
					final E item = (E)v.getTag();
					if(mDeleteOfflineDialog){
						mActivity.showYesNoDialog(R.string.dialog_delete_offline,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(which == DialogInterface.BUTTON_POSITIVE){
											mActivity.deleteOfflineUploadData(item);
										}
									}
								});
					}else{
						mActivity.deleteOfflineUploadData(item);
					}
				}else{
					final Object item = v.getTag();
					if(item != null && item instanceof PhotoDraftProtocol){
						WUtils.showDeleteDraftDialog(mActivity, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(which == DialogInterface.BUTTON_POSITIVE){
											PhotoDraftManager.deleteDraft((PhotoDraftProtocol)item);
											mEventManager.runEvent(WQEventCode.Notify_DeleteDraft, item);
										}
									}
								});
					}
				}
			}
		}
	}
	
	/**
	 * Hides the delete button and error text on each bind, since row views are reused, and shows
	 * them again only for failed uploads.
	 */
	public static class DefaultOfflineUIHandler<E> implements OfflineUIHandler<E>{

		PerspectiveSetAdapter<E> mAdapter;
		
		public DefaultOfflineUIHandler(PerspectiveSetAdapter<E> adapter){
			mAdapter = adapter;
		}
		
		@Override
		public void onHandleOfflineUI(E item, TextView tv, View convertView) {
			View viewDelete = convertView.findViewById(R.id.btnDelete);
			TextView tvError = (TextView)convertView.findViewById(R.id.tvError);
			
			viewDelete.setVisibility(View.GONE);
			if(tvError != null){
				tvError.setVisibility(View.GONE);
			}
			updateOfflineStatus(item, tv, tvError, viewDelete);
		}
		
		/**
		 * Puts a status icon before the type text, drawn as an ImageSpan over a placeholder #
		 * character; rows without upload data are left as they are.
		 */
		protected void updateOfflineStatus(E item, TextView tv, TextView tvError,
				View viewDelete){
			OfflineUploadData data = mAdapter.mActivity.getOfflineUploadData(item);
			if(data != null){
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				int imageSpanResId = generateOfflineStatusIcon(tvError, viewDelete, item, data);
				if(imageSpanResId != 0){
					ssb.append("#");
					ssb.setSpan(new ImageSpan(tv.getContext(),imageSpanResId,ImageSpan.ALIGN_BASELINE),
							0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.append(" ");
				}
				ssb.append(tv.getText());
				
				tv.setText(ssb);
			}
		}
		
		/**
		 * An uploading item shows the uploading icon even if an old error is stored; one without
		 * an error shows the upload icon; an item with an error wires the delete button to the
		 * adapter, with the item as its tag.
		 */
		protected final int generateOfflineStatusIcon(TextView tvError, View viewDelete,
				E item, OfflineUploadData data){
			int imageSpanResId = 0;
			if(OfflineManager.getInstance().isDataUploading(
					mAdapter.mActivity.getParentFunId(), data.getId())){
				imageSpanResId = R.drawable.off_tag_uploading;
			}else{
				if(TextUtils.isEmpty(data.mUploadError)){
					imageSpanResId = R.drawable.off_tag_upload;
				}else{
					if(viewDelete != null){
						viewDelete.setFocusable(false);
						viewDelete.setOnClickListener(mAdapter);
						viewDelete.setTag(item);
					}
					imageSpanResId = onHandleErrorText(tvError, viewDelete, item, data);
				}
			}
			return imageSpanResId;
		}
		
		/**
		 * Subclasses can override how errors are shown; the return value is the icon to draw.
		 */
		protected int onHandleErrorText(TextView tvError, View viewDelete,
				E item, OfflineUploadData data){
			if(viewDelete != null){
				viewDelete.setVisibility(View.VISIBLE);
			}
			if(tvError != null){
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(data.mUploadError);
			}
			return R.drawable.off_tag_wrong;
		}
	}
	
	public interface OfflineUIHandler<E>{
		public void onHandleOfflineUI(E item, TextView tv, View convertView);
	}
	
	/**
	 * Draws only the status icon and never the delete button or error text, because both are
	 * passed as null.
	 */
	public static class SimpleOfflineUIHandler<E> extends DefaultOfflineUIHandler<E>{

		public SimpleOfflineUIHandler(PerspectiveSetAdapter<E> adapter) {
			super(adapter);
		}
		
		@Override
		public void onHandleOfflineUI(E item, TextView tv, View convertView) {
			updateOfflineStatus(item, tv, null, null);
		}
	}
	
	/**
	 * One plugin returning false turns drafts off for the activity.
	 */
	public interface OnDraftPerspectiveActivityPlugin{
		public boolean onCheckUseDraft();
	}
	
}
