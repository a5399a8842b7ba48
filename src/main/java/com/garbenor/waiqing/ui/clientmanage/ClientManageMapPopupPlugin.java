/*
 * Floats a popup with a client's company and location above a map marker and keeps it there while
 * the camera moves. The static show forwards to each ClientManageMapPopupPlugin registered on the
 * activity. The instance show inflates the popup once, reuses it afterwards, measures it and
 * positions it, and onMapCameraChange moves it back over mCurrentMarker. hide clears that marker
 * so later camera moves leave the hidden view alone. The tvGo button requests a route from the
 * user's location to the client held in the view's tag.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class ClientManageMapPopupPlugin extends ActivityPlugin<BaseMapActivity> 
	implements BaseMapActivity.OnMapCameraChangePlugin, View.OnClickListener{

	@SuppressWarnings("unchecked")
	public static void show(BaseActivity ba,ClientManage c,Marker m){
		List<ClientManageMapPopupPlugin> pluginList = ba.getPlugins(ClientManageMapPopupPlugin.class);
		for(ClientManageMapPopupPlugin p : pluginList){
			p.show(c, m);
		}
	}
	
	
	/**
	 * Created on the first show and kept afterwards; later calls only make it visible again and
	 * refill its text.
	 */
	private View mCurrentSelectView;
	private Marker mCurrentMarker;
	
	
	public View show(ClientManage c,Marker m){
		if(mCurrentSelectView == null){
			mCurrentSelectView = SystemUtils.inflate(mActivity, R.layout.clientmanage_map_client_select_popup);
			mCurrentSelectView.findViewById(R.id.tvGo).setOnClickListener(this);
			ViewGroup parent = (ViewGroup) mActivity.findViewById(R.id.viewContent);
			// Without a viewContent container, a full-size FrameLayout is added over the content,
			// with margins equal to the map's inset from the content area; for example, content
			// top 100 and map top 250 give a topMargin of 150.
			if(parent == null){
				// 没有容器时，在地图区域上方盖一层
				Rect r = new Rect();
				mActivity.getMapView().getGlobalVisibleRect(r);
				Rect rDector = new Rect();
				View viewContent = mActivity.getWindow().findViewById(android.R.id.content);
				viewContent.getGlobalVisibleRect(rDector);
				
				parent = new FrameLayout(mActivity);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lp.topMargin = r.top - rDector.top;
				lp.bottomMargin = rDector.bottom - r.bottom;
				mActivity.addContentView(parent, lp);
			}
			parent.addView(mCurrentSelectView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}else{
			mCurrentSelectView.setVisibility(View.VISIBLE);
		}
		
		TextView tvName = (TextView)mCurrentSelectView.findViewById(R.id.tvName);
		TextView tvInfo = (TextView)mCurrentSelectView.findViewById(R.id.tvLocation);
		tvName.setText(c.company);
		tvInfo.setText(c.location);
		
		mCurrentSelectView.setTag(c);
		
		// The view may not be laid out yet, so it is measured here. It is measured first with no
		// limits to get its natural size, and re-measured at exactly the screen width when wider,
		// so the text wraps and the height grows.
		mCurrentSelectView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		if(mCurrentSelectView.getMeasuredWidth() > WQApplication.getScreenWidth()){
			mCurrentSelectView.measure(View.MeasureSpec.makeMeasureSpec(WQApplication.getScreenWidth(), View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		
		// Remembered so onMapCameraChange can keep the popup over this marker.
		mCurrentMarker = m;
		updateCurrentSelectViewPos(m);
		
		return mCurrentSelectView;
	}
	
	public void hide(){
		mCurrentMarker = null;
		if(mCurrentSelectView != null){
			mCurrentSelectView.setVisibility(View.GONE);
		}
	}
	
	public void updateCurrentSelectViewPos(Marker m){
		// Does nothing when there is no marker or when the popup has not been created or is not
		// visible, which is the state hide leaves.
		if(m != null && mCurrentSelectView != null && mCurrentSelectView.getVisibility() == View.VISIBLE){
			BitmapDescriptor bd = WUtils.getFirstItem(m.getIcons());
			Point p = mActivity.getMap().getProjection().toScreenLocation(m.getPosition());
			// Centres the popup over the marker point, so x 540 with width 300 gives 390.
			// Vertically it sits above the icon: y minus the first icon's height, or 37dp when the
			// marker has no icon, minus the popup height.
			ViewHelper.setTranslationX(mCurrentSelectView, p.x - mCurrentSelectView.getMeasuredWidth() / 2);
			ViewHelper.setTranslationY(mCurrentSelectView, p.y - (bd == null ? SystemUtils.dipToPixel(mActivity, 37) : bd.getHeight()) - mCurrentSelectView.getMeasuredHeight());
		}
	}

	@Override
	public void onMapCameraChange(CameraPosition position) {
		updateCurrentSelectViewPos(mCurrentMarker);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvGo && mCurrentSelectView != null){
			// The tag was set to the shown client in show, so the route goes to the client whose
			// popup is currently displayed.
			ClientManage c = (ClientManage)mCurrentSelectView.getTag();
			if(c != null){
				WUtils.requestRoutePlanning(mActivity, mActivity.getMyLocation(), new LatLng(c.lat, c.lng), c.location);
			}
		}
	}
	
	
}
