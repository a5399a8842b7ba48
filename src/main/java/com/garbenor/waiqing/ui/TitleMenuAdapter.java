/*
 * Renders plain string menu entries as text rows. The selected entry is colored red and the others
 * normal black. Entries can be added by string resource. A displayer registered under the same
 * resolved string takes over filling in the row's text instead of the default setText.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class TitleMenuAdapter extends SetBaseAdapter<String>{
	
	public static interface MenuDisplayer{
		public void onDisplay(String item,TextView tvMenu);
	}
	
	/**
	 * Keys are resolved strings, so a displayer applies only to an item whose text equals the
	 * resource value at registration time.
	 */
	private HashMap<String, MenuDisplayer> mMapItemToDisplayer = new HashMap<String, TitleMenuAdapter.MenuDisplayer>();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_titlemenu);
		}
		TextView tv = (TextView)convertView;
		String item = (String)getItem(position);
		
		if(isSelected(item)){
			SystemUtils.setTextColorResId(tv, R.color.red);
		}else{
			SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
		}
		
		MenuDisplayer md = mMapItemToDisplayer.get(item);
		if(md == null){
			tv.setText(item);
		}else{
			md.onDisplay(item, tv);
		}
		return convertView;
	}
	
	public void registerMenuDisplayer(int strResId,MenuDisplayer md){
		mMapItemToDisplayer.put(WUtils.getString(strResId), md);
	}
	
	public void addItem(int strResId){
		addItem(WUtils.getString(strResId));
	}
	
}
