/*
 * List screen for sale reports: the title, the add, delete, modify and list event codes, and the
 * "/reportlist/daysalelist" runner that loads Sale items. The adapter stacks an add row above the
 * report rows. Each report row shows its goods, count and price as one line of text.
 */
package com.garbenor.waiqing.ui.report.sale;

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
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class SaleActivity extends ReportActivity<Sale>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the same add event code that initReportActivity passes for adding.
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportSaleAdd, true);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		
		attribute.mTitleTextStringId = R.string.report_sale;
	}

	@Override
	protected void initReportActivity() {
		// The list runner parses each entry into Sale, so rows reach SaleAdapter already typed as
		// Sale.
		initEventAndRunner(WQEventCode.HTTP_ReportSaleAdd,WQEventCode.HTTP_ReportSaleDelete, 
				WQEventCode.HTTP_ReportSaleModify, WQEventCode.HTTP_ReportSaleList, 
				new SimpleGetListRunner("/reportlist/daysalelist",Sale.class));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mAddAdapter);
		// Assigns mSetAdapter before adding it as a section, so the field and the shown list
		// section are the same adapter object.
		mSetAdapter = onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}

	@Override
	protected int getAddAdapterTextId() {
		return R.string.add;
	}

	@Override
	protected SetBaseAdapter<Sale> onCreateSetAdapter() {
		return new SaleAdapter();
	}

	private class SaleAdapter extends ReportSetAdapter<Sale>{
		
		@Override
		protected void onUpdateView(Sale item, AskLeaveActivity.ViewHolder holder,View convertView){
			super.onUpdateView(item, holder, convertView);
			// Builds the line as goods name, a space, its standard, then the formatted count and
			// the formatted price, joined by ", ".
			StringBuilder builder = new StringBuilder();
			builder.append(item.merchandise).append(" ").append(item.mer_standard).append(", ");
			builder.append(convertView.getContext().getString(R.string.report_amount,item.product_sale)).append(", ");
			builder.append(convertView.getContext().getString(R.string.report_price,WUtils.formatPrice(item.product_price)));
			
			String info = builder.toString();			
			// Invalid items show an empty info line rather than partial values.
			if(item.isDataInvalid()){
				info = "";
			}
			holder.mTextViewInfo.setText(info);
		}
		
	}

}
