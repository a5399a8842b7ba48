/*
 * Posts a report change to modify_url, using the event's HashMap as form fields and parsing the
 * JSON reply into the event's Report. If the reply has "pat_cli_id", that value is replaced with
 * the patrol's patrol_cli_id when a PatrolParams is present, and the raw JSON is returned as a
 * second result.
 */
package com.garbenor.waiqing.ui.report;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.report.ReportFillActivity.Report;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportModifyRunner extends XHttpRunner{
	
	final String modify_url;
	
	public ReportModifyRunner(String modify_url) {
		super();
		this.modify_url = modify_url;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		// The HashMap and Report are both found on the event by type.
		Map<String, String> map = (Map<String, String>) event.findParam(HashMap.class);
		
		RequestParams rp = new RequestParams(map);
		Report r = event.findParam(Report.class);
		JSONObject jo = doPost(event, modify_url, rp);
		// The parsed report is always the first return parameter; the JSON is added after it only
		// in the patrol case.
		event.addReturnParam( JsonParseUtils.parseAll(jo, r) );
		if(jo.has("pat_cli_id")){
			PatrolParams pp = event.findParam(PatrolParams.class);
			if(pp != null){
				jo.put("pat_cli_id", pp.patrol_cli_id);
			}
			event.addReturnParam(jo);
		}
		// Reached only when the post and parsing throw nothing.
		event.setSuccess(true);
	}
	
}
