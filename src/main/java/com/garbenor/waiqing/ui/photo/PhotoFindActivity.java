/*
 * Filter screen for the photo report list. It adds groups by time and by name, and a group by
 * sender only when isMyLookType is false. Each group has an "all" entry and a selectable entry
 * keyed by localized text. Second-option providers are then registered by string id for date,
 * company and people selection.
 */
package com.garbenor.waiqing.ui.photo;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class PhotoFindActivity extends FindActivity{
	
	public static final int RequestCode_UName = 17;
	
	public static final String Status_Agree = "1";
	public static final String Status_Wait_Approval = "2";
	public static final String Status_DisAgree = "3";
	public static final String Status_DisAgreeNoApprover = "4";
	
	@Override
	protected void onInitFindItems(List<FindItemGroup> groups) {
		super.onInitFindItems(groups);
		
		FindItemGroup group = new FindItemGroup(getString(R.string.by_time));
		group.findItems.add(new FindItem("timeall", getString(R.string.all)));
		// The trailing true marks the entry as opening a second option, handled by the provider
		// registered below.
		group.findItems.add(new FindItem(getString(R.string.select_time), getString(R.string.select),true));
		groups.add(group);
		
		group = new FindItemGroup(getString(R.string.report_find_by_name));
		group.findItems.add(new FindItem("clientall", getString(R.string.all)));
		group.findItems.add(new FindItem(getString(R.string.report_find_by_name), getString(R.string.select),true));
		groups.add(group);
		
		// The sender group is left out for the own-view type, but its provider below is still
		// registered.
		if(!isMyLookType()){
			group = new FindItemGroup(getString(R.string.report_find_by_sender));
			group.findItems.add(new FindItem("peopleall", getString(R.string.all)));
			group.findItems.add(new FindItem(getString(R.string.report_find_by_sender), getString(R.string.select),true));
			groups.add(group);
		}

		registerSecondOptionProvider(R.string.select_time, buildDateFindActivitySecondOptionProvider());
		registerSecondOptionProvider(R.string.report_find_by_name, buildCompanyFindActivitySecondOptionProvider());
		registerSecondOptionProvider(R.string.report_find_by_sender, new LaunchPeopleActivitySecondOptionProvider(getString(R.string.report_find_select_uname)));
	}

}
