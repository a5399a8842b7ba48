/*
 * Fills a map of keys to FindActivity find results from an object of type T.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.activity.FindActivity;

import java.util.HashMap;

public interface ObjectToFindResultProvider<T> {
	public void objectToFindResult(T object,HashMap<String, FindActivity.FindResult> mapKeyToResult);
}
