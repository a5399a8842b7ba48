// Stand-in for the AMap SDK (com.amap.api.maps.AMap), which Maven Central does not serve.
// The map of a SupportMapFragment. A map is a renderer: this one keeps the markers, circles,
// polylines and camera it is given (a test reads them back with getMarkers, getCircles,
// getPolylines and getCameraPosition), draws them on a plain view and reports camera moves,
// taps on markers and taps on the map to the listeners.
package com.amap.api.maps;

import android.animation.ValueAnimator;
import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

	public interface OnCameraChangeListener {
		public void onCameraChange(CameraPosition position);

		public void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/**
		 * Returns true when the click is handled; otherwise the map centres on the marker.
		 */
		public boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		public void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		public void onMapLoaded();
	}

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 19f;
	private static final long ANIMATION_DURATION = 250;

	private MapCanvasView mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	// The SDK opens on Beijing at zoom 10.
	private CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
	private ValueAnimator mAnimator;
	private final Runnable mRedraw = new Runnable() {
		@Override
		public void run() {
			if (mView != null) {
				mView.postInvalidate();
			}
		}
	};
	private final UiSettings mUiSettings = new UiSettings(mRedraw);
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLoadedListener mOnMapLoadedListener;
	private boolean mLoaded;

	AMap(MapCanvasView view) {
		setView(view);
	}

	void setView(MapCanvasView view) {
		mView = view;
		view.setMap(this);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, mMarkers, mRedraw);
		mMarkers.add(m);
		mRedraw.run();
		return m;
	}

	public Circle addCircle(CircleOptions options) {
		Circle c = new Circle(options, mCircles, mRedraw);
		mCircles.add(c);
		mRedraw.run();
		return c;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, mPolylines, mRedraw);
		mPolylines.add(p);
		mRedraw.run();
		return p;
	}

	/**
	 * Removes every marker, circle and line.
	 */
	public void clear() {
		mMarkers.clear();
		mCircles.clear();
		mPolylines.clear();
		mRedraw.run();
	}

	/** The markers on the map, in the order they were added (the last one is drawn on top). */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Circle> getCircles() {
		return new ArrayList<Circle>(mCircles);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Projection getProjection() {
		return new Projection(mCamera, viewWidth(), viewHeight());
	}

	/**
	 * Jumps to the new camera; the camera listener hears onCameraChange then onCameraChangeFinish
	 * before this returns.
	 */
	public void moveCamera(CameraUpdate update) {
		cancelAnimation();
		setCamera(update.apply(viewWidth(), viewHeight()));
		notifyCameraChangeFinish();
	}

	/**
	 * Moves the camera over a quarter of a second, telling the listener of each step and of the end.
	 */
	public void animateCamera(CameraUpdate update) {
		cancelAnimation();
		final CameraPosition from = mCamera;
		final CameraPosition to = update.apply(viewWidth(), viewHeight());
		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (mAnimator != animator) {
					return;
				}
				float f = animation.getAnimatedFraction();
				LatLng target = new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
						from.target.longitude + (to.target.longitude - from.target.longitude) * f);
				setCamera(new CameraPosition(target, from.zoom + (to.zoom - from.zoom) * f));
				if (f >= 1f) {
					mAnimator = null;
					notifyCameraChangeFinish();
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	/**
	 * The listener hears once that the map view has its size; set after that, it hears at once.
	 */
	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mOnMapLoadedListener = listener;
		if (mLoaded && listener != null && mView != null) {
			mView.post(new Runnable() {
				@Override
				public void run() {
					if (mOnMapLoadedListener != null) {
						mOnMapLoadedListener.onMapLoaded();
					}
				}
			});
		}
	}

	// ---- called by the map view ----

	List<Marker> markers() {
		return mMarkers;
	}

	List<Circle> circles() {
		return mCircles;
	}

	List<Polyline> polylines() {
		return mPolylines;
	}

	void onViewLoaded() {
		if (!mLoaded) {
			mLoaded = true;
			if (mOnMapLoadedListener != null) {
				mOnMapLoadedListener.onMapLoaded();
			}
		}
	}

	void onMarkerTapped(Marker marker) {
		boolean handled = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
		if (!handled) {
			animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
		}
	}

	void onMapTapped(int x, int y) {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
		}
	}

	/** Part of a drag: the camera moves without finishing. */
	void panTo(LatLng target) {
		cancelAnimation();
		setCamera(new CameraPosition(target, mCamera.zoom));
	}

	void zoomBy(float delta) {
		animateCamera(CameraUpdateFactory.newLatLngZoom(mCamera.target, mCamera.zoom + delta));
	}

	void notifyCameraChangeFinish() {
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChangeFinish(mCamera);
		}
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private void setCamera(CameraPosition camera) {
		mCamera = camera;
		mRedraw.run();
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(camera);
		}
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator a = mAnimator;
			mAnimator = null;
			a.cancel();
		}
	}

	/**
	 * Before the view is laid out the screen size stands in for it.
	 */
	private int viewWidth() {
		if (mView != null && mView.getWidth() > 0) {
			return mView.getWidth();
		}
		return mView == null ? 0 : mView.getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		if (mView != null && mView.getHeight() > 0) {
			return mView.getHeight();
		}
		return mView == null ? 0 : mView.getResources().getDisplayMetrics().heightPixels;
	}
}
