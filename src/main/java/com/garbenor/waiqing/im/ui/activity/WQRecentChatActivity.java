/*
 * Shows the recent-chat list with three overlays. A dimming mask fades in while one row's remark
 * panel is open. A title-bar menu launches the group chat, address book or add-contact screens. A
 * long-press popup offers delete, pin and remark. The adapter's open item is the shared state:
 * setOpenItem and clearOpenItem change it together with the mask's alpha and click listener, and
 * the back key, row clicks and taps elsewhere all check it. A long press stores the row as the
 * activity tag, which onClick later reads to act on the popup's buttons.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatEditCallback;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.simpleimpl.RecentChatActivity;
import com.garbenor.im.ui.simpleimpl.RecentChatAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.addressbooks.AddContactFromOrgActivity;
import com.garbenor.waiqing.addressbooks.WQAddressBooksActivity;
import com.garbenor.waiqing.im.RemarkInfo;
import com.garbenor.waiqing.im.WQRecentChatManager;
import com.garbenor.waiqing.im.ui.WQRecentChatAdapter;
import com.garbenor.waiqing_dichan.R;

public class WQRecentChatActivity extends RecentChatActivity 
							implements View.OnClickListener, PopupWindow.OnDismissListener{

	public static final float Mask_Alpha = 0.5f;
	public static final int AnimateDuration = 200;
	
	private PopupWindow mPopupWindow;
	private PopupWindow mMenuPopupWindow;
	/**
	 * Set by onChildViewClicked so that the tap which produced that child click is not also
	 * treated as a tap outside, which would close the open row; the posted tap check clears it
	 * again.
	 */
	private boolean mHasClicked = false;
	private View mViewMask;
	private GestureDetector mGestureDetector;
	
	private WQRecentChatAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addImageButtonInTitleRight(R.drawable.nav_btn_addchat);
		mViewMask = findViewById(R.id.viewMask);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(com.garbenor.library.R.color.bg_color));
		ViewHelper.setAlpha(mViewMask, 0);
		// Fed from dispatchTouchEvent, so it sees every touch in the window, including touches a
		// child view consumes.
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Posting defers the check until after any click queued during
				// super.dispatchTouchEvent has run; by then mHasClicked tells a child-view tap
				// apart from a tap elsewhere.
				mViewMask.post(new Runnable() {
					@Override
					public void run() {
						if(mHasClicked){
							mHasClicked = false;
						}else{
							clearOpenItem();
						}
					}
				});
				return super.onSingleTapUp(e);
			}
			
		});
		// Requests a chat sync at start without a progress indicator.
		pushEventNoProgress(WQEventCode.HTTP_SycnChat);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.message_center;
		ba.mActivityLayoutId = R.layout.activity_recentchat;
	}
	
	@Override
	protected RecentChatAdapter onCreateRecentChatAdapter() {
		mAdapter = new WQRecentChatAdapter(this);
		return mAdapter;
	}
	
	@Override
	public void onBackPressed() {
		// With no open row, back goes to the home screen instead of the default back action; with
		// a row open, back only closes that row.
		if(mAdapter.getOpenItem() == null){
			SystemUtils.launchHome(this);
		}else{
			clearOpenItem();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector runs after normal dispatch and its return value is ignored, so it
		// observes taps without changing which view handles them.
		boolean bRet = super.dispatchTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return bRet;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		// The menu and its adapter are built on the first click and reused afterwards.
		if(mMenuPopupWindow == null){
			ListView lv = new ListView(this);
			lv.setCacheColorHint(0);
			lv.setSelector(new ColorDrawable(0));
			lv.setFooterDividersEnabled(false);
			lv.setDivider(getResources().getDrawable(R.drawable.msg_nav_add_line));
			mMenuPopupWindow = new PopupWindow(lv, SystemUtils.dipToPixel(this, 126), SystemUtils.dipToPixel(this, 160));
			lv.setPadding(0,SystemUtils.dipToPixel(this, 8) , 0, 0);
			mMenuPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_nav_add));
			mMenuPopupWindow.setAnimationStyle(R.style.popup_right_top_animtion);
			mMenuPopupWindow.setFocusable(true);
			MenuItemAdapter adapter = new MenuItemAdapter();
			adapter.addItem(new MenuItem(R.drawable.msg_nav_add_group, R.string.launch_groupchat));
			adapter.addItem(new MenuItem(R.drawable.msg_nav_add_address, R.string.addressbooks));
			adapter.addItem(new MenuItem(R.drawable.msg_nav_add_user, R.string.add_friend));
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
		}
		
		// Places the menu 7dp from the right edge and 3dp below the title bar's bottom. For a
		// title at screen y=50px with a visible height of 96px on a 2x display, y = 50 + 96 + 6 =
		// 152px.
		Rect r = new Rect();
		int[] location = new int[2];
		mRelativeLayoutTitle.getLocationOnScreen(location);
		mRelativeLayoutTitle.getLocalVisibleRect(r);
		mMenuPopupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 
				SystemUtils.dipToPixel(this, 7), location[1] + r.height() + SystemUtils.dipToPixel(this, 3));
	}

	/**
	 * Does nothing when no row is open, so repeated calls from back, mask clicks and taps are
	 * harmless.
	 */
	protected void clearOpenItem(){
		if(mAdapter.getOpenItem() != null){
			mAdapter.setOpenItem(null);
			// Animating from the current alpha rather than from 0.5 avoids a jump if the fade-in
			// is still running.
			ObjectAnimator.ofFloat(mViewMask, "alpha", ViewHelper.getAlpha(mViewMask), 0).setDuration(AnimateDuration).start();
			mViewMask.setOnClickListener(null);
		}
	}
	
	protected void setOpenItem(RecentChat rc){
		mAdapter.setOpenItem(rc);
		// Fades the mask from its current alpha to 0.5 over 200ms and makes it clickable, so that
		// a click on the mask closes the row.
		ObjectAnimator.ofFloat(mViewMask, "alpha", ViewHelper.getAlpha(mViewMask), Mask_Alpha).setDuration(AnimateDuration).start();
		mViewMask.setOnClickListener(this);
	}
	
	@Override
	protected void onItemClick(RecentChat rc) {
		// While a row is open, a row click does not open the chat; the posted tap check closes the
		// open row instead.
		if(mAdapter.getOpenItem() == null){
			super.onItemClick(rc);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		if(item instanceof MenuItem){
			MenuItem mi = (MenuItem) item;
			// Menu rows are told apart by their text resource id; any other item goes to the base
			// handler. The add-contact screen receives a "title" string in its bundle.
			if(mi.mTextId == R.string.launch_groupchat){
				SystemUtils.launchActivity(this, CreateGroupTabActivity.class);
			}else if(mi.mTextId == R.string.addressbooks){
				SystemUtils.launchActivity(this, WQAddressBooksActivity.class);
			}else if(mi.mTextId == R.string.add_friend){
				Bundle b = new Bundle();
				b.putString("title", getString(R.string.add_friend_from_org));
				SystemUtils.launchActivity(this, AddContactFromOrgActivity.class, b);
			}
			mMenuPopupWindow.dismiss();
		}else{
			super.onItemClick(parent, item, view);
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		super.onChildViewClicked(adapter, item, viewId, v);
		mHasClicked = true;
		if(viewId == R.id.btnClose){
			final RecentChat rc = (RecentChat) item;
			// Asks before clearing the remark. Confirming empties the RemarkInfo text of the
			// stored chat through an edit callback, and either answer then closes the open row.
			showYesNoDialog(R.string.dialog_delete_remark_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						RecentChatManager.getInstance().editRecentChat(rc.getId(), new RecentChatEditCallback(){
							@Override
							public boolean onEditRecentChat(RecentChat recentChat) {
								// Assumes the chat's extra object is a RemarkInfo.
								RemarkInfo ri = (RemarkInfo) recentChat.getExtraObj();
								ri.mInfo = "";
								recentChat.setExtraObj(ri);
								return true;
							}
						});
					}
					clearOpenItem();
				}
			});
		}else if(viewId == R.id.viewRemarkClick){
			// Toggles: the remark area opens this row when none is open, and otherwise closes
			// whichever row is open.
			if(mAdapter.getOpenItem() == null){
				setOpenItem((RecentChat) item);
			}else{
				clearOpenItem();
			}
		}else if(viewId == R.id.btnRemark){
			RecentChat rc = (RecentChat) item;
			RemarkActivity.launch(this, rc.getId(), rc.getName(), WQRecentChatManager.getRemarkInfo(rc));
		}else if(viewId == R.id.viewMask){
			clearOpenItem();
		}
	}
	
	/**
	 * Always returns true, consuming the long press so no click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object object = parent.getItemAtPosition(position);
		if(object != null){
			if(object instanceof RecentChat){
				RecentChat rc = (RecentChat) object;
				// The tag carries the chat to onClick, since the popup's buttons do not know which
				// row opened them.
				setTag(rc);
				// Highlights the row until onDismiss clears the selection.
				mAdapter.setSelectItem(rc);
				if(mPopupWindow == null){
					View v = SystemUtils.inflate(this, R.layout.recentchat_popup);
					v.findViewById(R.id.tvDelete).setOnClickListener(this);
					v.findViewById(R.id.tvTop).setOnClickListener(this);
					v.findViewById(R.id.tvRemark).setOnClickListener(this);
					mPopupWindow = new PopupWindow(v, SystemUtils.dipToPixel(this, 210), SystemUtils.dipToPixel(this, 52));
					mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
					mPopupWindow.setFocusable(true);
					mPopupWindow.setAnimationStyle(R.style.popup_animtion);
					mPopupWindow.setOnDismissListener(this);
				}
				
				// The pin label is refreshed on every show because the same popup is reused for
				// different rows.
				TextView tv = (TextView) mPopupWindow.getContentView().
										findViewById(R.id.tvTop);
				if(RecentChatManager.getInstance().isTopId(rc.getId())){
					tv.setText(R.string.cancel_top);
				}else{
					tv.setText(R.string.top);
				}
				SystemUtils.showPopupWindowByListItem(mPopupWindow, getListView(), view);
			}
		}
		return true;
	}

	@Override
	public void onDismiss() {
		mAdapter.setSelectItem(null);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.viewMask){
			clearOpenItem();
		}else{
			// Popup buttons act on the chat saved as the tag by the last long press; with no tag,
			// nothing happens.
			Object tag = getTag();
			if(tag != null){
				if(tag instanceof RecentChat){
					RecentChat rc = (RecentChat) tag;
					if(mPopupWindow != null){
						mPopupWindow.dismiss();
					}
					if(id == R.id.tvDelete){
						RecentChatManager.getInstance().deleteRecentChat(rc.getId());
						// Besides removing the recent-chat entry, pushes DB_DeleteMessage with the
						// chat id.
						pushEvent(EventCode.DB_DeleteMessage, rc.getId());
					}else if(id == R.id.tvTop){
						// Pinning toggles on the chat's current pin state.
						if(RecentChatManager.getInstance().isTopId(rc.getId())){
							RecentChatManager.getInstance().removeTopId(rc.getId());
						}else{
							RecentChatManager.getInstance().addTopId(rc.getId());
						}
					}else if(id == R.id.tvRemark){
						RemarkActivity.launch(this, rc.getId(), rc.getName(), WQRecentChatManager.getRemarkInfo(rc));
					}
				}
			}
		}
	}
	
	/**
	 * Holds the icon and text resource ids for one title-menu row; the text id also decides the
	 * action in onItemClick.
	 */
	private static class MenuItem{
		public MenuItem(int icon,int textId) {
			this.mIcon = icon;
			this.mTextId = textId;
		}
		int mIcon;
		int mTextId;
	}
	
	private static class MenuItemAdapter extends SetBaseAdapter<MenuItem>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is a plain TextView built in code on first use and then recycled through
			// convertView; only the text and left icon are set per position.
			if(convertView == null){
				TextView tv = new TextView(parent.getContext());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				SystemUtils.setTextColorResId(tv, R.color.white);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setMinHeight(SystemUtils.dipToPixel(parent.getContext(), 48));
				SystemUtils.setPaddingLeft(tv, SystemUtils.dipToPixel(parent.getContext(), 16));
				tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(parent.getContext(), 4));
				convertView = tv;
			}
			MenuItem item = (MenuItem) getItem(position);
			TextView tv = (TextView) convertView;
			tv.setText(item.mTextId);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, 0, 0, 0);
			return convertView;
		}
	}
	
}
