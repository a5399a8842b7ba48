/*
 * Tab screen for displays that takes all behaviour from PerspectiveTab2Activity.
 */
package com.garbenor.waiqing.ui.report.display;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class DisplayTabActivity extends PerspectiveTab2Activity{

}
