/*
 * Login screen that checks company, user and password are filled in. It then clears the stored
 * server state and pushes an HTTP_Login event, whose success is handled by the registered
 * LoginFinishPlugin. Company and user are prefilled from preferences, but the password is not. In
 * debug builds, rapid logo taps cycle the server type. run() resets the tap count one second after
 * the last tap. isRunning is true from onCreate until onDestroy.
 */
package com.garbenor.waiqing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.ui.experience.ExperienceRegisterActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class LoginActivity extends XBaseActivity 
		implements View.OnClickListener,Runnable{
	
	/**
	 * Static flag that other code can check to see whether a login screen is alive.
	 */
	public static boolean isRunning;
	
	@ViewInject(id=R.id.etCompany)
	EditText mEditTextCompany;
	@ViewInject(id=R.id.etUser)
	EditText mEditTextUser;
	@ViewInject(id=R.id.etPwd)
	EditText mEditTextPwd;
	
	/**
	 * mClickLogoTimes counts logo taps, and mClickLoginInfoIndex is the position in
	 * mClickLoginInfos for cycling preset credentials.
	 */
	private int mClickLogoTimes,mClickLoginInfoIndex = 0;
	private List<LoginInfo> mClickLoginInfos = new ArrayList<LoginInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDestroyWhenLoginActivityLaunch = false;
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		// Fills the @ViewInject fields; this must happen before the edit texts are used below.
		FinalActivity.initInjectedView(this);
		
		isRunning = true;
		
		// Entering the login screen drops any server info held from before.
		WQApplication.setServerInfo(null);
		
		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.viewLogo).setOnClickListener(this);
		findViewById(R.id.btnExperience).setOnClickListener(this);
		
		// The plugin receives the login event's result and opens the main screen on success.
		registerPlugin(new LoginFinishPlugin());
		
		mIsEditTextClickOutSideSwallowTouch = false;
		registerEditTextForClickOutSideHideIMM(mEditTextUser);
		registerEditTextForClickOutSideHideIMM(mEditTextCompany);
		registerEditTextForClickOutSideHideIMM(mEditTextPwd);
		
		
		mEditTextCompany.setText(WQSharedPreferenceDefine.getStringValue("com_name", ""));
		mEditTextUser.setText(WQSharedPreferenceDefine.getStringValue("httpuser", ""));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mHasTitle = false;
	}
	
	public static void launchNewTask(Context context){
		Intent intent = SystemUtils.createSingleTaskIntent(context, LoginActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnOK){
			// Text is trimmed, so a field holding only spaces counts as empty.
			String company = SystemUtils.getTrimText(mEditTextCompany);
			String name = SystemUtils.getTrimText(mEditTextUser);
			String pwd = SystemUtils.getTrimText(mEditTextPwd);
			// Fields are checked in order company, user, password, and only the first empty one
			// gets a toast.
			if(TextUtils.isEmpty(company)){
				mToastManager.show(R.string.login_toast_input_company);
			}else if(TextUtils.isEmpty(name)){
				mToastManager.show(R.string.login_toast_input_user);
			}else if(TextUtils.isEmpty(pwd)){
				mToastManager.show(R.string.login_toast_input_pwd);
			}else{
				// The company is saved before the request, and old server info and experience type
				// are cleared so the new login starts fresh.
				WQSharedPreferenceDefine.setStringValue("com_name", company);
				WQApplication.setServerInfo(null);
				WQApplication.setNotifyFunExpire(true);
				ServerInfo.delete();
				WQApplication.setExperienceType("");
				pushEvent(WQEventCode.HTTP_Login, name, pwd, false);
			}
		}else if(id == R.id.viewLogo){
			if(WUtils.isDebug()){
				// five quick taps on the logo cycle through the server types
				if(++mClickLogoTimes >= 5){
					int serverType = WUtils.getServerType();
					if(serverType == 0){
						serverType = 1;
					}else if(serverType == 1){
						serverType = 2;
					}else{
						serverType = 0;
					}
					SharedPreferenceDefine.setIntValue("servertype", serverType);
					mClickLogoTimes = 0;
					if(serverType == 1){
						mToastManager.show("已切换到测试服务器");
					}else if(serverType == 2){
						mToastManager.show("已切换到升级服务器");
					}else{
						mToastManager.show("已切换到正式服务器");
					}
				}
				// Each tap pushes run() back to one second later. Taps must be under a second
				// apart, or the count returns to zero before it reaches five.
				XApplication.getMainThreadHandler().removeCallbacks(this);
				XApplication.getMainThreadHandler().postDelayed(this, 1000);
			}
		}else if(id == com.garbenor.library.R.id.view){
			// The index is incremented before use, so with three presets the first tap shows entry
			// 1, then 2, then wraps to 0.
			if(WUtils.isDebug() && mClickLoginInfos.size() > 0){
				++mClickLoginInfoIndex;
				if(mClickLoginInfoIndex >= mClickLoginInfos.size()){
					mClickLoginInfoIndex = 0;
				}
				LoginInfo loginInfo = mClickLoginInfos.get(mClickLoginInfoIndex);
				mEditTextCompany.setText(loginInfo.company);
				mEditTextUser.setText(loginInfo.name);
				mEditTextPwd.setText(loginInfo.pwd);
			}
		}else if(id == R.id.btnExperience){
			SystemUtils.launchActivity(this, ExperienceRegisterActivity.class);
		}
	}

	@Override
	public void run() {
		mClickLogoTimes = 0;
	}
	
	/**
	 * Preset company, user and password for the debug fill-in cycle.
	 */
	protected static class LoginInfo{
		String company,name,pwd;

		public LoginInfo(String company, String name, String pwd) {
			super();
			this.company = company;
			this.name = name;
			this.pwd = pwd;
		}
		/**
		 * The fields are filled from the JSON object by JsonParseUtils.
		 */
		public LoginInfo(JSONObject json){
			JsonParseUtils.parse(json, this);
		}
		
	}
}
