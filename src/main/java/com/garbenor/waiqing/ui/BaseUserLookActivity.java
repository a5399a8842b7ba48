/*
 * Department and user browser that marks entries having new items. At root level the list is a
 * SectionAdapter of a count section, the user adapter and a setup row. mMaxIdLoader compares each
 * entry's max_id with a read id stored in XDB to show or clear a new marker. Users and departments
 * are kept in separate tables named after the concrete class. Opening a department records its
 * max_id as read, and handleListEvent marks a user and all its parent departments read. A
 * successful root load with no setup users shows a full-screen tip leading to the setup activity;
 * an OK result hides the tip and reloads.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUserLookActivity extends BaseUserMultiLevelActivity{
	
	protected SetupAdapter 	mSetUpAdapter;
	
	protected View mViewSetupTip;
	
	/**
	 * Request code for the setup activity, matched in onActivityResult.
	 */
	private int RequestCode_SetUp = 2500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WUtils.hideView(this, R.id.hlv);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = false;
	}

	@Override
	public boolean isDeptSelect() {
		return true;
	}
	
	@Override
	protected boolean isMultiSelect() {
		return false;
	}
	
	protected abstract HideableAdapter onCreateCountAdapter();
	protected abstract SetupAdapter onCreateSetupAdapter();
	
	protected HideableAdapter mCountAdapter;
	
	@Override
	protected BaseAdapter onCreateListAdapter(String departId, BaseUserActivity.BaseUserAdapter adapter) {
		// Only the root level gets the count and setup sections; deeper levels use the parent's
		// adapter.
		if(isRootLevel(departId)){
			BaseAdapter baseAdapter;
			SectionAdapter sa = new SectionAdapter();
			baseAdapter = sa;
			mCountAdapter =  onCreateCountAdapter();
			sa.addSection(mCountAdapter);
			sa.addSection(adapter);
			// Sections stay in this order: count, users, setup.
			mSetUpAdapter = onCreateSetupAdapter();
			sa.addSection(mSetUpAdapter);
			onInitRootLevelAdapter(adapter,baseAdapter);
			return baseAdapter;
		}else{
			return super.onCreateListAdapter(departId, adapter);
		}
	}
	
	protected AdapterViewValueLoader<BaseViewHolder, BaseUserLook, UserReadInfo> mMaxIdLoader;
	
	protected void onInitRootLevelAdapter(BaseUserActivity.BaseUserAdapter userAdapter,BaseAdapter listAdapter){
		// The loader is created once and reused for every later root rebuild.
		if(mMaxIdLoader == null){
			mMaxIdLoader = new AdapterViewValueLoader<BaseViewHolder, BaseUserLook, UserReadInfo>() {
				@Override
				protected UserReadInfo doInBackground(BaseUserLook data) {
					// Departments are read from the departreadinfo table and users from the
					// class-name table. A missing record counts as read id 0, so the new marker
					// depends only on ReadInfo.hasRead with 0.
					String id = getReadInfoDataBaseId(data);
					UserReadInfo readInfo;
					if(data.isDept()){
						readInfo = (DepartReadInfo) XDB.getInstance().readById(getDepartReadInfoDataBaseTableName(),
								id, true);
						if(readInfo == null){
							readInfo = new DepartReadInfo(data.getId(), 0);
						}
					}else{
						readInfo = (UserReadInfo) XDB.getInstance().readById(getUserReadInfoDataBaseTableName(),
								id, true);
						if(readInfo == null){
							readInfo = new UserReadInfo(data.getId(),0);
						}
					}
					return readInfo;
				}
				
				@Override
				public void onUpdateView(BaseViewHolder tag, BaseUserLook data, UserReadInfo t) {
					// When ReadInfo.hasRead accepts the stored id against max_id, the row shows
					// its empty state; otherwise the holder gets both values to draw the marker.
					if(ReadInfo.hasRead(data.max_id, t.getReadedId())){
						onUpdateEmpty(tag, data);
					}else{
						tag.setHasNew(data, t);
					}
				}
				@Override
				public void onUpdateEmpty(BaseViewHolder tag,BaseUserLook data) {
					super.onUpdateEmpty(tag, data);
					tag.setHasNewEmpty();
				}
			};
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter, BaseUser item) {
		if(item.isDept()){
			super.onItemClicked(adapter, item);
		}else{
			// Detail tabs receive only non-department entries, and the page is the clicked user's
			// index in that filtered list. For example, [deptA, user1, user2] with user2 clicked
			// gives users [user1, user2] and page 1.
			List<BaseUser> list = (ArrayList<BaseUser>)adapter.getAllItem();
			ArrayList<BaseUser> users = new ArrayList<BaseUser>();
			for(BaseUser u : list){
				if(!u.isDept()){
					users.add(u);
				}
			}
			Bundle b = new Bundle();
			b.putSerializable("users", users);
			b.putInt("page", users.indexOf(item));
			Class<?> clz = FunReflectManager.getDetailTabActivityClass(
					WQApplication.getFunctionInfoNoFilter(WUtils.getFunId(this)));
			// Nothing is launched when the current function has no detail tab class.
			if(clz != null){
				SystemUtils.launchActivity(this, clz, b);
			}
		}
	}
	
	public BaseUser findUser(String userId){
		// Levels are searched in list order, and the first match wins; the result is null if no
		// level has the user.
		for(LevelInfo li : mLevelInfos){
			BaseUser u = li.mAdapter.findUser(userId);
			if(u != null){
				return u;
			}
		}
		return null;
	}

	public static abstract class BaseViewHolder{
		protected BaseViewHolder(){}
		public abstract void setHasNew(BaseUserLook data,UserReadInfo readInfo);
		public abstract void setHasNewEmpty();
	}
	
	public static class BaseUserLook extends BaseUser{
		private static final long serialVersionUID = 1L;

		public boolean isdept;
		public String dept_id;
		public int num;
		/**
		 * Highest item id on the server for this entry, compared with the stored read id.
		 */
		public long max_id;
		
		@JsonAnnotation(listItem=String.class)
		public List<String> parents = new ArrayList<String>();
		
		public BaseUserLook(JSONObject json) throws JSONException {
			super(json);
			JsonParseUtils.parse(json, this, BaseUserLook.class);
		}

		@Override
		public boolean isDept() {
			return isdept;
		}

		@Override
		public int getNum() {
			return num;
		}
		
		@Override
		public String getInfo() {
			return duty_name;
		}		
	}
	
	public abstract Class<? extends Activity> getSetupActivity();
	
	@Override
	public boolean isRootLevel(String deptId) {
		// Besides the parent's rule, department id "0" is also treated as root.
		return super.isRootLevel(deptId) || "0".equals(deptId);
	}

	public static class UserReadInfo extends ReadInfo{

		private static final long serialVersionUID = 1L;

		public UserReadInfo(String id, long id2) {
			super(id, id2);
		}
	}
	
	public static class DepartReadInfo extends UserReadInfo{

		private static final long serialVersionUID = 1L;

		public DepartReadInfo(String id, long id2) {
			super(id, id2);
		}
	}
	
	@Override
	protected void onDepartSelected(BaseUser bu) {
		super.onDepartSelected(bu);
		BaseUserLook u = (BaseUserLook) bu;
		// Opening a department overwrites its read id with the current max_id without comparing.
		// The cache entry lets the row redraw without a database read.
		UserReadInfo ri = updateDepartMaxId(bu, u.max_id,false);
		mMaxIdLoader.addCache(u, ri);
		invalidateListViews();
	}
	
	public UserReadInfo updateDepartMaxId(BaseUser depart,long maxId){
		return updateDepartMaxId(depart, maxId,true);
	}
	
	public UserReadInfo updateDepartMaxId(BaseUser depart,long maxId,boolean bCheckOld){
		UserReadInfo ri;
		String id = getReadInfoDataBaseId(depart);
		// With the check, the stored read id only rises: stored 40 and maxId 35 keeps 40, while
		// maxId 50 stores 50.
		if(bCheckOld){
			DepartReadInfo dmi = (DepartReadInfo) XDB.getInstance().readById(getDepartReadInfoDataBaseTableName(), 
					id, true);
			if(dmi == null){
				dmi = new DepartReadInfo(id,maxId);
			}
			if(dmi.getReadedId() < maxId){
				dmi.mReadedId = maxId;
			}
			ri = updateReadInfo(depart, dmi,getDepartReadInfoDataBaseTableName());
		}else{
			ri = updateReadInfo(depart, new DepartReadInfo(id,maxId),getDepartReadInfoDataBaseTableName());
		}
		return ri;
	}
	
	public UserReadInfo updateReadInfo(BaseUser depart,UserReadInfo ri,String dataBaseTableName){
		// Writes the record to the given table and returns the same object, so callers can cache
		// it.
		XDB.getInstance().updateOrInsert(dataBaseTableName, ri, true);
		return ri;
	}
	
	public String getReadInfoDataBaseId(BaseUser depart){
		return depart.getId();
	}
	
	public String getUserReadInfoDataBaseTableName(){
		// Naming tables after the concrete subclass keeps each screen's read state separate.
		return getClass().getSimpleName();
	}
	
	public String getDepartReadInfoDataBaseTableName(){
		return "departreadinfo" + getClass().getSimpleName();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Only a successful main-load event for the root level clears the function's unread count
		// and checks the setup state.
		if(event.getEventCode() == getExcuteEventCode() && event.isSuccess()){
			String id = (String) event.getParamAtIndex(0);
			if(isRootLevel(id)){
				WQApplication.clearFunctionSubUnread(WUtils.getFunId(this));
				BaseUserSetupActivity.SetupInfo si = 
						event.findReturnParam(BaseUserSetupActivity.SetupInfo.class);
				onHandleSetUpInfo(si);
			}
		}
	}
	
	protected void onHandleSetUpInfo(BaseUserSetupActivity.SetupInfo si){
		// The tip appears only with zero setup users. It is inflated once and later just made
		// visible again, and being clickable stops touches reaching the list beneath.
		if(si.getSetupUsers().size() <= 0){
			if(mViewSetupTip == null){
				mViewSetupTip = SystemUtils.inflate(this, R.layout.activity_setupworkreporttip);
				mViewSetupTip.findViewById(R.id.btnSetup).setOnClickListener(this);
				mViewSetupTip.setClickable(true);
				onInitSetupTipView(mViewSetupTip);
				addContentView(mViewSetupTip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
			}else{
				mViewSetupTip.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void onInitSetupTipView(View view){
		
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSetup){
			SystemUtils.launchActivityForResult(this, getSetupActivity(), RequestCode_SetUp);
		}else if(mSetUpAdapter != null && mSetUpAdapter.mConvertView == v){
			SystemUtils.launchActivityForResult(this, getSetupActivity(), RequestCode_SetUp);
		}else{
			super.onClick(v);
		}
	}

	@SuppressWarnings("unchecked")
	public void handleListEvent(Event event){
		if(event.isSuccess()){
			// Expects a HashMap parameter holding "uid"; an empty or missing uid does nothing.
			HashMap<String, String> resultParam = event.findParam(HashMap.class);
			String uid = resultParam.get("uid");
			if(!TextUtils.isEmpty(uid)){
				BaseUserLook bu =(BaseUserLook) findUser(uid);
				if(bu!=null){
					UserReadInfo ri = new UserReadInfo(getReadInfoDataBaseId(bu), bu.max_id);
					updateReadInfo(bu,ri,getUserReadInfoDataBaseTableName());
					mMaxIdLoader.addCache(bu, ri);
					// mark every parent department as read up to its own max id
					BaseUserLook parent = (BaseUserLook) bu.mParent;
					while(parent != null){
						UserReadInfo ri1 = updateDepartMaxId(parent, parent.max_id);
						mMaxIdLoader.addCache(parent, ri1);
						parent = (BaseUserLook) parent.mParent;
					}
					invalidateListViews();
				}
			}
		}
	}
	
	@Override
	protected void onLevelCountChanged() {
		super.onLevelCountChanged();
		// The setup and count sections are visible only while a single level, the root, is open.
		if(mLevelInfos.size() == 1){
			mSetUpAdapter.setIsShow(true);
			mCountAdapter.setIsShow(true);
		}else{
			mSetUpAdapter.setIsShow(false);
			mCountAdapter.setIsShow(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_SetUp && resultCode == RESULT_OK){
			if(mViewSetupTip != null){
				mViewSetupTip.setVisibility(View.GONE);
			}
			// After setup is saved, the main load is pushed again to refresh the root level.
			pushExcuteCodeEvent(null);
		}
	}
	
	public static class SetupAdapter extends HideableAdapter{
		
		/**
		 * One view, built once in the constructor, is returned for every position.
		 */
		View mConvertView;
		
		public SetupAdapter(BaseUserLookActivity activity,int textId) {
			TextView tv = new TextView(activity);
			SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setGravity(Gravity.CENTER);
			// The "#" placeholder at index 0..1 is covered by the settings icon span, then a space
			// and the label are appended.
			SpannableStringBuilder ssb = new SpannableStringBuilder("#");
			ssb.setSpan(new OffsetImageSpan(activity, 
					R.drawable.report_icon_setting, 1)
					.setYOffset(SystemUtils.dipToPixel(activity, 2)), 0, 1, 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ").append(activity.getString(textId));
			tv.setText(ssb);
			tv.setMinimumHeight(SystemUtils.dipToPixel(activity, 50));
			tv.setOnClickListener(activity);
			
			mConvertView = tv;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
}
