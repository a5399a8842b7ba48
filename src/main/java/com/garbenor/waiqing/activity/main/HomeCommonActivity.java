/*
 * Shows the home screen as a four-column grid of function entries and folders taken from
 * WQApplication.getFunFolders(), keeping only entries that can be resolved. Tapping an entry
 * either launches its function or opens FolderShow, an overlay added to the parent activity's
 * content that lists the folder's children in three columns and grows and fades in from the tapped
 * cell. Location-tracking consent runs on events: onCreate requests HTTP_GetLocateInfo,
 * onEventRunEnd reacts to its result and to upload, agree, unread and function-change events, and
 * showAgreeDialog reads mLocateInfo, so it must not run before that is set. The outer adapter also
 * has an edit mode with a trailing add cell, plus slide animations that removeItem and exchange
 * record per position and getView plays once.
 */
package com.garbenor.waiqing.activity.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.GridAdapterWrapper.OnGridItemClickListener;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity.BaseAttribute;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateManager;
import com.garbenor.waiqing.model.LoginResult.FunFolder;
import com.garbenor.waiqing.model.LoginResult.FunItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.DragGridView.DragAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class HomeCommonActivity extends XBaseActivity implements OnClickListener,
OnGridItemClickListener,OnItemClickListener{
	
	/**
	 * Hosts the outer grid; GridAdapterWrapper packs four adapter items into each list row.
	 */
	@ViewInject(id=R.id.lv)
	ListView mListView;

	/**
	 * Banner shown when tracking consent is declined or an upload reports islocation 2; it starts
	 * hidden.
	 */
	@ViewInject(id=R.id.viewLocus)
	View mViewLocus;
	/**
	 * GPS tip, shown on resume only while the "gpstip" preference is still true and GPS is off.
	 */
	@ViewInject(id=R.id.viewGPS)
	View mViewGPS;
	/**
	 * Auto-start hint, shown whenever WUtils.canAutoStart() is false; clicking it opens a settings
	 * screen.
	 */
	@ViewInject(id=R.id.viewMIUI)
	View mViewMIUI;
	
	private CommonAdapter mAdapter;
	/**
	 * Created on the first folder tap and reused for every later folder.
	 */
	private FolderShow mFolderShow;
	
	/**
	 * Last location settings received. Notify_UploadLocation is ignored until this holds a value.
	 */
	private LocateInfo mLocateInfo;
	/**
	 * Set when the app goes to the background and cleared in onResume, so location settings are
	 * fetched again once per return to the foreground.
	 */
	private boolean isToForceground;
	
	/**
	 * Result code that onActivityResult treats as the end of edit mode.
	 */
	private final int RequestCode_Add = 1000;
	
	/**
	 * Maps function id strings to the small icons drawn on folder covers. An id that is not a key
	 * gives null, and unboxing it in getView throws; that exception is caught there and the
	 * default cover is used.
	 */
	private HashMap<String, Integer> mMapFunIdToResId = new HashMap<String, Integer>();
	/**
	 * Keys are localized group names, matched against the parent id of a folder's function in
	 * getView. Several groups share the same background.
	 */
	private HashMap<String, Integer> mMapFunGroupToFolderResId = new HashMap<String, Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be injected before anything below touches the annotated fields.
		FinalActivity.initInjectedView(this);
		
		mMapFunIdToResId.put("1", R.drawable.main_icon_solid_1);
		mMapFunIdToResId.put("2", R.drawable.main_icon_solid_2);
		mMapFunIdToResId.put("3", R.drawable.main_icon_solid_3);
		mMapFunIdToResId.put("4", R.drawable.main_icon_solid_4);
		mMapFunIdToResId.put("5", R.drawable.main_icon_solid_5);
		mMapFunIdToResId.put("6", R.drawable.main_icon_solid_6);
		mMapFunIdToResId.put("7", R.drawable.main_icon_solid_7);
		mMapFunIdToResId.put("8", R.drawable.main_icon_solid_8);
		mMapFunIdToResId.put("9", R.drawable.main_icon_solid_9);
		mMapFunIdToResId.put("12", R.drawable.main_icon_solid_12);
		mMapFunIdToResId.put("13", R.drawable.main_icon_solid_13);
		mMapFunIdToResId.put("14", R.drawable.main_icon_solid_14);
		mMapFunIdToResId.put("15", R.drawable.main_icon_solid_15);
		mMapFunIdToResId.put("16", R.drawable.main_icon_solid_16);
		mMapFunIdToResId.put("17", R.drawable.main_icon_solid_17);
		mMapFunIdToResId.put("18", R.drawable.main_icon_solid_18);
		mMapFunIdToResId.put("21", R.drawable.main_icon_solid_21);
		mMapFunIdToResId.put("22", R.drawable.main_icon_solid_22);
		mMapFunIdToResId.put("23", R.drawable.main_icon_solid_23);
		mMapFunIdToResId.put("24", R.drawable.main_icon_solid_24);
		mMapFunIdToResId.put("25", R.drawable.main_icon_solid_25);
		mMapFunIdToResId.put("26", R.drawable.main_icon_solid_26);
		mMapFunIdToResId.put("27", R.drawable.main_icon_solid_27);
		mMapFunIdToResId.put("28", R.drawable.main_icon_solid_28);
		mMapFunIdToResId.put("30", R.drawable.main_icon_solid_30);
		mMapFunIdToResId.put("32", R.drawable.main_icon_solid_32);
		mMapFunIdToResId.put("33", R.drawable.main_icon_solid_33);
		mMapFunIdToResId.put("35", R.drawable.main_icon_solid_35);
		mMapFunIdToResId.put("36", R.drawable.main_icon_solid_36);
		mMapFunIdToResId.put("37", R.drawable.main_icon_solid_37);
		mMapFunIdToResId.put("38", R.drawable.main_icon_solid_38);
		mMapFunIdToResId.put("39", R.drawable.main_icon_solid_39);
		
		mMapFunGroupToFolderResId.put(getString(R.string.kaoqing), R.drawable.main_floder_1);
		mMapFunGroupToFolderResId.put(getString(R.string.locate), R.drawable.main_floder_2);
		mMapFunGroupToFolderResId.put(getString(R.string.finance), R.drawable.main_floder_3);
		mMapFunGroupToFolderResId.put(getString(R.string.kehu_guanli), R.drawable.main_floder_4);
		mMapFunGroupToFolderResId.put(getString(R.string.sale_manage), R.drawable.main_floder_5);
		mMapFunGroupToFolderResId.put(getString(R.string.workreport), R.drawable.main_floder_5);
		mMapFunGroupToFolderResId.put(getString(R.string.jihuaxundian), R.drawable.main_floder_5);
		mMapFunGroupToFolderResId.put(getString(R.string.xundian), R.drawable.main_floder_5);
		mMapFunGroupToFolderResId.put(getString(R.string.data_report), R.drawable.main_floder_6);
		mMapFunGroupToFolderResId.put(getString(R.string.offline_function), R.drawable.main_floder_1);
		mMapFunGroupToFolderResId.put(getString(R.string.promotion), R.drawable.main_floder_6);
		
		mViewLocus.setVisibility(View.GONE);
		// These two buttons and the auto-start hint all go through onClick, which tells them apart
		// by view id.
		findViewById(R.id.btnAgree).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);
		
		mViewGPS.setVisibility(View.GONE);
		mViewMIUI.setOnClickListener(this);
		
		// replaceAll is overridden below to filter, so entries that cannot be resolved never reach
		// the grid.
		mAdapter = new CommonAdapter();
		mAdapter.replaceAll(WQApplication.getFunFolders());
		
		GridAdapterWrapper ga = new GridAdapterWrapper(mAdapter, 4);
		// Splits the width left after four 78dp cells into five equal gaps. Example: at 1080px
		// wide and 3x density each cell is 234px, so (1080 - 936) / 5 = 28. Narrow screens would
		// give a negative value, which is clamped to 0.
		int space = (XApplication.getScreenWidth() - SystemUtils.dipToPixel(this, 78) * 4) / 5;
		if(space < 0){
			space = 0;
		}
		ga.setHorizontalSpace(space);
		ga.setOnGridItemClickListener(this);
		
		mListView.setDivider(null);
		mListView.setAdapter(ga);
		
		// Each registered code is handled in onEventRunEnd; codes not registered here never reach
		// it.
		addAndManageEventListener(WQEventCode.Notify_UploadLocation);
		addAndManageEventListener(WQEventCode.Notify_UpdateFunctionUI);
		addAndManageEventListener(WQEventCode.IM_Notice);
		addAndManageEventListener(WQEventCode.HTTP_AgreeLocus);
		addAndManageEventListener(WQEventCode.Notify_Function_Unread_Changed);
		addAndManageEventListener(EventCode.AppBackground);
		// First fetch of location settings; the result arrives in onEventRunEnd.
		pushEventNoProgress(WQEventCode.HTTP_GetLocateInfo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//回到前台时重新获取定位信息
		if(isToForceground){
			isToForceground = false;
			pushEventNoProgress(WQEventCode.HTTP_GetLocateInfo);
		}
		// The preference defaults to true and is only turned off by the close button, after which
		// the tip stays hidden for good.
		if(WQUserSharedPreferenceDefine.getBoolValue("gpstip", true)){
			if(SystemUtils.isGPSEnable(this)){
				mViewGPS.setVisibility(View.GONE);
			}else{
				mViewGPS.setVisibility(View.VISIBLE);
			}
		}
		
		if(WUtils.canAutoStart()){
			mViewMIUI.setVisibility(View.GONE);
		}else{
			mViewMIUI.setVisibility(View.VISIBLE);
			mViewGPS.setVisibility(View.GONE);//小米的用这个顶一下，位置不够
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = WQApplication.getHomeName();
	}

	@Override
	public void onBackPressed() {
		// Back works in layers: close the folder overlay first, then leave edit mode through the
		// title button handler, and only then send the app home instead of finishing this
		// activity.
		if(isFolderShowing()){
			mFolderShow.animateHideView();
		}else{
			if(mAdapter.mIsEdit){
				onTitleRightButtonClicked(null);
			}else{
				SystemUtils.launchHome(this);
			}
		}
	}
	
	/**
	 * Casts the parent to MainActivity, so this activity has to run inside a MainActivity host.
	 */
	protected void cancelEditStatus(){
		((MainActivity)getParent()).showTabWidget();
	}

	/**
	 * Joins ids with commas and cuts off the trailing comma. Example: ["3","7"] builds "3,7," and
	 * returns "3,7". An empty list returns "", and a null list throws.
	 */
	public static String listIdToHttpParam(List<String> ids){
		StringBuffer sb = new StringBuffer();
		for(String id : ids){
			sb.append(id).append(",");
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnAgree){
			showAgreeDialog();
		}else if(id == R.id.btnClose){
			mViewGPS.setVisibility(View.GONE);
			// Storing false keeps onResume from showing the tip again.
			WQUserSharedPreferenceDefine.setBoolValue("gpstip", false);
		}else if(id == R.id.viewMIUI){
			// Opens the Xiaomi auto-start screen only when the device is Xiaomi and the component
			// check passes; in every other case it falls back to the security software list.
			boolean bHandled = false;
			if(WUtils.isXiaoMi() && WUtils.canAutoStartCheckComponent()){
				WUtils.launchXiaoMiAutoStart(this);
				bHandled = true;
			}
			if(!bHandled){
				SystemUtils.launchActivity(this, SecuritySoftwareListActivity.class);
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// Unread counts appear in both grids, so the open folder overlay is refreshed as well.
		if(code == WQEventCode.Notify_Function_Unread_Changed){
			mAdapter.notifyDataSetChanged();
			if(isFolderShowing()){
				mFolderShow.mAdapter.notifyDataSetChanged();
			}
		}else if(code == WQEventCode.HTTP_GetLocateInfo){
			// islocation 2 asks for consent. 1 starts the location service with these settings,
			// and any other value only hides the banner. A failed request still starts the
			// service, with null settings.
			if(event.isSuccess()){
				LocateInfo li = event.findReturnParam(LocateInfo.class);
				mLocateInfo = li;
				if(li.islocation == 2){
					showAgreeDialog();
				}else{
					if(li.islocation == 1){
						LocateManager.startLocateService(li);
					}
					mViewLocus.setVisibility(View.GONE);
				}
			}else{
				LocateManager.startLocateService(null);
			}
		}else if(code == WQEventCode.HTTP_AgreeLocus){
			if(event.isSuccess()){
				mViewLocus.setVisibility(View.GONE);
			}
		}else if(code == WQEventCode.Notify_UploadLocation){
			// Only the value of islocation decides whether the banner shows. A null LocateInfo
			// parameter would throw on that read once mLocateInfo is set.
			LocateInfo li = event.findParam(LocateInfo.class);
			if(mLocateInfo != null){
				mLocateInfo = li;
				if(li.islocation == 2){
					mViewLocus.setVisibility(View.VISIBLE);
				}else{
					mViewLocus.setVisibility(View.GONE);
				}
			}
		}else if(code == WQEventCode.Notify_UpdateFunctionUI){
			// Re-filters the folders and also refreshes the title, since the home name can change
			// along with the functions.
			mAdapter.replaceAll(WQApplication.getFunFolders());
			getTextViewTitle().setText(WQApplication.getHomeName());
		}else if(code == WQEventCode.IM_Notice){
			// Rebuilds the grid only for IM notices that the "fun_changed" filter accepts.
			if(WUtils.filterIMNoticeEvent("fun_changed", event) != null){
				mAdapter.replaceAll(WQApplication.getFunFolders());
			}
		}else if(code == EventCode.AppBackground){
			isToForceground = true;
		}
	}

	/**
	 * The message starts with the last upload time from mLocateInfo. The dialog cannot be
	 * dismissed by back or by tapping outside, so the user has to pick. Disagree shows the banner;
	 * agree sends HTTP_AgreeLocus, and a successful reply hides the banner.
	 */
	protected void showAgreeDialog(){
		Dialog d = showYesNoDialog(getString(R.string.approval_agree), getString(R.string.approval_disagree), 
				mLocateInfo.getUploadTimeShow() + "\n" + getString(R.string.home_common_dialog_agree_msg), 
				0, getString(R.string.home_common_dialog_agree_title), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					pushEvent(WQEventCode.HTTP_AgreeLocus);
				}else{
					mViewLocus.setVisibility(View.VISIBLE);
				}
			}
		});
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position) {
		// The wrapper reports the flat adapter position, so it indexes mAdapter directly.
		Object item = mAdapter.getItem(position);
		onItemClick(item, v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		onItemClick(item, view);
	}
	
	/**
	 * Taps are ignored in edit mode and for the "add" marker string, which fails the instanceof
	 * check. The folder anchor is the cell's horizontal center, one fifth down from its top: a
	 * cell at (100, 400) that is 200x250 gives (200, 450).
	 */
	public void onItemClick(Object item, View v) {
		if(item != null && item instanceof FunFolder){
			FunFolder s = (FunFolder)item;
			if(!mAdapter.mIsEdit){
				if(s.isFolder()){
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					if(mFolderShow == null){
						mFolderShow = new FolderShow();
					}
					mFolderShow.show(s, location[0] + v.getWidth() / 2, location[1] + v.getHeight() * 1 / 5);
				}else{
					// The lookup is not checked for null here; launchFunctionActivity receives
					// whatever it returns.
					FunctionInfo fi = WQApplication.getFunctionInfo(s.fun_id);
					WUtils.launchFunctionActivity(this, fi);
				}
			}
		}
	}
	
	public boolean isFolderShowing(){
		// True also while the hide animation is still running, because the view is set to GONE
		// only when that animation ends.
		return mFolderShow != null && mFolderShow.isShowing();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code leaves edit mode: it clears the flag, restores the tab bar and
		// redraws without the add cell and the delete badges.
		if(requestCode == RequestCode_Add){
			mAdapter.mIsEdit = false;
			cancelEditStatus();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Outer grid adapter. Besides the folder list it holds edit mode, one hidden placeholder
	 * position and pending slide animations that the drag grid callbacks fill in.
	 */
	private class CommonAdapter extends SetBaseAdapter<FunFolder> implements DragAdapter{
	
		
		/**
		 * -1 means no cell is hidden. Otherwise that cell stays invisible so it keeps its space
		 * while its item is being dragged.
		 */
		private int mHidePosition = -1;
		/**
		 * Slide animations waiting to play, keyed by position. getView removes each one when it
		 * plays it, so it runs only once.
		 */
		private SparseArray<MoveInfo> mMapPosToMoveInfo = new SparseArray<HomeCommonActivity.MoveInfo>();
		/**
		 * In edit mode getCount adds one trailing add cell, and cells show delete badges and a
		 * rotate animation.
		 */
		private boolean mIsEdit;
		
		@Override
		public void hidePosition(int position) {
			mHidePosition = position;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mIsEdit ? super.getCount() + 1 : super.getCount();
		}
		
		@Override
		public Object getItem(int position) {
			// Any position at or past the real data returns the "add" marker instead of a folder.
			return position < super.getCount() ? super.getItem(position) : "add";
		}
		
		@Override
		public <T extends FunFolder> void replaceAll(Collection<T> collection) {
			List<FunFolder> temps = new ArrayList<FunFolder>();
			for(FunFolder f : collection){
				if(f.type == 1){
					if(WQApplication.getFunctionInfo(f.fun_id) != null){
						temps.add(f);
					}
				}else{
					if(f.getFilterChilds().size() > 0){
						temps.add(f);
					}
				}
			}
			super.replaceAll(temps);
		}
		
		@Override
		public void removeItem(FunFolder e){
			// For each position from the removed index to the old end, records where its new item
			// starts from. Column 3 items come from the start of the next row: three cells left
			// and one row down. Every other item comes from one cell to the right. Cell size is
			// read from the list's first child, so the list must have at least one child.
			int startIndex = mListObject.indexOf(e);
			if(startIndex >= 0){
				int count = mListObject.size();
				View v = mListView.getChildAt(0);
				
				int itemWidth = v.getWidth();
				int itemHeight = v.getHeight();
				
				int index = startIndex;
				
				for(;index < count;++index){
					if(index % 4 == 3){
						mMapPosToMoveInfo.put(index, new MoveInfo(-(itemWidth * 3), 0, itemHeight, 0));
					}else{
						mMapPosToMoveInfo.put(index, new MoveInfo(itemWidth, 0, 0, 0));
					}
				}
				mListObject.remove(startIndex);
				notifyDataSetChanged();
			}
		}
		@Override
		public void exchange(int startindex , int stopindex, int itemWidth, int itemHeight, boolean visible) {
			if(startindex < stopindex && stopindex != -1){
				FunFolder head = mListObject.get(startindex);
				for(;startindex < stopindex;++startindex){
					mListObject.set(startindex, mListObject.get(startindex + 1));
					if(startindex % 4 == 3){
						mMapPosToMoveInfo.put(startindex, new MoveInfo(-(itemWidth * 3), 0, itemHeight, 0));
					}else{
						mMapPosToMoveInfo.put(startindex, new MoveInfo(itemWidth, 0, 0, 0));
					}
				}
				mListObject.set(startindex, head);
			}else if(startindex > stopindex && stopindex != -1){
				FunFolder end = mListObject.get(startindex);
				for(;startindex > stopindex;--startindex){
					mListObject.set(startindex, mListObject.get(startindex - 1));
					if(startindex % 4 == 0){
						mMapPosToMoveInfo.put(startindex, new MoveInfo(itemWidth * 3, 0, -itemHeight, 0));
					}else{
						mMapPosToMoveInfo.put(startindex, new MoveInfo(-itemWidth, 0, 0, 0));
					}
				}
				mListObject.set(startindex, end);
			}
			// While the drag is in progress the destination cell stays hidden; visible true clears
			// the placeholder.
			if(visible){
				mHidePosition = -1;
			}else{
				mHidePosition = stopindex;
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so every visibility and animation below is set again on each
			// bind and nothing is left over from another position.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_functioninfo);
			}
			ImageView iv = (ImageView)convertView.findViewById(R.id.ivIcon);
			TextView tv = (TextView)convertView.findViewById(R.id.tvName);
			View viewDel = convertView.findViewById(R.id.ivDel);
			TextView tvUnread = (TextView)convertView.findViewById(R.id.tvUnread);
			View ivUnread = convertView.findViewById(R.id.ivUnread);
			View viewFolder = convertView.findViewById(R.id.viewFolder);
			// Clearing the animation stops a leftover rotation from running on the invisible
			// placeholder.
			if(mHidePosition == position){
				convertView.setVisibility(View.INVISIBLE);
				
				convertView.clearAnimation();
			}else{
				convertView.setVisibility(View.VISIBLE);
				boolean bRotate = false;
				// super.getCount() is the index of the add cell, which only exists in edit mode.
				if(position == super.getCount()){
					iv.setImageResource(R.drawable.main_icon_add);
					tv.setText(R.string.add);
					viewDel.setVisibility(View.GONE);
					tvUnread.setVisibility(View.GONE);
					ivUnread.setVisibility(View.GONE);
					convertView.clearAnimation();
				}else{
					FunFolder f = (FunFolder) getItem(position);
					if(mIsEdit){
						viewDel.setVisibility(View.VISIBLE);
						viewDel.setOnClickListener(HomeCommonActivity.this);
						// The tag carries the folder, so a click handler can tell which entry's
						// delete badge was pressed.
						viewDel.setTag(f);
						tvUnread.setVisibility(View.GONE);
						ivUnread.setVisibility(View.GONE);
					}else{
						viewDel.setVisibility(View.GONE);
					}
					if(f.type == 1){
						viewFolder.setVisibility(View.GONE);
						iv.setVisibility(View.VISIBLE);
						
						String id = f.fun_id;
						FunctionInfo fi = WQApplication.getFunctionInfo(id);
						// Shows a blank icon labeled "New" when no function info resolves for this
						// id.
						if(fi == null){
							iv.setImageDrawable(null);
							tv.setText("New");
						}else{
							iv.setImageResource(fi.mResId);
							tv.setText(fi.mName);
						}
						WUtils.updateUnreadUI(tvUnread, ivUnread, id);
					}else{
						viewFolder.setVisibility(View.VISIBLE);
						iv.setVisibility(View.GONE);
						ImageView ivFolder = (ImageView)viewFolder.findViewById(R.id.ivFolder);
						// Picks the cover from the folder's own function, looked up unfiltered, or
						// else from its first filtered child. The background comes from the parent
						// group and the small icon from the function id; a missing map entry falls
						// back to the default cover.
						FunctionInfo fi = WQApplication.getFunctionInfoNoFilter(f.fun_id);
						if(fi == null){
							fi = getChildFunctionInfo(f, 0);
						}
						if(fi == null){
							viewFolder.setBackgroundResource(R.drawable.main_floder_1);
							ivFolder.setImageDrawable(null);
						}else{
							try{
								viewFolder.setBackgroundResource(mMapFunGroupToFolderResId.get(fi.mParent.getId()));
								ivFolder.setImageResource(mMapFunIdToResId.get(fi.getId()));
							}catch (Exception e) {
								e.printStackTrace();
								viewFolder.setBackgroundResource(R.drawable.main_floder_1);
								ivFolder.setImageDrawable(null);
							}
						}
						tv.setText(f.name);
						// A folder's badge shows the unread total across all its children, not
						// just the filtered ones.
						WUtils.updateUnreadUI(tvUnread, ivUnread, WQApplication.getAllUnread(f.getChilds()));
					}
					// Only edit mode wiggles cells; otherwise any running rotation is cleared.
					if(mIsEdit){
						bRotate = true;
					}else{
						convertView.clearAnimation();
					}
				}
				// The entry is removed before it plays so the next bind of this position does not
				// slide again. The slide lasts 200ms. In edit mode it runs together with the
				// rotation, and the set does not share one interpolator, so each animation keeps
				// its own.
				MoveInfo mi = mMapPosToMoveInfo.get(position);
				if(mi != null){
					mMapPosToMoveInfo.remove(position);
					TranslateAnimation animation = new TranslateAnimation(
							mi.startX, mi.stopX, mi.startY, mi.stopY);
					animation.setDuration(200);
					if(bRotate){
						AnimationSet animSet = new AnimationSet(false);
						animSet.addAnimation(animation);
						animSet.addAnimation(AnimationUtils.loadAnimation(getParent(), R.anim.rotate));
						convertView.startAnimation(animSet);
					}else{
						convertView.startAnimation(animation);
					}
				}else if(bRotate){
					convertView.startAnimation(AnimationUtils.loadAnimation(getParent(), R.anim.rotate));
				}
			}
			return convertView;
		}

		private FunctionInfo getChildFunctionInfo(FunFolder folder , int pos){
			// Returns the function info of the filtered child at pos, or null when the folder has
			// no child at that index.
			List<FunItem> childs = folder.getFilterChilds();
			FunctionInfo functionInfo; 
			if(childs.size() > pos){
				FunItem fi = childs.get(pos);
				functionInfo = WQApplication.getFunctionInfo(fi.fun_id);
			}else{
				functionInfo = null;
			}
			return functionInfo;
		}

		@Override
		public Context getWindowContext() {
			return getParent();
		}

		@Override
		public boolean isPositionCanDrag(int position) {
			return false;
		}
	}
	
	/**
	 * Offsets for TranslateAnimation relative to the cell's final place: the start values are
	 * where the content appears to come from, and the stop values are 0, its new position.
	 */
	private static class MoveInfo{
		
		int startX,stopX;
		int startY,stopY;
		public MoveInfo(int startX, int stopX, int startY, int stopY) {
			super();
			this.startX = startX;
			this.stopX = stopX;
			this.startY = startY;
			this.stopY = stopY;
		}
		
	}
	
	/**
	 * Folder overlay: a full-size view attached to the parent activity, with its own three-column
	 * grid of the folder's children. It closes on a tap outside the grid or on the content
	 * background.
	 */
	protected class FolderShow implements OnItemClickListener, OnGestureListener , OnGridItemClickListener
	, OnClickListener{
		View mView;
		/**
		 * Pivot in pixels, taken from the tapped cell, so the overlay grows from and shrinks back
		 * to that cell.
		 */
		float screenX,screenY;

		@ViewInject(id=R.id.title)
		TextView mTitle;
		@ViewInject(id=R.id.lv)
		ListView mListView;
		/**
		 * Gets touch events only through the dispatchTouchEvent below; a single tap outside any
		 * grid item closes the overlay.
		 */
		GestureDetector mGestureDetector;
		
		/**
		 * Used for both the show and the hide animation.
		 */
		private final int ANIM_DURATION = 260;
		private final float ANIM_SCALE_START = 0f;// 缩放的最小量
		private final float ANIM_SCALE_END = 1f; // 缩放的最大量
		private final float ANIM_ALPHA_START = 0f;//透明度
		/**
		 * Same value as the alpha set on the view in the constructor, so the end of the fade
		 * matches the resting look.
		 */
		private final float ANIM_ALPHA_END = 0.96f;//透明度
		private CommonAdapter mAdapter;
		private boolean animating;//是否正在播放动画 
		
		public FolderShow() {
			// The overlay is added to the parent activity's content with MATCH_PARENT size, so it
			// covers the whole screen including the tab bar. Injection has to come after
			// inflating, because the annotated views live inside mView.
			mView = SystemUtils.inflate(HomeCommonActivity.this, R.layout.activity_subhomecommon);
			mView.setFocusable(true);
			mView.setClickable(true);
			mView.findViewById(R.id.content).setOnClickListener(this);
			ViewHelper.setAlpha(mView, 0.96f);
			getParent().addContentView(mView, new FrameLayout
					.LayoutParams(-1,-1));
			FinalActivity.initInjectedView(this, mView);
			
			mAdapter = new CommonAdapter();
			GridAdapterWrapper ga = new GridAdapterWrapper(mAdapter, 3);
			// Like the outer grid, but with three 78dp cells and 20dp taken off for margins.
			// Example: at 1080px wide and 3x density, (1080 - 60 - 702) / 4 = 79.
			int space = (XApplication.getScreenWidth() - SystemUtils.dipToPixel(HomeCommonActivity.this, 20) - SystemUtils.dipToPixel(HomeCommonActivity.this, 78) * 3) / 4;
			if(space < 0){
				space = 0;
			}
			ga.setHorizontalSpace(space);
			ga.setOnGridItemClickListener(this);
			mListView.setDivider(null);
			mListView.setAdapter(ga);
			
			mGestureDetector = new GestureDetector(HomeCommonActivity.this, this);
		}
		
		public void show(FunFolder folder , float x , float y){
			// Resets the flag so a new show is never blocked by an old hide state; the grid is
			// refilled with the folder's filtered children.
			animating = false;
			screenX = x;
			screenY = y;
			mAdapter.replaceAll(folder.getFilterChilds());
			mTitle.setText(folder.name);
			mView.setVisibility(View.VISIBLE);
			animateShowView(mView);
		}
		
		/**
		 * 以缩放和渐显动画展示文件夹视图
		 * @param view 要展示的视图
		 */
		private void animateShowView(View view) {

			final AnimationSet animationSet = new AnimationSet(true);//两个效果的综合，true表示组合效果
			animationSet.setInterpolator(new LinearInterpolator());//表示的是插值动画，采取的差值器
			ScaleAnimation scaleAnimation = new ScaleAnimation(ANIM_SCALE_START, ANIM_SCALE_END,
                    ANIM_SCALE_START, ANIM_SCALE_END,
                    screenX, screenY);//最初的大小，最大的大小,y
                  scaleAnimation.setDuration(ANIM_DURATION);//动画时间

			final AlphaAnimation alphaAnimation = new AlphaAnimation(ANIM_ALPHA_START, ANIM_ALPHA_END);
			alphaAnimation.setDuration(ANIM_DURATION);

			animationSet.addAnimation(alphaAnimation);
			animationSet.addAnimation(scaleAnimation);
			view.startAnimation(animationSet);
		}

		/**
		 *
		 * 界面隐藏的时候采用动画隐藏
		 */
		private void animateHideView() {

			//播放动画的时候禁止其他操作
			if(mView.getVisibility()!=View.VISIBLE||animating){
				return;
			}
			animating = true;

			AnimationSet animationSet = new AnimationSet(true);//两个效果的综合，true表示组合效果
			animationSet.setInterpolator(new LinearInterpolator());//表示的是插值动画，采取的差值器
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// The view becomes GONE only at the end, so the shrink stays visible and
					// isShowing stays true until then.
					animating = false;
					mView.setVisibility(View.GONE);
				}
			});

			//由大到小
			ScaleAnimation scaleAnimation = new ScaleAnimation(ANIM_SCALE_END, ANIM_SCALE_START,
					ANIM_SCALE_END, ANIM_SCALE_START,
					screenX, screenY);//最初的大小，最大的大小,y
			scaleAnimation.setDuration(ANIM_DURATION);//动画时间

			//由大到小
			AlphaAnimation alphaAnimation = new AlphaAnimation(ANIM_ALPHA_END, ANIM_ALPHA_START);
			alphaAnimation.setDuration(ANIM_DURATION);

			animationSet.addAnimation(alphaAnimation);
			animationSet.addAnimation(scaleAnimation);

			mView.startAnimation(animationSet);
		}
		
		public boolean isShowing(){
			return mView.getVisibility() == View.VISIBLE;
		}

		/**
		 * Adapter for the folder's children. Folder and delete views are hidden once when a view
		 * is inflated; since this adapter only recycles its own views, they never need to be shown
		 * again.
		 */
		private class CommonAdapter extends SetBaseAdapter<FunItem>{
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_functioninfo);
					convertView.findViewById(R.id.viewFolder).setVisibility(View.GONE);
					convertView.findViewById(R.id.ivDel).setVisibility(View.GONE);
				}
				ImageView iv = (ImageView)convertView.findViewById(R.id.ivIcon);
				TextView tv = (TextView)convertView.findViewById(R.id.tvName);
				TextView tvUnread = (TextView)convertView.findViewById(R.id.tvUnread);
				View ivUnread = convertView.findViewById(R.id.ivUnread);
					FunItem id = (FunItem) getItem(position);
					FunctionInfo fi = WQApplication.getFunctionInfo(id.fun_id);
					if(fi == null){
						iv.setImageDrawable(null);
						tv.setText("New");
					}else{
						iv.setImageResource(fi.mResId);
						tv.setText(fi.mName);
					}
					// Each child shows its own unread state, keyed by its function id.
					WUtils.updateUnreadUI(tvUnread, ivUnread, id.fun_id);
				return convertView;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object item = parent.getItemAtPosition(position);
			onItemClick(item);
		}
		@Override
		public void onGridItemClicked(GridAdapterWrapper gaw, View v,
				int position) {
			onItemClick(mAdapter.getItem(position));
		}

		public void onItemClick(Object item) {
			// Null or non-FunItem values are ignored; the overlay stays open when a function is
			// launched.
			if(item != null && item instanceof FunItem){
				FunItem s = (FunItem)item;
				FunctionInfo fi = WQApplication.getFunctionInfo(s.fun_id);
				WUtils.launchFunctionActivity(HomeCommonActivity.this, fi);
			}
		}

		/**
		 * 将触摸事件交给手势检测，不消费事件
		 * @param event 触摸事件
		 * @return 始终为 false
		 */
		public boolean dispatchTouchEvent(MotionEvent event){
			mGestureDetector.onTouchEvent(event);
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int[] location = new int[2];
			mListView.getLocationOnScreen(location);
			// Converts the raw tap to list coordinates. Only a tap that lands on no item closes
			// the overlay, and it always reports the tap as consumed.
			if(mListView.pointToPosition((int)e.getRawX() - location[0], (int)e.getRawY() - location[1]) == AdapterView.INVALID_POSITION){
				animateHideView();
			}
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		

		/**
		 * The content background is clickable, so a tap on it closes the overlay instead of
		 * reaching the home grid underneath.
		 */
		@Override
		public void onClick(View v) {
			//父视图
			animateHideView();
		}
	}
}
