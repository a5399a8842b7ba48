/*
 * Chat input view that keeps the base editor but supplies its own adapter for the "more" pager,
 * whose grid of send plugins is built with fixed sizing.
 */
package com.garbenor.waiqing.im.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garbenor.im.ui.SendPlugin;
import com.garbenor.im.ui.XChatEditView;
import com.garbenor.utils.SystemUtils;

import java.util.List;

public class WQChatEditView extends XChatEditView{

	public WQChatEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WQChatEditView(Context context) {
		super(context);
	}

	@Override
	protected MorePagerAdapter onCreateMorePagerAdapter(
			List<SendPlugin> list) {
		// The view itself is passed as the item click listener, so taps on plugin cells reach this
		// view.
		return new WQMorePagerAdapter(list, WQChatEditView.this);
	}
	
	private static class WQMorePagerAdapter extends MorePagerAdapter{

		public WQMorePagerAdapter(List<SendPlugin> list,
				AdapterView.OnItemClickListener listener) {
			super(list, listener);
		}

		@Override
		public GridView onCreateGridView(Context context) {
			GridView gridview = new GridView(context);
	        int spacingVertical = SystemUtils.dipToPixel(context, 4);
	        gridview.setColumnWidth(SystemUtils.dipToPixel(context, 70));
	        // The grid has four 70dp columns with 4dp row gaps; STRETCH_SPACING spreads leftover
	        // width into the gaps rather than widening cells.
	        gridview.setNumColumns(4);
	        gridview.setVerticalSpacing(spacingVertical);
	        // A transparent cache hint and selector remove the default highlight on press.
	        gridview.setCacheColorHint(0);
	        gridview.setSelector(new ColorDrawable(0));
	        gridview.setStretchMode(GridView.STRETCH_SPACING);
	        // Side padding is 10dp, top padding 8dp and bottom padding zero.
	        int padding = SystemUtils.dipToPixel(context, 10);
	        gridview.setPadding(padding, 
	        		SystemUtils.dipToPixel(context, 8), 
	        		padding,0);
	        
	        return gridview;
		}
	}
}
