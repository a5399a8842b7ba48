package com.garbenor.waiqing.ui.clientmanage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

/**
 * Searches clients by name on the server. Opened with the "choose" extra (from CompanyActivity)
 * a tapped client is returned as a FindResult under "result" (id, name, the Company as object);
 * otherwise it opens the client: its visit records when a "fun_id" extra came along (client
 * visit), else its detail.
 */
public class SearchCompanyActivity extends SimplePullToRefreshActivity<Company> 
				implements View.OnClickListener, TextView.OnEditorActionListener{
	
	private EditText mEditTextSearch;
	
	/**
	 * The text of the last search; load-more pages use it, not what is in the box now.
	 */
	private String mSearchText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Nothing is searched before the user enters a text.
		setIsCreateRefresh(false);
		super.onCreate(savedInstanceState);
		
		setNoResultTextId(R.string.no_result_company);
		
		mEditTextSearch = (EditText)findViewById(R.id.etSearch);
		mEditTextSearch.setHint(R.string.search_client);
		mEditTextSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEditTextSearch.setSingleLine(true);
		mEditTextSearch.setOnEditorActionListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		registerEditTextForClickOutSideHideIMM(mEditTextSearch);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageSearch, 
				new SimpleGetListRunner(URLUtils.ClientManageSearch, Company.class));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.search_client;
		ba.mActivityLayoutId = R.layout.clientmanage_activity_search_company;
		ba.mAddBackButton = true;
	}

	@Override
	protected SetBaseAdapter<Company> onCreateSetAdapter() {
		return new CompanyActivity.CompanyAdapter().setShowInfo(true);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSearch){
			search();
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER 
					&& event.getAction() == KeyEvent.ACTION_DOWN)){
			search();
			return true;
		}
		return false;
	}
	
	private void search(){
		mSearchText = mEditTextSearch.getText().toString().trim();
		if(TextUtils.isEmpty(mSearchText)){
			// An empty text clears the results instead of asking for every client.
			cancelRefresh();
			mSetAdapter.clear();
			getEndlessAdapter().hideBottomView();
			hideNoResultView();
		}else{
			startRefreshCancelPre();
		}
	}
	
	@Override
	public void onPullDownToRefresh() {
		if(TextUtils.isEmpty(mSearchText)){
			// The pull indicator is ended once it has started.
			post(new Runnable() {
				@Override
				public void run() {
					completeRefresh();
				}
			});
		}else{
			pushEventRefresh(WQEventCode.HTTP_ClientManageSearch, buildHttpValues());
		}
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		if(!TextUtils.isEmpty(mSearchText)){
			pushEventLoad(WQEventCode.HTTP_ClientManageSearch, buildHttpValues());
		}
	}
	
	private HashMap<String, String> buildHttpValues(){
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("search", mSearchText);
		String funId = WUtils.getParentFunId(this);
		if(!TextUtils.isEmpty(funId)){
			values.put("fun_id", funId);
		}
		return values;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Company){
			Company company = (Company)item;
			if(getIntent().getBooleanExtra("choose", false)){
				FindActivity.FindResult result = new FindActivity.FindResult(company.getId(), company.company);
				result.object = company;
				Intent data = new Intent();
				data.putExtra("result", result);
				setResult(RESULT_OK, data);
				finish();
			}else if(getIntent().hasExtra("fun_id")){
				ClientManageDetailTabActivity.launchWithVisitRecord(this, company.getId(), company.company);
			}else{
				ClientManageDetailTabActivity.launch(this, company.getId(), company.company);
			}
		}
	}
}
