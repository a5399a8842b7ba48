/*
 * Provides static helpers that obtain a device position through the AMap location proxy,
 * reverse-geocode it into a text description and load a map image for it. requestGetLocation posts
 * its work to the main-thread handler and registers an XLocationListener. That listener picks
 * which fixes to keep, geocodes any fix that has no "desc" extra, and then posts the result to the
 * caller. The same listener object is also posted as the timeout Runnable. Static fields hold the
 * shared listener, a listener parked while the app is in the background, and the last chosen fix,
 * and all of these request paths read or write them.
 */
package com.garbenor.waiqing;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XLocationManager {
	
	/**
	 * Receives a fix, which is null whenever bSuccess is false.
	 */
	public static interface OnGetLocationListener{
		public void onGetLocationFinished(AMapLocation l,boolean bSuccess);
	}
	
	/**
	 * Receives the loaded map bitmap, or null with bSuccess false if loading failed.
	 */
	public static interface OnGetLocationImageListener{
		public void onGetImageFinished(Bitmap bitmap,boolean bSuccess);
	}
	
	/**
	 * The one shared listener for requests without auto-clear. Later requests reuse it, and it is
	 * set to null by cancelCurrentLocationListener and by the background handler.
	 */
	static XLocationListener mCurrentListener;
	static LocationManagerProxy mAMapLocManager;
	/**
	 * The most recent fix chosen by any listener, including a geocoded platform fix.
	 * getLastKnownLocation returns it before asking the proxy.
	 */
	static AMapLocation mLastLocation;
	
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();
	/**
	 * Holds the listener that was paused on AppBackground so that AppForceground can register it
	 * again.
	 */
	private static XLocationListener mSaveListener;
	static{
		mHttpClient.setTimeout(30000);
	}
	
	/**
	 * Bundle key for the mock flag that XLocationListener writes into a fix's extras.
	 */
	public final static String Extra_MockLocation = "mock_location";
	
	// Pause location updates while the app is in the background and resume them on return
	static {
		EventManager.OnEventListener listener = new EventManager.OnEventListener() {
			
			@Override
			public void onEventRunEnd(Event event) {
				int code = event.getEventCode();
				if (code == EventCode.AppBackground) {
					// This is assigned even when no listener is active, so going to the background
					// with nothing running discards any listener saved earlier.
					mSaveListener = mCurrentListener;
					if (mCurrentListener != null) {
						mAMapLocManager.removeUpdates(mCurrentListener);
						mCurrentListener = null;
					}
				}
				else if (code == EventCode.AppForceground){
					if (mSaveListener != null) {
						mAMapLocManager.setGpsEnable(true);
						// Registers again with the same settings as requestGetLocation: provider
						// "lbs", a 5 s interval and no minimum distance.
						mAMapLocManager.requestLocationData("lbs", 5*1000, 0.0f, mSaveListener);
						mCurrentListener = mSaveListener;
						mSaveListener = null;
					}
				}
			}
		};
		AndroidEventManager.getInstance().addEventListener(EventCode.AppForceground, listener);
		AndroidEventManager.getInstance().addEventListener(EventCode.AppBackground, listener);
		mAMapLocManager = LocationManagerProxy.getInstance(XApplication.getApplication()); 
	}
	
	/**
	 * Uses a default timeout of 30000 ms.
	 */
	public static void requestGetLocation(final OnGetLocationListener listener){
		requestGetLocation(listener, 30000);
	}
	
	public static void requestGetLocation(final OnGetLocationListener listener,final long timeout){
		requestGetLocation(listener, timeout, false);
	}
	
	/**
	 * With bAutoClear, a new listener is created and never stored in mCurrentListener, so the
	 * background pause leaves it alone, and it removes its own updates after the first notice or
	 * when the timeout fires. Without it, the shared listener is reused when one exists, otherwise
	 * one is created and stored.
	 */
	public static void requestGetLocation(final OnGetLocationListener listener,final long timeout,final boolean bAutoClear){
		XApplication.getMainThreadHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (bAutoClear) {
					XLocationListener xlistener = new XLocationListener(listener,true);
					
					if(mAMapLocManager == null){
						mAMapLocManager = LocationManagerProxy.getInstance(XApplication.getApplication());
					}
					mAMapLocManager.setGpsEnable(true);
					mAMapLocManager.requestLocationData("lbs", 5*1000, 0.0f, xlistener);
					// This path posts the timeout even when timeout is 0 or less, unlike the
					// shared path below.
					XApplication.getMainThreadHandler().postDelayed(xlistener, timeout);	
				}
				else {
					XApplication.getLogger().fine("requestGetLocation");
					boolean bCreate = true;
					if (mCurrentListener != null) {
						// The new caller replaces the previous one, which gets no further results
						// from this listener.
						mCurrentListener.mListener = listener;
						
						final AMapLocation location = mCurrentListener.mLocation;
						// A cached fix that already has a description is delivered at once. The
						// posted Runnable checks mCurrentListener again because it may be
						// cancelled before the post runs.
						if (location != null && !TextUtils.isEmpty(XLocationManager.getLocationDesc(location))) {
							XApplication.getMainThreadHandler().post(new Runnable() {
								
								@Override
								public void run() {
									if (mCurrentListener != null) {
										mCurrentListener.notice(location);
									}
								}
							});
						}
						
						// Restarts the timeout by removing any pending run before posting it
						// again. With a timeout of 0 or less, no timeout is scheduled for this
						// request.
						XApplication.getMainThreadHandler().removeCallbacks(mCurrentListener);
						if (timeout > 0) {
							XApplication.getMainThreadHandler().postDelayed(mCurrentListener, timeout);
						}
						bCreate = false;
						XApplication.getLogger().fine("has current listener:"+mCurrentListener);
					}
					if (bCreate) {
						XLocationListener xlistener = new XLocationListener(listener,false);
						
						if(mAMapLocManager == null){
							mAMapLocManager = LocationManagerProxy.getInstance(XApplication.getApplication());
						}
						mAMapLocManager.setGpsEnable(true);
						mAMapLocManager.requestLocationData("lbs", 5*1000, 0.0f, xlistener);
						
						mCurrentListener = xlistener;
						if (timeout > 0) {
							XApplication.getMainThreadHandler().postDelayed(xlistener, timeout);
						}	
						
						XApplication.getLogger().fine("create listener");
					}
				}
			}
		}, 0);
	}
	
	/**
	 * Removes both the pending timeout and the AMap updates before the reference is dropped.
	 */
	public static void cancelCurrentLocationListener(){
		if (mCurrentListener != null) {
			XApplication.getMainThreadHandler().removeCallbacks(mCurrentListener);
			mAMapLocManager.removeUpdates(mCurrentListener);
			mCurrentListener = null;
		}
	}
	
	public static boolean hasCurrentLocationListener(){
		return mCurrentListener != null;
	}
	
	/**
	 * Uses the platform LocationManager with an empty Criteria. Because enabledOnly is false,
	 * getBestProvider may choose a disabled provider. Updates come every 1 s, and the native
	 * listener stops itself after 20 s.
	 */
	protected static void nativeLocate(XLocationListener listener){
		LocationManager lm = (LocationManager)XApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);  
		NativeLocationListener nativeListener = new NativeLocationListener(listener);
		Criteria c = new Criteria();// Criteria类是设置定位的标准信息（系统会根据你的要求，匹配最适合你的定位供应商），一个定位的辅助信息的类 
		String provider = lm.getBestProvider(c, false);
		lm.requestLocationUpdates(provider, 1000, 0, nativeListener);
		XApplication.getMainThreadHandler().postDelayed(nativeListener, 20000);
	}
	
	/**
	 * Returns "" when there are no extras or no "desc" key. Otherwise it removes every ASCII
	 * space, so "A B" becomes "AB".
	 */
	public static String getLocationDesc(AMapLocation l){
		Bundle locBundle = l.getExtras();
		String ret = "";
		if (locBundle != null) {
			ret = locBundle.getString("desc");
			if (ret == null) {
				ret = "";
			}
			
			ret = ret.replaceAll(" ", "");
		}
		return ret;
	}
	
	/**
	 * True only if onLocationChanged tagged the fix while the mock-GPS setting was on.
	 */
	public static boolean isMockLocation(AMapLocation l) {
		Bundle b = l.getExtras();
		if (b != null) {
			return b.getBoolean(Extra_MockLocation,false);
		}
		return false;
	}
	
	public static LatLng toLatLng(AMapLocation l){
		return new LatLng(l.getLatitude(), l.getLongitude());
	}
	
	/**
	 * Reverse-geocodes on the main thread with a 200 search radius in the AMAP coordinate system.
	 * It reports success only when there is a result and an address with a non-null formatted
	 * address.
	 */
	public static void requestGetAddress(final double lat, final double lng,
			final OnGetAddressListener listener) {
		XApplication.getMainThreadHandler().post(new Runnable() {

			@Override
			public void run() {
				GeocodeSearch search = new GeocodeSearch(XApplication.getApplication());
				search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					
					@Override
					public void onRegeocodeSearched(RegeocodeResult result, int arg1) {
						// A null result is reported as a failure, like a missing address.
						if (result != null) {
							RegeocodeAddress ra = result.getRegeocodeAddress();
							if (ra != null) {
								if (ra.getFormatAddress() != null) {
									if (listener != null) {
										listener.onGetAddressFinished(ra, true);
									}
								} else {
									listener.onGetAddressFinished(null, false);
								}
							} else {
								listener.onGetAddressFinished(null, false);
							}

						} else {
							listener.onGetAddressFinished(null, false);
						}
					}
					
					@Override
					public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
					}
				});
				LatLonPoint llp = new LatLonPoint(lat, lng);
				RegeocodeQuery query = new RegeocodeQuery(llp, 200, GeocodeSearch.AMAP);
				search.getFromLocationAsyn(query);
			}
		});
	}
	
	/**
	 * A mutable holder that lets the anonymous callback hand the address to the waiting thread.
	 */
	private static class Wrapper {
		public RegeocodeAddress mAddress;
	}
	/**
	 * Blocks for up to 30 s and returns null on failure, timeout or interrupt. The search is
	 * posted to the main thread, so the caller must be on another thread or the post cannot run
	 * while it waits.
	 */
	public static RegeocodeAddress requestGetAddressSync(double lat,double lng){
		final Wrapper w = new Wrapper();
		requestGetAddress(lat, lng, new OnGetAddressListener() {
			
			@Override
			public void onGetAddressFinished(RegeocodeAddress address, boolean bSuccess) {
				// On failure the address stays null, but the waiter is still notified so it
				// returns early.
				if (bSuccess) {
					w.mAddress = address;
				}
				synchronized (w) {
					w.notify();
				}
			}
		});
		synchronized (w) {
			try {
				w.wait(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return w.mAddress;
	}
	
	/**
	 * Acts both as the AMap callback and as the timeout Runnable. mLocation is the best non-mock
	 * fix kept so far, mTime is the elapsedRealtime when a fix was last chosen, and mIsAutoClear
	 * decides whether updates stop after the first result.
	 */
	static class XLocationListener implements AMapLocationListener,Runnable
									{

		OnGetLocationListener mListener;
		AMapLocation mLocation;
		private long mTime;
		private boolean mIsAutoClear;
		
		public XLocationListener(OnGetLocationListener listener,boolean isAutoClear){
			mListener = listener;
			mIsAutoClear = isAutoClear;
		}

		/**
		 * Only the AMapLocation overload does any work; the platform callbacks are left empty.
		 */
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		/**
		 * A fix with error code 0 is chosen if it is the first one, if its provider is "gps", if
		 * more than 30 s have passed since the last choice, or if its accuracy radius is smaller.
		 * For example, a fix chosen at 10 s with accuracy 50 and a network fix at 25 s with
		 * accuracy 80 means the new fix is rejected; the same fix arriving at 45 s is accepted
		 * because of its age.
		 */
		@Override
		public void onLocationChanged(AMapLocation location) {
			if (location != null && location.getAMapException().getErrorCode() == 0) {
				boolean bMock = false;
				// When the mock-GPS setting is on, every fix is tagged through its extras, and any
				// existing Bundle is reused.
				if (SystemUtils.isMockGPSSettingOpen(XApplication.getApplication())) {
					Bundle b = location.getExtras();
					if (b == null) {
						Bundle extras = new Bundle();
						extras.putBoolean(Extra_MockLocation, true);
						location.setExtras(extras);
					}
					else {
						b.putBoolean(Extra_MockLocation, true);
					}
					bMock = true;
				}
				AMapLocation choose = null;
				if (location != null) {
					XApplication.getLogger().fine("location:"+location);
					if (mLocation == null) {
						choose = location;
						mTime = SystemClock.elapsedRealtime();
					}
					else if ("gps".equals(location.getProvider())) {
						choose = location;
						mTime = SystemClock.elapsedRealtime();
						XApplication.getLogger().fine("GPS:"+location);
					}
					else {
						long time = SystemClock.elapsedRealtime();
						if (time - mTime > 30000) {
							choose = location;
							mTime = time;
							XApplication.getLogger().fine("time > 30s:"+location);
						}
						else if (location.getAccuracy() < mLocation.getAccuracy()) {
							choose = location;
							mTime = time;
							XApplication.getLogger().fine("accuracy:"+location.getAccuracy()+" "+location);
						}
					}
					
					if (choose != null){
						mLastLocation = location;
						XApplication.getLogger().fine("choose:"+location);
						// Mock fixes are still delivered and still stored in mLastLocation, but
						// they never become mLocation. The comparison baseline and run()'s check
						// for a real fix therefore ignore them.
						if (!bMock) {
							mLocation = choose;
						}
						final AMapLocation l = choose;
						String text = getLocationDesc(choose);
						// A fix without a description is geocoded first. notice runs even if
						// geocoding fails, and then the fix goes out without a description.
						if (TextUtils.isEmpty(text)) {
							requestGetAddress(choose.getLatitude(), choose.getLongitude(), new OnGetAddressListener() {
								
								@Override
								public void onGetAddressFinished(final RegeocodeAddress address,
										boolean bSuccess) {
									if (bSuccess) {
										addLocationDesc(l, address.getFormatAddress());
									}
									notice(l);
								}
							});
						}
						else {
							notice(location);
						}
					}
					
				}
			}
		}

		/**
		 * In auto-clear mode the first result cancels both the timeout and the updates. Any
		 * description gets the "nearby" suffix from handleLocationDesc. The callback is posted and
		 * checks mListener again, because run() may have set it to null in the meantime.
		 */
		protected void notice(final AMapLocation location) {
			if (mIsAutoClear) {
				XApplication.getMainThreadHandler().removeCallbacks(this);
				mAMapLocManager.removeUpdates(this);
			}
			String desc = getLocationDesc(location);
			if (!TextUtils.isEmpty(desc)) {
				addLocationDesc(location, handleLocationDesc(desc));
			}
			XApplication.getLogger().fine("notice:"+location+" callback:"+mListener);
			if (mListener != null) {
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onGetLocationFinished(location,location != null);
						}
					}
				});
			}
		}

		
		/**
		 * This is the timeout. If no real fix is held, it reports mLastLocation when that has a
		 * description, otherwise it reports failure. It then drops the caller, and later fixes
		 * only update mLocation so a future request can reuse it.
		 */
		@Override
		public void run() {
			if (mLocation == null) {
				if (mLastLocation != null && !TextUtils.isEmpty(getLocationDesc(mLastLocation))) {
					mListener.onGetLocationFinished(mLastLocation, true);
				}
				else {
					mListener.onGetLocationFinished(null, false);
				}
			}
			mListener = null;
			if (mIsAutoClear) {
				mAMapLocManager.removeUpdates(this);
			}
		}
	};
	
	/**
	 * Geocodes only the first platform fix and wraps it as an AMapLocation with a "desc" extra.
	 * run() fires at 20 s, stops updates and reports if the address is ready; otherwise it sets a
	 * flag so the geocode callback reports when it arrives.
	 */
	static class NativeLocationListener implements LocationListener,Runnable{
		
		AMapLocation mLocation;
		OnGetLocationListener mListener;
		private XLocationListener mAMapListener;
		private boolean mIsGettingAddress;
		boolean mNeedNotifyAfterGetAddress;
		
		public NativeLocationListener(XLocationListener listener){
			mAMapListener = listener;
			// The caller is captured here, so later changes to the AMap listener's mListener are
			// not seen.
			mListener = mAMapListener.mListener;
		}
		
		@Override
		public void run() {
			LocationManager lm = (LocationManager)XApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(this);
			if (mLocation != null) {
				notifyListener();
			}
			else if (mIsGettingAddress) {
				mNeedNotifyAfterGetAddress = true;
			}
		}
		
		@Override
		public void onLocationChanged(final Location location) {
			// The flag stays set even if geocoding fails, so no later fix is geocoded.
			if (!mIsGettingAddress) {
				mIsGettingAddress = true;
				XLocationManager.requestGetAddress(location.getLatitude(), location.getLongitude(),new OnGetAddressListener() {
					
					@Override
					public void onGetAddressFinished(RegeocodeAddress address,
							boolean bSuccess) {
						if (bSuccess) {
							mLocation = new AMapLocation(location);
							Bundle b = new Bundle();
							b.putString("desc", address.getFormatAddress());
							mLocation.setExtras(b);
							mLastLocation = mLocation;
							// Before the 20 s timer fires the flag is false, so the result just
							// waits for run().
							if (mNeedNotifyAfterGetAddress) {
								notifyListener();
							}
						}
					}
				});
			}
		}

		protected void notifyListener() {
			// Nothing is reported once the AMap listener already holds a real fix.
			if (mAMapListener.mLocation == null && mLocation != null && mListener != null) {
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						mListener.onGetLocationFinished(mLocation, true);		
					}
				});
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

	}
	
	/**
	 * Joins country, admin area, locality and feature name with no separators. A null part appears
	 * as the text "null".
	 */
	public static String getAddressDesc(Address address){
		return new StringBuilder(String.valueOf(address.getCountryName())).append(address.getAdminArea())
				.append(address.getLocality())
				.append(address.getFeatureName())
				.toString();
	}
	
	/**
	 * address is null whenever bSuccess is false.
	 */
	public static interface OnGetAddressListener{
		public void onGetAddressFinished(RegeocodeAddress address, boolean bSuccess);
	}
	
	/**
	 * Fields are filled from the JSON object by JsonParseUtils. types is a String, so the checks
	 * below are substring matches.
	 */
	public static class AddInfo{
		String long_name,types;
		
		public AddInfo(JSONObject jo){
			JsonParseUtils.parse(jo, this);
		}
	}
	
	/**
	 * Reads the "address_components" array, and getJSONArray throws JSONException if it is
	 * missing. For each element the first matching type in the if-chain wins, and a later element
	 * of the same type overwrites an earlier one.
	 */
	public static class AddressComponents{
		List<AddInfo> infos = new ArrayList<XLocationManager.AddInfo>();
		String country = "",
				administrative_area_level_1 = "",
				locality = "",
				sublocality = "",
				route = "",
				street_number = "";
		public AddressComponents(JSONObject jo) throws JSONException{
			JSONArray ja = jo.getJSONArray("address_components");
			for (int i = 0,count = ja.length();i < count;i++) {
				AddInfo ai = new AddInfo(ja.getJSONObject(i));
				infos.add(ai);
				if (ai.types.contains("country")) {
					country = ai.long_name;
				}
				else if (ai.types.contains("locality")) {
					locality = ai.long_name;
					// Appends 市 only when it is not already there, so 深圳 becomes 深圳市.
					if (locality != null && !locality.contains("市")) {
						locality += "市";
					}
				}
				else if (ai.types.contains("administrative_area_level_1")) {
					administrative_area_level_1 = ai.long_name;
				}
				else if (ai.types.contains("sublocality")) {
					sublocality = ai.long_name;
				}
				else if (ai.types.contains("route")) {
					route = ai.long_name;
				}
				else if (ai.types.contains("street_number")) {
					street_number = ai.long_name;
				}
			}
		}
	}
	
	/**
	 * Falls back to the proxy's last "lbs" fix, which may be null.
	 */
	public static AMapLocation getLastKnownLocation(){
		if (mLastLocation != null) {
			return mLastLocation;
		}
		return mAMapLocManager.getLastKnownLocation("lbs");
	}
	
	public static void requestGetImage(Location l,int wpx,int hpx,OnGetLocationImageListener listener){
		requestGetImage(l.getLatitude(), l.getLongitude(), wpx, hpx, listener);
	}
	
	public static void requestGetImage(double lat,double lng,int wpx,int hpx,OnGetLocationImageListener listener){
		// Uses a default zoom of 12.
		requestGetImage(lat, lng, wpx, hpx, 12, listener);
	}
	
	/**
	 * Loads the image with a memory cache only, no disc cache, and RGB_565 to save memory.
	 * Cancellation reports nothing to the listener.
	 */
	public static void requestGetImage(double lat,double lng,int wpx,int hpx,int zoom,final OnGetLocationImageListener listener){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.cacheInMemory(true)
						.cacheOnDisc(false)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
		// The arguments must follow the placeholder order of URL_GetLocationImage: lat, lng, zoom,
		// width, height, lat, lng.
		String url = String.format(Locale.getDefault(), XApplication.URL_GetLocationImage, 
				               lat,
				               lng,
				               zoom,
				               wpx,
				               hpx,
				               lat,
				               lng);
		XApplication.getImageLoader().loadImage(url, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				if (listener != null) {
					listener.onGetImageFinished(null, false);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (listener != null) {
					listener.onGetImageFinished(loadedImage, true);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	/**
	 * Appends R.string.nearby unless desc already contains an entry of R.array.location_nearbys.
	 * Null or empty input is returned unchanged.
	 */
	public static String handleLocationDesc(String desc){
		if (!TextUtils.isEmpty(desc)) {
			String[] nearbys = XApplication.getApplication().getResources().getStringArray(R.array.location_nearbys);
			boolean bContain = false;
			for (String n : nearbys) {
				if (desc.contains(n)) {
					bContain = true;
					break;
				}
			}
			if (!bContain) {
				desc += XApplication.getApplication().getString(R.string.nearby);
			}
		}
		
		return desc;
	}
	
	/**
	 * Writes into the existing extras when there are any, so other keys such as the mock flag are
	 * kept.
	 */
	public static void addLocationDesc(AMapLocation l,String desc){
		Bundle b = l.getExtras();
		if (b == null) {
			b = new Bundle();
			b.putString("desc", desc);
			l.setExtras(b);
		}
		else {
			b.putString("desc", desc);
		}
	}
}
