/*
 * Fee tab screen that adds nothing to PerspectiveTab2Activity.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class ApplyFeesTabActivity extends PerspectiveTab2Activity{
}
