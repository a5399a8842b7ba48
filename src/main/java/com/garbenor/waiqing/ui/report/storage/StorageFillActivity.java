/*
 * Form for entering or editing stock counts for goods. Each report becomes a MenuGroup whose
 * GoodsInfoItemAdapter holds a quantity row keyed "storage_number", bounded 0 to 99999, and a
 * remark row. Edits flow through onCountChange into the report's reality_storage. genReport copies
 * the row text back before submission, and genEachData adds it to each JSON item. Add and modify
 * events post to separate endpoints.
 */
package com.garbenor.waiqing.ui.report.storage;

import android.os.Bundle;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter;
import com.garbenor.waiqing.ui.report.MenuGroup;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class StorageFillActivity extends ReportFillActivity implements GoodsInfoItemAdapter.OnCountChangeListener{
	
	int mInfoItemMerchandiseId = R.string.report_storage_merchandise;
	int mInfoItemLastStorageId = R.string.report_storage_last_storage;
	int mInfoItemInStorageId = R.string.report_storage_in_storage;
	int mInfoItemOutStorageId = R.string.report_storage_out_storage;
	int mInfoItemShouldStorageId = R.string.report_storage_should_storage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner(WQEventCode.HTTP_ReportStorageAdd, WQEventCode.HTTP_ReportStorageModify, 
				new ReportAddRunner("/reportups/storageadd"), new ReportModifyRunner("/reportedit/storageedit"));
	}
	
	@Override
	protected void initParams() {
		super.initParams();
	}

	@Override
	protected ReportFillActivity.Report createDefaultItem() {
		return new Storage("default");
	}
	
	@Override
	protected void decorateInfoAdapter(InfoItemAdapter infoAdapter){
	}

	@Override
	protected String getMinCount() {
		return "0";
	}

	@Override
	protected MenuGroup createGroup(ReportFillActivity.Report r) {
		Storage s = (Storage)r;
		// The row accepts counts from 0 to 99999, the same floor that getMinCount reports.
		GoodsInfoItemAdapter adapter = new GoodsInfoItemAdapter(s.mer_id, s, 0, 99999);
		adapter.setListener(this);
		GoodsInfoItemAdapter.Menu mi = new GoodsInfoItemAdapter.Menu("storage_number", s.getDeclaredGoods(), s.reality_storage);
		adapter.addItem(mi);
		addRemarkItem(adapter, r);
		return new MenuGroup(this, adapter);
	}

	@Override
	public void onCountChange(GoodsInfoItemAdapter.Menu menu, GoodsInfoItemAdapter wrapAdapter) {
		// The stored value is the float's string form, so typing 12 stores "12.0" in
		// reality_storage.
		float count = WUtils.safeParseFloat(menu.mInfo.toString());
		Storage s = (Storage) wrapAdapter.getReport();
		s.reality_storage = String.valueOf(count);
	}
	
	@Override
	protected String getAmountHttpKeyName(){
		return "reality_storage";
	}
	
	@Override
	protected void setCount(GoodsInfoItemAdapter r, String count) {
		super.setCount(r, count);
		// The count is written into the row first, and onCountChange then copies it into the
		// report, so row and report agree. The row keyed "storage_number" is the one createGroup
		// added.
		GoodsInfoItemAdapter.Menu mi = r.findMenuById("storage_number");
		mi.mInfo = count;
		onCountChange(mi, r);
	}

	@Override
	protected ReportFillActivity.Report genReport(MenuGroup group) {
		Storage returns = (Storage) group.getAdapter().getReport();
		// This takes the raw row text, so it overwrites any "12.0" form set by onCountChange with
		// the text as typed, such as "12".
		returns.reality_storage = (String) group.getAdapter().findMenuById("storage_number").mInfo;
		return returns;
	}

	@Override
	protected JSONObject genEachData(ReportFillActivity.Report r) {
		JSONObject jo = super.genEachData(r);
		Storage s = (Storage) r;
		try {
			// A put failure is only logged, and the item is still returned without the count.
			jo.put("reality_storage", s.reality_storage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}
}
