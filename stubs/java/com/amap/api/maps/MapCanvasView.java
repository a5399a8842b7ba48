// Part of the AMap SDK stand-in: the plain view a SupportMapFragment shows. It draws the map's
// circles, lines and markers over a blank background (no tiles), pans the camera when dragged,
// zooms with its +/- controls and reports taps on markers and on the map.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

class MapCanvasView extends View {

	private AMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mTouchSlop;
	private final int mControlSize;
	private float mDownX;
	private float mDownY;
	private LatLng mDownTarget;
	private boolean mDragging;

	MapCanvasView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mControlSize = (int) (40 * context.getResources().getDisplayMetrics().density);
		setBackgroundColor(0xfff2efe9);
	}

	void setMap(AMap map) {
		mMap = map;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && mMap != null) {
			post(new Runnable() {
				@Override
				public void run() {
					mMap.onViewLoaded();
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap == null) {
			return;
		}
		Projection p = mMap.getProjection();
		for (Circle c : mMap.circles()) {
			Point center = p.toScreenLocation(c.getCenter());
			float r = (float) (c.getRadius() / p.metersPerPixel(c.getCenter().latitude));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(c.getFillColor());
			canvas.drawCircle(center.x, center.y, r, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(c.getStrokeWidth());
			mPaint.setColor(c.getStrokeColor());
			canvas.drawCircle(center.x, center.y, r, mPaint);
		}
		for (Polyline line : mMap.polylines()) {
			List<LatLng> points = line.getPoints();
			if (points.size() < 2) {
				continue;
			}
			Path path = new Path();
			Point start = p.toScreenLocation(points.get(0));
			path.moveTo(start.x, start.y);
			for (int i = 1; i < points.size(); i++) {
				if (line.isGeodesic()) {
					addGreatCircle(path, p, points.get(i - 1), points.get(i));
				} else {
					Point pt = p.toScreenLocation(points.get(i));
					path.lineTo(pt.x, pt.y);
				}
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(line.getWidth());
			mPaint.setColor(lineColor(line));
			canvas.drawPath(path, mPaint);
		}
		for (Marker m : mMap.markers()) {
			if (!m.isVisible()) {
				continue;
			}
			Rect r = markerRect(p, m);
			BitmapDescriptor icon = firstIcon(m);
			if (icon != null && icon.getBitmap() != null) {
				canvas.drawBitmap(icon.getBitmap(), r.left, r.top, null);
			} else {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.RED);
				canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, mPaint);
			}
		}
		if (mMap.getUiSettings().mZoomControlsEnabled) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xddffffff);
			canvas.drawRect(zoomInRect(), mPaint);
			canvas.drawRect(zoomOutRect(), mPaint);
			mPaint.setColor(Color.DKGRAY);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(mControlSize * 0.6f);
			Rect in = zoomInRect();
			Rect out = zoomOutRect();
			canvas.drawText("+", in.centerX(), in.centerY() + mControlSize * 0.2f, mPaint);
			canvas.drawText("-", out.centerX(), out.centerY() + mControlSize * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMap == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDownTarget = mMap.getCameraPosition().target;
			mDragging = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE: {
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// The point that was under the finger stays under it.
				Projection start = new Projection(new CameraPosition(mDownTarget,
						mMap.getCameraPosition().zoom), getWidth(), getHeight());
				mMap.panTo(start.fromScreen(getWidth() / 2.0 - dx, getHeight() / 2.0 - dy));
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mMap.notifyCameraChangeFinish();
			} else {
				onTap((int) event.getX(), (int) event.getY());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mMap.notifyCameraChangeFinish();
			}
			return true;
		default:
			return true;
		}
	}

	private void onTap(int x, int y) {
		if (mMap.getUiSettings().mZoomControlsEnabled) {
			if (zoomInRect().contains(x, y)) {
				mMap.zoomBy(1);
				return;
			}
			if (zoomOutRect().contains(x, y)) {
				mMap.zoomBy(-1);
				return;
			}
		}
		Projection p = mMap.getProjection();
		List<Marker> markers = mMap.markers();
		// The marker drawn last is on top, so it is hit first.
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			if (m.isVisible() && markerRect(p, m).contains(x, y)) {
				mMap.onMarkerTapped(m);
				return;
			}
		}
		mMap.onMapTapped(x, y);
	}

	/**
	 * Follows the great circle from a to b, one path step per degree of arc.
	 */
	private static void addGreatCircle(Path path, Projection p, LatLng a, LatLng b) {
		double[] va = toVector(a);
		double[] vb = toVector(b);
		double dot = Math.max(-1, Math.min(1, va[0] * vb[0] + va[1] * vb[1] + va[2] * vb[2]));
		double angle = Math.acos(dot);
		int steps = Math.max(1, (int) Math.ceil(Math.toDegrees(angle)));
		for (int i = 1; i <= steps; i++) {
			LatLng ll = b;
			if (i < steps && angle > 0) {
				double f = (double) i / steps;
				double wa = Math.sin((1 - f) * angle) / Math.sin(angle);
				double wb = Math.sin(f * angle) / Math.sin(angle);
				double x = wa * va[0] + wb * vb[0];
				double y = wa * va[1] + wb * vb[1];
				double z = wa * va[2] + wb * vb[2];
				ll = new LatLng(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x)));
			}
			Point pt = p.toScreenLocation(ll);
			path.lineTo(pt.x, pt.y);
		}
	}

	private static double[] toVector(LatLng ll) {
		double lat = Math.toRadians(ll.latitude);
		double lng = Math.toRadians(ll.longitude);
		return new double[] { Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat) };
	}

	private Rect markerRect(Projection p, Marker m) {
		Point pt = p.toScreenLocation(m.getPosition());
		BitmapDescriptor icon = firstIcon(m);
		int w = icon == null ? mControlSize / 2 : icon.getWidth();
		int h = icon == null ? mControlSize / 2 : icon.getHeight();
		int left = (int) (pt.x - w * m.getAnchorU());
		int top = (int) (pt.y - h * m.getAnchorV());
		return new Rect(left, top, left + w, top + h);
	}

	private Rect zoomInRect() {
		int right = getWidth() - mControlSize / 4;
		int bottom = getHeight() - mControlSize / 4 - mControlSize;
		return new Rect(right - mControlSize, bottom - mControlSize, right, bottom);
	}

	private Rect zoomOutRect() {
		Rect r = zoomInRect();
		r.offset(0, mControlSize);
		return r;
	}

	private static BitmapDescriptor firstIcon(Marker m) {
		List<BitmapDescriptor> icons = m.getIcons();
		return icons.isEmpty() ? null : icons.get(0);
	}

	/**
	 * A textured line is drawn in the colour at the middle of its texture, others in blue.
	 */
	private static int lineColor(Polyline line) {
		BitmapDescriptor t = line.getCustomTexture();
		if (t != null && t.getBitmap() != null) {
			Bitmap b = t.getBitmap();
			int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			if (Color.alpha(c) > 0) {
				return c;
			}
		}
		return 0xff3a8ee6;
	}
}
