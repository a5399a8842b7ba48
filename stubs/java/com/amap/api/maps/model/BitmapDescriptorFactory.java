// Stand-in for the AMap SDK (com.amap.api.maps.model.BitmapDescriptorFactory), which Maven Central
// does not serve. Turns a drawable resource, a view or a bitmap into a marker icon.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDescriptor(bitmap);
	}

	/**
	 * The SDK reads the resource through the application context it was started with.
	 */
	public static BitmapDescriptor fromResource(int resId) {
		Context context = getApplicationContext();
		Drawable d = context.getResources().getDrawable(resId);
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return new BitmapDescriptor(((BitmapDrawable) d).getBitmap());
		}
		return new BitmapDescriptor(drawableToBitmap(d));
	}

	/**
	 * Measures the view at its wanted size, lays it out and draws it into a bitmap.
	 */
	public static BitmapDescriptor fromView(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int w = Math.max(1, view.getMeasuredWidth());
		int h = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return new BitmapDescriptor(bmp);
	}

	private static Bitmap drawableToBitmap(Drawable d) {
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bmp));
		return bmp;
	}

	private static Context getApplicationContext() {
		try {
			Class<?> c = Class.forName("android.app.ActivityThread");
			return (Context) c.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application context", e);
		}
	}
}
