/*
 * Reimbursement search screen; all behavior comes from ApprovalFindActivity unchanged.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import com.garbenor.waiqing.ui.approval.ApprovalFindActivity;

public class ReimburseFindActivity extends ApprovalFindActivity{

}
