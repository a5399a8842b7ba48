/*
 * Hosts group-chat creation as an ActivityGroup. The address-book page is embedded at start, the
 * org page is stacked on top on request, and both read and write one shared selection kept here.
 * That selection drives each page's check marks, the horizontal chip bar of chosen members and the
 * count on the OK button. Tapping a chip removes the member and redraws whichever pages are
 * running. Back, or a child finishing, closes the org page first. OK pushes a create-group event,
 * and on success the new chat opens and the group closes.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.adapter.anim.HorizontalAnimationAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.XActivityGroup;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;

public class CreateGroupTabActivity extends XActivityGroup implements AdapterView.OnItemClickListener, View.OnClickListener,EventManager.OnEventListener{
	
	private ViewGroup mViewContent;
	
	private BaseUserMultiLevelActivity.ChooseItemAdapter mChooseItemAdapter;
	private TextView mBtnOK;
	
	/**
	 * Keyed by user id, so putting the same id again replaces the entry instead of adding one. Its
	 * size is the count shown on OK, and a non-empty map is required before submitting.
	 */
	private HashMap<String, BaseUser> mMapChooseIds = new HashMap<String, BaseUser>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		mViewContent = (ViewGroup)findViewById(R.id.viewContent);
		
		Intent i = new Intent(this,CreateGroupFromAdbActivity.class);
		// The child's window is embedded in viewContent. The id from WUtils.getActivityId is how
		// the same child is found again later through getLocalActivityManager.
		mViewContent.addView(getLocalActivityManager().startActivity(WUtils.getActivityId(i), i).getDecorView());
		
		HListView lvChoose = (HListView) findViewById(R.id.lvChoose);
		lvChoose.setDivider(null);
		// A transparent selector and cache hint keep the chip bar free of tap and scroll
		// highlights.
		lvChoose.setSelector(new ColorDrawable(0));
		lvChoose.setCacheColorHint(0);
		lvChoose.setOnItemClickListener(this);
		
		mChooseItemAdapter = new BaseUserMultiLevelActivity.ChooseItemAdapter();
		// The animation adapter wraps the chip adapter, and the chip adapter is given a reference
		// back to its wrapper.
		AnimatableAdapter adapter = new HorizontalAnimationAdapter(mChooseItemAdapter);
		mChooseItemAdapter.setAnimatableAdapter(adapter);
		adapter.setAbsListView(new ListView(this));
		lvChoose.setAdapter(adapter);
		
		
		// Back is hidden here because onBackPressed handles leaving the org page.
		findViewById(R.id.btnBack).setVisibility(View.GONE);
		mBtnOK = (TextView)findViewById(R.id.btnOK);
		mBtnOK.setOnClickListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_creategrouptab;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof BaseUser){
			BaseUser user = (BaseUser)obj;
			// After removing the member, each running page redraws so its check mark clears.
			// getActivity returns null for a page that was never started, such as the org page
			// before it is opened.
			removeChooseItem(user);
			
			Intent i = new Intent(this,CreateGroupFromAdbActivity.class);
			final CreateGroupFromAdbActivity createGroupFromAdbActivity = (CreateGroupFromAdbActivity)
					getLocalActivityManager().getActivity(WUtils.getActivityId(i));
			if(createGroupFromAdbActivity != null){
				createGroupFromAdbActivity.invalidateList();
			}
			
			i = new Intent(this, CreateGroupFromOrgActivity.class);
			CreateGroupFromOrgActivity createGroupFromOrgActivity = (CreateGroupFromOrgActivity)
					getLocalActivityManager().getActivity(WUtils.getActivityId(i));
			if(createGroupFromOrgActivity != null)
				createGroupFromOrgActivity.invalidateListViews();
		}
	}
	
	public void startOrgActivity(){
		Intent i = new Intent(this,CreateGroupFromOrgActivity.class);
		// The org page's view is added after the address-book view in the same container. Both
		// stay attached until finishFromChild removes the org page.
		mViewContent.addView(getLocalActivityManager().startActivity(WUtils.getActivityId(i), i).getDecorView());
	}
	
	public void addChooseItem(BaseUser user){
		mChooseItemAdapter.addItem(user);
		mMapChooseIds.put(user.getId(), user);
		// For example, choosing a third member makes the button read the ok string followed by
		// "(3)".
		mBtnOK.setEnabled(true);
		mBtnOK.setText(getString(R.string.ok) + "(" + mMapChooseIds.size() + ")");
	}
	
	public void removeChooseItem(BaseUser user){
		mChooseItemAdapter.removeItemById(user.getId());
		mMapChooseIds.remove(user.getId());
		int count = mMapChooseIds.size();
		// The button is disabled only when nothing is left, yet the label is still updated, for
		// example to "(0)".
		if(count <= 0){
			mBtnOK.setEnabled(false);
		}
		mBtnOK.setText(getString(R.string.ok) + "(" + count + ")");
	}
	
	/**
	 * Both child pages call this to draw their check marks.
	 */
	public boolean isChoosed(String id){
		return mMapChooseIds.containsKey(id);
	}
	
	// While the org child is shown, back closes it instead of the whole group
	@Override
	public void onBackPressed() {
		// While the org page exists, back closes only that page and returns to the address-book
		// page; otherwise the default back behaviour applies.
		Intent i = new Intent(this,CreateGroupFromOrgActivity.class);
		Activity activity = getLocalActivityManager().getActivity(WUtils.getActivityId(i));
		if(activity == null){
			super.onBackPressed();
		}else{
			finishFromChild(activity);
		}
	}
	
	@Override
	public void finishFromChild(Activity child) {
		Intent i = new Intent(this,CreateGroupFromOrgActivity.class);
		Activity activity = getLocalActivityManager().getActivity(WUtils.getActivityId(i));
		if(activity == null){
			// With no org page open, the default handling applies, so the address-book page
			// finishing, for example from its cancel button, ends the group.
			super.finishFromChild(child);
		}else{
			// Closing the org page detaches its view, destroys it under its id, and then redraws
			// the address-book list so it shows the picks made on the org page. The address-book
			// page is started in onCreate, so it is expected to exist here.
			mViewContent.removeView(activity.getWindow().getDecorView());
			WUtils.destroy(this, WUtils.getActivityId(i));
			
			i = new Intent(this,CreateGroupFromAdbActivity.class);
			CreateGroupFromAdbActivity createGroupFromAdbActivity = (CreateGroupFromAdbActivity)
					getLocalActivityManager().getActivity(WUtils.getActivityId(i));
			createGroupFromAdbActivity.invalidateList();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnOK){
			// Nothing is sent while the selection is empty. The event's parameters are an empty
			// string at index 0 followed by the chosen users.
			if(mMapChooseIds.size() > 0){
				showXProgressDialog();
				AndroidEventManager.getInstance().pushEventEx(EventCode.IM_CreateGroupChat, this, "",mMapChooseIds.values());
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		if(code == EventCode.IM_CreateGroupChat){
			// The progress dialog is dismissed whatever the result; only success moves on.
			dismissXProgressDialog();
			if (event.isSuccess()) {
				// The new chat's id comes from the event's return parameter, and the name is
				// parameter index 0, the first argument pushed in onClick. The group finishes
				// after the chat opens so the picker is not left behind it.
				String userId = event.findReturnParam(String.class);
				String userName = (String) event.getParamAtIndex(0);
				ActivityType.launchChatActivity(this, 2, userId , userName);
				finish();
			}
		}
		
	}
}
