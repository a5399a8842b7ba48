package com.garbenor.waiqing.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.utils.WUtils;

/**
 * Lets the user copy the text of a TextView with a long press.
 */
public class CopyHelper {
	
	private static final View.OnLongClickListener sCopyListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(v instanceof TextView){
				CharSequence text = ((TextView)v).getText();
				if(!TextUtils.isEmpty(text)){
					WUtils.showLongClickCopyDialog(v.getContext(), text.toString());
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * The text is read at the time of the long press, so views that are rebound later copy their
	 * current text. Null views are ignored.
	 */
	public static void setCopyable(TextView tv){
		if(tv != null){
			tv.setOnLongClickListener(sCopyListener);
		}
	}
}
