package com.garbenor.im.ui.simpleimpl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

/**
 * The title row of a section of an address book list; sticky (pinned while its section
 * scrolls) unless built with bSticky false.
 */
public class AdbSectionAdapter extends HideableAdapter implements StickyHeader {

	protected Context	mContext;
	protected String	mSection;
	protected boolean	mSticky;

	public AdbSectionAdapter(Context context, String section) {
		this(context, section, true);
	}

	public AdbSectionAdapter(Context context, String section, boolean bSticky) {
		mContext = context;
		mSection = section;
		mSticky = bSticky;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = SystemUtils.inflate(mContext, R.layout.adb_adapter_section);
		}
		((TextView) convertView.findViewById(R.id.tvName)).setText(mSection);
		return convertView;
	}

	@Override
	public boolean isItemViewTypeSticky(int viewType) {
		return mSticky;
	}

	@Override
	public View getStickyHeaderView(View convertView, int viewType, int position, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
