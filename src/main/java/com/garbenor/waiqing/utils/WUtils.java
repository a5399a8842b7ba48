package com.garbenor.waiqing.utils;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpException;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.XDialog;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.activity.FunctionGroupActivity;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.im.IMNotice;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.ChooseUserFilter;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.TabButtonActivityPluginListener;
import com.garbenor.waiqing.ui.offline.OfflineActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the app: server settings, values sent to and read from the server, time and location
 * computations, and small view and dialog helpers.
 */
public class WUtils {
	
	private static final String TAG = "WUtils";
	
	/**
	 * System property, then preference key, that replace the server prefix chosen by server type
	 * (e.g. "http://10.0.2.2:8080/xz"), so a run can be pointed at another backend.
	 */
	private static final String KEY_ServerPrefix = "server_prefix";
	public static final String PROPERTY_ServerPrefix = "waiqing.server_prefix";
	
	/** errorid the server sends when the requested record has been deleted */
	private static final int ErrorId_Deleted = 40004;
	
	private static final long DAY_SECONDS = 24 * 3600;
	private static final long WEEK_MILLIS = 7 * DAY_SECONDS * 1000;
	private static final double EARTH_RADIUS = 6378137.0;
	
	// ---------------------------------------------------------------- resources and logs
	
	public static String getString(int resId){
		return XApplication.getApplication().getString(resId);
	}
	
	public static int getColor(int resId){
		return XApplication.getApplication().getResources().getColor(resId);
	}
	
