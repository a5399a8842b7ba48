/*
 * Shows one return report read from "/reportdetail/returndetail" and sets the codes and URLs the
 * base detail screen uses for loading, deleting and opening ReturnsFillActivity to edit. Rows are
 * keyed by string resource ids: onInitParams sets those ids, onFitInfoItemAdapter creates the rows
 * with empty values, and onUpdateUI fills them in by the same ids once a Returns arrives.
 */
package com.garbenor.waiqing.ui.report.returns;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class ReturnsDetailActivity extends ReportDetailActivity{
	
	/**
	 * Each of these holds a string resource id that serves both as a row label and as the key used
	 * to update that row.
	 */
	protected int mInfoItemMerchandiseId;
	protected int mInfoItemReturnAmount;
	protected int mInfoItemReturnCause;
	protected int mInfoItemRemark;
	protected int mInfoItemUName;
	protected int mInfoItemTime;
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter infoAdapter) {
		// The adapter passed in is not used; two new sections are added to mSectionAdapter
		// directly.
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		// These rows rely on onInitParams having set the ids already; ids still at 0 would give
		// every row the same key.
		adapter.addItem(mInfoItemMerchandiseId,"",false);
		adapter.addItem(mInfoItemReturnAmount,"",false);
		adapter.addItem(mInfoItemReturnCause,"",false);
		adapter.addItem(mInfoItemRemark,"",false);
		mSectionAdapter.addSection(adapter);
		// Second section groups who filed the report and when, separate from the goods details.
		adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.addItem(mInfoItemUName,"",false);
		adapter.addItem(mInfoItemTime,"",false);
		mSectionAdapter.addSection(adapter);
		// The last section built is the one returned.
		return adapter;
	}
	
	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_returns);
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_ReportReturnsDetail;
		code_delete = WQEventCode.HTTP_ReportReturnsDelete;
		code_modify = WQEventCode.HTTP_ReportReturnsModify;
		detail_url = "/reportdetail/returndetail";
		delete_url = "/reportdel/returndel";
		detailDataClazz = Returns.class;
		toFillClazz = ReturnsFillActivity.class;
		mInfoItemMerchandiseId = R.string.report_returns_merchandise;
		mInfoItemReturnAmount = R.string.report_returns_return_amount;
		mInfoItemReturnCause = R.string.report_returns_return_cause;
		mInfoItemRemark = R.string.remark;
		mInfoItemUName = R.string.report_uname;
		mInfoItemTime = R.string.report_time;
	}
	
	@Override
	public void onUpdateUI(ReportFillActivity.Report r) {
		super.onUpdateUI(r);
		// Other report types are left to the base handling; the remark row is not set here.
		if(r instanceof Returns){
			Returns order = (Returns) r;
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemMerchandiseId, order.getDeclaredGoods());
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemReturnAmount, order.return_number);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemReturnCause, order.return_cause);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUName, order.uname);
			// The report time is shown in the dfBarsYMdHm pattern.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTime, DateFormatUtils.format(order.time, DateFormatUtils.dfBarsYMdHm));
		}
	}
	
}
