/*
 * Lays out a row of icon-and-label buttons, each a TabButtonInfo keyed by a string id. For
 * item-specific text-resource lookups, the id is the localized text of that resource. Hidden and
 * disabled ids are kept in two maps, and getView applies them on every bind. It hides a slot with
 * INVISIBLE and shows a disabled one dimmed and unclickable. With exactly two items, getCount
 * reports a full page and getView places them in the first and last slots. Clicks go to the
 * Activity's back action for the back icon, and otherwise to the OnChildViewClickListener.
 */
package com.garbenor.waiqing.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class TabButtonAdapter extends SetBaseAdapter<TabButtonAdapter.TabButtonInfo> implements View.OnClickListener{
	
	private boolean mItemEqualWidth;
	/**
	 * Used as a set of ids: each key maps to itself.
	 */
	private HashMap<String, String> mHideIds = new HashMap<String, String>();
	private HashMap<String, String> mDisableIds = new HashMap<String, String>();
	private OnChildViewClickListener mListener;
	/**
	 * Number of button slots that fit on one screen; it drives both the two-item layout and the
	 * minimum widths.
	 */
	private int mPageMaxCount = 4;
	private Activity mActivity;
	
	public TabButtonAdapter(Activity activity){
		mActivity = activity;
	}
	
	public void setOnChildViewClickListener(OnChildViewClickListener listener){
		mListener = listener;
	}
	
	public void setPageMaxCount(int count){
		mPageMaxCount = count;
	}
	
	public void setItemEqualWidth(boolean bEqualWidth){
		mItemEqualWidth = bEqualWidth;
	}
	
	/**
	 * Changes only the first item whose id matches and redraws; an unknown id does nothing.
	 */
	public void setTabButtonText(String id,int resId){
		for(TabButtonInfo tbi : mListObject){
			if(tbi.getId().equals(id)){
				tbi.mName = XApplication.getApplication().getString(resId);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void setTabButtonText(String id,int resId,int icon){
		for(TabButtonInfo tbi : mListObject){
			if(tbi.getId().equals(id)){
				tbi.mName = XApplication.getApplication().getString(resId);
				tbi.mIcon = icon;
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void setTabButtonText(String id,int resId,int icon,int nameColorResId){
		for(TabButtonInfo tbi : mListObject){
			if(tbi.getId().equals(id)){
				tbi.mName = XApplication.getApplication().getString(resId);
				tbi.mIcon = icon;
				tbi.mNameColor = nameColorResId;
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Looks the item up by the localized text of resId, matching how addItem(int, int) builds ids.
	 */
	public TabButtonInfo findTabButtonInfo(int resId){
		return findTabButtonInfo(WUtils.getString(resId));
	}
	
	public TabButtonInfo findTabButtonInfo(String id){
		for(TabButtonInfo tbi : mListObject){
			if(tbi.getId().equals(id)){
				return tbi;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_tab_button);
			// Width is set when the view is inflated; without equal width, a recycled view keeps
			// the width it got then.
			setMinWidth(convertView);
			convertView.setOnClickListener(this);
		}
		// Equal width is applied again on every bind because the item count may have changed since
		// inflation.
		if(mItemEqualWidth){
			setMinWidth(convertView);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView tv = (TextView) convertView.findViewById(R.id.tvName);
		int size = mListObject.size();
		if(size == 2){
			// two items are spread over a full page: first and last slots, blanks between
			if(position > 0){
				// With the default page of 4, positions 1 and 2 give i of -1 and 0 and stay blank,
				// and position 3 gives i = 1, the second item.
				int i = position - (mPageMaxCount - size);
				if(i > 0){
					TabButtonInfo bi = (TabButtonInfo) getItem(i);
					// Hidden items skip the text, icon and tag update, keeping whatever a recycled
					// view last showed while it stays invisible.
					if(!handleStatus(convertView, bi)){
						updateItemUI(bi, tv, iv);
						convertView.setTag(bi);
					}
				}else{
					convertView.setVisibility(View.INVISIBLE);
				}
			}else{
				TabButtonInfo bi = (TabButtonInfo) getItem(position);
				if(!handleStatus(convertView, bi)){
					updateItemUI(bi, tv, iv);
					convertView.setTag(bi);
				}
			}
		}else{
			TabButtonInfo bi = (TabButtonInfo) getItem(position);
			if(!handleStatus(convertView, bi)){
				updateItemUI(bi, tv, iv);
				convertView.setTag(bi);
			}
		}
		return convertView;
	}
	
	protected void updateItemUI(TabButtonInfo bi,TextView tv,ImageView iv){
		iv.setImageResource(bi.mIcon);
		tv.setText(bi.mName);
		SystemUtils.setTextColorResId(tv, bi.mNameColor);
	}
	
	/**
	 * Uses getCount, so two items count as a full page. For example, with a 1080px screen, a page
	 * of 4 and 6 unequal items, the width is 1080/9*2 = 240px, and 4.5 buttons fit on screen. The
	 * 4dp subtraction leaves a margin in the equal-width and five-or-more cases.
	 */
	protected void setMinWidth(View convertView){
		int count = getCount();
		if(mItemEqualWidth){
			if(count >= 3){
				convertView.setMinimumWidth((XApplication.getScreenWidth() - SystemUtils.dipToPixel(XApplication.getApplication(), 4)) / count);
			}else{
				convertView.setMinimumWidth(XApplication.getScreenWidth() / mPageMaxCount);
			}
		}else{
			if(count > mPageMaxCount){
				convertView.setMinimumWidth(XApplication.getScreenWidth() / (mPageMaxCount * 2 +1) * 2);
			}else{
				// Only reachable when mPageMaxCount is at least 5, since count is no more than
				// mPageMaxCount here.
				if(count >= 5){
					convertView.setMinimumWidth((XApplication.getScreenWidth() - SystemUtils.dipToPixel(XApplication.getApplication(), 4)) / mPageMaxCount);
				}else if(count >= 3){
					convertView.setMinimumWidth(XApplication.getScreenWidth() / count);
				}else{
					convertView.setMinimumWidth(XApplication.getScreenWidth() / mPageMaxCount);
				}
			}
		}
	}
	
	/**
	 * Returns true when the item is hidden, telling the caller not to bind it. INVISIBLE keeps the
	 * slot's space. Visibility, alpha and enabled state are set every time because views are
	 * recycled and may carry a previous item's state.
	 */
	protected boolean handleStatus(View convertView,TabButtonInfo bi){
		boolean bFinish = false;
		if(mHideIds.containsKey(bi.getId())){
			convertView.setVisibility(View.INVISIBLE);
			bFinish = true;
		}else{
			convertView.setVisibility(View.VISIBLE);
			if(mDisableIds.containsKey(bi.getId())){
				ViewHelper.setAlpha(convertView, 0.5f);
				convertView.setEnabled(false);
			}else{
				ViewHelper.setAlpha(convertView, 1f);
				convertView.setEnabled(true);
			}
		}
		return bFinish;
	}
	
	@Override
	public int getCount() {
		int count = super.getCount();
		// Two items are padded out to a full page; the extra positions are the blank slots that
		// getView fills.
		if(count == 2){
			count = mPageMaxCount;
		}
		return count;
	}

	public void addBackItem(){
		// The back item is recognized in onClick by its icon, not its id.
		addItem(com.garbenor.library.R.string.back, R.drawable.tab_btn_back);
	}
	
	public void addChooseTimeItem(){
		addItem(R.string.choose_time, R.drawable.tab_btn_history);
	}
	
	public void addItem(int textId,int icon){
		addItem(WUtils.getString(textId), icon);
	}
	
	public void addItem(String id,int icon){
		addItem(new TabButtonInfo(id, icon));
	}
	
	public void addItem(String id,int nameId,int icon){
		addItem(new TabButtonInfo(id, WUtils.getString(nameId), icon));
	}
	
	/**
	 * The localized text serves as both id and name.
	 */
	public void insertItem(int pos,int textId,int icon){
		addItem(pos,new TabButtonInfo(XApplication.getApplication().getString(textId), icon));
	}
	
	public void showItem(int textId){
		String id = XApplication.getApplication().getString(textId);
		mHideIds.remove(id);
		notifyDataSetChanged();
	}
	
	public void hideItem(int textId){
		String id = XApplication.getApplication().getString(textId);
		mHideIds.put(id, id);
		notifyDataSetChanged();
	}
	
	public void showItem(int textId,boolean bShow){
		if(bShow){
			showItem(textId);
		}else{
			hideItem(textId);
		}
	}
	
	/**
	 * Disabling leaves the item visible but dimmed to half alpha and unclickable.
	 */
	public void setEnableItem(int textId,boolean bEnable){
		setEnableItem(WUtils.getString(textId), bEnable);
	}
	
	public void setEnableItem(String id,boolean bEnable){
		if(bEnable){
			mDisableIds.remove(id);
		}else{
			mDisableIds.put(id,id);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only affects items now in the list; ids of items added later start enabled.
	 */
	public void setAllEnable(boolean bEnable){
		if(bEnable){
			for(TabButtonInfo tbi : mListObject){
				mDisableIds.remove(tbi.getId());
			}
		}else{
			for(TabButtonInfo tbi : mListObject){
				mDisableIds.put(tbi.getId(),tbi.getId());
			}
		}
		notifyDataSetChanged();
	}
	
	public boolean isItemEnable(int textId){
		String id = XApplication.getApplication().getString(textId);
		return !mDisableIds.containsKey(id);
	}

	@Override
	public void onClick(View v) {
		// The tag is null for blank slots and for hidden items bound into a fresh view, and the
		// listener is then called with a null item.
		Object item = v.getTag();
		if(item != null && item instanceof TabButtonInfo){
			TabButtonInfo bi = (TabButtonInfo) item;
			// Any item using the back icon triggers the Activity's back action, and the listener
			// is not called.
			if(bi.mIcon == R.drawable.tab_btn_back){
				mActivity.onBackPressed();
				return;
			}
		}
		if(mListener != null){
			mListener.onChildViewClicked(this, item, v.getId(), v);
		}
	}
	
	/**
	 * The id identifies the button for hiding, disabling and renaming, while mName is what is
	 * shown. The two can differ only through the three-argument constructor.
	 */
	public static class TabButtonInfo extends IDObject{
		private static final long serialVersionUID = 1L;

		/**
		 * A color resource id, applied to the label on each bind.
		 */
		public int mNameColor = com.garbenor.library.R.color.normal_black;
		
		public String mName;
		public int mIcon;
		
		public TabButtonInfo(String id,String name,int icon){
			super(id);
			mName = name;
			mIcon = icon;
		}
		
		public TabButtonInfo(String name,int icon){
			this(name, name, icon);
		}
	}
}
