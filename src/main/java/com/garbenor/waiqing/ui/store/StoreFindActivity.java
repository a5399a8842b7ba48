/*
 * Adds a sender filter group, but only for look types that are not mine. It offers "peopleall" for
 * everyone and a select item that opens a people picker through the provider registered under the
 * select string. StoreActivity reads this group back by its title.
 */
package com.garbenor.waiqing.ui.store;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class StoreFindActivity extends FindActivity{

	@Override
	protected void onInitFindItems(List<FindItemGroup> listGroup) {
		super.onInitFindItems(listGroup);
		if(isMyLookType() == false){
			FindItemGroup group_sender = new FindItemGroup(getString(R.string.store_find_by_sender));
			group_sender.findItems.add(new FindItem("peopleall", getString(R.string.all)));
			group_sender.findItems.add(new FindItem(getString(R.string.select),getString(R.string.select),true));
			listGroup.add(group_sender);
		}
		
		registerSecondOptionProvider(R.string.select, new LaunchPeopleActivitySecondOptionProvider());
	}

}
