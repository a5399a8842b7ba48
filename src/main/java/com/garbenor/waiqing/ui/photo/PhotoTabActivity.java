/*
 * Adds no members; all behaviour comes from PerspectiveTab2Activity.
 */
package com.garbenor.waiqing.ui.photo;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;

public class PhotoTabActivity extends PerspectiveTab2Activity {
}
