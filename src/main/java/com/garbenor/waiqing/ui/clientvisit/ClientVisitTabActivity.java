/*
 * Hosts the client-visit tab screen. The title-right button opens a fill-in activity, the
 * title-left button opens comments, and a title drop-down menu swaps the child list being shown.
 * Once authority arrives in onGetAuthSuccess, view type 3 shows only the user's own records plus a
 * time filter. Other view types show everyone and add find-client and analysis tabs, which start
 * disabled. A successful top-level branch response enables every tab when it reports setup users,
 * and disables those two when it reports none. Each child intent carries the current view type,
 * and time choices go through the choose-time plugin.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveTabActivity;
import com.garbenor.waiqing.activity.choose.ChooseTimeActivityPlugin;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.clientmanage.SearchCompanyActivity;
import com.garbenor.waiqing_dichan.R;

public class ClientVisitTabActivity extends PerspectiveTabActivity 
		implements TitleMenuHelper.OnMenuSelectListener,ChooseTimeActivityPlugin.OnChooseTimeListener{
	
	private TitleMenuHelper mTitleMenuHelper;
	/**
	 * Created along with the activity; it gets every activity result and refreshes the children
	 * after a time is chosen.
	 */
	private ChooseTimeActivityPlugin mChooseTimePlugin = new ChooseTimeActivityPlugin(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTextButtonInTitleRight(R.string.clientvisit_add);
		ClientVisitUtils.addChooseTimes(this,mChooseTimePlugin);
		addTabButtonView();
		mDispatchBackPressed = true;
		
		addTextButtonInTitleLeft(R.string.latest_comments);
		addUnreadViewInTitleLeft();
		
		mTabAdapter.setItemEqualWidth(true);
		
		mTitleMenuHelper = new TitleMenuHelper().create(this, mTextViewTitle, this);
		
		// Branch results come from the ClientVisitUserActivity child, so this activity listens
		// globally; the matching removal is in onDestroy.
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_ClientVisitBranch, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_ClientVisitBranch, this);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		// The fill activity class comes from a reflection lookup; nothing is launched when the
		// lookup returns null.
		Class<?> clazz = FunReflectManager.getFillActivityClass(this);
		if(clazz != null){
			SystemUtils.launchActivity(this, clazz);
		}
	}
	
	@Override
	protected void addTab(String label, Intent intent) {
		// Stamps every child intent with the current view type before the base class adds it,
		// whether the tab comes from the auth path or the menu path.
		intent.putExtra("view_type", getCurrentViewType());
		super.addTab(label, intent);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_ClientVisitBranch 
				&& event.isSuccess()){
			BaseUserSetupActivity.SetupInfo si = event.findReturnParam(BaseUserSetupActivity.SetupInfo.class);
			if(si != null){
				// Only the root request, whose first parameter is an empty id, decides which tabs
				// are enabled; responses for sub-branches are ignored.
				String id = (String) event.getParamAtIndex(0);
				if(TextUtils.isEmpty(id)){
					// Any setup user enables all tabs; with none, find-client and analysis are
					// disabled again.
					if(si.getSetupUsers().size() > 0){
						mTabAdapter.setAllEnable(true);
					}else{
						mTabAdapter.setEnableItem(R.string.find_client, false);
						mTabAdapter.setEnableItem(R.string.clientvisit_analysis, false);
					}
				}
			}
		}
	}

	@Override
	protected void onGetAuthSuccess(int view_type) {
		// Returns early for view types that checkViewType rejects, which leaves the menu and tabs
		// unbuilt.
		if(checkViewType(view_type) == false){
			return;
		}
		mViewType = view_type;
		mTitleMenuHelper.updateTitle(false);
		TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
		adapter.registerMenuDisplayer(R.string.clientvisit_important, 
				new TitleMenuImportantDisplayer());
		// view type 3: only the user's own records
		if(mViewType == 3){
			setLookSelfActivity();
			adapter.addItem(R.string.all);
			adapter.addItem(R.string.clientvisit_important);
			// In the self view the extra tabs are replaced by a time-choice tab, which
			// onTabButtonClicked sends to the plugin.
			mTabAdapter.addChooseTimeItem();
		}else{
			setLookAllActivity();
			
			adapter.addItem(R.string.all);
			adapter.addItem(R.string.clientvisit_look_self);
			adapter.addItem(R.string.clientvisit_important);
			mTabAdapter.addItem(R.string.find_client, R.drawable.tab_btn_contacts);
			mTabAdapter.addItem(R.string.clientvisit_analysis, R.drawable.tab_btn_visit);
			// Both tabs stay disabled until onEventRunEnd sees at least one setup user.
			mTabAdapter.setEnableItem(R.string.find_client, false);
			mTabAdapter.setEnableItem(R.string.clientvisit_analysis, false);
		}
		adapter.setSelectItem(getString(R.string.all));
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		// Tab ids are compared against the localized label strings, so the labels must differ from
		// one another for this dispatch to work.
		if(bi.getId().equals(getString(R.string.find_client))){
			Bundle b = new Bundle();
			b.putString("fun_id", getFunctionId());
			SystemUtils.launchActivity(this, SearchCompanyActivity.class, b);
		}else if(bi.getId().equals(getString(R.string.clientvisit_analysis))){
			SystemUtils.launchActivity(this, ClientVisitAnalyzeActivity.class);
		}else if(bi.getId().equals(getString(R.string.choose_time))){
			mChooseTimePlugin.chooseTime(this);
		}else{
			super.onTabButtonClicked(bi);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes each result to the plugin after the base class has handled it.
		mChooseTimePlugin.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onTimeChoosed(long start_time, long end_time) {
		mChooseTimePlugin.refreshChild(this);
	}
	
	
	protected void setLookSelfActivity(){
		// mTabClass is supplied by the base class; the child is opened with the local user's id as
		// its id extra.
		Intent i = new Intent(this,mTabClass);
		i.putExtra("id", IMKernel.getLocalUser());
		addTab(getString(R.string.wode), i);
	}
	
	protected void setLookAllActivity(){
		// The all view opens the user and department tree with no id extra.
		Intent i = new Intent(this,ClientVisitUserActivity.class);
		addTab(getString(R.string.wode), i);
	}
	
	@Override
	public void onClick(View v) {
		if(mViewTitleLeft == v){
			SystemUtils.launchActivity(this, CommentMessageActivity.class);
		}else{
			super.onClick(v);
		}
	}

	@Override
	public void OnMenuSelected(String strItem) {
		// Removes the current children before adding the tab for the chosen item; an unrecognized
		// item leaves no tab at all.
		clearActivitys();
		if(strItem.equals(getString(R.string.clientvisit_look_self))){
			setLookSelfActivity();
		}else if(strItem.equals(getString(R.string.all))){
			setLookAllActivity();
		}else if(strItem.equals(getString(R.string.clientvisit_important))){
			Intent i = new Intent(this,mTabClass);
			// The important view passes a star filter and uid -1 to the child as HTTP map values.
			ActivityValueTransfer.addHttpMapValue(i, "is_star", "1");
			ActivityValueTransfer.addHttpMapValue(i, "uid", "-1");
			addTab(getString(R.string.wode), i);
		}
	}
}
