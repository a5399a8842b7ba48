/*
 * Lets the user long-press a grid cell and drag a snapshot of it, floating in its own window, to
 * reorder cells. The down position saved in onInterceptTouchEvent anchors the snapshot in
 * onItemLongClick. onTouchEvent then routes moves to onDrag and onMove, and up or cancel to onDrop
 * and stopDrag. Each reordering step is delegated to the DragAdapter; the grid itself only tracks
 * positions and the overlay.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

public class DragGridView extends GridView implements
		AdapterView.OnItemLongClickListener
{
	private ImageView dragImageView = null;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private int startPosition = -1;
	private int stopPosition = -1;

	private float startX = -1;
	private float startY = -1;
	/**
	 * Screen offset of the grid: raw minus local coordinates of the down event.
	 */
	private float offsetWX = -1;
	private float offsetWY = -1;
	/**
	 * Offset of the touch point inside the pressed cell, so the snapshot keeps the same point
	 * under the finger.
	 */
	private float offsetVX = -1;
	private float offsetVY = -1;
	private DragAdapter mDragAdapter;

	public DragGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public DragGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DragGridView(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		setOnItemLongClickListener(this);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must implement DragAdapter, or this cast throws ClassCastException.
		mDragAdapter = (DragAdapter) adapter;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Saved here because onItemLongClick gets no touch coordinates.
			startX = ev.getX();
			startY = ev.getY();
			offsetWX = ev.getRawX() - startX;
			offsetWY = ev.getRawY() - startY;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (isPositionCanDrag(position))
		{
			startPosition = position;
			offsetVX = startX - view.getLeft();
			offsetVY = startY - view.getTop();
	
			// Rebuilding the cache makes the snapshot show the cell as it is now.
			view.destroyDrawingCache();
			view.setDrawingCacheEnabled(true);
			Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
	
			startDrag(bm, (int) startX, (int) startY);
			// The real cell is hidden so only the floating snapshot is seen.
			mDragAdapter.hidePosition(position);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Once a drag is active, every touch is handled here and none reaches the normal grid
		// scrolling.
		if (dragImageView != null && startPosition != -1)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				return false;
			case MotionEvent.ACTION_UP:
				onDrop(x, y);
				stopDrag();
				return false;
			case MotionEvent.ACTION_MOVE:
				onDrag(x, y);
				return false;
			case MotionEvent.ACTION_CANCEL:
				View v = getChildAt(0);
				// On cancel the adapter gets -1 as the stop position, the first child's width, a
				// height of 0 and the drop flag.
				mDragAdapter.exchange(startPosition, -1, v.getWidth(), 0, true);
				stopDrag();
				return false;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag(Bitmap bm, int x, int y)
	{
		// Removes any earlier overlay so at most one is ever attached.
		stopDrag();
		windowParams = new WindowManager.LayoutParams();
		windowParams.alpha = 0.4f;
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Example: grid at screen x 20, finger at x 150, cell left at 100 gives offsetWX 20 and
		// offsetVX 50, so the window x is 150 - 50 + 20 = 120, the cell's screen left.
		windowParams.x = (int) (x - offsetVX + offsetWX);
		windowParams.y = (int) (y - offsetVY + offsetWY);
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE lets touches pass through the snapshot to the grid below it.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;

		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bm);
		windowManager = (WindowManager) mDragAdapter.getWindowContext().getSystemService("window");
		windowManager.addView(iv, windowParams);
		dragImageView = iv;
	}

	private void onDrag(int x, int y)
	{
		windowParams.alpha = 0.4f;
		windowParams.x = (int) (x - offsetVX + offsetWX);
		windowParams.y = (int) (y - offsetVY + offsetWY);
		windowManager.updateViewLayout(dragImageView, windowParams);

		onMove(x, y);

		// The top of the last visible cell and the bottom of the first mark the edge bands that
		// trigger scrolling.
		View v = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		int bottom = v.getTop();
		v = getChildAt(0);
		int top = v.getBottom();
		// Scrolls one position further only while unseen cells remain past the edge.
		if (y > bottom && (getAdapter().getCount() - 1) > getLastVisiblePosition())
		{
			smoothScrollToPosition(getLastVisiblePosition() + 1);
		}
		else if (y < top && getFirstVisiblePosition() > 0)
		{
			smoothScrollToPosition(getFirstVisiblePosition() - 1);
		}
	}

	private void onMove(int x, int y)
	{
		int tempPosition = pointToPosition(x, y);
		// Ignores points outside any cell, cells the adapter refuses, and the cell already being
		// dragged.
		if (tempPosition == -1 || !isPositionCanDrag(tempPosition)
				|| startPosition == tempPosition)
		{
			return;
		}
		View v = getChildAt(0);
		mDragAdapter.exchange(startPosition, tempPosition, v.getWidth(), v.getHeight(), false);
		// The dragged item now sits at the new position, so the next exchange starts from there.
		startPosition = tempPosition;
	}

	private void onDrop(int x, int y)
	{
		int tempPosition = pointToPosition(x, y);
		if (tempPosition != -1 && isPositionCanDrag(tempPosition))
		{
			stopPosition = tempPosition;
		}
		else
		{
			// -1 tells the adapter the drop landed on no draggable cell.
			stopPosition = -1;
		}
		View v = getChildAt(0);
		mDragAdapter.exchange(startPosition, stopPosition, v.getWidth(), 0, true);
	}

	private boolean isPositionCanDrag(int pos)
	{
		return mDragAdapter.isPositionCanDrag(pos);
	}

	public void stopDrag()
	{
		if (dragImageView != null)
		{
			windowManager.removeView(dragImageView);
			dragImageView = null;
			// startPosition is reset only when an overlay existed.
			startPosition = -1;
		}
	}
	
	/**
	 * Callbacks the grid needs from its adapter; getWindowContext supplies the context used to get
	 * the WindowManager.
	 */
	public static interface DragAdapter{
		public void hidePosition(int pos);
		public void exchange(int startPosition,int stopPosition, int w, int h, boolean drop);
		public boolean isPositionCanDrag(int position);
		public Context getWindowContext();
	}
}
