/*
 * Phone verification screen for entering the experience mode. The user requests a code for an
 * 11-digit phone number and then submits the phone and the code, and each request runs as an event
 * through one of the two HTTP runners. A successful code request starts a 60-second countdown that
 * disables the request button. A successful submission logs in with the returned account and
 * password, and a successful login finishes the screen. The countdown reposts this activity as a
 * Runnable on the button and is stopped in onDestroy.
 */
package com.garbenor.waiqing.ui.experience;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.SucuessFinishActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ExperienceRegisterActivity extends XBaseActivity
		implements View.OnClickListener,Runnable{
	
	@ViewInject(id = R.id.etPhone)
	EditText mEditTextPhone;
	@ViewInject(id = R.id.etCode)
	EditText mEditTextCode;
	@ViewInject(id = R.id.tvGet)
	TextView mTextViewGet;
	
	/**
	 * Taken from elapsedRealtime, so changes to the wall clock do not affect the countdown.
	 */
	private long mCountDownStartTime;
	/**
	 * Countdown length in milliseconds.
	 */
	private long mCountDownTotalTime = 60000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FinalActivity.initInjectedView(this);
		setIsXProgressFocusable(true);
		mTextViewGet.setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mEditTextPhone.requestFocus();
		
		// The registered handler finishes this screen once the login event succeeds.
		registerActivityEventHandlerEx(WQEventCode.HTTP_Login, new SucuessFinishActivityEventHandler());
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetVerifyCode, new GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_SubmitVerifyCode, new SubmitRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.login_experience;
		ba.mActivityLayoutId = R.layout.experience_activity_register;
		ba.mAddBackButton = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopCountDown();
	}
	
	@Override
	public void onClick(View v) {
		String phone;
		switch(v.getId()){
		case R.id.tvGet:
			phone = SystemUtils.getTrimText(mEditTextPhone);
			// Empty input gets its own toast; non-empty input that fails checkPhone shows that
			// method's toast instead.
			if(TextUtils.isEmpty(phone)){
				mToastManager.show(R.string.experience_toast_inputphone);
			}else if(checkPhone(phone)){
				pushEvent(WQEventCode.HTTP_GetVerifyCode, phone);
			}
			break;
		case R.id.btnOK:
			phone = SystemUtils.getTrimText(mEditTextPhone);
			String code = SystemUtils.getTrimText(mEditTextCode);
			if(TextUtils.isEmpty(phone)){
				mToastManager.show(R.string.experience_toast_inputphone);
			}else if(checkPhone(phone)){
				if(TextUtils.isEmpty(code)){
					mToastManager.show(R.string.experience_toast_code);
				}else{
					pushEvent(WQEventCode.HTTP_SubmitVerifyCode, phone,code);
				}
			}
			break;
		}
	}
	
	/**
	 * Accepts exactly 11 digits and shows the error toast itself, so callers only need the
	 * boolean.
	 */
	public boolean checkPhone(String phone){
		if(phone.length() == 11 && TextUtils.isDigitsOnly(phone)){
			return true;
		}
		mToastManager.show(R.string.experience_phone_error);
		return false;
	}
	
	public void startCountDown(){
		// Clearing pending ticks first keeps a restart during a running countdown from starting a
		// second chain of ticks.
		mTextViewGet.removeCallbacks(this);
		mCountDownStartTime = SystemClock.elapsedRealtime();
		mTextViewGet.setEnabled(false);
		SystemUtils.setTextColorResId(mTextViewGet, com.garbenor.library.R.color.gray);
		run();
	}
	
	public void stopCountDown(){
		mTextViewGet.removeCallbacks(this);
		mTextViewGet.setText(R.string.experience_get_verify_code);
		mTextViewGet.setEnabled(true);
		SystemUtils.setTextColorResId(mTextViewGet, R.color.blue);
	}
	
	@Override
	public void run() {
		// Measured from the start time on every tick rather than decremented, so late ticks do not
		// drift; 12,400 ms after start, 47,600 ms remain and the button shows 47. It shows 0 until
		// the remaining time goes negative.
		long remainTime = mCountDownTotalTime - (SystemClock.elapsedRealtime() - mCountDownStartTime);
		if(remainTime >= 0){
			mTextViewGet.setText(getString(R.string.experience_reget,remainTime/1000));
			mTextViewGet.postDelayed(this, 500);
		}else{
			stopCountDown();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_SubmitVerifyCode){
			if(event.isSuccess()){
				JSONObject jo = event.findReturnParam(JSONObject.class);
				String account = WUtils.safeGetString(jo, "account");
				String pwd = WUtils.safeGetString(jo, "pwd");
				WQApplication.setExperienceType("dichan");
				// Logs in with the account returned by the submit runner; the login handler then
				// finishes the screen.
				pushEvent(WQEventCode.HTTP_Login, account,pwd,false);
			}
		}else if(code == WQEventCode.HTTP_GetVerifyCode){
			if(event.isSuccess()){
				startCountDown();
				mToastManager.show(R.string.experience_code_send);
			}
		}
	}
	
	private static class GetRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			String phone = event.findParam(String.class);
			RequestParams rp = new RequestParams();
			rp.add("phone", phone);
			doPost(event, URLUtils.getCompleteUrl("/experience/code"), rp);
			event.setSuccess(true);
		}
	}
	private static class SubmitRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			// Parameters arrive in the order onClick pushed them: phone, then code.
			String phone = (String)event.getParamAtIndex(0);
			String code = (String)event.getParamAtIndex(1);
			RequestParams rp = new RequestParams();
			rp.add("phone", phone);
			rp.add("code", code);
			JSONObject jo = doPost(event, URLUtils.getCompleteUrl("/experience/login"), rp);
			ServerInfo si = new ServerInfo(jo);
			// The server info is stored and saved inside the runner, before onEventRunEnd pushes
			// the login event that follows.
			WQApplication.setServerInfo(si);
			ServerInfo.save(si);
			event.addReturnParam(jo);
			event.setSuccess(true);
		}
	}
}
