/*
 * Shows one stock report read-only. onInitParams gives the base detail screen its event codes,
 * URLs, data class and fill screen. onFitInfoItemAdapter builds two sections of labelled rows with
 * empty values, plus a bottom gap. onUpdateUI later fills those rows by their string-resource ids
 * once a report arrives. Rows are found by label id, so the ids used when building must match the
 * ids used when updating.
 */
package com.garbenor.waiqing.ui.report.storage;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class StorageDetailActivity extends ReportDetailActivity{
	
	/**
	 * These string resource ids also serve as the keys that updateInfoItem uses to find rows.
	 */
	private int mInfoItemRealityStorageId = R.string.report_storage_reality_storage;
	private int mInfoItemMerchandiseId = R.string.report_storage_merchandise;
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter infoAdapter) {
		
		InfoItemAdapter iia = new InfoItemAdapter();
		iia.setAutoAddTopBlack(true);
		iia.addItem(mInfoItemMerchandiseId, "", false);
		iia.addItem(mInfoItemRealityStorageId, "", false);
		iia.addItem(mInfoItemRemark, "", false);
		mSectionAdapter.addSection(iia);
		
		iia = new InfoItemAdapter();
		iia.setAutoAddTopBlack(true);
		iia.addItem(mInfoItemUName, "", false);
		iia.addItem(mInfoItemTime, "", false);
		mSectionAdapter.addSection(iia);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		// All sections are added to mSectionAdapter directly, and the adapter passed in is not
		// used.
		return null;
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_ReportStorageDetail;
		code_delete = WQEventCode.HTTP_ReportStorageDelete;
		code_modify = WQEventCode.HTTP_ReportStorageModify;
		detail_url = "/reportdetail/storagedetail";
		delete_url = "/reportdel/storagedel";
		detailDataClazz = Storage.class;
		toFillClazz = StorageFillActivity.class;
		// These are set after super.onInitParams, so they override any values the base assigned.
		mInfoItemUName = R.string.report_uname;
		mInfoItemTime = R.string.report_time;
	}

	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_storage);
	}

	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		// Other report types leave the rows as the base update left them.
		if(item instanceof Storage){
			Storage storage = (Storage)item;
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemMerchandiseId, storage.getDeclaredGoods());
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemRealityStorageId, storage.reality_storage);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUName, storage.uname);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTime, DateFormatUtils.format(storage.time,DateFormatUtils.dfBarsYMdHm));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemRemark, storage.remark);
		}
	}
	
	
}
