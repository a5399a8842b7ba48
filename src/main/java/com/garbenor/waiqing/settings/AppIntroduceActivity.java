/*
 * Shows the app introduction as a pager that reuses StartActivity's page adapter. If inflating the
 * layout runs out of memory, it shows a toast, finishes and exits the process.
 */
package com.garbenor.waiqing.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing_dichan.R;

public class AppIntroduceActivity extends Activity{
	private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_appintroduce);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			ToastManager.getInstance(this).show(R.string.toast_out_of_memory);
			finish();
			System.exit(0);
			// Returning here keeps findViewById from running against a layout that never inflated.
			return;
		}
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new StartActivity.StartPagerAdapter(this, null));
		pager.setVisibility(View.VISIBLE);
	}

}
