package com.garbenor.core.http.impl;

import com.garbenor.core.http.XHttpPagination;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Paging state read from a list reply: "offset" (where the next page starts) and "hasmore"
 * (1/true when there is one). Passed as a param of a load-more event.
 */
public class HttpPageParam implements XHttpPagination, Serializable {

	private static final long serialVersionUID = 1L;

	private String	mOffset;
	private boolean	mHasMore;

	public HttpPageParam(JSONObject jo) {
		mOffset = jo.optString("offset", "0");
		Object hasMore = jo.opt("hasmore");
		if (hasMore instanceof Boolean) {
			mHasMore = (Boolean) hasMore;
		} else if (hasMore != null) {
			String s = String.valueOf(hasMore);
			mHasMore = "1".equals(s) || "true".equalsIgnoreCase(s);
		}
	}

	@Override
	public String getOffset() {
		return mOffset;
	}

	@Override
	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
	}

	public boolean hasMore() {
		return mHasMore;
	}
}
