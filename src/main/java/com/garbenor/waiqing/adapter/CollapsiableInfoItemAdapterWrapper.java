/*
 * Wraps an InfoItemAdapter so that rows from position mCollapseCount onward can be folded away
 * under a clickable footer row. The constructor strips blank items and appends a "collapse" item
 * with an empty view provider. getView records the backgrounds of foldable rows in mAnimateViews
 * and sizes them for the current state. onClick flips mIsCollapse, animates those backgrounds and
 * relabels the footer. Lookups and removal pass straight through to the wrapped adapter.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.ui.a.extention.fillitem.EmptyInfoItemViewProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class CollapsiableInfoItemAdapterWrapper extends AdapterWrapper 
		implements OnClickListener,InfoItemFinder{
	
	private TextView mTextViewMore;
	private InfoItemAdapter mInfoItemAdapter;
	/**
	 * With the default of 4, positions 0 to 3 always show, and positions 4 and later are hidden
	 * while collapsed.
	 */
	private int mCollapseCount = 4;
	private boolean mIsCollapse = true;
	private List<View> mAnimateViews = new ArrayList<View>();
	
	public CollapsiableInfoItemAdapterWrapper(InfoItemAdapter wrapped) {
		super(wrapped);
		mInfoItemAdapter = wrapped;
		List<InfoItem> deletes = new ArrayList<InfoItem>();
		for(InfoItem ii : wrapped.getAllItem()){
			if(wrapped.isBlank(ii)){
				deletes.add(ii);
			}
		}
		if(deletes.size() > 0){
			wrapped.removeAllItem(deletes);
		}
		wrapped.addItem(InfoItem.build("collapse", "collapse").viewProvider(new EmptyInfoItemViewProvider()));
	}

	@Override
	public int getCount() {
		// The extra last position is the footer that toggles the state, and getItem returns null
		// for it.
		return super.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == getCount()-1?null:super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(position == getCount()-1){
			if(convertView == null){
				Context context = parent.getContext();
				int padding = context.getResources().getDimensionPixelSize(R.dimen.info_item_padding);
				FrameLayout content = new FrameLayout(context);
				content.setPadding(padding, 0, padding, 0);
				FrameLayout bg = new FrameLayout(context);
				// The footer is built in code: a padded frame holds a bottom-table background with
				// centered gray text. The text carries id R.id.tv so that a recycled footer can
				// find it again.
				bg.setBackgroundResource(R.drawable.selector_gen_table_bottom);
				content.addView(bg,new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
				TextView tv = new TextView(parent.getContext());
				tv.setText(R.string.approval_add_approver);
				tv.setGravity(Gravity.CENTER);
				tv.setId(R.id.tv);
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
		        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		        tv.setMinHeight(SystemUtils.dipToPixel(parent.getContext(), 40));
		        tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 2));
		        // Keeps the most recently built footer text, so onClick can relabel it without a
		        // rebind.
		        mTextViewMore = tv;
				bg.addView(tv,new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
				bg.setOnClickListener(this);
				convertView = content;
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			updateMoreTextView(tv);
			v = convertView;
		}else{
			v = super.getView(position, convertView, parent);
			View bg = v.findViewById(R.id.viewBg);
			if(bg != null){
				// A recycled row may have moved, so its background is dropped from the list of
				// rows to animate and added back only if its new position is collapsible.
				mAnimateViews.remove(bg);
				if(position >= mCollapseCount){
					mAnimateViews.add(bg);
					// Heights are set without animation here. A row bound while collapsed starts
					// at 0, and a row bound while expanded wraps its content.
					if(mIsCollapse){
						WUtils.setViewLayoutParamsHeight(bg, 0);
					}else{
						WUtils.setViewLayoutParamsHeight(bg, LayoutParams.WRAP_CONTENT);
					}
				}else{
					WUtils.setViewLayoutParamsHeight(bg, LayoutParams.WRAP_CONTENT);
				}
			}
		}
		return v;
	}
	
	public void updateMoreTextView(TextView tv){
		if(mIsCollapse){
			tv.setText(R.string.more_info);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tour_note_down, 0);
		}else{
			tv.setText(R.string.collapse);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tour_note_up, 0);
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The footer takes the wrapped adapter's type count as its type, one past the wrapped
		// types' range, which matches the +1 in getViewTypeCount.
		return position == getCount()-1?super.getViewTypeCount():super.getItemViewType(position);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		mIsCollapse = !mIsCollapse;
		// With no foldable rows bound there is nothing to animate, so only a refresh is requested,
		// and that refresh rebinds the footer with its new label.
		if(mAnimateViews.size() > 0){
			if(mIsCollapse){
				for(View animateView : mAnimateViews){
					new ViewExpandAnimator(animateView).setToHeightFromLayoutParams(0).setDuration(200).start();
				}
			}else{
				int padding = v.getResources().getDimensionPixelSize(R.dimen.info_item_padding);
				for(View animateView : mAnimateViews){
					// Expanding measures each row against the screen width minus the
					// info_item_padding on both sides, then animates it to that height over 200
					// ms.
					new ViewExpandAnimator(animateView).
						setToMeasureHeight(XApplication.getScreenWidth() - padding*2)
							.setDuration(200).start();
				}
			}
			if(mTextViewMore != null){
				updateMoreTextView(mTextViewMore);
			}
		}else{
			notifyDataSetChanged();
		}
	}

	@Override
	public InfoItem findInfoItem(String id) {
		return mInfoItemAdapter.findInfoItem(id);
	}
	
	@Override
	public InfoItem findInfoItemByName(String name) {
		return mInfoItemAdapter.findInfoItemByName(name);
	}
	
	@Override
	public void removeItem(InfoItem item) {
		mInfoItemAdapter.removeItem(item);
	}
}
