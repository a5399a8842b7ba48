package com.garbenor.waiqing.ui.report;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;

import java.lang.reflect.Constructor;

import net.tsz.afinal.FinalActivity;

/**
 * A set adapter whose rows all use one layout: the row is inflated once, a view holder of the
 * given class is created (no-argument constructor), its @ViewInject fields are bound from the row
 * and it is stored as the row's tag. Subclasses fill the row in init.
 */
public abstract class SimpleSetBaseAdapter<T> extends SetBaseAdapter<T>{
	
	private Class<?> mViewHolderClass;
	private int mLayoutId;
	
	public SimpleSetBaseAdapter(Class<?> viewHolderClass,int layoutId){
		mViewHolderClass = viewHolderClass;
		mLayoutId = layoutId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), mLayoutId);
			Object holder = createViewHolder();
			if(holder != null){
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}
		}
		init(convertView, (T)getItem(position));
		return convertView;
	}
	
	private Object createViewHolder(){
		if(mViewHolderClass == null){
			return null;
		}
		try{
			Constructor<?> c = mViewHolderClass.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		}catch(Exception e){
			throw new IllegalStateException("cannot create view holder " + mViewHolderClass.getName(), e);
		}
	}
	
	/**
	 * Fills the row; the holder is convertView.getTag().
	 */
	protected abstract void init(View convertView, T d);
}
