/*
 * Detail screen for a date report. onInitParams sets the date event codes, URLs, data class, fill
 * screen class and the string ids that key each row. onFitInfoItemAdapter creates empty rows under
 * those ids, and onUpdateUI writes the loaded values into them.
 */
package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class DateDetailActivity extends ReportDetailActivity{
	
	/**
	 * These row keys are string resource ids, set in onInitParams and used both to create rows and
	 * to update them.
	 */
	protected int mInfoItemMerchandiseId;
	
	protected int mInfoItemNumberId;
	protected int mInfoItemProduceDateId;
	protected int mInfoItemUName;
	protected int mInfoItemTime;
	
	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter adapter) {
		InfoItemAdapter goodsInfoAdapter = new InfoItemAdapter();
		goodsInfoAdapter.setAutoAddTopBlack(true);
		// Rows start with empty text and are filled later by onUpdateUI. mInfoItemRemark is
		// inherited from the base class.
		goodsInfoAdapter.addItem(mInfoItemMerchandiseId, "",false);
		goodsInfoAdapter.addItem(mInfoItemNumberId,"",false);
		goodsInfoAdapter.addItem(mInfoItemProduceDateId,"",false);
		goodsInfoAdapter.addItem(mInfoItemRemark,"",false);
		
		mSectionAdapter.addSection(goodsInfoAdapter);
		
		InfoItemAdapter nameTimeAdapter = new InfoItemAdapter();
		nameTimeAdapter.setAutoAddTopBlack(true);
		nameTimeAdapter.addItem(mInfoItemUName,"",false);
		nameTimeAdapter.addItem(mInfoItemTime,"",false);
		
		mSectionAdapter.addSection(nameTimeAdapter);
		return nameTimeAdapter;
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();

		code_detail = WQEventCode.HTTP_ReportDateDetail;
		code_delete = WQEventCode.HTTP_ReportDateDelete;
		code_modify = WQEventCode.HTTP_ReportDateModify;

		detail_url = "/reportdetail/datedetail";
		delete_url = "/reportdel/datedel";
		
		detailDataClazz = Date.class;
		
		toFillClazz = DateFillActivity.class;
		
		// onFitInfoItemAdapter reads these ids, so it depends on onInitParams having run first.
		// Int fields that were never set are 0.
		mInfoItemMerchandiseId = R.string.report_date_goods;
		mInfoItemNumberId = R.string.report_date_number;
		mInfoItemProduceDateId = R.string.report_date_product_date;
		mInfoItemUName = R.string.report_uname;
		mInfoItemTime = R.string.report_time;
		
	}
	
	@Override
	protected String getTitleTag() {
		return getString(R.string.report_date);
	}
	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		// Items that are not a Date get only the base update. The production date is formatted
		// with dfBarsYMd and the record time with dfBarsYMdHm.
		if(item instanceof Date)
		{
			Date date = (Date)item;
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemMerchandiseId, date.getDeclaredGoods());
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemNumberId, date.number);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemProduceDateId, 
					DateFormatUtils.format(date.product_date, DateFormatUtils.dfBarsYMd));
			
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUName, date.uname);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTime, 
					DateFormatUtils.format(date.time, DateFormatUtils.dfBarsYMdHm));	
		}
	}

}
