package com.garbenor.waiqing.activity.choose;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.model.BaseUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Picks several people from the whole organisation. The people of the "data" FindResult start
 * chosen; OK returns a FindActivity.FindResult ("result" extra) whose id and showString are the
 * ids and names joined by commas and whose object is the ArrayList of chosen BaseUsers.
 */
public class ChooseFromOrgActivity extends OrgActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mChooseForResult = true;
		super.onCreate(savedInstanceState);
		FindActivity.FindResult fr = (FindActivity.FindResult)getIntent().getSerializableExtra("data");
		if(fr != null && fr.object instanceof List){
			for(Object o : (List<?>)fr.object){
				if(o instanceof BaseUser){
					addChooseItem((BaseUser)o);
				}
			}
		}
	}
	
	@Override
	protected boolean isMultiSelect() {
		return true;
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		setResult(RESULT_OK, buildResultData(getChooseItems()));
		finish();
	}
	
	/**
	 * The result intent for the chosen people, as the pickers of people return it.
	 */
	static Intent buildResultData(Collection<BaseUser> users){
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		ArrayList<BaseUser> list = new ArrayList<BaseUser>();
		for(BaseUser bu : users){
			if(ids.length() > 0){
				ids.append(",");
				names.append(",");
			}
			ids.append(bu.getId());
			names.append(bu.getName());
			list.add(bu);
		}
		Intent data = new Intent();
		data.putExtra("result", new FindActivity.FindResult(ids.toString(), names.toString(), list));
		return data;
	}
}
