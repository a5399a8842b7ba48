/*
 * Travel tab container; all behaviour comes from PerspectiveTab2Activity.
 */
package com.garbenor.waiqing.ui.approval.travel;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class TravelTabActivity extends PerspectiveTab2Activity {

}
