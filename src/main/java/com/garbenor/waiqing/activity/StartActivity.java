package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

/**
 * The launcher: on first use it shows the guide pages, then it opens the main screen when a kept
 * login is still valid, or the login screen.
 */
public class StartActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SharedPreferenceDefine.getBooleanValue(WQSharedPreferenceDefine.KEY_FirstUse, true)){
			setContentView(R.layout.activity_start);
			ViewPager pager = (ViewPager)findViewById(R.id.pager);
			pager.setAdapter(new StartPagerAdapter(this, this));
		}else{
			launchNext();
		}
	}

	@Override
	public void onClick(View v) {
		SharedPreferenceDefine.setBooleanValue(WQSharedPreferenceDefine.KEY_FirstUse, false);
		launchNext();
	}

	private void launchNext(){
		if(WQApplication.isLogined()){
			SystemUtils.launchActivity(this, MainActivity.class);
		}else{
			SystemUtils.launchActivity(this, LoginActivity.class);
		}
		finish();
	}

	/**
	 * The guide pages; the last one has a start button when a listener is given.
	 */
	public static class StartPagerAdapter extends PagerAdapter{

		private final Context mContext;
		private final View.OnClickListener mStartListener;
		private final String[] mPages;

		public StartPagerAdapter(Context context, View.OnClickListener startListener){
			mContext = context;
			mStartListener = startListener;
			mPages = context.getResources().getStringArray(R.array.start_guides);
		}

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LinearLayout page = new LinearLayout(mContext);
			page.setOrientation(LinearLayout.VERTICAL);
			page.setGravity(Gravity.CENTER);
			TextView tv = new TextView(mContext);
			tv.setText(mPages[position]);
			tv.setTextSize(22);
			tv.setGravity(Gravity.CENTER);
			page.addView(tv);
			if(mStartListener != null && position == mPages.length - 1){
				Button btn = new Button(mContext);
				btn.setId(R.id.btnOK);
				btn.setText(R.string.start_use);
				btn.setOnClickListener(mStartListener);
				page.addView(btn);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
}
