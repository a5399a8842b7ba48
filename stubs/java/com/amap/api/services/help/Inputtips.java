// Stand-in for the AMap search SDK (com.amap.api.services.help.Inputtips), which Maven Central does
// not serve. Search is a server: suggestions are the registered places (PlaceRegistry) whose name or
// address holds the typed text, names that start with it first, at most ten, answered on the main thread.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceRegistry;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

	public interface InputtipsListener {
		public void onGetInputtips(List<Tip> tipList, int rCode);
	}

	private static final int MAX_TIPS = 10;
	// The SDK's code for an invalid parameter.
	private static final int CODE_INVALID_PARAMETER = 1901;

	private final InputtipsListener mListener;

	public Inputtips(Context context, InputtipsListener listener) {
		mListener = listener;
	}

	/**
	 * city limits the suggestions to one city; empty means anywhere.
	 */
	public void requestInputtips(String keyword, String city) throws AMapException {
		if (keyword == null || keyword.trim().length() == 0) {
			throw new AMapException("invalid parameter", CODE_INVALID_PARAMETER);
		}
		String key = keyword.trim().toLowerCase();
		List<Tip> first = new ArrayList<Tip>();
		List<Tip> rest = new ArrayList<Tip>();
		for (PoiItem p : PlaceRegistry.getPlaces()) {
			if (!PlaceRegistry.isInArea(p, city)) {
				continue;
			}
			String title = p.getTitle() == null ? "" : p.getTitle().toLowerCase();
			String snippet = p.getSnippet() == null ? "" : p.getSnippet().toLowerCase();
			Tip tip = new Tip(p.getTitle(), nonNull(p.getCityName()) + nonNull(p.getAdName()));
			if (title.startsWith(key)) {
				first.add(tip);
			} else if (title.contains(key) || snippet.contains(key)) {
				rest.add(tip);
			}
		}
		first.addAll(rest);
		final List<Tip> tips = first.size() > MAX_TIPS ? new ArrayList<Tip>(first.subList(0, MAX_TIPS)) : first;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetInputtips(tips, 0);
				}
			}
		});
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
