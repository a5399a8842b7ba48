/*
 * Builds the filter screen for task lists on top of FindActivity, with groups for status, time,
 * executor and assigner, plus a look-range group whose choices depend on the view type and on
 * whether the user is a leader. Rows flagged with true open a second screen through providers
 * registered by item id or by string resource. The executor and assigner pickers change their
 * arguments by the current look type. Look types "1" and "5" hide the executor group, show the
 * assigner group instead and reset the assigner filter. Other look types do the reverse and leave
 * the reset to the superclass.
 */
package com.garbenor.waiqing.ui.task;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateFindActivity;
import com.garbenor.waiqing.activity.choose.LeaderActivity;
import com.garbenor.waiqing.activity.choose.SubordinateSingleSelectActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class TaskFindActivity extends FindActivity{
	
	/**
	 * Ids of the status filter items; "0" is the catch-all choice.
	 */
	public static final String Status_All = "0";
	public static final String Status_NotSee = "1";
	public static final String Status_ToBeCompleted = "2";
	public static final String Status_Completed = "3";
	
	
	/**
	 * Id of the assigner group's catch-all item. showChoosePeopleFind uses it to find that group's
	 * adapter, and checkResetChoosePeopleFind resets the group by it.
	 */
	public static final String Find_Id_People_All_Task = "peoplealltask";
	/**
	 * Id of the executor picker row, and also the key its provider is registered under below.
	 */
	private final String Find_Id_People_Choose = "peoplechoose";
	
	@Override
	protected void onInitFindItems(List<FindItemGroup> groups) {
		super.onInitFindItems(groups);
		FindItemGroup fComPlan = new FindItemGroup(getString(R.string.task_find_by_State));
		fComPlan.findItems.add(new FindItem(Status_All, getString(R.string.all)));
		fComPlan.findItems.add(new FindItem(Status_NotSee, getString(R.string.task_not_see)));
		fComPlan.findItems.add(new FindItem(Status_ToBeCompleted, getString(R.string.task_tobe_completed)));
		fComPlan.findItems.add(new FindItem(Status_Completed, getString(R.string.task_completed)));
		groups.add(fComPlan);
		
		FindItemGroup fTime = new FindItemGroup(getString(R.string.task_find_by_time));
		fTime.findItems.add(new FindItem("timeall", getString(R.string.all)));
		// The picker row's id is the text of R.string.select, which is the resource the date-range
		// provider below is registered under.
		fTime.findItems.add(new FindItem(getString(R.string.select),getString(R.string.select),true));
		groups.add(fTime);
		
		FindItemGroup people = new FindItemGroup(getString(R.string.task_find_by_people));
		people.findItems.add(new FindItem("peopleall", getString(R.string.all)));
		people.findItems.add(new FindItem(Find_Id_People_Choose, getString(R.string.select),true));
		groups.add(people);
		
		FindItemGroup people_zhipai = new FindItemGroup(getString(R.string.task_find_by_people_zhipai));
		people_zhipai.findItems.add(new FindItem(Find_Id_People_All_Task, getString(R.string.all)));
		people_zhipai.findItems.add(new FindItem(getString(R.string.task_find_by_people_zhipai),getString(R.string.select),true));
		groups.add(people_zhipai);
		
		Bundle bundle = new Bundle();
		// The date-range screen receives max_time 0 as an extra.
		bundle.putLong("max_time", 0);
		registerSecondOptionProvider(R.string.select, new LaunchActivitySecondOptionProvider(ChooseStartAndEndDateFindActivity.class).setExtras(bundle));
		registerSecondOptionProvider(Find_Id_People_Choose, new LaunchExecutorSecondOptionProvider());
		registerSecondOptionProvider(R.string.task_find_by_people_zhipai, new LaunchAssignerSecondOptionProvider());
	}

	@Override
	protected boolean isShowChoosePeopleFind(String lookType) {
		// Hides the executor group for look types "1" and "5"; any other value, including null,
		// shows it.
		return !"1".equals(lookType) 
				&& !"5".equals(lookType);
	}

	@Override
	protected void showChoosePeopleFind(boolean bShow) {
		// Walks every section adapter, with index tracking its position. It sets the executor
		// group (first item "peopleall") to bShow and the assigner group (first item
		// Find_Id_People_All_Task) to the opposite, so exactly one of the two is visible.
		List<BaseAdapter> adapters = mSectionAdapter.getAllSectionAdapter();
		int index = 0;
		// The group title adapter sits two sections before its item adapter
		for(BaseAdapter adapter : adapters){
			if(adapter instanceof InfoItemAdapter){
				InfoItemAdapter infoAdapter = (InfoItemAdapter) adapter;
				// Each InfoItemAdapter must hold an InfoItem at position 0, and a matched adapter
				// must sit at position 2 or later for index - 2 to be valid.
				InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem) infoAdapter.getItem(0);
				if("peopleall".equals(ii.getId())){
					infoAdapter.setIsShow(bShow);
					BaseAdapter temp = adapters.get(index - 2);
					if(temp instanceof GroupTextAdapter){
						((GroupTextAdapter)temp).setIsShow(bShow);
					}
				}else if(Find_Id_People_All_Task.equals(ii.getId())){
					infoAdapter.setIsShow(!bShow);
					BaseAdapter temp = adapters.get(index - 2);
					if(temp instanceof GroupTextAdapter){
						((GroupTextAdapter)temp).setIsShow(!bShow);
					}
				}
			}
			index++;
		}
	}

	@Override
	protected FindItemGroup onInitLookTypeFind() {
		// View type 1 offers "3" all, "2" assigned by me (leaders only), "1" assigned to me and
		// "5" assigned by subordinates; any other type offers only "1".
		int type = getViewType();
		FindItemGroup look = new FindItemGroup(getString(R.string.look_range));
		if (type == 1) {
			look.findItems.add(new FindItem("3",
					getString(R.string.all)));
			if (WQApplication.isLeader()) {
				look.findItems.add(new FindItem("2",
						getString(R.string.task_i_assigned)));
			}
			look.findItems.add(new FindItem("1",
					getString(R.string.task_assigned_to_me)));
			look.findItems.add(new FindItem("5",
					getString(R.string.task_subordinate_assigned)));
		} else {
			look.findItems.add(new FindItem("1",
					getString(R.string.task_assigned_to_me)));
		}
		return look;
	}
	
	@Override
	protected boolean checkResetChoosePeopleFind(String lookType, String findType) {
		// Look types "1" and "5" clear the assigner filter and report false; other look types
		// leave the decision to the superclass.
		boolean need = false;
		if("1".equals(lookType)
			 || "5".equals(lookType)){
			resetFindGroup(Find_Id_People_All_Task);
		}else{
			need = super.checkResetChoosePeopleFind(lookType, findType);
		}
		return need;
	}

	/**
	 * Opens the assigner picker. Under look type "5" this is the single-select subordinate list
	 * titled with the assigner prompt; otherwise it is LeaderActivity through the base provider,
	 * after setting its title.
	 */
	private static class LaunchAssignerSecondOptionProvider extends
			LaunchActivitySecondOptionProvider {

		public LaunchAssignerSecondOptionProvider() {
			super(LeaderActivity.class);
		}

		@Override
		public void onLaunchSecondOption(FindActivity activity, InfoItemAdapter.InfoItem item) {
			String lookType = activity.getCurrentLookType();
			if("5".equals(lookType)){
				SubordinateSingleSelectActivity.launchForResult(activity, item.getId(),
						activity.getString(R.string.task_find_choose_zhipai),
						false, true,
						activity.findFindResult(item.getId()), mRequestCode);
			}else{
				mTitle = activity.getString(R.string.task_find_choose_zhipai);
				super.onLaunchSecondOption(activity, item);
			}
		}
	}

	/**
	 * Opens the executor picker, which is always the single-select subordinate list. Look type "3"
	 * passes true as the first flag and every other look type passes false. Both paths preselect
	 * the item's current result and reuse mRequestCode.
	 */
	private static class LaunchExecutorSecondOptionProvider extends
			LaunchActivitySecondOptionProvider {

		public LaunchExecutorSecondOptionProvider() {
			super(SubordinateSingleSelectActivity.class);
		}

		@Override
		public void onLaunchSecondOption(FindActivity activity, InfoItemAdapter.InfoItem item) {
			String lookType = activity.getCurrentLookType();
			if ("3".equals(lookType)) {
				SubordinateSingleSelectActivity.launchForResult(activity, 
						item.getId(),
						activity.getString(R.string.task_find_choose_people), true,false,
						activity.findFindResult(item.getId()),mRequestCode);
			}else{
				SubordinateSingleSelectActivity.launchForResult(activity,
						item.getId(),
						activity.getString(R.string.task_find_choose_people), false,false,
						activity.findFindResult(item.getId()),mRequestCode);
			}
		}
	}
}
