package com.garbenor.core.http;

/**
 * Where the next page of a list starts, and whether there is one.
 */
public interface XHttpPagination {

	/**
	 * The "offset" value to send for the next page.
	 */
	public String getOffset();

	public boolean hasMore();

	/**
	 * Turns loading the next page on or off, e.g. after the list was changed by hand.
	 */
	public void setHasMore(boolean hasMore);
}
