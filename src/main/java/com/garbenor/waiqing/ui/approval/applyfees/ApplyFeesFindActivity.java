/*
 * Fee search screen that relies entirely on ApprovalFindActivity behaviour.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import com.garbenor.waiqing.ui.approval.ApprovalFindActivity;

public class ApplyFeesFindActivity extends ApprovalFindActivity{
}
