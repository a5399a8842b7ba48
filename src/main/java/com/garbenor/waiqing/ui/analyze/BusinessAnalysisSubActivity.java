/*
 * Web view screen that turns xbwq scheme navigations from its page into native actions. These open
 * landscape or portrait full-screen web views, show or hide the title bar, retitle it, launch
 * visit list and record screens, or start a date-range chooser. The chosen range goes back to the
 * page as a Page.setTime call in onActivityResult, matched by mRequestCodeChooseTime. URLs without
 * the scheme go to the base handler.
 */
package com.garbenor.waiqing.ui.analyze;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.WebViewActivity;
import com.garbenor.waiqing.activity.choose.OneYearRangeChooseStartAndEndDateFindActivity;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitDetailTabActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitTabActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitTimesActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class BusinessAnalysisSubActivity extends WebViewActivity{
	
	/**
	 * Request code that ties the time_select launch to its result.
	 */
	private int mRequestCodeChooseTime = 500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Put on the intent before super.onCreate, so it is already present while the base class's
		// creation runs.
		getIntent().putExtra("show_bottom", true);
		super.onCreate(savedInstanceState);
		mHandleTelUrl = false;
		mHandleBackPress = true;
		
	}
	

	@Override
	protected void onInitWebView() {
		super.onInitWebView();
	}
	
	@Override
	protected boolean onOverrideUrlLoading(String url) {
		boolean ret = true;
		// Every xbwq URL returns true, even one that no branch matches, so the web view never
		// loads it.
		if (url.startsWith("xbwq")) {
			if (url.startsWith("xbwq://navigate.full.landscape")){
				// The text after '?' is URL-decoded and parsed as JSON, and its "url" value is
				// loaded in the new screen; with no '?' nothing happens, and bad JSON or a missing
				// key is only logged.
				int index = url.indexOf("?");
				if (index >= 0){
					String json = url.substring(index + 1);
					try {
						Class<BusinessAnalysisLandScapeActivity> clazz = BusinessAnalysisLandScapeActivity.class;
						json = URLDecoder.decode(json);
						Bundle bundle = buildLaunchBundle(new JSONObject(json).getString("url"), false);
						SystemUtils.launchActivity(this, clazz, bundle);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (url.startsWith("xbwq://navigate.full.portrait")){
				int index = url.indexOf("?");
				if (index >= 0){
					String json = url.substring(index + 1);
					try {
						Class<BusinessAnalysisPortraitActivity> clazz = BusinessAnalysisPortraitActivity.class;
						json = URLDecoder.decode(json);
						Bundle bundle = buildLaunchBundle(new JSONObject(json).getString("url"), false);
						SystemUtils.launchActivity(this, clazz, bundle);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (url.startsWith("xbwq://navigate.full.exit")){
				// Leaving full screen brings back both the title bar and the hlv view.
				mRelativeLayoutTitle.setVisibility(View.VISIBLE);
				this.findViewById(R.id.hlv).setVisibility(View.VISIBLE);
			}else if (url.startsWith("xbwq://ui-event.hide.top")) {
				mRelativeLayoutTitle.setVisibility(View.GONE);
			}else if (url.startsWith("xbwq://ui-event.show.top")){
				mRelativeLayoutTitle.setVisibility(View.VISIBLE);
			}else if (url.startsWith("xbwq://ui-event.update.title")) {
				String title = WUtils.getUrlParam(url, "title");
				if (!TextUtils.isEmpty(title)){
					mTextViewTitle.setText(title);
				}
			}
			else if (url.startsWith("xbwq://navigate.native.visit_list")) {
				Intent intent = new Intent(this, ClientVisitTabActivity.class);
				// If a visit list is already in the task, CLEAR_TOP finishes the screens above it
				// rather than stacking another on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (url.startsWith("xbwq://navigate.native.visit_time_list")) {
				// The params query value is JSON; its fields are copied into a string map and
				// passed to the next screen as HTTP values.
				String jsonString = WUtils.getUrlParam(url, "params");
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					HashMap<String, String> map = new HashMap<String, String>();
					WUtils.safePutJsonObjectToMap(map, jsonObject);
					Bundle bundle = new Bundle();
					ActivityValueTransfer.addAllHttpMapValue(bundle, map);
					SystemUtils.launchActivity(this, ClientVisitTimesActivity.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(url.startsWith("xbwq://navigate.native.client_visit_record_list")) {
				String jsonString = WUtils.getUrlParam(url, "params");
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					// Only cli_id is read; the second argument is passed empty.
					ClientManageDetailTabActivity.launchWithVisitRecord(this, jsonObject.getString("cli_id"),"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(url.startsWith("xbwq://navigate.native.user_visit_record_list/")) {
				String jsonString = WUtils.getUrlParam(url, "params");
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					Bundle bundle = new Bundle();
					// Here the map is the helper's return value, with null passed in place of a
					// map.
					ActivityValueTransfer.addAllHttpMapValue(bundle, WUtils.safePutJsonObjectToMap(null, jsonObject));
					SystemUtils.launchActivity(this, ClientVisitDetailTabActivity.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (url.startsWith("xbwq://interact.native.time_select")) {
				String jsonString = WUtils.getUrlParam(url, "params");
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					// getLong throws if either key is missing or not numeric; the exception is
					// caught and logged, and no chooser opens.
					long timeStart = jsonObject.getLong("time_start");
					long timeEnd = jsonObject.getLong("time_end");
					FindActivity.FindResult findResult = new FindActivity.FindResult("");
					findResult.start_time = timeStart;
					findResult.end_time = timeEnd;
					
					Bundle bundle = new Bundle();
					// The chooser gets the custom-date label as its id and a FindResult preloaded
					// with the page's range.
					bundle.putString("id", getString(R.string.custom_date));
					bundle.putSerializable("data", findResult);
					
					SystemUtils.launchActivityForResult(this, 
							OneYearRangeChooseStartAndEndDateFindActivity.class,bundle,mRequestCodeChooseTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else {
			ret = super.onOverrideUrlLoading(url);
		}
		return ret;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result of this request is forwarded; a cancel leaves the page's range
		// unchanged.
		if (requestCode == mRequestCodeChooseTime && resultCode == RESULT_OK){
			FindActivity.FindResult findResult = WUtils.getReturnFindResult(data);
			
			// Both times are formatted as integers; e.g. start 100 and end 200 give
			// javascript:Page.setTime(100, 200), which loadUrl runs in the page.
			String js = String.format("javascript:Page.setTime(%d, %d)", findResult.start_time,findResult.end_time);
			
			mWebView.loadUrl(js);
		}
	}
}
