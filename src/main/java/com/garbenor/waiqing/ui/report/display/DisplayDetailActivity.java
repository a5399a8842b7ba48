/*
 * Detail screen for one display report. onInitParams sets the event codes, the URLs and Display as
 * the detail data type. onFitInfoItemAdapter then adds a fee, area and remark section, a submitter
 * and time section, and the photo section. onUpdateUI fills those rows by their string ids from
 * the loaded report.
 */
package com.garbenor.waiqing.ui.report.display;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportPhotoDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class DisplayDetailActivity extends ReportPhotoDetailActivity{

	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_ReportDisplayDetail;
		code_delete = WQEventCode.HTTP_ReportDisplayDelete;
		code_modify = WQEventCode.HTTP_ReportDisplayModify;
		
		detail_url = "/reportdetail/exhibitdetail";
		delete_url = "/reportdel/exhibitdel";
		
		detailDataClazz = Display.class;
	}

	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_display);
	}
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter iia) {
		InfoItemAdapter iiaFee = new InfoItemAdapter();
		iiaFee.setAutoAddTopBlack(true);
		iiaFee.addDetailItem(R.string.report_display_fee);
		iiaFee.addDetailItem(R.string.report_display_area);
		iiaFee.addDetailItem(R.string.remark);
		// Custom fields are attached to the fee section, not to the submitter and time section.
		setCustomFieldsLoader(iiaFee);
		mSectionAdapter.addSection(iiaFee);
		
		InfoItemAdapter iiaStorage = new InfoItemAdapter();
		iiaStorage.setAutoAddTopBlack(true);
		iiaStorage.addDetailItem(R.string.report_storage_uname);
		iiaStorage.addDetailItem(R.string.report_storage_time);
		mSectionAdapter.addSection(iiaStorage);

		addPhotoAdapter();
		
		// Returns the submitter and time section; the passed-in iia is not added to
		// mSectionAdapter here.
		return iiaStorage;
	}

	@Override
	public void onUpdateUI(ReportFillActivity.Report report) {
		super.onUpdateUI(report);
		// The cast relies on the loaded report being a Display, matching detailDataClazz set in
		// onInitParams.
		Display d = (Display)mReport;
		// Rows are matched by string id, so each id here must match a row added in
		// onFitInfoItemAdapter.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_display_fee, d.cost);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_display_area, d.area);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.remark, d.remark);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage_uname, d.uname);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage_time, DateFormatUtils.format(d.time,DateFormatUtils.dfBarsYMdHm));
	}
}
