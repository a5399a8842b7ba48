/*
 * Lists arrival reports on the shared report list screen, wiring it to the arrival add, delete,
 * modify and list event codes and to the arrival list endpoint. The list adapter stacks an add-row
 * section above a section of fetched reports, and each report row shows the goods and both counts.
 * onCreate also binds the add event code, with a true flag, through bindTriggerAddEventCode.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.content.Context;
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
import com.garbenor.waiqing_dichan.R;

public class ArrivalActivity extends ReportActivity<Arrival>{ 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportArrivalAdd, true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_arrival;
	}
	@Override
	protected void initReportActivity() {
		// The runner fetches /reportlist/arrivallist and maps its entries to Arrival objects, and
		// the four codes tie add, delete, modify and list events to this screen.
		initEventAndRunner(WQEventCode.HTTP_ReportArrivalAdd, WQEventCode.HTTP_ReportArrivalDelete, 
				WQEventCode.HTTP_ReportArrivalModify, WQEventCode.HTTP_ReportArrivalList, 
				new SimpleGetListRunner("/reportlist/arrivallist", Arrival.class));
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		// mAddAdapter is added first so the add row sits above the report rows.
		adapter.addSection(mAddAdapter);
		// The new set adapter is stored in the mSetAdapter field as well as added below, so the
		// field points at the same section that is shown.
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	protected int getAddAdapterTextId(){
		return R.string.add;
	}
	
	@Override
	protected SetBaseAdapter<Arrival> onCreateSetAdapter() {
		return new StorageAdapter();
	}
	
	private class StorageAdapter extends ReportSetAdapter<Arrival> {
		@Override
		protected void onUpdateView(Arrival item, AskLeaveActivity.ViewHolder holder, View view) {
			super.onUpdateView(item, holder, view);
			final Context context = view.getContext();
			// For example, goods "Cement", standard "50kg", order count 3 and arrival count 2 give
			// "Cement 50kg, <order prefix> 3, <arrival prefix> 2".
			String info =  item.merchandise+" "+item.mer_standard+", "+
					context.getString(R.string.adapter_prefix_order)+" "+item.order_number+", "+
					context.getString(R.string.adapter_prefix_arrival)+" "+item.arrival_number;
			// Rows whose data is invalid show an empty info line instead of the built text.
			if(item.isDataInvalid()){
				info = "";
			}
			holder.mTextViewInfo.setText(info);
		}
	}
	
}
