package com.garbenor.im.ui.simpleimpl;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * A click on a view inside a list row: the row's item (the view's tag) and the view's id.
 */
public interface OnChildViewClickListener {
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View view);
}
