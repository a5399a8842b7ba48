// Stand-in for the AMap search SDK (com.amap.api.services.poisearch.PoiItemDetail), which Maven
// Central does not serve. The detail of one place; the app asks for none, so the stand-in makes none.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {

	private PoiItemDetail(String id, LatLonPoint point, String title, String snippet) {
		super(id, point, title, snippet);
	}
}
