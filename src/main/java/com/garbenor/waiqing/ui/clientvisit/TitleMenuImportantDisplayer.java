/*
 * Menu item renderer that prefixes each title menu entry with a yellow star icon, shifted down by
 * 2 dip, before the item text.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing_dichan.R;

public class TitleMenuImportantDisplayer implements TitleMenuAdapter.MenuDisplayer{

	@Override
	public void onDisplay(String item, TextView tv) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The "#" is a one-character placeholder that the image span covers over range 0 to 1, so
		// the star shows in its place.
		ssb.append("#");
		ssb.setSpan(new OffsetImageSpan(tv.getContext(), R.drawable.visit_icon_star_yellow, 1)
					.setYOffset(SystemUtils.dipToPixel(tv.getContext(), 2)),0,1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(item);
		tv.setText(ssb);
	}

}
