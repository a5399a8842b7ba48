// Part of the AMap search SDK stand-in. Search is a server: the places it knows are the ones a run
// registers here (a test, or a developer build), and PoiSearch, Inputtips and GeocodeSearch answer
// from them. Distances are great-circle distances on a sphere of the earth's mean radius.
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

public final class PlaceRegistry {

	private static final double EARTH_RADIUS = 6371008.8;
	private static final List<PoiItem> sPlaces = new ArrayList<PoiItem>();

	private PlaceRegistry() {
	}

	public static synchronized void addPlace(PoiItem place) {
		sPlaces.add(place);
	}

	/** A copy of the registered places, in the order they were added. */
	public static synchronized List<PoiItem> getPlaces() {
		return new ArrayList<PoiItem>(sPlaces);
	}

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	public static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * The full written address of a place: province, city, district, then its street address; a
	 * province that is also the city (as 北京市) is written once.
	 */
	public static String formatAddress(PoiItem place) {
		StringBuilder sb = new StringBuilder();
		String province = nonNull(place.getProvinceName());
		String city = nonNull(place.getCityName());
		if (!province.equals(city)) {
			sb.append(province);
		}
		sb.append(city).append(nonNull(place.getAdName())).append(nonNull(place.getSnippet()));
		return sb.toString();
	}

	/**
	 * Whether a place lies in the named area: an empty name matches everywhere; otherwise the name
	 * is the place's city, or district, or city and district written together, or contains its city.
	 */
	public static boolean isInArea(PoiItem place, String area) {
		if (area == null || area.length() == 0) {
			return true;
		}
		String city = nonNull(place.getCityName());
		String ad = nonNull(place.getAdName());
		return area.equals(city) || area.equals(ad) || (city + ad).contains(area)
				|| (city.length() > 0 && area.contains(city));
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
