/*
 * Leave search screen; all behavior is inherited unchanged from ApprovalFindActivity.
 */
package com.garbenor.waiqing.ui.approval.askleave;

import com.garbenor.waiqing.ui.approval.ApprovalFindActivity;

public class AskLeaveFindActivity extends ApprovalFindActivity {
	
}
