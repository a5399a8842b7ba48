/*
 * ID-keyed record of the approvers last chosen, saved to XDB and read back to prefill a new form.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.activity.FindActivity.FindResult;

import java.util.List;

public class DefaultApproverList extends IDObject {

	private static final long serialVersionUID = 1L;
	
	public List<FindResult> mApprovers;
	
	public DefaultApproverList(String id) {
		super(id);
	}

}
