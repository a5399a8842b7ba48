/*
 * Shows an organisation tree as a row of sliding list columns and lets the user pick people or
 * departments from it. Tapping a department pushes the subclass's load event with that
 * department's id. The reply comes back through onExecuteEventRunEnd and handleDeptChilds, which
 * either fill the root column or open or refresh the column to the right of the one holding that
 * department. Each column is a LevelInfo in mLevelInfos, ordered left to right. The chosen items
 * live in mMapChooseIds, which the row check icons, the horizontal choose bar, the OK button
 * counter and the title-right choose-all text all read. mIsAnimating blocks drilling down and
 * going back while a column slides. The finished selection is returned as comma-joined ids and
 * names inside a FindActivity.FindResult.
 */
package com.garbenor.waiqing.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.anim.HorizontalAnimationAdapter;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.common.SimpleFrameLayoutContentStatusViewProvider;
import com.garbenor.common.XPullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.FastSearchPlugin;
import com.garbenor.waiqing.ui.FinishActivityPositiveButtonDialogClickListener;
import com.garbenor.waiqing.ui.SearchPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseUserMultiLevelActivity extends XBaseActivity implements AdapterView.OnItemClickListener,
																					it.sephiroth.android.library.widget.AdapterView.OnItemClickListener,
																					View.OnClickListener,
																					AbsListView.OnScrollListener,
																					SearchPlugin.SearchInterface{

	protected TextView	mBtnOK;
	protected ViewGroup	mViewContent;
	
	/**
	 * Created by addLevel for the root column. pushExcuteCodeEvent and handleDeptChilds use it
	 * whenever the id is root, so the root column must exist before the first load.
	 */
	protected FirstLevelPullToRefreshPlugin	mFirstLevelPullToRefreshPlugin;
	
	/**
	 * Index 0 is the root column and the last entry is the right-most, visible column. Back
	 * navigation and removeLastLevel pop from the end.
	 */
	protected List<LevelInfo>			mLevelInfos = new ArrayList<LevelInfo>();
	
	/**
	 * Left is the strip a parent column keeps visible once a child column slides over it. Right is
	 * the screen width minus that strip, which is also the width of every non-root column.
	 */
	private int							mLeftWidth;
	private int							mRightWidth;
	/**
	 * True from animator.start() until the slide ends or is cancelled. While it is set, department
	 * taps are ignored and back presses are swallowed.
	 */
	protected boolean					mIsAnimating;
	
	/**
	 * Holds the id of the department tapped last. handleDeptChilds applies a non-root reply only
	 * when its id matches this value, so a reply for an earlier tap is dropped. Going back resets
	 * it to null.
	 */
	private String						mClickDepartId;
	
	public static final String	Extra_DepartSelect = "departselect";
	
	protected SearchPlugin	mSearchPlugin;
	
	/**
	 * Each chosen item is stored as both key and value. Membership therefore follows BaseUser's
	 * equals and hashCode, and values() gives what is reported back.
	 */
	private HashMap<BaseUser, BaseUser>		mMapChooseIds = new HashMap<BaseUser, BaseUser>();
	protected ChooseItemAdapter				mChooseAdapter;
	
	protected HListView		mHListView;
	
	protected EditText		mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mViewContent = (ViewGroup) findViewById(R.id.viewContent);
		// With the default 80dp strip on a 2x-density screen that is 720px wide, left is 160px and
		// right is 720 - 160 = 560px.
		mLeftWidth = initLeftWidth();
		mRightWidth = XApplication.getScreenWidth() - mLeftWidth;
		if(mViewContent != null){
			getBaseScreen().setContentStatusViewProvider(new SimpleFrameLayoutContentStatusViewProvider((FrameLayout)mViewContent));
		}
		
		// The empty root column has to be built before the first load. The root branch of
		// pushExcuteCodeEvent calls into mFirstLevelPullToRefreshPlugin, and addLevel is what
		// creates that plugin.
		addLevel(null, new ArrayList<BaseUser>());
		
		pushExcuteCodeEvent(null);
		
		if(isMultiSelect()){
			mHListView = (HListView) findViewById(R.id.lvChoose);
			mBtnOK = (TextView)findViewById(R.id.btnOK);
			mHListView.setCacheColorHint(0);
			mHListView.setSelector(new ColorDrawable(0));
			mHListView.setOnItemClickListener(this);
			// The same ChooseItemAdapter becomes both mChooseAdapter and the adapter wrapped by
			// the animation adapter, so addItem and removeItem calls on mChooseAdapter show up in
			// the horizontal bar.
			HorizontalAnimationAdapter animationAdapter = new HorizontalAnimationAdapter(mChooseAdapter = new ChooseItemAdapter());
			mChooseAdapter.setAnimatableAdapter(animationAdapter);
			animationAdapter.setAbsListView(new ListView(this));
			mHListView.setAdapter(animationAdapter);
			
			mBtnOK.setOnClickListener(this);
			View view = findViewById(R.id.btnBack);
			// In image mode the horizontal avatar bar shows the choice and the title back button
			// is used. Otherwise the bar is hidden, the in-bar back button is wired to onClick,
			// and the choose area gets a plain tab background.
			if(isChooseBarImageMode()){
				if(view != null){
					view.setVisibility(View.GONE);
				}
			}else{
				mHListView.setVisibility(View.GONE);
				if(view != null){
					view.setOnClickListener(this);
				}
				view = findViewById(R.id.viewChoose);
				if(view != null){
					view.setBackgroundResource(R.drawable.tab_bg_110h);
				}
			}
		}else{
			WUtils.hideView(this, R.id.viewChoose);
			WUtils.hideView(this, R.id.btnOK);
			
			View tabBtnView = findViewById(R.id.hlv);
			if (tabBtnView != null) {
				tabBtnView.setVisibility(View.VISIBLE);
				WUtils.initBottomTabUI(this);
			}
		}
		
		if(getSearchEventCode() != 0){
			mEditText = (EditText) findViewById(R.id.etSearch);
			if(mEditText != null){
				mSearchPlugin = new SearchPlugin(this).setOnItemClickListener(this);
				registerPlugin(mSearchPlugin);
			}
		}else{
			WUtils.hideView(this, R.id.viewSearchBar);
			WUtils.hideView(this, R.id.viewSearch);
		}
		
		// The title-right text button toggles between choose-all and cancel-all. onClick tells the
		// two states apart by comparing its current text with the choose_all string.
		if(isDeptSelect()){
			View tv = addTextButtonInTitleRight(R.string.choose_all);
			tv.setOnClickListener(this);
		}
		
		if(mEditText != null){
			registerPlugin(new FastSearchPlugin(this, mEditText));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Image loading may have been paused by onScrollStateChanged during a scroll. Resuming it
		// here keeps the loader from staying paused after the screen closes.
		XApplication.resumeImageLoader();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(mBtnOK != null){
			// Captured after onCreate has finished the layout. hideNoResultView brings the OK
			// button back only if it started out visible.
			mBtnOKVisible = mBtnOK.getVisibility() == View.VISIBLE;
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = getIntent().getStringExtra("id");
		if(isMultiSelect() && isChooseBarImageMode()){
			attribute.mAddBackButton = true;
		}
		attribute.mActivityLayoutId = R.layout.activity_multilevel;
	}
	
	@Override
	public View addTextButtonInTitleRight(int resId) {
		// Returns null without adding anything when the title already has a right-hand view.
		return getBaseScreen().getViewTitleRight() == null ?
				super.addTextButtonInTitleRight(resId) :
				null;
	}
	
	/**
	 * Subclasses return true to enable checkboxes, the choose bar and the OK button. The default
	 * is single selection.
	 */
	protected boolean isMultiSelect(){
		return false;
	}
	
	public boolean isChooseBarImageMode(){
		return true;
	}
	
	/**
	 * In department-select mode a department can itself be chosen, and choosing it counts as
	 * choosing everything beneath it (see isChooseItem).
	 */
	public boolean isDeptSelect(){
		return getIntent().getBooleanExtra(Extra_DepartSelect, false);
	}
	
	/**
	 * A return of 0 disables search: the search bar views are hidden and no SearchPlugin or
	 * FastSearchPlugin is registered.
	 */
	public int getSearchEventCode(){
		return 0;
	}
	
	protected int initLeftWidth(){
		return SystemUtils.dipToPixel(this, 80);
	}
	
	/**
	 * The event used to load a department's children. The department id is passed as parameter 0,
	 * with null or empty meaning the root. A value of 0 or less disables loading.
	 */
	protected abstract int getExcuteEventCode();
	
	public abstract Class<?> getItemClass();
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The ListView's tag holds its BaseUserAdapter, which addLevel sets through lv.setTag.
		// That is how onItemClicked knows which column the tap came from.
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof BaseUser){
			BaseUser sub = (BaseUser) item;
			onItemClicked((BaseUserActivity.BaseUserAdapter) parent.getTag(), sub);
		}
	}
	
	/**
	 * A department opens its children unless it was tapped in the search results adapter or a
	 * slide is still running. A person either toggles in multi-select, or replaces the whole
	 * choice in single-select and then calls the onHandleSingleSelect hook.
	 */
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter,BaseUser user){
		if(user.isDept()){
			if(mSearchPlugin == null || adapter != mSearchPlugin.getSearchAdapter()){
				if(!mIsAnimating){
					mClickDepartId = user.getId();
					pushExcuteCodeEvent(user.getId());
				}
			}
		}else{
			if(isMultiSelect()){
				toggleChooseItem(user);
			}else{
				mMapChooseIds.clear();
				putChooseItem(user);
				onHandleSingleSelect();
			}
		}
	}
	
	protected void onHandleSingleSelect(){}
	
	protected int getLeftWidth(){
		return mLeftWidth;
	}
	
	protected int getRightWidth(){
		return mRightWidth;
	}
	
	/**
	 * The event carries the id at parameter 0 and the HashMap from buildHttpValues, which
	 * SimpleMultiLevelHttpRunner reads. For the root, this event becomes the plugin's only refresh
	 * event and any running load-more is cancelled first, so pull-to-refresh repeats exactly this
	 * request.
	 */
	protected final void pushExcuteCodeEvent(String id){
		int eventCode = getExcuteEventCode();
		if(eventCode > 0){
			Event e = pushEvent(eventCode, id,buildHttpValues());
			if(isRootLevel(id)){
				mFirstLevelPullToRefreshPlugin.cancelLoadMore();
				mFirstLevelPullToRefreshPlugin.clearRefreshEvents();
				mFirstLevelPullToRefreshPlugin.addRefreshEvent(e);
			}
		}
	}
	
	@Override
	public HashMap<String, String> buildSearchValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		return values;
	}
	
	public HashMap<String,String> buildHttpValues(){
		HashMap<String, String> values = new HashMap<String, String>();
		return values;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == getExcuteEventCode()){
			onExecuteEventRunEnd(event);
		}
	}
	
	protected void onExecuteEventRunEnd(Event event){
		// The id is read back from the same parameter slot that pushExcuteCodeEvent filled. A
		// HttpPageParam is present only on requests started by the plugin's onStartLoadMore, so
		// its presence marks an appended page. Failed events are ignored.
		String id = (String) event.getParamAtIndex(0);
		if(event.isSuccess()){
			List<BaseUser> users = event.findReturnParam(List.class);
			boolean bLoadMore = event.findParam(HttpPageParam.class) != null;
			handleDeptChilds(bLoadMore,id,users);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends BaseUser> void handleDeptChilds(boolean bLoadMore,String departId,Collection<T> users){
		// Root reply: a load-more page is appended, and any other reply replaces the root
		// contents. An empty first page shows the no-result view. An empty load-more page leaves
		// the screen as it is.
		if(isRootLevel(departId)){
			LevelInfo li = WUtils.getFirstItem(mLevelInfos);
			mFirstLevelPullToRefreshPlugin.onFirstLoadSuccess();
			if(users.size() > 0){
				if(li == null){
					addLevel(departId, users);
				}else{
					if(bLoadMore){
						li.mAdapter.addAll(users);
					}else{
						updateAdapter(departId, li.mAdapter, users);
					}
				}
				hideNoResultView();
			}else if(!bLoadMore){
				showNoResultView();
			}
		}else{
			// Non-root reply: the column whose department map contains departId is found, and each
			// returned child gets that department object as mParent. isChild, isChooseItem and
			// chooseLastLevelAll depend on that link. pos counts how many columns were skipped.
			if(departId.equals(mClickDepartId)){
				int pos = 0;
				LevelInfo li = null;
				for(LevelInfo temp:mLevelInfos){
					BaseUser parent = temp.mAdapter.mMapIdToDepts.get(departId);
					if(parent != null){
						for(T bu:users){
							bu.mParent = parent;
						}
						li = temp;
						break;
					}
					pos++;
				}
				if(li != null){
					// If a column already sits right of the parent's column it is refilled in
					// place, for example when a sibling department is tapped in the same column.
					// Otherwise a new column slides in. The tapped department is then highlighted
					// in its own column.
					LevelInfo next = getLevel(pos + 1);
					if(next == null){
						addLevel(departId, users);
					}else{
						updateAdapter(departId, next.mAdapter, users);
					}
					BaseUser bu = li.mAdapter.findDepart(departId);
					li.mAdapter.setSelectItem(bu);
					onDepartSelected(bu);
				}
			}
		}
	}
	
	protected void onDepartSelected(BaseUser bu){}
	
	@Override
	public void onBackPressed() {
		if(!handleBackPressed()){
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns true when the press was consumed: by closing search, by being swallowed during a
	 * slide, or by popping a column. It returns false only when one column is left, so the
	 * activity handles the press itself.
	 */
	public boolean handleBackPressed(){
		boolean handled = true;
		if(!searchBack() && !mIsAnimating){
			if(mLevelInfos.size() > 1){
				final LevelInfo liRight = getLastLevel();
				final LevelInfo liLeft = getLevel(mLevelInfos.size() - 2);
				final boolean isFirstLevel = mLevelInfos.size() == 2;
				// The right column slides out from 0 to rightWidth, and the column left of it
				// grows back. Its rightMargin goes from rightWidth down to 0.
				final int rightWidth = XApplication.getScreenWidth() - mLeftWidth;
				ValueAnimator animator = ValueAnimator.ofInt(0,rightWidth).setDuration(200);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int value = (Integer)animation.getAnimatedValue();
						try{
							ViewHelper.setTranslationX(liRight.mWrapView, value);
						}catch(Exception e){}
						if(isFirstLevel){
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) liLeft.mWrapView.getLayoutParams();
							lp.rightMargin = getRightWidth() - value;
							liLeft.mWrapView.setLayoutParams(lp);
						}else{
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) liLeft.mWrapView.getLayoutParams();
							// For a deeper column the width also shrinks from rightWidth back
							// toward leftWidth. For example, with left 160 and right 560 at value
							// 280, the width is 560 + (160 - 560) * (560 - 280) / 560 = 360, using
							// integer arithmetic. The root column is full width, so only its
							// margin changes.
							lp.width = rightWidth + (getLeftWidth() - rightWidth) * (rightWidth - value) / rightWidth;
							lp.rightMargin = getRightWidth() - value;
							liLeft.mWrapView.setLayoutParams(lp);
						}
					}
				});
				animator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					// End and cancel both clear the flag and pop the column, so a cancelled slide
					// still leaves the list and the views consistent.
					@Override
					public void onAnimationEnd(Animator animation) {
						mIsAnimating = false;
						onBackAnimationEnd(liRight);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						mIsAnimating = false;
						onBackAnimationEnd(liRight);
					}
				});
				animator.start();
				mIsAnimating = true;
				mClickDepartId = null;
			}else{
				handled = false;
			}
		}
		return handled;
	}
	
	private boolean mBtnOKVisible;
	
	protected boolean searchBack(){
		boolean result = false;
		if(mSearchPlugin != null && mSearchPlugin.isSearchShowing()){
			mSearchPlugin.searchBack();
			result = true;
		}
		return result;
	}
	
	public void showSureCancelFillDialog() {
		showYesNoDialog(R.string.yes, R.string.no, R.string.dialog_cancel_fill_msg,
				new FinishActivityPositiveButtonDialogClickListener(this));
	}
	
	/**
	 * The LevelInfo is removed at once, so getLastLevel already returns the revealed column.
	 * Removing the view is posted, which defers it until after the current animation callback
	 * returns.
	 */
	protected void onBackAnimationEnd(final LevelInfo last){
		mLevelInfos.remove(mLevelInfos.size() - 1);
		mViewContent.post(new Runnable() {
			
			@Override
			public void run() {
				mViewContent.removeView(last.mWrapView);
			}
		});
		LevelInfo li = getLastLevel();
		if(li.mViewShadow != null){
			li.mViewShadow.setVisibility(View.GONE);
		}
		li.mAdapter.setSelectItem(null);
		onLevelCountChanged();
	}
	
	/**
	 * Only the right-most column shows people. The column just left of it is switched to
	 * departments only, and its department rows lose their check icon (see onUpdateView).
	 */
	protected void onLevelCountChanged(){
		int size = mLevelInfos.size();
		if(size > 0){
			LevelInfo li = getLastLevel();
			li.mAdapter.setShowUser(true);
			if(size > 1){
				LevelInfo liLeft = getLevel(size - 2);
				liLeft.mAdapter.setShowUser(false);
			}
		}
		updateTitleRightView();
	}
	
	protected boolean isChooseItem(BaseUser user){
		// In department-select mode an item counts as chosen if it or any ancestor along mParent
		// is in the map. For example, choosing department D makes every child of D report as
		// chosen without being stored. In other modes only direct membership counts.
		return isDeptSelect() ? 
				mMapChooseIds.containsKey(user) ? true : user.mParent == null ? false : isChooseItem(user.mParent) :
				mMapChooseIds.containsKey(user);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnOK){
			onOKBtnClick(v);
		}else if(v.getId() == R.id.viewForClick){
			// The tag is the BaseUser that onUpdateView stored on the row's click area.
			BaseUser user = (BaseUser)v.getTag();
			if(user.isDept()){
				if(isDeptSelect()){
					toggleChooseItem(user);
				}else{
					if(!mIsAnimating){
						mClickDepartId = user.getId();
						pushExcuteCodeEvent(user.getId());
					}
				}
			}else{
				if(isMultiSelect()){
					toggleChooseItem(user);
				}else{
					onHandleSingleSelect();
				}
			}
		}else if(v.getId() == R.id.btnBack){
			onBackPressed();
		}else if(v == getBaseScreen().getViewTitleRight()){
			if(isDeptSelect()){
				if(getString(R.string.choose_all).equals(((TextView)getBaseScreen().getViewTitleRight()).getText())){
					chooseLastLevelAll();
				}else{
					removeChooseLastLevelAll();
				}
			}
		}
	}
	
	protected void onOKBtnClick(View v){}
	
	/**
	 * 移除已选中的人
	 */
	@Override
	public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent,
			View view, int position, long id) {
		// The trailing add placeholder in ChooseItemAdapter has no item (getItem returns null), so
		// tapping it does nothing.
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof BaseUser){
			BaseUser user = (BaseUser) item;
			removeChooseItem(user);
		}
	}
	
	/**
	 * The root column is kept but emptied. Every column to its right is removed from the view and
	 * from the list through the iterator, and then the root is reset like after a pop.
	 */
	public void removeAllLevelExcludeFirst(){
		//去掉除了第一层的所有
		Iterator<LevelInfo> it = mLevelInfos.iterator();
		if(it.hasNext()){
			LevelInfo li = it.next();
			li.mAdapter.clear();
		}
		while(it.hasNext()){
			LevelInfo li = it.next();
			mViewContent.removeView(li.mWrapView);
			it.remove();
		}
		fixLastLevelAfterRemove();
	}
	
	protected void updateTitleRightView(){
		if(isDeptSelect()){
			TextView tv = (TextView)getBaseScreen().getViewTitleRight();
			if(tv != null){
				// Shows cancel-all when every item of the right-most column counts as chosen. An
				// empty column passes isAllChoose, so it also shows cancel-all.
				if(isAllChoose(getLastLevel())){
					tv.setText(R.string.cancel_all);
				}else{
					tv.setText(R.string.choose_all);
				}
			}
		}
	}
	
	public void chooseLastLevelAll(){
		if(isDeptSelect()){
			LevelInfo li = getLastLevel();
			if(li != null && li.mAdapter.getCount() > 0){
				BaseUser bu = (BaseUser) li.mAdapter.getItem(0);
				// Children of a non-root column all got the same mParent in handleDeptChilds, so
				// choosing that parent department covers the whole column in a single entry. Root
				// items have no parent and are chosen one by one.
				if(bu.mParent != null){
					addChooseItem(bu.mParent);
				}else{
					for(BaseUser user:li.mAdapter.getAllItem()){
						addChooseItem(user);
					}
				}
			}
		}
	}
	
	public void removeChooseLastLevelAll(){
		if(isDeptSelect()){
			LevelInfo li = getLastLevel();
			if(li != null && li.mAdapter.getCount() > 0){
				BaseUser bu = (BaseUser) li.mAdapter.getItem(0);
				// Mirrors chooseLastLevelAll: it drops the parent department, or each root item in
				// turn.
				if(bu.mParent != null){
					removeChooseItem(bu.mParent);
				}else{
					for(BaseUser user:li.mAdapter.getAllItem()){
						removeChooseItem(user);
					}
				}
			}
		}
	}
	
	/**
	 * A "no item" entry (see isNoItem) is exclusive. Choosing it clears everything else, and
	 * choosing anything while it is the only choice clears it first.
	 */
	protected void toggleChooseItem(BaseUser user) {
		if (isChooseItem(user)) {
			removeChooseItem(user);
		} else {
			if (isNoItem(user)) {
				// 单独点无项
				addNoItem(user);
			} else if (hasNoItem()) {
				// 之前点过了无项
				removeAllChoose();
				addChooseItem(user);
			} else {
				// 普通加人
				addChooseItem(user);
			}
		}
	}
	
	protected boolean isNoItem(BaseUser user){
		return false;
	}
	
	protected boolean hasNoItem(){
		// True only when exactly one item is chosen and that item is a no-item entry. If it is
		// mixed with others, this returns false.
		if(mMapChooseIds.size() == 1){
			for(BaseUser user:mMapChooseIds.values()){
				if(isNoItem(user)){
					return true;
				}
			}
		}
		return false;
	}
	
	protected void addChooseItem(BaseUser user){
		// Items already covered, directly or through a chosen ancestor, are skipped, so adding
		// twice changes nothing.
		if(!isChooseItem(user)){
			putChooseItem(user);
			if(mChooseAdapter != null){
				mChooseAdapter.addItem(user);
			}
			if(isDeptSelect()){
				BaseUser parent = user.mParent;
				if(parent != null){
					// If this add completes the column, the parent department is chosen in place
					// of all its children. That call can recurse further up the tree when the
					// parent's own column becomes complete in turn.
					LevelInfo li = findLevel(user);
					if(li != null && isAllChoose(li)){
						addChooseItem(parent);
						for(BaseUser child:li.mAdapter.getAllItem()){
							mMapChooseIds.remove(child);
						}
						if(mChooseAdapter != null){
							mChooseAdapter.removeAllItem(li.mAdapter.getAllItem());
						}
					}
				}
				// Any chosen descendant of the new item is now covered by it, so it is dropped
				// from the map and from the bar to avoid counting it twice.
				ArrayList<BaseUser> deletes = new ArrayList<BaseUser>();
				for(BaseUser bu:mMapChooseIds.values()){
					if(isChild(user, bu)){
						deletes.add(bu);
					}
				}
				for(BaseUser bu:deletes){
					mMapChooseIds.remove(bu);
				}
				if(mChooseAdapter != null){
					mChooseAdapter.removeAllItem(deletes);
				}
			}
			invalidateListViews();
			updateOKBtn();
			updateTitleRightView();
		}
	}
	
	/**
	 * A null column returns false. A column with no items returns true.
	 */
	public boolean isAllChoose(LevelInfo li){
		if(li != null){
			for(BaseUser user:li.mAdapter.getAllItem()){
				if(!isChooseItem(user)){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Walks up from child's parent. The walk stops with false on reaching parent's own parent,
	 * because the chain has passed the depth where parent would be. For a chain A > B > C,
	 * isChild(B, C) sees B and returns true, while a child of A that is not under B hits A first
	 * and returns false.
	 */
	public boolean isChild(BaseUser parent,BaseUser child){
		BaseUser temp = child.mParent;
		while(temp != null){
			if(temp.equals(parent.mParent)){
				break;
			}
			if(temp.equals(parent)){
				return true;
			}
			temp = temp.mParent;
		}
		return false;
	}
	
	public void putChooseItem(BaseUser bu){
		mMapChooseIds.put(bu, bu);
	}
	
	protected void addNoItem(BaseUser user){
		removeAllChoose();
		addChooseItem(user);
	}
	
	/**
	 * In department-select mode, removing an item covered by a chosen parent first unselects that
	 * parent, which can recurse upward. It then stores all of the item's siblings individually,
	 * and only then removes the item. For example, if D is chosen and U sits under D, removing U
	 * leaves every other child of D chosen.
	 */
	protected void removeChooseItem(BaseUser user) {
		if (isDeptSelect()) {
			BaseUser parent = user.mParent;
			if (parent != null && isChooseItem(parent)) {
				removeChooseItem(parent);
				LevelInfo li = findLevel(user);
				if (li != null) {
					for (BaseUser child : li.mAdapter.getAllItem()) {
						putChooseItem(child);
					}
					if (mChooseAdapter != null) {
						mChooseAdapter.addAll(li.mAdapter.getAllItem());
					}
				}
			}
		}
		mMapChooseIds.remove(user);
		invalidateListViews();
		if (mChooseAdapter != null) {
			// The choose bar removes by object in department-select mode and by id otherwise.
			if (isDeptSelect()) {
				mChooseAdapter.removeItem(user);
			} else {
				mChooseAdapter.removeItemById(user.getId());
			}
		}
		updateOKBtn();
		updateTitleRightView();
	}
	
	protected void removeAllChoose(){
		mMapChooseIds.clear();
		invalidateListViews();
		if(mChooseAdapter != null){
			mChooseAdapter.clear();
		}
		updateOKBtn();
	}
	
	protected void updateOKBtn(){
		if(mBtnOK != null){
			mBtnOK.setEnabled(mMapChooseIds.size() > 0);
			// For example, with three items chosen the label reads the ok string followed by
			// "(3)". With none chosen the button is disabled.
			mBtnOK.setText(getString(R.string.ok) + "(" + mMapChooseIds.size() + ")");
		}
	}
	
	public void clearChooseItems(){
		mMapChooseIds.clear();
	}
	
	public int getChooseItemCount(){
		return mMapChooseIds.size();
	}
	
	/**
	 * This is the map's live values view, so later choices and removals show through it.
	 */
	public Collection<BaseUser> getChooseItems(){
		return mMapChooseIds.values();
	}
	
	public void disableRefresh(){
		if(mFirstLevelPullToRefreshPlugin != null){
			mFirstLevelPullToRefreshPlugin.disableRefresh();
		}
	}
	
	/**
	 * Both null and the empty string mean the root column.
	 */
	public boolean isRootLevel(String id){
		return TextUtils.isEmpty(id);
	}
	
	protected void setNoResultTextId(int resId){
		setNoResultText(getString(resId));
	}
	
	protected void setNoResultText(String text){
		getBaseScreen().setNoResultText(text);
		if(mSearchPlugin != null){
			mSearchPlugin.getContentStatusViewProvider().setNoResultText(text);
		}
	}
	
	public void showNoResultView(){
		getBaseScreen().showNoResultView();
		if(mBtnOK != null){
			mBtnOK.setVisibility(View.INVISIBLE);
		}
	}
	
	public void hideNoResultView(){
		getBaseScreen().hideNoResultView();
		if(mBtnOK != null && mBtnOKVisible){
			mBtnOK.setVisibility(View.VISIBLE);
		}
	}
	
	public LevelInfo findLevel(BaseUser user){
		// Departments are looked up by department id and people by user id. The first column from
		// the left that contains the id wins.
		return user.isDept() ? 
				findContainDepartIdLevel(user.getId()) : 
					findContainUserIdLevel(user.getId());
	}
	
	public LevelInfo findContainDepartIdLevel(String departId){
		for(LevelInfo li:mLevelInfos){
			if(li.mAdapter.containDept(departId)){
				return li;
			}
		}
		return null;
	}
	
	public LevelInfo findContainUserIdLevel(String userId){
		for(LevelInfo li:mLevelInfos){
			if(li.mAdapter.containUser(userId)){
				return li;
			}
		}
		return null;
	}
	
	protected final <T extends BaseUser> void addLevel(String departId,Collection<T> users){
		if(mViewContent != null){
			LevelInfo li = new LevelInfo();
			BaseUserActivity.BaseUserAdapter adapter = onCreateUserAdapter();
			updateAdapter(departId, adapter, users);
			onInitBaseUserAdapter(adapter);
			ListView lv;
			// Only the root column gets the pull-to-refresh plugin with load-more. Deeper columns
			// are plain ListViews. Calling this again with a root id creates and registers a new
			// plugin and replaces the field.
			if(isRootLevel(departId)){
				mFirstLevelPullToRefreshPlugin = new FirstLevelPullToRefreshPlugin();
				mFirstLevelPullToRefreshPlugin.setContentStatusViewProvider(getBaseScreen().getContentStatusViewProvider());
				mFirstLevelPullToRefreshPlugin.setIsCreateRefresh(false);
				mFirstLevelPullToRefreshPlugin.setIsHideViewFirstLoad(true);
				mFirstLevelPullToRefreshPlugin.setIsScrollToFirstItemWhenClickTitle(false);
				mFirstLevelPullToRefreshPlugin.setAdapterEmptyChecker(new PullToRefreshPlugin.SimpleAdapterEmptyChecker(adapter));
				mFirstLevelPullToRefreshPlugin.setAdapterCreator(new PullToRefreshPlugin.SimpleAdapterCreator(this, onCreateListAdapter(departId,adapter)));
				registerPlugin(mFirstLevelPullToRefreshPlugin);
				lv = mFirstLevelPullToRefreshPlugin.getListView();
				li.mContentView = mFirstLevelPullToRefreshPlugin.getRefreshView();
			}else{
				li.mContentView = lv = new ListView(this);
				lv.setAdapter(onCreateListAdapter(departId,adapter));
			}
			WUtils.initListView(lv);
			lv.setOnItemClickListener(this);
			lv.setOnScrollListener(this);
			li.mContentView.setBackgroundColor(Color.WHITE);
			li.mListView = lv;
			li.mAdapter = adapter;
			// onItemClick reads this tag to identify the column's adapter.
			lv.setTag(adapter);
			addLevel(li);
		}
	}
	
	protected void onInitFirstLevelPullToRefreshPlugin(){
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses while any column scrolls and resumes when it goes idle.
		if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			XApplication.pauseImageLoader();
		}else{
			XApplication.resumeImageLoader();
		}
	}
	
	protected void onInitBaseUserAdapter(BaseUserActivity.BaseUserAdapter adapter){
		
	}
	
	@Override
	public BaseUserActivity.BaseUserAdapter createSearchAdapter() {
		return onCreateUserAdapter();
	}
	
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter(){
		return new MultiLevelSelectAdapter();
	}
	
	protected BaseAdapter onCreateListAdapter(String departId,BaseUserActivity.BaseUserAdapter adapter){
		return adapter;
	}
	
	/**
	 * Replaces the whole content of the adapter. A root refresh also recomputes the title
	 * choose-all text, because the root may be the right-most column.
	 */
	protected <T extends BaseUser> void updateAdapter(String departId,BaseUserActivity.BaseUserAdapter adapter,Collection<T> users){
		adapter.replaceAll(users);
		if(isRootLevel(departId)){
			updateTitleRightView();
		}
	}
	
	protected void addLevel(final LevelInfo li){
		mLevelInfos.add(li);
		onLevelCountChanged();
		
		// The first column fills the content area and keeps its shadow hidden. Each later column
		// is rightWidth wide, aligned right, and slides in from translationX equal to its width
		// down to 0. The shadow of the previous column becomes visible at the new column's left
		// edge.
		if(mLevelInfos.size() == 1){
			FrameLayout wrap = new FrameLayout(this);
			ImageView shadow = new ImageView(this);
			shadow.setBackgroundResource(R.drawable.gen_shadow2);
			wrap.addView(li.mContentView,generateMatchLayoutParams());
			wrap.addView(shadow,new FrameLayout.LayoutParams(-2,-1,Gravity.RIGHT));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
			lp.gravity = Gravity.RIGHT;
			li.mWrapView = wrap;
			li.mViewShadow = shadow;
			li.mViewShadow.setVisibility(View.GONE);
			mViewContent.addView(wrap,lp);
		}else{
			final LevelInfo liLast = mLevelInfos.get(mLevelInfos.size() - 2);
			liLast.mViewShadow.setVisibility(View.VISIBLE);
			
			final FrameLayout wrap = new FrameLayout(this);
			ImageView shadow = new ImageView(this);
			final boolean isFirstLevel = mLevelInfos.size() == 2;
			shadow.setBackgroundResource(R.drawable.gen_shadow2);
			wrap.addView(li.mContentView,generateMatchLayoutParams());
			wrap.addView(shadow,new FrameLayout.LayoutParams(-2,-1,Gravity.RIGHT));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(XApplication.getScreenWidth() - mLeftWidth, -1);
			lp.gravity = Gravity.RIGHT;
			li.mWrapView = wrap;
			li.mViewShadow = shadow;
			li.mViewShadow.setVisibility(View.GONE);
			mViewContent.addView(wrap,lp);
			
			ValueAnimator animator = ValueAnimator.ofInt(lp.width,0).setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer)animation.getAnimatedValue();
					ViewHelper.setTranslationX(wrap, value);
					// As the new column slides in, the previous column's rightMargin grows from 0
					// to rightWidth. A deeper previous column also narrows: for example, with left
					// 160 and right 560 at value 280, the width is 160 + (560 - 160) * 280 / 560 =
					// 360. The root keeps its full width and is only pushed by the margin.
					if(isFirstLevel){
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) liLast.mWrapView.getLayoutParams();
						lp.rightMargin = getRightWidth() - value;
						liLast.mWrapView.setLayoutParams(lp);
					}else{
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) liLast.mWrapView.getLayoutParams();
						int rightWidth = getRightWidth();
						lp.width = getLeftWidth() + (rightWidth - getLeftWidth()) * value / rightWidth;
						lp.rightMargin = getRightWidth() - value;
						liLast.mWrapView.setLayoutParams(lp);
					}
				}
			});
			animator.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					mIsAnimating = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					mIsAnimating = false;
				}
			});
			animator.start();
			mIsAnimating = true;
		}
	}
	
	protected LevelInfo getLastLevel(){
		return mLevelInfos.size() > 0 ? mLevelInfos.get(mLevelInfos.size() - 1) : null;
	}
	
	protected LevelInfo getLevel(int pos){
		// Returns null for any index outside the list, including negative ones, so callers like
		// invalidateListViews can probe pos - 1 or pos - 2 safely.
		return pos < 0 || mLevelInfos.size() <= pos ? null : mLevelInfos.get(pos);
	}
	
	protected int getLevelIndex(BaseUserActivity.BaseUserAdapter adapter){
		int index = 0;
		for(LevelInfo li:mLevelInfos){
			if(li.mAdapter == adapter){
				return index;
			}
			index ++;
		}
		// Returns -1 when no column uses the adapter. With an empty list, isLastLevel therefore
		// compares -1 with -1 and returns true.
		return -1;
	}
	
	protected boolean isLastLevel(BaseUserActivity.BaseUserAdapter adapter){
		int index = getLevelIndex(adapter);
		return index == (mLevelInfos.size() - 1);
	}
	
	/**
	 * Pops the last column without animation and then resets the revealed column.
	 */
	protected void removeLastLevel(){
		if(mLevelInfos.size() > 0){
			LevelInfo li = mLevelInfos.remove(mLevelInfos.size() - 1);
			mViewContent.removeView(li.mWrapView);
			fixLastLevelAfterRemove();
		}
	}
	
	protected void fixLastLevelAfterRemove(){
		LevelInfo li = getLastLevel();
		if(li != null){
			// The revealed column gets its right margin back to 0, which restores it to its full
			// width after the slide layout had narrowed it.
			WUtils.setViewMarginRight(li.mWrapView, 0);
			if(li.mViewShadow != null){
				li.mViewShadow.setVisibility(View.GONE);
			}
			li.mAdapter.setSelectItem(null);
			onLevelCountChanged();
		}
	}
	
	public void invalidateListViews(){
		// Only the two right-most columns and the search results are redrawn after a choice
		// changes.
		LevelInfo li = getLevel(mLevelInfos.size() - 1);
		if(li != null){
			li.mListView.invalidateViews();
		}
		li = getLevel(mLevelInfos.size() - 2);
		if(li != null){
			li.mListView.invalidateViews();
		}
		if(mSearchPlugin != null){
			mSearchPlugin.invalidateViews();
		}
	}
	
	protected FrameLayout.LayoutParams generateMatchLayoutParams(){
		return new FrameLayout.LayoutParams(-1, -1);
	}
	
	@SuppressWarnings("unchecked")
	protected void handleInputData() {
		// Pre-selects the choice passed in by the caller. A list of objects is used directly when
		// the class matches getItemClass, and otherwise each item is rebuilt from a JSON object
		// with uid and name keys. Without a list, the comma-separated ids and names are paired by
		// index.
		FindActivity.FindResult fr = WUtils.getInputFindResult(this);
		if (fr != null) {
			if (fr.object != null && fr.object instanceof List<?>) {
				List<BaseUser> bus = (List<BaseUser>) fr.object;
				for (BaseUser bu : bus) {
					if (bu.getClass().equals(getItemClass())) {
						putChooseItem(bu);
					} else {
						JSONObject jo = new JSONObject();
						try {
							jo.put("uid", bu.getId());
							jo.put("name", bu.getName());
							putChooseItem((BaseUser) JsonParseUtils.buildObject(
									getItemClass(), jo));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				String ids = fr.getId();
				String names = fr.showString;
				if (!TextUtils.isEmpty(ids) && !TextUtils.isEmpty(names)) {
					String[] idArray = ids.split(",");
					String[] nameArray = names.split(",");
					if (idArray != null && idArray.length > 0) {
						Class<?> itemClass = getItemClass();
						if (itemClass != null) {
							for (int i = 0; i < idArray.length; i++) {
								JSONObject jo = new JSONObject();
								try {
									jo.put("uid", idArray[i]);
									// If there are fewer names than ids, the index error is caught
									// like any other exception and that id is skipped.
									jo.put("name", nameArray[i]);
									BaseUser bu = (BaseUser) JsonParseUtils.buildObject(itemClass, jo);
									putChooseItem(bu);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			// The choose bar is filled only after the whole map is built, so it ends up matching
			// the map.
			if (mChooseAdapter != null) {
				for (BaseUser bu : mMapChooseIds.values()) {
					mChooseAdapter.addItem(bu);
				}
			}
			updateOKBtn();
		}
	}

	protected void handleChooseResult(){
		handleChooseResult(false);
	}
	
	protected void handleChooseResult(boolean useLevelName){
		// With nothing chosen the activity stays open and no result is set.
		if(mMapChooseIds.size() > 0){
			buildResultDatasAndFinish(useLevelName);
		}
	}
	
	protected void handleChooseResultWithHandleNoItem(){
		if(hasNoItem()){
			BaseUser bu = null;
			for(BaseUser b:mMapChooseIds.values()){
				if(isNoItem(b)){
					bu = b;
					break;
				}
			}
			Intent data = new Intent();
			// A lone no-item entry is returned with an empty id and the entry's name, and without
			// the object list.
			data.putExtra("result", new FindActivity.FindResult("", bu.getName()));
			setResult(RESULT_OK, data);
			finish();
		}else{
			handleChooseResult();
		}
	}
	
	protected void buildResultDatasAndFinish(boolean useLevelName){
		Intent data = new Intent();
		// The caller's extras are copied into the result, so any key it sent comes back with the
		// selection.
		Bundle b = getIntent().getExtras();
		if(b != null){
			data.putExtras(b);
		}
		StringBuffer sbId = new StringBuffer();
		StringBuffer sbName = new StringBuffer();
		if(useLevelName){
			for(BaseUser user:mMapChooseIds.values()){
				sbId.append(user.getId()).append(",");
				sbName.append(user.getLevelName()).append(",");
			}
		}else{
			for(BaseUser user:mMapChooseIds.values()){
				sbId.append(user.getId()).append(",");
				sbName.append(user.getName()).append(",");
			}
		}
		
		if(sbId.length() > 0){
			// The trailing comma is cut from both strings. For example, ids 3 and 7 give "3,7".
			// The object list copies the map values in the map's iteration order, the same order
			// used for the strings.
			String ids = sbId.substring(0, sbId.length() - 1);
			String names = sbName.substring(0, sbName.length() - 1);
			FindActivity.FindResult result = new FindActivity.FindResult(ids,names);
			result.object = new ArrayList<BaseUser>(mMapChooseIds.values());
			data.putExtra("result", result);
			setResult(RESULT_OK, data);
		}else{
			// This branch is reached when nothing is chosen and returns a result with an empty id.
			FindActivity.FindResult result = new FindActivity.FindResult("");
			data.putExtra("result", result);
			setResult(RESULT_OK, data);
			
		}
		finish();
	}
	
	/**
	 * One column: mContentView is the list or its pull-to-refresh wrapper, and mWrapView is the
	 * FrameLayout that holds it plus the right-edge shadow in mViewShadow. Margins and translation
	 * are applied to mWrapView.
	 */
	public static class LevelInfo{
		public View				mContentView;
		public View				mWrapView;
		public View				mViewShadow;
		public ListView			mListView;
		public BaseUserActivity.BaseUserAdapter	mAdapter;
	}
	
	public class MultiLevelSelectAdapter extends BaseUserActivity.BaseUserAdapter{

		protected MultiLevelSelectAdapter(){
		}

		@Override
		protected void onSetViewHolder(BaseUserActivity.ViewHolder holder, View convertView) {
			super.onSetViewHolder(holder, convertView);
			// The check area only gets a click listener in multi-select. In single-select, row
			// taps go through onItemClick.
			if(isMultiSelect()){
				holder.mViewForClick.setOnClickListener(BaseUserMultiLevelActivity.this);
			}
		}

		@Override
		protected void onUpdateView(View convertView, BaseUserActivity.ViewHolder holder,BaseUser l) {
			super.onUpdateView(convertView, holder, l);
			// onClick reads this tag to know which item the check area belongs to.
			holder.mViewForClick.setTag(l);
			holder.mViewForClick.setVisibility(View.VISIBLE);
			if(!mShowArrow){
				if(l.isDept()){
					// Department rows in the right-most column show a checkbox in
					// department-select mode and an arrow otherwise. In a left column they show no
					// icon, and in department-select mode their check area is hidden.
					if(mShowUser){
						if(isDeptSelect()){
							setImageCheckByChoose(holder.mImageViewCheck, l);
						}else{
							holder.mImageViewCheck.setImageResource(R.drawable.gen_arrow_gray);
						}
					}else{
						if(isDeptSelect()){
							holder.mViewForClick.setVisibility(View.GONE);
						}
						holder.mImageViewCheck.setImageDrawable(null);
					}
				}else{
					setImageCheckByChoose(holder.mImageViewCheck, l);
				}
			}
			// Highlighted rows, such as the department set through setSelectItem in
			// handleDeptChilds, get white text and the organisation background.
			if(isSelected(l)){
				SystemUtils.setTextColorResId(holder.mTextViewName, R.color.white);
				convertView.setBackgroundResource(R.drawable.gen_organization_s);
			}else{
				SystemUtils.setTextColorResId(holder.mTextViewName, com.garbenor.library.R.color.normal_black);
				convertView.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
			}
			
			if(isShowAvatar() && isNoItem(l)){
				holder.mImageViewAvatar.setVisibility(View.GONE);
			}
		}
		
		public void setImageCheckByChoose(ImageView ivCheck,BaseUser user){
			// Chosen and disabled states look the same in both modes. An unchosen item shows an
			// empty box only in multi-select and no icon in single-select.
			if(isMultiSelect()){
				if(isChooseItem(user)){
					ivCheck.setImageResource(R.drawable.gen_icon_check_s);
				}else if(isDisable(user)){
					ivCheck.setImageResource(R.drawable.gen_icon_check_d);
				}else{
					ivCheck.setImageResource(R.drawable.gen_icon_check);
				}
			}else{
				if(isChooseItem(user)){
					ivCheck.setImageResource(R.drawable.gen_icon_check_s);
				}else if(isDisable(user)){
					ivCheck.setImageResource(R.drawable.gen_icon_check_d);
				}else{
					ivCheck.setImageDrawable(null);
				}
			}
		}
	}
	
	public static class FirstLevelPullToRefreshPlugin extends XPullToRefreshPlugin<BaseUserMultiLevelActivity> 
																			implements PullToRefreshPlugin.PullToRefreshListener{
		
		public FirstLevelPullToRefreshPlugin(){
			// No footer is added. More root pages load through onStartLoadMore.
			mAddFooter = false;
		}
	
		@Override
		protected ListView onCreateListView() {
			mRefreshView = (PullToRefreshListView) SystemUtils.inflate(mActivity, R.layout.pulltorefresh);
			mRefreshView.setOnRefreshListener(this);
			mRefreshView.setScrollingWhileRefreshingEnabled(true);
			setPullToRefreshListener(this);
			return mRefreshView.getRefreshableView();
		}
		
		@Override
		public void onPullDownToRefresh() {
			// Pulling down reloads the root with a null id, which pushExcuteCodeEvent treats as
			// the root and registers again as the refresh event.
			mActivity.pushExcuteCodeEvent(null);
		}

		@Override
		public void onPullUpToRefresh() {
		}
		
		@Override
		public void onStartLoadMore(XEndlessAdapter adapter) {
			// Pushes the same load event with a null id plus the pagination param.
			// onExecuteEventRunEnd detects that param and treats the reply as an appended page.
			pushEventLoad(mActivity.getExcuteEventCode(),null,
					mActivity.buildHttpValues(),
					getXHttpPagination());
		}
	}
	
	public static class SimpleMultiLevelHttpRunner extends SimpleGetListRunner{
		
		private String		mDepartIdHttpKey = "dept_id";

		public SimpleMultiLevelHttpRunner(String url, Class<?> itemClass) {
			super(url, itemClass);
		}
		
		public SimpleMultiLevelHttpRunner setDepartIdHttpKey(String key){
			mDepartIdHttpKey = key;
			return this;
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Parameter 0 is the department id set by pushExcuteCodeEvent, and the HashMap
			// parameter carries buildHttpValues. The id is sent under the key dept_id unless
			// setDepartIdHttpKey changed it.
			String deptId = (String) event.getParamAtIndex(0);
			
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add(mDepartIdHttpKey, deptId);
			request(params,event);
		}
	}
	
	public static class SimpleSearchHttpRunner extends SimpleGetListRunner{
		
		private String		mSearchHttpKey = "search";
		
		public SimpleSearchHttpRunner(String url, Class<?> itemClass) {
			super(url, itemClass);
		}
		
		public SimpleSearchHttpRunner setSearchHttpKey(String searchHttpKey){
			mSearchHttpKey = searchHttpKey;
			return this;
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Parameter 0 is the search text. It is sent under the key search unless
			// setSearchHttpKey changed it, next to whatever buildParams returns.
			String search = (String) event.getParamAtIndex(0);
			RequestParams params = buildParams(event);
			params.add(mSearchHttpKey, search);
			request(params,event);
		}
	}
	
	public static class ChooseItemAdapter extends SetBaseAdapter<BaseUser>{
		
		@Override
		public Object getItem(int position) {
			// The extra slot at index super.getCount() has no item. Returning null for it lets the
			// click handler ignore the add placeholder.
			return position == super.getCount() ? null : super.getItem(position);
		}
		
		@Override
		public int getCount() {
			// One more than the number of chosen items, so a dashed add placeholder always comes
			// last. An empty choice still shows that single slot.
			return super.getCount() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_item);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivAvatar);
			// The placeholder and department slots call setAvatar with null and show a fixed
			// image. A person uses the VCard avatar when user.avatar is empty and loads the given
			// avatar otherwise.
			if(position == super.getCount()){
				iv.setImageResource(R.drawable.mychat_add_dashed);
				VCardProvider.getInstance().setAvatar(iv, null);
			}else{
				BaseUser user = (BaseUser) getItem(position);
				if(user.isDept()){
					VCardProvider.getInstance().setAvatar(iv, null);
					iv.setImageResource(R.drawable.default_contacts_organization);
				}else{
					if(TextUtils.isEmpty(user.avatar)){
						VCardProvider.getInstance().setAvatar(iv, user.getId());
					}else{
						VCardProvider.getInstance().setAvatar(iv, null);
						XApplication.setBitmap(iv, user.avatar,R.drawable.avatar_user);
					}
				}
			}
			return convertView;
		}
	}
}
