/*
 * Shows a saved store sign record read-only from a StoreDetail passed as the "data" extra. The
 * "type" extra chooses which set is used: "2" selects the leave time, location and offset, and any
 * other value selects the arrival ones. onCreateAdapter declares the rows and the photo and
 * custom-field sections, and onCreate fills those rows, replaces the photos and loads the custom
 * fields from the same object.
 */
package com.garbenor.waiqing.ui.storevisit;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class StoreSignDetailActivity extends DetailActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refresh is disabled because everything shown comes from the intent rather than a
		// request.
		disableRefresh();
		setIsHideViewFirstLoad(false);
		
		StorePlanBaseFillActivity.StoreDetail sd = (StorePlanBaseFillActivity.StoreDetail) getIntent().getSerializableExtra("data");
		
		// Both the date row and the time row are formatted from the same leave or arrival
		// timestamp.
		if("2".equals(getSignType())){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_sign_date, 
					DateFormatUtils.formatBarsYMd(sd.leave_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_leave_time, 
					DateFormatUtils.formatBarsYMdHms(sd.leave_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_leave_loc, sd.leave_shop_loc);
			// When no offset is present, the distance row stays empty.
			if(sd.hasLeaveOffset()){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_leave_diff, 
						sd.leave_shop_offset);
			}
		}else{
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_sign_date, 
					DateFormatUtils.formatBarsYMd(sd.arrive_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_arrival_time, 
					DateFormatUtils.formatBarsYMdHms(sd.arrive_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_arrival_loc, sd.arrive_shop_loc);
			if(sd.hasArrivalOffset()){
				// The arrival offset gets the R.string.mi unit appended, while the leave offset is
				// shown as stored.
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_arrival_diff, 
						sd.arrive_shop_offset + getString(R.string.mi));
			}
		}
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.customer, sd.cli_name);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.client_location, sd.cli_location);
		mPhotoAdapter.replaceAll(sd.pic);
		loadCustomFields(sd.ext_field);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		if("2".equals(getSignType())){
			ba.mTitleText = getString(R.string.store_leave_sign);
		}else{
			ba.mTitleText = getString(R.string.store_arrival_sign);
		}
		// The title is the leave or arrival label followed by the detail suffix.
		ba.mTitleText += getString(R.string.detail);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// A new SectionAdapter is built here instead of calling super, so only the sections added
		// below appear.
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter infoAdapter2 = new InfoItemAdapter().setAutoAddTopBlack(true);
		infoAdapter2.addDetailItem(R.string.customer);
		infoAdapter2.addDetailItem(R.string.client_location);
		// The divider separates the client rows from the sign rows inside the same section.
		infoAdapter2.addDivider();
		infoAdapter2.setOnChildViewClickListener(this);
		infoAdapter2.addDetailItem(R.string.store_sign_date);
		if("2".equals(getSignType())){
			infoAdapter2.addDetailItem(R.string.store_leave_time);
			infoAdapter2.addDetailItem(R.string.store_leave_loc);
			infoAdapter2.addDetailItem(R.string.store_leave_diff);
		}else{
			infoAdapter2.addDetailItem(R.string.store_arrival_time);
			infoAdapter2.addDetailItem(R.string.store_arrival_loc);
			infoAdapter2.addDetailItem(R.string.store_arrival_diff);
		}
		mSectionAdapter.addSection(infoAdapter2);
		
		setCustomFieldsLoader(infoAdapter2);
		addPhotoAdapter(mSectionAdapter);
		
		
		return mSectionAdapter;
	}
	
	/**
	 * The type is re-read from the intent on each call, so the title and adapter hooks can use it
	 * without depending on onCreate having run.
	 */
	public String getSignType(){
		return getIntent().getStringExtra("type");
	}
}
