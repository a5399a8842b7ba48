/*
 * Detail screen for one competitor report. onInitParams points the base detail activity at the
 * compete event codes, URLs and data class. onFitInfoItemAdapter lays out brand, remark, author
 * and time rows plus photos, and onUpdateUI fills those rows from the loaded report.
 */
package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportPhotoDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class CompeteDetailActivity extends ReportPhotoDetailActivity{

	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_jingpin);
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		
		// These are assigned after the super call, so the compete codes and paths replace any
		// values the base class put in these fields.
		code_detail = WQEventCode.HTTP_ReportCompeteDetail;
		code_delete = WQEventCode.HTTP_ReportCompeteDelete;
		code_modify = WQEventCode.HTTP_ReportCompeteModify;

		detail_url = "/reportdetail/competedetail";
		delete_url = "/reportdel/competedel";
		
		detailDataClazz = Compete.class;
	}
	
	/**
	 * Adds two row sections and the photo section to mSectionAdapter without using the adapter
	 * passed in, and returns the name/time section. Each row is keyed by its string resource id,
	 * which onUpdateUI uses to find it again.
	 */
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter adapter){
		InfoItemAdapter goodsInfoAdapter = new InfoItemAdapter();
		goodsInfoAdapter.setAutoAddTopBlack(true);
		goodsInfoAdapter.addDetailItem(
				R.string.report_compete_brand);
		goodsInfoAdapter.addDetailItem(R.string.remark);
		mSectionAdapter.addSection(goodsInfoAdapter);
		
		InfoItemAdapter nameTimeAdapter = new InfoItemAdapter();
		nameTimeAdapter.setAutoAddTopBlack(true);
		nameTimeAdapter.addDetailItem(
				R.string.report_storage_uname);
		nameTimeAdapter.addDetailItem(R.string.report_storage_time);
		
		mSectionAdapter.addSection(nameTimeAdapter);
		
		addPhotoAdapter();
		
		return nameTimeAdapter;
	};
	
	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		// Reads mReport rather than the item argument and casts it to Compete, so it relies on
		// detailDataClazz being Compete.class. The time is formatted with dfBarsYMdHm.
		Compete compete = (Compete)mReport;
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_compete_brand, compete.brand);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.remark, compete.remark);
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage_uname, compete.uname);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.report_storage_time,
				DateFormatUtils.format(compete.time, DateFormatUtils.dfBarsYMdHm));
	}
	
}
