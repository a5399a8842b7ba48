/*
 * Builds the filter groups for a report list: time, customer, goods unless hasGoodsFind is
 * overridden to return false, and sender unless isMyLookType. Each group pairs an "all" item with
 * a selectable item. The selectable item's id is the resolved text of a string resource, and
 * registerSecondOptionProvider ties that same resource to the screen that picks the value.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class ReportFindActivity extends FindActivity{
	public static final String Find_Id_Goods_All = "goods_all";
	
	@Override
	protected void onInitFindItems(List<FindItemGroup> findItemList) {
		super.onInitFindItems(findItemList);
		FindItemGroup group = new FindItemGroup(getString(R.string.report_find_by_time));
		group.findItems.add(new FindItem("timeall",getString(R.string.all)));
		// The selectable item's id is the resolved label, and it has to match the resource
		// registered for it below.
		group.findItems.add(new FindItem(getString(R.string.select_time),getString(R.string.select), true));
		findItemList.add(group);
		
		group = new FindItemGroup(getString(R.string.report_find_by_name));
		group.findItems.add(new FindItem("clientall",getString(R.string.all)));
		group.findItems.add(new FindItem(getString(R.string.report_find_by_name),getString(R.string.select), true));
		findItemList.add(group);
		
		if(hasGoodsFind()){
			group = new FindItemGroup(getString(R.string.report_find_by_goods));
			group.findItems.add(new FindItem(Find_Id_Goods_All,getString(R.string.all)));
			group.findItems.add(new FindItem(getString(R.string.report_find_by_goods),getString(R.string.select), true));
			findItemList.add(group);
		}
		
		// The sender filter is left out in my-look mode.
		if(!isMyLookType()){
			group = new FindItemGroup(getString(R.string.report_find_by_sender));
			group.findItems.add(new FindItem("peopleall",getString(R.string.all)));
			group.findItems.add(new FindItem(getString(R.string.report_find_by_sender),getString(R.string.select), true));
			findItemList.add(group);
		}
		
		// All four providers are registered even when their group was left out.
		registerSecondOptionProvider(R.string.select_time, buildDateFindActivitySecondOptionProvider());
		registerSecondOptionProvider(R.string.report_find_by_name, buildCompanyFindActivitySecondOptionProvider());
		registerSecondOptionProvider(R.string.report_find_by_sender, 
				new LaunchPeopleActivitySecondOptionProvider(getString(R.string.report_find_select_uname)));
		registerSecondOptionProvider(R.string.report_find_by_goods, 
				new LaunchGoodsSecondOptionProvider());
	}
	
	/**
	 * Subclasses override this to drop the goods filter.
	 */
	public boolean hasGoodsFind(){
		return true;
	}
	
	public static class LaunchGoodsSecondOptionProvider extends LaunchActivitySecondOptionProvider{
		
		public LaunchGoodsSecondOptionProvider() {
			super(GoodsActivity.class);
		}
		
		@Override
		public void onLaunchSecondOption(FindActivity activity,InfoItemAdapter.InfoItem infoItem) {
			// Any earlier goods choice is looked up by the item id and passed on to preselect it;
			// with no earlier choice both id and name are null.
			FindResult fr = activity.findFindResult(infoItem.getId());
			GoodsActivity.launchWithResult(activity, 
					fr == null ? null : fr.getId(), fr == null ? null : fr.showString, 
							mRequestCode, 1);
		}
		
	}
	
}
