package com.garbenor.waiqing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.NameObject;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.List;

/**
 * Pages through the records of several users, one page per user: the "users" extra holds them
 * (NameObjects, e.g. BaseUser) and "page" the one shown first. Each page runs the function's sub
 * activity with this screen's extras plus the user's "id" and "name". Without users there is one
 * page with this screen's extras.
 */
public class BaseUserSwitchViewPagerActivity extends TitleTabViewPagerActivityGroup{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDirectLoad = false;
		if(mTabWidget != null){
			mTabWidget.setVisibility(View.GONE);
		}
		
		Class<?> clazz = getSubActivityClass(WUtils.getFunId(this));
		if(clazz == null){
			finish();
			return;
		}
		Serializable s = getIntent().getSerializableExtra("users");
		if(s instanceof List && ((List<?>)s).size() > 0){
			for(Object o : (List<?>)s){
				if(o instanceof NameObject){
					NameObject no = (NameObject)o;
					Intent i = buildPageIntent(clazz);
					i.putExtra("id", no.getId());
					i.putExtra("name", no.getName());
					addTab(no.getName(), i);
				}
			}
		}else{
			addTab(getIntent().getStringExtra("name"), buildPageIntent(clazz));
		}
		addTabButtonView();
		initViewPager();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_viewpager_no_title;
		ba.mAddBackButton = false;
	}
	
	private Intent buildPageIntent(Class<?> clazz){
		Intent i = new Intent(this, clazz);
		Bundle b = getIntent().getExtras();
		if(b != null){
			i.putExtras(b);
			i.removeExtra("users");
			i.removeExtra("page");
		}
		return i;
	}
	
	/**
	 * The activity a page runs; by default the sub activity of the function.
	 */
	public Class<?> getSubActivityClass(String funId){
		return FunReflectManager.getSubActivityClass(funId);
	}
	
	/**
	 * The name of the user whose page the intent starts.
	 */
	public String getUserName(Intent i){
		return i.getStringExtra("name");
	}
}
