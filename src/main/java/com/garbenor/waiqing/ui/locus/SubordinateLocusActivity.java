/*
 * Shows a picker of subordinates, or of the whole organisation, that slides aside to reveal one
 * chosen person's track for one day on an AMap map, with a timeline list as an alternative view.
 * Choosing a person (from the level lists or the search results) runs prepareShowMap, which calls
 * requestGetLocus; GetLocusRunner fetches the points on the event thread and splits them into
 * segments, timeline items and smoothed polylines, and onEventRunEnd draws them. Replies are only
 * applied while mCurrentUserId and mChooseTime still match the request, so switching person or day
 * drops late answers. Map taps are hit-tested against the accuracy circle, then against the
 * segments, and a selection shows a floating detail view that onCameraChange keeps pinned to its
 * anchor through stored pixel offsets. A live "locate this person" request goes out over IM, a
 * TimelyLocater timeout guards it, and IM notices finish it.
 */
package com.garbenor.waiqing.ui.locus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.common.XPullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpPagination;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.TipItem;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.im.IMNotice;
import com.garbenor.waiqing.im.LocateReply;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.Subordinate;
import com.garbenor.waiqing.ui.clientmanage.ClientManage;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class SubordinateLocusActivity extends SubordinateActivity
	implements 
		AMap.OnMarkerClickListener,View.OnClickListener,AMap.OnCameraChangeListener,
		AMap.OnMapClickListener
		{
	
	/**
	 * Id of the person whose track is shown. prepareShowMap sets it and onMapViewHide resets it to
	 * an empty string. Every reply handler compares it with the id carried in the event, so
	 * results for someone no longer shown are ignored.
	 */
	protected String mCurrentUserId;
	protected String mCurrentUserName;
	/**
	 * Timestamp of the chosen day, divided by 1000 before formatting. onCreate sets it to the
	 * fixed system time, and the track reply must carry the same value to be applied.
	 */
	protected long mChooseTime;
	/**
	 * True while the search box holds non-blank text. Leaving full screen then gives the wrap view
	 * a left padding of 0 instead of the left column width, because the search results list covers
	 * that column.
	 */
	private boolean isSearchMod = false;
	public String getCurrentUserId() {
		return mCurrentUserId;
	}
	
	public long getChooseTime() {
		return mChooseTime;
	}
	
	/**
	 * Changing the day refetches at once. A reply still in flight for the previous day fails the
	 * time check in onEventRunEnd and is dropped.
	 */
	public void setChooseTime(long time){
		mChooseTime = time;
		requestGetLocus();
		updateTitle();
	}
	
	/**
	 * True from prepareShowMap until onMapViewHide. Back handling, addLevel, onItemClicked and
	 * updateTitle all branch on it.
	 */
	protected boolean mIsMapViewShowing;
	
	/**
	 * Only read when switching back to map mode, where it brings the live-locate info bar back.
	 */
	protected boolean mIsShowType;
	/**
	 * Set from o_status == 1 in the track reply. setViewListMargin then pushes the timeline list
	 * below the locate-info bar.
	 */
	protected boolean mIsShowMargin;
	/**
	 * True when the day has no points. List mode then shows the blank placeholder.
	 */
	protected boolean mIsShowBlank;
	
	/**
	 * True while the title bar and tab bar are slid off screen. Back first leaves this state
	 * before doing anything else.
	 */
	protected boolean mIsFullScreen;

	/**
	 * Client markers keyed by client id. Each nearby-client reply destroys and rebuilds them, and
	 * hideClientList empties the map.
	 */
	protected HashMap<String, Marker> mMapIdToClientMarker = new HashMap<String, Marker>(); 
	/**
	 * Track markers keyed by locus id. Only points for which createMarkerView returns a view get
	 * an entry: the start, points with a non-zero duration, and the end.
	 */
	protected HashMap<String, Marker> mMapIdToLocusMarker = new HashMap<String, Marker>(); 
	protected ClientAdapter mClientAdapter;
	
	protected LocusAdapter mLocusAdapter;
	/**
	 * Picks the title and full-screen list icons, using the "_mark" variants when it is false.
	 * requestGetLocus resets it to true and the track reply overwrites it.
	 */
	protected boolean mLocusComplete = true;// 轨迹是否完整
	/**
	 * Map mode (true) or timeline list mode (false). The title right button toggles between them.
	 */
	protected boolean mIsMapMode = true;
	
	/**
	 * Only hitTestLocusPoint reads this map. A tap closer than 30 (as
	 * WUtils.calculateLocationDistance measures it) to one of these points selects that point.
	 */
	protected HashMap<String, LocusPoint> mLocusPoints = new HashMap<String, LocusPoint>();
	/**
	 * Track segments keyed by the id of each segment's first locus, the same id that LocusLineItem
	 * carries. The whole map is replaced by the runner's map on each successful reply, and
	 * hitTestLine walks it.
	 */
	protected HashMap<String, LocusLine> mLocusLines = new HashMap<String, LocusLine>();
	
	/**
	 * Id of the first normal point of the day. mEndLocusId is filled only when the reply says the
	 * day has ended, and then holds the last normal point. Both choose start and end icons and
	 * timeline rows.
	 */
	protected String mStartLocusId;
	protected String mEndLocusId;
	
	/**
	 * The client marker drawn with the selected icon. setSelectClient resets its icon before
	 * choosing another client.
	 */
	protected Marker mLastSelectClientMarker;
	
	/**
	 * The track marker currently drawn in its selected form. clearLocusDetailMarker restores its
	 * normal icon, and onCameraChange uses its position as the first choice of anchor for the
	 * detail view.
	 */
	protected Marker mLastSelectMarker;
	/**
	 * Accuracy circle around the selected point. hitTestCircle swallows map taps that land inside
	 * it, so tapping the circle does not clear the selection.
	 */
	protected Circle mLocusDetailCircle;
	/**
	 * Point picked in the list, selected only in onCameraChangeFinish. The detail view is placed
	 * from screen coordinates, which are only right once the camera has moved.
	 */
	protected Locus mLocusSelectAfterCameraChange;
	/**
	 * Floating detail view in mViewDetailContent. The two offsets below are added to the anchor's
	 * screen point on every camera change; they include the edge shift and the half-width and
	 * height corrections.
	 */
	protected View mLocusDetailView;
	protected int mLocusDetailXOffset;
	protected int mLocusDetailYOffset;

	/**
	 * Screen point on a segment found by hitTestLine, passed on to setSelectLine as the place for
	 * the detail view.
	 */
	protected Point mLocusLineClickPoint;
	/**
	 * Map position of the segment detail's anchor. onCameraChange uses it when no marker is
	 * selected, and clearing the selection sets it to null.
	 */
	protected LatLng mLocusLineClickLocation;
	/**
	 * Segment picked in the list, selected once the camera has finished fitting its bounds.
	 */
	protected LocusLine mLocusSelectLineAfterCameraChange;
	/**
	 * Highlighted copy of the selected segment, drawn over the normal line and removed in
	 * clearLocusDetailMarker.
	 */
	protected Polyline mLocusLastSelectPolyLine;
	
	/**
	 * Day metadata from the last successful track reply. requestGetLocus sets it to null, so the
	 * locate button does nothing until a reply arrives.
	 */
	protected LocusAttach mLocusAttach;
	
	/**
	 * Timeout runnable for the newest live-locate request. Notices and onDestroy cancel it through
	 * clearTimelyLocater.
	 */
	protected TimelyLocater mLastTimelyLocater;
	protected View mViewExperienceTip;
	
	/**
	 * One-shot flag. When the camera moves only to center a tapped client it is set to false, so
	 * onCameraChangeFinish skips a nearby-client refetch once and then sets it back to true.
	 */
	protected boolean mIsGetClient = true;
	
	/**
	 * Single marker for the person's live position. setTaLocationMarker destroys the old one
	 * before adding a new one.
	 */
	protected Marker mTaLocationMarker;
	
	/**
	 * Title button that switches between list and map. It stays hidden until a person is chosen,
	 * and its icon shows the current mode and whether the track is complete.
	 */
	protected ImageView mViewTitleRight;
	@ViewInject(id=R.id.viewMap)
	View mMapView;
	@ViewInject(id=R.id.viewTimelyLocateInfo)
	View mViewTimelyLocateInfo;
	@ViewInject(id=R.id.tvTimelyLocate)
	TextView mTextViewTimelyLocateInfo;
	@ViewInject(id=R.id.tvTimelyLocateStatus)
	TextView mTextViewTimelyLocateStatus;
	@ViewInject(id=R.id.btnTypeInfoClose)
	ImageView mBtnTypeInfoClose;
	@ViewInject(id=R.id.viewWrap)
	View mViewWrap;
	@ViewInject(id=R.id.viewBg)
	View mViewBg;
	@ViewInject(id=R.id.viewDetailContent)
	ViewGroup mViewDetailContent;
	@ViewInject(id=R.id.viewList)
	View mViewList;
	@ViewInject(id=R.id.lv)
	ListView mListViewLocus;
	
	@ViewInject(id=R.id.viewLocateInfo)
	View mViewLocateInfo;
	@ViewInject(id=R.id.tvLocateInfo)
	TextView mTextViewLocateInfo;
	
	@ViewInject(id=R.id.btnLocation)
	View mBtnLocation;
	@ViewInject(id=R.id.pbLocation)
	View mPBLocation;
	@ViewInject(id=R.id.tvTaLocation)
	TextView mTextViewTaLocation;
	
	@ViewInject(id=R.id.btnClient)
	TextView mBtnClient;
	@ViewInject(id=R.id.lvClient)
	ListView mListViewClient;
	
	@ViewInject(id=R.id.tvNoLocus)
	View mViewNoLocus;
	
	@ViewInject(id=R.id.viewOperation)
	View mViewOperation;
	@ViewInject(id=R.id.btnOperation)
	TextView mBtnOperation;
	@ViewInject(id=R.id.btnHidden)
	TextView mBtnHidden;
	@ViewInject(id=R.id.btnFullScreen)
	ImageView mBtnFullScreen;
	
	@ViewInject(id=R.id.viewProgressBar)
	View mViewProgressBar;
	@ViewInject(id=R.id.ivTrack)
	ImageView mImageViewOperation;
	
	@ViewInject(id=R.id.btnMapTitle)
	ImageView mBtnMapTitle;
	@ViewInject(id=R.id.tvTotalTime)
	TextView mTextViewTotalTime;
	@ViewInject(id=R.id.tvTotalLength)
	TextView mTextViewTotalLength;
	@ViewInject(id=R.id.viewBlank)
	View mViewBlank;

	@ViewInject(id = R.id.etSearchex)
	EditText etSearch;
	@ViewInject(id = R.id.ivClearex)
	ImageView ivClear;
	@ViewInject(id = R.id.searchbarex)
	FrameLayout searchbarex;
	/**
	 * The locate-info bar is measured at an exact width (screen width without a content column,
	 * otherwise the right width) and unbounded height, and the list's top margin becomes that
	 * height minus 6dp, so the list overlaps the bar by 6dp. Example: a 40px bar at density 2
	 * gives 40 - 12 = 28px. When false, the margin is 0 but the bar's visibility is left alone.
	 */
	protected void setViewListMargin(boolean isShowMargin){
		if(isShowMargin){
			mViewLocateInfo.setVisibility(View.VISIBLE);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mViewList.getLayoutParams();
			mViewLocateInfo.measure(
					View.MeasureSpec.makeMeasureSpec(mViewContent == null ? XApplication.getScreenWidth() : getRightWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec( 0,View.MeasureSpec.UNSPECIFIED));
			lp.topMargin = mViewLocateInfo.getMeasuredHeight() - SystemUtils.dipToPixel(this, 6);
			mViewList.setLayoutParams(lp);
		}else{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mViewList.getLayoutParams();
			lp.topMargin = 0;
			mViewList.setLayoutParams(lp);
		}
	}
	/**
	 * Moves the floating full-screen list button below whichever info bar is visible, the locate
	 * bar first. It uses getHeight, so it only works once the bars have been laid out.
	 */
	protected void setMapTitleMargin(){
		if(mViewLocateInfo.getVisibility() == View.VISIBLE){
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mBtnMapTitle.getLayoutParams();
			lp.topMargin = mViewLocateInfo.getHeight();
			mBtnMapTitle.setLayoutParams(lp);
		}else if(mViewTimelyLocateInfo.getVisibility() == View.VISIBLE){
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mBtnMapTitle.getLayoutParams();
			lp.topMargin = mViewTimelyLocateInfo.getHeight();
			mBtnMapTitle.setLayoutParams(lp);
		}else{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mBtnMapTitle.getLayoutParams();
			lp.topMargin = 0;
			mBtnMapTitle.setLayoutParams(lp);
		}
	}
	/**
	 * Map taken from the layout's map fragment in initMapView. Every overlay, projection and
	 * camera call goes through it.
	 */
	protected AMap mMap;
	
	/**
	 * Created only when the layout has a search box, so each use outside onCreate checks it for
	 * null.
	 */
	private ExPullToRefreshPlugin refreshPlugin;
	
	/**
	 * Location-auth levels 1 and 4 load the whole organisation tree; every other level keeps the
	 * superclass's event code.
	 */
	@Override
	protected int getExcuteEventCode(){
		int auth = WQApplication.getLocAuth();
		return (auth == 1 || auth == 4) ? WQEventCode.HTTP_GetOrg
				: super.getExcuteEventCode();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: runners are registered before any event can be pushed, views are
		// injected before initMapView and before ExPullToRefreshPlugin, both of which dereference
		// injected fields at once.
		super.onCreate(savedInstanceState);
		// Starts on the current day.
		mChooseTime = XApplication.getFixSystemTime();
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetSubordinateLocus, new GetLocusRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetUserLocation, new GetTaLocationRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetOrg, new OrgActivity.GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_SearchSubordinateWithLocus, new SearchRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_OrgWithLocus, new SearchOrgRunner());
		addAndManageEventListener(WQEventCode.IM_Notice);
		// The title button exists from the start but stays hidden until prepareShowMap shows it.
		mViewTitleRight = (ImageView) addImageButtonInTitleRight(R.drawable.nav_btn_list);
		mViewTitleRight.setVisibility(View.GONE);
		FinalActivity.initInjectedView(this, SubordinateLocusActivity.class, getWindow().getDecorView());
		
		// initMapView wires listeners and takes the map; onMapViewInited then sets paddings for
		// the non-full-screen layout.
		initMapView();
		onMapViewInited();

		if(etSearch!=null){
			// The shared adapter field is set here and then used by the plugin callbacks and by
			// the back animations.
			adapter = onCreateUserAdapter();
			refreshPlugin = new ExPullToRefreshPlugin();
			refreshPlugin.setAdapterCreator(new PullToRefreshPlugin.SimpleAdapterCreator(this, adapter));
			registerPlugin(refreshPlugin);
			int auth = WQApplication.getLocAuth();
			// Uses the same auth rule as getExcuteEventCode, so the search covers the whole
			// organisation for levels 1 and 4 and subordinates otherwise.
			if(auth == 1 || auth == 4){
				refreshPlugin.setSearchEvent(WQEventCode.HTTP_OrgWithLocus);
			}else{
				refreshPlugin.setSearchEvent(WQEventCode.HTTP_SearchSubordinateWithLocus);
			}
			// The results list stays hidden until the user types something that is not blank.
			refreshPlugin.getRefreshView().setVisibility(View.GONE);
			// The search box ignores the Enter key, and tapping outside it hides the keyboard.
			SystemUtils.filterEnterKey(etSearch);
			WUtils.setSoftInputVisibleAndResize(this);
			etSearch.requestFocus();
			registerEditTextForClickOutSideHideIMM(etSearch);
		}
	}
	
	/**
	 * Search results list. Each text change pushes a refresh with the current text, paging pushes
	 * a load-more with the same text, and SearchRunner adds the offset. Refresh replaces the
	 * adapter's items and load-more appends them. Tapping a result opens that person's map through
	 * prepareShowMap.
	 */
	protected class ExPullToRefreshPlugin extends XPullToRefreshPlugin<SubordinateLocusActivity> implements TextWatcher,AdapterView.OnItemClickListener{
		private int searchEvent;
		
		public void setSearchEvent(int searchEvent) {
			this.searchEvent = searchEvent;
		}
		public ExPullToRefreshPlugin(){
			super();
			// No footer and no automatic first refresh; results only load once text is typed.
			mAddFooter = false;
			mIsCreateRefresh = false;

			// The constructor registers itself on etSearch, so it must run after view injection.
			etSearch.addTextChangedListener(this);
		}

		@Override
		public void setActivity(SubordinateLocusActivity activity) {
			super.setActivity(activity);
			setOnItemClickListener(this);
		}

		/**
		 * Reuses the pull-to-refresh view from the layout instead of building one, and turns off
		 * its pull gesture.
		 */
		@Override
		protected ListView onCreateListView() {

			if(mRefreshView == null){
				mRefreshView = (PullToRefreshAdapterViewBase) mActivity.findViewById(R.id.pullrefresh);
			}
			disableRefresh();
			return mRefreshView.getRefreshableView();
		}
		
		/**
		 * Paging keeps the text now in the box. If the text changed since the last refresh, the
		 * next page is for the new text.
		 */
		@Override
		public void onStartLoadMore(XEndlessAdapter adapter) {
			HashMap<String, String> p = buildHttpValues();
			p.put("search", etSearch.getText().toString());
			pushEventLoad(searchEvent, new RequestParams(p));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		protected void onRefreshEventEnd(Event event) {
			super.onRefreshEventEnd(event);
			// A refresh replaces the adapter contents with the returned list.
			adapter.replaceAll(event.findReturnParam(List.class));
			mEndlessAdapter.notifyDataSetChanged();
		}
		@Override
		protected void onLoadNewEventEnd(Event event) {
			// Appended pages bring back arrows and avatars, which a result tap had turned off.
			super.onLoadNewEventEnd(event);
			adapter.addAll(event.findReturnParam(List.class));
			adapter.setShowArrow(true);
			adapter.setShowAvatar(true);
			mEndlessAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position is one more than the adapter index, so position 3 selects adapter
			// item 2. Arrows and avatars are hidden and the footer is removed while the map is
			// open.
			adapter.addSelectItem(position-1);
			adapter.setShowArrow(false);
			adapter.setShowAvatar(false);
			mEndlessAdapter.notifyDataSetChanged();
			mEndlessAdapter.hideBottomView();
			prepareShowMap((BaseUser) adapter.getItem(position-1),true);
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Blank or whitespace-only text leaves search mode and hides the list without a
			// request. Any other text fires a fresh refresh on every keystroke.
			if (etSearch.getText().toString().trim().length() <= 0) {
				isSearchMod = false;
				refreshPlugin.getRefreshView().setVisibility(View.GONE);
				hideFailView();
				return;
			}
			isSearchMod = true;
			refreshPlugin.getRefreshView().setVisibility(View.VISIBLE);
			HashMap<String, String> p = buildHttpValues();
			p.put("search", etSearch.getText().toString());
			pushEventRefresh(searchEvent, new RequestParams(p));
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.subordinate_guiji;
		ba.mActivityLayoutId = R.layout.locus_activity_subordinatelocus;
		ba.mAddBackButton = false;
	}
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		// Rows drawn by SubordinateAdapter, which handles the arrow, info text and selection
		// colours.
		return new SubordinateAdapter(this);
	}
	/**
	 * Colours the person list. The arrow flag turns the check image into a gray arrow, the avatar
	 * flag decides whether the info line shows, and a selected department gets a drawable
	 * background with white text while a selected person gets fixed tint colours.
	 */
	private static class SubordinateAdapter extends BaseUserActivity.BaseUserAdapter{

		private Context mContext;
		public SubordinateAdapter(Context context){
			mContext = context;
		}
		@Override
		protected void onUpdateView(View convertView, BaseUserActivity.ViewHolder holder, BaseUser l) {
			super.onUpdateView(convertView, holder, l);
			// Without the arrow flag the image is also cleared, so a recycled row keeps no old
			// image.
			if(isShowArrow()){
				holder.mImageViewCheck.setVisibility(View.VISIBLE);
				holder.mImageViewCheck.setImageResource(R.drawable.gen_arrow_gray);
			}else{
				holder.mImageViewCheck.setVisibility(View.GONE);
				holder.mImageViewCheck.setImageDrawable(null);
			}
			if(isShowAvatar()){
				// An empty info string hides the line instead of leaving an empty gap.
				if(TextUtils.isEmpty(l.getInfo())){
					holder.mTextViewInfo.setVisibility(View.GONE);
				}else{
					holder.mTextViewInfo.setVisibility(View.VISIBLE);
					holder.mTextViewInfo.setText(l.getInfo());
				}
			}else{
				holder.mTextViewInfo.setVisibility(View.GONE);
			}
			// Recycled rows fall into the last branch and get their default background and text
			// colour back.
			if(isSelected(l)){
				if(l.isDept()){
					convertView.setBackgroundResource(R.drawable.gen_organization_s);
					holder.mTextViewName.setTextColor(mContext.getResources().getColor(R.color.white));
				}else{
					convertView.setBackgroundColor(0xfffee9e4);
					holder.mTextViewName.setTextColor(0xffe36043);
				}
			}else{
				convertView.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
				holder.mTextViewName.setTextColor(mContext.getResources().getColor(com.garbenor.library.R.color.normal_black));
			}
		}
		
	}
	
	@Override
	protected void onInitBaseUserAdapter(BaseUserActivity.BaseUserAdapter adapter) {
		super.onInitBaseUserAdapter(adapter);
		// Every list shows arrows until a map opens.
		adapter.setShowArrow(true);
	}

	@Override
	protected boolean isMultiSelect() {
		// Only one person can be chosen, because the map shows one track.
		return false;
	}

	@Override
	public HashMap<String, String> buildHttpValues() {
		return super.buildHttpValues();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending live-locate timeout so it cannot fire after the activity is destroyed.
		clearTimelyLocater();
	}
	
	@Override
	public void onBackPressed() {
		// Back is layered: leave full screen first; otherwise close the map behind the search
		// results; otherwise close the map at the first level or finish; otherwise pop one level
		// while the map stays open; otherwise defer to the superclass.
		if(mIsMapMode && mIsFullScreen){// 地图模式且全屏
			showModeAnimation(false);
			if(isSearchMod){
				mViewWrap.setPadding(0, 
						getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height),
						0,
						getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
			}else{
				setViewWrapPadding(false);
			}
			mBtnFullScreen.setImageResource(R.drawable.track_btn_full);
			mBtnMapTitle.setVisibility(View.GONE);
			if(mLocusComplete){
				mViewTitleRight.setImageResource(R.drawable.nav_btn_list);
			}else{
				mViewTitleRight.setImageResource(R.drawable.nav_btn_list_mark);
			}
			mIsFullScreen = false;
		}else{
			// A pending live-locate timeout is cancelled before the map can close.
			if(mTextViewTaLocation!=null)
				mTextViewTaLocation.removeCallbacks(mLastTimelyLocater);
			// Search results are showing over an open map, so they slide back over it.
			if(refreshPlugin!=null&&refreshPlugin.getRefreshView().getVisibility() == View.VISIBLE&&isMapViewShowing()){
				// mIsAnimating blocks a second back press from starting a second slide.
				if(!mIsAnimating){
					// The right margin is screen width minus the animated value, so it shrinks
					// from full width to 0 and the results slide back in. On a 1080px screen the
					// margin is 540 at the halfway point.
					ValueAnimator animator = ValueAnimator.ofInt(0, WQApplication.getScreenWidth()).setDuration(500);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) refreshPlugin.getRefreshView().getLayoutParams();
							lp.rightMargin = WQApplication.getScreenWidth() - value;
							refreshPlugin.getRefreshView().setLayoutParams(lp);
						}
					});
					animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						
						// Once the slide ends the map state is reset, the search bar and content
						// return, the selection is cleared and the arrows come back.
						@Override
						public void onAnimationEnd(Animator arg0) {
							mIsAnimating = false;
							onMapViewHide();
							searchbarex.setVisibility(View.VISIBLE);
							mViewContent.setVisibility(View.VISIBLE);
							adapter.clearSelectItem();
							adapter.setShowArrow(true);
							adapter.setShowAvatar(true);
							refreshPlugin.getEndlessAdapter().notifyDataSetChanged();
							refreshPlugin.getEndlessAdapter().showBottomView();
							setViewWrapPadding(false);
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
							mIsAnimating = false;
							onMapViewHide();
							searchbarex.setVisibility(View.VISIBLE);
							mViewContent.setVisibility(View.VISIBLE);
							adapter.clearSelectItem();
							adapter.setShowArrow(true);
							adapter.setShowAvatar(true);
							refreshPlugin.getEndlessAdapter().notifyDataSetChanged();
							refreshPlugin.getEndlessAdapter().showBottomView();
						}
					});
					animator.start();
					mIsAnimating = true;
				}
			}else{
				// At the first level, back closes the map if it is open and finishes the activity
				// if it is not.
				if (mLevelInfos.size() == 1) {
					if(isMapViewShowing()){
						if(!mIsAnimating){// 第一级的时候且显示地图
							final LevelInfo li = getLastLevel();
							// The level's right margin shrinks from the right width to 0, so the
							// list widens back to full size.
							ValueAnimator animator = ValueAnimator.ofInt(0, getRightWidth()).setDuration(500);
							animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									int value = (Integer) animation.getAnimatedValue();
									ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) li.mWrapView.getLayoutParams();
									lp.rightMargin = getRightWidth() - value;
									li.mWrapView.setLayoutParams(lp);
								}
							});
							animator.addListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator arg0) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animator arg0) {
								}
								
								@Override
								public void onAnimationEnd(Animator arg0) {
									mIsAnimating = false;
									onMapViewHide();
									if(refreshPlugin!=null){
										adapter.clearSelectItem();
										adapter.setShowArrow(true);
										adapter.setShowAvatar(true);
										refreshPlugin.getEndlessAdapter().notifyDataSetChanged();
										searchbarex.setVisibility(View.VISIBLE);
									}
								}
								
								@Override
								public void onAnimationCancel(Animator arg0) {
									mIsAnimating = false;
									onMapViewHide();
									if(refreshPlugin!=null){
										adapter.clearSelectItem();
										adapter.setShowArrow(false);
										adapter.setShowAvatar(false);
										refreshPlugin.getEndlessAdapter().notifyDataSetChanged();
										searchbarex.setVisibility(View.VISIBLE);
									}
								}
							});
							animator.start();
							mIsAnimating = true;
							// If the map was full screen, the title and tab bar also come back.
							if(mIsFullScreen){
								showModeAnimation(false);
								setViewWrapPadding(false);
								mBtnFullScreen.setImageResource(R.drawable.track_btn_full);
								mBtnMapTitle.setVisibility(View.GONE);
								if(mLocusComplete){
									mViewTitleRight.setImageResource(R.drawable.nav_btn_list);
								}else{
									mViewTitleRight.setImageResource(R.drawable.nav_btn_list_mark);
								}
								mIsFullScreen = false;
							}
						}
					}else{
						finish();
					}
					return;
				}
				if(isMapViewShowing()){
					// The selection is read from the level below before the top level is removed.
					LevelInfo li = getLevel(mLevelInfos.size() - 2);
					BaseUser select = li.mAdapter.getSelectItem();
					
					removeLastLevel();
					
					// The level below takes the narrow left column again, with its right margin
					// equal to the right width, while the map stays open.
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) li.mWrapView.getLayoutParams();
					lp.rightMargin = getRightWidth();
					li.mWrapView.setLayoutParams(lp);
					
					li.mAdapter.setSelectItem(select);
					li.mAdapter.setShowAvatar(false);
				}else{
					super.onBackPressed();
				}
			}
		}
	}
	
	@Override
	protected void onBackAnimationEnd(LevelInfo last) {
		// The level that becomes last gets its arrows back after the back animation.
		LevelInfo li = getLevel(mLevelInfos.size()-2);
		if(li!=null)
			li.mAdapter.setShowArrow(true);
		super.onBackAnimationEnd(last);
	}
	
	
	@Override
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter, BaseUser user) {
		// Departments drill down. With the map open, any levels deeper than the clicked list are
		// removed first, so the new level follows the list that was clicked.
		if(user.isDept()){
			if (isMapViewShowing()) {
				if(!isLastLevel(adapter)){
					removeLastLevel();
				}
			}
			super.onItemClicked(adapter, user);
		}else{
			// A person drops deeper levels, is marked selected, and opens the map.
			if(!isLastLevel(adapter)){
				removeLastLevel();
			}
			adapter.setSelectItem(user);
			prepareShowMap(user,false);
		}
	}
	/**
	 * getParent() is cast to LocusFunctionGroupActivity without a check, so this only works when
	 * that activity hosts this one. The client list is reset and the track request goes out even
	 * when the map is already showing; only the slide animations need the map to be closed.
	 */
	protected void prepareShowMap(BaseUser user,boolean clicksearch){
		LocusFunctionGroupActivity parent = (LocusFunctionGroupActivity) getParent();
		parent.showTabButtonView();
		mCurrentUserId = user.getId();
		mCurrentUserName = user.getName();
		// Clients from the previous person are cleared, and their markers destroyed, before the
		// new track is requested.
		mClientAdapter.setSelectItem(null);
		mClientAdapter.clear();
		hideClientList();
		requestGetLocus();
		
		mViewTitleRight.setVisibility(View.VISIBLE);
		setTaLocationTextViewNormalStatus();
		// Hidden with INVISIBLE rather than GONE so that setMapTitleMargin still sees a measured
		// bar.
		mViewTimelyLocateInfo.setVisibility(View.INVISIBLE);
		
		mViewBg.setVisibility(View.GONE);
		
		// The slide-in runs only on the first opening; when the map is already showing, the call
		// only changes the person.
		if(!isMapViewShowing()){
			mIsMapViewShowing = true;
			updateTitle();
			if(clicksearch){
				// From a search result, the results list slides off to the left as its right
				// margin goes from 0 to screen width. The search bar and content are hidden on
				// each frame.
				ValueAnimator animator = ValueAnimator.ofInt(WQApplication.getScreenWidth(), 0).setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int value = (Integer) animation.getAnimatedValue();
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) refreshPlugin.getRefreshView().getLayoutParams();
						lp.rightMargin = WQApplication.getScreenWidth() - value;
						refreshPlugin.getRefreshView().setLayoutParams(lp);
						searchbarex.setVisibility(View.GONE);
						mViewContent.setVisibility(View.GONE);
					}
				});
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						mViewWrap.setPadding(0, getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height), 
								0,
								getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						mIsAnimating = false;
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
						mIsAnimating = false;
					}
				});
				animator.start();
				mIsAnimating = true;
			}else{
				// From a level list, the last level shrinks into the left column. At the first
				// level only the right margin grows; at deeper levels the width also moves from
				// the right width to the left width.
				final LevelInfo liLast = getLastLevel();
				liLast.mAdapter.setShowArrow(false);
				liLast.mAdapter.setShowAvatar(false);
				final boolean isFirstLevel = mLevelInfos.size() == 1;
				final int rightWidth = getRightWidth();
				
				ValueAnimator animator = ValueAnimator.ofInt(getRightWidth(), 0).setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int value = (Integer) animation.getAnimatedValue();
						
						if(isFirstLevel){
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) liLast.mWrapView.getLayoutParams();
							lp.rightMargin = getRightWidth() - value;
							liLast.mWrapView.setLayoutParams(lp);
						}else{
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) liLast.mWrapView.getLayoutParams();
							// Linear blend of widths. With rightWidth 800 and leftWidth 280: value
							// 800 gives 800, value 400 gives 800 - 520 * 400 / 800 = 540, and
							// value 0 gives 280.
							lp.width = rightWidth + (getLeftWidth() - rightWidth) * (rightWidth - value) / rightWidth;
							lp.rightMargin = getRightWidth() - value;
							liLast.mWrapView.setLayoutParams(lp);
						}
						if(searchbarex!=null)
							searchbarex.setVisibility(View.GONE);
					}
				});
				animator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						mIsAnimating = false;
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						mIsAnimating = false;
					}
				});
				animator.start();
				mIsAnimating = true;
			}
		}
	}

	/**
	 * Person adapter shared with the search plugin. onCreate sets it only when the layout has a
	 * search box.
	 */
	protected BaseUserActivity.BaseUserAdapter adapter;
	
	@Override
	protected void addLevel(LevelInfo li) {
		// With the map open, the new level is added directly as a narrow column, with its right
		// margin equal to the right width and the shown person preselected, and no slide. Without
		// the map, only the newest level shows arrows before the superclass adds it.
		if(isMapViewShowing()){
			mLevelInfos.add(li);
			li.mWrapView = li.mListView;
			FrameLayout.LayoutParams lp = generateMatchLayoutParams();
			lp.rightMargin = getRightWidth();
			mViewContent.addView(li.mListView, lp);
			li.mAdapter.setSelectItem(li.mAdapter.find(mCurrentUserId));
			li.mAdapter.setShowAvatar(false);
			li.mAdapter.setShowArrow(false);
		}else{
			li.mAdapter.setShowArrow(true);
			LevelInfo left = getLastLevel();
			if(left != null){
				left.mAdapter.setShowArrow(false);
			}
			super.addLevel(li);
		}
	}
	
	protected void updateTitle(){
		if (isMapViewShowing()) {
			// A day equal to today shows the "today" string; any other day shows month and day,
			// formatted from seconds.
			if(DateUtils.isDateDayEqual(mChooseTime,XApplication.getFixSystemTime())){
				mTextViewTitle.setText(R.string.today);
			}else{
				mTextViewTitle.setText(DateFormatUtils.formatMd(mChooseTime/1000));
			}
		}else{
			mTextViewTitle.setText(R.string.subordinate_guiji);
		}
	}
	protected void onMapViewHide(){
		// Undoes prepareShowMap. The empty person id makes any late reply fail its id check, and
		// the last level gets its arrows, info lines and empty selection back.
		mIsMapViewShowing = false;
		LocusFunctionGroupActivity parent = (LocusFunctionGroupActivity) getParent();
		parent.showTabWidget();
		updateTitle();
		mCurrentUserId = "";
		mViewTitleRight.setVisibility(View.GONE);
		
		LevelInfo li = getLastLevel();
		li.mAdapter.setShowArrow(true);
		li.mAdapter.setShowAvatar(true);
		li.mAdapter.setSelectItem(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves the client list, the timeline list and the person lists of the
		// superclass, so the branch depends on the clicked object's type.
		Object obj = parent.getItemAtPosition(position);
		if(obj != null){
			if (obj instanceof ClientManage) {
				ClientManage c = (ClientManage) obj;
				setSelectClient(c,true);
				Marker m = mMapIdToClientMarker.get(c.getId());
				if(m != null){
					// The camera move below would otherwise trigger a nearby-client refetch in
					// onCameraChangeFinish.
					mIsGetClient = false;
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), mMap.getCameraPosition().zoom));
				}
			}else if(obj instanceof Locus){
				Locus locus = (Locus) obj;
				// Only normal points can be selected. Their detail is shown after the camera
				// settles, through mLocusSelectAfterCameraChange.
				if(isNormalLocus(locus)){
					mLocusAdapter.setSelectItem(locus);
					mLocusSelectAfterCameraChange = locus;
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locus.lat, locus.lng), mMap.getCameraPosition().zoom));
					switchLocusMapMode();
				}
			}else if(obj instanceof LocusLineItem){
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				LocusLineItem lineItem = (LocusLineItem) obj;
				for(Locus l : lineItem.locuses){
					builder.include(l.point);
				}
				mLocusAdapter.setSelectItem(lineItem);
				// Looked up by the id of the segment's first point, the same key GetLocusRunner
				// uses in mLocusLines.
				mLocusSelectLineAfterCameraChange = mLocusLines.get(lineItem.locuses.get(0).getId());
				// The bounds padding is the larger of 30dp and the left column width, so the
				// segment is not hidden behind the list.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Math.max(SystemUtils.dipToPixel(this, 30),getLeftWidth())));
				switchLocusMapMode();
				return;
			}else if(!(obj instanceof LocusTurnItem)){
				mBtnHidden.setText(R.string.locus_hidden_points);
				mViewTimelyLocateInfo.setVisibility(View.INVISIBLE);
				super.onItemClick(parent, view, position, id);
			}
		}
	}
	protected void initMapView(){
		// Sets the start state: buttons wired, overlays, lists and progress hidden, the locus
		// adapter created, and the map set up without zoom buttons, rotation or tilt.
		mViewOperation.setVisibility(View.GONE);
		mBtnOperation.setOnClickListener(this);
		mBtnHidden.setOnClickListener(this);
		mBtnHidden.setVisibility(View.GONE);
		mBtnFullScreen.setOnClickListener(this);
		mBtnTypeInfoClose.setOnClickListener(this);
		mBtnMapTitle.setVisibility(View.INVISIBLE);
		mBtnMapTitle.setOnClickListener(this);
		mBtnLocation.setOnClickListener(this);
		mBtnClient.setOnClickListener(this);
		mPBLocation.setVisibility(View.GONE);
		mViewProgressBar.setVisibility(View.GONE);
		mViewList.setVisibility(View.GONE);
		mViewLocateInfo.setVisibility(View.INVISIBLE);
		
		mListViewClient.setDivider(null);
		mListViewClient.setVisibility(View.GONE);
		mListViewClient.setOnItemClickListener(this);

		mListViewLocus.setDivider(null);
		mListViewLocus.setOnItemClickListener(this);
		
		mViewNoLocus.setVisibility(View.GONE);
		
		mLocusAdapter = new LocusAdapter();
		
		// The map comes from the fragment already in the layout, so the layout must contain a
		// SupportMapFragment with the map id.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnMapClickListener(this);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
		
		// ClientAdapter sets the list height to 0 when it is built, so the list view has to exist
		// first.
		mClientAdapter = new ClientAdapter(this,mListViewClient);
		mListViewClient.setAdapter(mClientAdapter);
	}

	/**
	 * Normal means status 1 and a location type other than 5, which the timeline labels as a sham
	 * location. Every other point breaks the track into separate runs in GetLocusRunner.
	 */
	protected static boolean isNormalLocus(Locus l){
		return l.status == 1 && l.location_type != 5;
	}
	
	protected void onMapViewInited(){
		mViewBg.setVisibility(View.VISIBLE);
		mMapView.setPadding(0, 0, 0, 0);
		// The content column keeps room for the tab bar at the bottom.
		SystemUtils.setPaddingBottom(mViewContent, getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
		setViewWrapPadding(isSearchMod);
		// Experience accounts get a full-screen tip over the parent, added only once. Its OK
		// button saves the tip key and hides it.
		if(WQApplication.isExperience()){
			if(mViewExperienceTip == null){
				mViewExperienceTip = SystemUtils.inflate(this, R.layout.locus_experience_tip);
				TextView tvAccountTip = (TextView) mViewExperienceTip.findViewById(R.id.tvTipAccount);
				tvAccountTip.setText(getString(R.string.experience_account_tip,VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser())));
				mViewExperienceTip.findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TipItem.save("guiji");
						mViewExperienceTip.setVisibility(View.GONE);
					}
				});
				getParent().addContentView(mViewExperienceTip, new FrameLayout.LayoutParams(-1,-1));
			}
		}
	}
	
	protected void setViewWrapPadding(boolean bFullScreen){
		// Full screen removes all padding. Otherwise the left column width, title height and tab
		// bar height are kept clear.
		if(bFullScreen){
			mViewWrap.setPadding(0, 0, 0, 0);
		}else{
			mViewWrap.setPadding(getLeftWidth(), 
					getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height),
					0,
					getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
		}
	}
	
	/**
	 * Slides over 200ms: the title bar up by its height, the parent's tab bar down by its height,
	 * and the left column (the search results if visible, otherwise the content) left by the left
	 * width. False runs the same moves in reverse.
	 */
	protected void showModeAnimation(boolean bFullScreen) {
		final int titleHeight = getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height);
		final int hlvHeight = getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height);
		if (bFullScreen) {
			ObjectAnimator.ofFloat(mRelativeLayoutTitle, "translationY", 0f, -titleHeight).setDuration(200).start();
			ObjectAnimator.ofFloat(getParent().findViewById(R.id.hlv), "translationY", 0f, hlvHeight).setDuration(200).start();
			if(refreshPlugin != null && refreshPlugin.getRefreshView().getVisibility() == View.VISIBLE){
				ObjectAnimator.ofFloat(refreshPlugin.getRefreshView(), "translationX", 0f, -getLeftWidth()).setDuration(200).start();
			}else{
				ObjectAnimator.ofFloat(mViewContent, "translationX", 0f, -getLeftWidth()).setDuration(200).start();
			}
		} else {
			ObjectAnimator.ofFloat(mRelativeLayoutTitle, "translationY", -titleHeight, 0f).setDuration(200).start();
			ObjectAnimator.ofFloat(getParent().findViewById(R.id.hlv), "translationY", hlvHeight, 0f).setDuration(200).start();
			if(refreshPlugin != null && refreshPlugin.getRefreshView().getVisibility() == View.VISIBLE){
				ObjectAnimator.ofFloat(refreshPlugin.getRefreshView(), "translationX", -getLeftWidth(), 0f).setDuration(200).start();
			}else{
				ObjectAnimator.ofFloat(mViewContent, "translationX", -getLeftWidth(), 0f).setDuration(200).start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Detail close buttons inside the floating views also send their clicks here.
		int id = v.getId();
		if(id == R.id.ivClose){
			if(mIsFullScreen){
				setMapTitleMargin();
			}
		}else if(id == R.id.ivDetailClose){
			onDetailCloseClick();
		}else if (id == R.id.btnLocation) {
			if (mLocusAttach != null) {
				// A location error tip in the day metadata shows a dialog instead of sending the
				// live-locate request.
				if (TextUtils.isEmpty(mLocusAttach.loc_err_tip)) {
					requestTimelyLocate();
				}else{
					showGetTaLocationFailByLocateInfoDialog(mLocusAttach.loc_err_tip);
				}
				hideOperationView();
			}
		}else if(id == R.id.btnClient){
			// The client list toggles. Showing it also fetches clients inside the visible map
			// area.
			if(mListViewClient.getVisibility() == View.VISIBLE){
				hideClientList();
			}else{
				mListViewClient.setVisibility(View.VISIBLE);
				mBtnClient.setText(R.string.locus_hide_client);
				requestGetNearbyClient();
			}
			hideOperationView();
		}else if(id == R.id.viewTip){
			switchLocusListMode();
		}else if(id == R.id.btnOperation){
			if(mViewOperation.getVisibility() == View.GONE){
				displayOperationView();
			}else{
				hideOperationView();
			}
		}else if (id == R.id.btnHidden) {
			// The button text is the state: while it reads "hide points" every track marker is
			// hidden and the label flips, and the reverse restores them. Segments are not
			// affected.
			if(getString(R.string.locus_hidden_points).equals(mBtnHidden.getText())){
				if(mMapIdToLocusMarker.size() > 0){
					for(Marker marker : mMapIdToLocusMarker.values()){
						marker.setVisible(false);
					}
				}
				mBtnHidden.setText(R.string.locus_display_points);
			}else{
				if(mMapIdToLocusMarker.size() > 0){
					for(Marker marker : mMapIdToLocusMarker.values()){
						marker.setVisible(true);
					}
				}
				mBtnHidden.setText(R.string.locus_hidden_points);
			}
			hideOperationView();
		}else if(id == R.id.btnFullScreen){
			// Leaving full screen restores padding, the animation and the title icon. Entering it
			// removes padding first, then animates and shows the floating list button below any
			// info bar.
			if(mIsFullScreen){
				showModeAnimation(false);
				if(isSearchMod){
					mViewWrap.setPadding(0, 
							getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height),
							0,
							getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
				}else
					setViewWrapPadding(false);
				mBtnFullScreen.setImageResource(R.drawable.track_btn_full);
				mBtnMapTitle.setVisibility(View.GONE);
				if(mLocusComplete){
					mViewTitleRight.setImageResource(R.drawable.nav_btn_list);
				}else{
					mViewTitleRight.setImageResource(R.drawable.nav_btn_list_mark);
				}
				mIsFullScreen = false;
			}else{
				setViewWrapPadding(true);
				showModeAnimation(true);
				mBtnFullScreen.setImageResource(R.drawable.track_btn_full_exit);
				mBtnMapTitle.setVisibility(View.VISIBLE);
				if(mLocusComplete){
					mBtnMapTitle.setImageResource(R.drawable.nav_btn_list_full);
				}else{
					mBtnMapTitle.setImageResource(R.drawable.nav_btn_list_full_mark);
				}
				setMapTitleMargin();
				mIsFullScreen = true;
			}
		}else if(id == R.id.btnTypeInfoClose){
			mViewTimelyLocateInfo.setVisibility(View.INVISIBLE);
			if(mIsFullScreen){
				setMapTitleMargin();
			}
		}else if (id == R.id.btnMapTitle) {
			switchLocusListMode();
		}
	}
	
	protected void requestTimelyLocate(){
		// The spinner and "locating" texts are shown before the IM request goes out.
		mPBLocation.setVisibility(View.VISIBLE);
		mTextViewTaLocation.setText(R.string.locus_locating_bar);
		mTextViewTimelyLocateStatus.setText(R.string.locus_wait_ta_locating);
		pushEventNoProgress(WQEventCode.IM_Locate, mCurrentUserId);
		// The new locater posts its 30-second timeout. Its constructor still sees the previous
		// locater in mLastTimelyLocater and cancels it, because the field is assigned only after
		// construction.
		mLastTimelyLocater = new TimelyLocater(mCurrentUserId,mCurrentUserName);
	}
	protected void hideOperationView(){
		// The panel collapses vertically around a pivot 120dp down. When it is gone, the small
		// progress bar reappears if a live locate is still running.
		ViewHelper.setPivotY(mViewOperation, SystemUtils.dipToPixel(this, 120));
		ValueAnimator anim = ObjectAnimator.ofFloat(mViewOperation, "scaleY", 1f,0f).setDuration(200);
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				mViewOperation.setVisibility(View.GONE);
				if(mPBLocation.getVisibility() == View.VISIBLE){
					mViewProgressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		anim.start();
		mImageViewOperation.setImageResource(R.drawable.track_btn_arrow_up);
	}
	protected void displayOperationView(){
		// While expanded, the panel's own locate spinner takes the place of the small progress
		// bar.
		mViewOperation.setVisibility(View.VISIBLE);
		if(mPBLocation.getVisibility() == View.VISIBLE){
			mViewProgressBar.setVisibility(View.GONE);
		}
		ViewHelper.setPivotY(mViewOperation, SystemUtils.dipToPixel(this, 120));
		ObjectAnimator.ofFloat(mViewOperation, "scaleY", 0f,1f).setDuration(200).start();
		mImageViewOperation.setImageResource(R.drawable.track_btn_arrow_down);
	}
	
	protected void requestGetNearbyClient(){
		// Sends the visible area's south-west and north-east corners with the person id. The reply
		// is only applied if that id is still current.
		VisibleRegion region = mMap.getProjection().getVisibleRegion();
		LatLngBounds bounds = region.latLngBounds;
		pushEvent(WQEventCode.HTTP_GetNearByClient, mCurrentUserId,bounds.southwest,bounds.northeast);
	}
	
	protected void hideClientList(){
		// Client markers are destroyed as well as forgotten, so they leave the map.
		mBtnClient.setText(R.string.locus_show_client);
		mListViewClient.setVisibility(View.GONE);
		for(Marker m : mMapIdToClientMarker.values()){
			m.destroy();
		}
		mMapIdToClientMarker.clear();
	}
	
	protected void requestGetLocus(){
		// Clears the day's state before the request: icon, completeness, metadata and any floating
		// detail. The id and raw time passed here come back as event parameters for the staleness
		// check; the formatted day is what the server receives.
		mViewBlank.setVisibility(View.GONE);
		if(mIsMapMode)
			mViewTitleRight.setImageResource(R.drawable.nav_btn_list);
		mLocusComplete = true;
		mLocusAttach = null;
		mViewDetailContent.removeAllViews();
		pushEvent(WQEventCode.HTTP_GetSubordinateLocus,mCurrentUserId,WUtils.timeStampToHttpParam(mChooseTime),mChooseTime,mMap);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		// Handles the replies to the track, nearby-client and user-location requests and the IM
		// notices.
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_GetSubordinateLocus){
			String id = (String) event.getParamAtIndex(0);
			long time = event.findParam(Long.class);
			if(event.isSuccess()){
				// Applied only if the person and day are still the ones shown.
				if(id.equals(mCurrentUserId) && mChooseTime == time){
					mIsShowBlank = false;
					// Clearing the map removes every marker, line and circle, so the marker map
					// and selection fields are reset below to match.
					mMap.clear();
					LocusAttach la = event.findReturnParam(LocusAttach.class);
					mLocusAttach = la;
					
					// Location status 1 hides the locate-info bar; any other value shows the error
					// text.
					if(la.locstatus == 1){
						mViewLocateInfo.setVisibility(View.INVISIBLE);
					}else{
						mViewLocateInfo.setVisibility(View.VISIBLE);
						mTextViewLocateInfo.setText(la.loc_err);
					}
					if(la.o_status == 1){
						mIsShowMargin = true;
						mTextViewLocateInfo.setText(la.loc_err);
					}else{
						mIsShowMargin = false;
					}
					setViewListMargin(mIsShowMargin);
					String total = event.findReturnParam(String.class);
					List<Locus> locuses = event.findReturnParam(List.class);
					
					mTextViewTotalTime.setText(DateFormatUtils.format(mChooseTime / 1000,DateFormatUtils.dfBarsYMd));
					mTextViewTotalLength.setText(getString(R.string.locus_total_length, total));
					
					mMapIdToLocusMarker.clear();
					mLocusLines.clear();
					mStartLocusId = null;
					mEndLocusId = null;
					mLastSelectMarker = null;
					mLocusDetailCircle = null;
					Locus endLocus = null;
					// Indexes 3, 4, 7 and 8 depend on the order in which GetLocusRunner adds its
					// return values: points, total, metadata, segments, items, start id, end id,
					// completeness, polylines. Changing that order breaks these casts.
					HashMap<String, LocusLine> locusLines = (HashMap<String, LocusLine>) event.getReturnParamAtIndex(3);
					List<LocusItem> locusItems = (List<LocusItem>) event.getReturnParamAtIndex(4);
					
					if(locuses != null){
						mLocusLines = locusLines;
					}
					if(locuses.size() > 0){
						LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
						boolean bMove = false;
						boolean bIncluded = false;
						
						boolean bComplete = (Boolean) event.getReturnParamAtIndex(7);
						// The first normal point becomes the start and gets a marker. Later points
						// get a marker only with a non-zero duration. On an ended day every normal
						// point overwrites the end, so the last one wins.
						for(Locus locus : locuses){
							if(isNormalLocus(locus)){
								LatLng ll = new LatLng(locus.lat, locus.lng);
								if(mStartLocusId == null){
									mStartLocusId = locus.getId();
									addLocusMarker(locus,false);
								}else if(locus.duration != 0){
									addLocusMarker(locus,false);
								}
								if(la.today_is_end){
									mEndLocusId = locus.getId();
									endLocus = locus;
								}
								bIncluded = true;
								boundsBuilder.include(ll);
								if(!bMove){
									bMove = true;
									// The camera first jumps to the first point at zoom 10, and
									// after the loop it fits the bounds of every normal point.
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 10));
								}
							}
						}
						if(bIncluded){
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),Math.max(getLeftWidth(), SystemUtils.dipToPixel(this, 30))));
						}
						// End point handling. If the list ends with a turn row for the end point,
						// that row is removed. If the list ends with an abnormal point, no end is
						// shown. Otherwise the end marker's icon is swapped, or, for a
						// zero-duration end that has no marker yet, one is added and the point is
						// appended as a list row.
						if(mEndLocusId != null){
							boolean bHandleEnd = true;
							if(locusItems.size() > 0){
								LocusItem lastItem = locusItems.get(locusItems.size()-1);
								if(lastItem.getId().equals(mEndLocusId)){
									if(lastItem instanceof LocusTurnItem){
										locusItems.remove(locusItems.size()-1);
									}
								}else{
									if(lastItem instanceof Locus && !isNormalLocus((Locus) lastItem)){
										mEndLocusId = null;
										bHandleEnd = false;
									}
								}
							}
							if(bHandleEnd){
								Marker m = mMapIdToLocusMarker.get(mEndLocusId);
								if(m != null){
									m.setIcon(BitmapDescriptorFactory.fromView(createMarkerView((Locus) m.getObject(),false)));
								}else{
									addLocusMarker(endLocus, false);
									locusItems.add(endLocus);
								}
							}
						}
						// The title icon only changes in map mode, because list mode shows the map
						// icon there.
						if(mViewList.getVisibility() != View.VISIBLE){
							if(bComplete){
								mViewTitleRight.setImageResource(R.drawable.nav_btn_list);
							}else{
								mViewTitleRight.setImageResource(R.drawable.nav_btn_list_mark);
							}
						}
						mLocusComplete = bComplete;
					
						// Smoothed polylines, one for each unbroken run of segments, drawn with
						// the plain arrow texture.
						List<List<LatLng>> drawPoints = (List<List<LatLng>>) event.getReturnParamAtIndex(8);
						if(drawPoints != null){
							for(List<LatLng> drawPoint: drawPoints){
								drawLocusLine(drawPoint,mMap);
							}
						}
					}else{
						// An empty day shows the blank placeholder only in list mode;
						// switchLocusListMode shows it later otherwise.
						mIsShowBlank = true;
						if (mViewList.getVisibility() == View.VISIBLE) {
							mViewBlank.setVisibility(View.VISIBLE);
						}
					}
					// The timeline is replaced on every applied reply, including an empty day.
					mLocusAdapter.replaceAll(locusItems);
				}
			}else{
				if(id.equals(mCurrentUserId) && mChooseTime == time){
					// A failed reply for the current person and day leaves an empty map and list.
					mMap.clear();
					mLocusAdapter.clear();
				}
			}
		}else if(code == WQEventCode.HTTP_GetNearByClient){
			if(event.isSuccess()){
				String uid = (String) event.getParamAtIndex(0);
				if(mCurrentUserId.equals(uid)){
					List<ClientManage> clients = event.findReturnParam(List.class);
					mClientAdapter.replaceAll(clients);
					// Old client markers are destroyed before new ones are added, so nothing is
					// left over. The selected client gets the selected icon and becomes
					// mLastSelectClientMarker.
					for(Marker marker : mMapIdToClientMarker.values()){
						marker.destroy();
					}
					mMapIdToClientMarker.clear();
					for(ClientManage c : clients){
						MarkerOptions options = new MarkerOptions();
						options.position(new LatLng(c.lat, c.lng));
						Marker m = null;
						if(c.equals(mClientAdapter.getSelectItem())){
							options.icon(BitmapDescriptorFactory.fromView(createSelectClientMarkerView(c)));
							m = mMap.addMarker(options);
							mLastSelectClientMarker = m;
						}else{
							options.icon(BitmapDescriptorFactory.fromView(createNormalClientMarkerView(c)));
							m = mMap.addMarker(options);
						}
						m.setObject(c);
						mMapIdToClientMarker.put(c.getId(), m);
					}
					setLocusDetailTop();
				}
			}
		}else if(code == WQEventCode.IM_Notice){
			IMNotice notice = event.findParam(IMNotice.class);
			// Notices only count when they come from the person shown. "locatestart" gives the
			// timeout 40 more seconds, "locatefail" stops the timeout and shows a dialog that
			// depends on the subtype, and "locatereply" places the live marker.
			if("locatestart".equals(notice.mType)){
				String id = notice.mFromId;
				if(TextUtils.equals(mCurrentUserId, id)){
					mTextViewTimelyLocateStatus.setText(R.string.locus_locating_bar);
					if(mLastTimelyLocater != null)
						mLastTimelyLocater.setHasStartLocate();
					mToastManager.show(R.string.locus_ta_start_locating);
				}
			}else if("locatefail".equals(notice.mType)){
				String id = notice.mFromId;
				if(TextUtils.equals(mCurrentUserId, id)){
					clearTimelyLocater();
					setTaLocationTextViewNormalStatus();
					if("1".equals(notice.mSubType)){
						showYesNoDialog(getString(R.string.ok), null, getString(R.string.locus_can_not_get_ta_location_by_no_locate,mCurrentUserName), 0, getString(R.string.locus_get_ta_location_fail), null);
					}else{
						showYesNoDialog(getString(R.string.ok), null, getString(R.string.locus_can_not_get_ta_location_by_ta_fail,mCurrentUserName), 0, getString(R.string.locus_get_ta_location_fail), null);
					}
				}
			}else if("locatereply".equals(notice.mType)){
				try{
					LocateReply lr = new LocateReply(new JSONObject(notice.mContent));
					if(mCurrentUserId.equals(lr.getId())){
						clearTimelyLocater();
						setTaLocationTextViewNormalStatus();
						// Location type "5" draws the live marker with the mock-location images.
						if(String.valueOf(5).equals(lr.location_type)){
							setTaLocationMarker(lr, true);
						}else{
							setTaLocationMarker(lr, false);
						}
						selectTaLocationMarker();
					}
				}catch (Exception e) {
				}
			}
		}else if(code == WQEventCode.HTTP_GetUserLocation){
			String id = event.findParam(String.class);
			// Only the user-location failure is handled here: a dialog names the person, falling
			// back to the current name when the event had none.
			if(mCurrentUserId.equals(id)){
				setTaLocationTextViewNormalStatus();
				if(!event.isSuccess()){
					String name = (String) event.getParamAtIndex(1);
					if(TextUtils.isEmpty(name)){
						name = mCurrentUserName;
					}
					showYesNoDialog(getString(R.string.ok), null, getString(R.string.locus_can_not_get_ta_location,name), 0, null, null);
				}
			}
		}
	}
	
	protected void clearTimelyLocater(){
		if(mLastTimelyLocater != null){
			mLastTimelyLocater.clear();
		}
	}
	
	/**
	 * Empty here. It is called after the client markers are rebuilt and after the live-position
	 * detail is shown.
	 */
	protected void setLocusDetailTop(){
	}
	
	protected void showGetTaLocationFailByLocateInfoDialog(String message){
		showYesNoDialog(getString(R.string.ok), null,message,0, getString(R.string.locus_get_ta_location_fail), null);
		setTaLocationTextViewNormalStatus();
	}
	
	protected void setTaLocationMarker(LocateReply lr,boolean bMock){
		// Only one live marker exists at a time; the old one is destroyed first. The camera
		// centers on the new position and keeps its zoom.
		if(mTaLocationMarker != null){
			mTaLocationMarker.destroy();
		}
		View v = SystemUtils.inflate(this, R.layout.locus_marker_ta_location);
		ImageView iv = (ImageView) v.findViewById(R.id.iv);
		ImageView ivDot = (ImageView) v.findViewById(R.id.ivDot);
		if(bMock){
			iv.setImageResource(R.drawable.track_map_his_false);
			ivDot.setImageResource(R.drawable.track_map_dot_false);
		}
		mTaLocationMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(lr.lat, lr.lng))
											.icon(BitmapDescriptorFactory.fromView(v)));
		mTaLocationMarker.setObject(lr);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lr.lat, lr.lng), mMap.getCameraPosition().zoom));
	}
	
	protected void selectTaLocationMarker(){
		// Any point or segment selection is cleared first, so only the live-position detail is
		// shown.
		clearLocusDetailMarker();
		mLocusAdapter.setSelectItem(null);
		if(mTaLocationMarker != null){
			LocateReply lr = (LocateReply) mTaLocationMarker.getObject();
			View v = SystemUtils.inflate(this, R.layout.locus_line_detail);
			TextView tvInfo = (TextView) v.findViewById(R.id.tvTime);
			View viewArrow = v.findViewById(R.id.ivArrow);
			v.findViewById(R.id.ivDetailClose).setOnClickListener(this);
			tvInfo.setText(getLocationDesc(lr.location, lr.acc));
			
			Point p = mMap.getProjection().toScreenLocation(new LatLng(lr.lat, lr.lng));
			int viewWidth = calculateLocusDetailOffset(v,p);
			
			// calculateLocusDetailOffset has already set the edge shift; subtracting half the
			// width centers the view. Both offsets are stored so onCameraChange can move the view
			// later.
			mLocusDetailXOffset -= viewWidth / 2;
			// The view sits 60dp plus its own height above the point.
			mLocusDetailYOffset = -(SystemUtils.dipToPixel(this, 60) + v.getMeasuredHeight());
			p.x -=  viewWidth / 2;
			p.y += mLocusDetailYOffset;
			
			mViewDetailContent.addView(v,new FrameLayout.LayoutParams(viewWidth, v.getMeasuredHeight(),Gravity.LEFT));
			ViewHelper.setTranslationX(v, p.x);
			ViewHelper.setTranslationY(v, p.y);
			mLocusDetailView = v;
			animateShowDetailView(viewArrow.getPaddingLeft());
			
			setLocusDetailTop();
			
			// Draws the accuracy circle only when the reply has a positive accuracy.
			setLocusDetailCircle(new LatLng(lr.lat, lr.lng),lr.acc);
		}
	}
	
	protected static void buildPolylineOptions(PolylineOptions options){
		Bitmap bmp;
		bmp = BitmapFactory.decodeStream(XApplication.getApplication().getResources().openRawResource(R.raw.track_map_arrow));
		options.setCustomTexture(BitmapDescriptorFactory.fromBitmap(bmp));
		options.setUseTexture(true);
		options.geodesic(true);
		options.width(getLocusPolylineWidth());
	}
	
	protected static int getLocusPolylineWidth(){
		return SystemUtils.dipToPixel(XApplication.getApplication(), 10);
	}
	
	/**
	 * Same as buildPolylineOptions, with the selected arrow texture.
	 */
	protected void buildSelectPolylineOptions(PolylineOptions options){
		Bitmap bmp;
		bmp = BitmapFactory.decodeStream(XApplication.getApplication().getResources().openRawResource(R.raw.track_map_arrow_s));
		options.setCustomTexture(BitmapDescriptorFactory.fromBitmap(bmp));
		options.setUseTexture(true);
		options.geodesic(true);
		options.width(getLocusPolylineWidth());
	}
	
	protected void setTaLocationTextViewNormalStatus(){
		// Returns the locate button and the progress views to their idle state.
		mViewProgressBar.setVisibility(View.GONE);
		mPBLocation.setVisibility(View.GONE);
		mTextViewTaLocation.setText(R.string.locus_ta_location);
	}
	
	protected Marker addLocusMarker(Locus locus,boolean bSelect){
		// Returns null without adding anything when createMarkerView gives no view, that is for a
		// zero-duration point that is neither start nor end.
		Marker m = null;
		View v = createMarkerView(locus,bSelect);
		if(v != null){
			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(locus.lat, locus.lng)).icon(BitmapDescriptorFactory.fromView(v));
			m = mMap.addMarker(marker);
			m.setObject(locus);
			mMapIdToLocusMarker.put(locus.getId(), m);
		}
		return m;
	}
	public double GetAngle(LatLng pntFirst, LatLng pntNext)
    {
        // Direction from the first point to the next, in degrees counterclockwise from east, from
        // 0 up to but not including 360, treating longitude as x and latitude as y. Example: the
        // next point north-west with equal deltas gives atan2(1,1) = 45°, which the
        // second-quadrant branch turns into 135°; straight south gives 270°.
        double dRotateAngle = Math.atan2(Math.abs(pntFirst.latitude - pntNext.latitude), Math.abs(pntFirst.longitude - pntNext.longitude));//算出斜边角度
        if (pntNext.latitude >= pntFirst.latitude)
        {
            if (pntNext.longitude >= pntFirst.longitude)
            {
                //第一像限
            }
            else
            {
                //第二像限
                dRotateAngle = Math.PI - dRotateAngle;
            }
        }
        else
        {
            if (pntNext.longitude >= pntFirst.longitude)
            {
                //第四像限
                dRotateAngle = Math.PI * 2 - dRotateAngle;
            }
            else
            {
                //第三像限
                dRotateAngle = Math.PI + dRotateAngle;
            }
        }
        dRotateAngle = dRotateAngle * 180 / Math.PI;
        return dRotateAngle;
    }  

	protected static void drawLocusLine(List<LatLng> points,AMap map){
		// Draws one unselected segment polyline on the given map. It is static and used with the
		// points the runner prepared.
		PolylineOptions options = new PolylineOptions();
		options.addAll(points);
		buildPolylineOptions(options);
		map.addPolyline(options);
	}

	/**
	 * One track point from the reply. point is built after parsing, from lat and lng. time and
	 * last_time are the arrival and departure times formatted in the timeline, and duration is the
	 * stay length.
	 */
	static class Locus extends LocusItem{
		private static final long serialVersionUID = 1L;
		long time;
		long duration;
		double lat;
		double lng;
		String location;
		float acc;
		int biz_type;
		String error_msg;
		int collection_type;
		int status;
		long last_time;
		int location_type;
		
		LatLng point;
		
		public Locus(JSONObject jo) throws JSONException {
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
			point = new LatLng(lat, lng);
		}

		@Override
		public boolean isLine() {
			return false;
		}
	}
	/**
	 * Timeline row marking where a normal run meets an abnormal point. It shows the point's place
	 * and time with a dashed line and does nothing when clicked.
	 */
	private static class LocusTurnItem extends LocusItem{
		private static final long serialVersionUID = 1L;
		Locus locus;
		
		public LocusTurnItem(Locus locus) {
			super(locus.getId());
			this.locus = locus;
		}

		@Override
		public boolean isLine() {
			return false;
		}
		
	}
	
	/**
	 * Per-day metadata: total length text, locate status and error texts, the margin flag and
	 * whether the day has ended.
	 */
	protected static class LocusAttach{
		String total;
		int locstatus;
		String loc_err;
		String loc_err_tip;
		int o_status;
		boolean today_is_end;
		
		public LocusAttach(JSONObject jo) {
			JsonParseUtils.parse(jo, this);
		}
	}
	
	/**
	 * Timeline rows. Each row's separators, green line margins and highlight caps depend on its
	 * neighbours, so a recycled view has every field set again on each call.
	 */
	protected class LocusAdapter extends SetBaseAdapter<LocusItem>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_adapter_listmode);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			LocusItem item = (LocusItem) getItem(position);
			boolean bSelect = item.equals(getSelectItem());
			if(bSelect){
				holder.mViewSelect.setBackgroundColor(getResources().getColor(R.color.locus_listmode_select));
			}else{
				holder.mViewSelect.setBackgroundResource(R.drawable.selector_locus_listmode);
			}
			boolean bLineHandled = false;
			// The first row is cast to Locus without a check. GetLocusRunner always adds a point
			// first, whether it is normal or not.
			if(position == 0){
				holder.mViewLineSepateteTop.setVisibility(View.GONE);
				Locus l = (Locus) item;
				if(isNormalLocus(l)){
					holder.mViewLineSepatate.setVisibility(View.VISIBLE);
				}else{
					holder.mViewLineSepatate.setVisibility(View.GONE);
				}
				bLineHandled = true;
			}else if(position == getCount()-1){
				if(item.isLine()){
					holder.mViewLineSepateteTop.setVisibility(View.GONE);
				}else if(item instanceof LocusTurnItem){
					holder.mViewLineSepateteTop.setVisibility(View.VISIBLE);
				}else{
					Locus locus = (Locus) item;
					if(isNormalLocus(locus)){
						holder.mViewLineSepateteTop.setVisibility(View.VISIBLE);
					}else{
						holder.mViewLineSepateteTop.setVisibility(View.GONE);
					}
				}
				holder.mViewLineSepatate.setVisibility(View.GONE);
				bLineHandled = true;
			}
			
			// Default values for a recycled row before the type-specific branches.
			holder.mViewLineGreen.setVisibility(View.VISIBLE);
			
			holder.mTextViewMiddleTime.setText(null);
			holder.mViewSelectBottom.setVisibility(View.GONE);
			holder.mViewSelectTop.setVisibility(View.GONE);
			
			setLineViewMarginTop(holder.mViewLineGreen, false);
			setLineViewMarginBottom(holder.mViewLineGreen, false);
			setViewTopMargin(holder.mViewLineDash, 0);
			setViewBottomMargin(holder.mViewLineDash, 0);
			SystemUtils.setTextColorResId(holder.mTextViewInfo, com.garbenor.library.R.color.normal_black);
			
			convertView.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 50));
			LocusItem nextItem;
			if(position < getCount() - 1){
				nextItem = mListObject.get(position+1);
			}else{
				nextItem = null;
			}
			LocusItem prevItem;
			if(position > 0){
				prevItem = mListObject.get(position-1);
			}else{
				prevItem = null;
			}
			// A selected segment next to this row draws the highlight cap on the side that faces
			// the segment, bottom first.
			if(nextItem != null && nextItem.isLine() && isSelected(nextItem)){
				holder.mViewSelectBottom.setVisibility(View.VISIBLE);
			}else if(prevItem != null && prevItem.isLine() && isSelected(prevItem)){
				holder.mViewSelectTop.setVisibility(View.VISIBLE);
			}
			// Segment row: the move time runs from when the first point was left to when the last
			// point was reached. Example: last_time 36000 and time 37800 differ by 1800, shown as
			// 30 minutes. Only the very last row shows an end time.
			if(item.isLine()){
				LocusLineItem line = (LocusLineItem) item;
				holder.mViewStay.setVisibility(View.GONE);
				holder.mViewLineDash.setVisibility(View.GONE);
				long disTime = 0;
				List<Locus> locuses = line.locuses;
				Locus lastLocus = null;
				if(locuses.size() > 0){
					Locus firstLocus = locuses.get(0);
					lastLocus = locuses.get(locuses.size()-1);
					disTime = lastLocus.time - firstLocus.last_time;
					holder.mTextViewInfo.setText(getMoveTime(disTime));
				}else{
					holder.mTextViewInfo.setText(getMoveTime(0));
				}
				setViewTopMargin(holder.mViewSelect, 0);
				setViewBottomMargin(holder.mViewSelect, 0);
				if(!bLineHandled){
					holder.mViewLineSepatate.setVisibility(View.GONE);
					holder.mViewLineSepateteTop.setVisibility(View.GONE);
				}
				holder.mTextViewStartTime.setText(null);
				if(lastLocus != null && position == getCount()-1){
					holder.mTextViewEndTime.setText(getStartEndTimeShow(lastLocus.last_time));
				}else{
					holder.mTextViewEndTime.setText(null);
				}
				setLineMinHeightByDuration(convertView,disTime);
			}else{
				setViewTopMargin(holder.mViewSelect, SystemUtils.dipToPixel(getApplication(), 8));
				setViewBottomMargin(holder.mViewSelect, SystemUtils.dipToPixel(getApplication(), 8));
				// Turn row: measured at the right width so that half its height can offset the
				// green line where a neighbour is not normal, and the dashed line sets the final
				// minimum height.
				if(item instanceof LocusTurnItem){
					if(!bSelect){
						holder.mViewSelect.setBackgroundColor(Color.TRANSPARENT);
					}
					LocusTurnItem turnItem = (LocusTurnItem) item;
					Locus l = turnItem.locus;
					holder.mViewStay.setVisibility(View.GONE);
					holder.mViewLineDash.setVisibility(View.VISIBLE);
					holder.mViewLineSepatate.setVisibility(View.VISIBLE);
					holder.mViewLineSepateteTop.setVisibility(View.VISIBLE);
					setLocationDesc(holder.mTextViewInfo, l);
					holder.mTextViewStartTime.setText(null);
					holder.mTextViewEndTime.setText(null);
					convertView.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 60));
					
					holder.mTextViewMiddleTime.setText(getStartEndTimeShow(l.time));
					convertView.measure(View.MeasureSpec.makeMeasureSpec(getRightWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec( 0,View.MeasureSpec.UNSPECIFIED));
					
					boolean bHasLastSpace = false;
					if(!checkPrevItemIsNormal(position)){
						setViewTopMargin(holder.mViewLineGreen, convertView.getMeasuredHeight() / 2);
					}
					if(!checkNextItemIsNormal(position)){
						setViewBottomMargin(holder.mViewLineGreen, convertView.getMeasuredHeight() / 2);
						bHasLastSpace = true;
					}
					
					int fixHeight = holder.mViewLineDash.getFixHeight(convertView.getMeasuredHeight(),bHasLastSpace);
					convertView.setMinimumHeight(fixHeight);
				}else{
					Locus l = (Locus) item;
					
					// The green line stops 6dp short next to abnormal neighbours, and at the first
					// and last rows when the point is normal.
					if(!checkPrevItemIsNormal(position)){
						setLineViewMarginTop(holder.mViewLineGreen, true);
					}
					if(!checkNextItemIsNormal(position)){
						setLineViewMarginBottom(holder.mViewLineGreen, true);
					}
					boolean bNormalStatus = isNormalLocus(l);
					if(bNormalStatus){
						if(position == 0){
							setLineViewMarginTop(holder.mViewLineGreen, true);
						}
						if(position == getCount() - 1){
							setLineViewMarginBottom(holder.mViewLineGreen, true);
						}
					}else{
						if(!bSelect){
							holder.mViewSelect.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					// Start row: with no stay it shows only the start badge and arrival time; with
					// a stay it shows the start icon above the stay length and both times, and
					// grows with the duration.
					if(l.getId().equals(mStartLocusId)){
						holder.mViewStay.setVisibility(View.VISIBLE);
						holder.mViewLineDash.setVisibility(View.GONE);
						if(!bLineHandled){
							holder.mViewLineSepatate.setVisibility(View.VISIBLE);
							holder.mViewLineSepateteTop.setVisibility(View.VISIBLE);
						}
						if(l.duration == 0){
							holder.mTextViewStayTime.setBackgroundResource(R.drawable.track_timeline_start);
							holder.mTextViewStayTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							holder.mTextViewStayTime.setText(null);
							holder.mTextViewStartTime.setText(getStartEndTimeShow(l.time));
							holder.mTextViewEndTime.setText(null);
						}else{
							holder.mTextViewStayTime.setBackgroundResource(0);
							holder.mTextViewStayTime.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.track_timeline_start, 0, 0);
							holder.mTextViewStayTime.setText(getStayTime(l,true,false));
							holder.mTextViewStartTime.setText(getStartEndTimeShow(l.time));
							holder.mTextViewEndTime.setText(getStartEndTimeShow(l.last_time));
							setStayMinHeightByDuration(convertView, l.duration);
						}
						setLocationDesc(holder.mTextViewInfo, l);
					}else if(l.getId().equals(mEndLocusId)){
						holder.mViewStay.setVisibility(View.VISIBLE);
						holder.mViewLineDash.setVisibility(View.GONE);
						if(!bLineHandled){
							holder.mViewLineSepatate.setVisibility(View.VISIBLE);
							holder.mViewLineSepateteTop.setVisibility(View.VISIBLE);
						}
						
						if(l.duration == 0){
							holder.mTextViewStayTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							holder.mTextViewStayTime.setBackgroundResource(R.drawable.track_timeline_end);
							holder.mTextViewStayTime.setText(null);
							holder.mTextViewStartTime.setText(getStartEndTimeShow(l.time));
							holder.mTextViewEndTime.setText(null);
						}else{
							holder.mTextViewStayTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.track_timeline_end);
							holder.mTextViewStayTime.setBackgroundResource(0);
							holder.mTextViewStayTime.setText(getStayTime(l,true,false));
							holder.mTextViewStartTime.setText(getStartEndTimeShow(l.time));
							holder.mTextViewEndTime.setText(getStartEndTimeShow(l.last_time));
							setStayMinHeightByDuration(convertView, l.duration);
						}
						setLocationDesc(holder.mTextViewInfo, l);
					}else{
						holder.mTextViewStayTime.setBackgroundResource(0);
						if(bNormalStatus){
							holder.mViewLineDash.setVisibility(View.GONE);
							holder.mViewStay.setVisibility(View.VISIBLE);
							setStayMinHeightByDuration(convertView, l.duration);
							if(!bLineHandled){
								holder.mViewLineSepatate.setVisibility(View.VISIBLE);
								holder.mViewLineSepateteTop.setVisibility(View.VISIBLE);
							}
							holder.mTextViewStayTime.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.track_timeline_stay_icon,0,0);
							holder.mTextViewStayTime.setText(getStayTime(l,true,false));
							setLocationDesc(holder.mTextViewInfo, l);
							
							holder.mTextViewStartTime.setText(DateFormatUtils.format(l.time,DateFormatUtils.getHm()));
							holder.mTextViewEndTime.setText(DateFormatUtils.format(l.last_time,DateFormatUtils.getHm()));
						}else{
							holder.mViewStay.setVisibility(View.GONE);
							holder.mViewLineGreen.setVisibility(View.GONE);
							holder.mViewLineDash.setVisibility(View.VISIBLE);
							holder.mViewLineSepatate.setVisibility(View.GONE);
							holder.mViewLineSepateteTop.setVisibility(View.GONE);
							
							holder.mTextViewStartTime.setText(null);
							holder.mTextViewEndTime.setText(null);
							if(position == 0){
								holder.mTextViewStartTime.setText(getStartEndTimeShow(l.time));
								convertView.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 60));
							}
							if(position == getCount()-1){
								holder.mTextViewEndTime.setText(getStartEndTimeShow(l.last_time));
								convertView.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 60));
							}
							SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.red);
							// For location type 5 the ImageSpan below draws the false-location
							// icon in place of the "*" placeholder, followed by the sham label and
							// the place, with the time centered.
							if(l.location_type == 5){
								SpannableStringBuilder ssb = new SpannableStringBuilder();
								ssb.append("*");
								ssb.setSpan(new ImageSpan(getApplication(), R.drawable.track_timeline_false), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.append(getString(R.string.sham_location));
								ssb.append(":");
								ssb.append(l.location);
								holder.mTextViewInfo.setText(ssb);
								
								holder.mTextViewMiddleTime.setText(getStartEndTimeShow(l.time));
								holder.mTextViewStartTime.setText(null);
								holder.mTextViewEndTime.setText(null);
							}else{
								// Other abnormal points show orange "[length] error" text and
								// stretch with the duration. The end time shows only when the next
								// row is another abnormal point of a type other than 5.
								SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.orange);
								setLineMinHeightByDuration(convertView, l.duration);
								holder.mTextViewInfo.setText("["+getStayTime(l.duration,false,false)+"] "+  l.error_msg);
								if(nextItem != null && nextItem instanceof Locus){
									Locus nextLocus = (Locus) nextItem;
									if(nextLocus.status != 1&&nextLocus.location_type != 5){
										holder.mTextViewEndTime.setText(getStartEndTimeShow(l.last_time));
									}
								}
							}
						}
					}
				}
			}
			
			return convertView;
		}
		
		protected String getStartEndTimeShow(long time){
			return DateFormatUtils.format(time,DateFormatUtils.getHm());
		}
		
		/**
		 * True when there is no next row, or it is a segment or a normal point. Turn rows and
		 * abnormal points count as not normal.
		 */
		protected boolean checkNextItemIsNormal(int position){
			LocusItem item;
			if(position < getCount() - 1){
				item = (LocusItem) getItem(position+1);
			}else{
				item = null;
			}
			return item == null || item.isLine() || (item instanceof Locus && isNormalLocus((Locus)item));
		}
		
		protected boolean checkPrevItemIsNormal(int position){
			LocusItem item;
			if(position > 0){
				item = (LocusItem) getItem(position-1);
			}else{
				item = null;
			}
			return item == null || item.isLine() || (item instanceof Locus && isNormalLocus((Locus)item));
		}
		
		/**
		 * Duration thresholds for stay rows: above 3600 gives 180dp, above 1800 gives 145dp, above
		 * 600 gives 110dp, otherwise 75dp. Example: 2000 gives 145dp.
		 */
		protected void setStayMinHeightByDuration(View v,long duration){
			if(duration > 3600){
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 180));
			}else if(duration > 1800){
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 145));
			}else if(duration > 600){
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 110));
			}else{
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 75));
			}
		}
		
		/**
		 * Same thresholds with smaller heights for moves and errors. Durations of 600 or less
		 * leave whatever minimum height the row already has, such as the 50dp default.
		 */
		protected void setLineMinHeightByDuration(View v,long duration){
			if(duration > 3600){
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 155));
			}else if(duration > 1800){
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 120));
			}else if(duration > 600){
				v.setMinimumHeight(SystemUtils.dipToPixel(getApplication(), 85));
			}
		}
		
		protected void setLineViewMarginTop(View v,boolean bSet){
			// true sets a 6dp top margin and false sets 0.
			int dipToPixel = SystemUtils.dipToPixel(v.getContext(), 6);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.topMargin = !bSet?0:dipToPixel;
			v.setLayoutParams(lp);
		}
		
		protected void setLineViewMarginBottom(View v,boolean bSet){
			int dipToPixel = SystemUtils.dipToPixel(v.getContext(), 6);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.bottomMargin = !bSet?0:dipToPixel;
			v.setLayoutParams(lp);
		}
		
		protected void setViewTopMargin(View v,int margin){
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.topMargin = margin;
			v.setLayoutParams(lp);
		}
		
		protected void setViewBottomMargin(View v,int margin){
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.bottomMargin = margin;
			v.setLayoutParams(lp);
		}
		
		private String getMoveTime(long duration){
			// The move label uses the fenzhong minute word, unlike the stay rows.
			return new StringBuilder().append(getString(R.string.move)).append(" ").append(getStayTime(duration,false,true)).toString();
		}
		
	}
	
	/**
	 * Base of the three timeline row types. isLine tells segments apart from point rows.
	 */
	private abstract static class LocusItem extends IDObject{

		private static final long serialVersionUID = 1L;

		public LocusItem(String id) {
			super(id);
		}

		public abstract boolean isLine();
	}
	
	/**
	 * Segment row. Its id is the id of its first point, which links it to mLocusLines and the map
	 * segment, so the list must not be empty.
	 */
	private static class LocusLineItem extends LocusItem{
		private static final long serialVersionUID = 1L;
		
		List<Locus> locuses;
		
		public LocusLineItem(List<Locus> locuses) {
			super(locuses.get(0).getId());
			this.locuses = locuses;
		}

		@Override
		public boolean isLine() {
			return true;
		}
		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Dispatches on the object attached to the marker: a point, a client, the live position,
		// or a string tag. Returning true marks every marker tap as handled.
		Object obj = marker.getObject();
		if(obj != null){
			if(obj instanceof Locus){
				Locus locus = (Locus) obj;
				setSelectLocus(locus,false);
				if(mIsFullScreen)
					setMapTitleMargin();
			}else if(obj instanceof ClientManage){
				ClientManage c = (ClientManage) obj;
				// Stops the one-shot nearby-client refetch before the selection changes.
				mIsGetClient = false;
				setSelectClient(c,false);
				mListViewClient.setSelection(mClientAdapter.indexOf(c));
			}else if(obj instanceof LocateReply){
				selectTaLocationMarker();
			}else if(obj instanceof String){
				String s = (String) obj;
				if("close".equals(s)){
					onDetailCloseClick();
				}else if("detail".equals(s)){
				}
			}
		}
		return true;
	}
	
	protected void onDetailCloseClick(){
		mViewDetailContent.removeAllViews();
		mLocusDetailView = null;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// Taps are checked in order: inside the accuracy circle, do nothing; near a stored point,
		// select it; near a segment, select the segment; anywhere else, clear the selection.
		if(!hitTestCircle(latLng)){
			LocusPoint point = hitTestLocusPoint(latLng);
			if(point == null){
				LocusLine line = hitTestLine(latLng);
				if(line != null){
					setSelectLine(line, mLocusLineClickPoint);
				}else{
					clearLocusDetailMarker();
					mLocusAdapter.setSelectItem(null);
				}
			}else{
				setSelectLocus(point.locus, true);
			}
		}
	}

	/**
	 * Point paired with a polyline. hitTestLocusPoint only uses locus.point.
	 */
	protected static class LocusPoint{
		Locus locus;
		Polyline line;
		
		public LocusPoint(Locus locus,Polyline line) {
			this.locus = locus;
			this.line = line;
		}
	}
	
	/**
	 * A segment's points and the smoothed coordinates drawn for it. getPoints hands out a new list
	 * each time, so callers can change it without touching the stored one.
	 */
	protected static class LocusLine{
		
		List<LatLng> points;
		List<Locus> locuses;
		public List<LatLng> getPoints(){
			return new ArrayList<LatLng>(points);
		}
		
		public LocusLine(List<Locus> locuses,List<LatLng> points) {
			this.locuses = locuses;
			this.points = points;
		}
	}
	
	protected boolean hitTestCircle(LatLng latLng){
		// A tap counts as inside when its distance from the center is at most the radius.
		if(mLocusDetailCircle != null && WUtils.calculateLocationDistance(latLng, mLocusDetailCircle.getCenter()) <= mLocusDetailCircle.getRadius()){
			return true;
		}
		return false;
	}
	
	protected LocusPoint hitTestLocusPoint(LatLng latLng){
		Iterator<LocusPoint> iterator = mLocusPoints.values().iterator();
		while(iterator.hasNext()){
			LocusPoint point = iterator.next();
			float distance = WUtils.calculateLocationDistance(point.locus.point, latLng);
			if(distance < 30){
				return point;
			}
		}
		return null;
	}
	
	protected LocusLine hitTestLine(LatLng latLng){
		// Works in screen pixels. For coincident neighbours the tap must be within 50px of the
		// point; otherwise the foot of the perpendicular must lie between the two ends and within
		// 40px of the tap. The hit point is stored in mLocusLineClickPoint to anchor the detail
		// view. Example: ends (0,0) and (100,100), tap (60,40).
		Point clickPoint = mMap.getProjection().toScreenLocation(latLng);
		Iterator<LocusLine> iterator = mLocusLines.values().iterator();
		while(iterator.hasNext()){
			LocusLine line = iterator.next();
			List<LatLng> temps = line.getPoints();
			int count = temps.size();
			if(count >= 2){
				List<Point> points = new ArrayList<Point>();
				for(LatLng ll : temps){
					Point p = mMap.getProjection().toScreenLocation(ll);
					points.add(p);
				}
				int index;
				int endIndex = count -1;
				for(index=0;index<endIndex;index++){
					Point p1 = points.get(index);
					Point p2 = points.get(index+1);
					if(p1.equals(p2)){
						if(WUtils.calculatePointDistance(clickPoint,p1) < 50){
							mLocusLineClickPoint = p1;
							return line;
						}
					}else{
						// foot of the perpendicular from the click point onto the segment
						float k = (float)(p1.y - p2.y) / (p1.x - p2.x);
						float b = p1.y - p1.x * k;
						float b1 = clickPoint.y + clickPoint.x / k;
						
						// Which side of the perpendicular line each end lies on. In the example, k
						// = 1 and b1 = 100, so p1temp = 100 and p2temp = -100; the product is not
						// positive, so the foot lies between the ends.
						float p1temp = -p1.x / k + b1 - p1.y;
						float p2temp = -p2.x / k + b1 - p2.y;
						if(p1temp * p2temp <= 0){
							// In the example the foot is x = 100 / 2 = 50, y = 50, about 14px from
							// the tap and under 40, so the segment is hit.
							double x = (b1 - b) / (1/k+k);
							double y = k * x + b;
							Point p = new Point((int) x, (int) y);
							if((WUtils.calculatePointDistance(clickPoint,p))
									<  40){
								mLocusLineClickPoint = p;
								return line;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	protected void setSelectLocus(Locus locus,boolean bCreate){
		// Only points with a marker can be selected: the start, stays and end. The marker is
		// replaced by a selected copy, which becomes mLastSelectMarker.
		Marker marker = mMapIdToLocusMarker.get(locus.getId());
		if(marker != null){
			clearLocusDetailMarker();
			marker.destroy();
			marker = addLocusMarker(locus,true);
			mLastSelectMarker = marker;
			
			// A tap on the map (false) also selects and scrolls to the matching timeline row.
			// Selections coming from the list (true) already did that.
			if(!bCreate){
				int position = 0;
				for(LocusItem item : mLocusAdapter.getAllItem()){
					if(!item.isLine() && locus.getId().equals(item.getId())){
						mLocusAdapter.setSelectItem(item);
						mListViewLocus.setSelection(position);
						break;
					}
					position++;
				}
			}
			
			View v = SystemUtils.inflate(this, R.layout.locus_stay_detail);
			TextView tvStayTime = (TextView) v.findViewById(R.id.tvStayTime);
			TextView tvLocation = (TextView) v.findViewById(R.id.tvLocation);
			View viewArrow = v.findViewById(R.id.ivArrow);
			v.findViewById(R.id.ivDetailClose).setOnClickListener(this);
			
			StringBuffer sb = new StringBuffer();
			boolean bHandled = false;
			// A start or end with no stay is labelled as start or end point with its time. Any
			// other point shows "middle (time)" or "stay length (from~to)".
			if(locus.getId().equals(mStartLocusId)){
				if(locus.duration == 0){
					sb.append(getString(R.string.locus_start_point)).append(" ")
						.append(DateFormatUtils.format(locus.time, DateFormatUtils.getHm()));
					bHandled = true;
				}
			}else if(locus.getId().equals(mEndLocusId)){
				if(locus.duration == 0){
					sb.append(getString(R.string.locus_end_point)).append(" ")
						.append(DateFormatUtils.format(locus.time, DateFormatUtils.getHm()));
					bHandled = true;
				}
			}
			if(!bHandled){
				if(locus.duration == 0){
					sb.append(getString(R.string.locus_middle))
					.append("(").append(DateFormatUtils.format(locus.time, DateFormatUtils.getHm())).append(")");
				}else{
					sb.append(getString(R.string.stay)).append(" ")
					.append(getStayTime(locus, false,false)).append("(").append(DateFormatUtils.format(locus.time, DateFormatUtils.getHm()))
						.append("~").append(DateFormatUtils.format(locus.last_time, DateFormatUtils.getHm())).append(")");
				}
			}
			tvStayTime.setText(sb);
			setLocationDesc(tvLocation, locus);
			Point p = mMap.getProjection().toScreenLocation(locus.point);
			int viewWidth = calculateLocusDetailOffset(v,p);
			
			mLocusDetailXOffset -= viewWidth / 2;
			// The view sits 30dp plus its height above the point, and the same value is stored as
			// the Y offset.
			mLocusDetailYOffset = -(SystemUtils.dipToPixel(this, 30) + v.getMeasuredHeight());
			p.x -=  viewWidth / 2;
			p.y -= SystemUtils.dipToPixel(this, 30) + v.getMeasuredHeight();
			
			mViewDetailContent.addView(v,new FrameLayout.LayoutParams(viewWidth, v.getMeasuredHeight()));
			ViewHelper.setTranslationX(v, p.x);
			ViewHelper.setTranslationY(v, p.y);
			mLocusDetailView = v;
			animateShowDetailView(viewArrow.getPaddingLeft());
			setLocusDetailCircle(locus.point, locus.acc);
		}
	}
	
	protected int calculateLocusDetailOffset(View v,Point p){
		View viewArrow = v.findViewById(R.id.ivArrow);
		
		// The width is capped at the right width minus 30dp. The view is measured again at that
		// exact width only when it is wider, so its text wraps.
		int viewMaxWidth = getRightWidth() - SystemUtils.dipToPixel(this, 30);
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int viewWidth = Math.min(viewMaxWidth, v.getMeasuredWidth());
		if(v.getMeasuredWidth() > viewMaxWidth){
			v.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		
		// Room on each side of the anchor, measured from the list column's edge (or the screen
		// edge in full screen) and from the right screen edge.
		int leftOffset = p.x - (mIsFullScreen?0:getLeftWidth());
		int rightOffset = XApplication.getScreenWidth() - p.x;
		int min = Math.min(leftOffset, rightOffset);
		int fixOffset = SystemUtils.dipToPixel(this, 10);
		int arrowOffset = SystemUtils.dipToPixel(this, 14);
		mLocusDetailXOffset = 0;
		int arrowPadding;
		// When one side has less than half the width, the view shifts away from that edge by half
		// the width minus the room plus 10dp, and the arrow moves toward the anchor. Example:
		// width 400, leftOffset 50, density 2 gives a shift of 200 - 50 + 20 = 170 and arrow
		// padding 50 - 28 = 22.
		if(min < viewWidth / 2){
			
			if(leftOffset < rightOffset){
				mLocusDetailXOffset = viewWidth / 2 -min + fixOffset;
				p.x += mLocusDetailXOffset;
				arrowPadding = leftOffset-arrowOffset;
			}else{
				mLocusDetailXOffset = -(viewWidth / 2 - min + fixOffset);
				p.x += mLocusDetailXOffset;
				arrowPadding = viewWidth - rightOffset + arrowOffset - SystemUtils.dipToPixel(this, 6);
			}
		}else{
			arrowPadding = viewWidth/2-SystemUtils.dipToPixel(this, 4);
		}
		// The arrow padding is kept between 4dp and the width minus 20dp, so the arrow stays on
		// the view.
		if(arrowPadding < SystemUtils.dipToPixel(this, 4)){
			arrowPadding = SystemUtils.dipToPixel(this, 4);
		}else if(arrowPadding >= viewWidth-SystemUtils.dipToPixel(this, 20)){
			arrowPadding = viewWidth-SystemUtils.dipToPixel(this, 20);
		}
		viewArrow.setPadding(arrowPadding, 0, 0, 0);
		return viewWidth;
	}
	
	protected void animateShowDetailView(int pivotX){
		if(mLocusDetailView != null){
			View v = mLocusDetailView;
			// Grows from the arrow tip: the X pivot is the arrow's left padding and the Y pivot is
			// the view's bottom.
			ViewHelper.setPivotX(v, pivotX);
			ViewHelper.setPivotY(v, v.getMeasuredHeight());
			ObjectAnimator.ofFloat(v, "scaleX", 0f,1f).setDuration(200).start();
			ObjectAnimator.ofFloat(v, "scaleY", 0f,1f).setDuration(200).start();
		}
	}
	
	protected void setLocusDetailCircle(LatLng center,float acc){
		// The radius is the accuracy value. Zero or negative accuracy draws no circle and leaves
		// mLocusDetailCircle unchanged.
		if(acc > 0f){
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(center).radius(acc).fillColor(Color.argb(76, 115, 194, 255))
						.strokeColor(Color.rgb(32, 138, 220)).strokeWidth(2);
			mLocusDetailCircle = mMap.addCircle(circleOptions);
		}
	}
	
	protected void setSelectLine(LocusLine line,Point clickPoint){
		clearLocusDetailMarker();
		if(line != null){
			// Draws the selected texture over the normal line; clearLocusDetailMarker removes it.
			mLocusLastSelectPolyLine = addSelectLocusLine(line);
			
			View v = SystemUtils.inflate(this, R.layout.locus_line_detail);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
			View viewArrow = v.findViewById(R.id.ivArrow);
			v.findViewById(R.id.ivDetailClose).setOnClickListener(this);
			
			StringBuffer sb = new StringBuffer();
			Locus firstLocus = line.locuses.get(0);
			Locus lastLocus = line.locuses.get(line.locuses.size()-1);
			// Move time runs from leaving the first point to arriving at the last, with both
			// hour:minute times.
			sb.append(getString(R.string.move)).append(" ").append(getStayTime(lastLocus.time - firstLocus.last_time, false,false))
				.append(" ").append("(").append(DateFormatUtils.format(firstLocus.last_time, DateFormatUtils.getHm()))
				.append("~").append(DateFormatUtils.format(lastLocus.time, DateFormatUtils.getHm())).append(")");
			tvTime.setText(sb);
			
			// A map tap also selects and scrolls to the timeline row. From the list there is no
			// tap point, so the anchor is the midpoint of a two-point segment or the middle sample
			// of a longer one.
			if(clickPoint != null){
				int position = 0;
				for(LocusItem item : mLocusAdapter.getAllItem()){
					if(item.isLine() && line.locuses.get(0).getId().equals(item.getId())){
						mLocusAdapter.setSelectItem(item);
						mListViewLocus.setSelection(position);
						break;
					}
					position++;
				}
			}else{
				List<LatLng> points = line.getPoints();
				if(points.size() == 2){
					LatLng l1 = points.get(0);
					LatLng l2 = points.get(1);
					LatLng ll = new LatLng(l1.latitude + (l2.latitude - l1.latitude)/2, l1.longitude + (l2.longitude - l1.longitude)/2);
					clickPoint = mMap.getProjection().toScreenLocation(ll);
				}else{
					int index = points.size()/2;
					LatLng ll = points.get(index);
					clickPoint = mMap.getProjection().toScreenLocation(ll);
				}
			}
			Point p = clickPoint;
			// The anchor is stored as a map position so onCameraChange can move the view after it
			// is placed directly above the anchor.
			mLocusLineClickLocation = mMap.getProjection().fromScreenLocation(p);
			int viewWidth = calculateLocusDetailOffset(v,p);
			mLocusDetailXOffset -= viewWidth / 2;
			mLocusDetailYOffset = -(v.getMeasuredHeight());
			p.x -=  viewWidth / 2;
			p.y += mLocusDetailYOffset;
			
			mViewDetailContent.addView(v,new FrameLayout.LayoutParams(viewWidth, v.getMeasuredHeight()));
			ViewHelper.setTranslationX(v, p.x);
			ViewHelper.setTranslationY(v, p.y);
			mLocusDetailView = v;
			animateShowDetailView(viewArrow.getPaddingLeft());
		}
	}
	
	protected Polyline addSelectLocusLine(LocusLine line){
		// An empty segment, or a failure while drawing, returns null and leaves no highlight.
		if(line.points.size() > 0){
			try {
				PolylineOptions options = new PolylineOptions();
				options.addAll(line.points);
				buildSelectPolylineOptions(options);
				return mMap.addPolyline(options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	protected void clearLocusDetailMarker(){
		// The previously selected point marker gets its normal icon back, then the floating view,
		// highlight and circle are removed, so at most one selection is ever drawn.
		if(mLastSelectMarker != null){
			Object obj = mLastSelectMarker.getObject();
			if(obj != null && obj instanceof Locus){
				Locus l = (Locus) obj;
				mLastSelectMarker.setIcon(BitmapDescriptorFactory.fromView(createMarkerView(l,false)));
			}
			mLastSelectMarker = null;
		}
		mViewDetailContent.removeAllViews();
		mLocusDetailView = null;
		mLocusLineClickLocation = null;
		if(mLocusLastSelectPolyLine != null){
			mLocusLastSelectPolyLine.remove();
			mLocusLastSelectPolyLine = null;
		}
		if(mLocusDetailCircle != null){
			mLocusDetailCircle.remove();
			mLocusDetailCircle = null;
		}
	}
	
	protected void setSelectClient(ClientManage c,boolean bCreate){
		// The adapter selection is set first because createClientMarkerView chooses the selected
		// icon by comparing with it; the previous marker then returns to its normal icon.
		mClientAdapter.setSelectItem(c);
		if(mLastSelectClientMarker != null){
			ClientManage last = (ClientManage) mLastSelectClientMarker.getObject();
			if(last != null){
				mLastSelectClientMarker.setIcon(BitmapDescriptorFactory.fromView(createClientMarkerView(last)));
			}
		}
		mLastSelectClientMarker = mMapIdToClientMarker.get(c.getId());
		// From the list the marker is rebuilt in place; from a marker tap only its icon changes.
		if(bCreate){
			mLastSelectClientMarker.destroy();
			Marker m = mMap.addMarker(new MarkerOptions().position(new LatLng(c.lat,c.lng)).icon(BitmapDescriptorFactory.fromView(createClientMarkerView(c))));
			m.setObject(c);
			mMapIdToClientMarker.put(c.getId(), m);
			mLastSelectClientMarker = m;
		}else{
			mLastSelectClientMarker.setIcon(BitmapDescriptorFactory.fromView(createClientMarkerView(c)));
		}
		
	}
	
	@Override
	public void onCameraChange(CameraPosition arg0) {
		// keep the floating detail view attached to its anchor on the map
		if(mLocusDetailView != null){
			// Anchors in order: the selected point marker, the segment tap position, the live
			// marker. The stored offsets are added to the anchor's screen point.
			if(mLastSelectMarker != null){
				LatLng markerPos = mLastSelectMarker.getPosition();
				Point p = mMap.getProjection().toScreenLocation(markerPos);
				p.x += mLocusDetailXOffset;
				p.y += mLocusDetailYOffset;
				ViewHelper.setTranslationX(mLocusDetailView, p.x);
				ViewHelper.setTranslationY(mLocusDetailView, p.y);
			}else if(mLocusLineClickLocation != null){
				LatLng markerPos = mLocusLineClickLocation;
				Point p = mMap.getProjection().toScreenLocation(markerPos);
				p.x += mLocusDetailXOffset;
				p.y += mLocusDetailYOffset;
				ViewHelper.setTranslationX(mLocusDetailView, p.x);
				ViewHelper.setTranslationY(mLocusDetailView, p.y);
			}else if(mTaLocationMarker != null){
				Point p = mMap.getProjection().toScreenLocation(mTaLocationMarker.getPosition());
				p.x += mLocusDetailXOffset;
				p.y += mLocusDetailYOffset;
				ViewHelper.setTranslationX(mLocusDetailView, p.x);
				ViewHelper.setTranslationY(mLocusDetailView, p.y);
			}
		}
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		// While the client list is open, each finished camera move refetches nearby clients,
		// except right after a client was centered, when the flag is turned back on instead.
		if(mListViewClient.getVisibility() == View.VISIBLE){
			if(mIsGetClient){
				requestGetNearbyClient();
			}else{
				mIsGetClient = true;
			}
		}
		// Selections deferred from the list are applied now that screen positions are final, and
		// each is used once.
		if(mLocusSelectAfterCameraChange != null){
			setSelectLocus(mLocusSelectAfterCameraChange, true);
			mLocusSelectAfterCameraChange = null;
		}
		if(mLocusSelectLineAfterCameraChange != null){
			setSelectLine(mLocusSelectLineAfterCameraChange, null);
			mLocusSelectLineAfterCameraChange = null;
		}
	}
	
	protected View createMarkerView(Locus locus,boolean bSelect){
		// Returns null for a zero-duration point that is neither start nor end, so such points get
		// no marker. Start is checked before end, so one point that is both uses the start icon.
		ImageView iv = null;
		if(bSelect){
			if(locus.getId().equals(mStartLocusId)){
				iv = new ImageView(this);
				iv.setImageResource(R.drawable.track_map2_start_s);
			}else if(locus.getId().equals(mEndLocusId)){
				iv = new ImageView(this);
				iv.setImageResource(R.drawable.track_map2_end_s);
			}else{
				iv = new ImageView(this);
				if(locus.duration != 0){
					iv.setImageResource(R.drawable.track_map2_stay_s);
				}else{
					iv = null;
				}
			}
		}else{
			if(locus.getId().equals(mStartLocusId)){
				iv = new ImageView(this);
				iv.setImageResource(R.drawable.track_map2_start);
			}else if(locus.getId().equals(mEndLocusId)){
				iv = new ImageView(this);
				iv.setImageResource(R.drawable.track_map2_end);
			}else{
				iv = new ImageView(this);
				if(locus.duration != 0){
					iv.setImageResource(R.drawable.track_map2_stay);
				}else{
					iv = null;
				}
			}
		}
		return iv;
	}
	
	protected View createClientMarkerView(ClientManage c){
		ImageView iv = new ImageView(this);
		// The selected client icon is chosen by comparing with the adapter's current selection.
		iv.setImageResource(c.equals(mClientAdapter.getSelectItem()) ? R.drawable.track_map_client_p : R.drawable.track_map_client);
		return iv;
	}
	protected View createSelectClientMarkerView(ClientManage c){
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.track_map_client_p);
		return iv;
	}
	protected View createNormalClientMarkerView(ClientManage c){
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.track_map_client);
		return iv;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		// The title button alternates between list and map mode.
		if(mIsMapMode){
			switchLocusListMode();
		}else{
			switchLocusMapMode();
		}
	}
	protected void switchLocusListMode(){
		// The list adapter is attached only on the first switch, then scrolls to the selected row.
		// Full screen is left because the list needs the title and column space.
		mIsMapMode = false;
		if(mViewLocateInfo.getVisibility() == View.VISIBLE){
			if(mIsShowBlank)
				mViewBlank.setVisibility(View.VISIBLE);
		}
		mViewTitleRight.setImageResource(R.drawable.nav_btn_map);
		mViewList.setVisibility(View.VISIBLE);
		if(mListViewLocus.getAdapter() == null){
			mListViewLocus.setAdapter(mLocusAdapter);
			if(mLocusAdapter.getSelectItem() != null)
				mListViewLocus.setSelection(mLocusAdapter.indexOf(mLocusAdapter.getSelectItem()));
		}
		mViewTimelyLocateInfo.setVisibility(View.GONE);//列表不先要显示类别
		if(mIsFullScreen){
			mBtnMapTitle.setVisibility(View.GONE);
			showModeAnimation(false);
			if(isSearchMod){
				mViewWrap.setPadding(0, 
						getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height),
						0,
						getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
			}else{
				setViewWrapPadding(false);
			}
		}
		setViewListMargin(mIsShowMargin);
	}
	
	protected void switchLocusMapMode(){
		// In full screen the floating list button returns with the completeness icon. The
		// live-locate bar shows again only if mIsShowType is set.
		mIsMapMode = true;
		if(mIsFullScreen){
			setViewWrapPadding(true);
			showModeAnimation(true);
			
			mBtnMapTitle.setVisibility(View.VISIBLE);
			setMapTitleMargin();
			if(mLocusComplete){
				mBtnMapTitle.setImageResource(R.drawable.nav_btn_list_full);
			}else{
				mBtnMapTitle.setImageResource(R.drawable.nav_btn_list_full_mark);
			}
		}
		if(mLocusComplete){
			mViewTitleRight.setImageResource(R.drawable.nav_btn_list);
		}else{
			mViewTitleRight.setImageResource(R.drawable.nav_btn_list_mark);
		}
		if(mIsShowType){
			mViewTimelyLocateInfo.setVisibility(View.VISIBLE);
		}
		mViewList.setVisibility(View.GONE);
		mViewBlank.setVisibility(View.GONE);
	}
	protected boolean isMapViewShowing(){
		return mIsMapViewShowing;
	}
	
	/**
	 * Types 1, 2, 3 and 5 have their own strings; any other value uses the type-4 string.
	 */
	public String getLocationType(int location_type){
		String string;
		switch(location_type){
		case 1:
			string = getString(R.string.locus_location_type_1);
			break;
		case 2:
			string = getString(R.string.locus_location_type_2);
			break;
		case 3:
			string = getString(R.string.locus_location_type_3);
			break;
		case 5:
			string = getString(R.string.sham_location);
			break;
		default:
			string = getString(R.string.locus_location_type_4);
			break;
		}
		return string;
	}
	
	public String getBizType(int biz_type){
		String[] bizTypes = getResources().getStringArray(R.array.biz_type);
		// Indexes the biz_type string array, returning null outside its bounds.
		if(biz_type >= 0 && biz_type < bizTypes.length){
			return bizTypes[biz_type];
		}
		return null;
	}
	
	public String getCollectionType(int collection_type,int biz_type){
		String string;
		switch(collection_type){
		// 1 is timed upload, 2 is the biz type name, 3 is the multiple label, and anything else
		// gives null.
		case 1:
			string = getString(R.string.locus_timing_upload);
			break;
		case 2:
			string = getBizType(biz_type);
			break;
		case 3:
			string = getString(R.string.locus_multiple);
			break;
		default:
			string = null;
			break;
		}
		return string;
	}
	
	public String getStayTime(Locus locus,boolean bNewLine,boolean bFenZhong){
		return getStayTime(locus.duration, bNewLine, bFenZhong);
	}
	
	// duration is in seconds; anything under a minute is shown as one minute
	private String getStayTime(long duration,boolean bNewLine,boolean bFenZhong){
		// Example: 3720 seconds is 62 minutes, which becomes 1 hour and 2 minutes, with a line
		// break between them when bNewLine is set; 3600 shows just 1 hour; 30 seconds shows 1
		// minute. bFenZhong picks the long minute word.
		long minute = duration / 60;
		String s;
		if(minute >= 60){
			long hour = minute / 60;
			minute = minute % 60;
			if(minute > 0){
				s = new StringBuilder(String.valueOf(hour)).append(getString(R.string.hour))
						.append(bNewLine ? "\n" : "").append(minute)
						.append(getString(bFenZhong ? R.string.fenzhong : R.string.fen)).toString();
			}else{
				s = new StringBuilder(String.valueOf(hour)).append(getString(R.string.hour)).toString();
			}
		}else{
			if(minute == 0){
				minute = 1;
			}
			s = new StringBuilder(String.valueOf(minute))
					.append(getString(bFenZhong ? R.string.fenzhong : R.string.fen)).toString();
		}
		return s;
	}
	
	protected void setLocationDesc(TextView tv,Locus l){
		tv.setText(getLocationDesc(l.location, l.acc));
	}
	
	protected SpannableStringBuilder getLocationDesc(String location,float acc){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// An empty place shows the unknown string. A non-zero accuracy appends its range in gray,
		// with the value cut to an int.
		if(TextUtils.isEmpty(location)){
			ssb.append(getString(R.string.unknow));
		}else{
			ssb.append(XLocationManager.handleLocationDesc(location));
		}
		if(acc != 0){
			int start = ssb.length();
			ssb.append(getString(R.string.locus_range, String.valueOf((int) acc)));
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(com.garbenor.library.R.color.gray)), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}
	
	/**
	 * Timeout for a live-locate request, posted on mTextViewTaLocation. Only one may be pending,
	 * so each new instance cancels the one before it.
	 */
	protected class TimelyLocater implements Runnable{
		String mUserName;
		boolean mHasStartLocate;
		String mUserId;
		public TimelyLocater(String userId,String name) {
			mUserId = userId;
			mUserName = name;
			mTextViewTaLocation.removeCallbacks(mLastTimelyLocater);
			mTextViewTaLocation.postDelayed(this, 30000);
		}
		
		public void setHasStartLocate(){
			// Once the person starts locating, the timeout restarts at 40 seconds and its dialog
			// changes to the timeout message.
			mHasStartLocate = true;
			mTextViewTaLocation.removeCallbacks(this);
			mTextViewTaLocation.postDelayed(this, 40000);
		}

		public void clear(){
			mTextViewTaLocation.removeCallbacks(this);
		}

		@Override
		public void run() {
			// Does nothing if another person is now shown. Otherwise it resets the button and
			// picks a dialog depending on whether locating ever started.
			if(mCurrentUserId.equals(mUserId)){
				setTaLocationTextViewNormalStatus();
				if(mHasStartLocate){
					showYesNoDialog(getString(R.string.ok), null, getString(R.string.locus_can_not_get_ta_location,mCurrentUserName), 0, getString(R.string.locus_get_ta_location_timeout), null);
				}else{
					showYesNoDialog(getString(R.string.ok), null, getString(R.string.locus_can_not_get_ta_location_by_ta_not_exist,mCurrentUserName), 0, getString(R.string.locus_get_ta_location_fail), null);
				}
			}
		}
		
	}
	
	/**
	 * Nearby clients. With no items it still reports one row, view type 0, which shows the empty
	 * layout. The list height is 110dp for two or more rows and 55dp otherwise, set on every
	 * notifyDataSetChanged.
	 */
	public static class ClientAdapter extends SetBaseAdapter<ClientManage> implements View.OnClickListener{

		private ListView mListView;
		private Activity mActivity;
		public ClientAdapter(Activity activity,ListView lv) {
			mActivity = activity;
			mListView = lv;
			ViewGroup.LayoutParams lp = mListView.getLayoutParams();
			lp.height = 0;
			mListView.setLayoutParams(lp);
		}
		
		@Override
		public int getCount() {
			return super.getCount() == 0 ? 1 : super.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return mListObject.size() == 0 ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			int count = getCount();
			ViewGroup.LayoutParams lp = mListView.getLayoutParams();
			if(count >= 2){
				lp.height = SystemUtils.dipToPixel(mActivity, 110);
			}else{
				lp.height = SystemUtils.dipToPixel(mActivity, 55);
			}
			mListView.setLayoutParams(lp);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClientViewHolder holder;
			if(getItemViewType(position) == 0){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_adapter_client_empty);
				}
			}else{
				if(convertView == null){
					 convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_adapter_client);
					 holder = new ClientViewHolder();
					 FinalActivity.initInjectedView(holder, convertView);
					 holder.mViewInfo.setOnClickListener(this);
					 convertView.setTag(holder);
				}else{
					holder = (ClientViewHolder) convertView.getTag();
				}
				ClientManage c = (ClientManage) getItem(position);
				// The client is stored on the info button so onClick can open its detail.
				holder.mViewInfo.setTag(c);
				if(isSelected(c)){
					holder.mViewSelect.setVisibility(View.VISIBLE);
					SystemUtils.setTextColorResId(holder.mTextViewName, R.color.blue);
				}else{
					holder.mViewSelect.setVisibility(View.INVISIBLE);
					SystemUtils.setTextColorResId(holder.mTextViewName, com.garbenor.library.R.color.normal_black);
				}
				holder.mTextViewName.setText(c.company);
				holder.mTextViewLocation.setText(c.location);
			}
			return convertView;
		}
		@Override
		public void onClick(View v) {
			ClientManage c = (ClientManage) v.getTag();
			// Opens the client detail screen with the client's id and company name.
			SystemUtils.launchIDAndNameActivity(mActivity, ClientManageDetailTabActivity.class, c.getId(),c.company);
		}
	}
	
	/**
	 * Views of one client row, injected from the row layout.
	 */
	private static class ClientViewHolder{
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id=R.id.tvLocation)
		TextView mTextViewLocation;
		@ViewInject(id=R.id.ivInfo)
		View mViewInfo;
		@ViewInject(id=R.id.ivSelect)
		View mViewSelect;
	}
	
	/**
	 * Organisation search. The offset comes from the pagination parameter, or 0 for a fresh
	 * search. Pagination data is returned only when the reply has a hasmore field.
	 */
	private static class SearchOrgRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = event.findParam(RequestParams.class);
			XHttpPagination pag = event.findParam(XHttpPagination.class);
			if(pag != null){
				params.add("offset", pag.getOffset());
			}else{
				params.add("offset", "0");
			}
			JSONObject obj = doPost(event, "/message/searchpeople", params);
			event.addReturnParam(JsonParseUtils.parseArrays(obj, "list", Subordinate.class));
			if(obj.has("hasmore")){
				event.addReturnParam(new HttpPageParam(obj));
			}
			event.setSuccess(true);
		}
		
	}	
	/**
	 * Subordinate search, with the same paging rules as SearchOrgRunner.
	 */
	private static class SearchRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = event.findParam(RequestParams.class);
			XHttpPagination pag = event.findParam(XHttpPagination.class);
			if(pag != null){
				params.add("offset", pag.getOffset());
			}else{
				params.add("offset", "0");
			}
			JSONObject obj = doPost(event, "/index/searchsubordinate", params);
			event.addReturnParam(JsonParseUtils.parseArrays(obj, "list", Subordinate.class));
			if(obj.has("hasmore")){
				event.addReturnParam(new HttpPageParam(obj));
			}
			event.setSuccess(true);
		}
		
	}
	/**
	 * Fetches one person's day and prepares everything the UI thread needs, so onEventRunEnd only
	 * draws. The order of addReturnParam calls is the index contract read there.
	 */
	private static class GetLocusRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			String day = event.getParamAtIndex(1).toString();
			
			RequestParams params = new RequestParams();
			params.add("uid", id);
			params.add("day", day);
			params.add("show_error", "1");
			
			JSONObject jo = doPost(event, "/locus/track", params);
			List<Locus> locuses = JsonParseUtils.parseArrays(jo, "list", Locus.class);
			LocusAttach la = new LocusAttach(jo);
			event.addReturnParam(locuses);
			event.addReturnParam(jo.getString("total"));
			event.addReturnParam(la);

			event.setSuccess(true);
			
			List<LocusItem> locusItems = new ArrayList<LocusItem>();
			HashMap<String, LocusLine> locusLines = new HashMap<String, LocusLine>();
			List<List<LatLng>> drawPoints = new ArrayList<List<LatLng>>();// 绘制线的样本点
			
			String startLocusId = null;
			String endLocusId = null;
			boolean bComplete = true;
			if(locuses.size() > 0){
				List<List<Locus>> lines = new ArrayList<List<Locus>>();
				List<Locus> line = new ArrayList<Locus>();
				int index;
				index = 0;
				// Splits the points into runs. An abnormal point closes the current run and
				// everything gathered so far into one smoothed polyline, then adds a segment row,
				// a turn row and the point itself. A normal point with a stay ends a segment and
				// starts the next one at itself, so neighbouring segments share that point.
				for(Locus locus : locuses){
					if(!isNormalLocus(locus)){
						if(line.size() > 1){
							lines.add(line);
						}
						List<LatLng> fixPoints = addLocusLine(lines,locusLines);
						if(fixPoints != null){
							drawPoints.add(fixPoints);
						}
						lines = new ArrayList<List<Locus>>();
						if(line.size() > 1){
							locusItems.add(new LocusLineItem(line));
							locusItems.add(new LocusTurnItem(line.get(line.size()-1)));
						}
						locusItems.add(locus);
						line = new ArrayList<Locus>();
						bComplete = false;
					}else{
						line.add(locus);
						// The first normal point is the start, whatever its duration.
						if(startLocusId == null){
							startLocusId = locus.getId();
							locusItems.add(locus);
						}else if(locus.duration!=0){
							if(line.size()>0)
								lines.add(line);
							if(line.size()>1){
								if(locusItems.size() > 0){
									LocusItem lastItem = locusItems.get(locusItems.size()-1);
									if(lastItem instanceof Locus){
										if(!isNormalLocus((Locus) lastItem)){
											// A segment that follows an abnormal row first gets a
											// turn row for its first point.
											locusItems.add(new LocusTurnItem(line.get(0)));
										}
									}
								}
								locusItems.add(new LocusLineItem(line));
							}
							locusItems.add(locus);
							line = new ArrayList<Locus>();
							line.add(locus);
						}else{
							// A lone zero-duration normal point between an abnormal point and an
							// abnormal point or the end of the list gets a turn row so it still
							// appears in the timeline.
							if(index > 0){
								if(!isNormalLocus(locuses.get(index-1))){
									Locus locus1;
									if(locuses.size() > index+1){
										locus1 = locuses.get(index+1);
									}else{
										locus1 = null;
									}
									if(locus1 == null || !isNormalLocus(locus1)){
										locusItems.add(new LocusTurnItem(locus));
									}
								}
							}
						}
						if(la.today_is_end){
							endLocusId = locus.getId();
						}
					}
					index++;
				}
				// The last open run is flushed after the loop in the same way.
				if(line.size() > 1){
					lines.add(line);
				}
				List<LatLng> fixPoints = addLocusLine(lines,locusLines);
				if(fixPoints != null){
					drawPoints.add(fixPoints);
				}
				if(line.size() > 1)
					locusItems.add(new LocusLineItem(line));
			}
			event.addReturnParam(locusLines);
			event.addReturnParam(locusItems);
			event.addReturnParam(startLocusId);
			event.addReturnParam(endLocusId);
			event.addReturnParam(bComplete);
			event.addReturnParam(drawPoints);
		}
		
		protected List<LatLng> addLocusLine(List<List<Locus>> lines,HashMap<String, LocusLine> locusLines){
			// Joins the segments into one list, dropping each segment's last point because the
			// next segment starts with it, then adds back the final one. Example: segments A,B,C
			// and C,D,E give A,B,C,D,E.
			List<LatLng> points = new ArrayList<LatLng>();
			LatLng remove = null;
			for(List<Locus> locuses : lines){
				for(Locus l : locuses){
					points.add(l.point);
				}
				remove = points.remove(points.size()-1);
			}
			if(remove != null){
				points.add(remove);
			}
			List<LatLng> list = null;
			// Fewer than two points returns null, which the caller skips. A single segment keeps
			// the whole smoothed list.
			if(points.size() > 1){
				list = PointSmoother.smooth(points);
				int offset = 0;
				int index;
				int size = list.size();
				if(lines.size() == 1){
					List<Locus> locuses = lines.get(0);
					locusLines.put(locuses.get(0).getId(), new LocusLine(locuses,list));
				}else{
					for(List<Locus> locuses : lines){
						Locus lastLocus = locuses.get(locuses.size()-1);
						for(index = offset;index<size;index++){
							LatLng ll = list.get(index);
							// Each segment's smoothed slice ends where its last point appears
							// again with exactly the same coordinates. A segment whose end is not
							// found gets no entry.
							if(lastLocus.point.latitude == ll.latitude && lastLocus.point.longitude == ll.longitude){
								LocusLine locusLine = new LocusLine(locuses,list.subList(offset, index + 1));
								locusLines.put(locuses.get(0).getId(), locusLine);
								// The next search starts at the shared point, so neighbouring
								// slices overlap by one coordinate.
								offset = index;
								break;
							}
						}
					}
				}
			}
			return list;
		}
		
	}
	
	private static class GetTaLocationRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			RequestParams params = new RequestParams();
			params.add("id", id);
			JSONObject jo = doPost(event, "/locus/getpoint", params);
			event.addReturnParam(new UserLocation(jo));
			event.setSuccess(true);
		}
	}
	/**
	 * A person's position as returned by the location request.
	 */
	protected static class UserLocation{
		String location;
		int status;
		double lat,lng;
		public UserLocation(JSONObject jo){
			JsonParseUtils.parse(jo, this);
		}
	}
	
	/**
	 * Views of one timeline row, injected from the list-mode row layout.
	 */
	private static class ViewHolder{
		@ViewInject(id=R.id.tvTimeEnd)
		TextView mTextViewEndTime;
		@ViewInject(id=R.id.tvInfo)
		TextView mTextViewInfo;
		@ViewInject(id=R.id.tvTimeMiddle)
		TextView mTextViewMiddleTime;
		@ViewInject(id=R.id.tvTimeStart)
		TextView mTextViewStartTime;
		@ViewInject(id=R.id.tvStayTime)
		TextView mTextViewStayTime;
		@ViewInject(id=R.id.viewLineDash)
		DashLineView mViewLineDash;
		@ViewInject(id=R.id.viewLineGreen)
		View mViewLineGreen;
		@ViewInject(id=R.id.viewLineSepatate)
		View mViewLineSepatate;
		@ViewInject(id=R.id.viewLineSepatateTop)
		View mViewLineSepateteTop;
		@ViewInject(id=R.id.viewSelect)
		View mViewSelect;
		@ViewInject(id=R.id.viewSelectBottom)
		View mViewSelectBottom;
		@ViewInject(id=R.id.viewSelectTop)
		View mViewSelectTop;
		@ViewInject(id=R.id.viewStay)
		View mViewStay;
	}
	
}
