package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * Base of the handlers for a tap on the icon of an info item (phone, mail, company...): it finds
 * the activity that shows the row and the item's value, and passes both on only when there is a
 * value.
 */
public abstract class InfoItemChildViewClickHandler implements PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler{

	@Override
	public void onHandleChildViewClicked(InfoItemAdapter.InfoItem infoItem, int resId, View v) {
		if(infoItem == null || v == null){
			return;
		}
		Activity activity = findActivity(v.getContext());
		String value = getValue(infoItem);
		if(activity != null && !TextUtils.isEmpty(value)){
			onHandleClicked(activity, infoItem, value);
		}
	}
	
	/**
	 * value is the raw value of the item: the id of its find result, or else its shown text.
	 */
	protected abstract void onHandleClicked(Activity activity, InfoItemAdapter.InfoItem infoItem, String value);
	
	private static String getValue(InfoItemAdapter.InfoItem ii){
		if(ii.mFindResult != null && !TextUtils.isEmpty(ii.mFindResult.getId())){
			return ii.mFindResult.getId().trim();
		}
		return ii.mInfo == null ? null : ii.mInfo.toString().trim();
	}
	
	private static Activity findActivity(Context context){
		while(context != null){
			if(context instanceof Activity){
				return (Activity)context;
			}
			if(context instanceof ContextWrapper){
				Context base = ((ContextWrapper)context).getBaseContext();
				if(base == context){
					break;
				}
				context = base;
			}else{
				break;
			}
		}
		return null;
	}
}
