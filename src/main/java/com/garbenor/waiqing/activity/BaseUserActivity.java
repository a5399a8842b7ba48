/*
 * List activity of BaseUser entries, which mix users and departments; tapping an entry passes it
 * to the adapter's selection. onHandleResult packs the selected entry into a
 * FindActivity.FindResult under "result" and copies the launch extras into the result intent. The
 * adapter keeps separate id maps for users and departments, rebuilt by replaceAll and extended by
 * addAll. When mShowUser is false, it lists only the departments. Pull-to-refresh and load-more
 * are empty hooks here.
 */
package com.garbenor.waiqing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class BaseUserActivity extends PullToRefreshTabButtonActivity{

	protected BaseUserAdapter mAdapter;
	
	@Override
	public void onPullDownToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter endlessAdapter) {
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Kept in a field so onItemClick and onHandleResult can reach it; subclasses supply their
		// own via onCreateBaseUserAdapter.
		mAdapter = onCreateBaseUserAdapter();
		return mAdapter;
	}
	
	protected BaseUserAdapter onCreateBaseUserAdapter(){
		return new BaseUserAdapter();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only BaseUser items feed the adapter's selection; other items get only the superclass
		// handling.
		if(item instanceof BaseUser){
			mAdapter.addSelectItem((BaseUser) item);
		}
	}
	
	protected void onHandleResult(){
		// The result is set only when something is selected; otherwise this method leaves the
		// activity result untouched.
		if(mAdapter.getSelectItem() != null){
			Intent data = new Intent();
			Bundle bundle = getIntent().getExtras();
			if(bundle != null){
				data.putExtras(bundle);
			}
			BaseUser baseUser = mAdapter.getSelectItem();
			FindActivity.FindResult result = new FindActivity.FindResult(baseUser.getId(), baseUser.getName());
			result.object = baseUser;
			data.putExtra("result", result);
			setResult(RESULT_OK,data);
		}
	}
	
	public static class BaseUserAdapter extends SetBaseAdapter<BaseUser>{
		boolean mShowArrow,mShowNumber;
		boolean mShowUser = true;
		boolean mShowAvatar = true;
		
		/**
		 * Ids are split by isDept, so a user and a department with the same id sit in different
		 * maps.
		 */
		HashMap<String, BaseUser> mMapIdToBaseUser = new HashMap<String, BaseUser>(); 
		HashMap<String, BaseUser> mMapIdToDepts = new HashMap<String, BaseUser>(); 
		/**
		 * Backs getCount and getItem when users are hidden.
		 */
		List<BaseUser> mDepts = new ArrayList<BaseUser>();
		/**
		 * Created on first use; null means nothing is disabled. Values repeat their keys, so it is
		 * used as a set.
		 */
		HashMap<String, String> mMapDisableIds;
		
		protected int getLayoutResId(){
			return R.layout.adapter_baseuser;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new view gets its holder built once and stored as the tag; onSetViewHolder runs
			// only for new views, not for recycled ones.
			if(convertView == null){
				convertView = this.buildConvertView(ViewHolder.class, convertView, parent.getContext(), getLayoutResId());
				holder = (ViewHolder) convertView.getTag();
				
				onSetViewHolder(holder,convertView);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// getItem follows mShowUser, so positions index the department list when users are
			// hidden.
			BaseUser item = (BaseUser) getItem(position);
			onUpdateView(convertView, holder, item);
			return convertView;
		}
		
		protected void onSetViewHolder(ViewHolder holder,View convertView){}
		
		public void updateSelectStatus(BaseUser baseUser,TextView tvName,View viewBg){
			// Selected rows get white text and a highlight background; other rows get the normal
			// text colour and the list-item selector.
			if(isSelected(baseUser)){
				SystemUtils.setTextColorResId(tvName, R.color.white);
				viewBg.setBackgroundResource(R.drawable.gen_organization_s);
			}else{
				SystemUtils.setTextColorResId(tvName, com.garbenor.library.R.color.normal_black);
				viewBg.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
			}
		}
		
		protected void onUpdateView(View convertView,ViewHolder holder,final BaseUser item){
			WQApplication.setThumbBitmap(holder.mImageViewAvatar, item.avatar, R.drawable.avatar_user);
			holder.mTextViewName.setText(item.getName());
			if(TextUtils.isEmpty(item.getInfo())){
				holder.mTextViewInfo.setVisibility(View.GONE);
			}else{
				holder.mTextViewInfo.setVisibility(View.VISIBLE);
				holder.mTextViewInfo.setText(item.getInfo());
			}
			
			// Arrow mode replaces the check icon. Otherwise, selected wins over disabled, and the
			// drawable is cleared so a recycled row drops its old icon.
			if(mShowArrow){
				holder.mImageViewCheck.setImageResource(R.drawable.gen_arrow_gray);
			}else{
				if(isSelected(item)){
					holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
				}else if(isDisable(item)){
					holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_d);
				}else{
					holder.mImageViewCheck.setImageDrawable(null);
				}
			}
			
			// Departments never show an avatar, whatever mShowAvatar says.
			if(item.isDept()){
				holder.mImageViewAvatar.setVisibility(View.GONE);
			}else{
				if(mShowAvatar){
					holder.mImageViewAvatar.setVisibility(View.VISIBLE);
				}else{
					holder.mImageViewAvatar.setVisibility(View.GONE);
				}
			}
		}
		
		public void addDisableId(String id){
			if(mMapDisableIds == null){
				mMapDisableIds = new HashMap<String, String>();
			}
			// A repeated id just overwrites the same entry.
			mMapDisableIds.put(id, id);
		}
		
		public void addDisableIds(List<String> ids){
			if(ids != null){
				if(mMapDisableIds == null){
					mMapDisableIds = new HashMap<String, String>();
				}
				for(String id : ids){
					mMapDisableIds.put(id, id);
				}
			}
		}
		
		public boolean isDisable(BaseUser bu){
			// Matching is by id only.
			return mMapDisableIds == null ? false : mMapDisableIds.containsKey(bu.getId());
		}
		
		public void setShowArrow(boolean bShow){
			mShowArrow = bShow;
			this.notifyDataSetChanged();
		}
		
		public void setShowUser(boolean bShow){
			mShowUser = bShow;
			this.notifyDataSetChanged();
		}
		
		public void setShowNumber(boolean bshow){
			mShowNumber = bshow;
			this.notifyDataSetChanged();
		}
		
		public boolean isShowArrow(){
			return mShowArrow;
		}
		
		public void setShowAvatar(boolean bShow){
			mShowAvatar = bShow;
			this.notifyDataSetChanged();
		}
		
		public boolean isShowAvatar(){
			return mShowAvatar;
		}
		
		public boolean isShowUser(){
			return mShowUser;
		}
		
		@Override
		public int getCount() {
			// Example: with 5 items of which 2 are departments, hiding users makes the count 2.
			return mShowUser ? super.getCount() : mDepts.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mShowUser ? super.getItem(position) : mDepts.get(position);
		}
		
		@Override
		public <T extends BaseUser> void replaceAll(Collection<T> col){
			// Clears and rebuilds the maps and the department list to match the new collection.
			super.replaceAll(col);
			mMapIdToBaseUser.clear();
			mMapIdToDepts.clear();
			mDepts.clear();
			for(T baseUser : col){
				if(baseUser.isDept()){
					mDepts.add(baseUser);
					mMapIdToDepts.put(baseUser.getId(), baseUser);
				}else{
					mMapIdToBaseUser.put(baseUser.getId(), baseUser);
				}
			}
		}
		
		@Override
		public <T extends BaseUser> void addAll(Collection<T> col){
			// Appends without clearing: a repeated id replaces its map entry, while mDepts keeps
			// both department entries.
			super.addAll(col);
			for(T baseUser : col){
				if(baseUser.isDept()){
					mDepts.add(baseUser);
					mMapIdToDepts.put(baseUser.getId(), baseUser);
				}else{
					mMapIdToBaseUser.put(baseUser.getId(), baseUser);
				}
			}
		}
		
		public boolean containUser(String userid){
			return mMapIdToBaseUser.containsKey(userid);
		}
		
		public boolean containDept(String deptid){
			return mMapIdToDepts.containsKey(deptid);
		}
		
		public BaseUser find(String id){
			// Looks among users first and falls back to departments.
			BaseUser bu = mMapIdToBaseUser.get(id);
			return bu == null ? mMapIdToDepts.get(id) : bu;
		}
		
		public BaseUser findDepart(String deptId){
			return mMapIdToDepts.get(deptId);
		}
		
		public BaseUser findUser(String userId){
			return mMapIdToBaseUser.get(userId);
		}
		
	}
	
	/**
	 * Fields are injected by id from the adapter layout when buildConvertView creates a row.
	 */
	public static class ViewHolder{
		@ViewInject(id=R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		@ViewInject(id=R.id.ivCheck)
		public ImageView mImageViewCheck;
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.tvInfo)
		public TextView mTextViewInfo;
		
		@ViewInject(id=R.id.viewForClick)
		public View mViewForClick;
		@ViewInject(id=R.id.viewInfo)
		public View mViewInfo;
	}
}
