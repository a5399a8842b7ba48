/*
 * Leave tab screen that adds nothing to PerspectiveTab2Activity's behavior.
 */
package com.garbenor.waiqing.ui.approval.askleave;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class AskLeaveTabActivity extends PerspectiveTab2Activity {

}
