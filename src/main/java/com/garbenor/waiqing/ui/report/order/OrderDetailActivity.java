package com.garbenor.waiqing.ui.report.order;

import android.text.TextUtils;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of one order (OrderCfy): its goods lines, totals, warehouse, receipt and approval data.
 * Opened with the order under "data" (from the order list) or with only its "id".
 */
public class OrderDetailActivity extends ReportDetailActivity{
	
	private int mInfoItemTotalId = R.string.report_order_amount;
	private int mInfoItemWarehouseId = R.string.report_order_storehouse;
	private int mInfoItemReceiptInfoId = R.string.report_order_receipt_info;
	private int mInfoItemExpressNumId = R.string.report_order_receipt_express_num;
	private int mInfoItemBindNameId = R.string.report_order_bind_name;
	private int mInfoItemStatusId = R.string.approval_status;
	private int mInfoItemApproverId = R.string.approval_approver;
	
	private InfoItemAdapter mGoodsAdapter;
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		code_detail = WQEventCode.HTTP_ReportOrderCryDetail;
		code_delete = WQEventCode.HTTP_ReportOrderDelete;
		code_modify = WQEventCode.HTTP_ReportOrderCryModify;
		detail_url = "/reportdetail/ordercfydet";
		delete_url = "/reportdel/orderdel";
		detailDataClazz = OrderCfy.class;
		
		toFillClazz = OrderFillActivity.class;
		
		mInfoItemRemark = R.string.report_order_remark;
	}
	
	@Override
	protected String getTitleTag() {
		return getString(R.string.report_tag_order);
	}

	@Override
	protected InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter adapter) {
		// The goods lines are rebuilt on every update, one row each.
		mGoodsAdapter = new InfoItemAdapter();
		mGoodsAdapter.setAutoAddTopBlack(true);
		mSectionAdapter.addSection(mGoodsAdapter);
		
		InfoItemAdapter orderAdapter = new InfoItemAdapter();
		orderAdapter.setAutoAddTopBlack(true);
		orderAdapter.addDetailItem(mInfoItemTotalId);
		orderAdapter.addDetailItem(mInfoItemWarehouseId);
		orderAdapter.addDetailItem(mInfoItemReceiptInfoId);
		orderAdapter.addDetailItem(mInfoItemExpressNumId);
		orderAdapter.addDetailItem(mInfoItemBindNameId);
		orderAdapter.addDetailItem(mInfoItemRemark);
		setCustomFieldsLoader(orderAdapter);
		mSectionAdapter.addSection(orderAdapter);
		
		InfoItemAdapter approvalAdapter = new InfoItemAdapter();
		approvalAdapter.setAutoAddTopBlack(true);
		approvalAdapter.addDetailItem(mInfoItemStatusId);
		approvalAdapter.addDetailItem(mInfoItemApproverId);
		mSectionAdapter.addSection(approvalAdapter);
		
		InfoItemAdapter personAdapter = new InfoItemAdapter();
		personAdapter.setAutoAddTopBlack(true);
		personAdapter.addDetailItem(mInfoItemUName);
		personAdapter.addDetailItem(mInfoItemTime);
		mSectionAdapter.addSection(personAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		return adapter;
	}
	
	@Override
	public void onUpdateUI(ReportFillActivity.Report report) {
		super.onUpdateUI(report);
		if(!(report instanceof OrderCfy)){
			return;
		}
		OrderCfy order = (OrderCfy)report;
		if(!TextUtils.isEmpty(order.cli_name)){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemNameId, order.cli_name);
		}
		
		List<InfoItemAdapter.InfoItem> items = new ArrayList<InfoItemAdapter.InfoItem>();
		int index = 0;
		for(Order o : order.data){
			items.add(InfoItemAdapter.InfoItem.build("goods-" + (index++), o.getDeclaredGoods())
					.info(buildGoodsInfo(o)).showArrow(false));
		}
		mGoodsAdapter.replaceAll(items);
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTotalId, order.getBriefInfo());
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemWarehouseId, order.war_name);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemReceiptInfoId, order.getReceipt().getShowString());
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemExpressNumId, order.express_num);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemBindNameId, order.bind_name);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemStatusId, getStatusText(order.status, order.is_verify));
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemApproverId, order.approval_name);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUName, order.uname);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTime, 
				order.time == 0 ? "" : DateFormatUtils.format(order.time, DateFormatUtils.dfBarsYMdHm));
	}
	
	/**
	 * e.g. "数量 3  单价 ￥2.50  金额 ￥7.50"; parts without a value are left out.
	 */
	private String buildGoodsInfo(Order o){
		StringBuilder sb = new StringBuilder(getString(R.string.report_order_number))
				.append(" ").append(GoodsCountHelper.floatToString(o.getAmount()));
		if(!TextUtils.isEmpty(o.sin_price)){
			sb.append("  ").append(getString(R.string.report_order_single_price)).append(" ")
				.append(getString(R.string.report_price, WUtils.formatPrice(o.sin_price)));
		}
		if(!TextUtils.isEmpty(o.price)){
			sb.append("  ").append(getString(R.string.report_order_price)).append(" ")
				.append(getString(R.string.report_price, WUtils.formatPrice(o.price)));
		}
		return sb.toString();
	}
	
	/**
	 * The same choice as OrderActivity.setStatus, as text: the verify state is shown when there is
	 * no approval status or the order is approved.
	 */
	private String getStatusText(String status, String verify){
		if(verify != null && (status == null || "1".equals(status))){
			if("0".equals(verify)){
				return getString(R.string.report_order_verify_dis);
			}else if("1".equals(verify)){
				return getString(R.string.report_order_verify);
			}else if("2".equals(verify)){
				return getString(R.string.report_order_verify_wait);
			}
			return "";
		}
		if("1".equals(status)){
			return getString(R.string.report_order_approve);
		}else if("3".equals(status)){
			return getString(R.string.report_order_approve_dis);
		}else if("2".equals(status)){
			return getString(R.string.approval_wait_approval);
		}
		return "";
	}
}
