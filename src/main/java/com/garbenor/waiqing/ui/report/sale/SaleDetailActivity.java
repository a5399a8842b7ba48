/*
 * Detail screen for one sale report. onInitParams sets the detail and delete endpoints, event
 * codes, data class and fill screen, plus the label ids. onFitInfoItemAdapter builds rows with
 * those ids and empty text, and onUpdateUI then fills each row by finding it through the same id.
 */
package com.garbenor.waiqing.ui.report.sale;

import android.text.TextUtils;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class SaleDetailActivity extends ReportDetailActivity{
	/**
	 * Label string ids used as row keys; they stay 0 until onInitParams assigns them.
	 */
	int mInfoItemMerchandise;
	int mInfoItemProductSaleId;
	int mInfoItemProductPriceId;

	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter oldAdapter){
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		// Rows start empty and are filled by id in onUpdateUI, so each id used here must match the
		// one used there.
		adapter.addItem(mInfoItemMerchandise, "", false);
		adapter.addItem(mInfoItemProductSaleId, "", false);
		adapter.addItem(mInfoItemProductPriceId, "", false);
		adapter.addItem(mInfoItemRemark, "", false);
		// Goods rows go into the shared section adapter; the person rows and a 14 dp blank spacer
		// follow in that order.
		mSectionAdapter.addSection(adapter);
		
		InfoItemAdapter personAdapter = new InfoItemAdapter();
		personAdapter.setAutoAddTopBlack(true);
		personAdapter.addItem(mInfoItemUName, "", false);
		personAdapter.addItem(mInfoItemTime, "", false);
		mSectionAdapter.addSection(personAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		// The returned adapter is the one passed in; all new rows were added to mSectionAdapter
		// instead.
		return oldAdapter;
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		
		code_detail = WQEventCode.HTTP_ReportSaleDetail;
		code_delete = WQEventCode.HTTP_ReportSaleDelete;
		code_modify = WQEventCode.HTTP_ReportSaleModify;
		detail_url = "/reportdetail/daysaledetail";
		delete_url = "/reportdel/daysaledel";
		detailDataClazz = Sale.class;
		
		toFillClazz = SaleFillActivity.class;
		
		mInfoItemMerchandise = R.string.report_sale_merchandise;
		mInfoItemProductSaleId = R.string.report_sale_product_sale;
		mInfoItemProductPriceId = R.string.report_sale_product_price;
		
		mInfoItemUName = R.string.report_uname;
		mInfoItemTime = R.string.report_time;
	}

	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_sale);
	}

	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		if(item instanceof Sale){
			Sale sale = (Sale)item;
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemMerchandise, sale.getDeclaredGoods());
			// String.valueOf on the float count shows a decimal, so a count of 3 appears as "3.0".
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemProductSaleId, String.valueOf(sale.product_sale));
			// An empty price leaves its row blank rather than showing a bare "￥".
			if(!TextUtils.isEmpty(sale.product_price)){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemProductPriceId, "￥"+WUtils.formatPrice(sale.product_price));
			}
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUName, sale.uname);
			// The time is formatted with the dfBarsYMdHm pattern.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTime, DateFormatUtils.format(sale.time,DateFormatUtils.dfBarsYMdHm));
		}
	}
	
	
	
}
