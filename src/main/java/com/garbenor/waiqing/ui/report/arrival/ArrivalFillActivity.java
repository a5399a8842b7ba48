/*
 * Form for adding or editing arrival reports. createGroup turns one Arrival into a group of rows:
 * the goods, editable order and arrival counts keyed "order" and "arrival", a date picker for
 * arrival time, a text editor for order id, and a remark. Count edits flow back through
 * onCountChange into the Arrival, and setCount also overwrites the arrival count. Before sending,
 * genReport copies both counts from the menus, genEachData adds them to the request JSON, and add
 * and modify go to separate endpoints.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.os.Bundle;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter;
import com.garbenor.waiqing.ui.report.MenuGroup;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class ArrivalFillActivity extends ReportFillActivity implements 
	GoodsInfoItemAdapter.OnCountChangeListener{

	/**
	 * String resource ids used as row keys and labels; initParams assigns them.
	 */
	protected int mInfoItemMerchandiseId;
	protected int mInfoItemBindNameId;
	protected int mInfoItemBindAmountId;
	protected int mInfoItemArrivalNumberId;
	protected int mInfoItemArrivalTime;
	protected int mInfoItemOrderId;
	protected int mInfoItemOrderNumberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add posts to /reportups/arrivaladd and modify posts to /reportedit/arrivaledit.
		initEventRunner(WQEventCode.HTTP_ReportArrivalAdd, WQEventCode.HTTP_ReportArrivalModify,
				new ReportAddRunner("/reportups/arrivaladd"), new ReportModifyRunner("/reportedit/arrivaledit"));
		checkInfoItemEmpty();
	}
	
	@Override
	protected void initParams() {
		super.initParams();
		mInfoItemMerchandiseId = R.string.report_arrival_merchandise;
		mInfoItemBindNameId = R.string.report_arrival_bind_name;
		mInfoItemBindAmountId = R.string.report_arrival_bind_amount;
		mInfoItemArrivalNumberId = R.string.report_arrival_arrival_number;
		mInfoItemArrivalTime = R.string.report_arrival_arrival_time;
		mInfoItemOrderId = R.string.report_arrival_order_id;
		mInfoItemOrderNumberId = R.string.report_arrival_order_number;

		mInfoItemRemarkId = R.string.remark;
	}
	
	@Override
	protected Report createDefaultItem() {
		// Arrival.setAll gives new reports counts of "1", the current time, and an empty order id
		// and remark.
		return new Arrival("default");
	}
		
	@Override
	protected MenuGroup createGroup(Report arrival) {
		Arrival r = (Arrival)arrival;
		GoodsInfoItemAdapter infoAdapter = new GoodsInfoItemAdapter(r.mer_id, r);

		infoAdapter.addItem(mInfoItemMerchandiseId, r.getDeclaredGoods(),R.color.must_fit_light, false);
		
		// The menu ids "order" and "arrival" are the keys that onCountChange, setCount and
		// genReport look up, so renaming one breaks those lookups.
		GoodsInfoItemAdapter.Menu menu = new GoodsInfoItemAdapter.Menu("order", 
				getString(mInfoItemOrderNumberId) ,r.order_number);
		menu.mNameColorResId = R.color.must_fit_light;
		infoAdapter.addItem(menu);
		menu = new GoodsInfoItemAdapter.Menu("arrival", 
				getString(mInfoItemArrivalNumberId), r.arrival_number);
		menu.mNameColorResId = R.color.must_fit_light;
		infoAdapter.addItem(menu);
		String realTime = DateFormatUtils.format(r.arrival_time, DateFormatUtils.dfBarsYMd);
		// Shown as a date only; the picker below uses the same dfBarsYMd format, so the shown and
		// picked values agree.
		infoAdapter.addItem(mInfoItemArrivalTime, realTime, R.color.must_fit_light, true);
		{
			ChooseTimeInfoItemLaunchProvider provider = new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.dfBarsYMd, false);
			// The picked arrival time is sent under the HTTP key arrival_time.
			FillActivity.FillFindResultToHttpValueProvider fillProvider = new FillActivity.SimpleFillFindResultToHttpValueProvider("arrival_time");
			String name = getString(mInfoItemArrivalTime);
			registerAllOfGroupItem(name, infoAdapter, fillProvider, provider.buildFindResult(r.arrival_time), provider, false);
		}

		// The order id row uses normal black instead of the must-fit color given to the rows
		// above.
		infoAdapter.addItem(mInfoItemOrderId, r.order_id, com.garbenor.library.R.color.normal_black, true);
		{
			FillActivity.InfoItemLaunchProvider provider = new FillActivity.LaunchActivityInfoItemLaunchProvider(EditActivity.class);
			FillActivity.FillFindResultToHttpValueProvider fillProvider = new FillActivity.SimpleFillFindResultToHttpValueProvider("order_id");
			// The current order id is passed as both arguments of the find result, and the edited
			// value is sent under order_id.
			FindActivity.FindResult result = new FindActivity.FindResult(r.order_id, r.order_id);
			String name = getString(mInfoItemOrderId);
			registerAllOfGroupItem(name, infoAdapter, fillProvider, result, provider, true);
		}
		addRemarkItem(infoAdapter, arrival);
		
		// Count edits in this group call onCountChange below.
		infoAdapter.setListener(this);
		return new MenuGroup(this, infoAdapter);
	}
	
	@Override
	protected void decorateInfoAdapter(InfoItemAdapter infoAdapter) {
		
	}
	
	@Override
	public void onCountChange(GoodsInfoItemAdapter.Menu group, GoodsInfoItemAdapter adapter) {
		// Menus are matched by id, and a menu with any other id changes nothing.
		Arrival arrival = (Arrival)adapter.getReport();
		if(group.getId().equals("order")){
			arrival.order_number = group.mInfo.toString();
		}else if(group.getId().equals("arrival")){
			arrival.arrival_number = group.mInfo.toString();
		}
	}
	
	@Override
	protected void setCount(GoodsInfoItemAdapter adapter, String count) {
		super.setCount(adapter, count);
		// createGroup adds an "arrival" menu to every group, so this lookup has a target. For
		// example, a count of "5" makes arrival_number "5" while order_number stays the same.
		GoodsInfoItemAdapter.Menu menu = adapter.findMenuById("arrival");
		menu.mInfo = count;
		onCountChange(menu, adapter);
	}
	
	@Override
	protected String getAmountHttpKeyName() {
		return "arrival_number";
	}
	
	@Override
	protected Report genReport(MenuGroup menuGroup) {
		Arrival arrival = (Arrival)menuGroup.getAdapter().getReport();
		// Reads the current menu values so the report matches what the rows show; mInfo is cast to
		// String here, whereas onCountChange uses toString.
		arrival.order_number = (String)menuGroup.getAdapter().findMenuById("order").mInfo;
		arrival.arrival_number = (String)menuGroup.getAdapter().findMenuById("arrival").mInfo;
		return arrival;
	}

	@Override
	protected JSONObject genEachData(Report report) {
		JSONObject eachData = super.genEachData(report);
		final Arrival arrival = (Arrival)report;
		try {
			// Both counts are sent as strings; a JSON error is printed and the partly filled
			// object is still returned.
			eachData.put("order_number", arrival.order_number);
			eachData.put("arrival_number", arrival.arrival_number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eachData;
	}
}
