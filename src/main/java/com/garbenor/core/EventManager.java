package com.garbenor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs events: a runner is registered per event code; a pushed event runs off the caller's
 * thread and its end is handed to the listeners of its code (and to the listener given to
 * pushEventEx) on the thread chosen by {@link #deliver(Runnable)}.
 */
public abstract class EventManager {

	public static interface OnEventListener {
		public void onEventRunEnd(Event event);
	}

	public static interface OnEventRunner {
		public void onEventRun(Event event) throws Exception;
	}

	private final Map<Integer, OnEventRunner>			mMapCodeToRunner = new HashMap<Integer, OnEventRunner>();
	private final Map<Integer, List<OnEventListener>>	mMapCodeToListeners = new HashMap<Integer, List<OnEventListener>>();
	private final List<Event>							mRunningEvents = new ArrayList<Event>();

	private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		private int mCount;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread t = new Thread(r, "event-" + (++mCount));
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Hands a finished event to its listeners; AndroidEventManager does it on the main thread.
	 */
	protected abstract void deliver(Runnable r);

	/**
	 * Whether the caller may notify listeners right away (true on the main thread).
	 */
	protected abstract boolean canDeliverNow();

	public synchronized void registerEventRunner(int eventCode, OnEventRunner runner) {
		mMapCodeToRunner.put(eventCode, runner);
	}

	public synchronized void removeEventRunner(int eventCode) {
		mMapCodeToRunner.remove(eventCode);
	}

	public synchronized void addEventListener(int eventCode, OnEventListener listener) {
		List<OnEventListener> ls = mMapCodeToListeners.get(eventCode);
		if (ls == null) {
			ls = new ArrayList<OnEventListener>();
			mMapCodeToListeners.put(eventCode, ls);
		}
		if (!ls.contains(listener)) {
			ls.add(listener);
		}
	}

	public synchronized void removeEventListener(int eventCode, OnEventListener listener) {
		List<OnEventListener> ls = mMapCodeToListeners.get(eventCode);
		if (ls != null) {
			ls.remove(listener);
			if (ls.isEmpty()) {
				mMapCodeToListeners.remove(eventCode);
			}
		}
	}

	public Event pushEvent(int eventCode, Object... params) {
		return pushEventEx(eventCode, null, params);
	}

	/**
	 * Like pushEvent; the listener additionally gets the end of this one event.
	 */
	public Event pushEventEx(int eventCode, final OnEventListener listener, Object... params) {
		final Event event = new Event(eventCode, params);
		synchronized (this) {
			mRunningEvents.add(event);
		}
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				execute(event);
				finish(event, listener, true);
			}
		};
		if (canDeliverNow()) {
			// Pushed on the main thread: the event starts after the current step, so a screen may
			// register its runner after a base class's onCreate has pushed the first load.
			deliver(new Runnable() {
				@Override
				public void run() {
					mExecutor.execute(run);
				}
			});
		} else {
			mExecutor.execute(run);
		}
		return event;
	}

	/**
	 * Pushes the event unless one with the same code and equal params is running; then that
	 * running event is returned.
	 */
	public Event pushEventCheckRunning(int eventCode, Object... params) {
		synchronized (this) {
			for (Event e : mRunningEvents) {
				if (!e.isCancel() && e.isParamsEqual(eventCode, params)) {
					return e;
				}
			}
		}
		return pushEvent(eventCode, params);
	}

	/**
	 * Runs the event in the caller's thread and returns it once done. The listeners of the
	 * code are notified right away on the main thread, otherwise posted to it.
	 */
	public Event runEvent(int eventCode, Object... params) {
		return runEventEx(eventCode, null, null, params);
	}

	/**
	 * runEvent for a nested event: it counts as cancelled when the canceller's event is, and
	 * reports its progress to the delegate's event.
	 */
	public Event runEventEx(int eventCode, EventDelegateCanceller canceller,
			EventProgressDelegate progress, Object... params) {
		Event event = new Event(eventCode, params);
		event.setDelegates(canceller, progress);
		synchronized (this) {
			mRunningEvents.add(event);
		}
		execute(event);
		finish(event, null, false);
		return event;
	}

	public void cancelEvent(Event event) {
		if (event != null) {
			event.cancel();
		}
	}

	public synchronized void cancelRunningEvent(int eventCode) {
		for (Event e : mRunningEvents) {
			if (e.getEventCode() == eventCode) {
				e.cancel();
			}
		}
	}

	/**
	 * Whether an event of the code runs whose params begin with the given ones.
	 */
	public synchronized boolean hasEventRunning(int eventCode, Object... params) {
		for (Event e : mRunningEvents) {
			if (!e.isCancel() && e.isParamsStartWith(eventCode, params)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether an event of the code runs with exactly these params.
	 */
	public synchronized boolean isEventRunning(int eventCode, Object... params) {
		for (Event e : mRunningEvents) {
			if (!e.isCancel() && e.isParamsEqual(eventCode, params)) {
				return true;
			}
		}
		return false;
	}

	private void execute(Event event) {
		OnEventRunner runner;
		synchronized (this) {
			runner = mMapCodeToRunner.get(event.getEventCode());
		}
		if (runner == null) {
			// a pure notification: nothing can fail
			event.setSuccess(true);
			return;
		}
		try {
			runner.onEventRun(event);
		} catch (Exception e) {
			e.printStackTrace();
			event.setSuccess(false);
			event.setFailException(e);
		} catch (Throwable t) {
			t.printStackTrace();
			event.setSuccess(false);
			event.setFailException(new Exception(t));
		}
	}

	private void finish(final Event event, final OnEventListener listener, boolean bAsync) {
		synchronized (this) {
			mRunningEvents.remove(event);
		}
		if (event.isCancel()) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				notifyListeners(event, listener);
			}
		};
		if (!bAsync && canDeliverNow()) {
			r.run();
		} else {
			deliver(r);
		}
	}

	private void notifyListeners(Event event, OnEventListener listener) {
		if (listener != null) {
			listener.onEventRunEnd(event);
		}
		List<OnEventListener> ls;
		synchronized (this) {
			List<OnEventListener> registered = mMapCodeToListeners.get(event.getEventCode());
			ls = registered == null ? null : new ArrayList<OnEventListener>(registered);
		}
		if (ls != null) {
			for (OnEventListener l : ls) {
				if (l != listener) {
					l.onEventRunEnd(event);
				}
			}
		}
	}
}
