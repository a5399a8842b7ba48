/*
 * Shows each MenuGroup as one row whose child rows come from the group's own GoodsInfoItemAdapter,
 * stacked in a LinearLayout rather than a nested list. A tap on a child row's background goes
 * through onClick to the OnGroupItemClickListener with that child's adapter and item. In edit mode
 * each group shows a delete icon; tapping it adds or removes the group in chooseItems, in single-
 * or multi-select mode. finish() then takes the chosen groups out of the adapter's data and
 * returns them.
 */
package com.garbenor.waiqing.ui.report;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;

public class MenuGroupAdapter extends SetBaseAdapter<MenuGroup> implements View.OnClickListener{
	
	public interface OnIMMDismissListener{
		public void onIMMDismiss();
	}
	
	public interface OnGroupItemClickListener{
		/**
		 * 
		 * @param adapter
		 * @param item
		 * @param clickView
		 * @return 是否处理过点击
		 */
		public boolean onGroupItemClick(GoodsInfoItemAdapter adapter,InfoItemAdapter.InfoItem item,View clickView);
	}
	
	/**
	 * Set as the tag of each child row's background view, so onClick can find the child adapter
	 * and the index of the tapped item.
	 */
	static class Tag{
		GoodsInfoItemAdapter adapter;
		int position;
		
		public Tag(GoodsInfoItemAdapter adapter,int position) {
			this.adapter = adapter;
			this.position = position;
		}
	}
	
	OnGroupItemClickListener listener;
	OnIMMDismissListener immListener;
	
	public MenuGroupAdapter(OnGroupItemClickListener listener) {
		this(listener, false);
	}
	public MenuGroupAdapter(OnGroupItemClickListener listener,boolean isMultiSelect) {
		this.listener = listener;
		this.isMultiSelect = isMultiSelect;
	}
	
	public OnIMMDismissListener getImmListener() {
		return immListener;
	}

	public void setImmListener(OnIMMDismissListener immListener) {
		this.immListener = immListener;
	}
	/**
	 * When false, choosing a group first drops any earlier choice, so at most one group is chosen
	 * at a time.
	 */
	protected boolean isMultiSelect = false;
	/**
	 * The delete icon tapped last, repainted as unchosen when single-select mode replaces the
	 * choice.
	 */
	ImageView mLastSelectView;
	protected ArrayList<ImageView> mDeleteViewList = new ArrayList<ImageView>();
	/**
	 * Groups marked for deletion in edit mode; finish() removes them from the data.
	 */
	ArrayList<MenuGroup> chooseItems = new ArrayList<MenuGroup>();
	OnDeleteClickListener deleteListener;
	/**
	 * Shows the delete icons when true; set through edit().
	 */
	boolean bStatusEdit;
	boolean enable = true;
	
	 public interface OnDeleteClickListener{
		    public void onDeleteClick();
		}
	 
	 public void setDeleteListener(OnDeleteClickListener listener){
		 deleteListener = listener;
	 }
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuGroup group = (MenuGroup) getItem(position);
		if(convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_menugroup);
		}
		// The child adapter is given this adapter as its parent and the current enable flag before
		// its views are built.
		group.getAdapter().setParent(this);
		group.getAdapter().setEnable(enable);
		int count = group.getAdapter().getCount();
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.lvMenu);
		// Existing child rows are rebound in place and only missing ones are added, so a recycled
		// layout with 3 rows showing a 5-item group gains 2 rows. Extra rows left from a larger
		// group are removed after the loop.
		for(int i = 0;i < count;i++) {
			if(ll.getChildCount() > i) {
				View subView = ll.getChildAt(i);
				group.getAdapter().getView(i, subView, ll);
			}else {
				View subView = group.getAdapter().getView(i,null, ll);
				ll.addView(subView);
			}
			// Read back from the layout because a newly added row and a rebound row are reached
			// the same way here.
			View subView = ll.getChildAt(i);
			View subViewBg = subView.findViewById(R.id.viewBg);
			if(subViewBg != null) {
				// The tag is replaced on each bind, because a recycled row may now show another
				// group or position.
				subViewBg.setTag(new Tag(group.getAdapter(), i));
				if(enable){
					subViewBg.setOnClickListener(this);
				}else{
					subViewBg.setOnClickListener(null);
				}
			}
		}
		if(ll.getChildCount() > count) {
			ll.removeViews(count, ll.getChildCount() - count);
		}
		final ImageView iv = (ImageView) convertView.findViewById(R.id.ivDelete);
		// Paints the icon as chosen or not before the click handler is attached, so recycled icons
		// show this group's state.
		initSelectItemBack(group,iv);
		iv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(chooseItems.contains(group)){
					chooseItems.remove(group);
				}else{
					// In single-select mode, with one group chosen, tapping another group clears
					// the list first. The current group is not in the list then, so
					// initSelectItemBack paints the last tapped icon as unchosen before the new
					// group is added.
					if(isMultiSelect == false){
						if(chooseItems.size() > 0){
							chooseItems.clear();
							initSelectItemBack(group, mLastSelectView);
						}
					}
					chooseItems.add(group);
				}
				initSelectItemBack(group,iv);
				mLastSelectView = iv;
				if(deleteListener != null)
				deleteListener.onDeleteClick();
			}
			
		});
		
		iv.setVisibility(bStatusEdit?View.VISIBLE:View.GONE);
		
		return convertView;
	}
	
	private void initSelectItemBack(MenuGroup group,ImageView v){
		if(chooseItems.contains(group)){
			v.setImageResource(R.drawable.tab_btn_del_red);
		}else{
			v.setImageResource(R.drawable.tab_btn_delete);
		}
	}
	
	
	/**
	 * Redraws all rows so the delete icons show or hide, and returns the new state.
	 */
	public boolean edit(boolean isEdit){
		bStatusEdit = isEdit;
		notifyDataSetChanged();
		return bStatusEdit;
	}
	
	/**
	 * Returns a copy of the chosen groups, because chooseItems is cleared before the return.
	 */
	public ArrayList<MenuGroup> finish(){
		ArrayList<MenuGroup> groups = new ArrayList<MenuGroup>(chooseItems);
		mListObject.removeAll(chooseItems);
		chooseItems.clear();
		this.notifyDataSetChanged();
		return groups;
	}
	
	public int getChooseCount(){
		return chooseItems.size();
	}
	
	/**
	 * Does not redraw, so icons keep their chosen look until the next bind.
	 */
	public void clearChoose(){
		chooseItems.clear();
	}

	@Override
	public void onClick(View v) {
		Tag t = (Tag) v.getTag();
		if(listener != null) {
			listener.onGroupItemClick(t.adapter, (InfoItemAdapter.InfoItem) t.adapter.getItem(t.position), v);
		}
	}

	/**
	 * Redraws so each child row's click listener is set again or removed.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
		notifyDataSetChanged();
	}
}
