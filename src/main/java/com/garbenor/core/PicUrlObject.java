package com.garbenor.core;

/**
 * An item that has a picture url.
 */
public interface PicUrlObject {
	public String getPicUrl();
}
