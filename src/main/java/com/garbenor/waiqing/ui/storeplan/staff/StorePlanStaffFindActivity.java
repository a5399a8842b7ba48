/*
 * Find screen for the staff list. Outside "my look" mode it adds a "by people" group with an "all"
 * item whose id is "peopleall" and a "select" item that opens a people chooser.
 * StorePlanStaffActivity reads that group's result; showChoosePeopleFind is overridden to do
 * nothing.
 */
package com.garbenor.waiqing.ui.storeplan.staff;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class StorePlanStaffFindActivity extends FindActivity{
	
	@Override
	protected void onInitFindItems(List<FindItemGroup> groups) {
		super.onInitFindItems(groups);
		
		if(!isMyLookType()){
			FindItemGroup group = new FindItemGroup(getString(R.string.store_plan_staff_by_people));
			group.findItems.add(new FindItem("peopleall", getString(R.string.all)));
			group.findItems.add(new FindItem(getString(R.string.select), getString(R.string.select), true));
			groups.add(group);
		}
		
		registerSecondOptionProvider(R.string.select, new FindActivity.LaunchPeopleActivitySecondOptionProvider());
		
	}
	
	@Override
	protected void showChoosePeopleFind(boolean bShow) {
	}

}
