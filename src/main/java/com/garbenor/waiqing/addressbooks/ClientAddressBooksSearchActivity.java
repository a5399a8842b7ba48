/*
 * Searches the client contacts locally. It loads the list with the runner that
 * ClientAddressBooksActivity builds for HTTP_GetClientAdb, draws it with that class's AdbAdapter,
 * and narrows it in onFilterItems by the text in etSearch. Each text change calls
 * updateFilterItems, so the shown rows follow the typed key. Pull-down refresh and load-more both
 * push the same event code.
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
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.clientmanage.ClientManageContactsDetailActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;

public class ClientAddressBooksSearchActivity extends SimplePullToRefreshActivity<ClientAddressBooksActivity.Adb>
			implements TextWatcher {
	
	private EditText mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setNoResultTextId(R.string.client_adb_no_result);
		// Observes the set adapter's items for the pull-to-refresh plugin, whose no-result text is
		// set just above.
		mSetAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		mEditText = (EditText)findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		// The search runs on each text change, not on a submit key.
		SystemUtils.filterEnterKey(mEditText);
		
		// The runner is registered on this activity's own event manager; the refresh and load-more
		// events below depend on it here.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetClientAdb, 
				ClientAddressBooksActivity.createGetListRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title string comes from the shared library's resources, while the layout comes from
		// the app's.
		ba.mTitleTextStringId = com.garbenor.library.R.string.search;
		ba.mActivityLayoutId = R.layout.adb_activity_search;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity,ClientAddressBooksSearchActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_GetClientAdb);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_GetClientAdb);
	}
	
	@Override
	protected SetBaseAdapter<ClientAddressBooksActivity.Adb> onCreateSetAdapter() {
		return new ClientAddressBooksActivity.AdbAdapter();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof ClientAddressBooksActivity.Adb){
			SystemUtils.launchIDActivity(this,
					ClientManageContactsDetailActivity.class, ((ClientAddressBooksActivity.Adb)item).getId());
		}
	}
	
	@Override
	protected Collection<ClientAddressBooksActivity.Adb> onFilterItems(
			Collection<ClientAddressBooksActivity.Adb> items) {
		String key = mEditText.getText().toString();
		// An empty key returns the incoming collection itself. Otherwise a new list keeps, in
		// their original order, only the items that SystemUtils.nameFilter accepts for the key.
		if(!TextUtils.isEmpty(key)){
			Collection<ClientAddressBooksActivity.Adb> filters = new ArrayList<ClientAddressBooksActivity.Adb>();
			for(ClientAddressBooksActivity.Adb item : items){
				if(SystemUtils.nameFilter(item, key)){
					filters.add(item);
				}
			}
			return filters;
		}else{
			return items;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reapplying the filter on every change makes each keystroke filter the loaded items
		// again; the before and after callbacks need no work.
		updateFilterItems();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
