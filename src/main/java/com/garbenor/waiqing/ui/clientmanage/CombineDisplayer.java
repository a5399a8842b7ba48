package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

/**
 * Shows a multiple choice, whose names come joined with commas ("a,b,c"), as one list "a、b、c";
 * an empty choice shows "none".
 */
public class CombineDisplayer implements InfoItemAdapter.InfoItemDisplayer{

	@Override
	public boolean displayInfo(TextView tvInfo, CharSequence info) {
		if(TextUtils.isEmpty(info)){
			tvInfo.setText(R.string.clientmanage_no);
			return true;
		}
		String[] names = info.toString().split(",");
		StringBuilder sb = new StringBuilder();
		for(String name : names){
			name = name.trim();
			if(name.length() > 0){
				if(sb.length() > 0){
					sb.append("\u3001");
				}
				sb.append(name);
			}
		}
		tvInfo.setText(sb.length() > 0 ? sb.toString() : tvInfo.getContext().getString(R.string.clientmanage_no));
		return true;
	}
}
