package com.garbenor.waiqing.activity.choose;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.waiqing.activity.FindActivity;

/**
 * Picks one person among the subordinates (or, with bAllUser, the whole organisation).
 */
public class SubordinateSingleSelectActivity extends SubordinateActivity{
	
	public static final String Extra_AllUser = "all_user";
	public static final String Extra_AddSelf = "add_self";
	
	/**
	 * @param id the title and the id of the returned result's item
	 * @param title the title shown
	 * @param bAllUser true: choose from the whole organisation
	 * @param bAddSelf true: the user may choose himself
	 * @param current the current choice
	 */
	public static void launchForResult(Activity activity, String id, String title, boolean bAllUser,
			boolean bAddSelf, FindActivity.FindResult current, int requestCode){
		Intent i = new Intent(activity, bAllUser ? SingleChooseFromOrgActivity.class : SubordinateSingleSelectActivity.class);
		i.putExtra("id", title == null ? id : title);
		i.putExtra("title", title);
		i.putExtra("data", current);
		i.putExtra(Extra_AllUser, bAllUser);
		i.putExtra(Extra_AddSelf, bAddSelf);
		activity.startActivityForResult(i, requestCode);
	}
	
	@Override
	protected boolean isMultiSelect() {
		return false;
	}
}
