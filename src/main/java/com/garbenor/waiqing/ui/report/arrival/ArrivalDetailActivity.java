/*
 * Shows one arrival report read-only. onInitParams sets the detail, delete and modify event codes,
 * the detail and delete URLs, the data class and the fill screen class, plus the string ids used
 * as row keys. onFitInfoItemAdapter builds two sections of empty rows keyed by those ids, and
 * onUpdateUI fills each row by key once a report is loaded. The same ids both create and update
 * the rows, so the values set in onInitParams must match the rows built here.
 */
package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class ArrivalDetailActivity extends ReportDetailActivity{
	
	/**
	 * String resource ids that double as row labels and as the keys used to find rows in the
	 * section adapter.
	 */
	protected int mInfoItemMerchandiseId;
	protected int mInfoItemArrivalNumberId;
	protected int mInfoItemArrivalTime;
	protected int mInfoItemOrderId;
	protected int mInfoItemOrderNumberId;
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter baseAdapter) {

		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.addItem(mInfoItemMerchandiseId, "",false);
		adapter.addItem(mInfoItemOrderNumberId, "",false);
		adapter.addItem(mInfoItemArrivalNumberId, "",false);
		adapter.addItem(mInfoItemArrivalTime, "",false);
		adapter.addItem(mInfoItemOrderId, "",false);
		adapter.addItem(mInfoItemRemark, "",false);
		// Both sections go into the shared mSectionAdapter, which onUpdateUI later searches by id.
		mSectionAdapter.addSection(adapter);
		
		adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.addItem(mInfoItemUName, "",false);
		adapter.addItem(mInfoItemTime, "",false);
		mSectionAdapter.addSection(adapter);
		
		// Returns the second section, the one holding the user name and time rows.
		return adapter;
	}
	
	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_arrival);
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_ReportArrivalDetail;
		code_delete = WQEventCode.HTTP_ReportArrivalDelete;
		code_modify = WQEventCode.HTTP_ReportArrivalModify;
		
		detail_url = "/reportdetail/arrivaldetail";
		delete_url = "/reportdel/arrivaldel";
		
		detailDataClazz = Arrival.class;
		// toFillClazz points at ArrivalFillActivity, the form that uses the same arrival string
		// ids for its rows.
		toFillClazz = ArrivalFillActivity.class;
		mInfoItemMerchandiseId = R.string.report_arrival_merchandise;
		mInfoItemArrivalNumberId = R.string.report_arrival_arrival_number;
		mInfoItemArrivalTime = R.string.report_arrival_arrival_time;
		mInfoItemOrderId = R.string.report_arrival_order_id;
		mInfoItemOrderNumberId = R.string.report_arrival_order_number;
	}
	
	@Override
	public void onUpdateUI(final ReportFillActivity.Report detailReport) {
		super.onUpdateUI(detailReport);
		// For reports of any other type, only the base update runs.
		if(detailReport instanceof Arrival){
			Arrival arrival = (Arrival)detailReport;
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemMerchandiseId, arrival.getDeclaredGoods());
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemOrderId, arrival.order_id);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemOrderNumberId, arrival.order_number);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemArrivalNumberId, arrival.arrival_number);
			// Arrival time is shown as a date only, while the record time below also includes
			// hours and minutes.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemArrivalTime, DateFormatUtils.format(arrival.arrival_time, DateFormatUtils.dfBarsYMd));
			
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUName, arrival.uname);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTime, DateFormatUtils.format(arrival.time, DateFormatUtils.dfBarsYMdHm));
		}
	}
	
}
