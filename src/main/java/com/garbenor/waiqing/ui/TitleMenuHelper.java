/*
 * Turns a title TextView into a toggle for a dropdown list overlay added to the activity's
 * content. create must be called first: it builds a dimmed full-width FrameLayout holding a
 * height-capped list backed by a TitleMenuAdapter, hidden until shown. Tapping the title toggles
 * the overlay only when the adapter has items, and tapping the backdrop hides it. Picking a row
 * hides it, records the choice as selected, and notifies the listener only when the choice
 * changed. The arrow drawable on the right of the title mirrors whether the overlay is open.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.AdjustHeightListView;

public class TitleMenuHelper implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private TitleMenuAdapter mTitleMenuAdapter;
	private View mViewTitleMenu;
	private TextView mTextViewTitle;
	private OnMenuSelectListener mOnMenuSelectListener;
	
	public TitleMenuHelper create(Activity activity,TextView textViewTitle,OnMenuSelectListener onMenuSelect){
		mTextViewTitle = textViewTitle;
		textViewTitle.setOnClickListener(this);
		mOnMenuSelectListener = onMenuSelect;
		
		//dropdown menu
    	FrameLayout layout = new FrameLayout(activity);
		// Semi-transparent black backdrop; clicks on it reach onClick and close the menu.
		layout.setBackgroundColor(0x7d000000);
		AdjustHeightListView mLvTitleMenu = new AdjustHeightListView(activity);
		mLvTitleMenu.setMaxHeight(SystemUtils.dipToPixel(activity, 290));
		WUtils.initListView(mLvTitleMenu);
		mLvTitleMenu.setOnItemClickListener(this);
		layout.addView(mLvTitleMenu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mLvTitleMenu.setAdapter(mTitleMenuAdapter = new TitleMenuAdapter());
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.TOP;
		// These margins keep the overlay between the title bar and the bottom tab bar, so both
		// stay visible and clickable.
		lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.title_height);
		lp.bottomMargin = activity.getResources().getDimensionPixelSize(com.garbenor.waiqing_dichan.R.dimen.tab_btn_bg_height);
		layout.setVisibility(View.GONE);
		layout.setOnClickListener(this);
		activity.addContentView(layout, lp);
		mViewTitleMenu = layout;
		return this;
	}
	
	public TitleMenuAdapter getAdapter(){
		return mTitleMenuAdapter;
	}
	
	public TitleMenuHelper updateTitle(boolean bShowMenu){
		if(bShowMenu){
			mViewTitleMenu.setVisibility(View.VISIBLE);
			// Raised so that later siblings in the content view do not cover the overlay.
			mViewTitleMenu.bringToFront();
			mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.garbenor.waiqing_dichan.R.drawable.nav_drop_up, 0);
		}else{
			mViewTitleMenu.setVisibility(View.GONE);
			mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.garbenor.waiqing_dichan.R.drawable.nav_drop_down, 0);
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		if(mTextViewTitle == v){
			int nCount = mTitleMenuAdapter.getCount();
			if(nCount > 0){
				// Toggles the menu: an open menu closes and a closed one opens, while an empty
				// adapter leaves the title inert.
				updateTitle(mViewTitleMenu.getVisibility() != View.VISIBLE);
			}
		}else if(mViewTitleMenu == v){
			updateTitle(false);
		}
	}
	
	public boolean isMenuShowing(){
		return mViewTitleMenu.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof String){
			String strItem = (String)obj;
			updateTitle(false);
			// Reselecting the current item only closes the menu, without calling the listener.
			if(!strItem.equals(mTitleMenuAdapter.getSelectItem())){
				mTitleMenuAdapter.setSelectItem(strItem);
				if(mOnMenuSelectListener != null){
					mOnMenuSelectListener.OnMenuSelected((String) obj);
				}
			}
		}
	}
	
	public static interface OnMenuSelectListener{
		public void OnMenuSelected(String type);
	}

}
