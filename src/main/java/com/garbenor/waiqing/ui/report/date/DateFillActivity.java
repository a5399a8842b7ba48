/*
 * Form for entering date reports, with one MenuGroup per goods item. createGroup builds each
 * group's adapter with a goods row holding the count, a production-date picker row and a remark.
 * Count changes from the row listener or from setCount are written back to Date.number. genReport
 * and genEachData read that number when the report is saved.
 */
package com.garbenor.waiqing.ui.report.date;

import android.os.Bundle;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter;
import com.garbenor.waiqing.ui.report.MenuGroup;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class DateFillActivity extends ReportFillActivity implements GoodsInfoItemAdapter.OnCountChangeListener{
	
	/**
	 * Id of the goods row inside each group adapter, used to find that row again when reading or
	 * setting the count.
	 */
	final String GOODS_ID = "goods";
	
	protected int mInfoItemMerchandiseId;
	protected int mInfoItemNumberId;
	protected int mInfoItemProduceDateId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner(WQEventCode.HTTP_ReportDateAdd, 
				WQEventCode.HTTP_ReportDateModify,
				new ReportAddRunner("/reportups/dateadd"),
				new ReportModifyRunner("/reportedit/dateedit"));
	}

	@Override
	protected ReportFillActivity.Report createDefaultItem() {
		return new Date("default");
	}

	@Override
	protected MenuGroup createGroup(Report item) {
		Date date = (Date)item;
		GoodsInfoItemAdapter adapter = new GoodsInfoItemAdapter(date.mer_id,date);
		GoodsInfoItemAdapter.Menu menu = new GoodsInfoItemAdapter.Menu(GOODS_ID,date.getDeclaredGoods(),date.number);
		menu.mNameColorResId = com.garbenor.library.R.color.normal_black;
		adapter.addItem(menu);
		
		// A product_date of 0 is treated as unset, so the field shows empty instead of a formatted
		// zero time.
		String productDate = "";
		if (date.product_date != 0) {
			productDate = DateFormatUtils.format(date.product_date, DateFormatUtils.dfBarsYMd);
		}
		adapter.addItem(
				mInfoItemProduceDateId,productDate , R.color.must_fit_light, true);
		
		ChooseTimeInfoItemLaunchProvider provider = new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.dfBarsYMd, false);
		
		FillActivity.FillFindResultToHttpValueProvider httpProvider = new FillActivity.SimpleFillFindResultToHttpValueProvider("product_date");
		// The picker row is registered by its label text. Its chosen value is sent under the HTTP
		// key product_date and starts from the report's current product_date.
		registerAllOfGroupItem(getString(mInfoItemProduceDateId), adapter, httpProvider, provider.buildFindResult(date.product_date)
				, provider, false);
		addRemarkItem(adapter, date);
		adapter.setListener(this);
		
		return new MenuGroup(this, adapter);
	}

	@Override
	protected Report genReport(MenuGroup group) {
		// Copies the goods row's current text into number, so the saved report matches the screen
		// even if no count change was reported.
		Date date = (Date)group.getAdapter().getReport();
		String numberStr = group.getAdapter().findMenuById(GOODS_ID).mInfo.toString();
		date.number = numberStr;
		
		return date;
	}

	@Override
	protected void initParams() {
		super.initParams();
	
		mInfoItemMerchandiseId = R.string.report_date_goods;
		mInfoItemNumberId = R.string.report_date_number;
		mInfoItemProduceDateId = R.string.report_date_product_date;
		mInfoItemRemarkId = R.string.remark;
				
	}
	
	@Override
	protected void decorateInfoAdapter(InfoItemAdapter infoAdapter) {

	}
	
	@Override
	public String getTitleFunName() {
		return isModify()?getString(R.string.report_date):getString(R.string.report_tag_date);
	}
	
	@Override
	protected org.json.JSONObject genEachData(Report item) {
		// Adds number to the base JSON. If the put fails it is only logged, and the object is
		// returned without number.
		JSONObject jsonObject = super.genEachData(item);
		Date date = (Date)item;
		try {
			jsonObject.put("number", date.number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	};

	@Override
	public void onCountChange(GoodsInfoItemAdapter.Menu menu, GoodsInfoItemAdapter sa) {
		// Other rows are ignored because only the goods row carries the count.
		if (menu.getId().equals(GOODS_ID)) {
			Date date = (Date)sa.getReport();
			date.number = menu.mInfo.toString();
		}
		
	};
	@Override
	protected void setCount(GoodsInfoItemAdapter r, String count) {
		// Stores the count in the goods row, then runs the same update as a listener callback, so
		// Date.number stays in step with the displayed value.
		super.setCount(r, count);
		GoodsInfoItemAdapter.Menu menu = r.findMenuById(GOODS_ID);
		menu.mInfo = count;
		onCountChange(menu, r);
	};
	@Override
	protected String getAmountHttpKeyName() {
		// The amount is sent under number, the same key genEachData writes.
		return "number";
	}
}
