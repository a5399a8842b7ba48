/*
 * Supplies a single gray caption row whose text resource is fixed when the adapter is built.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

public class PhotoTextAdapter extends HideableAdapter{
	
	private int mTextId;
	
	public PhotoTextAdapter(int textId){
		mTextId = textId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			Context context = parent.getContext();
			TextView tv = new TextView(context);
			// Offsets the text by 10dp from the left and 16dp from the top.
			tv.setPadding(SystemUtils.dipToPixel(context, 10), 
					SystemUtils.dipToPixel(context, 16), 0, 0);
			// Set only when the view is first built; a reused convertView is returned unchanged.
			tv.setText(mTextId);
			SystemUtils.setTextColorResId(tv, R.color.gray);
			
			convertView = tv;
		}
		
		return convertView;
	}

}
