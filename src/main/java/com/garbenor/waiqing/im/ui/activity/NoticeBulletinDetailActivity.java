/*
 * Shows one notice bulletin's title, time and HTML body for the id passed in the intent. A
 * pull-down refresh pushes HTTP_NoticeBulletinDetail, and GetRunner fetches the notice from
 * /message/getnotice. On success the title and time are set straight away. The HTML is loaded into
 * the WebView only after a background call returns the server info, whose url is the base URL. The
 * list holds a single prebuilt row containing these views.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class NoticeBulletinDetailActivity extends PullToRefreshActivity {

	@ViewInject(id = R.id.tvTitle)
	TextView mTextViewTitle;
	@ViewInject(id = R.id.tvTime)
	TextView mTextViewTime;
	@ViewInject(id = R.id.wb)
	WebView mWebView;
	
	/**
	 * Read from the intent in onCreate; every refresh sends this id to the server.
	 */
	private String mId;

	protected WebViewClient	mWebViewClient 	= new WebViewClient(){
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// links carrying an "imgurl" parameter open the photo viewer; no link navigates the page
			String pic = WUtils.getUrlParam(url, "imgurl");
			if(!TextUtils.isEmpty(pic)){
				LookPhotosActivity.launch(NoticeBulletinDetailActivity.this, pic, null);
			}
			// Returning true blocks navigation for every link. Links whose imgurl parameter is
			// non-empty open the photo viewer.
			return true;
		}
	};
	protected WebChromeClient mWebChromeClient = new WebChromeClient(){};
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mId = getIntent().getStringExtra("id");
		
      	mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      	// JavaScript is on and zoom is off. The wide viewport together with overview mode scales
      	// the page to the view's width.
      	mWebView.getSettings().setJavaScriptEnabled(true);
      	mWebView.getSettings().setSupportZoom(false);
      	mWebView.getSettings().setUseWideViewPort(true);
      	mWebView.getSettings().setLoadWithOverviewMode(true);
      	mWebView.setWebViewClient(mWebViewClient);
      	mWebView.setWebChromeClient(mWebChromeClient);
      	// The WebView is made non-focusable so it takes no focus away from the list.
      	mWebView.setFocusableInTouchMode(false);
      	mWebView.setFocusable(false);
      	
      	mEventManager.registerEventRunner(WQEventCode.HTTP_NoticeBulletinDetail, new GetRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.notice_bulletin_detail;
		baseAttribute.mAddBackButton = true;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	@Override
	public void onPullDownToRefresh() {
		// The id goes in as the first event param, which GetRunner reads at index 0.
		pushEventRefresh(WQEventCode.HTTP_NoticeBulletinDetail, mId);
	}
	

	@Override
	public ListAdapter onCreateAdapter() {
		return new DetailAdapter(this);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// Title and time are filled before the body, which waits for the asynchronous
			// server-info call.
			final Detail d = event.findReturnParam(Detail.class);
			mTextViewTitle.setText(d.title);
			mTextViewTime.setText(DateFormatUtils.format(d.time, DateFormatUtils.dfBarsYMdHm));
			
			// content is loaded against the server's base url so relative links resolve
			new AsyncTask<Void, Void, ServerInfo>(){

				@Override
				protected ServerInfo doInBackground(Void... params) {
					ServerInfo info = null;
					try {
						// If the server-info request throws, info stays null and the page content
						// is never loaded.
						info = WQApplication.requestGetServerInfo();
					} catch (Exception e) {
					}
					return info;
				}
				
				@Override
				protected void onPostExecute(ServerInfo result) {
					if(result != null){
						// The HTML is loaded against the server's url as its base.
						mWebView.loadDataWithBaseURL(result.url, d.content, "text/html", "utf-8","");
					}
				}
				
			}.execute();
		}
	}
	
	private static class DetailAdapter extends HideableAdapter{
		
		/**
		 * One inflated view, built once in the constructor and returned for every position.
		 */
		View mConvertView;
		
		public DetailAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.notice_bulletin_adapter_detail);
			// Binds the injected view fields of the given context, here the activity, to views in
			// this layout. That is how mTextViewTitle, mTextViewTime and mWebView get set.
			FinalActivity.initInjectedView(context, mConvertView);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	private static class Detail{
		String title;
		String content;
		long 	time;
		public Detail(JSONObject jo){
			JsonParseUtils.parse(jo, this);
		}
	}
	
	private static class GetRunner extends XHttpRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			// The id comes from the first event param, pushed by onPullDownToRefresh.
			String id = (String)event.getParamAtIndex(0);
			RequestParams params = new RequestParams();
			params.add("id", id);
			JSONObject jo = doPost(event, "/message/getnotice", params);
			
			// Detail reads title, content and time from the response through JsonParseUtils.parse.
			event.addReturnParam(new Detail(jo));
			
			event.setSuccess(true);
		}
		
	}
}
