/*
 * Travel search screen that takes all behaviour from ApprovalFindActivity.
 */
package com.garbenor.waiqing.ui.approval.travel;

import com.garbenor.waiqing.ui.approval.ApprovalFindActivity;

public class TravelFindActivity extends ApprovalFindActivity {

}
