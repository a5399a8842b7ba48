/*
 * Competitor photo search screen that inherits all behaviour from PhotoFindActivity unchanged.
 */
package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.ui.photo.PhotoFindActivity;

public class CompeteFindActivity extends PhotoFindActivity{

}
