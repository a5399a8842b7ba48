/*
 * Callback letting a plugin put extra entries into an HTTP parameter map.
 */
package com.garbenor.waiqing.ui;

import java.util.HashMap;

public interface HttpParamActivityPlugin {

	public void onAddHttpParam(HashMap<String, String> param);
}
