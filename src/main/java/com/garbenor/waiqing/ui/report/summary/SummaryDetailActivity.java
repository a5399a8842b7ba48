/*
 * Read-only screen for one work summary. onInitParams gives the photo detail base its event codes,
 * URLs and data class, and turns off the jump to the list after a modify. onFitInfoItemAdapter
 * builds a summary row, a name and time section and the photo section. onUpdateUI fills the rows
 * by label id.
 */
package com.garbenor.waiqing.ui.report.summary;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportPhotoDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class SummaryDetailActivity extends ReportPhotoDetailActivity{

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The literal title text is nulled and the string resource id is set in its place.
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.report_summary_detail;
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_ReportSummaryDetail;
		code_delete = WQEventCode.HTTP_ReportSummaryDelete;
		code_modify = WQEventCode.HTTP_ReportSummaryModify;
		detail_url = "/reportdetail/summadetail";
		delete_url = "/reportdel/summadel";
		detailDataClazz = Summary.class;
		ifJumpListActivityOnModifySuccess = false;
	}

	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_summary);
	}
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter infoAdapter) {
		
		InfoItemAdapter iia = new InfoItemAdapter();
		iia.setAutoAddTopBlack(true);
		iia.addItem(R.string.report_summary, "", false);
		mSectionAdapter.addSection(iia);
		
		iia = new InfoItemAdapter();
		iia.setAutoAddTopBlack(true);
		iia.addItem(R.string.report_storage_uname, "", false);
		iia.addItem(R.string.report_storage_time, "", false);
		mSectionAdapter.addSection(iia);
		
		addPhotoAdapter();
		// Returns the name and time section, which is the last info adapter built here.
		return iia;
	}
	
	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		// The cast assumes a Summary, matching detailDataClazz, and any other report type throws
		// ClassCastException.
		Summary s = (Summary) item;
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_summary, s.summa);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage_uname, s.uname);
		// The time is formatted with the dfBarsYMdHm pattern before display.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage_time, DateFormatUtils.format(s.time,DateFormatUtils.dfBarsYMdHm));
	}
}
