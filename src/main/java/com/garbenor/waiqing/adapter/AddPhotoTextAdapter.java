/*
 * Supplies a text row used as a photo section header. Its color depends on mMustFit, and its text
 * is either the add-photo prompt with an optional count, or a fixed photo label when mAdd is
 * false.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class AddPhotoTextAdapter extends HideableAdapter{
	
	/**
	 * mCount and mMaxCount feed the " (count/max)" suffix, and an mMaxCount of 0 hides the suffix.
	 */
	public int mCount;
    public int mMaxCount;
    private CharSequence mAddPhotoText;
    private int mPaddingTop,mPaddingLeft,mPaddingRight,mPaddingBottom;
    public boolean mMustFit;
    public boolean mAdd = true;

	public AddPhotoTextAdapter(boolean bFit) {
		super();
		mMustFit = bFit;
		mAddPhotoText = WUtils.getString(R.string.add_photo);
		// Default padding is 10dp left and 18dp top, converted to pixels with the application
		// context; right and bottom stay 0.
		mPaddingLeft = SystemUtils.dipToPixel(XApplication.getApplication(), 10);
		mPaddingTop = SystemUtils.dipToPixel(XApplication.getApplication(), 18);
    }
	
	public AddPhotoTextAdapter(boolean bFit,boolean bAdd) {
		super();
		mMustFit = bFit;
		mAdd = bAdd;
		mAddPhotoText = WUtils.getString(R.string.add_photo);
		mPaddingLeft = SystemUtils.dipToPixel(XApplication.getApplication(), 10);
		mPaddingTop = SystemUtils.dipToPixel(XApplication.getApplication(), 18);
    }
	
	/**
	 * Unlike the setters for text, count and color, this one does not call notifyDataSetChanged,
	 * so the new mode shows only on the next redraw.
	 */
	public AddPhotoTextAdapter setIsAdd(boolean bIsAdd){
		mAdd = bIsAdd;
		return this;
	}
	
	public void setMustFit(boolean bFit){
    	mMustFit = bFit;
    	notifyDataSetChanged();
    }
    
    public boolean isMustFit(){
    	return mMustFit;
    }
    
    /**
     * The padding setters only change fields that getView reads when it creates a new TextView.
     * Recycled views keep the padding they were built with, and no refresh is requested.
     */
    public void setPaddingTop(int padding){
    	mPaddingTop = padding;
    }
    
    public void setPaddingLeft(int padding){
    	mPaddingLeft = padding;
    }
    
    public void setPaddingRight(int padding){
    	mPaddingRight = padding;
    }
    
    public void setPaddingBottom(int padding){
    	mPaddingBottom = padding;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			Context context = parent.getContext();
			TextView tv = new TextView(context);
            tv.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
            convertView = tv;
		}
		TextView tv = (TextView) convertView;
		SystemUtils.setTextColorResId(tv, mMustFit?R.color.must_fit_light:com.garbenor.library.R.color.normal_black);
		if(mAdd){
			// With mCount 2 and mMaxCount 9, the text is the prompt followed by " (2/9)".
			tv.setText(
					mAddPhotoText
					+ (mMaxCount == 0?"":(" (" + mCount + "/" + mMaxCount + ")")));
		}else{
			tv.setText(R.string.photo);
		}
		return convertView;
	}
	
	public void setPadding(int left,int top,int right,int bottom){
		mPaddingLeft = left;
	    mPaddingTop = top;
	    mPaddingRight = right;
	    mPaddingBottom = bottom;
	}
	
	public void setCount(int count){
		mCount = count;
		notifyDataSetChanged();
	}
	
	public void setAddPhotoTextId(int resId){
		mAddPhotoText = WUtils.getString(resId);
		notifyDataSetChanged();
	}
	
	public void setAddPhotoText(CharSequence addText){
		mAddPhotoText = addText;
		notifyDataSetChanged();
	}
	
	public CharSequence getAddPhotoText(){
		return mAddPhotoText;
	}
}
