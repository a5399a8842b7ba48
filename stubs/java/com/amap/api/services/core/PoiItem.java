// Stand-in for the AMap search SDK (com.amap.api.services.core.PoiItem), which Maven Central does
// not serve. A place: id, point, title (its name), snippet (its street address) and the province,
// city and district (ad) it lies in. PlaceRegistry holds the places the search services know.
package com.amap.api.services.core;

public class PoiItem {

	private final String mPoiId;
	private final LatLonPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private String mProvinceName = "";
	private String mCityName = "";
	private String mAdName = "";

	public PoiItem(String id, LatLonPoint point, String title, String snippet) {
		mPoiId = id;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getProvinceName() {
		return mProvinceName;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String cityName) {
		mCityName = cityName;
	}

	public String getAdName() {
		return mAdName;
	}

	public void setAdName(String adName) {
		mAdName = adName;
	}

	/**
	 * Two items are the same place when id, point and title agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PoiItem)) {
			return false;
		}
		PoiItem p = (PoiItem) o;
		return eq(mPoiId, p.mPoiId) && eq(mPoint, p.mPoint) && eq(mTitle, p.mTitle);
	}

	@Override
	public int hashCode() {
		return (mPoiId == null ? 0 : mPoiId.hashCode()) * 31 + (mPoint == null ? 0 : mPoint.hashCode());
	}

	@Override
	public String toString() {
		return mTitle;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