	/**
	 * True for a debuggable build.
	 */
	public static boolean isDebug(){
		try {
			ApplicationInfo ai = XApplication.getApplication().getApplicationInfo();
			return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void logd(String tag,String msg){
		if(isDebug()){
			Log.d(tag, String.valueOf(msg));
		}
	}
	
	public static void loge(String tag,String msg){
		Log.e(tag, String.valueOf(msg));
	}
	
	// ---------------------------------------------------------------- server
	
	/**
	 * 0 formal server, 1 test server, 2 upgrade server; switched in debug builds on the login
	 * screen.
	 */
	public static int getServerType(){
		try {
			return SharedPreferenceDefine.getIntValue("servertype", 0);
		} catch (Exception e) {
			// no application yet
			return 0;
		}
	}
	
	/**
	 * The server list address; posting "com_name" to it returns the company's ServerInfo.
	 */
	public static String getServerURL(){
		return getServerPrefix() + URLUtils.GetServer;
	}
	
	public static String getUpdateURL(){
		return getServerPrefix() + URLUtils.SettingCheckUpdate;
	}
	
	/**
	 * The prefix given by the system property or the preference KEY_ServerPrefix, otherwise the
	 * one of the current server type.
	 */
	public static String getServerPrefix(){
		String prefix = System.getProperty(PROPERTY_ServerPrefix);
		if(TextUtils.isEmpty(prefix)){
			try {
				prefix = SharedPreferenceDefine.getStringValue(KEY_ServerPrefix, null);
			} catch (Exception e) {
				prefix = null;
			}
		}
		if(TextUtils.isEmpty(prefix)){
			prefix = URLUtils.getHttpPrefix(getServerType());
		}
		while(prefix.endsWith("/")){
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		return prefix;
	}
	
	/**
	 * The request path of a url: an absolute url loses its scheme and host, a relative path is
	 * returned as it is.
	 */
	public static String getSubUrl(String url){
		if(url == null){
			return "";
		}
		int index = url.indexOf("://");
		if(index >= 0){
			int pathStart = url.indexOf('/', index + 3);
			return pathStart >= 0 ? url.substring(pathStart) : "";
		}
		return url;
	}
	
	public static String getIMSI(){
		try {
			TelephonyManager tm = (TelephonyManager) XApplication.getApplication()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm == null ? null : tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			// no permission or no SIM
			return "";
		}
	}
	
	/**
	 * Value of a query parameter of url, decoded; null when absent.
	 */
	public static String getUrlParam(String url,String key){
		if(url == null || key == null){
			return null;
		}
		int index = url.indexOf('?');
		if(index < 0){
			return null;
		}
		String query = url.substring(index + 1);
		int hash = query.indexOf('#');
		if(hash >= 0){
			query = query.substring(0, hash);
		}
		for(String pair : query.split("&")){
			int eq = pair.indexOf('=');
			String name = eq >= 0 ? pair.substring(0, eq) : pair;
			if(key.equals(name)){
				String value = eq >= 0 ? pair.substring(eq + 1) : "";
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					return value;
				}
			}
		}
		return null;
	}
	
	public static boolean isDeleteError(Exception e){
		return e != null && e instanceof XHttpException 
				&& ((XHttpException)e).getErrorId() == ErrorId_Deleted;
	}
	
	// ---------------------------------------------------------------- values for http
	
	public static String booleanToHttpValue(boolean b){
		return b ? "1" : "0";
	}
	
	public static String booleanToHttpValue(Boolean b,boolean defValue){
		return booleanToHttpValue(getBooleanValue(b, defValue));
	}
	
	public static boolean httpValueToBoolean(String value){
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
	
	public static boolean getBooleanValue(Boolean b){
		return getBooleanValue(b, false);
	}
	
	public static boolean getBooleanValue(Boolean b,boolean defValue){
		return b == null ? defValue : b.booleanValue();
	}
	
	/**
	 * The day of a millisecond time as the server's "day" parameter, e.g. "20150301".
	 */
	public static String timeStampToHttpParam(long time){
		return DateFormatUtils.format(time / 1000, DateFormatUtils.getDirectYMd());
	}
	
	/**
	 * Look type "1" (only mine) without a chosen user means the local user.
	 */
	public static String handleLookTypeUidHttpParam(String uid,String lookType){
		if("1".equals(lookType) && TextUtils.isEmpty(uid)){
			return IMKernel.getLocalUser();
		}
		return uid == null ? "" : uid;
	}
	
	/**
	 * Whether the look type includes the user's own records: mine (1), all (3), subordinates and
	 * mine (4), or no look type at all. Subordinates only (2) and lower subordinates (5) do not.
	 */
	public static boolean lookTypeContainMine(String lookType){
		return TextUtils.isEmpty(lookType) || "1".equals(lookType) 
				|| "3".equals(lookType) || "4".equals(lookType);
	}
	
	/**
	 * Puts "data_type": the patrol's type inside a patrol, else the "data_type" extra, else "1".
	 */
	public static void putDataTypeToHashMap(Activity activity,HashMap<String, String> map){
		PatrolParams pp = (PatrolParams) activity.getIntent().getSerializableExtra(PatrolParams.Extra_Intent);
		if(pp != null){
			map.put("data_type", String.valueOf(pp.data_type));
		}else{
			String dataType = activity.getIntent().getStringExtra("data_type");
			map.put("data_type", TextUtils.isEmpty(dataType) ? "1" : dataType);
		}
	}
	
	/**
	 * Puts the patrol values a report made during a patrol visit is sent with.
	 */
	public static void patrolParamsToHashMap(PatrolParams pp,HashMap<String, String> map){
		if(pp == null || map == null){
			return;
		}
		if(pp.patrol_cli_id != null){
			map.put("pat_cli_id", pp.patrol_cli_id);
		}
		map.put("day_time", String.valueOf(pp.day_time));
		map.put("data_type", String.valueOf(pp.data_type));
		map.put("add_patrol", String.valueOf(pp.add_patrol));
		map.put("is_again", booleanToHttpValue(pp.is_again));
		map.put("plan_type", String.valueOf(pp.plan_type));
		if(!TextUtils.isEmpty(pp.store_id)){
			map.put("store_id", pp.store_id);
		}
		if(!TextUtils.isEmpty(pp.no_plan_add)){
			map.put("no_plan_add", pp.no_plan_add);
		}
	}
	
	// ---------------------------------------------------------------- numbers
	
	public static double safeParseDouble(String value){
		if(value == null){
			return 0;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public static float safeParseFloat(String value){
		if(value == null){
			return 0;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * True for an empty or zero amount.
	 */
	public static boolean isZero(String value){
		return safeParseDouble(value) == 0;
	}
	
	/**
	 * Two decimals, e.g. "12.5" gives "12.50"; text that is not a number is returned unchanged.
	 */
	public static String formatPrice(String price){
		if(TextUtils.isEmpty(price)){
			return "";
		}
		try {
			return formatPrice(Double.parseDouble(price.trim()));
		} catch (NumberFormatException e) {
			return price;
		}
	}
	
	public static String formatPrice(double price){
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		return df.format(BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP));
	}
	
	/**
	 * Keeps a typed decimal number well formed: a leading '.' gets a '0' before it, a second '.'
	 * and a leading zero before another digit are removed.
	 */
	public static void checkNumberDecimalValid(Editable s){
		String str = s.toString();
		if(str.startsWith(".")){
			s.insert(0, "0");
			return;
		}
		int first = str.indexOf('.');
		if(first >= 0){
			int second = str.indexOf('.', first + 1);
			if(second >= 0){
				s.delete(second, second + 1);
				return;
			}
		}
		if(str.length() > 1 && str.charAt(0) == '0' && Character.isDigit(str.charAt(1))){
			s.delete(0, 1);
		}
	}
	
	/**
	 * Cuts the decimals after the given number of digits.
	 */
	public static void checkNumberDecimalDigit(Editable s,int digit){
		String str = s.toString();
		int dot = str.indexOf('.');
		if(dot >= 0 && str.length() - dot - 1 > digit){
			s.delete(dot + digit + 1, str.length());
		}
	}
	
	// ---------------------------------------------------------------- json
	
	/**
	 * @return the parsed object, or an empty one for empty or invalid text
	 */
	public static JSONObject safeToJsonObject(String json){
		if(!TextUtils.isEmpty(json)){
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
			}
		}
		return new JSONObject();
	}
	
	/**
	 * @return the parsed array, or an empty one for empty or invalid text
	 */
	public static JSONArray safeToJsonArray(String json){
		if(!TextUtils.isEmpty(json)){
			try {
				return new JSONArray(json);
			} catch (JSONException e) {
			}
		}
		return new JSONArray();
	}
	
	/**
	 * @return the value as text, "" when jo is null or the key is absent or null
	 */
	public static String safeGetString(JSONObject jo,String key){
		if(jo == null || key == null || jo.isNull(key)){
			return "";
		}
		return jo.optString(key, "");
	}
	
	/**
	 * true, "true", or a non-zero number.
	 */
	public static boolean safeGetBoolean(JSONObject jo,String key){
		if(jo == null || key == null || jo.isNull(key)){
			return false;
		}
		Object value = jo.opt(key);
		if(value instanceof Boolean){
			return (Boolean) value;
		}
		String s = value.toString().trim();
		return "true".equalsIgnoreCase(s) || safeParseDouble(s) != 0;
	}
	
	public static int safeGetInt(JSONObject jo,String key){
		return (int) safeGetLong(jo, key);
	}
	
	public static long safeGetLong(JSONObject jo,String key){
		if(jo == null || key == null || jo.isNull(key)){
			return 0;
		}
		Object value = jo.opt(key);
		if(value instanceof Number){
			return ((Number) value).longValue();
		}
		return (long) safeParseDouble(value.toString());
	}
	
	/**
	 * @return the array under key, or an empty one
	 */
	public static JSONArray safeGetJsonArray(JSONObject jo,String key){
		if(jo != null && key != null){
			Object value = jo.opt(key);
			if(value instanceof JSONArray){
				return (JSONArray) value;
			}
			if(value instanceof String){
				return safeToJsonArray((String) value);
			}
		}
		return new JSONArray();
	}
	
	public static void safePut(JSONObject jo,String key,Object value){
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every value of jo as text into map (a new map when map is null) and returns the map.
	 */
	public static HashMap<String, String> safePutJsonObjectToMap(HashMap<String, String> map,JSONObject jo){
		if(map == null){
			map = new HashMap<String, String>();
		}
		if(jo != null){
			Iterator<?> it = jo.keys();
			while(it.hasNext()){
				String key = String.valueOf(it.next());
				if(!jo.isNull(key)){
					map.put(key, jo.opt(key).toString());
				}
			}
		}
		return map;
	}
	
	public static void safePutMapToJsonObject(JSONObject jo,Map<String, String> map){
		if(jo == null || map == null){
			return;
		}
		for(Map.Entry<String, String> e : map.entrySet()){
			safePut(jo, e.getKey(), e.getValue());
		}
	}
	
	/**
	 * Like safePutMapToJsonObject, but keys jo already has keep their value.
	 */
	public static void safePutMapToJsonObjectFilter(JSONObject jo,Map<String, String> map){
		if(jo == null || map == null){
			return;
		}
		for(Map.Entry<String, String> e : map.entrySet()){
			if(!jo.has(e.getKey())){
				safePut(jo, e.getKey(), e.getValue());
			}
		}
	}
	
	/**
	 * Builds an item from form values, as JsonParseUtils builds it from a server reply.
	 */
	public static <T> T valuesToItem(Map<String, String> values,Class<T> clazz){
		if(values == null){
			return null;
		}
		JSONObject jo = new JSONObject();
		safePutMapToJsonObject(jo, values);
		return jsonToItem(jo, clazz);
	}
	
	public static <T> T jsonToItem(JSONObject jo,Class<T> clazz){
		return JsonParseUtils.buildObject(clazz, jo);
	}
	
	/**
	 * All fields of the item and its super classes under their field names (e.g. IDObject's id
	 * as "mId"); lists become arrays and other objects nested objects. Null fields are left out.
	 */
	public static JSONObject itemToJsonObject(Object item){
		return itemToJsonObject(item, 0);
	}
	
	private static JSONObject itemToJsonObject(Object item,int depth){
		JSONObject jo = new JSONObject();
		if(item == null){
			return jo;
		}
		for(Class<?> c = item.getClass(); c != null && c != Object.class; c = c.getSuperclass()){
			for(Field f : c.getDeclaredFields()){
				int modifiers = f.getModifiers();
				if(Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()
						|| jo.has(f.getName())){
					continue;
				}
				try {
					f.setAccessible(true);
					Object value = toJsonValue(f.get(item), depth);
					if(value != null){
						jo.put(f.getName(), value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jo;
	}
	
	private static Object toJsonValue(Object value,int depth){
		if(value == null || depth > 8){
			return null;
		}
		if(value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray){
			return value;
		}
		if(value instanceof Character || value instanceof CharSequence || value instanceof Enum){
			return value.toString();
		}
		if(value instanceof Collection){
			JSONArray ja = new JSONArray();
			for(Object o : (Collection<?>) value){
				Object v = toJsonValue(o, depth + 1);
				ja.put(v == null ? JSONObject.NULL : v);
			}
			return ja;
		}
		if(value.getClass().isArray()){
			JSONArray ja = new JSONArray();
			for(int i = 0, length = Array.getLength(value); i < length; ++i){
				Object v = toJsonValue(Array.get(value, i), depth + 1);
				ja.put(v == null ? JSONObject.NULL : v);
			}
			return ja;
		}
		if(value instanceof Map){
			JSONObject jo = new JSONObject();
			for(Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()){
				Object v = toJsonValue(e.getValue(), depth + 1);
				if(v != null){
					safePut(jo, String.valueOf(e.getKey()), v);
				}
			}
			return jo;
		}
		if(value instanceof Serializable && !value.getClass().getName().startsWith("android.")){
			return itemToJsonObject(value, depth + 1);
		}
		return null;
	}
	
	// ---------------------------------------------------------------- lists
	
	public static <T> T getFirstItem(List<T> list){
		return getItem(0, list);
	}
	
	public static <T> T getLastItem(List<T> list){
		return list == null ? null : getItem(list.size() - 1, list);
	}
	
	/**
	 * @return the item at index, or null when there is none
	 */
	public static <T> T getItem(int index,List<T> list){
		if(list == null || index < 0 || index >= list.size()){
			return null;
		}
		return list.get(index);
	}
	
	public static void removeLastItem(List<?> list){
		if(list != null && list.size() > 0){
			list.remove(list.size() - 1);
		}
	}
	
	/**
	 * True when both lists hold the same ids in the same order.
	 */
	public static boolean equals(List<IdAndName> l1,List<IdAndName> l2){
		if(l1 == l2){
			return true;
		}
		if(l1 == null || l2 == null || l1.size() != l2.size()){
			return false;
		}
		for(int i = 0; i < l1.size(); ++i){
			if(!TextUtils.equals(l1.get(i).id, l2.get(i).id)){
				return false;
			}
		}
		return true;
	}
	
	// ---------------------------------------------------------------- find results
	
	/**
	 * Puts the result under the label text of resId, the key the forms use for their items.
	 */
	public static void put(HashMap<String, FindActivity.FindResult> results,int resId,FindActivity.FindResult result){
		results.put(getString(resId), result);
	}
	
	/**
	 * One result for several users: ids and names joined with commas.
	 */
	public static FindActivity.FindResult buildIdAndNameFindResult(Collection<? extends BaseUser> users){
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		if(users != null){
			for(BaseUser bu : users){
				if(ids.length() > 0){
					ids.append(",");
					names.append(",");
				}
				ids.append(bu.getId());
				names.append(bu.getName());
			}
		}
		return new FindActivity.FindResult(ids.toString(), names.toString());
	}
	
	/**
	 * The result a screen was opened with ("data" extra).
	 */
	public static FindActivity.FindResult getInputFindResult(Activity activity){
		return (FindActivity.FindResult) activity.getIntent().getSerializableExtra("data");
	}
	
	/**
	 * The result a chooser returned ("result" extra).
	 */
	public static FindActivity.FindResult getReturnFindResult(Intent data){
		return data == null ? null : (FindActivity.FindResult) data.getSerializableExtra("result");
	}
	
	/**
	 * A copy of the find activity's current results, unaffected by later choices.
	 */
	public static HashMap<String, FindActivity.FindResult> copyResults(FindActivity activity){
		HashMap<String, FindActivity.FindResult> results = new HashMap<String, FindActivity.FindResult>();
		if(activity != null){
			for(Map.Entry<String, FindActivity.FindResult> e : activity.getMapFindResults().entrySet()){
				results.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
			}
		}
		return results;
	}
	
	public static boolean isFindResultsEquals(HashMap<String, FindActivity.FindResult> r1,
			HashMap<String, FindActivity.FindResult> r2){
		if(r1 == r2){
			return true;
		}
		if(r1 == null || r2 == null || r1.size() != r2.size()){
			return false;
		}
		for(Map.Entry<String, FindActivity.FindResult> e : r1.entrySet()){
			if(!r2.containsKey(e.getKey())){
				return false;
			}
			FindActivity.FindResult other = r2.get(e.getKey());
			if(e.getValue() == null ? other != null : !e.getValue().equals(other)){
				return false;
			}
		}
		return true;
	}
	
	// ---------------------------------------------------------------- activity values
	
	public static String getFunId(Activity activity){
		String funId = activity.getIntent().getStringExtra("fun_id");
		if(TextUtils.isEmpty(funId) && activity.getParent() != null){
			funId = activity.getParent().getIntent().getStringExtra("fun_id");
		}
		return funId;
	}
	
	/**
	 * The function the screen was opened from, or its own function when it is one.
	 */
	public static String getParentFunId(Activity activity){
		String funId = activity.getIntent().getStringExtra("parent_fun_id");
		if(TextUtils.isEmpty(funId) && activity.getParent() != null){
			funId = activity.getParent().getIntent().getStringExtra("parent_fun_id");
		}
		return TextUtils.isEmpty(funId) ? getFunId(activity) : funId;
	}
	
	public static boolean isOfflineMode(Activity activity){
		if(activity == null){
			return false;
		}
		if(activity.getIntent().getBooleanExtra("offline", false)){
			return true;
		}
		Activity parent = activity.getParent();
		return parent != null && parent.getIntent().getBooleanExtra("offline", false);
	}
	
	/**
	 * Whether the screen was opened from a find screen to choose a condition.
	 */
	public static boolean isFromFind(Activity activity){
		Intent i = activity.getIntent();
		if(i.getBooleanExtra("find", false)){
			return true;
		}
		Bundle b = i.getBundleExtra(ActivityValueTransfer.Extra_Transfer);
		return b != null && b.getBoolean("find", false);
	}
	
	public static boolean isMultiChoose(Activity activity){
		return activity.getIntent().getBooleanExtra("multichoose", false);
	}
	
	/**
	 * Asks the "choose_user_filter" the screen was given; true without a filter.
	 */
	public static boolean checkChooseUserFilter(Activity activity,BaseUser bu){
		Serializable filter = activity.getIntent().getSerializableExtra("choose_user_filter");
		if(filter instanceof ChooseUserFilter){
			return ((ChooseUserFilter) filter).canChoose(bu);
		}
		return true;
	}
	
	/**
	 * The IM notice of an IM_Notice event when it has the given type, else null.
	 */
	public static IMNotice filterIMNoticeEvent(String type,Event event){
		IMNotice notice = event.findParam(IMNotice.class);
		if(notice != null && TextUtils.equals(type, notice.mType)){
			return notice;
		}
		return null;
	}
	
	/**
	 * Id of a child activity in an ActivityGroup; equal intents give equal ids.
	 */
	public static String getActivityId(Intent intent){
		return intent.toUri(0);
	}
	
	public static void destroy(ActivityGroup group,String id){
		try {
			group.getLocalActivityManager().destroyActivity(id, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void launchFunctionActivity(Activity activity,String funId){
		launchFunctionActivity(activity, WQApplication.getFunctionInfo(funId));
	}
	
	public static void launchFunctionActivity(Activity activity,FunctionInfo fi){
		launchFunctionActivity(activity, fi, false);
	}
	
	/**
	 * Opens a function's screen; with offline the screen works on the offline data.
	 */
	public static void launchFunctionActivity(Activity activity,FunctionInfo fi,boolean offline){
		if(activity == null || fi == null || fi.mClazz == null){
			return;
		}
		Intent i = new Intent(activity, fi.mClazz);
		// A group with its own screen shows its functions as tabs, starting on this one.
		if(fi.mParent != null && fi.mParent.mClazz != null
				&& FunctionGroupActivity.class.isAssignableFrom(fi.mParent.mClazz)){
			i = new Intent(activity, fi.mParent.mClazz);
			i.putExtra("id", fi.getId());
		}
		// Offline store plans (mine, line plans) have their own screen on the stored plans.
		if(offline && ("25".equals(fi.getId()) || "27".equals(fi.getId()))){
			i = new Intent(activity, com.garbenor.waiqing.ui.offline.OfflineStorePlanActivity.class);
		}
		i.putExtra("fun_id", fi.getId());
		i.putExtra("offline", offline);
		activity.startActivity(i);
	}
	
	// ---------------------------------------------------------------- time
	
	/**
	 * Midnight of the day of a millisecond time, in seconds.
	 */
	public static long getDayZeroClockSecond(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}
	
	/**
	 * The last second (23:59:59) of the day of a millisecond time, in seconds.
	 */
	public static long getDayLastSecond(long time){
		return getDayZeroClockSecond(time) + DAY_SECONDS - 1;
	}
	
	public static long getTimeNextWeek(long time){
		return time + WEEK_MILLIS;
	}
	
	public static long getTimePrevWeek(long time){
		return time - WEEK_MILLIS;
	}
	
	/**
	 * Hours between two times in seconds, with one decimal.
	 */
	public static float getDisHours(long startTime,long endTime){
		long seconds = Math.max(0, endTime - startTime);
		return Math.round(seconds / 360f) / 10f;
	}
	
	/**
	 * Length of a leave between two times in seconds, in days with one decimal, e.g. "1.5" days.
	 */
	public static String getAskLeaveDisDay(long startTime,long endTime){
		long seconds = Math.max(0, endTime - startTime);
		double days = Math.round(seconds * 10.0 / DAY_SECONDS) / 10.0;
		String s = days == Math.floor(days) ? String.valueOf((long) days) : String.valueOf(days);
		return s + getString(R.string.day);
	}
	
	public static String getAskLeaveTime(long startTime,long endTime,SimpleDateFormat df){
		return DateFormatUtils.format(startTime, df) + "~" + DateFormatUtils.format(endTime, df);
	}
	
	/**
	 * Duration between two times in seconds, e.g. "2 hours 5 minutes"; at least one minute.
	 */
	public static String getTimeQuantum(long startTime,long endTime){
		long minute = Math.max(0, endTime - startTime) / 60;
		StringBuilder sb = new StringBuilder();
		if(minute >= 60){
			sb.append(minute / 60).append(getString(R.string.hour));
			minute = minute % 60;
			if(minute > 0){
				sb.append(minute).append(getString(R.string.fenzhong));
			}
		}else{
			sb.append(minute == 0 ? 1 : minute).append(getString(R.string.fenzhong));
		}
		return sb.toString();
	}
	
	// ---------------------------------------------------------------- location
	
	/**
	 * Distance in meters between two coordinates.
	 */
	public static float calculateLocationDistance(double lat1,double lng1,double lat2,double lng2){
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLng = Math.toRadians(lng2) - Math.toRadians(lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
	}
	
	public static float calculateLocationDistance(LatLng l1,LatLng l2){
		return calculateLocationDistance(l1.latitude, l1.longitude, l2.latitude, l2.longitude);
	}
	
	/**
	 * Distance in pixels between two screen points.
	 */
	public static double calculatePointDistance(Point p1,Point p2){
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Whole meters between a client's position and another one; "-1" when either is unknown (0,0).
	 */
	public static String getLocationOffset(double lat1,double lng1,double lat2,double lng2){
		if((lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)){
			return "-1";
		}
		return String.valueOf(Math.round(calculateLocationDistance(lat1, lng1, lat2, lng2)));
	}
	
	/**
	 * The address of a fix, marked in red as a false location when it comes from a mock provider.
	 */
	public static CharSequence getLocationDescCheckMock(AMapLocation location){
		String desc = XLocationManager.getLocationDesc(location);
		if(XLocationManager.isMockLocation(location)){
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append("(").append(getString(R.string.sham_location)).append(")");
			ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(desc);
			return ssb;
		}
		return desc;
	}
	
	/**
	 * "1" GPS, "2" network, "4" other, "5" false (mock) location.
	 */
	public static String getLocationTypeHttpParam(AMapLocation location){
		if(location == null){
			return "4";
		}
		if(XLocationManager.isMockLocation(location)){
			return "5";
		}
		String provider = location.getProvider();
		if(LocationManager.GPS_PROVIDER.equals(provider)){
			return "1";
		}
		if("lbs".equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)){
			return "2";
		}
		return "4";
	}
	
	/**
	 * Puts lat, lng, location (address), location_type and acc of a fix; nothing for null.
	 */
	public static void locationToMapValues(AMapLocation location,Map<String, String> values){
		if(location == null || values == null){
			return;
		}
		values.put("lat", String.valueOf(location.getLatitude()));
		values.put("lng", String.valueOf(location.getLongitude()));
		values.put("location", XLocationManager.getLocationDesc(location));
		values.put("location_type", getLocationTypeHttpParam(location));
		values.put("acc", String.valueOf(location.getAccuracy()));
	}
	
	/**
	 * The fix saved by locationToMapValues, or null when the values hold no position.
	 */
	public static AMapLocation mapValuesToLocation(Map<String, String> values){
		if(values == null || (TextUtils.isEmpty(values.get("lat")) && TextUtils.isEmpty(values.get("lng")))){
			return null;
		}
		String type = values.get("location_type");
		Location l = new Location("1".equals(type) ? LocationManager.GPS_PROVIDER : "lbs");
		l.setLatitude(safeParseDouble(values.get("lat")));
		l.setLongitude(safeParseDouble(values.get("lng")));
		l.setAccuracy(safeParseFloat(values.get("acc")));
		AMapLocation location = new AMapLocation(l);
		Bundle b = new Bundle();
		b.putString("desc", values.get("location") == null ? "" : values.get("location"));
		if("5".equals(type)){
			b.putBoolean(XLocationManager.Extra_MockLocation, true);
		}
		location.setExtras(b);
		return location;
	}
	
	public static boolean hasLocationData(LocationDraftProtocol ld){
		HashMap<String, String> values = ld == null ? null : ld.getLocationValues();
		if(values == null){
			return false;
		}
		return safeParseDouble(values.get("lat")) != 0 || safeParseDouble(values.get("lng")) != 0;
	}
	
	/**
	 * Opens a route from the current position to the destination in the AMap app, or else in any
	 * map app that handles geo: links.
	 */
	public static void requestRoutePlanning(Activity activity,AMapLocation from,LatLng to,String toName){
		if(activity == null || to == null){
			return;
		}
		String dname = toName == null ? "" : toName;
		StringBuilder sb = new StringBuilder("androidamap://route?sourceApplication=")
				.append(encode(activity.getPackageName()));
		if(from != null){
			sb.append("&slat=").append(from.getLatitude())
				.append("&slon=").append(from.getLongitude())
				.append("&sname=").append(encode(XLocationManager.getLocationDesc(from)));
		}
		sb.append("&dlat=").append(to.latitude)
			.append("&dlon=").append(to.longitude)
			.append("&dname=").append(encode(dname))
			.append("&dev=0&t=2");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage("com.autonavi.minimap");
		if(!startActivity(activity, i)){
			Uri geo = Uri.parse("geo:" + to.latitude + "," + to.longitude 
					+ "?q=" + to.latitude + "," + to.longitude + "(" + encode(dname) + ")");
			startActivity(activity, new Intent(Intent.ACTION_VIEW, geo));
		}
	}
	
	private static String encode(String s){
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	private static boolean startActivity(Context context,Intent i){
		try {
			context.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}
	
	/**
	 * Asks the user to switch GPS on when it is off.
	 */
	public static void checkGPS(final Activity activity){
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled;
		try {
			enabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			enabled = true;
		}
		if(!enabled && !activity.isFinishing()){
			showYesNoDialog(activity, getString(R.string.dialog_gps_closed_msg), 
					getString(R.string.setting), getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								startActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}
					});
		}
	}
	
	/**
	 * Tells the user that a mock location is on and offers the developer settings to switch it off.
	 */
	public static void showMockLocationDialog(final Activity activity){
		if(activity.isFinishing()){
			return;
		}
		showYesNoDialog(activity, getString(R.string.dialog_mock_location_msg), 
				getString(R.string.setting), getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							startActivity(activity, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
						}
					}
				});
	}
	
	// ---------------------------------------------------------------- dialogs
	
	/**
	 * The app's yes/no dialog; a null text leaves that button out. The listener gets
	 * BUTTON_POSITIVE for the yes button and BUTTON_NEGATIVE for the no button.
	 */
	private static XDialog showYesNoDialog(Activity activity,CharSequence msg,String yesText,String noText,
			DialogInterface.OnClickListener listener){
		XDialog dialog = new XDialog(getDialogContext(activity));
		dialog.setMessage(msg);
		if(yesText != null){
			dialog.setPositiveButton(yesText, listener);
		}
		if(noText != null){
			dialog.setNegativeButton(noText, listener);
		}
		dialog.show();
		return dialog;
	}
	
	/**
	 * Confirms deleting a draft; the listener gets BUTTON_POSITIVE for yes.
	 */
	public static void showDeleteDraftDialog(Activity activity,DialogInterface.OnClickListener listener){
		showYesNoDialog(activity, getString(R.string.dialog_delete_msg), 
				getString(R.string.ok), getString(R.string.cancel), listener);
	}
	
	/**
	 * Tells that the data was saved for a later upload; the listener runs on confirming.
	 */
	public static void showSaveOfflineSuccessDialog(Activity activity,DialogInterface.OnClickListener listener){
		XDialog dialog = showYesNoDialog(activity, getString(R.string.offline_save_success), 
				getString(R.string.ok), null, listener);
		dialog.setCancelable(false);
	}
	
	/**
	 * A yes/no dialog with the yes text on the negative button and the no text on the positive one:
	 * the listener gets BUTTON_NEGATIVE for yes and BUTTON_POSITIVE for no. 0 leaves a button out.
	 */
	public static void showBtnReverseDialog(Activity activity,int yesTextId,int noTextId,int msgTextId,
			DialogInterface.OnClickListener listener){
		XDialog dialog = new XDialog(getDialogContext(activity));
		dialog.setMessage(msgTextId);
		if(noTextId != 0){
			dialog.setPositiveButton(getString(noTextId), listener);
		}
		if(yesTextId != 0){
			dialog.setNegativeButton(getString(yesTextId), listener);
		}
		dialog.show();
	}
	
	public static void showNoDownloadDialog(Activity activity,String dataName){
		showNoDownloadDialog(activity, dataName, true);
	}
	
	/**
	 * Tells that the offline data named dataName has not been downloaded and offers the offline
	 * screen; with bFinish the current screen closes, as it has nothing to show.
	 */
	public static void showNoDownloadDialog(final Activity activity,String dataName,final boolean bFinish){
		if(activity.isFinishing()){
			return;
		}
		XDialog dialog = showYesNoDialog(activity, dataName + getString(R.string.offline_no_download), 
				getString(R.string.offline_download), getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							activity.startActivity(new Intent(activity, OfflineActivity.class));
						}
						if(bFinish){
							activity.finish();
						}
					}
				});
		dialog.setCancelable(!bFinish);
	}
	
	/**
	 * Offers to call, text or copy a mobile number.
	 */
	public static void showClickMobileDialog(final Activity activity,final String mobile){
		if(TextUtils.isEmpty(mobile)){
			return;
		}
		String[] items = new String[]{getString(R.string.call), getString(R.string.send_sms), getString(R.string.copy)};
		new AlertDialog.Builder(getDialogContext(activity))
			.setTitle(mobile)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0){
						startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
					}else if(which == 1){
						startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile)));
					}else{
						copyText(activity, mobile);
					}
				}
			})
			.show();
	}
	
	/**
	 * Offers to copy the text.
	 */
	public static void showLongClickCopyDialog(final Context context,final String text){
		new AlertDialog.Builder(getDialogContext(context))
			.setItems(new String[]{context.getString(R.string.copy)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					copyText(context, text);
				}
			})
			.show();
	}
	
	/**
	 * Dialogs of an activity inside an ActivityGroup must use the top activity's window.
	 */
	private static Context getDialogContext(Context context){
		if(context instanceof Activity){
			Activity a = (Activity) context;
			while(a.getParent() != null){
				a = a.getParent();
			}
			return a;
		}
		return context;
	}
	
	private static void copyText(Context context,String text){
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm != null){
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}
	
	// ---------------------------------------------------------------- views
	
	/**
	 * Sets up the bottom tab button row (R.id.hlv) of the screen with a back button; button clicks
	 * go to the screen's TabButtonClick plugins.
	 * @return the row's adapter, or null when the layout has no row
	 */
	public static TabButtonAdapter initBottomTabUI(Activity activity){
		View view = activity.findViewById(R.id.hlv);
		if(view == null || !(view instanceof HListView)){
			return null;
		}
		TabButtonAdapter tba = new TabButtonAdapter(activity);
		tba.addBackItem();
		if(activity instanceof XBaseActivity){
			tba.setOnChildViewClickListener(new TabButtonActivityPluginListener((XBaseActivity) activity));
		}
		((HListView) view).setAdapter(tba);
		return tba;
	}
	
	/**
	 * Adds a text button at the left of the title bar, styled like the right ones, in place of
	 * any back button there.
	 */
	public static View addTextButtonInTitleLeft(RelativeLayout title,int textId){
		Context context = title.getContext();
		for(int i = 0; i < title.getChildCount(); ++i){
			View child = title.getChildAt(i);
			ViewGroup.LayoutParams clp = child.getLayoutParams();
			if(clp instanceof RelativeLayout.LayoutParams 
					&& ((RelativeLayout.LayoutParams) clp).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0){
				child.setVisibility(View.GONE);
			}
		}
		TextView tv = new TextView(context);
		tv.setText(textId);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setBackgroundResource(R.drawable.selector_nav_btn_60h);
		int padding = dipToPixel(context, 8);
		tv.setPadding(padding, 0, padding, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = dipToPixel(context, 7);
		title.addView(tv, lp);
		return tv;
	}
	
	public static void setOfflineTitle(TextView tvTitle){
		tvTitle.setText(new StringBuilder(String.valueOf(tvTitle.getText()))
				.append(getString(R.string.offline_with_brackets)).toString());
	}
	
	/**
	 * "No" followed by the screen title, the text shown for an empty list.
	 */
	public static String buildNoResultTextByTitle(TextView tvTitle){
		return getString(R.string.no_result_prefix) + (tvTitle == null ? "" : tvTitle.getText());
	}
	
	public static void hideView(Activity activity,int id){
		View v = activity.findViewById(id);
		if(v != null){
			v.setVisibility(View.GONE);
		}
	}
	
	public static void showView(Activity activity,int id){
		View v = activity.findViewById(id);
		if(v != null){
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A focusable popup showing the layout, closed by a touch outside.
	 */
	public static PopupWindow createPopupWindow(Context context,int layoutId,int width,int height){
		View v = LayoutInflater.from(context).inflate(layoutId, null);
		PopupWindow pw = new PopupWindow(v, width, height, true);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setOutsideTouchable(true);
		return pw;
	}
	
	/**
	 * The app's list look: no selector color, no cache color, no fading edges.
	 */
	public static void initListView(ListView lv){
		initAbsListView(lv);
	}
	
	public static void initAbsListView(AbsListView lv){
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.setVerticalFadingEdgeEnabled(false);
		lv.setHorizontalFadingEdgeEnabled(false);
	}
	
	/**
	 * Shows the unread count of a function.
	 */
	public static void updateUnreadUI(TextView tvUnread,View ivUnread,String funId){
		List<LoginResult.FunItem> items = new ArrayList<LoginResult.FunItem>();
		try {
			JSONObject jo = new JSONObject();
			jo.put("fun_id", funId);
			items.add(new LoginResult.FunItem(jo));
		} catch (JSONException e) {
		}
		updateUnreadUI(tvUnread, ivUnread, WQApplication.getAllUnread(items));
	}
	
	/**
	 * Shows count on tvUnread ("99+" above 99); hides both views for no unread.
	 */
	public static void updateUnreadUI(TextView tvUnread,View ivUnread,int count){
		if(ivUnread != null){
			ivUnread.setVisibility(View.GONE);
		}
		if(count > 0){
			tvUnread.setVisibility(View.VISIBLE);
			tvUnread.setText(count > 99 ? "99+" : String.valueOf(count));
		}else{
			tvUnread.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the photos in a horizontal strip, or hides the strip when there are none. The list is
	 * kept as the strip's tag for launchPhotosHListView.
	 */
	public static void updatePhotosHListView(HListView hlv,List<String> pics){
		if(pics == null || pics.size() == 0){
			hlv.setVisibility(View.GONE);
			hlv.setTag(null);
		}else{
			hlv.setVisibility(View.VISIBLE);
			PhotoAdapter adapter = new PhotoAdapter();
			hlv.setAdapter(adapter);
			adapter.replaceAll(pics);
			hlv.setTag(new ArrayList<String>(pics));
		}
	}
	
	/**
	 * Opens the photo viewer at the tapped photo of a strip filled by updatePhotosHListView.
	 */
	@SuppressWarnings("unchecked")
	public static void launchPhotosHListView(AdapterView<?> parent,int position,Activity activity){
		Object item = parent.getItemAtPosition(position);
		Object tag = parent.getTag();
		if(item instanceof String && tag instanceof ArrayList){
			LookPhotosActivity.launch(activity, (String) item, (ArrayList<String>) tag);
		}
	}
	
	/**
	 * The text with an icon in front of it.
	 */
	public static CharSequence genPreSpannableText(int resId,Context context,String text){
		SpannableStringBuilder ssb = new SpannableStringBuilder("#");
		ssb.setSpan(new OffsetImageSpan(context, resId, DynamicDrawableSpan.ALIGN_BASELINE)
				.setYOffset(dipToPixel(context, 2)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(" ");
		if(text != null){
			ssb.append(text);
		}
		return ssb;
	}
	
	public static void setViewEnable(View v,boolean bEnable){
		if(v != null){
			v.setEnabled(bEnable);
			ViewHelper.setAlpha(v, bEnable ? 1f : 0.5f);
		}
	}
	
	public static void setViewLayoutParamsHeight(View v,int height){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if(lp == null){
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		}else{
			lp.height = height;
		}
		v.setLayoutParams(lp);
	}
	
	public static void setViewLayoutParamsWidth(View v,int width){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if(lp == null){
			lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}else{
			lp.width = width;
		}
		v.setLayoutParams(lp);
	}
	
	public static void setViewMarginLeft(View v,int margin){
		ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
		if(lp != null){
			lp.leftMargin = margin;
			v.setLayoutParams(lp);
		}
	}
	
	public static void setViewMarginTop(View v,int margin){
		ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
		if(lp != null){
			lp.topMargin = margin;
			v.setLayoutParams(lp);
		}
	}
	
	public static void setViewMarginRight(View v,int margin){
		ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
		if(lp != null){
			lp.rightMargin = margin;
			v.setLayoutParams(lp);
		}
	}
	
	private static ViewGroup.MarginLayoutParams getMarginLayoutParams(View v){
		if(v == null){
			return null;
		}
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if(lp instanceof ViewGroup.MarginLayoutParams){
			return (ViewGroup.MarginLayoutParams) lp;
		}
		return null;
	}
	
	public static void setPaddingRight(View v,int padding){
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), padding, v.getPaddingBottom());
	}
	
	public static void setSoftInputVisibleAndResize(Activity activity){
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	private static int dipToPixel(Context context,int dip){
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	// ---------------------------------------------------------------- device
	
	public static boolean isWifiEnabled(Context context){
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm != null && wm.isWifiEnabled();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Starts the system installer for an apk file.
	 */
	public static void install(Context context,File apk){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(i);
		} catch (Exception e) {
			loge(TAG, "install: " + e);
		}
	}
	
	/**
	 * Package of the activity in front, or null when it cannot be known.
	 */
	@SuppressWarnings("deprecation")
	public static String getTopActivityPackageName(){
		try {
			ActivityManager am = (ActivityManager) XApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if(tasks != null && tasks.size() > 0 && tasks.get(0).topActivity != null){
				return tasks.get(0).topActivity.getPackageName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Packages of the installed home screens.
	 */
	public static List<String> getHomes(){
		List<String> homes = new ArrayList<String>();
		try {
			PackageManager pm = XApplication.getApplication().getPackageManager();
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> infos = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			if(infos != null){
				for(ResolveInfo ri : infos){
					if(ri.activityInfo != null && !homes.contains(ri.activityInfo.packageName)){
						homes.add(ri.activityInfo.packageName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return homes;
	}
	
	public static boolean isAppInstallInSDCard(){
		ApplicationInfo ai = XApplication.getApplication().getApplicationInfo();
		return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}
	
	public static boolean isXiaoMi(){
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	/**
	 * Whether the app may start itself: on MIUI only when auto start is allowed for it.
	 */
	public static boolean canAutoStart(){
		return !isXiaoMi() || canAutoStartCheckXiaoMi();
	}
	
	/**
	 * Whether MIUI's auto start management screen exists on this device.
	 */
	public static boolean canAutoStartCheckComponent(){
		try {
			PackageManager pm = XApplication.getApplication().getPackageManager();
			return pm.resolveActivity(buildXiaoMiAutoStartIntent(), 0) != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Whether MIUI allows this app to auto start (MIUI's app op 10008); false on other systems.
	 */
	public static boolean canAutoStartCheckXiaoMi(){
		if(!isXiaoMi()){
			return false;
		}
		try {
			Context c = XApplication.getApplication();
			AppOpsManager aom = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
			Method m = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
			Object mode = m.invoke(aom, 10008, c.getApplicationInfo().uid, c.getPackageName());
			return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
		} catch (Throwable e) {
			return false;
		}
	}
	
	public static void launchXiaoMiAutoStart(Activity activity){
		if(!startActivity(activity, buildXiaoMiAutoStartIntent())){
			Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
			i.putExtra("extra_pkgname", activity.getPackageName());
			if(!startActivity(activity, i)){
				startActivity(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + activity.getPackageName())));
			}
		}
	}
	
	private static Intent buildXiaoMiAutoStartIntent(){
		Intent i = new Intent();
		i.setComponent(new ComponentName("com.miui.securitycenter", 
				"com.miui.permcenter.autostart.AutoStartManagementActivity"));
		return i;
	}
}
