/*
 * Detail screen for a single photo report. onInitParams sets the photo detail, delete and modify
 * codes, the "/photo/detail" and "/photo/del" urls, and Photo as the parsed class, and keeps this
 * screen open after a successful modify. onCreateAdapter builds a type and location section, then
 * onFitInfoItemAdapter appends name, uploader and time, then remark with custom fields, then
 * photos. onUpdateUI fills rows by the string id each was added under.
 */
package com.garbenor.waiqing.ui.photo;

import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.infoitem.displayer.ShowNoDisplayer;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportPhotoDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class PhotoDetailActivity extends ReportPhotoDetailActivity{

	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_photo);
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_PhotoDetail;
		code_delete = WQEventCode.HTTP_PhotoDelete;
		code_modify = WQEventCode.HTTP_PhotoModify;
		detail_url = "/photo/detail";
		delete_url = "/photo/del";
		detailDataClazz = Photo.class;
		ifJumpListActivityOnModifySuccess = false;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Assigned before onFitInfoItemAdapter runs, because that method adds its sections
		// straight into mSectionAdapter.
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter adapter = new InfoItemAdapter().setAutoAddTopBlack(true);
		adapter.addDetailItem(R.string.type).displayer(new ShowNoDisplayer());
		adapter.addDetailItem(mInfoItemLocationId);
		mSectionAdapter.addSection(adapter);
		
		// The return value is ignored; the sections are already attached by this call.
		onFitInfoItemAdapter(adapter);
		return mSectionAdapter;
	}
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter adapter) {
		// The incoming adapter is replaced, so the caller's type and location section gets no
		// extra rows.
		adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.addDetailItem(mInfoItemNameId);
		adapter.addDetailItem(R.string.photo_uname);
		adapter.addDetailItem(R.string.photo_time);
		mSectionAdapter.addSection(adapter);
		
		adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		adapter.addDetailItem(R.string.photo_remark);
		setCustomFieldsLoader(adapter);
		mSectionAdapter.addSection(adapter);
		
		addPhotoAdapter();
		return adapter;
	}

	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		// The cast relies on the detail data being parsed as Photo, as set in onInitParams.
		Photo p = (Photo)item;
		// Each key must match an id passed to addDetailItem above, or that row is not found.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.photo_uname, p.uname);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.photo_time, 
				DateFormatUtils.format(p.time, DateFormatUtils.dfBarsYMdHm));
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.photo_remark, p.remark);
		
		// The type row was added in onCreateAdapter with a ShowNoDisplayer, not in
		// onFitInfoItemAdapter.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.type, p.photo_type_name);
	}
}
