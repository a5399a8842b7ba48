/*
 * Builds the filter options for check-in records in two groups: by status and by person. The
 * status group offers all, late, left early, not checked in and time error, but not Status_Normal.
 * The person group offers all or a choose-people option, whose second step comes from
 * LaunchPeopleActivitySecondOptionProvider.
 */
package com.garbenor.waiqing.ui.daka;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class CheckInRecordFindActivity extends FindActivity {

	public static final String Status_All = "0";
	public static final String Status_Normal = "1";
	/**
	 * "2" is the same status value that CheckInRecordDetailActivity treats as not checked in,
	 * showing no time for it.
	 */
	public static final String Status_Not_CheckIn = "2";
	public static final String Status_Late = "3";
	public static final String Status_LeaveEarly = "4";
	public static final String Status_Time_Error = "5";
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.find;
	}

	@Override
	protected void onInitFindItems(List<FindItemGroup> groups) {
		super.onInitFindItems(groups);
		
		FindItemGroup itemFindType = new FindItemGroup(getString(R.string.type));
		itemFindType.findItems.add(new FindItem(Status_All, getString(R.string.all)));
		itemFindType.findItems.add(new FindItem(Status_Late, getString(R.string.daka_late)));
		itemFindType.findItems.add(new FindItem(Status_LeaveEarly, getString(R.string.daka_leave_early)));
		itemFindType.findItems.add(new FindItem(Status_Not_CheckIn, getString(R.string.daka_not_checkin)));
		itemFindType.findItems.add(new FindItem(Status_Time_Error, getString(R.string.daka_time_error)));
		groups.add(itemFindType);

		
		FindItemGroup itemFindTime = new FindItemGroup(getString(R.string.by_people));
		itemFindTime.findItems.add(new FindItem("peopleall", getString(R.string.all)));
		// registerSecondOptionProvider below is keyed by the same choose_people string resource
		// that this item uses for its id and label.
		itemFindTime.findItems.add(new FindItem(getString(R.string.choose_people),getString(R.string.choose_people),true));
		groups.add(itemFindTime);
		registerSecondOptionProvider(R.string.choose_people, new LaunchPeopleActivitySecondOptionProvider());
	}
	
}
