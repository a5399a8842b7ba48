/*
 * Callback for reacting to changed find conditions, given both as a result list and as a
 * string-keyed result map.
 */
package com.garbenor.waiqing.activity;

import java.util.HashMap;
import java.util.List;

public interface ConditionChangeable {
	public void onFindConditionChanged(List<FindActivity.FindResult> listFindResult, HashMap<String, FindActivity.FindResult> mapResults);
}
