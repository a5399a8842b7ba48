/*
 * Shows a list of groups. Each group is drawn as an embedded list of its InfoItems, an optional
 * row of photo views, and a delete icon that appears in edit mode. On a group's first bind, an
 * observer is registered on its item and photo adapters, so any change inside a group refreshes
 * this whole adapter. Lookup and removal take ids of the form "groupId-rest" and route them to the
 * matching group.
 */
package com.garbenor.waiqing.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.IDObject;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

public class InfoItemGroupAdapter extends SetBaseAdapter<InfoItemGroupAdapter.InfoItemGroup> implements InfoItemFinder{
	
	public static class InfoItemGroup extends IDObject{
	
		private static final long serialVersionUID = 1L;
		
		public InfoItemAdapter mInfoAdapter;
		public InfoItemAdapter mInfoAdapterPhoto;
		public Object mTag;
		/**
		 * Set on the group's first bind so that its observer is registered only once. A photo
		 * adapter attached after that first bind gets no observer.
		 */
		public boolean mRegisteredObserver;
	
		public InfoItemGroup(String id) {
			super(id);
		}
		
		/**
		 * Searches the main items first, and the photo items only when the main adapter has no
		 * match.
		 */
		public InfoItem findInfoItem(String id){
			InfoItem ii = mInfoAdapter.findInfoItemById(id);
			if(ii == null && mInfoAdapterPhoto != null){
				ii = mInfoAdapterPhoto.findInfoItemById(id);
			}
			return ii;
		}
		
		public void removeInfoItem(String id){
			if(mInfoAdapter.removeItemById(id) == null && mInfoAdapterPhoto != null){
				mInfoAdapterPhoto.removeItemById(id);
			}
		}
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private View.OnClickListener mOnClickListener;
	private boolean mIsEdit;

	public InfoItemGroupAdapter(AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}
	
	public InfoItemGroupAdapter setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_infoitemgroup);
			ListView lv = (ListView) convertView.findViewById(R.id.lvGroup);
			WUtils.initListView(lv);
			// The item click listener is attached only when a row is first inflated; recycled rows
			// already carry it.
			lv.setOnItemClickListener(mOnItemClickListener);
		}
		ListView lv = (ListView) convertView.findViewById(R.id.lvGroup);
		ImageView viewDel = (ImageView) convertView.findViewById(R.id.ivDelete);
		LinearLayout viewSection = (LinearLayout) convertView.findViewById(R.id.viewPhotos);
		
		InfoItemGroup di = (InfoItemGroup) getItem(position);
		
		if(!di.mRegisteredObserver){
			di.mRegisteredObserver = true;
			DataSetObserver observer = new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					notifyDataSetChanged();
				}
			};
			di.mInfoAdapter.registerDataSetObserver(observer);
			
			if(di.mInfoAdapterPhoto != null){
				di.mInfoAdapterPhoto.registerDataSetObserver(observer);
			}
		}
		
		// Each row view keeps its own inner InfoItemAdapter in the ListView's tag. The adapter is
		// created once per view and refilled from the bound group on every bind.
		InfoItemAdapter adapter = (InfoItemAdapter) lv.getTag();
		if(adapter == null){
			adapter = new InfoItemAdapter();
			lv.setAdapter(adapter);
			lv.setTag(adapter);
		}
		adapter.replaceAll(di.mInfoAdapter.getAllItem());
		
		viewSection.removeAllViews();
		if(di.mInfoAdapterPhoto == null){
			for(int i = 0 , count = viewSection.getChildCount() ; i < count ; ++i){
				viewSection.getChildAt(i).setVisibility(View.GONE);
			}
		}else{
			int count = di.mInfoAdapterPhoto.getCount();
			if(count > 0){
				// Existing child views are reused by index and rebound through the photo adapter's
				// getView; only positions past the current children get new views.
				for(int i = 0 ; i < count ; ++i){
					if(viewSection.getChildCount() > i){
						View child = viewSection.getChildAt(i);
						child.setVisibility(View.VISIBLE);
						di.mInfoAdapterPhoto.getView(i, child, viewSection);
					}else{
						viewSection.addView(di.mInfoAdapterPhoto.getView(i, null, viewSection));
					}
				}
			}else{
				for(int i = 0 , size = viewSection.getChildCount() ; i < size ; ++i){
					viewSection.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}
		
		viewDel.setVisibility(mIsEdit?View.VISIBLE:View.GONE);
		// The group rides in the icon's tag, so the shared click listener can tell which group a
		// tap belongs to.
		viewDel.setTag(di);
		viewDel.setOnClickListener(mOnClickListener);
		return convertView;
	}
	
	public void setIsEdit(boolean bEdit){
		mIsEdit = bEdit;
		notifyDataSetChanged();
	}
	
	public boolean isEdit(){
		return mIsEdit;
	}

	@Override
	public InfoItem findInfoItem(String id) {
		// For example, "12-price" splits at the first hyphen into group id "12" and "price", which
		// is matched against item names. An id with no hyphen, or with the hyphen at index 0,
		// returns null.
		int pos = id.indexOf("-");
		if(pos > 0){
			String detailId = id.substring(0, pos);
			InfoItemGroup group = (InfoItemGroup) getItemById(detailId);
			if(group != null){
				String subId = id.substring(pos + 1);
				return group.mInfoAdapter.findInfoItemByName(subId);
			}
		}
		return null;
	}
	
	@Override
	public InfoItem findInfoItemByName(String name) {
		// Lookup by name alone always returns null here.
		return null;
	}

	@Override
	public void removeItem(InfoItem item) {
		String id = item.getId();
		int pos = id.indexOf("-");
		if(pos > 0){
			String detailId = id.substring(0, pos);
			InfoItemGroup group = (InfoItemGroup) getItemById(detailId);
			if(group != null){
				// Unlike findInfoItem, this passes the whole id, prefix included, on to the group.
				group.removeInfoItem(id);
			}
		}
	}
	
	public static void addPhotoAdapter(InfoItemGroup di,Collection<String> pics,DetailActivity activity){
		// A new photo adapter replaces any earlier one on the group and is handed to the activity.
		// The activity's photo adapter is then filled with pics.
		di.mInfoAdapterPhoto = new InfoItemAdapter();
		activity.addPhotoAdapter(di.mInfoAdapterPhoto);
		PhotoAdapter pa = activity.getPhotoAdapter();
		pa.replaceAll(pics);
	}
}
