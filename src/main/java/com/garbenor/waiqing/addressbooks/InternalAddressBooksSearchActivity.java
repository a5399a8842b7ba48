/*
 * Shows a searchable list of internal address-book entries and opens a chat when an entry is
 * tapped. A caller can pass entries through launch. Those entries fill the list directly, and the
 * load on creation is switched off. Otherwise a pull-down refresh pushes HTTP_InternalAdb, which
 * is handled by the runner that onCreate registers. Every keystroke triggers a refilter, and
 * onFilterItems keeps only the entries whose names match the text in the box.
 */
package com.garbenor.waiqing.addressbooks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;

public class InternalAddressBooksSearchActivity extends SimplePullToRefreshActivity
	<InternalAddressBooksActivity.Adb>
	implements TextWatcher{
	
	public static void launch(Activity activity,ArrayList<InternalAddressBooksActivity.Adb> adbs){
		Intent i = new Intent(activity,InternalAddressBooksSearchActivity.class);
		// Only a non-empty list is attached. An empty list therefore leaves the extra absent, and
		// onCreate keeps the normal load on creation.
		if(adbs != null && adbs.size() > 0){
			i.putExtra("adbs", adbs);
		}
		activity.startActivity(i);
	}
	
	private EditText mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditText = (EditText) findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		SystemUtils.filterEnterKey(mEditText);
		
		@SuppressWarnings("unchecked")
		ArrayList<InternalAddressBooksActivity.Adb> adbs = 
			(ArrayList<InternalAddressBooksActivity.Adb>) getIntent().getSerializableExtra("adbs");
		if(adbs != null){
			// The caller already supplied the entries, so the load on creation is turned off
			// before they are added.
			setIsCreateRefresh(false);
			onAddItems(adbs);
		}
		
		// The runner is borrowed from InternalAddressBooksActivity, so a refresh here fetches
		// through the same handler as that screen.
		mEventManager.registerEventRunner(WQEventCode.HTTP_InternalAdb, new InternalAddressBooksActivity.GetRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = com.garbenor.library.R.string.search;
		ba.mActivityLayoutId = R.layout.adb_activity_search;
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_InternalAdb);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	@Override
	protected SetBaseAdapter<InternalAddressBooksActivity.Adb> onCreateSetAdapter() {
		return new InternalAddressBooksActivity.AdbAdapter();
	}
	
	@Override
	protected Collection<InternalAddressBooksActivity.Adb> onFilterItems(
			Collection<InternalAddressBooksActivity.Adb> items) {
		// An empty key returns the very collection passed in, unfiltered. Otherwise a new list
		// holds only the entries that SystemUtils.nameFilter accepts for the key.
		Collection<InternalAddressBooksActivity.Adb> result = items;
		String key = mEditText.getText().toString();
		if(!TextUtils.isEmpty(key)){
			result = new ArrayList<InternalAddressBooksActivity.Adb>();
			for(InternalAddressBooksActivity.Adb adb : items){
				if(SystemUtils.nameFilter(adb, key)){
					result.add(adb);
				}
			}
		}
		return result;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Tapping an entry opens a chat that is keyed by the entry's id and name.
		if(item instanceof InternalAddressBooksActivity.Adb){
			InternalAddressBooksActivity.Adb adb = (InternalAddressBooksActivity.Adb) item;
			ActivityType.launchChatActivity(this, 
					6, adb.getId(), adb.getName());
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Refilters on each change, so the list follows the box without the enter key.
		updateFilterItems();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
}
