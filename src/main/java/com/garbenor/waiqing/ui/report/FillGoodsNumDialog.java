/*
 * Dialog for entering a goods quantity, combining a text field preset from num, minus and plus
 * buttons clamped to the min and max through GoodsCountHelper, and a GoodsCountInputTextWatcher
 * that limits typed input to the max. OK stores the text and sets the result flag before cancel;
 * close and touching outside leave the flag false. Callers read getNum and getResult afterwards.
 * The keyboard is forced visible while open and hidden in cancel.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class FillGoodsNumDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Holds the initial value, then the latest value from the buttons or from OK.
	 */
	private String mNum;

	@ViewInject(id = R.id.ivClose)
	ImageView mIvClose;
	@ViewInject(id = R.id.btnMinus)
	ImageView mIvMinus;
	@ViewInject(id = R.id.btnPlus)
	ImageView mIvPlus;
	@ViewInject(id = R.id.btnOK)
	TextView mBtnPositive;
	
	@ViewInject(id = R.id.tvInfo)
	EditText mTvInfo;
	@ViewInject(id = R.id.tvTitle)
	TextView mTextViewTitle;
	@ViewInject(id = R.id.tvMessage)
	TextView mTextViewMessage;
	@ViewInject(id = R.id.tvPrice)
	TextView mTvPrice;
	
	/**
	 * Bounds for the minus and plus buttons; only MAX_COUNT is also given to the typing watcher.
	 */
	public final int MIN_COUNT;
	public final int MAX_COUNT;
	
	boolean mIsResultOk = false;
	
	public FillGoodsNumDialog(Context context,String num,int max,int min,String title,String price,String message) {
		super(context,R.style.dialog);
		mNum = num;
		MIN_COUNT = min;
		MAX_COUNT = max;
		this.setContentView(R.layout.goods_adapter_fill_num);
		// Injection is rooted at R.id.mLayout, so every injected view must lie inside that layout.
		FinalActivity.initInjectedView(this, findViewById(R.id.mLayout));
		
		String textNum = "";
		// A null or "0" value shows an empty field rather than "0".
		if(num != null && !num.equals("0")){
			textNum = num;
		} 
		
		GoodsCountHelper.setInputType(mTvInfo);
		mTvInfo.setText(textNum);
		mTvInfo.setSelection(mTvInfo.getText().length());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setTitle(title);
		mTextViewMessage.setText(message);
		// The price text is formatted into the select_goods_price string resource.
		mTvPrice.setText(context.getString(R.string.select_goods_price, price));
		
		mTvInfo.addTextChangedListener(new GoodsCountInputTextWatcher(MAX_COUNT){
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				// Moves the caret to the end after the watcher may have shortened the text.
				mTvInfo.setSelection(s.length());
			}
		});
		
		mIvMinus.setOnClickListener(this);
		mIvPlus.setOnClickListener(this);
		mBtnPositive.setOnClickListener(this);
		mIvClose.setOnClickListener(this);
		
		// Touching outside goes through the cancel override too, so the keyboard is hidden and
		// mIsResultOk stays false unless OK was pressed.
		this.setCanceledOnTouchOutside(true);
	}
	
	public FillGoodsNumDialog setMessage(CharSequence message){
		mTextViewMessage.setText(message);
		return this;
	}
	
	public FillGoodsNumDialog setMessage(int messageId){
		mTextViewMessage.setText(messageId);
		return this;
	}
	
	@Override
	public void cancel() {
		InputMethodManager imm = 
				(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before closing, because the window forced it visible.
		imm.hideSoftInputFromWindow(mTvInfo.getWindowToken(), 0);
		super.cancel();
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mTextViewTitle.setText(title);
	}
	
	@Override
	public void show() {
		// An empty title is hidden; with a title present, the message is drawn at 16sp.
		if(TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setVisibility(View.GONE);
		}else{
			mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		super.show();
	}
	
	public String getNum(){
		return mNum;
	}
	
	public boolean getResult(){
		return mIsResultOk;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnOK:
				mNum = mTvInfo.getText().toString();
				mIsResultOk = true;
				cancel();
				break;
			case R.id.ivClose:
				mIsResultOk = false;
				cancel();
				break;
			case R.id.btnMinus:
				// Example: "3" with MIN_COUNT 1 gives "2", and "1" stays "1"; an empty field gives
				// "0" whatever the minimum.
				mNum = GoodsCountHelper.reduce(mTvInfo.getText().toString(), MIN_COUNT);
				break;
			case R.id.btnPlus:
				mNum = GoodsCountHelper.add(mTvInfo.getText().toString(), MAX_COUNT);
				break;
		}
		// Every branch writes mNum back to the field, including OK and close, where it is the text
		// just read or unchanged.
		mTvInfo.setText(mNum);
	}
}
