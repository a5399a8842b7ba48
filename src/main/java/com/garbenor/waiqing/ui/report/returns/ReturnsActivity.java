/*
 * Lists return reports under an "add" row and wires the add, delete, modify and list event codes
 * to the return endpoints. Rows are drawn by ReturnsAdapter, which summarises each entry as goods,
 * standard and quantity.
 */
package com.garbenor.waiqing.ui.report.returns;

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

public class ReturnsActivity extends ReportActivity<Returns>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportReturnsAdd, true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.report_returns;
	}
	
	@Override
	protected void initReportActivity() {
		// The list runner reads "/reportlist/returnlist" and builds each row as a Returns.
		initEventAndRunner(WQEventCode.HTTP_ReportReturnsAdd, 
				WQEventCode.HTTP_ReportReturnsDelete, 
				WQEventCode.HTTP_ReportReturnsModify, 
				WQEventCode.HTTP_ReportReturnsList,
				new SimpleGetListRunner("/reportlist/returnlist", Returns.class));
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		// The add row's section goes first so it sits above the entries.
		adapter.addSection(mAddAdapter);
		// Assigning mSetAdapter here keeps the base class's field pointing at the same adapter
		// that is shown in the list.
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	protected SetBaseAdapter<Returns> onCreateSetAdapter() {
		return new ReturnsAdapter();
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.add;
	}
	
	private class ReturnsAdapter extends ReportSetAdapter<Returns>{
		@Override
		protected void onUpdateView(Returns data, AskLeaveActivity.ViewHolder vh,
				View convertView) {
			super.onUpdateView(data, vh, convertView);
			// For example merchandise "Soap", standard "500g" and return_number "3" give "Soap
			// 500g, " followed by the return prefix string and " 3".
			String info = data.merchandise + " " + data.mer_standard
					+ ", " + convertView.getContext().getString(R.string.adapter_prefix_return) + " "
					+ data.return_number;
			// Entries flagged invalid show an empty line instead of partial data.
			if(data.isDataInvalid()){
				info ="";
			}
			vh.mTextViewInfo.setText(info);
		}
	}
	
}
