/*
 * Competitor tab screen that inherits all behaviour from PerspectiveTab2Activity unchanged.
 */
package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class CompeteTabActivity extends PerspectiveTab2Activity{

}
