package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps edit boxes that sit in list rows usable: when the list takes the focus away from a
 * managed edit box while laying its rows out again (as it does when the keyboard resizes the
 * window) the box gets it back with its cursor, the focused box is scrolled into view when the
 * keyboard opens, and the views added with addViewHideWhenSoftInputOpen are hidden while the
 * keyboard is open.
 */
public class EditTextInListViewHelper implements InputMethodHelper.OnInputMethodListener,
												ViewTreeObserver.OnGlobalFocusChangeListener{
	
	private ListView mListView;
	private List<EditText> mEditTexts = new ArrayList<EditText>();
	private List<View> mViewsHideWhenSoftInputOpen = new ArrayList<View>();
	private List<View> mHiddenViews = new ArrayList<View>();
	
	private EditText mFocusEditText;
	private boolean mIsSoftInputOpen;
	
	public EditTextInListViewHelper(Activity activity,ListView listView){
		mListView = listView;
		new InputMethodHelper().startListen(activity, this);
		mListView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
	}
	
	public void manageEditText(EditText editText){
		if(editText != null && !mEditTexts.contains(editText)){
			mEditTexts.add(editText);
			if(editText.hasFocus()){
				mFocusEditText = editText;
			}
		}
	}
	
	public void addViewHideWhenSoftInputOpen(View view){
		if(view != null && !mViewsHideWhenSoftInputOpen.contains(view)){
			mViewsHideWhenSoftInputOpen.add(view);
			if(mIsSoftInputOpen){
				hideView(view);
			}
		}
	}
	
	/**
	 * Lets a multi-line edit box in a list row scroll its own text: while the text can scroll,
	 * the list does not take the drag over.
	 */
	public static void handleScrollInListView(EditText editText){
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewParent parent = v.getParent();
				if(parent != null && (v.canScrollVertically(1) || v.canScrollVertically(-1))){
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					parent.requestDisallowInterceptTouchEvent(
							action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
				}
				return false;
			}
		});
	}

	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		if(newFocus instanceof EditText && mEditTexts.contains(newFocus)){
			mFocusEditText = (EditText)newFocus;
		}else if(oldFocus != null && oldFocus == mFocusEditText 
				&& (newFocus == null || newFocus == mListView)){
			// the list took the focus while laying out its rows: give it back
			final EditText et = mFocusEditText;
			final int selStart = et.getSelectionStart();
			final int selEnd = et.getSelectionEnd();
			mListView.post(new Runnable() {
				@Override
				public void run() {
					if(et == mFocusEditText && et.isShown() && !et.hasFocus()){
						et.requestFocus();
						int length = et.length();
						if(selStart >= 0 && selEnd >= 0){
							et.setSelection(Math.min(selStart, length), Math.min(selEnd, length));
						}
					}
				}
			});
		}else{
			mFocusEditText = null;
		}
	}

	@Override
	public void onInputMethodOpend() {
		mIsSoftInputOpen = true;
		for(View v : mViewsHideWhenSoftInputOpen){
			hideView(v);
		}
		mListView.post(new Runnable() {
			@Override
			public void run() {
				EditText et = mFocusEditText;
				if(et != null && et.hasFocus() && et.isShown()){
					et.requestRectangleOnScreen(new Rect(0, 0, et.getWidth(), et.getHeight()));
				}
			}
		});
	}

	@Override
	public void onInputMethodClosed() {
		mIsSoftInputOpen = false;
		for(View v : mHiddenViews){
			v.setVisibility(View.VISIBLE);
		}
		mHiddenViews.clear();
	}
	
	private void hideView(View v){
		if(v.getVisibility() == View.VISIBLE){
			v.setVisibility(View.GONE);
			mHiddenViews.add(v);
		}
	}
}
