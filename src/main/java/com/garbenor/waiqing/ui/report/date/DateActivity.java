/*
 * List screen for date reports. It wires the add, delete, modify and list events to the generic
 * report activity, and list rows are fetched from the date list path and parsed as Date. The
 * adapter shows an add entry above the server list. A private StorageAdapter replaces each row's
 * info line with goods, spec and production date.
 */
package com.garbenor.waiqing.ui.report.date;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.ui.report.ReportActivity;
import com.garbenor.waiqing.ui.report.ReportSetAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class DateActivity extends ReportActivity<Date>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportDateAdd, true);
	}


	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_date;
	}



	@Override
	protected void initReportActivity() {
		initEventAndRunner(WQEventCode.HTTP_ReportDateAdd, 
				WQEventCode.HTTP_ReportDateDelete, 
				WQEventCode.HTTP_ReportDateModify, 
				WQEventCode.HTTP_ReportDateList, 
				new SimpleGetListRunner("/reportlist/datelist",Date.class));
	}


	@Override
	public ListAdapter onCreateAdapter() {
		// Unlike the competitor list there is no draft section, only the add entry followed by the
		// records.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mAddAdapter);
		
		//设置列表 item
		mSetAdapter =onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}

	@Override
	protected int getAddAdapterTextId() {
		return R.string.add;
	}
	
	@Override
	protected Class<? extends Date> getFillActivityDataClass() {
		return Date.class;
	}

	/**
	 * Row adapter that keeps the base view holder setup and only replaces the info text.
	 */
	private class StorageAdapter extends ReportSetAdapter<Date>{

		@Override
		protected void onInitViewHolder(AskLeaveActivity.ViewHolder holder) {
			super.onInitViewHolder(holder);
		}

		@Override
		protected void onUpdateView(Date item, AskLeaveActivity.ViewHolder holder,
				View convertView) {
			super.onUpdateView(item, holder, convertView);
			// For merchandise Cola and spec 500ml, this gives "Cola 500ml, ". That is followed by
			// the localized production-date prefix, two spaces and product_date formatted with
			// dfBarsYMd.
			String info = item.merchandise+" "+item.mer_standard+", "+
					convertView.getContext().getString(R.string.adapter_prefix_product_date)+"  " +
					DateFormatUtils.format(item.product_date, DateFormatUtils.dfBarsYMd);
			// Invalid rows show an empty info line, overwriting the text built above.
			if (item.isDataInvalid()) {
				info = "";
			}
			holder.mTextViewInfo.setText(info);
		}
		
	}
	
	@Override
	protected SetBaseAdapter<Date> onCreateSetAdapter() {
		return new StorageAdapter();
	}

}
