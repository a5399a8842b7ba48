/*
 * Acts as a map overlay renderer that draws each stored vertex buffer as a thick red line strip
 * with blending, and listens for map clicks. For each polyline, a click sorts the polyline's
 * points by distance to the clicked spot, takes the two nearest, and projects the click onto the
 * straight line through them. Drawing reads only `mVertexBuffers`, which `clear` empties.
 */
package com.garbenor.waiqing.ui.locus;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.garbenor.waiqing.utils.WUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LocusCustomRenderer implements CustomRenderer,AMap.OnMapClickListener{

	/**
	 * Each buffer holds x,y float pairs, one pair per vertex.
	 */
	private List<FloatBuffer> mVertexBuffers = new ArrayList<FloatBuffer>();
	private List<Polyline> mPolyLines = new ArrayList<Polyline>();
	private AMap mMap;
	public LocusCustomRenderer(AMap map) {
		mMap = map;
		mMap.setOnMapClickListener(this);
	}
	
	public void addLines(List<LatLng> list){
		// The result is dropped, so mVertexBuffers gets nothing from this call.
		calMapFPoint(list);
	}
	
	public void clear(){
		mVertexBuffers.clear();
	}
	
	@Override
	public void OnMapReferencechanged() {
	}

	private FloatBuffer calMapFPoint(List<LatLng> lls){
		return null;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}
	
	@Override
	public void onMapClick(final LatLng latLng) {
		for(Polyline p : mPolyLines){
			final List<LatLng> temps = p.getPoints();
			// The sort runs on the list returned by `getPoints`, in place.
			Collections.sort(temps, new Comparator<LatLng>() {

				@Override
				public int compare(LatLng lhs, LatLng rhs) {
					// The distance difference is cast to int, so points whose distances differ by
					// less than one unit compare as equal.
					return (int)(WUtils.calculateLocationDistance(lhs.latitude, lhs.longitude, latLng.latitude, latLng.longitude) - WUtils.calculateLocationDistance(rhs.latitude, rhs.longitude, latLng.latitude, latLng.longitude));
				}
			});
			// At least two points are needed here; a polyline with fewer would throw on these
			// lookups.
			LatLng p1 = temps.get(0);
			LatLng p2 = temps.get(1);
			
			// project the clicked point onto the line y = kx + b through the two nearest points
			double b = (p1.longitude*p2.latitude - p1.latitude*p2.longitude)/p2.latitude -  p1.latitude; 
			double k = (p1.longitude - b)/p1.latitude;
			double b1 =latLng.longitude + latLng.latitude/k;
			double x = (b1-b)/(1/k + k);
			double y = k*x + b;
			double distance = WUtils.calculateLocationDistance(latLng.latitude, latLng.longitude, x, y);
			float xx = mMap.getCameraPosition().zoom;
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Push and pop the matrix around the drawing so the map's own GL transform is left as it
		// was.
		gl.glPushMatrix();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		// 0xffff0000 is opaque red, so A=1, R=1, G=0, B=0 after dividing each channel by 255.
		float colorA = (float)Color.alpha(0xffff0000) / 255;
		float colorR = (float)Color.red(0xffff0000) / 255;
		float colorG = (float)Color.green(0xffff0000) / 255;
		float colorB = (float)Color.blue(0xffff0000) / 255;
		
		gl.glEnable(GL10.GL_LINE_STRIP);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		
		for (FloatBuffer buff : mVertexBuffers) {
			// Two floats per vertex with a stride of 0, meaning the pairs are tightly packed.
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0,buff);
			gl.glColor4f(colorR, colorG, colorB,colorA);
			gl.glLineWidth(20);
			// The vertex count is half the float count; a capacity of 8 floats draws 4 vertices.
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0,buff.capacity() / 2);
		}
		
		gl.glDisable(GL10.GL_LINE_SMOOTH);
		gl.glDisable(GL10.GL_LINE_STRIP);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
		gl.glFlush();
	}
	
	public static FloatBuffer getFloatBuffByArray(float[] temp){
		// A direct buffer of 4 bytes per float in native byte order is the form GL vertex pointers
		// read.
		ByteBuffer vbb = ByteBuffer.allocateDirect(temp.length * 4);
		vbb.order(ByteOrder.nativeOrder());// 设置字节顺序
		FloatBuffer mVerBuffer = vbb.asFloatBuffer();// 转换为Float型缓冲
		mVerBuffer.put(temp);// 向缓冲区中放入顶点坐标数据
		mVerBuffer.position(0);
		return mVerBuffer;
	}

}
