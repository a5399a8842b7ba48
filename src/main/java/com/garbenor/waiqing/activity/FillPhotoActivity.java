/*
 * Adds photo handling to a fill form. Photos live in plugins (PhotoFillItemHandler and the nested
 * plugin interfaces), and the activity asks them to count, collect and replace photos and to
 * report changes. When the form is not in modify mode, a draft passed as the "draft" extra is
 * loaded on create and restores location and photos. Saving a draft builds an IDObject from the
 * offline values, stores it in XDB and notifies listeners. Submitting first uploads local photo
 * paths through XUploadFileHelper and then, in onUploadFinish, pushes the add or modify event that
 * subclasses implement; with no photos it pushes the event directly.
 */
package com.garbenor.waiqing.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.FilePaths;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XUploadFileHelper;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.offline.OfflineUploadData;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FillPhotoActivity extends FillActivity implements XUploadFileHelper.OnUploadListener{

	/**
	 * Plugin id of the photo fill item used by grid clicks, http names, change flags and JSON
	 * building; replacePhotos(Collection) and addPhotoAdapterSet pass the literal "default"
	 * instead, so both must stay equal for those calls to reach the same handler.
	 */
	protected String 		mDefaultPhotoFillId = "default";
	protected PhotoDraftProtocol mPhotoDraft;
	protected XUploadFileHelper	mUploadHelper;
	/**
	 * Text drawn as the location line of water marks; it is restored from saved state, copied from
	 * a loaded location draft and replaced on each successful location fix.
	 */
	protected String mPhotoWaterMaskLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			mPhotoWaterMaskLocation = savedInstanceState.getString("water_mask_location");
		}
		// The helper is both registered as a plugin and kept in mUploadHelper, which requestUpload
		// and getUploadFileHelper read.
		registerPlugin(mUploadHelper = new XUploadFileHelper(this));
		loadPhotoDraft();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the camera temp folder that generateCameraPath writes captured images into.
		FileHelper.deleteFolder(FilePaths.getCameraTempFolderPath());
	}

	@Override
	protected boolean onCheckShowSureCancelFillDialog() {
		return checkPhotoChanged() || super.onCheckShowSureCancelFillDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("water_mask_location", mPhotoWaterMaskLocation);
	}
	
	/**
	 * Returns true as soon as one CheckPhotoChangedPlugin reports a change, and false when none
	 * are registered.
	 */
	protected boolean checkPhotoChanged(){
		for(CheckPhotoChangedPlugin handler : getPlugins(CheckPhotoChangedPlugin.class)){
			if(handler.onCheckPhotoChanged()){
				return true;
			}
		}
		return false;
	}
	
	protected void loadPhotoDraft(){
		// Drafts are only read for new entries; in modify mode mPhotoDraft stays null, so draft
		// location values and draft deletion never apply.
		if(isModify() == false){
			mPhotoDraft = getPhotoDraft();
			if(mPhotoDraft != null){
				onDraftLoaded();
			}
		}
	}
	
	protected void onDraftLoaded(){
		// A location draft sets the form location, and the resulting mLocationDesc also becomes
		// the water-mark location; plugins are only told when it is non-empty.
		if(mPhotoDraft instanceof LocationDraftProtocol){
			setLocationByLocationDraft((LocationDraftProtocol)mPhotoDraft);
			mPhotoWaterMaskLocation = mLocationDesc;
			if(TextUtils.isEmpty(mLocationDesc) == false){
				for(SetDraftLocationPlugin h : getPlugins(SetDraftLocationPlugin.class)){
					h.setDraftLocation(mLocationDesc);
				}
			}
		}
		// Reached only with a non-null draft; its pictures replace the photos of the "default"
		// item.
		replacePhotos(mPhotoDraft.getPics());
	}
	
	public void replacePhotos(Collection<String> photos){
		replacePhotos("default", photos);
	}
	
	public void replacePhotos(String id,Collection<String> photos){
		// Every handler registered under the id receives the same collection.
		for(PhotoFillItemHandler h : getIdPlugins(id, PhotoFillItemHandler.class)){
			h.replacePhotos(photos);
		}
	}
	
	public boolean isEmptyAdd(){
		// True only for a fresh entry: not modifying and no "draft" extra in the intent.
		return isModify() == false && getIntent().hasExtra("draft") == false;
	}
	
	public Object getModifyDataOrDraft(){
		// Prefers the "data" extra (the record being modified) and falls back to the loaded draft,
		// which may be null.
		Object obj = getIntent().getSerializableExtra("data");
		return obj == null ? mPhotoDraft : obj;
	}
	
	@Override
	protected void onAfterCheckInfoItemEmpty() {
		super.onAfterCheckInfoItemEmpty();
		// Re-evaluated after each empty check, so the save-draft tab tracks the current state.
		mTabButtonAdapter.setEnableItem(R.string.clientvisit_save_draft, onCheckDraftEnable());
	}
	
	protected void setPhotoChanged(boolean bChanged){
		for(PhotoFillItemHandler h : getIdPlugins(mDefaultPhotoFillId,PhotoFillItemHandler.class)){
			h.setPhotoChanged(bChanged);
		}
	}
	
	protected boolean onCheckDraftEnable(){
		// Needs a photo or form change plus either at least one photo or an empty-find-results
		// check that passes; e.g. a changed text field with 0 photos enables the tab only if
		// isFindResultsEmpty returns true.
		return (checkPhotoChanged() || super.onCheckFillChange()) && 
				(getPhotoCount() > 0 || isFindResultsEmpty(buildCurrentFindResultData()));
	}

	public int getPhotoCount(){
		int count = 0;
		// Sums across all photo plugins; two handlers holding 2 and 3 photos give 5.
		for(GetPhotoInfoPlugin handler : getPlugins(GetPhotoInfoPlugin.class)){
			count += handler.getPhotoCount();
		}
		return count;
	}
	
	public List<String> getAllPhoto(){
		List<String> temps = new ArrayList<String>();
		// Concatenates each plugin's photos in plugin order without removing duplicates.
		for(GetPhotoInfoPlugin handler : getPlugins(GetPhotoInfoPlugin.class)){
			temps.addAll(handler.getPhotos());
		}
		return temps;
	}
	
	@Override
	protected boolean onCheckFillChange() {
		return checkPhotoChanged() || super.onCheckFillChange();
	}
	
	public void addPhotoAdapterSet(SectionAdapter sectionAdapter,boolean bMustFit,boolean bAddTip){
		// Each call creates a new handler for the "default" id that attaches its fill item to
		// sectionAdapter.
		new PhotoFillItemHandler().addFillItem("default", this, sectionAdapter, bMustFit, bAddTip);
	}
	
	public void addPhotoAdapterSet(SectionAdapter sectionAdapter,boolean bMustFit,PhotoViewProvider.UIParam param){
		new PhotoFillItemHandler().addFillItem("default", this, sectionAdapter, bMustFit, param);
	}
	
	/**
	 * Subclasses can override this to supply another PhotoAdapter.
	 */
	public PhotoAdapter onCreatePhotoAdapter(){
		return new PhotoAdapter();
	}
	
	protected PhotoDraftProtocol getPhotoDraft(){
		// The extra must implement PhotoDraftProtocol or the cast throws; a missing extra gives
		// null.
		return (PhotoDraftProtocol)getIntent().getSerializableExtra("draft");
	}
	
	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		super.onPictureChoosed(filePath, displayName);
		// Runs after the base class has handled the picture, forwarding it to every
		// OnPictureChoosePlugin.
		for(OnPictureChoosePlugin handler : getPlugins(OnPictureChoosePlugin.class)){
			handler.onPictureChoosed(filePath, displayName);
		}
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position) {
		super.onGridItemClicked(gaw, v, position);
		for(PhotoFillItemHandler handler : getIdPlugins(mDefaultPhotoFillId,PhotoFillItemHandler.class)){
			handler.handleGridItemClicked(v, position);
		}
	}
	
	@SuppressLint("NewApi")
	public void addWaterMark(String filePath,String savePath){
		Context context = XApplication.getApplication();
		BitmapFactory.Options op = new BitmapFactory.Options();   
		// inMutable exists from API 11 and lets the decoded bitmap be drawn on without a copy.
		if (Build.VERSION.SDK_INT >= 11) {  
			op.inMutable = true;    
		}    
		op.inPurgeable = true;   
		op.inInputShareable = true;   
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.decodingOptions(op)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build(); 
		Bitmap bmp = XApplication.getImageLoader()
				.loadImageSync(filePath, 
				new ImageSize(XApplication.getScreenWidth(),XApplication.getScreenWidth()),
				options);
		if(bmp != null){
			View view = SystemUtils.inflate(context,R.layout.clientvisit_watermark);
			onInitWaterBmpView(view, bmp);
			// Width is forced to the photo width and height left unspecified, so text wraps to the
			// photo and the view picks its own height.
			view.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth(), View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			
			Bitmap waterBmp = Bitmap.createBitmap(view.getMeasuredWidth(),  
					view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(waterBmp)); 
			
			// A non-mutable bitmap is copied into a mutable RGB_565 one; if that runs out of
			// memory the unmarked photo is saved instead.
			if(bmp.isMutable() == false){
				try {
					bmp = bmp.copy(Bitmap.Config.RGB_565, true);
				} catch (OutOfMemoryError e) {
					FileHelper.saveBitmapToFile(savePath, bmp, 40);
					return;
				}
			}
			Canvas c = new Canvas(bmp);
			
			Rect dst = new Rect();
			int margin = SystemUtils.dipToPixel(context,6);
			// Example with a 1080x1440 photo, 1080x120 mark and an 18 px margin: left = max(0,18)
			// = 18, right = min(1098,1062) = 1062, top = max(1302,0) = 1302, bottom =
			// min(1422,1440) = 1422, so the mark is scaled to 1044 px inside the margins.
			dst.left = Math.max((bmp.getWidth() - waterBmp.getWidth()) / 2,margin);
			dst.right = Math.min(dst.left + waterBmp.getWidth(),bmp.getWidth() - margin);
			dst.top = Math.max(bmp.getHeight() - margin - waterBmp.getHeight(),0);
			dst.bottom = Math.min(dst.top +  waterBmp.getHeight(),bmp.getHeight());
			// A null source rect draws the whole water-mark bitmap scaled into dst.
			c.drawBitmap(waterBmp, null, dst,new Paint(Paint.ANTI_ALIAS_FLAG));
			
			FileHelper.saveBitmapToFile(savePath, bmp, 40);
		}
	}
	
	protected void onInitWaterBmpView(View view,Bitmap photo){
		TextView tvInfo = (TextView)view.findViewById(R.id.tvInfo);
		TextView tvLocation = (TextView)view.findViewById(R.id.tvLocation);
		// First line: formatted time (getFixSystemTime divided by 1000), the local user's cached
		// name and getWaterMaskType, separated by commas.
		tvInfo.setText(new StringBuilder(String.valueOf(
				DateFormatUtils.format(
						XApplication.getFixSystemTime()/1000, DateFormatUtils.dfBarsYMdHm)))
				.append(", ")
				.append(VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser()))
				.append(", ").append(getWaterMaskType())
				.toString());
		String location = mPhotoWaterMaskLocation;
		if(TextUtils.isEmpty(location)){
			// Without a location, offline mode shows its own no-location string.
			location = getString(mIsOfflineMode ? R.string.offline_no_location : R.string.clientvisit_no_location);
		}
		tvLocation.setText(location);
		// Photos narrower than 500 px use 14sp for both text lines.
		if(photo.getWidth() < 500){
			tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		// Failed fixes leave the previous water-mark location untouched.
		if(bSuccess){
			mPhotoWaterMaskLocation = WUtils.getLocationDescCheckMock(location).toString();
			checkInfoItemEmpty();
		}
	}
	
	public String generateCameraPath(){
		// Appends a random UUID and ".jpg" directly, so the folder path must end with a separator.
		return new StringBuilder(String.valueOf(FilePaths.getCameraTempFolderPath()))
				.append(UUID.randomUUID().toString())
				.append(".jpg")
				.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			// This class treats RequestCode_LookPhoto as a result from the photo viewer.
			if(requestCode == PhotoFillItemHandler.RequestCode_LookPhoto){
				onLookPhotoActivityResult(data);
			}
		}
	}
	
	/**
	 * Empty by default; subclasses override to apply viewer results such as the "delete" list
	 * returned by FillPhotoLookActivity.
	 */
	protected void onLookPhotoActivityResult(Intent data){
		
	}
	
	@Override
	public void onUploadFinish() {
		// Reached after an upload started by requestUpload; pushes modify or add just as submit
		// does without photos.
		dismissXProgressDialog();
		if(isModify()){
			pushModifyEvent();
		}else{
			pushAddEvent();
		}
	}
	
	public void setPhotoHttpName(String name){
		for(PhotoFillItemHandler handler : getIdPlugins(mDefaultPhotoFillId,PhotoFillItemHandler.class)){
			handler.setHttpName(name);
		}
	}
	
	public String getPhotoHttpName(){
		// Returns the key of the first default-id handler, or "pic" when none is registered.
		for(PhotoFillItemHandler handler : getIdPlugins(mDefaultPhotoFillId,PhotoFillItemHandler.class)){
			return handler.getHttpKey();
		}
		return "pic";
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		if(mPhotoDraft != null){
			// A location draft's values are merged in and overwrite base values with the same
			// keys.
			if(mPhotoDraft instanceof LocationDraftProtocol){
				LocationDraftProtocol ld = (LocationDraftProtocol)mPhotoDraft;
				mapValues.putAll(ld.getLocationValues());
			}
		}
		return mapValues;
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> mapValue = super.buildOfflineHttpValues();
		// Outside offline mode the values pass through unchanged.
		if(mIsOfflineMode){
			String httpKey = getPhotoHttpName();
			mapValue.put(OfflineUploadData.KEY_PicHttpName, httpKey);
			JSONArray ja = new JSONArray();
			for(String path : getAllPhoto()){
				// Remote URLs are kept as they are; local files are copied to a cache path
				// generated from the record's "id", so the queued record does not depend on the
				// camera temp folder deleted in onDestroy.
				if(path.startsWith("http")){
					ja.put(path);
				}else{
					String cachePath = OfflineManager.getInstance().generatePhotoCachePath(mapValue.get("id"));
					FileHelper.copyFile(cachePath, path);
					ja.put(cachePath);
				}
			}
			// The photo list is stored as a JSON array string under the http key, and
			// KEY_PicHttpName records which key that is.
			mapValue.put(httpKey, ja.toString());
		}
		return mapValue;
	}

	protected JSONArray buildPhotoJsonArray(){
		JSONArray ja = new JSONArray();
		// Only the first default-id handler's array is used; with no handler an empty array is
		// returned.
		for(PhotoFillItemHandler handler : getIdPlugins(mDefaultPhotoFillId,PhotoFillItemHandler.class)){
			ja = handler.buildPhotoJsonArray();
			break;
		}
		return ja;
	}
	
	protected boolean requestUpload(){
		List<String> photos = getAllPhoto();
		// Returns false only when there are no photos, leaving the caller to push the event; with
		// photos it returns true even if every path is remote and the upload list is empty.
		if(photos.size() > 0){
			List<XUploadFileHelper.FileInfo> fis = new ArrayList<XUploadFileHelper.FileInfo>();
			for(String path : photos){
				// Only local paths are uploaded, all typed "image".
				if(path.startsWith("http") == false){
					fis.add(new XUploadFileHelper.FileInfo(path, "image"));
				}
			}
			mUploadHelper.setFileInfo(fis);
			mUploadHelper.requestUpload();
			return true;
		}else{
			return false;
		}
	}
	
	public String getWaterMaskType(){
		return FunUtils.getFunName(this);
	}
	
	public String getWaterMaskLocation(){
		return mPhotoWaterMaskLocation;
	}
	
	public XUploadFileHelper getUploadFileHelper(){
		return mUploadHelper;
	}

	@Override
	protected void onDeleteTabButtonClicked() {
		WUtils.showDeleteDraftDialog(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes the draft and closes the screen.
				if(which == DialogInterface.BUTTON_POSITIVE){
					deletePhotoDraft();
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		if(bi.getId().equals(getString(R.string.clientvisit_save_draft))){
			// A mock current location blocks saving; otherwise the base draft is deleted before
			// the new one is built and saved.
			if(checkCurrentLocationIsMock() == false){
				deleteDraft();
				onDraftTabButtonClicked();
				Dialog dialog = showYesNoDialog(R.string.ok, 0, R.string.save_draft_success, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Not cancelable, so the only way out is OK, which finishes the activity.
				dialog.setCancelable(false);
			}
		}
	}
	
	protected void onDraftTabButtonClicked(){
		// A null draft saves nothing; HTTP_SaveDraftLocation is sent only for a first-time draft
		// with a non-zero biz type, while Notify_AddDraft follows every stored draft.
		IDObject draft = buildDraft();
		if(draft != null){
			XDB.getInstance().updateOrInsert(draft, true);
			if(mPhotoDraft == null){
				int bizType = getBizType();
				if(bizType != 0){
					pushEventNoProgress(WQEventCode.HTTP_SaveDraftLocation, bizType, draft);
				}
			}
			mEventManager.runEvent(WQEventCode.Notify_AddDraft, draft);
		}
	}
	
	protected IDObject buildDraft(){
		// Starts from buildOfflineHttpValues. An existing draft is updated in place with its own
		// id by parsing the values into it, otherwise a new instance of getDraftClass is built.
		// Missing location data is filled from the current location, and photos go through
		// PhotoDraftManager. Any exception yields null.
		try {
			@SuppressWarnings("unchecked")
			Class<IDObject> cls = (Class<IDObject>) getDraftClass();
			if(cls != null){
				HashMap<String, String> values = buildOfflineHttpValues();
				IDObject draft;
				if(mPhotoDraft != null){
					values.put("id", mPhotoDraft.getId());
					draft = (IDObject) mPhotoDraft;
					JSONObject jo = new JSONObject(values);
					JsonParseUtils.parseAll(jo, draft);
				}else{
					draft = WUtils.valuesToItem(values, cls);
				}
				if(draft != null){
					if(draft instanceof LocationDraftProtocol){
						LocationDraftProtocol ld = (LocationDraftProtocol)draft;
						if(WUtils.hasLocationData(ld) == false){
							ld.setAMapLocation(getCurrentLocation());
						}
					}
					if(draft instanceof PhotoDraftProtocol){
						PhotoDraftProtocol pd = (PhotoDraftProtocol)draft;
						PhotoDraftManager.savePhotos(pd);
					}
					return draft;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	public Class<?> getDraftClass() {
		return FunReflectManager.getDraftClass(this);
	}
	
	protected int getBizType(){
		// Zero means no biz type; subclasses return a non-zero value to send the draft location
		// event.
		return 0;
	}

	@Override
	protected void onSuccessFinishEventEnd(Event event) {
		super.onSuccessFinishEventEnd(event);
		// Only a successful add removes its draft; modifications keep it.
		if(event.isSuccess() && isModify() == false){
			deletePhotoDraft();
		}
	}

	@Override
	protected void submit() {
		// With photos the event is pushed later from onUploadFinish; without photos it is pushed
		// right away.
		if(requestUpload() == false){
			if(isModify()){
				pushModifyEvent();
			}else{
				pushAddEvent();
			}
		}
	}
	
	protected void deletePhotoDraft(){
		// The same draft object is deleted and then broadcast with Notify_DeleteDraft.
		PhotoDraftManager.deleteDraft(mPhotoDraft);
		mEventManager.runEvent(WQEventCode.Notify_DeleteDraft, mPhotoDraft);
	}
	
	/**
	 * Subclasses send the actual request; called from submit and onUploadFinish.
	 */
	protected abstract void pushAddEvent();
	protected abstract void pushModifyEvent();
	
	/**
	 * Implemented by plugins that hold photos; getPhotoCount sums and getAllPhoto concatenates
	 * over all of them.
	 */
	public interface GetPhotoInfoPlugin{
		public int getPhotoCount();
		public Collection<String> getPhotos();
	}
	
	/**
	 * Any plugin returning true marks the form changed and enables the draft check.
	 */
	public interface CheckPhotoChangedPlugin{
		public boolean onCheckPhotoChanged();
	}
	
	public interface OnPictureChoosePlugin{
		public void onPictureChoosed(String filePath,String displayName);
	}
	
	/**
	 * Receives the location text of a loaded location draft, only when it is non-empty.
	 */
	public interface SetDraftLocationPlugin{
		public void setDraftLocation(String location);
	}
}
