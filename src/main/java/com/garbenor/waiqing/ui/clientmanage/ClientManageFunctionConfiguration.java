/*
 * Builds the FindConverter that turns the client filter screen's choices into HTTP parameters. The
 * add-time group becomes start_time and end_time, and the follow-up group becomes uid, with
 * "peopleall" as its all value. Each client type group maps to its own mFindHttpKey, and its "all"
 * id becomes an empty value. Every look type change also writes a "type" parameter derived from
 * the look type.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.function.FindConverter;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.TypeInfo;
import com.garbenor.waiqing_dichan.R;

public class ClientManageFunctionConfiguration extends FunctionConfiguration{

	public ClientManageFunctionConfiguration(String funId) {
		super(funId);
	}

	@Override
	public FindConverter createFindConverter(String lookType) {
		FindConverter fc = new FindConverter(lookType){
			@Override
        	public void setLookType(String lookType) {
        		super.setLookType(lookType);
        		putHttpNameValues("type", ClientManageActivity.ClientManagePeopleFindResultToHttpValueProvider.getType(lookType));
        	}
		};
		
		fc.registerFindGroupIdToHttpConvertProvider(R.string.clientmanage_according_addtime, new PerspectiveActivity.TimeFindResultToHttpValueProvider("start_time", "end_time"));
		fc.registerFindGroupIdToHttpConvertProvider(R.string.clientmanage_according_followup_man, 
				new ClientManageActivity.ClientManagePeopleFindResultToHttpValueProvider("peopleall", "uid"));
		for(TypeInfo typeInfo : ClientManageTypeInfos.getTypeInfos()){
			fc.registerFindGroupIdToHttpConvertProvider(typeInfo.getGroupId(), new PerspectiveActivity.DefaultIdToEmptyFindResultToHttpValueProvider(typeInfo.getAllId(), typeInfo.mFindHttpKey));
		}
		
		return fc;
	}


}
