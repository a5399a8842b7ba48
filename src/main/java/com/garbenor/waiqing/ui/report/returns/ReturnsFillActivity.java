/*
 * Builds the form for adding or editing a return: a goods row with a quantity counter under the
 * key "return_number", an editable cause row and a remark row. Counter changes are copied into the
 * Returns entry through onCountChange, and setCount routes through it as well. genReport reads the
 * quantity back before saving, and genEachData adds it to the JSON sent to "/reportups/returnadd"
 * or "/reportedit/returnedit". Here R is the library's resource class, so app resources are
 * written in full.
 */
package com.garbenor.waiqing.ui.report.returns;

import android.os.Bundle;

import com.garbenor.library.R;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter;
import com.garbenor.waiqing.ui.report.MenuGroup;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;

import org.json.JSONObject;

public class ReturnsFillActivity extends ReportFillActivity implements
		GoodsInfoItemAdapter.OnCountChangeListener {

	protected int mInfoItemMerchandiseId;
	protected int mInfoItemReturnAmountId;
	protected int mInfoItemReturnCauseId;
	protected int mInfoItemNumberId;
	protected int mInfoItemBindNameId;
	protected int mInfoItemBindAmountId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner(WQEventCode.HTTP_ReportReturnsAdd,
				WQEventCode.HTTP_ReportReturnsModify, new ReportAddRunner(
						"/reportups/returnadd"), new ReportModifyRunner(
						"/reportedit/returnedit"));
	}

	@Override
	protected ReportFillActivity.Report createDefaultItem() {
		// New entries start with the id "default" until the server gives them one.
		return new Returns("default");
	}

	@Override
	protected MenuGroup createGroup(ReportFillActivity.Report r) {
		Returns order = (Returns) r;
		GoodsInfoItemAdapter infoAdapter = new GoodsInfoItemAdapter(
				order.mer_id, order);
		infoAdapter.setListener(this);
		GoodsInfoItemAdapter.Menu menu;
		// The menu id "return_number" is the key that onCountChange, setCount and genReport all
		// look up; the row shows the declared goods and the current quantity.
		menu = new GoodsInfoItemAdapter.Menu("return_number", order.getDeclaredGoods(),
				order.return_number);
		menu.mNameColorResId = R.color.normal_black;
		infoAdapter.addItem(menu);
		infoAdapter.addItem(mInfoItemReturnCauseId, order.return_cause,
				com.garbenor.waiqing_dichan.R.color.must_fit_light, true);
		FillActivity.FillFindResultToHttpValueProvider hProvider = new FillActivity.SimpleFillFindResultToHttpValueProvider(
				"return_cause");
		FillActivity.InfoItemLaunchProvider provider = new FillActivity.LaunchActivityInfoItemLaunchProvider(
				EditActivity.class);
		// The current cause serves as both id and display text, so the edit screen opens with the
		// existing value.
		FindActivity.FindResult fr = new FindActivity.FindResult(order.return_cause, order.return_cause);
		// Tapping the cause opens EditActivity, and its result is sent under the HTTP key
		// "return_cause".
		registerAllOfGroupItem(getString(mInfoItemReturnCauseId), infoAdapter,
				hProvider, fr, provider, false);
		addRemarkItem(infoAdapter, order);
		return new MenuGroup(this, infoAdapter);
	}

	@Override
	public void onCountChange(GoodsInfoItemAdapter.Menu menu, GoodsInfoItemAdapter adapter) {
		// Other menus in the group do not change the stored quantity.
		if (menu.getId().equals("return_number")) {
			Returns order = (Returns) adapter.getReport();
			order.return_number = menu.mInfo.toString();
		}
	}

	@Override
	protected void setCount(GoodsInfoItemAdapter adapter, String count) {
		super.setCount(adapter, count);
		GoodsInfoItemAdapter.Menu menu = adapter.findMenuById("return_number");
		// Setting mInfo and then calling onCountChange keeps the row and the Returns entry in
		// step.
		menu.mInfo = count;
		onCountChange(menu, adapter);
	}

	@Override
	protected String getAmountHttpKeyName() {
		return "return_number";
	}

	@Override
	protected ReportFillActivity.Report genReport(MenuGroup group) {
		Returns order = (Returns) group.getAdapter().getReport();
		// mInfo must hold a String here, otherwise the cast throws.
		order.return_number = (String) group.getAdapter()
				.findMenuById("return_number").mInfo;
		return order;
	}

	@Override
	protected JSONObject genEachData(ReportFillActivity.Report r) {
		JSONObject jo = super.genEachData(r);
		Returns order = (Returns) r;
		try {
			jo.put("return_number", order.return_number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	protected void initParams() {
		super.initParams();
		// The row ids are chosen here, separately from the detail screen, and mInfoItemRemarkId is
		// set for the remark row.
		mInfoItemMerchandiseId = com.garbenor.waiqing_dichan.R.string.report_returns_merchandise;
		mInfoItemReturnAmountId = com.garbenor.waiqing_dichan.R.string.report_returns_return_amount;
		mInfoItemReturnCauseId = com.garbenor.waiqing_dichan.R.string.report_returns_return_cause;
		mInfoItemNumberId = com.garbenor.waiqing_dichan.R.string.report_returns_number;
		mInfoItemBindNameId = com.garbenor.waiqing_dichan.R.string.report_returns_bind_name;
		mInfoItemBindAmountId = com.garbenor.waiqing_dichan.R.string.report_returns_bind_amount;
		mInfoItemRemarkId = com.garbenor.waiqing_dichan.R.string.remark;
	}

	@Override
	protected void decorateInfoAdapter(InfoItemAdapter infoAdapter) {
	}

}
