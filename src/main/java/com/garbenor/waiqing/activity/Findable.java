/*
 * Exposes the current find results keyed by string.
 */
package com.garbenor.waiqing.activity;

import java.util.HashMap;

public interface Findable {
	public HashMap<String, FindActivity.FindResult> getCurrentFindResult();
}
