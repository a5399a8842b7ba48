package com.garbenor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of an event: the code, the params it was pushed with, and what the runner
 * hands back (success flag, return params, failure exception).
 */
public class Event {

	private final int			mEventCode;
	private final Object[]		mParams;

	private List<Object>		mReturnParams;
	private volatile boolean	mIsSuccess;
	private Exception			mFailException;

	private volatile boolean	mIsCancel;

	// set by EventManager.runEventEx: an outer event this one follows
	private EventProgressDelegate	mProgressDelegate;
	private EventDelegateCanceller	mCanceller;

	public Event(int eventCode, Object... params) {
		mEventCode = eventCode;
		mParams = params == null ? new Object[0] : params;
	}

	void setDelegates(EventDelegateCanceller canceller, EventProgressDelegate progress) {
		mCanceller = canceller;
		mProgressDelegate = progress;
	}

	public int getEventCode() {
		return mEventCode;
	}

	public Object[] getParams() {
		return mParams;
	}

	public Object getParamAtIndex(int index) {
		if (index >= 0 && index < mParams.length) {
			return mParams[index];
		}
		return null;
	}

	/**
	 * First param that is an instance of the class, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findParam(Class<T> c) {
		for (Object o : mParams) {
			if (o != null && c.isInstance(o)) {
				return (T) o;
			}
		}
		return null;
	}

	public synchronized void addReturnParam(Object obj) {
		if (mReturnParams == null) {
			mReturnParams = new ArrayList<Object>();
		}
		mReturnParams.add(obj);
	}

	public synchronized Object getReturnParamAtIndex(int index) {
		if (mReturnParams != null && index >= 0 && index < mReturnParams.size()) {
			return mReturnParams.get(index);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T findReturnParam(Class<T> c) {
		if (mReturnParams != null) {
			for (Object o : mReturnParams) {
				if (o != null && c.isInstance(o)) {
					return (T) o;
				}
			}
		}
		return null;
	}

	public void setSuccess(boolean bSuccess) {
		mIsSuccess = bSuccess;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public void setFailException(Exception e) {
		mFailException = e;
	}

	public Exception getFailException() {
		return mFailException;
	}

	/**
	 * Text of the failure exception, or null when the event failed without one.
	 */
	public String getFailMessage() {
		if (mFailException == null) {
			return null;
		}
		String msg = mFailException.getMessage();
		return msg == null ? mFailException.toString() : msg;
	}

	public void cancel() {
		mIsCancel = true;
	}

	/**
	 * True once cancelled, or once the outer event given to runEventEx is.
	 */
	public boolean isCancel() {
		return mIsCancel || (mCanceller != null && mCanceller.isCancel());
	}

	public void setProgress(int progress) {
		if (mProgressDelegate != null) {
			mProgressDelegate.setProgress(progress);
		}
	}

	/**
	 * Same code and equal params.
	 */
	public boolean isParamsEqual(int eventCode, Object... params) {
		if (eventCode != mEventCode) {
			return false;
		}
		return Arrays.equals(mParams, params == null ? new Object[0] : params);
	}

	/**
	 * Same code and the params begin with the given ones.
	 */
	public boolean isParamsStartWith(int eventCode, Object... params) {
		if (eventCode != mEventCode) {
			return false;
		}
		if (params == null) {
			return true;
		}
		if (params.length > mParams.length) {
			return false;
		}
		for (int i = 0; i < params.length; ++i) {
			Object a = params[i];
			Object b = mParams[i];
			if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "Event[code=" + mEventCode + ", params=" + Arrays.toString(mParams)
				+ ", success=" + mIsSuccess + "]";
	}
}
