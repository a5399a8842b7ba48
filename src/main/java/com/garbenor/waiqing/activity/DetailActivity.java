/*
 * Base detail screen that shows one item in a sectioned list, with a tab-button bar, and refreshes
 * it from events. When a refresh event or a bound update event succeeds, its BaseItem return value
 * goes through updateBaseItem. That method sets the delete and modify buttons, fills custom
 * fields, writes mapped values into rows by id and notifies update plugins. The modify button
 * opens a fill screen only when a subclass fills the launch bundle. A photo row can be added and
 * kept in step with a PhotoAdapter.
 */
package com.garbenor.waiqing.activity;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.extention.customfields.DetailCustomFieldsListener;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DetailActivity extends PullToRefreshTabButtonActivity implements PhotoViewProvider.PhotoAdapterCreator{
	
	protected PhotoAdapter mPhotoAdapter;
	protected SectionAdapter mSectionAdapter;
	
	/**
	 * Used as a set of event codes whose successful end should refresh the item; key and value are
	 * both the code, and a lookup miss returns the -1 default.
	 */
	private SparseIntArray mUpdateEventCode = new SparseIntArray();
	
	/**
	 * The modify button starts hidden and is shown by updateBaseItem only for an item in edit mode
	 * that can be edited.
	 */
	protected void initDefaultTabButton() {
		addEditTabButton();
		mTabButtonAdapter.hideItem(R.string.modify);
	}
	
	public void addEditTabButton(){
		mTabButtonAdapter.addItem(R.string.modify, R.drawable.tab_btn_edit);
	}
	
	public void addPhotoAdapter(){
		addPhotoAdapter(mSectionAdapter);
	}
	
	public void addPhotoAdapter(SectionAdapter sa){
		InfoItemAdapter adapter = new InfoItemAdapter();
		sa.addSection(adapter);
		addPhotoAdapter(adapter);
	}
	
	public void addPhotoAdapter(InfoItemAdapter adapter){
		addPhotoAdapter("photo", adapter);
	}
	
	/**
	 * Adds a row with the given id, drawn by a PhotoViewProvider, and creates a PhotoAdapter. Each
	 * data change of that adapter rebuilds the row's result from all photos and refreshes the
	 * row's adapter. The new PhotoAdapter replaces mPhotoAdapter, so getPhotoAdapter returns the
	 * one from the latest call.
	 */
	public void addPhotoAdapter(String id,InfoItemAdapter adapter){		
		final String id_temp = id;
		final InfoItemAdapter.InfoItem ii = InfoItemAdapter.InfoItem.build(id_temp, id_temp).viewProvider(new PhotoViewProvider(this, this));		
		adapter.addItem(ii);
		
		final PhotoAdapter pa = new PhotoAdapter();
		pa.registerDataSetObserver(new DataSetObserver(){
			@Override
			public void onChanged() {
				super.onChanged();
				ii.update(PhotoViewProvider.buildFindResult(id_temp, pa.getAllItem()));
				adapter.notifyDataSetChanged();
			}
		});
		mPhotoAdapter = pa;
	}
	
	@Override
	public PhotoAdapter onCreatePhotoAdapter() {
		return new PhotoAdapter();
	}
	
	public PhotoAdapter getPhotoAdapter(){
		return mPhotoAdapter;
	}
	
	/**
	 * An empty description shows the no_location text in orange, and any other description shows
	 * in gray. The arrow changes only when hasArrow is true: hidden without a location, shown with
	 * one. If no row has the id, nothing happens.
	 */
	protected void updateLocationDesc(int infoItemLocationId,String locationDesc,boolean hasArrow){
		InfoItemAdapter.InfoItem ii = InfoItemAdapter.findInfoItemById(mSectionAdapter, infoItemLocationId);
        if(ii != null){
        	if(TextUtils.isEmpty(locationDesc)){
            	ii.mInfo = getString(R.string.no_location);
            	ii.mInfoColorResId = R.color.orange;
            	if(hasArrow){
	            	ii.mShowArrow = false;
            	}
            }else{
            	ii.mInfo = locationDesc;
            	ii.mInfoColorResId = com.garbenor.library.R.color.gray;
            	if(hasArrow){
            		ii.mShowArrow = true;
            	}
            }
        }
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position) {
		super.onGridItemClicked(gaw, v, position);
		// Only taps on a grid wrapping a PhotoAdapter open the viewer, which starts at the tapped
		// photo within the full photo list.
		if(gaw.getWrappedAdapter() instanceof PhotoAdapter){
			launchLookPhotosActivity((PhotoAdapter)gaw.getWrappedAdapter(), position);
		}
	}
	
	public void launchLookPhotosActivity(PhotoAdapter pa,int position){
		if(pa != null){
			String photo = (String) pa.getItem(position);
	        // The photo list is copied into a new ArrayList before it is handed to the viewer.
	        LookPhotosActivity.launch(this, photo, new ArrayList<String>(pa.getAllItem()));
		}	        
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		if(bi.getId().equals(getString(R.string.modify))){
			onModifyButtonClicked();
		}
	}
	
	/**
	 * Marks the code so that onEventRunEnd feeds its successful BaseItem result into
	 * updateBaseItem, and subscribes to the code through addAndManageEventListener.
	 */
	public void bindUpdateEventCode(int eventCode){
		mUpdateEventCode.put(eventCode, eventCode);
		addAndManageEventListener(eventCode);
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		// A failed refresh leaves the UI as it was.
		if(event.isSuccess()){
			updateBaseItem(event.findReturnParam(BaseItem.class));
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// This runs for every finished event, so the lookup limits updates to codes registered
		// through bindUpdateEventCode.
		if(event.isSuccess() && mUpdateEventCode.get(event.getEventCode(), -1) != -1){
			updateBaseItem(event.findReturnParam(BaseItem.class));
		}
	}
	
	/**
	 * A null item is ignored. Button visibility changes only in edit mode: delete follows is_del
	 * and modify follows canEdit. After that come custom fields, then mapped rows, then plugins,
	 * in that order.
	 */
	public void updateBaseItem(BaseItem bi){
		if(bi != null){
			if(bi.useEditMode()){
				mTabButtonAdapter.showItem(R.string.delete, bi.is_del);
		    	mTabButtonAdapter.showItem(R.string.modify, bi.canEdit());
			}
			loadCustomFields(bi.ext_field);
			updateUIByObjectToFindResultProvider(bi);
			for(UpdateUIActivityPlugin ap:getPlugins(UpdateUIActivityPlugin.class)){
				ap.onUpdateUI(bi);
			}
		}
	}
	
	protected void onModifyButtonClicked(){
		launchFillActivity();
	}
	
	protected void launchFillActivity(){
		// Nothing launches unless a fill class is found and onInitLaunchFillActivityBundle returns
		// true. The default returns false, so subclasses must override it to make editing open a
		// screen.
		Class<?> cls = getFillActivityClass();
		if(cls != null){
			Bundle b = new Bundle();
			if(onInitLaunchFillActivityBundle(b)){
				SystemUtils.launchActivityForResult(this, cls, b, getLaunchFillActivityRequestCode());
			}
		}
        
	}
	
	protected boolean onInitLaunchFillActivityBundle(Bundle b){
		return false;
	}
	
	protected Class<?> getFillActivityClass(){
		return FunReflectManager.getFillActivityClass(this);
	}
	
	protected int getLaunchFillActivityRequestCode(){
		return -1;
	}
	
	@Override
	public void setCustomFieldsLoader(InfoItemAdapter adapter) {
		super.setCustomFieldsLoader(adapter);
		// Besides the base loader, hides the view on first load and registers a listener linking
		// the section adapter with the given adapter.
		setIsHideViewFirstLoad(true);
		getCustomFieldsHandler().addCustomFieldsListener(new DetailCustomFieldsListener(mSectionAdapter, adapter));
	}

	@Override
	public void loadCustomFields(List<CustomFields> cfs){
		// A null or empty list does nothing, not even a plugin notification. Only fields marked
		// for custom use update a row, matched by alias. Every SetCustomFieldsPlugin then receives
		// the full list.
		if(cfs != null && cfs.size() > 0){
			super.loadCustomFields(cfs);
			for(CustomFields cf:cfs){
				if(cf.isCustomUse()){
					FindActivity.FindResult fr = CustomFieldsManager.getInstance().buildFindResult(cf);
					InfoItemAdapter.updateInfoItem(mSectionAdapter, cf.alias, fr);
				}
			}
			notifySetCustomFieldsHandler(cfs, mSectionAdapter);
		}		
	}
	
	/**
	 * Each non-null result is written into the row whose id equals its map key; null results leave
	 * their rows unchanged.
	 */
	public <T> void updateUIByObjectToFindResultProvider(T item){
		Map<String, FindActivity.FindResult> results = runObjectToFindResultProvider(item);
		for(Map.Entry<String, FindActivity.FindResult> e:results.entrySet()){
			FindActivity.FindResult fr = e.getValue();
			if(fr != null){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, e.getKey(), fr);
			}
		}
	}
	
	/**
	 * Plugins notified by updateBaseItem with each non-null item after the rows are updated.
	 */
	public static interface UpdateUIActivityPlugin<T>{
		public void onUpdateUI(T item);
	}
	
	
	
	/**
	 * Plugins given the full custom field list and section adapter after the custom field rows are
	 * filled.
	 */
	public static interface SetCustomFieldsPlugin{
		public void onHandleSetCustomFields(List<CustomFields> cfs,
				SectionAdapter adapter);
	}
	
	public void notifySetCustomFieldsHandler(List<CustomFields> cfs,SectionAdapter adapter){
		for(SetCustomFieldsPlugin h:getPlugins(SetCustomFieldsPlugin.class)){
			h.onHandleSetCustomFields(cfs, adapter);
		}
	}
}
