/*
 * ID-keyed record holding one FindResult for a default next approver, in a package-private field.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.activity.FindActivity.FindResult;

public class DefaultNextApprover extends IDObject {

	private static final long serialVersionUID = 1L;

	public DefaultNextApprover(String id) {
		super(id);
	}
	
	FindResult mFindResult;

}
