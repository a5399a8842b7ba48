package com.garbenor.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Plain text rows for a menu dialog, e.g. AlertDialog.Builder.setAdapter; the row index is the
 * item's position.
 */
public class MenuItemAdapter extends SetBaseAdapter<MenuItemAdapter.MenuItem>{
	
	private Context mContext;
	
	public static class MenuItem{
		public int mId;
		public int mTextId;
		
		public MenuItem(int id, int textId){
			mId = id;
			mTextId = textId;
		}
	}
	
	public MenuItemAdapter(Context context){
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if(convertView == null){
			tv = new TextView(mContext);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setMinHeight(dipToPixel(48));
			int padding = dipToPixel(16);
			tv.setPadding(padding, 0, padding, 0);
			convertView = tv;
		}else{
			tv = (TextView)convertView;
		}
		MenuItem item = (MenuItem)getItem(position);
		tv.setText(item.mTextId);
		return convertView;
	}
	
	private int dipToPixel(int dip){
		return (int)(dip * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
