/*
 * HTTP runner that posts a location record from the event's LocateService.LocationInfo to
 * /locus/timeupload, together with device state: switches, power, phone model, auto-start support,
 * install location and which packages from a fixed watch list are installed. doPost errors
 * propagate out of onEventRun, so the event is marked successful only after the post returns.
 * getInstallSecuritySoftwares applies the same watch-list match but returns PackageInfo objects.
 */
package com.garbenor.waiqing.locate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadLocationRunner extends XHttpRunner{
	
	/**
	 * Built lazily on first use and then shared; both matching routines read it.
	 */
	private static List<String> packages = null;
	private static List<String> getSecuritySoftwares(){
		if(packages == null){
			packages = new ArrayList<String>();
			packages.add("com.lbe.security");
			packages.add("com.qihoo360.mobilesafe");
			packages.add("com.cleanmaster.mguard_cn");
			packages.add("com.tencent.qqpimsecure");
			packages.add("com.huawei.systemmanager");
			packages.add("com.ijinshan.mguard");
		}
		return packages;
	}
	
	public static List<PackageInfo>  getInstallSecuritySoftwares(){
		PackageManager pm = XApplication.getApplication().getPackageManager();
		List<PackageInfo> pis = pm.getInstalledPackages(0);
		List<String> checkPackages = getSecuritySoftwares();
		List<PackageInfo> installed = new ArrayList<PackageInfo>();
		if(pis != null){
			for(PackageInfo pi:pis){
				// Matching is by exact package name; flags 0 request no extra package details.
				if(checkPackages.contains(pi.packageName)){
					installed.add(pi);
				}
			}
		}
		return installed;
	}
	
	
    @Override
    public void onEventRun(Event event) throws Exception {
    	LocateService.LocationInfo li = event.findParam(LocateService.LocationInfo.class);
        RequestParams params = new RequestParams();
        params.add("lng", String.valueOf(li.lng));
        params.add("lat", String.valueOf(li.lat));
        params.add("location", li.location);
        params.add("location_type", li.locationType);
        params.add("uptime", li.getId());
        params.add("acc", String.valueOf(li.accuracy));
        params.add("bear", String.valueOf(li.bear));
        // loc_time is in milliseconds and is sent as whole seconds: 1,234,567 becomes "1234".
        params.add("loc_time", String.valueOf(li.loc_time/1000));
        params.add("speed", String.valueOf(li.speed));
        params.add("altitude", String.valueOf(li.altitude));
        // Booleans are sent as "1" or "0".
        params.add("wifi_open", li.wifi_open?"1":"0");
        params.add("wifi_connect", li.wifi_connect?"1":"0");
        params.add("gps_open", li.gps_open?"1":"0");
        params.add("data_open", li.data_open?"1":"0");
        params.add("power", String.valueOf(li.power));
        params.add("phonemodel", SystemUtils.getPhoneModel());
        params.add("is_self_start", (WUtils.canAutoStartCheckComponent()?"1":"0"));
        params.add("miui_self_start", (WUtils.canAutoStartCheckXiaoMi()?"1":"0"));	// 是否支持MIUI自启动， 1支持， 0不支持
        
        
        StringBuffer sb = new StringBuffer();
        PackageManager pm = XApplication.getApplication().getPackageManager();
		List<PackageInfo> pis = pm.getInstalledPackages(0);
		// A copy of the cached list is searched rather than the shared list itself.
		List<String> checkPackages = new ArrayList<String>(getSecuritySoftwares());
		if(pis != null){
			for(PackageInfo pi:pis){
				if(checkPackages.contains(pi.packageName)){
					sb.append(pi.packageName).append(",");
				} 
			}
		} 
		// When WUtils.isXiaoMi() is true, a fixed marker joins the list.
		if(WUtils.isXiaoMi()){
			sb.append("MIUI").append(",");
		}
		// Each entry ends with a comma, so the last one is cut: "a,b," becomes "a,b"; with no
		// match and no marker the parameter is left out.
		if(sb.length() > 0){
			params.add("install_packet", sb.substring(0, sb.length()-1)); 
		}
        
		params.add("install_path", WUtils.isAppInstallInSDCard()?"1":"0"); // 是否安装在SD卡
        
        doPost(event, "/locus/timeupload", params);
        event.setSuccess(true);
    }

}
