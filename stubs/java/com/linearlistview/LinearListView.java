// Stand-in for the linear-list-view library (com.linearlistview.LinearListView), which Maven Central
// does not serve. A LinearLayout that shows every view of a ListAdapter (no scrolling of its own,
// so it can sit in a ScrollView), rebuilds them when the data changes and reports item clicks and
// long clicks.
package com.linearlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class LinearListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(LinearListView parent, View view, int position, long id);
	}

	private ListAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			setupChildren();
		}

		@Override
		public void onInvalidated() {
			setupChildren();
		}
	};

	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * The orientation comes from the layout (vertical when it gives none, as a list).
	 */
	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
			setOrientation(VERTICAL);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		setupChildren();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	private void setupChildren() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final View child = mAdapter.getView(i, null, this);
			final int position = i;
			if (mAdapter.isEnabled(i)) {
				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null && mAdapter != null) {
							mOnItemClickListener.onItemClick(LinearListView.this, child, position,
									mAdapter.getItemId(position));
						}
					}
				});
				child.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (mOnItemLongClickListener != null && mAdapter != null) {
							mOnItemLongClickListener.onItemLongClick(LinearListView.this, child, position,
									mAdapter.getItemId(position));
							return true;
						}
						return false;
					}
				});
			}
			addView(child);
		}
	}
}
