package com.garbenor.waiqing.im;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.loopj.android.http.RequestParams;

/**
 * IM_LookOrgGroupMember(String groupId): the members of an organisation group chat
 * (/message/orggroupmember).
 */
public class LookOrgGroupMemberRunner extends SimpleGetListRunner{

	public LookOrgGroupMemberRunner() {
		super("/message/orggroupmember", OrgGroupMember.class);
	}

	@Override
	protected RequestParams buildParams(Event event) {
		RequestParams params = new RequestParams();
		params.put("id", event.findParam(String.class));
		return params;
	}
}
