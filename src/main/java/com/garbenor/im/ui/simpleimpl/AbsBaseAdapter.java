package com.garbenor.im.ui.simpleimpl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;

import net.tsz.afinal.FinalActivity;

/**
 * A list adapter whose rows are one layout with a view holder: onCreateViewHolder makes the
 * holder, onSetViewHolder fills it from a new row (by default its @ViewInject fields),
 * onUpdateView shows an item. Views given this adapter as click listener report to the
 * OnChildViewClickListener, with their tag as the item.
 */
public abstract class AbsBaseAdapter<T, VH extends AbsBaseAdapter.ViewHolder> extends SetBaseAdapter<T>
		implements View.OnClickListener {

	public static class ViewHolder {
	}

	protected Context					mContext;
	protected int						mLayoutId;
	protected OnChildViewClickListener	mOnChildViewClickListener;

	public AbsBaseAdapter(Context context, int layoutId) {
		mContext = context;
		mLayoutId = layoutId;
	}

	public void setOnChildViewClickListener(OnChildViewClickListener listener) {
		mOnChildViewClickListener = listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH holder;
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), mLayoutId);
			holder = onCreateViewHolder();
			onSetViewHolder(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (VH) convertView.getTag();
		}
		onUpdateView(holder, (T) getItem(position), position);
		return convertView;
	}

	protected abstract VH onCreateViewHolder();

	protected void onSetViewHolder(VH viewHolder, View convertView) {
		FinalActivity.initInjectedView(viewHolder, convertView);
	}

	protected abstract void onUpdateView(VH viewHolder, T item, int position);

	@Override
	public void onClick(View v) {
		if (mOnChildViewClickListener != null) {
			mOnChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
		}
	}
}
