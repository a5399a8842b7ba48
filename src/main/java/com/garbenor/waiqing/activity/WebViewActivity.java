package com.garbenor.waiqing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

/**
 * Shows a web page. The page comes from the "url" extra, or from the url a
 * Http_GetWebViewUrl event pushed by the subclass returns. Extras: "title" (title text),
 * "hastab" (default true: bottom row with a back button), "show_bottom" (shows that row too).
 */
public class WebViewActivity extends XBaseActivity implements View.OnClickListener{
	
	/** true: "tel:" links open the dialer */
	protected boolean	mHandleTelUrl = true;
	/** true: back goes back in the page history before it leaves the screen */
	protected boolean	mHandleBackPress;
	
	protected WebView	mWebView;
	
	private String		mUrl;
	private boolean		mReceivedError;
	private long		mLoadFinishTime;
	
	public static Bundle buildLaunchBundle(String url, boolean bHasTab){
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putBoolean("hastab", bHasTab);
		return b;
	}
	
	public static Bundle buildLaunchBundle(String url, String title, boolean bHasTab, boolean bShowBottom){
		Bundle b = buildLaunchBundle(url, bHasTab);
		if(!TextUtils.isEmpty(title)){
			b.putString("title", title);
		}
		b.putBoolean("show_bottom", bShowBottom);
		return b;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if(title != null && mTextViewTitle != null){
			mTextViewTitle.setText(title);
		}
		
		View viewBottom = findViewById(R.id.hlv);
		if(viewBottom != null){
			boolean bShowBottom = getIntent().getBooleanExtra("hastab", true)
					|| getIntent().getBooleanExtra("show_bottom", false);
			if(bShowBottom){
				WUtils.initBottomTabUI(this);
			}else{
				viewBottom.setVisibility(View.GONE);
			}
		}
		
		mWebView = (WebView)findViewById(R.id.wv);
		onInitWebView();
		
		String url = getIntent().getStringExtra("url");
		if(!TextUtils.isEmpty(url)){
			loadUrl(url);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_webview;
	}
	
	protected void onInitWebView(){
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onOverrideUrlLoading(url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mReceivedError = false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mLoadFinishTime = SystemClock.elapsedRealtime();
				onHandlePageFinish();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mReceivedError = true;
				onHandlePageError();
			}
		});
	}
	
	protected void loadUrl(String url){
		mUrl = url;
		mReceivedError = false;
		showXProgressDialog();
		mWebView.loadUrl(url);
	}
	
	/**
	 * Loads the current page again; without one, nothing happens.
	 */
	public void refresh(){
		if(!TextUtils.isEmpty(mUrl)){
			loadUrl(mUrl);
		}
	}
	
	public boolean isReceivedError(){
		return mReceivedError;
	}
	
	/**
	 * Milliseconds since the page last finished loading; 0 while none has.
	 */
	public long getLoadTimeElapsed(){
		return mLoadFinishTime == 0 ? 0 : SystemClock.elapsedRealtime() - mLoadFinishTime;
	}
	
	/**
	 * A link the page wants to open; true = handled here, the web view does not follow it.
	 */
	protected boolean onOverrideUrlLoading(String url){
		if(url.startsWith("tel:")){
			if(mHandleTelUrl){
				try{
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	protected void onHandlePageFinish(){
		dismissXProgressDialog();
	}
	
	protected void onHandlePageError(){
		dismissXProgressDialog();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onBackPressed() {
		if(mHandleBackPress && mWebView != null && mWebView.canGoBack()){
			mWebView.goBack();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.Http_GetWebViewUrl){
			if(event.isSuccess()){
				String url = event.findReturnParam(String.class);
				if(!TextUtils.isEmpty(url)){
					loadUrl(url);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mWebView != null){
			mWebView.destroy();
		}
	}
}
