// Stand-in for the TableFixHeaders library (com.inqbarna.tablefixheaders.adapters.BaseTableAdapter),
// which Maven Central does not serve. Supplies a table's cells; row -1 is the header row and
// column -1 the header column. Observers hear notifyDataSetChanged.
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {

	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	/** Data rows, not counting the header row. */
	public abstract int getRowCount();

	/** Data columns, not counting the header column. */
	public abstract int getColumnCount();

	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	/** Width in pixels of a column (-1 for the header column). */
	public abstract int getWidth(int column);

	/** Height in pixels of a row (-1 for the header row). */
	public abstract int getHeight(int row);

	public abstract int getItemViewType(int row, int column);

	public abstract int getViewTypeCount();

	/** The data of a row (-1 for the header row). */
	public abstract Object getItem(int row);
}
