/*
 * Base for comment screens with a bottom input bar. After super.onCreate it injects the views
 * declared here and wires the back and send buttons. A touch-down outside mViewTalk, or the back
 * key, calls setCommentMode. That hides the keyboard and, if the input is empty, restores the
 * plain-comment hint and clears mReplyId. Send passes trimmed non-empty text to onSendBtnClicked,
 * which does nothing unless overridden.
 */
package com.garbenor.waiqing.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public abstract class BaseCommentActivity<T> extends SimplePullToRefreshActivity<T> implements OnClickListener{

	protected InputMethodManager mInputMethodManager;
	
	@ViewInject(id=R.id.viewInput)
	protected View mViewInput;
	@ViewInject(id=R.id.btnBack)
	protected View mBtnBack;
	@ViewInject(id=R.id.viewTalk)
	protected View mViewTalk;
	@ViewInject(id=R.id.etTalk)
	protected EditText mEdtTalk;
	@ViewInject(id=R.id.btnSend)
	protected View mBtnSend;
	
	/**
	 * Subclasses set this to the id of the comment being replied to; it is cleared to "" when
	 * reply mode is left with an empty input.
	 */
	protected String mReplyId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Injection must come before the listeners below, which would otherwise be set on null
		// fields.
		FinalActivity.initInjectedView(this,BaseCommentActivity.class ,getWindow().getDecorView());
		mBtnBack.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			int x = (int) ev.getRawX();
			int y = (int) ev.getRawY();
			Rect r = new Rect();
			int[] location = new int[2];
			mViewTalk.getGlobalVisibleRect(r);
			mViewTalk.getLocationOnScreen(location);
			// The visible rect is window-relative, but raw touch coordinates are screen-relative,
			// so the rect is moved to the view's screen position. For example, a bar at screen
			// (0,1700) that is 1080x120 becomes (0,1700)-(1080,1820).
			r.offsetTo(location[0], location[1]);
			// a touch outside the input bar leaves reply mode
			if(!r.contains(x, y)){
				setCommentMode();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		setCommentMode();
		super.onBackPressed();
	}
	
	protected void setCommentMode(){
		// hideSoftInputFromWindow returns true only when a keyboard was actually hidden, so the
		// reset happens only when leaving an open keyboard.
		if(mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(),0)){
			// A non-empty draft keeps its reply target.
			if(TextUtils.isEmpty(mEdtTalk.getText())){
				mEdtTalk.setHint(R.string.clientvisit_comment_hint);
				mReplyId = "";
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSend:
			final String text = SystemUtils.getTrimText(mEdtTalk);
			// Whitespace-only input is dropped here.
			if(!TextUtils.isEmpty(text)){
				onSendBtnClicked(text);
			}
			break;
		}
	}
	
	protected void onSendBtnClicked(String trimText){}
}
