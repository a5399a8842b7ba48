// Stand-in for the AMap search SDK (com.amap.api.services.poisearch.PoiSearch), which Maven Central
// does not serve. Search is a server: a query finds the registered places (PlaceRegistry) in its
// city whose name or address holds its keyword (and its category, if it has one), exact names
// first, then names holding the keyword, then addresses; the asked page comes on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceRegistry;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		public void onPoiSearched(PoiResult result, int rCode);

		public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	/**
	 * What to search for: keyword, category and city (empty = anywhere); pages count from 0.
	 */
	public static class Query {
		private final String mQueryString;
		private final String mCategory;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum = 0;

		public Query(String query, String ctgr, String city) {
			mQueryString = query == null ? "" : query;
			mCategory = ctgr == null ? "" : ctgr;
			mCity = city == null ? "" : city;
		}

		public void setPageSize(int size) {
			mPageSize = size;
		}

		public void setPageNum(int num) {
			mPageNum = num;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Query)) {
				return false;
			}
			Query q = (Query) o;
			return mQueryString.equals(q.mQueryString) && mCategory.equals(q.mCategory)
					&& mCity.equals(q.mCity) && mPageSize == q.mPageSize && mPageNum == q.mPageNum;
		}

		@Override
		public int hashCode() {
			return ((mQueryString.hashCode() * 31 + mCategory.hashCode()) * 31 + mCity.hashCode()) * 31
					+ mPageSize * 7 + mPageNum;
		}
	}

	private final Query mQuery;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void searchPOIAsyn() {
		final Query query = mQuery;
		String key = query.mQueryString.trim().toLowerCase();
		String category = query.mCategory.trim().toLowerCase();
		List<PoiItem> exact = new ArrayList<PoiItem>();
		List<PoiItem> byName = new ArrayList<PoiItem>();
		List<PoiItem> byAddress = new ArrayList<PoiItem>();
		for (PoiItem p : PlaceRegistry.getPlaces()) {
			if (!PlaceRegistry.isInArea(p, query.mCity)) {
				continue;
			}
			String title = p.getTitle() == null ? "" : p.getTitle().toLowerCase();
			String snippet = p.getSnippet() == null ? "" : p.getSnippet().toLowerCase();
			if (category.length() > 0 && !title.contains(category) && !snippet.contains(category)) {
				continue;
			}
			if (title.equals(key)) {
				exact.add(p);
			} else if (title.contains(key)) {
				byName.add(p);
			} else if (snippet.contains(key)) {
				byAddress.add(p);
			}
		}
		exact.addAll(byName);
		exact.addAll(byAddress);
		long start = (long) Math.max(0, query.mPageNum) * Math.max(1, query.mPageSize);
		long end = Math.min(exact.size(), start + Math.max(1, query.mPageSize));
		final ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		for (long i = start; i < end; i++) {
			page.add(exact.get((int) i));
		}
		final OnPoiSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(new PoiResult(query, page), 0);
				}
			}
		});
	}
}
