/*
 * Builds the filter screen for the track report: look range, report type, time and, outside the
 * user's own view, people. The static status set is shared with LocusReportActivity, which seeds
 * its default status parameter from it. The item ids "timeall" and "curmonth" are the ones that
 * activity's time provider recognises.
 */
package com.garbenor.waiqing.ui.locus;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.StatusSet;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class LocusReportFindActivity extends FindActivity{

	public static final String Find_Id_Time_CurMonth = "curmonth";
	
	/**
	 * Filled once when the class loads; the entries map server status codes "5" to "2" to a label
	 * and a colour.
	 */
	private static StatusSet sStatusSet = new StatusSet();
	static{
		sStatusSet.addStatus("5", 
				R.string.history_guiji_incomplete, R.color.orange);
		sStatusSet.addStatus("4", 
				R.string.history_guiji_empty, R.color.orange);
		sStatusSet.addStatus("3", 
				R.string.history_guiji_not_agree, R.color.orange);
		sStatusSet.addStatus("2", 
				R.string.history_guiji_not_set, R.color.blue);
	}
	
	public static StatusSet getStatusSet(){
		return sStatusSet;
	}
	
	@Override
	protected FindItemGroup onInitLookTypeFind() {
		int viewType = getViewType();
    	FindItemGroup group = new FindItemGroup(getString(R.string.look_range));
    	switch (viewType) {
		// Case 1 has no break, so it adds the all-staff item and then also the sub-staff item for
		// leaders; other view types leave the group empty.
		case 1:
			group.findItems.add(new FindItem("3", getString(R.string.all_staff)));
		case 2:
			if(WQApplication.isLeader()){
				group.findItems.add(new FindItem("2", getString(R.string.sub_staff)));
			}
			break;
		}
		return group;
	}

	@Override
	protected void onInitFindItems(List<FindItemGroup> groups) {
		super.onInitFindItems(groups);
		
		FindItemGroup group = createStatusSetFindItemGroup(getString(R.string.type), getStatusSet());
		groups.add(group);
		
		// time
		group = new FindItemGroup(getString(R.string.by_time));
		group.findItems.add(new FindItem("timeall", getString(R.string.all)));
		group.findItems.add(new FindItem(Find_Id_Time_CurMonth, getString(R.string.current_month)));
		// Items flagged true here are expanded by the second-option providers registered below
		// under the same string resources.
		group.findItems.add(new FindItem(getString(R.string.choose_time), getString(R.string.choose_time),true));
		groups.add(group);
    	
    	if(isMyLookType() == false){
	    	// people
			group = new FindItemGroup(getString(R.string.by_people));
			group.findItems.add(new FindItem("peopleall", getString(R.string.all)));
			group.findItems.add(new FindItem(getString(R.string.choose_people), getString(R.string.choose_people),true));
			groups.add(group);
    	}
		
		registerSecondOptionProvider(R.string.choose_time, buildDateFindActivitySecondOptionProvider());
		registerSecondOptionProvider(R.string.choose_people, new LaunchPeopleActivitySecondOptionProvider());
	}

}
