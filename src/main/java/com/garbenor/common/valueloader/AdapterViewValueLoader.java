package com.garbenor.common.valueloader;

import com.garbenor.core.XApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a value per key off the UI thread for views in adapter rows. A view is bound to one key
 * at a time; when the value arrives it is cached and shown in every view still bound to that
 * key, so a recycled row never shows the value of the row it used to be.
 *
 * @param <V> the view (or view holder) that shows the value
 * @param <K> the key the value is loaded for (needs equals/hashCode)
 * @param <R> the loaded value
 */
public abstract class AdapterViewValueLoader<V, K, R> {

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	private final Map<K, R>		mCache = new HashMap<K, R>();
	private final Map<V, K>		mMapViewToKey = new HashMap<V, K>();
	private final Set<K>		mLoadingKeys = new HashSet<K>();

	/**
	 * Runs off the UI thread; may return null when nothing could be loaded.
	 */
	protected abstract R doInBackground(K key);

	/**
	 * Shows a loaded value, on the UI thread.
	 */
	public abstract void onUpdateView(V view, K key, R result);

	/**
	 * Called while the value is not loaded (or could not be), to clear the view.
	 */
	public void onUpdateEmpty(V view, K key) {
	}

	/**
	 * Binds the view to the key: a cached value is shown at once, otherwise the view is
	 * cleared and the value is loaded.
	 */
	public void bindView(V view, K key) {
		if (key == null) {
			mMapViewToKey.remove(view);
			onUpdateEmpty(view, key);
			return;
		}
		mMapViewToKey.put(view, key);
		R result = mCache.get(key);
		if (result != null) {
			onUpdateView(view, key, result);
		} else {
			onUpdateEmpty(view, key);
			load(key);
		}
	}

	/**
	 * Unbinds the view, so a value arriving later leaves it alone.
	 */
	public void removeBindView(V view) {
		mMapViewToKey.remove(view);
	}

	public R getCache(K key) {
		return mCache.get(key);
	}

	public void addCache(K key, R result) {
		mCache.put(key, result);
	}

	public void clearCache() {
		mCache.clear();
	}

	private void load(final K key) {
		if (mLoadingKeys.contains(key)) {
			return;
		}
		mLoadingKeys.add(key);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				R result = null;
				try {
					result = doInBackground(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final R r = result;
				XApplication.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						onLoaded(key, r);
					}
				});
			}
		});
	}

	private void onLoaded(K key, R result) {
		mLoadingKeys.remove(key);
		if (result != null) {
			mCache.put(key, result);
		}
		Iterator<Map.Entry<V, K>> it = mMapViewToKey.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<V, K> e = it.next();
			if (key.equals(e.getValue())) {
				if (result == null) {
					onUpdateEmpty(e.getKey(), key);
				} else {
					onUpdateView(e.getKey(), key, result);
				}
			}
		}
	}
}
