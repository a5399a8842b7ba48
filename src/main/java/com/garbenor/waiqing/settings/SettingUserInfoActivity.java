/*
 * Shows the local user's profile and lets the user replace the avatar. onCreateAdapter lays out an
 * avatar header, read-only rows for sex, department, duty and phones, and an account block with a
 * change-password row. updateUI fills the read-only rows from the cached vCard at start, and again
 * when an HTTP_GetUserDetail event for the local user ends. An avatar change runs through
 * choosePhoto, onPictureChoosed, the upload helper, onUploadFinish, ModifyAvatarRunner's POST and
 * the toast in onEventRunEnd. mToUploadFilePath ties the picked file to its uploaded URL across
 * these steps.
 */
package com.garbenor.waiqing.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XUploadFileHelper;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.model.Sex;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingUserInfoActivity extends PullToRefreshTabButtonActivity 
		implements View.OnClickListener,XUploadFileHelper.OnUploadListener{
	
	/**
	 * These views sit in the avatar header, not the activity layout, and are injected when
	 * AvatarInfoItemAdapter is constructed.
	 */
	@ViewInject(id=R.id.viewBgAvatar)
	View mViewBgAvatar;
	@ViewInject(id=R.id.viewBgName)
	View mViewBgName;
	@ViewInject(id=R.id.tvInfo)
	TextView mTextViewName;
	@ViewInject(id=R.id.ivAvatar)
	ImageView mImageViewAvatar;
	
	SectionAdapter mSectionAdapter;
	
	protected XUploadFileHelper mUploadHelper;
	
	/**
	 * Assigned in onInitAttribute, these ids label the rows and locate them for updateInfoItem and
	 * equalTextId, so they must be set before onCreateAdapter runs.
	 */
	int mInfoItemUserAvatarId;
	int mInfoItemNameId;
	int mInfoItemSexId;
	int mInfoItemDeptId;
	int mInfoItemDutiesId;
	int mInfoItemMobileId;
	int mInfoItemTelId;
	
	int mInfoItemAccountId;
	int mInfoItemChangePassId;
	/**
	 * Local path of the last picked photo. It is set in onPictureChoosed and read in
	 * onUploadFinish and onEventRunEnd, and stays null until a path not starting with "http" is
	 * picked.
	 */
	String mToUploadFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableRefresh();
		// Together with onSetCropExtra, this asks the cropper for a square 200 by 200 result.
		mIsCropPhotoSquare = true;
		findViewById(R.id.prlv).setBackgroundColor(getResources().getColor(R.color.bg_setting_color));
		
		// mSectionAdapter and the injected header views must exist here, so onCreateAdapter has to
		// run during super.onCreate. The cached vCard supplies values before any
		// HTTP_GetUserDetail result arrives.
		updateUI((UserDetail) VCardProvider.getInstance().loadVCard(IMKernel.getLocalUser(), true));
		addAndManageEventListener(WQEventCode.HTTP_GetUserDetail);

		VCardProvider.getInstance().setAvatar(mImageViewAvatar, IMKernel.getLocalUser());
		VCardProvider.getInstance().setName(mTextViewName, IMKernel.getLocalUser());
		
		mViewBgAvatar.setOnClickListener(this);
		mViewBgName.setOnClickListener(this);
		mImageViewAvatar.setOnClickListener(this);
		
		// This activity implements OnUploadListener and is passed to the helper; the avatar change
		// continues in onUploadFinish.
		registerPlugin(mUploadHelper = new XUploadFileHelper(this).setShowProgress(false));
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ModifyAvatar, new ModifyAvatarRunner());
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	
	void updateUI(){
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setting_user_info;
		
		mInfoItemUserAvatarId = R.string.user_info_avatar;
		mInfoItemNameId = R.string.user_info_name;
		mInfoItemSexId = R.string.user_info_sex;
		mInfoItemDeptId = R.string.user_info_dept;
		mInfoItemDutiesId = R.string.user_info_duties;
		mInfoItemMobileId = R.string.mobile;
		mInfoItemTelId = R.string.user_info_tel;
		mInfoItemAccountId = R.string.user_info_account;
		mInfoItemChangePassId = R.string.user_info_change_pass;
	}

	@Override
	public void onPullDownToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		AvatarInfoItemAdapter avatarAdapter = new AvatarInfoItemAdapter(this);
		mSectionAdapter.addSection(avatarAdapter);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		InfoItemAdapter adapter = new InfoItemAdapter();
		// Values start empty; updateUI fills each row later, finding it by its resource id.
		adapter.addItem(mInfoItemSexId, "", false);
		adapter.addItem(mInfoItemDeptId, "", false);
		adapter.addItem(mInfoItemDutiesId, "", false);
		adapter.addItem(mInfoItemMobileId, "", false);
		adapter.addItem(mInfoItemTelId, "", false);
		mSectionAdapter.addSection(adapter);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		adapter = new InfoItemAdapter();
		// Shows the stored "httpuser" preference, or an empty string when none is stored.
		adapter.addItem(mInfoItemAccountId, SharedPreferenceDefine.getStringValue("httpuser", ""), false);
		adapter.addItem(mInfoItemChangePassId);
		mSectionAdapter.addSection(adapter);
		
		mSectionAdapter.addSection(new TipTextAdapter());
		
		return mSectionAdapter;
	}
	
	void updateUI(UserDetail ud){
		if(ud != null){
			String[] sexes = getResources().getStringArray(com.garbenor.library.R.array.sexes);
			// MALE picks the first entry of the sexes array, and every other Sex constant picks
			// the second. ud.gender must name a Sex constant for valueOf to succeed.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemSexId, Sex.valueOf(ud.gender).equals(Sex.MALE)?sexes[0]:sexes[1]);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemDeptId, ud.dept_name);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemDutiesId, ud.duty_name);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemMobileId, ud.phone);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTelId, ud.telephone);
		}
	}

	@Override
	public void choosePhoto(boolean bCrop, String title) {
		mIsChoosePhotoCrop = bCrop;
		
		Context c = getDialogContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		MenuItemAdapter adapter = new MenuItemAdapter(c);
		adapter.addItem(new MenuItemAdapter.MenuItem(1, R.string.photograph));
		adapter.addItem(new MenuItemAdapter.MenuItem(2, R.string.choose_from_albums));
		adapter.addItem(new MenuItemAdapter.MenuItem(3, R.string.cancel));
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dispatch uses the list position in which, not the MenuItem ids 1 to 3. Position
				// 0 opens the camera, 1 opens the album, and 2 (cancel) only closes the dialog.
				if(which == 0){
					launchCameraPhoto(mIsChoosePhotoCrop);
				}else if(which == 1){
					launchPictureChoose(mIsChoosePhotoCrop);
				}
			}
		});
		
		if(title != null){
			builder.setTitle(title);
		}
		builder.create().show();
	}
	
	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		super.onPictureChoosed(filePath, displayName);
		
		List<XUploadFileHelper.FileInfo> fis = new ArrayList<XUploadFileHelper.FileInfo>();
		// A path starting with "http" adds no file and leaves mToUploadFilePath as it was. The
		// upload is requested either way, with an empty list in that case.
		if(filePath.startsWith("http") == false){
			fis.add(new XUploadFileHelper.FileInfo(filePath, "image"));
			mToUploadFilePath = filePath;
		}
		mUploadHelper.setFileInfo(fis);
		mUploadHelper.requestUpload();
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		if(item.equalTextId(mInfoItemChangePassId)){
			SystemUtils.launchActivity(this, SettingChangePassActivity.class);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.viewBgAvatar){
			choosePhoto();
		}else if(v.getId() == R.id.ivAvatar){
			// isSettedAvatar always returns true, so tapping the avatar image always opens
			// LookAvatarActivity.
			if(isSettedAvatar()){
				this.startActivity(new Intent(this, LookAvatarActivity.class));
			}
		}
	}

	/**
	 * Single-row adapter that returns the same header view, inflated once in its constructor. The
	 * injected fields therefore keep pointing at the view on screen.
	 */
	class AvatarInfoItemAdapter extends BaseAdapter{
		
		View mConvertView;
		
		public AvatarInfoItemAdapter(Context c) {
			mConvertView = SystemUtils.inflate(c, R.layout.setting_adapter_avatar_info_item);
			// injects the @ViewInject fields of c from the inflated header view
			FinalActivity.initInjectedView(c, mConvertView);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			return mConvertView;
		}
		
		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public Object getItem(int position) {
			return "head";
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	@Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
		intent.putExtra("outputX", 200);  
		intent.putExtra("outputY", 200);
	}
	
	private boolean isSettedAvatar() {
		return true;
	}
	
	static class ModifyAvatarRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams rp = new RequestParams();
			// Parameter 0 is the uploaded URL that onUploadFinish passes to pushEvent. setSuccess
			// is reached only if doPost returns without throwing.
			rp.add("avatar", (String)event.getParamAtIndex(0));
			
			doPost(event, "/setting/avatar", rp);
			event.setSuccess(true);
		}
		
	}
	
	@Override
	public void onUploadFinish() {
		// The URL is looked up in the upload helper by the local path; with no picked path, no
		// avatar event is pushed.
		if(mToUploadFilePath != null){
			pushEvent(WQEventCode.HTTP_ModifyAvatar, mUploadHelper.getUrl(mToUploadFilePath));
		}else{
			Log.e("DEBUG","filePath is empty");
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int eventCode = event.getEventCode();
		if(eventCode == WQEventCode.HTTP_GetUserDetail){
			if(event.isSuccess() == true){
				// Results for any user other than the local one are ignored.
				if(IMKernel.getLocalUser().equals(event.getParamAtIndex(0))){
					updateUI(event.findReturnParam(UserDetail.class));
				}
			}
		}else if(eventCode == WQEventCode.HTTP_ModifyAvatar){
			if(event.isSuccess() == true){
				mToastManager.show(R.string.toast_modify_success);
				try{
					// After success, the helper's stored URL for this path is dropped. Any
					// exception here is printed and does not undo the toast already shown.
					if(mToUploadFilePath != null){
						mUploadHelper.removeUrl(mToUploadFilePath);
					}
					}catch(Exception e){
						e.printStackTrace();
					}
			}
		}
		
	}
	
	private static class TipTextAdapter extends HideableAdapter{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The tip view is built once, with blue text, an info icon, a 2dp icon gap and 12dp
			// left and 8dp top padding. It is then reused whenever a convertView is passed back.
			if(convertView == null){
				Context c = parent.getContext();
				
				TextView tv = new TextView(c);
				tv.setText(R.string.user_info_extra_info);
				SystemUtils.setTextColorResId(tv, R.color.blue);
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_info, 0, 0, 0);
				tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(c, 2));
				tv.setPadding(SystemUtils.dipToPixel(c, 12), SystemUtils.dipToPixel(c, 8), 0, 0);
				convertView = tv;
			}
			
			return convertView;
		}
		
	}
}
