package com.garbenor.waiqing.activity;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityScreen;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.XException;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.view.UnreadNumberView;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import it.sephiroth.android.library.widget.HListView;

import android.widget.BaseAdapter;

/**
 * An ActivityGroup with the frame of a BaseActivity: its screen (title bar, content area with
 * fail view, progress and yes/no dialogs) is built from a BaseAttribute filled in
 * onInitAttribute. It can add a bottom row of tab buttons (R.id.hlv) and, for subclasses that
 * act as a SlidingActivityBase, a sliding menu behind the content.
 */
public class XActivityGroup extends ActivityGroup implements EventManager.OnEventListener,
		OnChildViewClickListener{
	
	/**
	 * The attribute of a group; filled in onInitAttribute like that of a BaseActivity.
	 */
	public static class BaseAttribute extends BaseActivity.BaseAttribute{
	}
	
	protected BaseAttribute			mBaseAttribute;
	protected BaseScreen			mScreen;
	protected TextView				mTextViewTitle;
	protected RelativeLayout		mRelativeLayoutTitle;
	protected View					mViewTitleRight;
	protected View					mViewTitleLeft;
	protected UnreadNumberView		mViewUnread;
	
	protected AndroidEventManager	mEventManager = AndroidEventManager.getInstance();
	protected ToastManager			mToastManager;
	
	protected boolean				mIsResume;
	
	/** the bottom button row (back button first); shown by addTabButtonView */
	protected TabButtonAdapter		mTabButtonAdapter;
	protected HListView				mTabButtonView;
	
	private SlidingMenu				mSlidingMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToastManager = ToastManager.getInstance(this);
		mBaseAttribute = new BaseAttribute();
		onInitAttribute(mBaseAttribute);
		XApplication app = XApplication.getApplication();
		mScreen = app == null ? new ActivityScreen(this, mBaseAttribute) 
				: app.onCreateScreen(this, mBaseAttribute);
		if(mBaseAttribute.mSetContentView){
			mScreen.onCreate();
			mTextViewTitle = mScreen.getTextViewTitle();
			mRelativeLayoutTitle = mScreen.getViewTitle();
			String title = getIntent().getStringExtra("title");
			if(title != null && mTextViewTitle != null){
				mTextViewTitle.setText(title);
			}
		}
		mTabButtonAdapter = new TabButtonAdapter(this);
		mTabButtonAdapter.addBackItem();
		mTabButtonAdapter.setOnChildViewClickListener(this);
		mEventManager.addEventListener(EventCode.LoginActivityLaunched, this);
	}
	
	/**
	 * Fill in the attribute (layout, title, back button) before the frame is built.
	 */
	protected void onInitAttribute(BaseActivity.BaseAttribute ba){
	}
	
	/**
	 * The same as onInitAttribute(BaseActivity.BaseAttribute), for subclasses that name the
	 * attribute BaseAttribute; both are called.
	 */
	protected void onInitAttribute(BaseAttribute ba){
		onInitAttribute((BaseActivity.BaseAttribute)ba);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(mSlidingMenu != null && mSlidingMenu.getParent() == null){
			mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		}
		mScreen.onPostCreate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEventManager.removeEventListener(EventCode.LoginActivityLaunched, this);
		mScreen.onDestroy();
	}
	
	/** A group's launches pass the launch intercepters like those of a BaseActivity (the function context). */
	@Override
	public void startActivityForResult(android.content.Intent intent, int requestCode, Bundle options) {
		com.garbenor.core.ActivityLaunchManager.getInstance().onLaunchActivity(intent, this);
		super.startActivityForResult(intent, requestCode, options);
	}
	
	public BaseScreen getBaseScreen(){
		return mScreen;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == EventCode.LoginActivityLaunched){
			finish();
		}
	}
	
	// ---- title bar ----
	
	public View addTextButtonInTitleRight(int textId){
		mViewTitleRight = mScreen.addTextButtonInTitleRight(textId, mTitleRightClickListener);
		return mViewTitleRight;
	}
	
	private final View.OnClickListener mTitleRightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onTitleRightButtonClicked(v);
		}
	};
	
	protected void onTitleRightButtonClicked(View v){
	}
	
	/**
	 * A text button at the left of the title; clicks go to onClick when this group is a
	 * View.OnClickListener.
	 */
	public View addTextButtonInTitleLeft(int textId){
		mViewTitleLeft = WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, textId);
		if(this instanceof View.OnClickListener){
			mViewTitleLeft.setOnClickListener((View.OnClickListener)this);
		}
		return mViewTitleLeft;
	}
	
	/**
	 * A badge at the top right of the left title button; hidden until a number is set.
	 */
	public UnreadNumberView addUnreadViewInTitleLeft(){
		if(mViewUnread == null && mRelativeLayoutTitle != null && mViewTitleLeft != null){
			mViewUnread = new UnreadNumberView(this);
			mViewUnread.setBackgroundResource(R.drawable.tab_badge);
			mViewUnread.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(mViewTitleLeft.getId() == View.NO_ID){
				mViewTitleLeft.setId(View.generateViewId());
			}
			lp.addRule(RelativeLayout.ALIGN_RIGHT, mViewTitleLeft.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, mViewTitleLeft.getId());
			mRelativeLayoutTitle.addView(mViewUnread, lp);
		}
		return mViewUnread;
	}
	
	// ---- bottom tab buttons ----
	
	/**
	 * Shows the bottom row of tab buttons (back first), once; the layout's R.id.hlv is used when
	 * it has one, else the row is laid over the bottom of the window.
	 */
	public TabButtonAdapter addTabButtonView(){
		if(mTabButtonView == null){
			View v = findViewById(R.id.hlv);
			if(v instanceof HListView){
				mTabButtonView = (HListView)v;
			}else{
				mTabButtonView = new HListView(this);
				mTabButtonView.setId(R.id.hlv);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
				lp.gravity = Gravity.BOTTOM;
				addContentView(mTabButtonView, lp);
			}
			mTabButtonView.setVisibility(View.VISIBLE);
			mTabButtonView.setAdapter(mTabButtonAdapter);
		}
		return mTabButtonAdapter;
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		if(item instanceof TabButtonAdapter.TabButtonInfo){
			onTabButtonClicked((TabButtonAdapter.TabButtonInfo)item);
		}
	}
	
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi){
	}
	
	// ---- sliding menu ----
	
	/**
	 * Call before super.onCreate: the content is put on a sliding menu, whose behind view is set
	 * with setBehindContentView.
	 */
	public void createSlidingActivityHelper(Bundle savedInstanceState){
		if(mSlidingMenu == null){
			mSlidingMenu = new SlidingMenu(this);
		}
	}
	
	public SlidingMenu getSlidingMenu(){
		return mSlidingMenu;
	}
	
	public void setBehindContentView(View view){
		mSlidingMenu.setMenu(view);
	}
	
	@Override
	public void onBackPressed() {
		if(mSlidingMenu != null && mSlidingMenu.isMenuShowing()){
			mSlidingMenu.showContent();
			return;
		}
		super.onBackPressed();
	}
	
	// ---- dialogs and content status ----
	
	public void showXProgressDialog(){
		mScreen.showXProgressDialog(null);
	}
	
	public void dismissXProgressDialog(){
		mScreen.dismissXProgressDialog();
	}
	
	public void setIsXProgressFocusable(boolean bFocusable){
		mScreen.setIsXProgressFocusable(bFocusable);
	}
	
	public void hideFailView(){
		mScreen.hideFailView();
	}
	
	/**
	 * Shows the fail view over the content with the event's failure message.
	 */
	protected void handleEventFail(Event event){
		Exception e = event.getFailException();
		CharSequence text;
		if(e instanceof XException && e.getMessage() != null){
			text = e.getMessage();
		}else{
			text = getString(com.garbenor.library.R.string.toast_disconnect);
		}
		mScreen.setFailText(text);
		mScreen.showFailView();
	}
}
