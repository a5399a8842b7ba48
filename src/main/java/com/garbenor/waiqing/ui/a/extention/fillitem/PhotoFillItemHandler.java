/*
 * Manages one photo item on a FillPhotoActivity form. addFillItem registers this plugin, builds
 * the InfoItem around a PhotoViewProvider, and creates the handler's own PhotoAdapter, whose
 * changes are copied back to the activity as the item's find result. Grid clicks either start the
 * camera or chooser from the add cell, or open a photo viewer. mHandleResult marks that the next
 * picture callback or activity result belongs to this handler, and needHandleResult reads and
 * clears it. On submit, the photos are sent as a JSON array under mPhotoHttpName, with local paths
 * swapped for upload URLs where the upload helper knows them.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.GridAdapterWrapper.OnGridItemClickListener;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillActivity.EmptyChecker;
import com.garbenor.waiqing.activity.FillActivity.FillFindResultToHttpValueProvider;
import com.garbenor.waiqing.activity.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.activity.FillActivity.SetFindResultHandler;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity.CheckPhotoChangedPlugin;
import com.garbenor.waiqing.activity.FillPhotoActivity.GetPhotoInfoPlugin;
import com.garbenor.waiqing.activity.FillPhotoActivity.OnPictureChoosePlugin;
import com.garbenor.waiqing.activity.FillPhotoLookActivity;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider.PhotoAdapterCreator;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider.UIParam;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class PhotoFillItemHandler extends ActivityPlugin<FillPhotoActivity>
		implements OnGridItemClickListener,SetFindResultHandler,
		OnPictureChoosePlugin,EmptyChecker,CheckPhotoChangedPlugin,
		GetPhotoInfoPlugin,FillFindResultToHttpValueProvider,PhotoAdapterCreator{
	
	/**
	 * Request code passed to FillPhotoLookActivity; onActivityResult only processes results
	 * carrying this code.
	 */
	public static final int RequestCode_LookPhoto = 3000;
	
	private String mId;

	private PhotoAdapter mPhotoAdapter;
	
	/**
	 * HTTP key for the photo JSON array; change it through setHttpName so the custom-fields key
	 * mapping follows.
	 */
	protected String mPhotoHttpName = "pics";
	/**
	 * When true, the add cell launches the camera; when false, it opens the photo chooser.
	 */
	protected boolean mOnlyCamera = true;
	
	/**
	 * Optional override; when set, grid clicks go here instead of handleGridItemClicked.
	 */
	protected OnGridItemClickListener mOnGridItemClickListener;
	/**
	 * Set when this handler launches a camera, chooser or viewer, so the shared picture callback
	 * and activity results are taken only by the handler that asked; cleared on first read and
	 * kept in saved instance state.
	 */
	private boolean mHandleResult;
	
	/**
	 * Set true whenever photos are added or deleted, and reported by onCheckPhotoChanged; it goes
	 * back to false only through setPhotoChanged.
	 */
	private boolean mPhotoChanged;//拍照没保存的可能
	
	/**
	 * Appends a fresh InfoItemAdapter section to the given SectionAdapter, then delegates to the
	 * matching overload.
	 */
	public void addFillItem(String id,FillActivity fa,SectionAdapter firstSectionAdapter,boolean mustFit,boolean addTip){
		InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
		firstSectionAdapter.addSection(infoItemAdapter);
		addFillItem(id, fa, infoItemAdapter, mustFit, addTip);
	}
	
	public void addFillItem(String id,FillActivity fa,SectionAdapter firstSectionAdapter,boolean mustFit,UIParam uiParam){
		InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
		firstSectionAdapter.addSection(infoItemAdapter);
		addFillItem(id, fa, infoItemAdapter, mustFit, uiParam);
	}
	
	public void addFillItem(String id,String name,FillActivity fa,SectionAdapter firstSectionAdapter,boolean mustFit,UIParam uiParam){
		InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
		firstSectionAdapter.addSection(infoItemAdapter);
		addFillItem(id,name, fa, infoItemAdapter, mustFit, uiParam);
	}
	
	public void addFillItem(String id,FillActivity fa,InfoItemAdapter infoItemAdapter,boolean mustFit,boolean addTip){
		addFillItem(id, null, fa, infoItemAdapter, mustFit, addTip);
	}
	
	public void addFillItem(String id,FillActivity fa,InfoItemAdapter infoItemAdapter,boolean mustFit,UIParam uiParam){
		addFillItem(id, null, fa, infoItemAdapter, mustFit, uiParam);
	}
	public void addFillItem(String id,String name,FillActivity fa,InfoItemAdapter infoItemAdapter,boolean mustFit,boolean addTip){
		addFillItem(id, name, fa, infoItemAdapter, mustFit, new UIParam().setAddTip(addTip));
	}
	/**
	 * mId must be set first, because the InfoItem, the observer and the saved-state key all use
	 * it.
	 */
	public void addFillItem(String id,String name,FillActivity fa,InfoItemAdapter infoItemAdapter,boolean mustFit,UIParam uiParam){
		mId = id;
		fa.registerPlugin(this);
		
		PhotoViewProvider vp = new PhotoViewProvider(this, this);
		InfoItem ii = InfoItem.buildFillItem(mId)
				.name(name)
				.viewProvider(vp)
				.extra(uiParam);
		// An item that must be filled is built as not allowed to be empty.
		new FillItemBuilder(ii)
		.canEmpty(!mustFit)
		.idPlugin(this)
		.build(infoItemAdapter,fa);
		
		// The adapter is created after the item is built, so onCheckEmpty guards against null.
		mPhotoAdapter = new PhotoAdapter();
		mPhotoAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// On every notified change, the current photos are copied into a new FindResult
				// and stored on the item, so views and empty checks see the live list.
				mActivity.setInfoItemLaunchInfoResult(mId, PhotoViewProvider.buildFindResult(mId, mPhotoAdapter.getAllItem()));
			}
		});
		
		fa.addIgoneDraftId(id);
		fa.setEmptyInfoItemLaunchInfoResult(id);
		// Registers the key under its current name; setHttpName moves this mapping if the name
		// changes later.
		fa.getCustomFieldsHandler().registerHttpKeyToInfoItemId(getHttpKey(), mId);
	}
	
	/**
	 * Before addFillItem (mActivity null), only the field changes, and addFillItem later registers
	 * the new name through getHttpKey.
	 */
	public PhotoFillItemHandler setHttpName(String name){
		if(mActivity != null){
			mActivity.getCustomFieldsHandler().unregisterHttpKeyToInfoItemId(mPhotoHttpName,mId);
		}
		mPhotoHttpName = name;
		if(mActivity != null){
			mActivity.getCustomFieldsHandler().registerHttpKeyToInfoItemId(name,mId);
		}
		return this;
	}
	
	public PhotoFillItemHandler setOnGridItemClickListener(OnGridItemClickListener l){
		mOnGridItemClickListener = l;
		return this;
	}
	
	public PhotoFillItemHandler setOnlyCamera(boolean value){
		mOnlyCamera = value;
		return this;
	}
	
	/**
	 * Called by PhotoViewProvider when it builds the grid; the activity decides which adapter to
	 * use.
	 */
	@Override
	public PhotoAdapter onCreatePhotoAdapter() {
		return mActivity.onCreatePhotoAdapter();
	}
	
	public String getHttpKey(){
		return mPhotoHttpName;
	}
	
	public void setPhotoChanged(boolean value){
		mPhotoChanged = value;
	}
	
	public void replacePhotos(Collection<String> collection){
		mPhotoAdapter.replaceAll(collection);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The key includes mId so that several photo items in one activity keep separate flags;
    	// restore therefore needs mId already set by addFillItem.
    	outState.putBoolean("handle_pic"+mId, mHandleResult);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if(savedInstanceState != null){
    		mHandleResult = savedInstanceState.getBoolean("handle_pic"+mId,false);
    	}
    }
	
	@Override
	public void onHandleFindResult(String id, FindResult findResult) {
		// Loads photos through the not-notifying replace, so the observer does not immediately
		// write a find result back.
		mPhotoAdapter.replaceAllNotNotify(PhotoViewProvider.getPhotos(findResult));
	}

	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View v,
			int position) {
		if(mOnGridItemClickListener == null){
			handleGridItemClicked(v, position);
		}else{
		    // The flag is set before delegating, so results from whatever the custom listener
		    // launches are still accepted.
		    mHandleResult = true;
			mOnGridItemClickListener.onGridItemClicked(adapter, v, position);
		}
	}
	
	public void handleGridItemClicked(View v,int position){
		this.mHandleResult = false;
		// The cell at index getRealCount, one past the last photo, is treated as the add cell. For
		// example, with 3 photos at positions 0 to 2, position 3 adds a photo if 3 is below the
		// max count; otherwise a toast shows the limit and the flag stays false.
		if(position == mPhotoAdapter.getRealCount()){
			if(mPhotoAdapter.getRealCount() < mPhotoAdapter.getMaxCount()){
				mHandleResult = true;
				if(mOnlyCamera){
					mActivity.launchCameraPhoto(false);
				}else{
					mActivity.choosePhoto(false);
				}
			}else{
				ToastManager.getInstance(XApplication.getApplication()).show(
						XApplication.getApplication().getString(
								R.string.photo_add_limit, mPhotoAdapter.getMaxCount()));
			}
    	}else{//look photo
    		mHandleResult = true;
    		String photo = (String) mPhotoAdapter.getItem(position);
    		InfoItem ii = mActivity.findInfoItem(mId);
    		// An item that is not found, or is a fill item, opens the editable viewer for a result
    		// that can report deletions; otherwise a read-only viewer opens with no result.
    		if(ii == null || ii.isFillItem()){//fill look
    			FillPhotoLookActivity.launchForResult(mActivity, photo, new ArrayList<String>(mPhotoAdapter.getAllItem()), RequestCode_LookPhoto);
    		}else{//just look
    			LookPhotosActivity.launch(mActivity, 
    					photo, new ArrayList<String>(mPhotoAdapter.getAllItem()));
    		}
    	}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// needHandleResult runs first, so the flag is consumed even for canceled results or other
    	// request codes.
    	if(needHandleResult() && resultCode == Activity.RESULT_OK){
    		if(requestCode == RequestCode_LookPhoto){
    			onLookPhotoActivityResult(data);
    		}
    	}
    }
	
	/**
	 * Read-and-clear: returns true at most once per setting of mHandleResult.
	 */
	protected boolean needHandleResult(){
        boolean needhandle = false;
        if(this.mHandleResult){
            this.mHandleResult = false;
            needhandle = true;
        }
        return needhandle;
	}
	
	protected void onLookPhotoActivityResult(Intent data){
	    if(mPhotoAdapter != null){
            // The viewer returns the paths the user deleted under the "delete" extra; the activity
            // then re-checks empty state.
            List<String> delete = data.getStringArrayListExtra("delete");
            mPhotoAdapter.removeAllItem(delete);
            mPhotoChanged = true;
            
            mActivity.checkInfoItemEmpty();
		}
	}
	
	@Override
	public void onPictureChoosed(String filePath, String displayName) {
	    // The picture callback is shared across plugins, so only the handler that launched the
	    // camera or chooser acts on it. The added path is the watermarked copy at a newly
	    // generated path, not the original file.
	    if(needHandleResult()){
	          String newpath = mActivity.generateCameraPath();
	          mActivity.addWaterMark(filePath, newpath);
	          mPhotoAdapter.addItem(newpath);
	          mPhotoChanged = true;
	          
	          mActivity.checkInfoItemEmpty();
	    }
	}

	@Override
	public boolean onCheckEmpty(FillActivity fillActivity, FindResult findResult) {
		// A null adapter (before addFillItem) counts as not empty; otherwise the item is empty
		// with zero photos.
		return mPhotoAdapter != null && mPhotoAdapter.getRealCount() <= 0;
	}
	
	@Override
	public boolean onCheckPhotoChanged() {
		return mPhotoChanged;
	}
	
	@Override
	public void findResultToHttpValue(String id, FindResult findResult,HashMap<String, String> mapValue) {
		// Ignores id and findResult and serializes the live adapter contents instead.
		mapValue.put(mPhotoHttpName, buildPhotoJsonArray().toString());
	}
	
	/**
	 * Paths starting with "http" pass through unchanged. A local path such as /sdcard/a.jpg is
	 * replaced by its upload URL if the helper returns one, and kept as is otherwise. With no
	 * adapter or no photos, the result is an empty array.
	 */
	public JSONArray buildPhotoJsonArray(){
		JSONArray ja = new JSONArray();
		PhotoAdapter pa = mPhotoAdapter;
		if(pa != null && pa.getRealCount() > 0){
			for(String path : pa.getAllItem()){
				if(path.startsWith("http")){
					ja.put(path);
				}else{
					String url = mActivity.getUploadFileHelper().getUrl(path);
					if(!TextUtils.isEmpty(url)){
						path = url;
					}
					
					ja.put(path);
				}
			}
		}
		return ja;
	}

	/**
	 * Unlike onCheckEmpty, this and getPhotos assume addFillItem has already created the adapter.
	 */
	@Override
	public int getPhotoCount() {
		return mPhotoAdapter.getRealCount();
	}

	@Override
	public Collection<String> getPhotos() {
		return mPhotoAdapter.getAllItem();
	}
	
}
