/*
 * Lets the user pick a location on a map and returns it to the caller. A coordinate passed in
 * through the FindResult is shown at once; with none, the screen locates the user, and a text
 * passed in starts a search. Every camera stop reverse-geocodes the centre marker into a one-entry
 * address list. The search button fills a suggestion list, and picking a suggestion runs a POI
 * search that fills the address list and moves the camera. The done button returns the selected
 * item's text and coordinate, with mIsUpdateAdapter linking camera moves to list updates.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientManageChooseLocationActivity extends BaseMapActivity
		implements XLocationManager.OnGetAddressListener,AdapterView.OnItemClickListener,View.OnClickListener{
	
	/**
	 * Views here are bound by FinalActivity.initInjectedView in onCreate, so they are null until
	 * that call.
	 */
	@ViewInject(id=R.id.etSearch)
	EditText mEditText;
	@ViewInject(id=R.id.btnSearch)
	TextView mButtonSearch;
	
	@ViewInject(id=R.id.lv)
	ListView mListView;
	@ViewInject(id=R.id.lvSearch)
	ListView mListViewSearch;
	
	private Marker mMarker;
	private AddressAdapter mAddressAdapter;
	private SearchAdapter mSearchAdapter;
	/**
	 * Cleared by selectItem so the reverse-geocode result that follows its camera move leaves the
	 * list alone; onGetAddressFinished sets it back to true.
	 */
	private boolean mIsUpdateAdapter = true;
	
	private LatLng latLng;
	
	@SuppressLint("InlinedApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// fr.object is read as a Double[] of {longitude, latitude}, the same order
		// onTabButtonClicked writes.
		FindActivity.FindResult fr = WUtils.getInputFindResult(this);
		if(fr != null && fr.object != null){
		    // A wrong type or a short array is swallowed here and leaves latLng null, so the
		    // screen falls back to locating the user.
		    try{
	            Double[] ds = (Double[])fr.object;
	            latLng = new LatLng(ds[1],ds[0]);
            }catch(Exception e){
            }
		}
		if(latLng == null){
		    mIsLocate = true;
		}
		mAddMyLocationMarker = true;
		// Both flags are set before super.onCreate so they are in place for anything the base
		// class does while it creates itself.
		super.onCreate(savedInstanceState);
		// The done button is later recognised by this icon in onTabButtonClicked.
		mTabButtonAdapter.addItem(R.string.ok, R.drawable.tab_btn_done);
		
		// Must run before any of the injected views below are used.
		FinalActivity.initInjectedView(this);
		mAddressAdapter = new AddressAdapter(this,mListView);
		mListView.setAdapter(mAddressAdapter);
		mListView.setOnItemClickListener(this);
		mButtonSearch.setOnClickListener(this);
		mSearchAdapter = new SearchAdapter();
		mListViewSearch.setAdapter(mSearchAdapter);
		mListViewSearch.setOnItemClickListener(this);
		
		// A text is searched only when no coordinate came in; with a coordinate the camera goes
		// straight to it.
		if(latLng == null){
		    if(fr != null){
	            if(!TextUtils.isEmpty(fr.showString)){
	                mEditText.setText(fr.showString);
	                startSearch(String.valueOf(fr.showString));
	            }
		    }
		}
		registerEditTextForClickOutSideHideIMM(mEditText);
		// Keeps the keyboard hidden on entry and stops it from resizing the map layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.clientmanage_callout;
		baseAttribute.mActivityLayoutId = R.layout.clientmanage_activity_chooselocation;
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		mMap.getUiSettings().setZoomControlsEnabled(false);
		// mIsLocate is false only when a coordinate arrived, so the camera starts there at zoom
		// 12.
		if(!mIsLocate){
		    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
		    // The cached fix is handed to onSetMyLocation so the user's own position can still be
		    // shown without a fresh locate.
		    AMapLocation l = XLocationManager.getLastKnownLocation();
	         if(l != null){
	             onSetMyLocation(l);
	         }
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// The marker is created on the first camera change and then follows the camera target, so
		// it always sits at the map centre.
		if(mMarker == null){
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.track_client_red);
			mMarker = mMap.addMarker(new MarkerOptions()
					.position(cameraPosition.target)
					.icon(BitmapDescriptorFactory.fromView(iv)));
		}
		mMarker.setPosition(cameraPosition.target);
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// The answer arrives in onGetAddressFinished on this activity.
		XLocationManager.requestGetAddress(cameraPosition.target.latitude, cameraPosition.target.longitude, this);
	}
	
	/**
	 * A reverse-geocode result replaces the list with a single entry at the marker, unless the
	 * camera move came from selectItem, which clears mIsUpdateAdapter for exactly one result so a
	 * picked POI is not overwritten. A failed lookup resets the flag as well, so the next one
	 * updates the list.
	 */
	@Override
	public void onGetAddressFinished(RegeocodeAddress address, boolean bSuccess) {
		if(bSuccess){
			if(mIsUpdateAdapter){
				// The empty id, city as title and formatted address as snippet leave cityName and
				// adName unset, so the returned location for this entry is just the formatted
				// address.
				PoiItem poi = new PoiItem("", new LatLonPoint(mMarker.getPosition().latitude, mMarker.getPosition().longitude), 
						address.getCity(), address.getFormatAddress());
				mAddressAdapter.clear();
				mAddressAdapter.addItemWithoutAnim(poi);
				mAddressAdapter.setSelectItem(poi);
			}
		}
		mIsUpdateAdapter = true;
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		if(bi.mIcon == R.drawable.tab_btn_done){
			// With nothing selected the press does nothing and the screen stays open.
			PoiItem poi = mAddressAdapter.getSelectItem();
			if(poi != null){
				Intent data = new Intent();
				// City, district and snippet are joined without separators; for example city "A",
				// district "B" and snippet "C" give "ABC", while a missing city or district gives
				// just "C".
				if(TextUtils.isEmpty(poi.getCityName()) || TextUtils.isEmpty(poi.getAdName())){
				    data.putExtra("location", poi.getSnippet());
				}else{
				    data.putExtra("location", 
	                        new StringBuilder(poi.getCityName())
	                    	.append(poi.getAdName())
	                    	.append(poi.getSnippet()).toString());
				}
				// The location text becomes both the id and the display text of the returned
				// FindResult.
				FindActivity.FindResult fr = new FindActivity.FindResult(data.getStringExtra("location"));
				fr.showString = fr.id;
				// Longitude first, matching the order onCreate reads back.
				Double[] ds = new Double[]{poi.getLatLonPoint().getLongitude(),poi.getLatLonPoint().getLatitude()};
				fr.object = ds;
				data.putExtra("result", fr);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Blank or whitespace-only input is ignored.
		if(v == mButtonSearch){
			String text = SystemUtils.getTrimText(mEditText);
			if(!TextUtils.isEmpty(text)){
				startSearch(text);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener, so the item type tells which list was tapped.
		Object obj = parent.getItemAtPosition(position);
		if(obj != null){
			if(obj instanceof PoiItem){
				PoiItem poi = (PoiItem)obj;
				selectItem(poi);
			}else if(obj instanceof Tip){
				mEditText.setText("");
				mListViewSearch.setVisibility(View.GONE);
				Tip tip = (Tip)obj;
				startSearchPoi(tip);
			}
		}
	}
	
	public void selectItem(PoiItem poi){
		// Re-selecting the current item does nothing, so mIsUpdateAdapter is never left cleared
		// without a camera move.
		if(!mAddressAdapter.isSelected(poi)){
			mAddressAdapter.setSelectItem(poi);
			mIsUpdateAdapter = false;
			// Keeps the current zoom and only re-centres on the item.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude()), 
					mMap.getCameraPosition().zoom));
		}
	}
	
	protected void startSearch(String text){
		// The list is shown and emptied at once, so it shows its placeholder row until the
		// suggestions come back.
		mListViewSearch.setVisibility(View.VISIBLE);
		mSearchAdapter.clear();
		showXProgressDialog();
		Inputtips inputtips = new Inputtips(this, new Inputtips.InputtipsListener() {
		    @Override
			public void onGetInputtips(List<Tip> tipList,int rCode) {
				dismissXProgressDialog();
				if(tipList != null){
					mSearchAdapter.replaceAll(tipList);
				}
			}
		});
		try {
			// An empty city is passed, so suggestions are not limited to one city.
			inputtips.requestInputtips(text, "");
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}
	
	protected void startSearchPoi(Tip tip){
		mAddressAdapter.clear();
		showXProgressDialog();
		final PoiSearch.Query query = new PoiSearch.Query(tip.getName(),
				"", tip.getDistrict());
		// All results are asked for in one page, page 0.
		query.setPageSize(Integer.MAX_VALUE);
		query.setPageNum(0);
		PoiSearch poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			@Override
			public void onPoiSearched(PoiResult result, int rcode) {
				dismissXProgressDialog();
				// Only a zero result code is used; any other code leaves the address list cleared.
				if (rcode == 0) {
					if (result != null && result.getQuery() != null) {// 搜索poi的结果
						// A result for another query is ignored.
						if (result.getQuery().equals(query)) {
							List<PoiItem> list = result.getPois();
							if(list != null && list.size() > 0){
								mAddressAdapter.replaceAll(list);
								if(mAddressAdapter.getCount() > 0){
									// Selecting the first result moves the camera to it;
									// selectItem keeps the reverse-geocode result after that move
									// from replacing the list.
									selectItem((PoiItem) mAddressAdapter.getItem(0));
								}
							}
						}
					}
				}
			}

			@Override
			public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {

			}
		});
		poiSearch.searchPOIAsyn();
	}
	
	public static class SearchAdapter extends SetBaseAdapter<Tip>{

		@Override
		public int getCount() {
			// An empty list still reports one row, which getView draws as the placeholder layout.
			return super.getCount() == 0 ? 1 : super.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return mListObject.size() == 0 ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two types keep recycled placeholder and tip rows from being reused for each other.
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(getItemViewType(position) == 0){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi_empty);
				}
			}else{
				ViewHolder vh;
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi);
					vh = new ViewHolder();
					FinalActivity.initInjectedView(vh, convertView);
					convertView.setTag(vh);
					
					// Suggestions are never selectable, so the tick is removed.
					vh.mViewSelect.setVisibility(View.GONE);
				}else{
					vh = (ViewHolder) convertView.getTag();
				}
				Tip item = (Tip) getItem(position);
				vh.mTextViewName.setText(item.getName());
				vh.mTextViewAddress.setText(item.getDistrict());
			}
			return convertView;
		}
		
	}
	
	public static class AddressAdapter extends SetBaseAdapter<PoiItem>{
		private Context mContext;
		private ListView mListView;
		
		public AddressAdapter(Context context,ListView listview){
			mContext = context;
			mListView = listview;
			// The list starts with height 0 and only gets a height on the first
			// notifyDataSetChanged.
			ViewGroup.LayoutParams lp = mListView.getLayoutParams();
			lp.height = 0;
			mListView.setLayoutParams(lp);
		}
		
		@Override
		public int getCount() {
			return super.getCount() == 0 ? 1 : super.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return mListObject.size() == 0 ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// The list grows in 65dp rows up to three: a count of 3 or more gives 195dp, 2 gives
			// 130dp, and 1, which includes the empty placeholder, gives 65dp.
			int count = getCount();
			ViewGroup.LayoutParams lp = mListView.getLayoutParams();
			if(count >= 3){
				lp.height = SystemUtils.dipToPixel(mContext, 195);
			}else if(count == 2){
				lp.height = SystemUtils.dipToPixel(mContext, 65 * 2);
			}else{
				lp.height = SystemUtils.dipToPixel(mContext, 65);
			}
			mListView.setLayoutParams(lp);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(getItemViewType(position) == 0){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi_empty);
				}
			}else{
				ViewHolder vh;
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi);
					vh = new ViewHolder();
					FinalActivity.initInjectedView(vh, convertView);
					convertView.setTag(vh);
				}else{
					vh = (ViewHolder) convertView.getTag();
				}
				PoiItem item = (PoiItem) getItem(position);
				if(isSelected(item)){
					vh.mViewSelect.setVisibility(View.VISIBLE);
				}else{
					// INVISIBLE rather than GONE keeps the row layout the same whether or not it
					// is selected.
					vh.mViewSelect.setVisibility(View.INVISIBLE);
				}
				vh.mTextViewName.setText(item.getTitle());
				// Uses the same joining rule as the location returned by onTabButtonClicked.
				if(TextUtils.isEmpty(item.getCityName()) || TextUtils.isEmpty(item.getAdName())){
				    vh.mTextViewAddress.setText(item.getSnippet());
				}else{
	                vh.mTextViewAddress.setText(
	                    		new StringBuilder(item.getCityName())
	                    		.append(item.getAdName())
	                    		.append(item.getSnippet()).toString());
				}
			}
			return convertView;
		}
		
		
	}
	
	/**
	 * Filled from the row layout by FinalActivity.initInjectedView and kept in the row's tag for
	 * reuse.
	 */
	private static class ViewHolder{
		@ViewInject(id=R.id.tvAddress)
		public TextView mTextViewAddress;
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.ivSelect)
		public View mViewSelect;
	}
}
