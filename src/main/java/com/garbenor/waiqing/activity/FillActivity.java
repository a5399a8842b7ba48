/*
 * Base screen for fill-in forms, where each field is keyed by a string id and its current value is
 * a FindResult held in an InfoItemLaunchInfo inside mMapIdToLaunchInfo. FillItemBuilder adds a
 * visible InfoItem and registers its launch info, default value, HTTP converter and id plugins. A
 * click runs the field's launch provider, the picked value comes back through onActivityResult, is
 * stored and shown, and checkInfoItemEmpty then enables or disables the submit-type tab buttons.
 * Values outlive the screen through the saved Bundle and a per-class draft in XDB. Submitting
 * gathers HTTP values from the per-id providers and, for new online forms, may first wait up to
 * ten seconds for a location.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.amap.api.location.AMapLocation;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQScreen;
import com.garbenor.waiqing.WifiChangeReceiver.INetworkChangeListener;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemDisplayer;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.FinishActivityPositiveButtonDialogClickListener;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.extention.customfields.FillCustomFieldsListener;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Subclasses register fields and override submit; methods that take an int id resolve it with
 * getString, so the string is the real key everywhere.
 */
public abstract class FillActivity extends PullToRefreshTabButtonActivity implements
	INetworkChangeListener,WQScreen.OfflineKeepTitle{
	
	/**
	 * Notified at the very end of every checkInfoItemEmpty run, after the tab buttons have been
	 * enabled or disabled.
	 */
	public static interface CheckInfoItemEmptyEndPlugin{
		public void onHandleCheckInfoItemEmptyEnd();
	}

	/**
	 * Runs inside build after the item is in its adapter but before the id is put into the
	 * activity maps, so calling changeId here changes the key the field is registered under.
	 */
	public static interface FillItemBuildIntercpeterPlugin{
		public void onInterceptFillItemBuild(FillItemBuilder builder,InfoItem infoitem);
	}

	/**
	 * Collects a field's settings through chained setters; nothing reaches the activity until one
	 * of the build methods runs.
	 */
	public static class FillItemBuilder{
		
		/**
		 * The resource string becomes the item id.
		 */
		public FillItemBuilder(int resId) {
			this(WUtils.getString(resId));
		}
			
		public FillItemBuilder(String itemId) {
			mItemId = itemId;
		}
		
		/**
		 * Wraps an existing item, so build adds it as is instead of creating a new one.
		 */
		public FillItemBuilder(com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem ii) {
			mInfoItem = ii;
			mItemId = ii.getId();
		}
		
		String mItemId; 
		FindResult mDefaultFindResult;
		FillFindResultToHttpValueProvider mHttpProvider;
		InfoItemDisplayer mInfoItemDisplayer;
		ActivityPlugin<?> mIdPlugin;
		Class<? extends Activity> mLaunchClass;
		InfoItemLaunchProvider mLaunchProvider;
		
		InfoItem mInfoItem;
		
		/**
		 * Left false, the field is required: build creates a must-fill item and the launch info is
		 * registered as not allowed to be empty.
		 */
		boolean mCanEmpty;
		boolean mIsSubmitInfoDialogItems;
		
		public FillItemBuilder canEmpty(boolean bCanEmpty){
			mCanEmpty = bCanEmpty;
			return this;
		}
		
		public FillItemBuilder launchClass(Class<? extends Activity> launchClass){
			mLaunchClass = launchClass;
			return this;
		}
		
		public FillItemBuilder launchProvider(InfoItemLaunchProvider provider){
			mLaunchProvider = provider;
			return this;
		}
		
		public FillItemBuilder defaultFindResult(FindResult fr){
			mDefaultFindResult = fr;
			return this;
		}
		
		public FillItemBuilder httpProvider(FillFindResultToHttpValueProvider provider){
			mHttpProvider = provider;
			return this;
		}
		
		public FillItemBuilder infoItemDisplayer(InfoItemDisplayer displayer){
			mInfoItemDisplayer = displayer;
			return this;
		}
		
		public FillItemBuilder isSubmitInfoDialogItems(boolean value){
			mIsSubmitInfoDialogItems = value;
			return this;
		}
		
		public FillItemBuilder idPlugin(ActivityPlugin<?> plugin){
			mIdPlugin = plugin;
			return this;
		}

		/**
		 * Keeps the builder id and the wrapped item's id the same, so the adapter, the maps and
		 * the launch info all use the new id.
		 */
		public void changeId(String id){
			mItemId = id;
			if(mInfoItem != null){
				mInfoItem.setId(id);
			}
		}
		
		/**
		 * Passing -1 makes the item go to the end of the adapter.
		 */
		public void build(InfoItemAdapter adapter,FillActivity activity){
			build(adapter, -1, activity);
		}	

		/**
		 * Steps run in order: create the item if needed, add it at pos (or append for -1), let
		 * interceptors adjust it, record it in the activity maps, then set up display and launch
		 * info.
		 */
		public void build(InfoItemAdapter adapter,int pos,FillActivity activity){
			if(mInfoItem == null){
				mInfoItem = mCanEmpty ? InfoItem.buildFillItem(mItemId)
						: InfoItem.buildMustFillItem(mItemId);
			}
			if(pos == -1){
				adapter.addItem(mInfoItem);
			}else{
				adapter.addItem(pos,mInfoItem);
			}
			for(FillItemBuildIntercpeterPlugin p : activity.getPlugins(FillItemBuildIntercpeterPlugin.class)){
				p.onInterceptFillItemBuild(this, mInfoItem);
			}
			
			// These maps let updateInfoItemAdapter, removeFillItem and findInfoItem reach the item
			// and its adapter directly instead of searching the whole section adapter.
			activity.mMapIdToInfoItem.put(mItemId, mInfoItem);
			activity.mMapIdToInfoItemAdapter.put(mItemId, adapter);
			
			internalBuildInfoItem(activity);
			
			internalBuild(activity);
		}
		
		/**
		 * Registers only the launch info, default value, HTTP provider and id plugin; no InfoItem
		 * is created or added, and the displayer and submit-dialog steps are skipped.
		 */
		public void build(FillActivity activity){
			
			internalBuild(activity);
		}
		
		private void internalBuildInfoItem(FillActivity activity){
			if(mIsSubmitInfoDialogItems){
				activity.addSubmitInfoDialogItem(mInfoItem);
			}
			// The displayer is set even when none was given, so a null one replaces any existing
			// displayer.
			mInfoItem.displayer(mInfoItemDisplayer);
			if(mDefaultFindResult != null){
				mInfoItem.info(mDefaultFindResult.showString);
			}
		}
		
		/**
		 * With no provider, a class-based one is made from mLaunchClass, or none at all when that
		 * is null too; either way the field gets the next automatic request code.
		 */
		private void internalBuild(FillActivity activity){
			if(mLaunchProvider == null){
				activity.addInfoItemLaunchInfo(mItemId, mLaunchClass, mCanEmpty);
			}else{		
				activity.addInfoItemLaunchInfoEx(mItemId, mLaunchProvider, mCanEmpty);
			}
			if(mDefaultFindResult != null){
				// Uses the default setter, which unlike setInfoItemLaunchInfoResult leaves
				// mReadDraft alone, so defaults do not stop a saved draft from loading.
				activity.setDefaultInfoItemLaunchInfoResult(mItemId, mDefaultFindResult);
			}
			// A null HTTP provider is ignored by the registration method.
			activity.registerInfoItemIdToHttpConvertProvider(mItemId, mHttpProvider);
			activity.registerIdPlugin(mItemId, mIdPlugin);
		}
	}
	
	/**
	 * Opens an activity for result; the "id" extra carries the title (the item name unless
	 * setTitle gave one) and "data" carries the current value so the picker can show it.
	 */
	public static class LaunchActivityInfoItemLaunchProvider implements InfoItemLaunchProvider{

		protected Class<? extends Activity> mClazz;
		protected String mTitle;
		
		public LaunchActivityInfoItemLaunchProvider(Class<? extends Activity> clazz){
			mClazz = clazz;
		}
		
		public LaunchActivityInfoItemLaunchProvider setTitle(String title){
			mTitle = title;
			return this;
		}
		
		/**
		 * Does nothing for items that cannot be clicked; id-level interceptors may veto the launch
		 * by returning true, otherwise the intent hook runs and the activity starts with this
		 * field's request code.
		 */
		@Override
		public void onLaunch(InfoItemLaunchInfo launchInfo,InfoItem ii,View v,FillActivity activity) {
			if(ii.canClick()){
				Intent i = new Intent(activity,mClazz);
				if(TextUtils.isEmpty(mTitle)){
					i.putExtra("id", ii.mName);
				}else{
					i.putExtra("id", mTitle);
				}
				if(launchInfo.mFindResult != null){
					i.putExtra("data", launchInfo.mFindResult);
				}
				if(!activity.onInterceptLaunchInfoItem(i,launchInfo,ii)){
					onInterceptLaunchIntent(activity, i);
					activity.startActivityForResult(i, launchInfo.mRequestCode);
				}
			}
		}
		
		/**
		 * Hook for subclasses to add extras; empty by default.
		 */
		public void onInterceptLaunchIntent(FillActivity activity,Intent i){}

		@Override
		public FindResult onBuildFindResult(String value) {
			// The raw value is passed as both constructor arguments.
			return new FindResult(value,value);
		}
		
	}
	
	/**
	 * Writes the result's id under one HTTP name; the field id argument is not used.
	 */
	public static class SimpleFillFindResultToHttpValueProvider implements FillFindResultToHttpValueProvider{
		
		protected String mHttpParamName;
		
		public SimpleFillFindResultToHttpValueProvider(String httpParamName) {
			mHttpParamName = httpParamName;
		}

		@Override
		public void findResultToHttpValue(String id,FindResult findresult,HashMap<String, String> mapValues) {
			mapValues.put(mHttpParamName, findresult.getId());
		}
	}
	
	/**
	 * Example: names "a_id" and "a_name" put the result id under "a_id" and its showString under
	 * "a_name".
	 */
	public static class TwoParamFillFindResultToHttpValueProvider extends SimpleFillFindResultToHttpValueProvider{
		
		private String mShowStringHttpParamName;
		
		public TwoParamFillFindResultToHttpValueProvider(String idHttpParamName,String showStringHttpParamName) {
			super(idHttpParamName);
			mShowStringHttpParamName = showStringHttpParamName;
		}

		@Override
		public void findResultToHttpValue(String id,FindResult findresult,HashMap<String, String> mapValues) {
			super.findResultToHttpValue(id,findresult, mapValues);
			mapValues.put(mShowStringHttpParamName, findresult.showString);
		}
	}
	
	/**
	 * The three keys are fixed, so a second provider of this kind in the same form writes over the
	 * first one's values.
	 */
	public static class TimeFillFindResultToHttpValueProvider implements FillFindResultToHttpValueProvider{

		@Override
		public void findResultToHttpValue(String id, FindResult findresult,HashMap<String, String> mapValues) {
			mapValues.put("start_time", String.valueOf(findresult.start_time));
			mapValues.put("end_time", String.valueOf(findresult.end_time));
			// Hours are derived from the two times by WUtils.getDisHours.
			mapValues.put("hours", "" + WUtils.getDisHours(findresult.start_time,findresult.end_time));
		}
		
	}
	
	/**
	 * Per-field state: mId matches the map key, mFindResult is null until a value is set, and
	 * mRequestCode is what onActivityResult matches on.
	 */
	public static class InfoItemLaunchInfo{
		public final String mId;
		
		public FindResult mFindResult;
		public int mRequestCode;
		public boolean mCanEmpty;
		public InfoItemLaunchProvider mProvider;
		
		public InfoItemLaunchInfo(String id) {
			mId = id;
		}
		
		public int getRequestCode(){
			return mRequestCode;
		}
	}
	
	/**
	 * Registered as an id plugin; returning true means the value counts as empty and blocks the
	 * gated buttons.
	 */
	public static interface EmptyChecker {
		public boolean onCheckEmpty(FillActivity activity,FindResult fr);
	}
	
	/**
	 * Only showString is checked, so a result with id "5" but an empty showString still counts as
	 * empty.
	 */
	public static class DefaultEmptyChecker implements EmptyChecker{
		@Override
		public boolean onCheckEmpty(FillActivity activity,FindResult fr) {
			return fr == null || TextUtils.isEmpty(fr.showString);
		}
	}
	
	/**
	 * Id plugin notified after a non-null value has been shown for that id.
	 */
	public static interface SetFindResultHandler{
		public void onHandleFindResult(String id,FindResult fr);
	}
	
	/**
	 * Stateless, so one shared instance serves every field that has no checker of its own.
	 */
	public static final DefaultEmptyChecker defaultEmptyChecker = new DefaultEmptyChecker();
	
	/**
	 * Cleared as soon as any non-null value is set through setInfoItemLaunchInfoResult, including
	 * values restored from the Bundle before onPostCreate copies it.
	 */
	protected boolean mReadDraft = true;
	/**
	 * Set once a draft read is attempted; while true, onDestroy saves the form as a draft and the
	 * back confirmation is skipped.
	 */
	protected boolean mHadReadDraft;
	/**
	 * Only assigned in onPostCreate and only for new forms, so modify screens never load a draft.
	 */
	private boolean mCanReadDraft;
	private boolean mIsCurrentCheckEmptyTabBtnEnable;
	
	/**
	 * Hidden until a location is requested while wifi is off.
	 */
	protected SimpleViewAdapter mWifiTipsAdapter;
	
	protected SectionAdapter mSectionAdapter;

		
	/**
	 * Filled by FillItemBuilder.build; ids not found here are looked up by searching
	 * mSectionAdapter.
	 */
	private HashMap<String, InfoItem> mMapIdToInfoItem = new HashMap<String, InfoItem>();
	private HashMap<String, InfoItemAdapter> mMapIdToInfoItemAdapter = new HashMap<String, InfoItemAdapter>();
	
	protected ArrayList<CustomFields> mCustomFields = new ArrayList<CustomFields>();
	
	protected ArrayList<CustomFields> mSubCustomFields = new ArrayList<CustomFields>();
	
	/**
	 * Two-way map so a finished event can find the field it refreshes; each id has at most one
	 * event and each event at most one id.
	 */
	private DualHashBidiMap<String, Event> mMapRefreshInfoItemIdToEvent = new DualHashBidiMap<String, Event>();
	
	/**
	 * The set of keys here is the set of form fields: empty checks, drafts, saved state and HTTP
	 * values all iterate it, in HashMap order.
	 */
	protected HashMap<String,InfoItemLaunchInfo> mMapIdToLaunchInfo = new HashMap<String, InfoItemLaunchInfo>();
	
	/**
	 * Automatic request codes start at 10000 and grow by one per registration that does not pass
	 * its own code.
	 */
	private int mRequestCodeInc = 10000;
	
	protected boolean mIsOfflineMode;
	
	private boolean mIsInfoItemEmptyChecked;
	/**
	 * Used as a set of tab button ids whose enabled state follows checkInfoItemEmpty.
	 */
	private HashMap<String, String> mCheckInfoItemEmptyTabBtnTextIds = new HashMap<String, String>(); 
	
	/**
	 * Snapshot of the values used by onCheckFillChange; taken in onPostCreate and again after
	 * setCustomFields.
	 */
	private HashMap<String, FindResult> mInitFindResultData;
	
	/**
	 * When true, a new online form with no location description waits for a location before
	 * submitting.
	 */
	protected boolean mDelayUploadWhenLocationEmpty = true;
	/**
	 * True only while handleInfoItemLaunchResult stores a picked value, so SetFindResultHandlers
	 * can tell a user choice from other updates.
	 */
	private boolean mIsSetFindResultFromChoose;
	
	private boolean mNeedLocation = false;
	/**
	 * Marks a submit waiting for a location; whichever of the location callback or the ten-second
	 * timer comes first clears it and submits.
	 */
	private boolean mNeedSumbitAfterGetLocation;
	protected String mLocationDesc;
	protected double mLocationLat;
	protected double mLocationLng;
	private AMapLocation mCurrentLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is already set while the base class is created.
		mIsOfflineMode = getIntent().getBooleanExtra("offline", false);
		super.onCreate(savedInstanceState);
		WQApplication.addWifiListener(this);
		disableRefresh();
		// The submit button is always one of the buttons gated by the empty check.
		addCheckInfoItemEmptyTabBtnTextId(R.string.submit);
		
		// With custom fields and nothing restored, the list is hidden behind a progress dialog
		// until the HTTP_GetCustomFields event ends, and the draft is loaded from there; when
		// restored, the Bundle supplies the fields and no draft is loaded here.
		if(mUseCustomFields){
			if(savedInstanceState == null || 
					savedInstanceState.containsKey("custom_fields") == false){
				showXProgressDialog();
				getEndlessAdapter().setVisible(false);
				invalidateViews();
				CustomFieldsManager.getInstance().requestCustomFields(
						getCustomFieldsFunId(), this);
			}
		}else{
			loadDefaultDraft();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saved under the class name, so each form subclass has one draft; an empty form writes
		// nothing and leaves any stored draft as it was.
		if(mHadReadDraft){
			DraftGroup dg = new DraftGroup(getClass().getName());
			dg.mMapIdToDraft.putAll(buildCurrentFindResultData());
			if(dg.mMapIdToDraft.size() > 0){
				XDB.getInstance().updateOrInsert(dg, true);
			}
		}
		WQApplication.removeWifiListener(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The snapshot is taken before modify data is applied.
		mInitFindResultData = buildCurrentFindResultData();
		if(isModify()){
			Serializable so = onInitObjectToFindResult();
			if(so != null){
				objectToFindResult(so);
			}
		}else{
			// For a new form, a value already restored from the Bundle has cleared mReadDraft, so
			// the draft is not read over it.
			mCanReadDraft = mReadDraft;
		}
		
		checkInfoItemEmpty();
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The wifi tip and a 14 dp spacer are added first, so sections added later appear below
		// them.
		mSectionAdapter = new SectionAdapter();
		addWifiTipAdapter(mSectionAdapter);
		return mSectionAdapter;
	}
	
	public void addWifiTipAdapter(SectionAdapter sa){
		mWifiTipsAdapter = new SimpleViewAdapter(R.layout.adapter_wifi_tips);
		sa.addSection(mWifiTipsAdapter);
		mWifiTipsAdapter.setIsShow(false);
		sa.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
	}
	
	public String addCheckInfoItemEmptyTabBtnTextId(int resId){
		return addCheckInfoItemEmptyTabBtnTextId(WUtils.getString(resId));
	}
	
	/**
	 * If a check has already run and disabled the buttons, the new button is disabled at once;
	 * otherwise it waits for the next check.
	 */
	public String addCheckInfoItemEmptyTabBtnTextId(String id){
		mCheckInfoItemEmptyTabBtnTextIds.put(id, id);
		if(isInfoItemEmptyChecked()){
			if(isCurrentCheckEmptyTabBtnEnable() == false){
				mTabButtonAdapter.setEnableItem(id, false);
			}
		}
		return id;
	}
	
	/**
	 * Draft and delete buttons appear only on new forms, delete only when editing a draft, and
	 * submit is added last in every case.
	 */
	protected void initTabButton(boolean canSaveDraft,boolean isDraft){
		if(!isModify()){
			if(canSaveDraft){
				mTabButtonAdapter.addItem(R.string.clientvisit_save_draft, R.drawable.tab_btn_draft);
				if(isDraft){
					mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_del);
				}
			}
		}
		mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All non-null field values are saved together as one map.
		outState.putSerializable("launch_info", buildCurrentFindResultData());
		if(mCustomFields != null && mCustomFields.size() > 0){
			outState.putSerializable("custom_fields", mCustomFields); 
		}
		if(hasSubCustomFields()){
			outState.putSerializable("sub_custom_fields", mSubCustomFields);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Custom fields are loaded first so their ids are registered before values are matched to
		// them.
		ArrayList<CustomFields> cfs = savedInstanceState == null ? null :
			(ArrayList<CustomFields>)savedInstanceState.getSerializable("custom_fields");
		if(cfs != null){
			loadCustomFields(cfs);
		}
		HashMap<String, FindResult> map = (HashMap<String, FindResult>) savedInstanceState.getSerializable("launch_info");
		// Only ids already registered get a value back; going through setInfoItemLaunchInfoResult
		// updates the display and clears mReadDraft.
		for(String id : mMapIdToLaunchInfo.keySet()){
			FindResult fr = map.get(id);
			if(fr != null){
				setInfoItemLaunchInfoResult(id, fr);
			}
		}
	}
	
	public SectionAdapter getInfoItemSectionAdapter(){
		return mSectionAdapter;
	}
	
	/**
	 * Overloads without a request code take the next automatic one, and those without bCanEmpty
	 * make the field required.
	 */
	public final void addInfoItemLaunchInfo(int id,Class<? extends Activity> clazz){
		addInfoItemLaunchInfo(id, clazz, mRequestCodeInc++);
	}
	
	public final void addInfoItemLaunchInfo(int id,Class<? extends Activity> clazz,int requestCode){
		addInfoItemLaunchInfo(getString(id), clazz, requestCode);
	}
	
	public final void addInfoItemLaunchInfo(String id,Class<? extends Activity> clazz,int requestCode){
		addInfoItemLaunchInfo(id, clazz, requestCode, false);
	}
	
	public final void addInfoItemLaunchInfo(int id,Class<? extends Activity> clazz,boolean bCanEmpty){
		addInfoItemLaunchInfo(id, clazz, mRequestCodeInc++, bCanEmpty);
	}
	
	public final void addInfoItemLaunchInfo(int id,Class<? extends Activity> clazz,int requestCode,boolean bCanEmpty){
		addInfoItemLaunchInfo(getString(id), clazz, requestCode,bCanEmpty);
	}
	
	public final void addInfoItemLaunchInfo(String id,Class<? extends Activity> clazz,boolean bCanEmpty){
		addInfoItemLaunchInfo(id, clazz, mRequestCodeInc++,bCanEmpty);
	}
	
	/**
	 * A null class leaves the field without a provider: it still takes part in empty checks and
	 * drafts but clicking it does nothing.
	 */
	public final void addInfoItemLaunchInfo(String id,Class<? extends Activity> clazz,int requestCode,boolean bCanEmpty){
		addInfoItemLaunchInfoEx(id, clazz == null ? null : new LaunchActivityInfoItemLaunchProvider(clazz), requestCode,bCanEmpty);
	}
	
	public final void addInfoItemLaunchInfoEx(int id,InfoItemLaunchProvider ilp,boolean bCanEmpty){
		addInfoItemLaunchInfoEx(getString(id), ilp, mRequestCodeInc++,bCanEmpty);
	}
	
	public final void addInfoItemLaunchInfoEx(String id,InfoItemLaunchProvider ilp,boolean bCanEmpty){
		addInfoItemLaunchInfoEx(id, ilp, mRequestCodeInc++,bCanEmpty);
	}
	
	public final void addInfoItemLaunchInfoEx(int id,InfoItemLaunchProvider ilp,int requestCode,boolean bCanEmpty){
		addInfoItemLaunchInfoEx(getString(id), ilp, requestCode,bCanEmpty);
	}
	
	/**
	 * Registering an id again replaces its launch info and drops the value it held.
	 */
	public final void addInfoItemLaunchInfoEx(String id,InfoItemLaunchProvider ilp,int requestCode,boolean bCanEmpty){
		InfoItemLaunchInfo ili = new InfoItemLaunchInfo(id);
		ili.mProvider = ilp;
		ili.mRequestCode = requestCode;
		ili.mCanEmpty = bCanEmpty;
		mMapIdToLaunchInfo.put(id, ili);
	}
	
	/**
	 * Registers a field that launches nothing and is judged only by the given checker.
	 */
	public final void addInfoItemEmptyChecker(int id,boolean bCanEmpty,EmptyChecker checker){
		addInfoItemLaunchInfo(id, null,bCanEmpty);
		registerEmptyChecker(id, checker);
	}
	
	public final void addInfoItemEmptyChecker(String id,boolean bCanEmpty,EmptyChecker checker){
		addInfoItemLaunchInfo(id, null,bCanEmpty);
		registerEmptyChecker(id, checker);
	}
	
	public final void registerEmptyChecker(int id,EmptyChecker checker){
		registerEmptyChecker(getString(id), checker);
	}
	
	/**
	 * Checkers are stored as id plugins and read back by type in checkInfoItemEmpty.
	 */
	public final void registerEmptyChecker(String id,EmptyChecker checker){
		registerIdPlugin(id, checker);
	}
	
	protected final void addInfoItemLaunchInfo(int id,Class<? extends Activity> clazz,int requestCode,boolean bCanEmpty,FindResult findresult){
		addInfoItemLaunchInfo(id, clazz, requestCode,bCanEmpty);
		setInfoItemLaunchInfoResult(id, findresult);
	}
	
	public final void setInfoItemLaunchInfoResult(int id,FindResult findresult){
		setInfoItemLaunchInfoResult(getString(id), findresult);
	}
	
	public final void setEmptyInfoItemLaunchInfoResult(int id){
		setEmptyInfoItemLaunchInfoResult(getString(id));
	}
	
	/**
	 * Stores a value built from "" without updating the display, calling handlers or re-running
	 * the empty check; unknown ids are ignored.
	 */
	public final void setEmptyInfoItemLaunchInfoResult(String id){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		if(ili != null){
			ili.mFindResult = new FindResult("");
		}
	}
	
	/**
	 * Stores the value without touching the display or handlers, then re-runs the empty check.
	 */
	public final void setFindResult(String id,FindResult fr){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		if(ili != null){
			ili.mFindResult = fr;
		}
		checkInfoItemEmpty();
	}

	public void setDefaultInfoItemLaunchInfoResult(String id,FindResult findresult){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		if(ili != null){
			ili.mFindResult = findresult;
		}
		if(findresult != null){
			internalHandleFindResult(id, findresult);
		}
	}
	
	/**
	 * The display is updated even for an unregistered id; a null value clears the stored one but
	 * leaves the display unchanged.
	 */
	public void setInfoItemLaunchInfoResult(String id,FindResult findresult){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		if(ili != null){
			ili.mFindResult = findresult;
		}
		if(findresult != null){
			// Any explicitly set value counts as user data, which keeps a later draft read from
			// overwriting it.
			mReadDraft = false;
			internalHandleFindResult(id, findresult);
		}
	}
	
	private void internalHandleFindResult(String id,FindResult findresult){
		updateInfoItemAdapter(id, findresult);
		// Dropping the pending refresh means a later end of that event no longer clears the
		// spinner or calls the refresh handlers for this id.
		mMapRefreshInfoItemIdToEvent.remove(id);
		Collection<SetFindResultHandler> handlers = getIdPlugins(id, SetFindResultHandler.class);
		if(handlers != null){
			for(SetFindResultHandler handler : handlers){
				handler.onHandleFindResult(id, findresult);
			}
		}
	}
	
	/**
	 * Items not built through FillItemBuilder are found by searching the section adapter.
	 */
	public void updateInfoItemAdapter(String id,FindResult findresult){
		InfoItem ii = mMapIdToInfoItem.get(id);
		if(ii == null){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, id, findresult);
		}else{
			ii.update(findresult);
			InfoItemAdapter ia = mMapIdToInfoItemAdapter.get(id);
			if(ia != null){
				ia.notifyDataSetChanged();
			}
		}
	}
	
	public void removeFillItem(String id){
		InfoItem ii = mMapIdToInfoItem.get(id);
		if(ii == null){
			InfoItemAdapter.removeInfoItem(mSectionAdapter, id);
		}else{
			InfoItemAdapter adapter = mMapIdToInfoItemAdapter.get(id);
			if(adapter != null){
				adapter.removeItemByIdWithOutAnim(id);
			}
		}
		// Removing the launch info takes the field out of empty checks, drafts and HTTP values
		// too.
		removeInfoItemLaunchInfoResult(id);
	}
	
	public InfoItem findInfoItem(String id){
		InfoItem info = mMapIdToInfoItem.get(id);
		if(info == null){
			info = InfoItemAdapter.findInfoItemById(mSectionAdapter, id);
		}
		return info;
	}
	
	public void removeInfoItemLaunchInfoResult(String id){
		mMapIdToLaunchInfo.remove(id);
		removeSubmitInfoDialogItemById(id);
	}
	
	/**
	 * Ids are collected first and removed afterwards so the key set is not changed while it is
	 * being iterated; prefix "Contact" would remove "Contact1" and "Contact2".
	 */
	public void removeInfoItemLaunchInfoResultAllStartWith(String startWith){
	    List<String> removes = new ArrayList<String>();
	    for(String id : mMapIdToLaunchInfo.keySet()){
	        if(id.startsWith(startWith)){
	            removes.add(id);
	        }
	    }
	    for(String id : removes){
	        removeInfoItemLaunchInfoResult(id);
	    }
	}
	
	public void changeInfoItemLaunchInfo(int id,boolean bCamEmpty){
		changeInfoItemLaunchInfo(getString(id), bCamEmpty);
	}
	
	/**
	 * Unknown ids are ignored, and the empty check is not re-run here, so the buttons change only
	 * at the next check.
	 */
	public void changeInfoItemLaunchInfo(String id,boolean bCamEmpty){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		if(ili != null){
			ili.mCanEmpty = bCamEmpty;
		}
	}
	
	public boolean isInfoItemCanEmpty(String id){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		// Unregistered ids count as optional.
		return ili == null ? true : ili.mCanEmpty;
	}
	
	public boolean isSetFindResultFromChoose() {
		return mIsSetFindResultFromChoose;
	}

	/**
	 * Only registered fields with a provider react; id interceptors are told first but cannot stop
	 * the launch.
	 */
	@Override
	protected void onInfoItemClicked(InfoItem infoitem,View v) {
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(infoitem.getId());
		if(ili != null && ili.mProvider != null){
			Collection<LaunchInfoItemIntercepter> ints = getIdPlugins(infoitem.getId(), LaunchInfoItemIntercepter.class);
			for(LaunchInfoItemIntercepter it : ints){
				it.onInterceptLaunchInfoItem(infoitem,ili.mProvider);
			}
			ili.mProvider.onLaunch(ili,infoitem,v,this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; the first field whose request code matches takes the
		// returned value.
		if(resultCode == RESULT_OK){
			for(Map.Entry<String,InfoItemLaunchInfo> e : mMapIdToLaunchInfo.entrySet()){
				InfoItemLaunchInfo ili = e.getValue();
				if(ili.mRequestCode == requestCode){
					FindResult fr = WUtils.getReturnFindResult(data);
					handleInfoItemLaunchResult(e.getKey(), fr);
					break;
				}
			}
		}
	}
	
	public final void handleInfoItemLaunchResult(String itemId,FindResult fr){
		// The flag is set only around this one store, so handlers can ask whether the value came
		// from a picker.
		mIsSetFindResultFromChoose = true;
		setInfoItemLaunchInfoResult(itemId,fr);
		mIsSetFindResultFromChoose = false;
		checkInfoItemEmpty();
	}
	
	/**
	 * Starts from onInitCheckInfoItemEmpty; if that is true, every required field is checked,
	 * using its own EmptyCheckers if it has any, else the default checker.
	 */
	public final void checkInfoItemEmpty(){
		boolean bCurrentTabBtnEnable = onInitCheckInfoItemEmpty();
		if(bCurrentTabBtnEnable){
			for(InfoItemLaunchInfo ili : mMapIdToLaunchInfo.values()){
				if(ili.mCanEmpty == false){
					boolean bIdCheck = false;
					// Any one registered checker reporting empty disables the buttons; the break
					// only ends this field's checkers.
					for(EmptyChecker ec : getIdPlugins(ili.mId, EmptyChecker.class)){
						bIdCheck = true;
						if(ec.onCheckEmpty(this,ili.mFindResult)){
							bCurrentTabBtnEnable = false;
							break;
						}
					}
					// Example: a required field with a null value and no checkers is empty by the
					// default rule, so every gated button is disabled.
					if(bIdCheck == false){
						if(defaultEmptyChecker.onCheckEmpty(this,ili.mFindResult)){
							bCurrentTabBtnEnable = false;
						}
					}
				}
			}
		}
		
		mIsInfoItemEmptyChecked = true;
		mIsCurrentCheckEmptyTabBtnEnable = bCurrentTabBtnEnable;
		// The same result is applied to every registered button, then the subclass hook and end
		// plugins run.
		for(String id : mCheckInfoItemEmptyTabBtnTextIds.values()){
			mTabButtonAdapter.setEnableItem(id, bCurrentTabBtnEnable);
		}
		onAfterCheckInfoItemEmpty();
		
		for(CheckInfoItemEmptyEndPlugin handler : getPlugins(CheckInfoItemEmptyEndPlugin.class)){
			handler.onHandleCheckInfoItemEmptyEnd();
		}
	}
	
	public boolean isInfoItemEmptyChecked(){
		return mIsInfoItemEmptyChecked;
	}
	
	public boolean isCurrentCheckEmptyTabBtnEnable(){
		return mIsCurrentCheckEmptyTabBtnEnable;
	}
	
	/**
	 * Created on first use; holds items flagged by isSubmitInfoDialogItems.
	 */
	private List<InfoItem> mSubmitInfoDialogItems;
	
	public void addSubmitInfoDialogItem(InfoItem ii){
		if(ii != null){
			if(mSubmitInfoDialogItems == null){
				mSubmitInfoDialogItems = new ArrayList<InfoItem>();
			}
			mSubmitInfoDialogItems.add(ii);
		}
	}
	
	public void removeSubmitInfoDialogItem(InfoItem ii){
		if(ii != null && mSubmitInfoDialogItems != null){
			mSubmitInfoDialogItems.remove(ii);
		}
	}
	
	public void removeSubmitInfoDialogItemById(String id){
		if(mSubmitInfoDialogItems != null){
			for(InfoItem ii : mSubmitInfoDialogItems){
				if(ii.getId().equals(id)){
					// Returning right after the removal keeps the loop from going on over a
					// changed list, so only the first item with that id goes.
					mSubmitInfoDialogItems.remove(ii);
					return;
				}
			}
		}
	}
	
	/**
	 * Callers get a read-only view, or an empty list if nothing was ever added.
	 */
	public Collection<InfoItem> getSubmitInfoDialogItems(){
		return mSubmitInfoDialogItems == null ? 
				Collections.<InfoItem>emptyList() : Collections.<InfoItem>unmodifiableList(mSubmitInfoDialogItems);
	}
	
	public boolean hasFillItem(int strId){
		return mMapIdToLaunchInfo.containsKey(getString(strId));
	}
	
	/**
	 * Matches any registered id that starts with the resolved string.
	 */
	public boolean hasFillItemStartWith(int strId){
		String startWith = getString(strId);
		for(String s : mMapIdToLaunchInfo.keySet()){
			if(s.startsWith(startWith)){
				return true;
			}
		}
		return false;
	}
	
	public InfoItemLaunchInfo getInfoItemLaunchInfo(int id){
		return mMapIdToLaunchInfo.get(getString(id));
	}
	
	public InfoItemLaunchInfo getInfoItemLaunchInfo(String id){
		return mMapIdToLaunchInfo.get(id);
	}
	
	public int getInfoItemLaunchInfoRequestCode(int id){
		InfoItemLaunchInfo ili = getInfoItemLaunchInfo(id);
		// 0 for an unregistered id.
		return ili == null ? 0 : ili.getRequestCode();
	}
	
	public FindResult getFindResult(int id){
		return getFindResult(getString(id));
	}
	
	public FindResult getFindResult(String id){
		InfoItemLaunchInfo ili = mMapIdToLaunchInfo.get(id);
		return ili == null ? null : ili.mFindResult;
	}

	public String getFindResultId(int id){
		FindResult fr = getFindResult(id);
		// These getters return "" when the field is missing or has no value.
		return fr == null ? "" : fr.getId();
	}
	
	public String getFindResultId(String id){
		FindResult fr = getFindResult(id);
		return fr == null ? "" : fr.getId();
	}
	
	public String getFindResultShowString(int id){
		FindResult fr = getFindResult(id);
		return fr == null ? "" : fr.showString;
	}
	
	public String getFindResultShowString(String id){
		FindResult fr = getFindResult(id);
		return fr == null ? "" : fr.showString;
	}
	
	/**
	 * Subclass hook; returning false disables the gated buttons without looking at any field.
	 */
	protected boolean onInitCheckInfoItemEmpty(){
		return true;
	}
	
	protected void loadDefaultDraft(){
		// post defers the check of mCanReadDraft, which is only assigned in onPostCreate.
		post(new Runnable() {
			@Override
			public void run() {
				if(mCanReadDraft){
					// Set even if no draft turns out to exist, so onDestroy will still save one.
					mHadReadDraft = true;
					new Thread(){
						@Override
						public void run() {
							// The database read runs off the main thread and the result is handed
							// back to it, since onDraftGroupReaded changes the views.
							final DraftGroup dg = XDB.getInstance().readById(FillActivity.this.getClass().getName(), DraftGroup.class, true);
							if(dg != null){
								XApplication.getMainThreadHandler().post(new Runnable() {
									@Override
									public void run() {
										onDraftGroupReaded(dg);
									}
								});
							}
						};
					}.start();
				}
			}
		});
	}
	
	/**
	 * Fields with a null value are left out of the map.
	 */
	protected HashMap<String,FindResult> buildCurrentFindResultData(){
		HashMap<String,FindResult> map = new HashMap<String,FindResult>();
		for(Map.Entry<String,InfoItemLaunchInfo> e : mMapIdToLaunchInfo.entrySet()){
			InfoItemLaunchInfo ili = e.getValue();
			if(ili.mFindResult != null){
				map.put(e.getKey(), ili.mFindResult);
			}
		}
		return map;
	}
	
	// Returns true as soon as any result carries a non-empty id.
	public boolean isFindResultsEmpty(HashMap<String,FindResult> datas){
		for(FindResult fr : datas.values()){
			if(fr != null && TextUtils.isEmpty(fr.getId()) == false){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		if(onCheckShowSureCancelFillDialog()){
			showSureCancelFillDialog();
		}else{
			super.onBackPressed();
		}
	}
	
	protected boolean onCheckShowSureCancelFillDialog(){
		// With a draft in use, leaving just saves the draft on destroy instead of asking.
		return mHadReadDraft == false && onCheckFillChange();
	}
	
	protected void showSureCancelFillDialog() {
		showYesNoDialog(R.string.yes, R.string.no,
				isModify() ? R.string.dialog_cancel_modify_msg : R.string.dialog_cancel_fill_msg, 
				new FinishActivityPositiveButtonDialogClickListener(this));
	}
	
	public boolean isModify(){
		// Modify mode depends only on whether the launching intent has an "id" or "data" extra.
		return getIntent().hasExtra("id") || getIntent().hasExtra("data");
	}
	
	/**
	 * Walks the current non-null values: one with no counterpart in the snapshot counts as a
	 * change only if its id is non-empty, one with a counterpart counts when equals says they
	 * differ.
	 */
	protected boolean onCheckFillChange(){
		if(mInitFindResultData != null){
			HashMap<String,FindResult> mapData = buildCurrentFindResultData();
			for(Map.Entry<String, FindResult> e : mapData.entrySet()){
				String key = e.getKey();
				FindResult value = e.getValue();
				FindResult value2 = mInitFindResultData.get(key);
				if(value == null){
					if(value2 != null && TextUtils.isEmpty(value2.getId()) == false){
						return true;
					}
				}else{
					if(value2 == null){
						if(TextUtils.isEmpty(value.getId()) == false){
							return true;
						}
					}else if(value.equals(value2) == false){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Hook supplying the object whose values fill a modify form; defaults to the "data" extra.
	 */
	public Serializable onInitObjectToFindResult(){
		return getIntent().getSerializableExtra("data");
	}
	
	/**
	 * Null values are skipped; the rest go through setInfoItemLaunchInfoResult, so they are shown
	 * and their handlers run.
	 */
	public <T> void objectToFindResult(T o){
		Map<String, FindResult> results = runObjectToFindResultProvider(o);
		for(Map.Entry<String, FindResult> e : results.entrySet()){
			FindResult fr = e.getValue();
			if(fr != null){
				setInfoItemLaunchInfoResult(e.getKey(), fr);
			}
		}
	}
	
	public final void registerInfoItemIdToHttpConvertProvider(int id,FillFindResultToHttpValueProvider provider){
		if(provider != null){
			registerInfoItemIdToHttpConvertProvider(getString(id), provider);
		}
	}
	
	/**
	 * Null providers are dropped; others are stored as id plugins and read back when building HTTP
	 * values.
	 */
	public final void registerInfoItemIdToHttpConvertProvider(String id,FillFindResultToHttpValueProvider provider){
		if(provider != null){
			registerIdPlugin(id, provider);
		}
	}
	
	protected HashMap<String,String> buildHttpValuesByFillProvider(){
		HashMap<String,String> mapValues = new HashMap<String,String>();
		// Each registered field that has a value runs each of its providers unless a plugin takes
		// it over; fields without a value add nothing.
		for(Map.Entry<String,InfoItemLaunchInfo> e : mMapIdToLaunchInfo.entrySet()){
			String id = e.getKey();
			Collection<FillFindResultToHttpValueProvider> providers = getIdPlugins(id, FillFindResultToHttpValueProvider.class);
			for(FillFindResultToHttpValueProvider provider : providers){
				FindResult fr = e.getValue().mFindResult;
				if(fr != null){
					if(onInterceptBuildHttpValues(id,provider,fr,mapValues) == false){
						provider.findResultToHttpValue(id, fr, mapValues);
					}
				}
			}
		}
		//添加定位信息
		if(isModify() == false){
			WUtils.locationToMapValues(getCurrentLocation(), mapValues);
		}
		
		return mapValues;
	}
	
	protected boolean onInterceptBuildHttpValues(String id,FillFindResultToHttpValueProvider provider,
			FindResult fr,HashMap<String,String> values){
		// The first plugin returning true takes over and the provider is skipped for that field.
		for(FillFindResultToHttpValueProviderIntercepterPlugin p : getPlugins(FillFindResultToHttpValueProviderIntercepterPlugin.class)){
			if(p.onInterceptBuildHttpValue(id, provider, fr, values)){
				return true;
			}
		}
		return false;
	}
	
	protected boolean onInterceptLaunchInfoItem(Intent i,InfoItemLaunchInfo li,InfoItem infoitem){
		// Any interceptor returning true stops the launch.
		Collection<?> inters = getIdPlugins(infoitem.getId(), LaunchActivityInfoItemIntercepter.class);
		if(inters != null){
			for(Object o : inters){
				if(((LaunchActivityInfoItemIntercepter) o).onInterceptLaunchActivityInfoItem(i,li,infoitem)){
					return true;
				}
			}
		}
		return false;
	}

	public final void pushEventRefreshInfoItem(int id,int eventCode,Object...objs){
		pushEventRefreshInfoItem(getString(id),eventCode,objs);
	}
	
	/**
	 * Marks the item as refreshing and links it to the new event; removing the event first keeps
	 * it tied to a single id, and put replaces any older event for this id.
	 */
	public final void pushEventRefreshInfoItem(String id,int eventCode,Object...objs){
		InfoItemAdapter.updateInfoItemRefresh(mSectionAdapter,id,true);
		Event e = pushEventNoProgress(eventCode, objs);
		mMapRefreshInfoItemIdToEvent.removeValue(e);
		mMapRefreshInfoItemIdToEvent.put(id, e);
	}
	
	@Override
	public void setCustomFieldsLoader(InfoItemAdapter ia) {	
		super.setCustomFieldsLoader(ia);
		getCustomFieldsHandler().addCustomFieldsListener(new FillCustomFieldsListener(this,ia));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// The custom field list is copied and the list is shown again and the draft loaded whether
		// or not the request succeeded.
		if(code == WQEventCode.HTTP_GetCustomFields){
			dismissXProgressDialog();
			if(event.isSuccess()){
				CustomFieldsGroup group = event.findReturnParam(CustomFieldsGroup.class);
				mCustomFields = new ArrayList<CustomFields>(group.mCustomFields);
				mSubCustomFields.clear();
				if(group.mSubCustomFields != null){
					mSubCustomFields.addAll(group.mSubCustomFields);
				}
				loadCustomFields(group.mCustomFields);
			}
			
			getEndlessAdapter().setVisible(true);
			invalidateViews();
			loadDefaultDraft();
		}else{
			// Returns the linked id, or null for events not started by pushEventRefreshInfoItem,
			// which are then ignored.
			String refreshItemId = mMapRefreshInfoItemIdToEvent.removeValue(event);
			if(TextUtils.isEmpty(refreshItemId) == false){
				InfoItemAdapter.updateInfoItemRefresh(mSectionAdapter,refreshItemId,false);
				onRefreshInfoItemEventFinish(event,refreshItemId);
				checkInfoItemEmpty();
			}
		}
	}
	
	public boolean hasSubCustomFields(){
		return mSubCustomFields != null && mSubCustomFields.size() > 0;
	}

	@Override
	public void loadCustomFields(List<CustomFields> cfs) {
		super.loadCustomFields(cfs);
		// System fields go to handlers registered under their alias and to those registered under
		// their name.
		for(CustomFields cf : cfs){
			if(cf.is_system){
				Collection<?> handlers = getIdPlugins(cf.alias, SystemFieldsHandler.class);
				if(handlers != null){
					for(Object o : handlers){
						((SystemFieldsHandler)o).onHandleSystemFields(cf);
					}
				}
				
				Collection<?> keyHandlers = getIdPlugins(cf.name, SystemFieldsByHttpKeyHandler.class);
				if(keyHandlers != null){
					for(Object o : keyHandlers){
						((SystemFieldsByHttpKeyHandler)o).onHandleSystemFieldsByHttpKey(cf);
					}
				}
			}
		}
		// Loading fields can register new required ids, so the buttons are checked again.
		checkInfoItemEmpty();
	}
	
	protected void setCustomFields(List<CustomFields> cfs){
		if(cfs != null){
			for(CustomFields cf : cfs){
				// Only used non-system fields get a value built from the field definition.
				if(cf.is_system == false && cf.is_use){
					setInfoItemLaunchInfoResult(cf.alias,
							CustomFieldsManager.getInstance().buildFindResult(cf));
				}
			}
			
			// The snapshot is retaken so these loaded values do not count as user changes.
			mInitFindResultData = buildCurrentFindResultData();
			checkInfoItemEmpty();
		}
	}
	
	protected void onRefreshInfoItemEventFinish(Event event,String itemId){
		Collection<?> handlers = getIdPlugins(itemId, RefreshInfoItemEventFinishHandler.class);
		if(handlers != null){
			for(Object o : handlers){
				((RefreshInfoItemEventFinishHandler)o).
						onHandleRefreshInfoItemEventFinish(event,itemId);
			}
		}
	}
	
	public void requestLocateIfNeeded(){
		requestLocate();
	}
	
	@Override
	public void requestLocate() {
		super.requestLocate();
		// Only new forms are located; mNeedLocation then makes submit check for mock locations and
		// lets the wifi tip show.
		if(isModify() == false){
			mNeedLocation = true;
			for(GetLocationPlugin handler : getPlugins(GetLocationPlugin.class)){
				handler.onRequestLocate();
			}
			if(mWifiTipsAdapter != null){
				mWifiTipsAdapter.setIsShow(WUtils.isWifiEnabled(this) ? false : true);
			}
		}
	}
	
	@Override
	protected boolean onPreTabButtonDoneClicked() {
		// Done is allowed only when the base allows it and, if a location was requested, it is not
		// a mock one.
		if(super.onPreTabButtonDoneClicked()){
			if(mNeedLocation){
				if(checkCurrentLocationIsMock() == false){
					return true;
				}
			}else{
				return true;
			}
		}
		return false;
	}
	
	protected boolean checkCurrentLocationIsMock(){
		// A null location passes; a mock one shows a dialog and blocks the submit.
		if(mCurrentLocation != null && 
				XLocationManager.isMockLocation(mCurrentLocation)){
			WUtils.showMockLocationDialog(this);
			return true;
		}
		return false;
	}

	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		
		if(bSuccess){
			mCurrentLocation = location;
			mLocationDesc = XLocationManager.getLocationDesc(location);
			mLocationLat = location.getLatitude();
			mLocationLng = location.getLongitude();
			// A waiting submit goes ahead now, and clearing the flag keeps the ten-second timer
			// from submitting again; after a failure the flag stays set for the timer.
			if(mNeedSumbitAfterGetLocation){
				dismissXProgressDialog();
				submit();
				mNeedSumbitAfterGetLocation = false;
			}
		}
		
		// Plugins hear of every result, failed ones included.
		for(GetLocationPlugin listener : getPlugins(GetLocationPlugin.class)){
			listener.onGetLocationFinished(location, bSuccess);
		}
	}
	
	public String getLocationDesc(){
		return mLocationDesc;
	}
	
	public AMapLocation getCurrentLocation(){
		return mCurrentLocation;
	}
	
	protected void setCurrentLocationvalues(HashMap<String,String> values){
		mCurrentLocation = WUtils.mapValuesToLocation(values);
	}
	
	public double getCurrentLat(){
		return mLocationLat;
	}
	
	public double getCurrentLng(){
		return mLocationLng;
	}

	public String getCurrentLocationDesc() {
		return mLocationDesc;
	}
	
	protected void setLocationByLocationDraft(LocationDraftProtocol p){
		// Any exception is swallowed, and fields set before it keep their new values.
		try{
			HashMap<String,String> mapValues = p.getLocationValues();
			mLocationDesc = mapValues.get("location");
			mLocationLat = WUtils.safeParseDouble(mapValues.get("lat"));
			mLocationLng = WUtils.safeParseDouble(mapValues.get("lng"));
			
		}catch(Exception e){}
	}
	
	@Override
	protected void onSuccessFinishEventEnd(Event event) {
		if(event.isSuccess()){
			// After a successful submit the draft is removed if one was read or the form is new.
			if(mHadReadDraft || isModify() == false){
				deleteDraft();
			}
		}
		
		super.onSuccessFinishEventEnd(event);
	}
	
	public void deleteDraft(){
		// Cleared first so onDestroy does not write the draft back.
		mHadReadDraft = false;
		new Thread(){
			public void run() {
				XDB.getInstance().delete(FillActivity.this.getClass().getName(), DraftGroup.class, true);
			};
		}.start();
	}
	
	/**
	 * Serialized draft record whose id is the form subclass name.
	 */
	private static class DraftGroup extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public DraftGroup(String id) {
			super(id);
		}
		
		public HashMap<String,FindResult> mMapIdToDraft = new HashMap<String, FindResult>();

	}
	
	private void onDraftGroupReaded(DraftGroup draftGroup){
		// Only registered ids that are not on the ignore list are filled from the draft.
		for(String id : mMapIdToLaunchInfo.keySet()){
			FindResult fr = draftGroup.mMapIdToDraft.get(id);
			if(fr != null && isIgoneDraftId(id) == false){
				setInfoItemLaunchInfoResult(id,fr);
			}
		}
		checkInfoItemEmpty();
	}
	
	/**
	 * Created on first use and used as a set of ids that drafts must not fill.
	 */
	private HashMap<String,String> mMapIgoneDraftIds;
	public final void addIgoneDraftId(int id){
		addIgoneDraftId(getString(id));
	}
	
	public final void addIgoneDraftId(String id){
		if(mMapIgoneDraftIds == null){
			mMapIgoneDraftIds = new HashMap<String, String>();
		}
		mMapIgoneDraftIds.put(id, id);
	}
	
	public final boolean isIgoneDraftId(String id){
		return mMapIgoneDraftIds == null ? false : mMapIgoneDraftIds.containsKey(id);
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		// Buttons are told apart by comparing their ids with the localized strings.
		if(bi.getId().equals(getString(R.string.submit))){
			onSubmitTabButtonClicked();
		}else if(bi.getId().equals(getString(R.string.delete))){
			onDeleteTabButtonClicked();
		}
	}
	
	protected void onAfterCheckInfoItemEmpty(){};
	protected void onSubmitTabButtonClicked(){
		requestSubmit();
	};
	public void onOfflineSaveSuccessDialogBtnClicked(){
		finish();
	}

	/**
	 * The offline tag is the activity itself unless overridden.
	 */
	public Object generateOfflineTag(){
		return this;
	}
	
	public void saveOfflineUploadData(){
		HashMap<String, String> values = buildOfflineHttpValues();
		OfflineManager.getInstance().saveUploadData(getParentFunId(),values,generateOfflineTag());
	}
	
	public final String getCustomFieldsFunId() {
		return WUtils.getFunId(this);
	}
	
	public final String getParentFunId() {
		return WUtils.getParentFunId(this);
	}
	protected void onDeleteTabButtonClicked(){}
	
	protected HashMap<String,String> buildOfflineHttpValues(){
		//所有离线都要id 
		HashMap<String,String> mapValues = buildHttpValuesByFillProvider();
		String offlineId = getOfflineDataId();
		if(TextUtils.isEmpty(offlineId)){
			// Without an id from the "data" extra, the current fixed time in seconds serves as the
			// id.
			offlineId = String.valueOf(XApplication.getFixSystemTime() / 1000);
		}
		mapValues.put("id", offlineId);
		mapValues.put("time", String.valueOf(XApplication.getFixSystemTime() / 1000));
		if(!isModify()){
			String locationStr = mapValues.get("location");
			// New forms with no location get a placeholder string instead.
			if(TextUtils.isEmpty(locationStr)){
				mapValues.put("location", getString(R.string.offline_no_location));
			}
		}
		return mapValues;
	}
	
	public String getOfflineDataId(){
		// The extra is cast to IDObject; an absent extra gives "".
		IDObject ido = (IDObject) getIntent().getSerializableExtra("data");
		return ido == null ? "" : ido.getId();
	}
	
	protected void requestSubmit(){
		// Only a new online form with location waiting enabled and no location description waits;
		// any other case submits at once.
		if(isModify() == false 
				&& mIsOfflineMode == false && mDelayUploadWhenLocationEmpty &&
				TextUtils.isEmpty(getCurrentLocationDesc())){
			requestLocate();
			showXProgressDialog(getString(R.string.locating));
			mNeedSumbitAfterGetLocation = true;
			// After ten seconds the submit goes ahead with or without a location, unless the
			// location callback already did it.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mNeedSumbitAfterGetLocation){
						mNeedSumbitAfterGetLocation = false;
						dismissXProgressDialog();
						submit();
					}
				}
			}, 10*1000);
		}else{
			submit();
		}
	};
	
	protected void submit(){};

	@Override
	public void onWifiChange(boolean isConnected) {
		// The isConnected argument is not used; the tip depends on whether a location was
		// requested and wifi is enabled.
		if(mWifiTipsAdapter != null){
			mWifiTipsAdapter.setIsShow(mNeedLocation &&
					WUtils.isWifiEnabled(this) == false);
		}
	}
	
	/**
	 * Id plugin keyed by a system field's alias, called when custom fields load.
	 */
	public static interface SystemFieldsHandler{
		public void onHandleSystemFields(CustomFields cf);
	}
	
	/**
	 * Id plugin keyed by a system field's name, called when custom fields load.
	 */
	public static interface SystemFieldsByHttpKeyHandler{
		public void onHandleSystemFieldsByHttpKey(CustomFields cf);
	}
 
	/**
	 * Told of a click just before the provider launches; it cannot stop it.
	 */
	public static interface LaunchInfoItemIntercepter{
		public void onInterceptLaunchInfoItem(InfoItem ii,InfoItemLaunchProvider provider);
	}
	
	/**
	 * Returning true from any of these stops the activity launch.
	 */
	public static interface LaunchActivityInfoItemIntercepter{
		public boolean onInterceptLaunchActivityInfoItem(Intent i,InfoItemLaunchInfo li,InfoItem infoitem);
	}
	
	/**
	 * Called when a refresh event linked to this id ends.
	 */
	public static interface RefreshInfoItemEventFinishHandler{
		public void onHandleRefreshInfoItemEventFinish(Event event,String itemId);
	}
	
	/**
	 * Writes a field's value into the HTTP parameter map under whatever names it chooses.
	 */
	public static interface FillFindResultToHttpValueProvider{
		public void findResultToHttpValue(String id,FindResult findresult,HashMap<String, String> mapValues);
	}
	
	/**
	 * Returning true takes over the conversion and skips the field's own provider.
	 */
	public static interface FillFindResultToHttpValueProviderIntercepterPlugin{
		public boolean onInterceptBuildHttpValue(String id,FillFindResultToHttpValueProvider provider,
				FindResult fr,HashMap<String,String> values);
	}
	
	/**
	 * onLaunch reacts to a click; onBuildFindResult turns a raw string into a value.
	 */
	public static interface InfoItemLaunchProvider{
		public FindResult onBuildFindResult(String result);
		public void onLaunch(InfoItemLaunchInfo launchInfo,InfoItem ii,View v,FillActivity activity);
	}
	
	/**
	 * Told when a location is requested and when each location attempt ends.
	 */
	public static interface GetLocationPlugin{
		public void onRequestLocate();
		public void onGetLocationFinished(AMapLocation location,boolean isSuccess);
	}
}
