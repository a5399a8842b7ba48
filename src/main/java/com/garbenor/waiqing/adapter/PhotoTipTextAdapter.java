/*
 * Supplies a single blue tip row with an info icon on the left and a fixed tip string.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class PhotoTipTextAdapter extends HideableAdapter{

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Built once; a reused convertView already carries the text, icon and padding, so it is
		// returned untouched.
		if(convertView == null){
			Context c = parent.getContext();
			TextView tv = new TextView(c);
			tv.setText(R.string.clientvisit_photo_tip);
			SystemUtils.setTextColorResId(tv, R.color.blue);
			tv.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.approval_icon_info, 0, 0, 0);
			// Leaves a 2dp gap between the icon and the text; the padding below is 12dp left and
			// 8dp top.
			tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(c, 2));
			tv.setPadding(SystemUtils.dipToPixel(c, 12),
					SystemUtils.dipToPixel(c, 8), 0, 0);
			convertView = tv;
		}
		return convertView;
	}

}
