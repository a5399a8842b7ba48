package com.garbenor.waiqing.activity.choose;

import android.os.Bundle;

import com.garbenor.waiqing.addressbooks.OrgActivity;

/**
 * Picks one person from the whole organisation; the caller gets a FindActivity.FindResult
 * ("result" extra) with the person's id, name and the BaseUser as object.
 */
public class SingleChooseFromOrgActivity extends OrgActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mChooseForResult = true;
		super.onCreate(savedInstanceState);
	}
}
