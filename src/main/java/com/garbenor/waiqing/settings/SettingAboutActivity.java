package com.garbenor.waiqing.settings;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Guidance;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;

public class SettingAboutActivity extends XBaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView content=(TextView)findViewById(R.id.tvAboutInfo);
		content.setText(getString(R.string.setting_about_info)+SystemUtils.getVersionName(this));
		
		TextView time=(TextView)findViewById(R.id.tvTime);
	 	Calendar cal=Calendar.getInstance();
	 	SpannableStringBuilder ssb=new SpannableStringBuilder(getString(R.string.setting_about_copyright, cal.get(Calendar.YEAR)+" ")); 
	 	ssb.setSpan(new RelativeSizeSpan(1.1f),0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	 	time.setText(ssb);
	 	
		ImageView iv = (ImageView) findViewById(R.id.ivLogo);
		Guidance guidance=Guidance.read();
	 	// Both branches pass the same default drawable; without Guidance the image source is null.
	 	if(guidance!=null){
			XApplication.setBitmap(iv, guidance.about,R.drawable.setting_about_logo);
		}else{
			XApplication.setBitmap(iv, null, R.drawable.setting_about_logo);
		}
	 	WUtils.initBottomTabUI(this);
		findViewById(R.id.about).setOnClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setting_title_about;
		ba.mActivityLayoutId = R.layout.setting_activity_about;
	}

	@Override
	public void onClick(View v) {
		// Ignores which view was clicked, since only the about view is registered.
		SystemUtils.launchActivity(this, AppIntroduceActivity.class);
	}

}
