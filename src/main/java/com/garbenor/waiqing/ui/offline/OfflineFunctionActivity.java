/*
 * Shows the functions that have offline data, each with a badge counting its pending uploads, and
 * opens the chosen function on click. onCreate fills the adapter once from OfflineManager's
 * function ids and then listens for removal and update events on offline upload data. Those events
 * only redraw the list, and each redraw reads the counts again in getView.
 */
package com.garbenor.waiqing.ui.offline;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

public class OfflineFunctionActivity extends PullToRefreshTabButtonActivity{
	
	private FunctionAdapter mFunctionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These flags are set before super.onCreate so they are already in place when it runs.
		setUseDefaultAnimation(false);
		setIsCreateRefresh(false);
		super.onCreate(savedInstanceState);
		disableRefresh();
		
		// mFunctionAdapter is created by onCreateAdapter and must already exist here. Ids with no
		// FunctionInfo are skipped.
		Collection<String> funIds = OfflineManager.getInstance().getOfflineFunIds();
		for(String id : funIds){
			FunctionInfo fi = WQApplication.getFunctionInfo(id);
			if(fi != null){
				mFunctionAdapter.addItem(fi);
			}
		}
		
		addAndManageEventListener(WQEventCode.Notify_OfflineUploadDataRemoved);
		addAndManageEventListener(WQEventCode.Notify_OfflineUploadDataUpdated);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.offline_function;
	}

	/**
	 * Pull-to-refresh and load-more do nothing, because the list is built once in onCreate.
	 */
	@Override
	public void onPullDownToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		return mFunctionAdapter = new FunctionAdapter();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof FunctionInfo){
			FunctionInfo fi = (FunctionInfo) item;
			WUtils.launchFunctionActivity(this, fi, true);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		final int code = event.getEventCode();
		if(code == WQEventCode.Notify_OfflineUploadDataRemoved
				|| code == WQEventCode.Notify_OfflineUploadDataUpdated){
			// The item set does not change; notifying only makes getView re-read each badge count.
			mFunctionAdapter.notifyDataSetChanged();
		}
	}
	
	private static class FunctionAdapter extends SetBaseAdapter<FunctionInfo>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate( parent.getContext(), R.layout.offline_adapter_function);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivIcon);
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			TextView number = (TextView) convertView.findViewById(R.id.tvNumber);
			
			FunctionInfo fi = (FunctionInfo) getItem(position);
			iv.setImageResource(fi.mResId);
			tv.setText(fi.mName + parent.getContext().getString(R.string.offline_with_brackets));
			// A count of zero or less hides the badge, while a count of 3 shows "3". Visibility is
			// set in both branches because rows are recycled.
			int count = OfflineManager.getInstance().readUploadDataCount(fi.getId());
			if(count <= 0){
				number.setVisibility(View.GONE);
			}else{
				number.setVisibility(View.VISIBLE);
				number.setText(String.valueOf(count));
			}
			return convertView;
		}
		
	}
	
}
