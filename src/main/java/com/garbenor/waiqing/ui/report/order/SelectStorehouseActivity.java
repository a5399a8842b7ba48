/*
 * Lets the user pick one warehouse from a paged list fetched from "/report/warehouse" and hands
 * the choice back to the caller as a FindActivity.FindResult. Pull-down refresh and load-more both
 * fire the same HTTP_Warehouse event with no_goods=1, and onEventRunEnd fills the adapter and
 * restores a selection. Tapping an unselected row selects it and closes the screen, and finish
 * packs whatever the adapter holds as the selected item into the result intent.
 */
package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectStorehouseActivity extends SimplePullToRefreshActivity<SelectStorehouseActivity.Warehouse>{
	
	/**
	 * Message line shown only when the server returns no warehouses; hidden otherwise.
	 */
	TextView mTextViewInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WUtils.initBottomTabUI(this);
		mTextViewInfo = (TextView) findViewById(R.id.tvInfoTitle);
		// The shared layout also contains a price field, which this screen hides.
		findViewById(R.id.etPrice).setVisibility(View.GONE);
		mTextViewInfo.setVisibility(View.GONE);
		// The runner parses each element of the response list into a Warehouse through its
		// JSONObject constructor.
		mEventManager.registerEventRunner(WQEventCode.HTTP_Warehouse, 
				new SimpleGetListRunner("/report/warehouse", Warehouse.class));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.order_activity_selectsingleprice;
		baseAttribute.mTitleText = getIntent().getStringExtra("id");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Warehouse){
			Warehouse storehouse = (Warehouse) item;
			// Tapping the row that is already selected does nothing beyond the base handling, so
			// the screen stays open.
			if(!mSetAdapter.isSelected(storehouse)){
				mSetAdapter.toggleSelectItem(storehouse);
				finish();
			}
		}
	}
	
	@Override
	public void finish() {
		// No result is set when nothing is selected, which also covers closing with back before
		// any choice.
		Warehouse storehouse = mSetAdapter.getSelectItem();
		if(storehouse != null){
			// The result carries the warehouse's id, the Warehouse itself and its name as display
			// text, under the extra key "result".
			FindActivity.FindResult fr = new FindActivity.FindResult(storehouse.getId());
			fr.object = storehouse;
			fr.showString = storehouse.name;
			Intent data = new Intent();
			data.putExtra("result", fr);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("no_goods", "1");
		pushEventRefresh(WQEventCode.HTTP_Warehouse,param);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("no_goods", "1");
		pushEventLoad(WQEventCode.HTTP_Warehouse,param);
	}
	
	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		if(evt.isSuccess() && evt.getEventCode() == WQEventCode.HTTP_Warehouse){
			List<Warehouse> warehouses = evt.findReturnParam(List.class);
			if(warehouses == null || warehouses.isEmpty()) {
				mTextViewInfo.setText(R.string.report_order_not_set_storehouse);
				mTextViewInfo.setVisibility(View.VISIBLE);
			}else{
				mTextViewInfo.setVisibility(View.GONE);
				mSetAdapter.replaceAll(warehouses);
				// A single warehouse is preselected so the user can confirm it without searching.
				if(warehouses.size() == 1){
					mSetAdapter.setSelectItem(warehouses.get(0));
				}
			}
			// The id of the item passed in by the caller is applied after the single-entry
			// default, so a matching id wins; a null id matches nothing.
			String storehouseId = getSelectId();
			if(warehouses != null){
				for(Warehouse storehouse : warehouses){
					if(storehouse.getId().equals(storehouseId)){
						mSetAdapter.setSelectItem(storehouse);
					}
				}
			}
			// Runs for empty results too, so the load-more footer never stays visible after a
			// response.
			getEndlessAdapter().hideBottomView();
		}
	}
	

	private String getSelectId() {
		FindActivity.FindResult fr = WUtils.getInputFindResult(this);
		return fr == null ? null : fr.getId();
	}

	@Override
	protected SetBaseAdapter<Warehouse> onCreateSetAdapter() {
		return new WarehouseAdapter();
	}
	
	static class WarehouseAdapter extends SetBaseAdapter<Warehouse> {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the single-price screen's row layout and view holder.
			convertView = buildConvertView(SelectSinglePriceActivity.ViewHolder.class, convertView, parent.getContext(), R.layout.order_adapter_select_single_price);
			SelectSinglePriceActivity.ViewHolder vh = (SelectSinglePriceActivity.ViewHolder) convertView.getTag();
			Warehouse storehouse = (Warehouse) getItem(position);
			if(isSelected(storehouse)){
				vh.mImageViewCheck.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned
				// across rows.
				vh.mImageViewCheck.setVisibility(View.INVISIBLE);
			}
			vh.mTextViewInfo.setText(storehouse.name);
			return convertView;
		}
		
	}
	
	public static class Warehouse extends IDObject{
		
		private static final long serialVersionUID = 1L;
		String name;
		String num;
		public Warehouse(JSONObject jo) throws JSONException{
			// getString throws JSONException when "id" is absent, failing the parse of that
			// element.
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
		}
	}
	
}
