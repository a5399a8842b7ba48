package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity group showing one child activity per page of a ViewPager (R.id.pager), with a row
 * of tab titles (R.id.tab) to switch pages. Add the pages with addTab, then call initViewPager;
 * the "page" extra picks the first page. With mDirectLoad every child starts in initViewPager,
 * else a child starts when its page is built. Each child gets this screen's extras as well, except
 * those its own intent sets.
 */
public class TitleTabViewPagerActivityGroup extends XActivityGroup implements ViewPager.OnPageChangeListener{
	
	protected ViewPager			mViewPager;
	protected LinearLayout		mTabWidget;
	
	protected List<Intent>		mIntents = new ArrayList<Intent>();
	protected List<String>		mTitles = new ArrayList<String>();
	
	protected boolean			mDirectLoad = true;
	
	private int					mCurrentPos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mTabWidget = (LinearLayout)findViewById(R.id.tab);
		if(mTabWidget == null){
			// a layout whose pages reach the strip itself names it viewTab (the task detail)
			mTabWidget = (LinearLayout)findViewById(R.id.viewTab);
		}
		if(mTabWidget != null){
			mTabWidget.setOrientation(LinearLayout.HORIZONTAL);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_viewpager;
		ba.mAddBackButton = true;
	}
	
	public void addTab(int titleId, Class<?> clazz){
		addTab(getString(titleId), new Intent(this, clazz));
	}
	
	/**
	 * A page with the child started by the intent; the intent is kept (not copied), so extras put
	 * on it afterwards still reach the child.
	 */
	protected void addTab(String title, Intent intent){
		mTitles.add(title);
		mIntents.add(intent);
	}
	
	/**
	 * Builds the tab titles and the pages from the tabs added so far.
	 */
	protected void initViewPager(){
		if(mTabWidget != null){
			mTabWidget.removeAllViews();
			for(int i = 0; i < mTitles.size(); ++i){
				mTabWidget.addView(createTabView(i), 
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
		}
		if(mDirectLoad){
			for(int i = 0; i < mIntents.size(); ++i){
				startPageActivity(i);
			}
		}
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(new ActivityPagerAdapter());
		int page = getIntent().getIntExtra("page", 0);
		if(page < 0 || page >= mIntents.size()){
			page = 0;
		}
		mCurrentPos = page;
		mViewPager.setCurrentItem(page, false);
		onPageSelected(page);
	}
	
	private View createTabView(final int pos){
		View v = LayoutInflater.from(this).inflate(R.layout.viewpager_title_tab, mTabWidget, false);
		((TextView)v.findViewById(R.id.tv)).setText(mTitles.get(pos));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(pos);
			}
		});
		return v;
	}
	
	/**
	 * The intent of the page; a subclass may add extras before the child is started with it.
	 */
	protected Intent getIntent(int pos){
		return mIntents.get(pos);
	}
	
	private String getPageActivityId(int pos){
		return WUtils.getActivityId(mIntents.get(pos)) + "#" + pos;
	}
	
	private View startPageActivity(int pos){
		Intent intent = new Intent(getIntent(pos));
		if(getIntent().getExtras() != null){
			Bundle b = getIntent().getExtras();
			if(intent.getExtras() != null){
				b.putAll(intent.getExtras());
			}
			intent.replaceExtras(b);
		}
		Window w = getLocalActivityManager().startActivity(getPageActivityId(pos), intent);
		return w == null ? null : w.getDecorView();
	}
	
	/**
	 * The child of the page, or null while it has not been started.
	 */
	public Activity getActivity(int pos){
		if(pos < 0 || pos >= mIntents.size()){
			return null;
		}
		return getLocalActivityManager().getActivity(getPageActivityId(pos));
	}
	
	@Override
	public Activity getCurrentActivity() {
		return getActivity(mCurrentPos);
	}
	
	public int getCurrentPos(){
		return mCurrentPos;
	}
	
	/**
	 * The position of the first page whose intent has the action, or 0.
	 */
	public int indexOfIntentByAction(String action){
		for(int i = 0; i < mIntents.size(); ++i){
			if(TextUtils.equals(mIntents.get(i).getAction(), action)){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Destroys the children of all other pages; they start again from getIntent when shown.
	 */
	public void removeAllActivityExcludeCurrentPage(){
		for(int i = 0; i < mIntents.size(); ++i){
			if(i != mCurrentPos && getActivity(i) != null){
				WUtils.destroy(this, getPageActivityId(i));
			}
		}
		if(mViewPager.getAdapter() != null){
			mViewPager.getAdapter().notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		mCurrentPos = position;
		if(mTabWidget != null){
			for(int i = 0; i < mTabWidget.getChildCount(); ++i){
				mTabWidget.getChildAt(i).setSelected(i == position);
			}
		}
		// Starts the child of the page (if not yet) and makes it the current one.
		if(position >= 0 && position < mIntents.size()){
			startPageActivity(position);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	private class ActivityPagerAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {
			return mIntents.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = startPageActivity(position);
			if(v.getParent() instanceof ViewGroup){
				((ViewGroup)v.getParent()).removeView(v);
			}
			container.addView(v);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
