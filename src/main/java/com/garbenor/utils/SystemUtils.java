package com.garbenor.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.core.NameObject;

import java.io.File;

/**
 * Static helpers for activities, views, device state and paths.
 */
public class SystemUtils {
	
	public static void launchActivity(Context context, Class<?> cls){
		launchActivity(context, cls, null);
	}
	
	public static void launchActivity(Context context, Class<?> cls, Bundle extras){
		Intent intent = new Intent(context, cls);
		if(extras != null){
			intent.putExtras(extras);
		}
		if(!(context instanceof Activity)){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	public static void launchActivityForResult(Activity activity, Class<?> cls, int requestCode){
		launchActivityForResult(activity, cls, null, requestCode);
	}
	
	public static void launchActivityForResult(Activity activity, Class<?> cls, Bundle extras, int requestCode){
		Intent intent = new Intent(activity, cls);
		if(extras != null){
			intent.putExtras(extras);
		}
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Starts cls with the string extra "id".
	 */
	public static void launchIDActivity(Context context, Class<?> cls, String id){
		launchActivity(context, cls, buildIdBundle(id));
	}
	
	public static void launchIDActivityForResult(Activity activity, Class<?> cls, String id, int requestCode){
		launchActivityForResult(activity, cls, buildIdBundle(id), requestCode);
	}
	
	/**
	 * Starts cls with the string extras "id" and "name".
	 */
	public static void launchIDAndNameActivity(Context context, Class<?> cls, String id, String name){
		Bundle b = buildIdBundle(id);
		b.putString("name", name);
		launchActivity(context, cls, b);
	}
	
	/**
	 * Shows the home screen, leaving the app's task in the background.
	 */
	public static void launchHome(Context context){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * An intent that starts cls in a new task, or brings an existing instance to the front
	 * (clearing the activities above it) instead of starting another copy.
	 */
	public static Intent createSingleTaskIntent(Context context, Class<?> cls){
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	public static int dipToPixel(Context context, int dip){
		final float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
	
	public static View inflate(Context context, int layoutId){
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
	
	/**
	 * Sets the text color from a color resource (a plain color or a color state list).
	 */
	public static void setTextColorResId(TextView tv, int colorResId){
		tv.setTextColor(tv.getResources().getColorStateList(colorResId));
	}
	
	public static void setPaddingLeft(View v, int left){
		v.setPadding(left, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
	}
	
	public static void setPaddingBottom(View v, int bottom){
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
	}
	
	/**
	 * @return the view's text without leading and trailing blanks, never null
	 */
	public static String getTrimText(TextView tv){
		CharSequence text = tv.getText();
		return text == null ? "" : text.toString().trim();
	}
	
	public static void addEditTextInputFilter(EditText et, InputFilter filter){
		InputFilter[] old = et.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = filter;
		et.setFilters(filters);
	}
	
	public static void addEditTextLengthFilter(EditText et, int maxLength){
		addEditTextInputFilter(et, new InputFilter.LengthFilter(maxLength));
	}
	
	/**
	 * The Enter key does nothing in the edit text, and pasted line breaks are dropped.
	 */
	public static void filterEnterKey(EditText et){
		et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		addEditTextInputFilter(et, new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				for(int i = start; i < end; ++i){
					char c = source.charAt(i);
					if(c == '\n' || c == '\r'){
						StringBuilder sb = new StringBuilder(end - start);
						for(int j = start; j < end; ++j){
							c = source.charAt(j);
							if(c != '\n' && c != '\r'){
								sb.append(c);
							}
						}
						return sb.toString();
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Shows the popup centred over the list item: above it when there is room between the item
	 * and the top of the list, otherwise below it.
	 */
	public static void showPopupWindowByListItem(PopupWindow popup, AbsListView listView, View item){
		int width = popup.getWidth();
		int height = popup.getHeight();
		if(width <= 0 || height <= 0){
			View content = popup.getContentView();
			content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			if(width <= 0){
				width = content.getMeasuredWidth();
			}
			if(height <= 0){
				height = content.getMeasuredHeight();
			}
		}
		int[] itemLocation = new int[2];
		int[] listLocation = new int[2];
		item.getLocationOnScreen(itemLocation);
		listView.getLocationOnScreen(listLocation);
		
		final int x = itemLocation[0] + (item.getWidth() - width) / 2;
		int y;
		if(itemLocation[1] - listLocation[1] >= height){
			y = itemLocation[1] - height;
		}else{
			y = itemLocation[1] + item.getHeight();
		}
		popup.showAtLocation(listView, Gravity.LEFT | Gravity.TOP, x, y);
	}
	
	public static int safeParseInt(String s){
		if(s == null){
			return 0;
		}
		s = s.trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e1) {
				return 0;
			}
		}
	}
	
	public static long safeParseLong(String s){
		if(s == null){
			return 0;
		}
		s = s.trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e1) {
				return 0;
			}
		}
	}
	
	/**
	 * Whether the name matches a search key: the key (ignoring case) appears in the name or in
	 * the pinyin initials of the name ("zs" finds "张三"). An empty key matches everything.
	 */
	public static boolean nameFilter(String name, String key){
		if(TextUtils.isEmpty(key)){
			return true;
		}
		if(TextUtils.isEmpty(name)){
			return false;
		}
		final String lowerKey = key.trim().toLowerCase();
		return name.toLowerCase().contains(lowerKey)
				|| PinyinUtils.getFirstSpell(name).contains(lowerKey);
	}
	
	public static boolean nameFilter(NameObject item, String key){
		return item != null && nameFilter(item.getName(), key);
	}
	
	public static boolean isNetworkAvailable(Context context){
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}
	
	public static boolean isWifi(Context context){
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public static boolean isGPSEnable(Context context){
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneOn(Context context){
		ContentResolver cr = context.getContentResolver();
		if(Build.VERSION.SDK_INT >= 17){
			return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		return Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	/**
	 * Whether the developer setting that allows mock locations is on.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMockGPSSettingOpen(Context context){
		String value = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION);
		return value != null && !"0".equals(value);
	}
	
	/**
	 * @return the app's versionName, or "" when unknown
	 */
	public static String getVersionName(Context context){
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getPhoneModel(){
		return Build.MODEL;
	}
	
	/**
	 * The app's folder on external storage, or its internal files folder when there is no
	 * external storage. Has no trailing separator.
	 */
	public static String getExternalPath(Context context){
		File dir = context.getExternalFilesDir(null);
		if(dir == null){
			dir = context.getFilesDir();
		}
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
	
	/**
	 * The app's cache folder on external storage, or its internal cache folder when there is no
	 * external storage. Has no trailing separator.
	 */
	public static String getExternalCachePath(Context context){
		File dir = context.getExternalCacheDir();
		if(dir == null){
			dir = context.getCacheDir();
		}
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
	
	private static Bundle buildIdBundle(String id){
		Bundle b = new Bundle();
		b.putString("id", id);
		return b;
	}
	
	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo(Context context){
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			return null;
		}
	}
}
