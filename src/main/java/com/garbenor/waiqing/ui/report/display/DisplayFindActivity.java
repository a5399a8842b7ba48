/*
 * Display find screen that reuses PhotoFindActivity and adds nothing.
 */
package com.garbenor.waiqing.ui.report.display;

import com.garbenor.waiqing.ui.photo.PhotoFindActivity;

public class DisplayFindActivity extends PhotoFindActivity{

}
