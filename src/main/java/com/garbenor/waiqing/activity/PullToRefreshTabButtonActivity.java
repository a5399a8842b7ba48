package com.garbenor.waiqing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.amap.api.location.AMapLocation;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.ui.IdPluginCallback;
import com.garbenor.waiqing.ui.ObjectToFindResultProvider;
import com.garbenor.waiqing.ui.TabButtonActivityPluginListener;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsHandler;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A pull-to-refresh list with a row of tab buttons below it (R.id.hlv, back button first).
 * Clicks on info items, their child views, grid cells and tab buttons come to the on...Clicked
 * methods; plugins can be bound to an item id (registerIdPlugin) and found again with
 * getIdPlugins. A click on the done button (icon tab_btn_done) goes on only when
 * onPreTabButtonDoneClicked allows it. requestLocate asks XLocationManager for the position,
 * which comes back to onGetLocationFinished.
 */
public abstract class PullToRefreshTabButtonActivity extends PullToRefreshActivity implements
		OnChildViewClickListener,GridAdapterWrapper.OnGridItemClickListener,
		XLocationManager.OnGetLocationListener{
	
	/**
	 * Handles a click on a child view (e.g. the arrow or a phone button) of one info item.
	 */
	public static interface InfoItemChildViewClickHandler{
		public void onHandleChildViewClicked(InfoItemAdapter.InfoItem infoItem, int resId, View v);
	}
	
	protected TabButtonAdapter mTabButtonAdapter;
	protected HListView mTabButtonListView;
	
	private HashMap<String, List<Object>> mMapIdToPlugins = new HashMap<String, List<Object>>();
	
	@SuppressWarnings("rawtypes")
	private List<ObjectToFindResultProvider> mObjectToFindResultProviders = new ArrayList<ObjectToFindResultProvider>();
	
	private CustomFieldsHandler mCustomFieldsHandler;
	
	/**
	 * Whether the form's custom field definitions are fetched from the server (read by
	 * FillActivity once super.onCreate, which builds the adapters, returned).
	 */
	protected boolean mUseCustomFields;
	
	private boolean mIsLocateRequested;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onInitTabButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the location updates asked for by requestLocate end with the screen
		if(mIsLocateRequested){
			XLocationManager.cancelCurrentLocationListener();
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		ba.mAddBackButton = true;
	}
	
	/**
	 * Sets up the tab button row when the layout has one; without it mTabButtonAdapter stays null.
	 */
	protected void onInitTabButton(){
		View view = findViewById(R.id.hlv);
		if(view != null && view instanceof HListView){
			mTabButtonListView = (HListView)view;
			mTabButtonAdapter = new TabButtonAdapter(this);
			mTabButtonAdapter.addBackItem();
			mTabButtonAdapter.setOnChildViewClickListener(this);
			((HListView)view).setAdapter(mTabButtonAdapter);
		}
	}
	
	public TabButtonAdapter getTabButtonAdapter(){
		return mTabButtonAdapter;
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		if(item instanceof TabButtonAdapter.TabButtonInfo && adapter instanceof TabButtonAdapter){
			TabButtonAdapter.TabButtonInfo tbi = (TabButtonAdapter.TabButtonInfo)item;
			if(tbi.mIcon == R.drawable.tab_btn_done && !onPreTabButtonDoneClicked()){
				return;
			}
			// Plugins may take the click first; only an unhandled click reaches onTabButtonClicked.
			if(!TabButtonActivityPluginListener.notifyTabButtonClickActivityPlugin(this, 
					(TabButtonAdapter)adapter, tbi)){
				onTabButtonClicked(tbi);
			}
		}else if(item instanceof InfoItemAdapter.InfoItem){
			onInfoItemChildViewClicked((InfoItemAdapter.InfoItem)item, viewId, v);
		}
	}
	
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi){
	}
	
	/**
	 * Called before a click on the done button is handled; false drops the click.
	 */
	protected boolean onPreTabButtonDoneClicked(){
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof InfoItemAdapter.InfoItem){
			onInfoItemClicked((InfoItemAdapter.InfoItem)item, view);
		}
	}
	
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View v){
	}
	
	protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem infoItem, int viewId, View v){
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position) {
	}
	
	// ---- plugins bound to an item id ----
	
	/**
	 * Binds a plugin to the item id; it is registered as a plugin of this activity as well, and an
	 * IdPluginCallback learns its id.
	 */
	public void registerIdPlugin(String id, Object plugin){
		if(plugin == null){
			return;
		}
		List<Object> plugins = mMapIdToPlugins.get(id);
		if(plugins == null){
			plugins = new ArrayList<Object>();
			mMapIdToPlugins.put(id, plugins);
		}
		if(!plugins.contains(plugin)){
			plugins.add(plugin);
		}
		registerPlugin(plugin);
		if(plugin instanceof IdPluginCallback){
			((IdPluginCallback)plugin).pluginRegistered(id);
		}
	}
	
	/**
	 * The plugins bound to the id that are instances of the class; empty, never null.
	 */
	@SuppressWarnings("unchecked")
	public <T> Collection<T> getIdPlugins(String id, Class<T> c){
		List<T> ret = new ArrayList<T>();
		List<Object> plugins = mMapIdToPlugins.get(id);
		if(plugins != null){
			for(Object o : plugins){
				if(c.isInstance(o)){
					ret.add((T)o);
				}
			}
		}
		return ret;
	}
	
	// ---- object to find result ----
	
	public void addObjectToFindResultProvider(ObjectToFindResultProvider<?> provider){
		if(provider != null && !mObjectToFindResultProviders.contains(provider)){
			mObjectToFindResultProviders.add(provider);
		}
	}
	
	/**
	 * Lets every provider turn the object into results keyed by item id.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Map<String, FindActivity.FindResult> runObjectToFindResultProvider(T item){
		HashMap<String, FindActivity.FindResult> results = new LinkedHashMap<String, FindActivity.FindResult>();
		if(item != null){
			for(ObjectToFindResultProvider p : mObjectToFindResultProviders){
				p.objectToFindResult(item, results);
			}
		}
		return results;
	}
	
	// ---- custom fields ----
	
	public CustomFieldsHandler getCustomFieldsHandler(){
		if(mCustomFieldsHandler == null){
			mCustomFieldsHandler = new CustomFieldsHandler();
		}
		return mCustomFieldsHandler;
	}
	
	/**
	 * The screen gets its custom field definitions from the server (see mUseCustomFields).
	 */
	public void setUseCustomFields(){
		mUseCustomFields = true;
	}
	
	/**
	 * The adapter will show the custom fields, so they are fetched; subclasses add the listener
	 * that puts them there.
	 */
	public void setCustomFieldsLoader(InfoItemAdapter adapter){
		getCustomFieldsHandler();
		setUseCustomFields();
	}
	
	public void loadCustomFields(List<CustomFields> cfs){
		if(cfs != null){
			getCustomFieldsHandler().loadCustomFields(cfs);
		}
	}
	
	// ---- location ----
	
	/**
	 * Asks for the current position; it comes to onGetLocationFinished (after 30 seconds
	 * without a fix with bSuccess false).
	 */
	public void requestLocate(){
		mIsLocateRequested = true;
		XLocationManager.requestGetLocation(this);
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
	}
	
	// ---- date picker ----
	
	/**
	 * Shows a date picker at the date; maxTime and minTime (milliseconds, 0 = no limit) bound
	 * the dates that can be picked. The picked date comes to onDateChooseResult.
	 */
	public void showDatePicker(int year, int month, int day, long maxTime, long minTime){
		DatePickerDialog dialog = new DatePickerDialog(this, R.style.DatePickerDialog, 
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// the time of day is kept from now
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						onDateChooseResult(c);
					}
				}, year, month, day);
		if(minTime > 0){
			dialog.getDatePicker().setMinDate(minTime);
		}
		if(maxTime > 0){
			dialog.getDatePicker().setMaxDate(maxTime);
		}
		dialog.show();
	}
	
	/**
	 * The date picked in the picker of showDatePicker.
	 */
	protected void onDateChooseResult(Calendar c){
	}
}
