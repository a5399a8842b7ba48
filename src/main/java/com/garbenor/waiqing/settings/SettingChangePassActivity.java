/*
 * Lets the user change their password. The title's OK button validates the three fields, then
 * pushes an HTTP_ModifyPsk event carrying the MD5 of the old password and the new password as
 * typed. ModifyPskRunner, registered for that code in onCreate, posts both to /setting/pwd. On
 * success, onEventRunEnd stores the MD5 of the new password in shared preferences under "pwd".
 */
package com.garbenor.waiqing.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingChangePassActivity extends XBaseActivity{
	
	@ViewInject(id=R.id.viewBg)
	View mViewBg;
	@ViewInject(id=R.id.etPwd)
	EditText mEditTextPass;
	@ViewInject(id=R.id.tvName)
	TextView mTextViewName;
	@ViewInject(id=R.id.viewBgNew)
	View mViewBgNew;
	@ViewInject(id=R.id.etPwdNew)
	EditText mEditTextPassNew;
	@ViewInject(id=R.id.tvNameNew)
	TextView mTextViewNameNew;
	@ViewInject(id=R.id.viewBgRe)
	View mViewBgRe;
	@ViewInject(id=R.id.etPwdRe)
	EditText mEditTextPassRe;
	@ViewInject(id=R.id.tvNameRe)
	TextView mTextViewNameRe;
	
	SectionAdapter mSectionAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the @ViewInject fields; until this runs they are null, and every later use of the
		// EditTexts depends on it.
		FinalActivity.initInjectedView(this);
		
		TextView tv = (TextView) addTextButtonInTitleRight(R.string.ok);
		tv.setBackgroundResource(R.drawable.nav_btn_red_60h);
		tv.setPadding(SystemUtils.dipToPixel(this, 8), 0, SystemUtils.dipToPixel(this, 8), 0);
		tv.setTextColor(Color.WHITE);
		
		registerEditTextForClickOutSideHideIMM(mEditTextPass);
		registerEditTextForClickOutSideHideIMM(mEditTextPassNew);
		registerEditTextForClickOutSideHideIMM(mEditTextPassRe);
		
		WUtils.initBottomTabUI(this);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ModifyPsk, new ModifyPskRunner());
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		String oldPwd = mEditTextPass.getText().toString();
		String pwd = mEditTextPassNew.getText().toString();
		String rePwd = mEditTextPassRe.getText().toString();
		boolean bFillOK = false;
		
		// Checks run in order and only the first failure shows a toast, e.g. new "abc" with repeat
		// "abc" passes the match check but fails the length check (3 < 6) and shows
		// change_pass_limit.
		if(TextUtils.isEmpty(oldPwd)){
			mToastManager.show(R.string.change_pass_old_hint);
		}else if(TextUtils.isEmpty(pwd)){
			mToastManager.show(R.string.change_pass_new_hint);
		}else if(TextUtils.isEmpty(rePwd)){
			mToastManager.show(R.string.change_pass_re_hint);
		}else if(pwd.equals(rePwd)==false){
			mToastManager.show(R.string.change_pass_twice_conflict);
		}else if(pwd.length() < 6 || rePwd.length() < 6){
			mToastManager.show(R.string.change_pass_limit);
		}else{
			bFillOK = true;
		}
		
		if(bFillOK){
			
			// Parameter order is the contract with ModifyPskRunner and onEventRunEnd: index 0 is
			// the hashed old password, index 1 the new password unhashed.
			pushEventSuccessFinish(WQEventCode.HTTP_ModifyPsk, R.string.toast_modify_success, 
					Encrypter.encryptByMD5(oldPwd), pwd);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.user_info_change_pass;
		ba.mActivityLayoutId = R.layout.setting_activity_change_pass;
	}

	/**
	 * Static, so it holds no reference to the activity. If doPost throws, setSuccess is never
	 * reached, so the event is not marked successful.
	 */
	static class ModifyPskRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams rp = new RequestParams();
			rp.add("oldpwd", (String)event.getParamAtIndex(0));
			rp.add("pwd", (String)event.getParamAtIndex(1));

			doPost(event, "/setting/pwd", rp);
			event.setSuccess(true);
		}
		
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		int nCode = event.getEventCode();
		if(nCode == WQEventCode.HTTP_ModifyPsk){
			if(event.isSuccess()){
				// Index 1 is the typed new password, so it is hashed here, giving the same MD5
				// form that is sent as oldpwd.
				String pwd = (String)event.getParamAtIndex(1);
				SharedPreferenceDefine.setStringValue("pwd", Encrypter.encryptByMD5(pwd));
			}
		}
		
		// Runs after the preference is saved, so the base handling sees the updated value.
		super.onEventRunEnd(event);
	};
	
}
