/*
 * Customizes the activity screen's title bar and dialogs. It supplies the back-button image,
 * restyles and places the right-hand text and image buttons, and builds yes/no dialogs from
 * XDialog. After creation it may mark the title as offline, then loads plugins for the activity.
 */
package com.garbenor.waiqing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.ActivityScreen;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class WQScreen extends ActivityScreen{

	public WQScreen(Activity a, BaseActivity.BaseAttribute attribute) {
		super(a, attribute);
	}
	
	@Override
	public View onCreateTitleBackButton(){
		ImageView iv = new ImageView(mContext);
		iv.setImageResource(R.drawable.nav_btn_back);
		return iv;
	}

	@Override
	public View createTitleRightTextButton(int text) {
		// The cast relies on the superclass returning a TextView.
		TextView tv = (TextView) super.createTitleRightTextButton(text);
		tv.setBackgroundResource(R.drawable.selector_nav_btn_60h);
		// Adds 8dp of horizontal padding on each side, converted to pixels for the current
		// density.
		tv.setPadding(SystemUtils.dipToPixel(mContext, 8), 0, SystemUtils.dipToPixel(mContext, 8), 0);
		return tv;
	}
	
	@Override
	public int getTitleRightTextButtonRightMargin(){
		return SystemUtils.dipToPixel(mContext, 7);
	}
	
	@Override
	public int getTitleRightTextButtonTopMargin(){
		return 0;
	}

	@Override
	public View createTitleRightImageButton(int image) {
		ImageView iv = new ImageView(mContext);
		iv.setImageResource(image);
		return iv;
	}
	
	@Override
	public int getTitleRightImageButtonRightMargin(){
		return 0;
	}
	
	@Override
	public int getTitleRightImageButtonTopMargin(){
		return 0;
	}

	@Override
	public Dialog createYesNoDialog(Context context, String yesText,
			String noText, String msg, int iconId, String title,
			DialogInterface.OnClickListener l) {
		// iconId is not passed on. With a null noText the negative button stays empty, so
		// XDialog.show hides it and stretches the positive one. The one listener gets both buttons
		// and tells them apart by the which argument.
		XDialog dialog = new XDialog(context);
		dialog.setMessage(msg).setPositiveButton(yesText, l);
		if(noText != null){
			dialog.setNegativeButton(noText, l);
		}
		if(title != null){
			dialog.setTitle(title);
		}
		return dialog;
	}
	
	@Override
	public void onPostCreate(){
		super.onPostCreate();
		
		// The offline marker is skipped for activities that implement OfflineKeepTitle. It is also
		// skipped when the title already contains the offline string, so a second call does not
		// add it twice.
		if(WUtils.isOfflineMode(mActivity)){
			if(mTextViewTitle != null){
				if(!(mActivity instanceof OfflineKeepTitle)){
					if(!String.valueOf(mTextViewTitle.getText()).contains(getString(R.string.offline))){
						WUtils.setOfflineTitle(mTextViewTitle);
					}
				}
			}
		}
		
		// Runs for every activity, whether or not it is in offline mode.
		PluginManager.loadPlugin(mActivity);
	}
	
	/**
	 * Marker interface: an activity that implements it keeps its title unchanged in offline mode.
	 */
	public interface OfflineKeepTitle{
		
	}
}
