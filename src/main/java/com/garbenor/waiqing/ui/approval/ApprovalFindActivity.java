/*
 * Builds the filter screen for approval lists, with a status group, a time group and a submitter
 * group, plus the look-range choices. The static status set maps the status codes "2", "1" and "3"
 * to a name, color and icon, and it feeds the status group. Group titles use the same string
 * resources that ApprovalListActivity registers its converters under, which is how a chosen filter
 * becomes an HTTP parameter.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.StatusSet;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class ApprovalFindActivity extends FindActivity{
	
	public static final String Status_Wait_Approval   	= "2";
	public static final String Status_Agree 		    = "1";
	public static final String Status_DisAgree			= "3";
	public static final String Status_Approvaling		= "4";
	
	
	/**
	 * Filled once in the static block; getStatusSet hands out this single shared instance, so
	 * changes made through it are seen by every caller.
	 */
	private static StatusSet sStatusSet = new StatusSet();
	static{
		sStatusSet.addStatus(Status_Wait_Approval);
		sStatusSet.addStatus(Status_Agree);
		sStatusSet.addStatus(Status_DisAgree);
		
		sStatusSet.registerStatusInfo(Status_Wait_Approval, new StatusSet.StatusInfo().buildName(R.string.approval_wait_approval)
				.buildColorResId(R.color.blue).buildLeftCompoundDrawable(R.drawable.approval_icon_question));
		
		sStatusSet.registerStatusInfo(Status_Agree, new StatusSet.StatusInfo().buildName(R.string.approval_passed)
				.buildColorResId(R.color.green).buildLeftCompoundDrawable(R.drawable.approval_icon_passed));
		
		sStatusSet.registerStatusInfo(Status_DisAgree, new StatusSet.StatusInfo().buildName(R.string.approval_refuse)
				.buildColorResId(R.color.orange).buildLeftCompoundDrawable(R.drawable.approval_icon_fail));
	}
	
	public static StatusSet getStatusSet(){
		return sStatusSet;
	}
	
	@Override
	protected void onInitFindItems(List<FindItemGroup> groups) {
		super.onInitFindItems(groups);
		
		FindItemGroup group = createStatusSetFindItemGroup(getString(R.string.type), getStatusSet());
		groups.add(group);
		
		FindItemGroup timeGroup = new FindItemGroup(getString(R.string.time));
		timeGroup.findItems.add(new FindItem("timeall", getString(R.string.all)));
		// The item uses the select text as both id and name; choosing it opens the date provider
		// registered under R.string.select below.
		timeGroup.findItems.add(new FindItem(getString(R.string.select), getString(R.string.select),true));
		groups.add(timeGroup);
		FindItemGroup peopleGroup = new FindItemGroup(getString(R.string.by_people));
		peopleGroup.findItems.add(new FindItem("peopleall", getString(R.string.all)));
		// As with the time group, the submitter item's id is its text, which ties it to the people
		// picker registered under R.string.submit_people.
		peopleGroup.findItems.add(new FindItem(getString(R.string.submit_people),getString(R.string.submit_people),true));
		groups.add(peopleGroup);
		
		Bundle b = new Bundle();
		b.putLong("max_time", 0);
		registerSecondOptionProvider(R.string.select, buildDateFindActivitySecondOptionProvider().setExtras(b));
		registerSecondOptionProvider(R.string.submit_people, new FindActivity.LaunchPeopleActivitySecondOptionProvider());
	}

	@Override
	protected FindItemGroup onInitLookTypeFind() {
		return buildApprovalLookType(getViewType());
	}
	
	public static FindItemGroup buildApprovalLookType(int viewType){
		// Item ids are the look-range values sent on: "3" labelled all, LookType_SelfApproval
		// ("10") labelled my approval, and "1" labelled my apply.
		FindItemGroup group = new FindItemGroup(WUtils.getString(R.string.look_range));
		group.findItems.add(new FindItem("3", WUtils.getString(R.string.all)));
		group.findItems.add(new FindItem(ApprovalPeopleFindResultToHttpValueProvider.LookType_SelfApproval,WUtils.getString(R.string.approval_my_approval)));
		group.findItems.add(new FindItem("1", WUtils.getString(R.string.approval_my_apply)));
		return group;
	}
}
