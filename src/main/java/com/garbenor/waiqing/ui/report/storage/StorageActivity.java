/*
 * Lists submitted stock reports below an add entry. On creation it binds the stock add event as a
 * trigger. initReportActivity wires the add, delete, modify and list event codes to a runner that
 * loads Storage objects from the stock list endpoint. The adapter stacks the add section above the
 * report section, and each report row shows goods name, spec and counted stock.
 */
package com.garbenor.waiqing.ui.report.storage;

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

public class StorageActivity extends ReportActivity<Storage>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportStorageAdd, true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_storage;
	}
	
	@Override
	protected void initReportActivity() {
		initEventAndRunner(WQEventCode.HTTP_ReportStorageAdd, WQEventCode.HTTP_ReportStorageDelete, 
				WQEventCode.HTTP_ReportStorageModify, WQEventCode.HTTP_ReportStorageList, 
				new SimpleGetListRunner("/reportlist/storagelist", Storage.class));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mAddAdapter);
		// The set adapter is stored in the inherited field before it is added, so the field and
		// the second section refer to the same adapter.
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.add;
	}

	@Override
	protected SetBaseAdapter<Storage> onCreateSetAdapter() {
		return new StorageAdapter();
	}

	private class StorageAdapter extends ReportSetAdapter<Storage>{

		@Override
		protected void onUpdateView(Storage item, AskLeaveActivity.ViewHolder holder, View convertView) {
			super.onUpdateView(item, holder, convertView);
			// With goods "Soap", spec "500g" and count "12", this gives "Soap 500g, " followed by
			// the localized label and then "12".
			String info = new StringBuilder().append(item.merchandise).append(" ").append(item.mer_standard)
					.append(", ").append(convertView.getContext().getString(R.string.adapter_suffix_reality_storage)).append(item.reality_storage).toString();
			// Rows whose data is invalid show an empty info line instead of the built text.
			if(item.isDataInvalid()){
				info = "";
			}
			holder.mTextViewInfo.setText(info);
		}
		
	}
}
