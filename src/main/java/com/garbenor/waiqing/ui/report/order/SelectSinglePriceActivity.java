package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the unit price of one goods line from the prices the client can get ("prices" extra,
 * loaded by the order fill screen). With "is_edit" a price can also be typed and confirmed with
 * the title button. The choice goes back as a FindResult under "result": the price as id and
 * text, and the chosen Price as object (null for a typed price). The title is the "id" extra;
 * "system_price" is the price in use, which starts selected.
 */
public class SelectSinglePriceActivity extends SimplePullToRefreshActivity<SelectSinglePriceActivity.Price>{
	
	private EditText mEditTextPrice;
	private TextView mTextViewInfo;
	private boolean mIsEdit;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The prices come with the intent, so there is nothing to load.
		setIsCreateRefresh(false);
		mIsEdit = getIntent().getBooleanExtra("is_edit", false);
		super.onCreate(savedInstanceState);
		disableRefresh();
		
		mTextViewInfo = (TextView)findViewById(R.id.tvInfoTitle);
		mEditTextPrice = (EditText)findViewById(R.id.etPrice);
		
		FindActivity.FindResult current = WUtils.getInputFindResult(this);
		String currentPrice = current == null ? null : current.showString;
		if(TextUtils.isEmpty(currentPrice)){
			mTextViewInfo.setVisibility(View.GONE);
		}else{
			mTextViewInfo.setVisibility(View.VISIBLE);
			mTextViewInfo.setText(getString(R.string.select_goods_price, WUtils.formatPrice(currentPrice)));
		}
		
		if(mIsEdit){
			addTextButtonInTitleRight(R.string.ok);
			mEditTextPrice.setVisibility(View.VISIBLE);
			mEditTextPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mEditTextPrice.setHint(R.string.report_order_single_price);
			mEditTextPrice.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					WUtils.checkNumberDecimalValid(s);
				}
			});
			// A typed price (no Price object) is offered for editing again.
			if(current != null && current.object == null && !TextUtils.isEmpty(currentPrice)){
				mEditTextPrice.setText(currentPrice);
				mEditTextPrice.setSelection(mEditTextPrice.length());
			}
			registerEditTextForClickOutSideHideIMM(mEditTextPrice);
		}else{
			mEditTextPrice.setVisibility(View.GONE);
		}
		
		List<Price> prices = (List<Price>)getIntent().getSerializableExtra("prices");
		if(prices != null){
			mSetAdapter.replaceAll(prices);
		}
		Price systemPrice = (Price)getIntent().getSerializableExtra("system_price");
		if(systemPrice != null){
			for(Price p : mSetAdapter.getAllItem()){
				if(p.equals(systemPrice)){
					mSetAdapter.setSelectItem(p);
					break;
				}
			}
		}
		getEndlessAdapter().hideBottomView();
		checkNoResult();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.order_activity_selectsingleprice;
		ba.mTitleText = getIntent().getStringExtra("id");
		ba.mAddBackButton = true;
	}

	@Override
	protected SetBaseAdapter<Price> onCreateSetAdapter() {
		return new PriceAdapter();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Price){
			Price p = (Price)item;
			// A price the client cannot get is shown but cannot be chosen.
			if(p.is_use){
				mSetAdapter.setSelectItem(p);
				finishWithResult(new FindActivity.FindResult(p.price, p.price, p));
			}
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		String price = mEditTextPrice.getText().toString().trim();
		// A trailing point, as in "12.", is completed by the caller.
		finishWithResult(new FindActivity.FindResult(price, price));
	}
	
	private void finishWithResult(FindActivity.FindResult result){
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private static class PriceAdapter extends SetBaseAdapter<Price>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_adapter_select_single_price);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			Price p = (Price)getItem(position);
			// INVISIBLE rather than GONE keeps the texts of all rows aligned.
			vh.mImageViewCheck.setVisibility(isSelected(p) ? View.VISIBLE : View.INVISIBLE);
			StringBuilder sb = new StringBuilder();
			if(!TextUtils.isEmpty(p.name)){
				sb.append(p.name).append(":");
			}
			sb.append(parent.getContext().getString(R.string.report_price, WUtils.formatPrice(p.price)));
			vh.mTextViewInfo.setText(sb);
			SystemUtils.setTextColorResId(vh.mTextViewInfo, 
					p.is_use ? com.garbenor.library.R.color.normal_black : com.garbenor.library.R.color.gray);
			return convertView;
		}
	}
	
	/**
	 * Views of a row of order_adapter_select_single_price, also used by SelectStorehouseActivity.
	 */
	public static class ViewHolder{
		@ViewInject(id = R.id.ivCheck)
		ImageView mImageViewCheck;
		@ViewInject(id = R.id.tvInfo)
		TextView mTextViewInfo;
	}
	
	/**
	 * One price of a goods for a client (unified, level or special price). is_use: the client can
	 * get it.
	 */
	public static class Price extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		public String name;
		public String price;
		public boolean is_use;
		
		/**
		 * Prices without an "id" get one from name and price, so equal prices stay equal.
		 */
		public Price(JSONObject jo) throws JSONException{
			super(jo.has("id") ? jo.getString("id") : jo.optString("name") + "_" + jo.optString("price"));
			JsonParseUtils.parse(jo, this);
		}
	}
}
