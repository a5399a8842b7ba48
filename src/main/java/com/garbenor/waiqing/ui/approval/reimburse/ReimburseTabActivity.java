/*
 * Reimbursement tab screen; all behavior comes from PerspectiveTab2Activity unchanged.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class ReimburseTabActivity extends PerspectiveTab2Activity{

}
