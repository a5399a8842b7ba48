/*
 * Callback that writes the HTTP parameters for one filter group into the shared name/value map.
 */
package com.garbenor.waiqing.function;

import com.garbenor.waiqing.activity.FindActivity;

import java.util.HashMap;

public interface FindResultToHttpValueProvider {

	public void findResultToHttpValue(String groupId,FindActivity.FindResult findResult,
			String lookType,HashMap<String, String> mapNameValues);
}
