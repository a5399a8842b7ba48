/*
 * Converts the people filter choice into the me_approve parameter before the parent provider adds
 * its own people values. It also registers a look type for the self-approval value that covers all
 * users.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.LookType;

import java.util.HashMap;

public class ApprovalPeopleFindResultToHttpValueProvider extends PerspectiveActivity.PeopleFindResultToHttpValueProvider{

	public static String LookType_SelfApproval			= "10";
	
	static{
		LookType.registerLookType(LookType_SelfApproval, new SelfApprovalLookType());
	}
	
	@Override
	public void findResultToHttpValue(String findGroupId, FindActivity.FindResult findItem,
			String people, HashMap<String, String> mapNameValue) {
		
		// Mapping: "10" sends me_approve=2, "1" sends 3, "2" leaves it unchanged, and any other
		// value, including null, sends 1.
		if(LookType_SelfApproval.equals(people)){
			mapNameValue.put("me_approve", "2");
		}else if("1".equals(people)){
			mapNameValue.put("me_approve", "3");
		}else if(!"2".equals(people)){
			mapNameValue.put("me_approve", "1");
		}
		super.findResultToHttpValue(findGroupId, findItem, people, mapNameValue);
	}
	
	private static class SelfApprovalLookType extends LookType{
		@Override
		public boolean containAllUser() {
			return true;
		}
	}
}
