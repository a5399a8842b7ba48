package com.garbenor.core.http;

import com.garbenor.core.XException;

import org.json.JSONObject;

/**
 * An error the server reported in its reply: {"errorid":..., "error":"text for the user"}.
 */
public class XHttpException extends XException {

	private static final long serialVersionUID = 1L;

	private int mErrorId;

	public XHttpException(int errorId, String error) {
		super(error);
		mErrorId = errorId;
	}

	/**
	 * Reads errorid and error from the server's error reply.
	 */
	public XHttpException(JSONObject jo) {
		this(jo == null ? 0 : jo.optInt("errorid"), jo == null ? null : jo.optString("error", null));
	}

	public int getErrorId() {
		return mErrorId;
	}
}
