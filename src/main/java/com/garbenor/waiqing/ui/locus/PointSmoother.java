/*
 * Smooths a track by fitting a cubic Bézier curve between each pair of neighbouring points and
 * sampling it, with latitude and longitude treated as plain x and y.
 */
package com.garbenor.waiqing.ui.locus;

import com.amap.api.maps.model.LatLng;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PointSmoother {
	
	private static final float Alpha = 0.5f;
	private static double powf(double x,double y){
		return Math.pow(x, y);
	}
	private static PointD ccpSub(PointD p1,PointD p2){
		return new PointD(p1.x - p2.x,p1.y - p2.y);
	}
	private static double ccpLength(PointD p){
		return Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.y, 2));
	}
	private static PointD ccpMult(PointD p,double s){
		return new PointD(p.x * s,p.y * s);
	}
	private static PointD ccpAdd(PointD p1,PointD p2){
		return new PointD(p1.x+p2.x,p1.y+p2.y);
	}
	
	/**
	 * Lists of fewer than four points come back unchanged; otherwise each of the size-1 segments
	 * yields 21 samples (t = 0, 0.05 … 1), e.g. 4 points give 63, and shared segment ends appear
	 * twice.
	 */
	public static List<LatLng> smooth(List<LatLng> points){
		if(points.size() >= 4){
			List<PointD> pds = new ArrayList<PointD>();
			for(LatLng ll : points){
				pds.add(new PointD(ll.latitude, ll.longitude));
			}
			List<PointD> opPoints = pds;
			List<PointD> temps = new ArrayList<PointD>();
			int size = opPoints.size();
			for(int index = 0,endIndex = size - 1;index < endIndex;index++){
				PointD p0;
				// The neighbours wrap around the list: the first segment borrows the last point as
				// p0, and the final segment takes p3 from index 0.
				if(index -1 < 0)
					p0 = opPoints.get(size -1);
				else
					p0 = opPoints.get(index - 1);
				PointD p1 = opPoints.get(index);
				PointD p2 = opPoints.get((index+1)%size);
				PointD p3 = opPoints.get((index+2)%size);
				
				double d1 = ccpLength(ccpSub(p1, p0));
				double d2 = ccpLength(ccpSub(p2, p1));
				double d3 = ccpLength(ccpSub(p3, p2));
				
				// Control points come from the square roots of the three neighbouring segment
				// lengths; a zero temp, as when two points coincide, leaves the sum unscaled
				// instead of dividing by zero.
				double temp = 3.0 * powf(d1, 0.5) * (powf(d1, 0.5) + powf(d2, 0.5));
				PointD b1 = ccpMult(p2, powf(d1, 1.0));
				b1 = ccpSub(b1, ccpMult(p0, powf(d2, 1.0)));
				b1 = ccpAdd(b1, ccpMult(p1, (2.0*powf(d1, 1.0) + 3.0*powf(d1, 0.5)*powf(d2, 0.5) + powf(d2, 1.0))));
				b1 = ccpMult(b1, temp==0?1.0:1.0/temp);
	            // A control point with any coordinate exactly 0 is replaced by its own segment
	            // endpoint (p1 for b1, p2 for b2).
	            if (b1.x == 0 || b1.y == 0) {
	            	b1.x = p1.x;
	            	b1.y = p1.y;
	            }
	            
				temp = 3.0 * powf(d3, 0.5) * (powf(d3, 0.5) + powf(d2, 0.5));   
				PointD b2 = ccpMult(p1, powf(d3, 1.0));
				b2 = ccpSub(b2, (ccpMult(p3, powf(d2, 1.0))));
				b2 = ccpAdd(b2, (ccpMult(p2, (2.0*powf(d3, 1.0) + 3.0*powf(d3, 0.5)*powf(d2, 0.5)  + powf(d2, 1.0)))));
				b2 = ccpMult(b2, temp==0?1.0:1.0/temp);
				if (b2.x == 0|| b2.y == 0) {
					b2.x = p2.x;
					b2.y = p2.y;
				}
				
				PointD l0 = p1;
				PointD l3 = p2;
				PointD l1 = b1;
				PointD l2 = b2;
				
				// t is advanced through BigDecimal so the twenty steps add up without float drift
				// and the last sample lands on t = 1 exactly.
				BigDecimal tBig = new BigDecimal(0);
				BigDecimal del = new BigDecimal(0.05f);
				
				float t = 0;
	            while (t <=1.0f) {
					double xt = (Math.pow((1-t), 3)) * l0.x + 3*t*Math.pow((1-t), 2)*l1.x + (3*Math.pow(t, 2)*(1-t)) * l2.x + (Math.pow(t, 3)) * l3.x; //三次公式  
	                double yt = (Math.pow((1-t), 3)) * l0.y + 3*t*Math.pow((1-t), 2)*l1.y + (3*Math.pow(t, 2)*(1-t)) * l2.y + (Math.pow(t, 3)) * l3.y; 
					temps.add(new PointD(xt, yt));
					tBig = tBig.add(del);
					t = tBig.floatValue();
				}
			}
			List<LatLng> fixes = new ArrayList<LatLng>();
			for(PointD pd : temps){
				fixes.add(new LatLng(pd.x, pd.y));
			}
			return fixes;
		}
		return points;
	}
	
	protected static List<PointD> optimumPoints(List<PointD> points){
		List<PointD> temps = new ArrayList<PointD>();
		for(int index = 0,length = points.size();index < length;index++){
			PointD ll = points.get(index);
			if(temps.size() > 0){
				PointD prevPoint = temps.get(temps.size() - 1);
				// One extra point per full 1800 units of distance to the previous kept point; e.g.
				// a distance of 4000 gives secCount 2 and points at fractions 0, 1/3 and 2/3
				// before ll, the first being a copy of the previous point.
				int secCount = (int) (WUtils.calculateLocationDistance(ll.x, ll.y, prevPoint.x, prevPoint.y) / 1800.0f);
				if(secCount > 0){
					for(int i=0;i <= secCount;i++){
						PointD l = new PointD(prevPoint.x + (i*(ll.x-prevPoint.x))/(secCount+1),
								prevPoint.y + (i*(ll.y-prevPoint.y))/(secCount+1));
						temps.add(l);
					}
				}
			}
			temps.add(ll);
		}
		return temps;
	}
	
	public static class PointD{
		public double x;
		public double y;
		public PointD(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}
