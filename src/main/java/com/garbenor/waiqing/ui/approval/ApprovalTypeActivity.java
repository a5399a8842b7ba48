/*
 * Abstract picker screen that loads id/name pairs from a subclass URL and returns the chosen pair
 * to its caller. onCreate registers a GetRunner under the subclass event code, and a pull-down
 * pushes that event. The runner posts to the URL and turns the "list" array into items. When a
 * refresh ends, the items replace the adapter contents and the selection is restored from the
 * caller's FindResult. Tapping an item returns it as the "result" extra and closes the screen.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleBaseRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApprovalTypeActivity extends PullToRefreshTabButtonActivity{
	
	private InfoItemAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		setNoResultText(WUtils.buildNoResultTextByTitle(mTextViewTitle));
		// getEventCode and getUrl come from the subclass, and pull-to-refresh pushes the same
		// code.
		mEventManager.registerEventRunner(getEventCode(), new GetRunner(getUrl()));
	}
	
	public boolean isOfflineCache() {
		return false;
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title is taken from the "id" extra of the starting intent.
		ba.mTitleText = getIntent().getStringExtra("id");
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(getEventCode());
	}

	/**
	 * Left empty because the runner loads the whole list in one request.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		mAdapter = new InfoItemAdapter();
		sectionAdapter.addSection(mAdapter);
		return sectionAdapter;
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// The parsed list from GetRunner replaces the previous items.
			mAdapter.replaceAll(event.findReturnParam(List.class));
			FindActivity.FindResult result = WUtils.getInputFindResult(this);
			// With no incoming result or an empty id, the code falls back to selectNo; otherwise
			// it selects by id, using a blank name.
			if(result == null){
				selectNo();
			}else{
				if(TextUtils.isEmpty(result.id)){
					selectNo();
				}else{
					mAdapter.setSelectItem(new InfoItemAdapter.InfoItem(result.id, ""));
				}
			}
		}
	}
	
	public void selectNo(){
		// Acts only when exactly one item exists, and selects it only if its name equals the
		// clientmanage_no string.
		if(mAdapter.getCount() == 1){
			for(InfoItemAdapter.InfoItem ii : mAdapter.getAllItem()){
				if(getString(R.string.clientmanage_no).equals(ii.mName)){
					mAdapter.setSelectItem(ii);
					break;
				}
			}
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		mAdapter.setSelectItem(item);
		Intent data = new Intent();
		// Concatenating with "" turns a null name into the string "null" rather than passing null.
		data.putExtra("result", new FindActivity.FindResult(item.getId(), item.mName+""));
		setResult(RESULT_OK,data);
		finish();
	}
	
	protected abstract String getUrl();
	
	protected abstract int getEventCode();
	
	public static class GetRunner extends SimpleBaseRunner{
		
		public GetRunner(String mNextUrl) {
			super(mNextUrl);
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			// A missing "list" key, or a missing "id" or "name" in an item, throws a JSONException
			// out of onEventRun.
			JSONObject jo = doPost(event, mUrl, null);
			JSONArray ja = jo.getJSONArray("list");
			final int length = ja.length();
			List<InfoItemAdapter.InfoItem> items = new ArrayList<InfoItemAdapter.InfoItem>();
			for(int i = 0;i < length;i++){
				final JSONObject joItem = ja.getJSONObject(i);
				items.add(new InfoItemAdapter.InfoItem(joItem.getString("id"), joItem.getString("name")));
			}
			event.addReturnParam(items);
			// Success is marked only after every item has been parsed.
			event.setSuccess(true);
		}
	}
	
}
