// Stand-in for the TableFixHeaders library (com.inqbarna.tablefixheaders.TableFixHeaders), which
// Maven Central does not serve. A table view whose header row and header column stay in place while
// the body scrolls both ways (by dragging, or scrollTo). Cells come from a BaseTableAdapter and are
// rebuilt, reusing old cells of the same view type, when its data changes.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableFixHeaders extends ViewGroup {

	private BaseTableAdapter mAdapter;
	private int mTableScrollX;
	private int mTableScrollY;
	private final int mTouchSlop;
	private float mLastX;
	private float mLastY;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;
	private final List<Cell> mCells = new ArrayList<Cell>();

	private static class Cell {
		final int row;
		final int column;
		final int type;
		final View view;

		Cell(int row, int column, int type, View view) {
			this.row = row;
			this.column = column;
			this.type = type;
			this.view = view;
		}
	}

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildCells();
		}

		@Override
		public void onInvalidated() {
			buildCells();
		}
	};

	public TableFixHeaders(Context context) {
		this(context, null);
	}

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setAdapter(BaseTableAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mTableScrollX = 0;
		mTableScrollY = 0;
		buildCells();
	}

	/**
	 * Scrolls the body (the headers follow along their own axis), kept inside the table.
	 */
	@Override
	public void scrollTo(int x, int y) {
		mTableScrollX = Math.max(0, Math.min(x, maxScrollX()));
		mTableScrollY = Math.max(0, Math.min(y, maxScrollY()));
		requestLayout();
		invalidate();
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(mTableScrollX + x, mTableScrollY + y);
	}

	private void buildCells() {
		HashMap<Integer, List<View>> recycled = new HashMap<Integer, List<View>>();
		for (Cell c : mCells) {
			List<View> list = recycled.get(c.type);
			if (list == null) {
				list = new ArrayList<View>();
				recycled.put(c.type, list);
			}
			list.add(c.view);
		}
		removeAllViews();
		mCells.clear();
		if (mAdapter == null) {
			return;
		}
		int rows = mAdapter.getRowCount();
		int columns = mAdapter.getColumnCount();
		// Body cells first and headers last, so headers are drawn over a body scrolled under them.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				addCell(r, c, recycled);
			}
		}
		for (int r = 0; r < rows; r++) {
			addCell(r, -1, recycled);
		}
		for (int c = 0; c < columns; c++) {
			addCell(-1, c, recycled);
		}
		addCell(-1, -1, recycled);
		mTableScrollX = Math.max(0, Math.min(mTableScrollX, maxScrollX()));
		mTableScrollY = Math.max(0, Math.min(mTableScrollY, maxScrollY()));
		requestLayout();
		invalidate();
	}

	private void addCell(int row, int column, HashMap<Integer, List<View>> recycled) {
		int type = mAdapter.getItemViewType(row, column);
		List<View> pool = recycled.get(type);
		View convert = pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1);
		View view = mAdapter.getView(row, column, convert, this);
		mCells.add(new Cell(row, column, type, view));
		addView(view, new LayoutParams(mAdapter.getWidth(column), mAdapter.getHeight(row)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (Cell c : mCells) {
			c.view.measure(MeasureSpec.makeMeasureSpec(mAdapter.getWidth(c.column), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mAdapter.getHeight(c.row), MeasureSpec.EXACTLY));
		}
		int w = resolveSize(tableWidth(), widthMeasureSpec);
		int h = resolveSize(tableHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mTableScrollX = Math.max(0, Math.min(mTableScrollX, maxScrollX()));
		mTableScrollY = Math.max(0, Math.min(mTableScrollY, maxScrollY()));
		for (Cell c : mCells) {
			int x = columnLeft(c.column) - (c.column >= 0 ? mTableScrollX : 0);
			int y = rowTop(c.row) - (c.row >= 0 ? mTableScrollY : 0);
			c.view.layout(x, y, x + mAdapter.getWidth(c.column), y + mAdapter.getHeight(c.row));
		}
	}

	/**
	 * Body cells are clipped to the area right of and below the headers, header cells to their strip.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		Cell cell = null;
		for (Cell c : mCells) {
			if (c.view == child) {
				cell = c;
				break;
			}
		}
		if (cell == null || mAdapter == null) {
			return super.drawChild(canvas, child, drawingTime);
		}
		int left = cell.column >= 0 ? mAdapter.getWidth(-1) : 0;
		int top = cell.row >= 0 ? mAdapter.getHeight(-1) : 0;
		canvas.save();
		canvas.clipRect(left, top, getWidth(), getHeight());
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = mLastY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
			mLastX = ev.getX();
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		default:
			return true;
		}
	}

	private int columnLeft(int column) {
		if (column < 0) {
			return 0;
		}
		int x = mAdapter.getWidth(-1);
		for (int i = 0; i < column; i++) {
			x += mAdapter.getWidth(i);
		}
		return x;
	}

	private int rowTop(int row) {
		if (row < 0) {
			return 0;
		}
		int y = mAdapter.getHeight(-1);
		for (int i = 0; i < row; i++) {
			y += mAdapter.getHeight(i);
		}
		return y;
	}

	private int tableWidth() {
		return mAdapter == null ? 0 : columnLeft(mAdapter.getColumnCount());
	}

	private int tableHeight() {
		return mAdapter == null ? 0 : rowTop(mAdapter.getRowCount());
	}

	private int maxScrollX() {
		return Math.max(0, tableWidth() - getWidth());
	}

	private int maxScrollY() {
		return Math.max(0, tableHeight() - getHeight());
	}
}
