/*
 * A custom dialog built from R.layout.xdialog, with a title, a message and two text buttons. The
 * setters return the dialog so calls can be chained. Each button dismisses the dialog before
 * calling its listener. show() reads which texts were left empty and hides the unused views. If a
 * button is hidden, the other one is stretched to full width and the button row is pushed down.
 */
package com.garbenor.waiqing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class XDialog extends Dialog{

	public XDialog(Context context) {
		super(context, R.style.dialog);
		
		// The content view must be set before findViewById. Every setter assumes the layout
		// contains these four ids.
		setContentView(R.layout.xdialog);
		mTextViewTitle = (TextView) findViewById(R.id.tvTitle);
		mTextViewMessage = (TextView) findViewById(R.id.tvMessage);
		mBtnPositive = (TextView) findViewById(R.id.btnOK);
		mBtnNegative = (TextView) findViewById(R.id.btnCancel);
		
		// Touching outside does not close the dialog, but the back key still cancels it under
		// Dialog's default cancelable setting.
		setCanceledOnTouchOutside(false);
	}
	
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private TextView mBtnPositive;
	private TextView mBtnNegative;
	
	public XDialog setMessage(CharSequence msg){
		mTextViewMessage.setText(msg);
		
		return this;
	}
	
	public XDialog setMessage(int msgId){
		mTextViewMessage.setText(msgId);
		
		return this;
	}
	
	public XDialog setPositiveButton(String name,final DialogInterface.OnClickListener l){
		mBtnPositive.setText(name);
		mBtnPositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing first means the listener runs with the dialog already closed, so it
				// can safely show another dialog. The listener gets BUTTON_POSITIVE, or
				// BUTTON_NEGATIVE from the other button.
				XDialog.this.dismiss();
				if(l != null){
					l.onClick(XDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
		return this;
	}
	
	public XDialog setNegativeButton(String name,final DialogInterface.OnClickListener l){
		mBtnNegative.setText(name);
		mBtnNegative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XDialog.this.dismiss();
				if(l != null){
					l.onClick(XDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		return this;
	}
	
	@Override
	public void setTitle(CharSequence title){
		// Writes to the layout's own title view instead of the window title, so show() can hide
		// the view when the title is empty.
		mTextViewTitle.setText(title);
	}
	
	@Override
	public void show(){
		// An empty text means that button was never given a name. Only one branch runs: if both
		// are empty, the negative button is hidden and the empty positive one is stretched.
		if(TextUtils.isEmpty(mBtnNegative.getText())){
			mBtnNegative.setVisibility(View.GONE);
			
			// The cast requires the button's parent in the layout to be a LinearLayout. A weight
			// of 0 with MATCH_PARENT stops the weighted sharing, so one button fills the row.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnPositive.getLayoutParams();
			lp.weight = 0;
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mBtnPositive.setLayoutParams(lp);
			mBtnPositive.setBackgroundResource(R.drawable.selector_btn_round_80h);
			
			final View viewBtn = findViewById(R.id.viewBtn);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewBtn.getLayoutParams();
			// Adds a 24dp top margin above the button row, converted to pixels, when only one
			// button shows.
			mlp.topMargin = SystemUtils.dipToPixel(getContext(), 24);
			viewBtn.setLayoutParams(mlp);
		}else if(TextUtils.isEmpty(mBtnPositive.getText())){
			mBtnPositive.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnNegative.getLayoutParams();
			lp.weight = 0;
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mBtnNegative.setLayoutParams(lp);
			mBtnNegative.setBackgroundResource(R.drawable.selector_btn_round_80h);
			
			final View viewBtn = findViewById(R.id.viewBtn);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewBtn.getLayoutParams();
			mlp.topMargin = SystemUtils.dipToPixel(getContext(), 24);
			viewBtn.setLayoutParams(mlp);
		}
		// With a title, the message drops to 16sp. Without one, the title view is hidden and the
		// message keeps its layout size.
		if(TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setVisibility(View.GONE);
		}else{
			mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		
		super.show();
	}

}
