package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Shows several adapters (sections) one after another as a single list. Positions, view types
 * and enabled state are passed on to the section that owns the row, and a change
 * in any section refreshes the whole list.
 * <p>
 * View types are the sections' types laid end to end, so add sections before the adapter is
 * set on a list (a ListView reads getViewTypeCount only once).
 */
public class SectionAdapter extends BaseAdapter{
	
	private List<BaseAdapter> mSections = new ArrayList<BaseAdapter>();
	
	private DataSetObserver mSectionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};
	
	public void addSection(BaseAdapter adapter){
		// the same adapter may be shown twice, but is observed once
		if(!mSections.contains(adapter)){
			adapter.registerDataSetObserver(mSectionObserver);
		}
		mSections.add(adapter);
		notifyDataSetChanged();
	}
	
	public List<BaseAdapter> getAllSectionAdapter(){
		return mSections;
	}
	
	public BaseAdapter getAdapter(int index){
		return mSections.get(index);
	}
	
	/**
	 * Removes all sections.
	 */
	public void clear(){
		// each adapter was observed once, however often it is shown
		for(BaseAdapter adapter : new HashSet<BaseAdapter>(mSections)){
			adapter.unregisterDataSetObserver(mSectionObserver);
		}
		mSections.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for(BaseAdapter adapter : mSections){
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for(BaseAdapter adapter : mSections){
			int count = adapter.getCount();
			if(position < count){
				return adapter.getItem(position);
			}
			position -= count;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for(BaseAdapter adapter : mSections){
			int count = adapter.getCount();
			if(position < count){
				return adapter.getView(position, convertView, parent);
			}
			position -= count;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for(BaseAdapter adapter : mSections){
			count += adapter.getViewTypeCount();
		}
		// a ListView needs at least one type
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for(BaseAdapter adapter : mSections){
			int count = adapter.getCount();
			if(position < count){
				int type = adapter.getItemViewType(position);
				// a negative type (not recycled) stays negative
				return type < 0 ? type : typeOffset + type;
			}
			position -= count;
			typeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for(BaseAdapter adapter : mSections){
			if(!adapter.areAllItemsEnabled()){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		for(BaseAdapter adapter : mSections){
			int count = adapter.getCount();
			if(position < count){
				return adapter.isEnabled(position);
			}
			position -= count;
		}
		return false;
	}
}
