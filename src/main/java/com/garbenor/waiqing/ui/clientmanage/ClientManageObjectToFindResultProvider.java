/*
 * Converts a ClientManage into the field map used by FindActivity, keyed by string resource ids,
 * with each entry holding an id and a display string. Every field is written with WUtils.put under
 * its label resource.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.ObjectToFindResultProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class ClientManageObjectToFindResultProvider implements ObjectToFindResultProvider<ClientManage>{

	public ClientManageObjectToFindResultProvider() {
	}
	
	/**
	 * Plain text fields use the same value as id and display string. List fields (types, areas,
	 * follow-up people, passages) use getIds for the id and getNames for the text.
	 */
	public void objectToFindResult(ClientManage detail,HashMap<String, FindActivity.FindResult> results){
		WUtils.put(results, R.string.clientmanage_client_name, 
				new FindActivity.FindResult(detail.company, detail.company));
		WUtils.put(results, R.string.clientmanage_client_short_name,
				new FindActivity.FindResult(detail.simple, detail.simple));
		FindActivity.FindResult result = new FindActivity.FindResult(detail.location, detail.location);
		
		// Coordinates are attached only when both are nonzero, in lng-then-lat order. For example,
		// lng 120.1 and lat 30.2 give {120.1, 30.2}, while lat 0 leaves result.object unset.
		if(detail.lng != 0 && detail.lat != 0){
			Double[] doubles = new Double[2];
			doubles[0] = detail.lng;
			doubles[1] = detail.lat;
			result.object = doubles;
		}
		// This label comes from the library's resources rather than the app's.
		WUtils.put(results, com.garbenor.library.R.string.location, result);
		WUtils.put(results, R.string.clientmanage_client_level,
				new FindActivity.FindResult(detail.cli_level_id, detail.cli_level_name));
		WUtils.put(results, R.string.clientmanage_company_phone, 
				new FindActivity.FindResult(detail.telephone, detail.telephone));
		WUtils.put(results, R.string.clientmanage_client_fax, new FindActivity.FindResult(detail.fax, detail.fax));
		WUtils.put(results, R.string.clientmanage_client_website, 
				new FindActivity.FindResult(detail.web, detail.web));
		WUtils.put(results, R.string.clientmanage_type, 
				new FindActivity.FindResult(detail.getIds(detail.cli_type_list), 
						detail.getNames(detail.cli_type_list)));
		WUtils.put(results, R.string.clientmanage_client_regional, 
				new FindActivity.FindResult(detail.getIds(detail.cli_area_list), 
						detail.getNames(detail.cli_area_list)));
		// A null or empty follower list still fills the field, with an empty id and the "no
		// follow" text.
		if(detail.cli_follow_list!=null && detail.cli_follow_list.size()>0){
			WUtils.put(results, R.string.clientmanage_client_followup_man, 
					new FindActivity.FindResult(detail.getIds(detail.cli_follow_list), detail.getNames(detail.cli_follow_list)));
		}else{
			WUtils.put(results, R.string.clientmanage_client_followup_man, 
					new FindActivity.FindResult("", WUtils.getString(R.string.clientmanage_no_follow)));
		}
		
		WUtils.put(results, R.string.clientmanage_client_road, 
				new FindActivity.FindResult(detail.getIds(detail.cli_passage_list), detail.getNames(detail.cli_passage_list)));
		WUtils.put(results, R.string.report_display_area, new FindActivity.FindResult(detail.display_area, detail.display_area));
		WUtils.put(results, R.string.clientmanage_client_type, 
				new FindActivity.FindResult(detail.cli_classify_id,detail.cli_classify_name));
		WUtils.put(results, R.string.clientmanage_client_from, new FindActivity.FindResult(detail.cli_source_id,detail.cli_source_name));
		WUtils.put(results, R.string.clientmanage_client_progress, 
				new FindActivity.FindResult(detail.getProgressId(), detail.getProgressName()));
		WUtils.put(results, R.string.clientmanage_client_contact, 
				new FindActivity.FindResult(detail.contact, detail.contact));
	}
	
}
