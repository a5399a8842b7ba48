/*
 * Shows a pull-to-refresh, pageable list of clients for a given visit count, fetched from
 * /visit/timecli as IdAndName rows. The HTTP map handed in by the launching activity is sent as it
 * stands with both refresh and load-more requests. Its times value also fills the title. Tapping a
 * row opens that client's detail together with its visit record.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class ClientVisitTimesActivity extends SimplePullToRefreshActivity<IdAndName>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WUtils.initBottomTabUI(this);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientVisitTimes,
				new SimpleGetListRunner("/visit/timecli", IdAndName.class));
		
		// times falls back to "0" when there is no map or its value is empty; for example, a
		// launch without a map titles the screen with "0".
		String times = null;
		HashMap<String, String> map = ActivityValueTransfer.getInputHttpMapValue(this);
		if(map != null){
			times = map.get("times");
		}
		if(TextUtils.isEmpty(times)){
			times = "0";
		}
		mTextViewTitle.setText(getString(R.string.clientvisit_times_title ,times));
		// The empty-state text is the prefix followed by the title that was just formatted.
		setNoResultText(getString(R.string.no_result_prefix) + mTextViewTitle.getText());
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Uses the layout variant that includes a bottom tab bar.
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}

	@Override
	protected SetBaseAdapter<IdAndName> onCreateSetAdapter() {
		return new ItemAdapter();
	}
	
	@Override
    public void onPullDownToRefresh() {
    	// Refresh and load-more send the same input map; paging differs only through
    	// pushEventRefresh and pushEventLoad.
    	pushEventRefresh(WQEventCode.HTTP_ClientVisitTimes, ActivityValueTransfer.getInputHttpMapValue(this));
    }
    
    @Override
    public void onStartLoadMore(XEndlessAdapter adapter) {
    	pushEventLoad(WQEventCode.HTTP_ClientVisitTimes, ActivityValueTransfer.getInputHttpMapValue(this));
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, Object item, View view) {
    	super.onItemClick(parent, item, view);
    	// Skips any clicked item that is not an IdAndName.
    	if(item instanceof IdAndName){
    		IdAndName idn = (IdAndName) item;
    		ClientManageDetailTabActivity.launchWithVisitRecord(this, idn.id, idn.name);
    	}
    }
	
	private static class ItemAdapter extends SetBaseAdapter<IdAndName>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is none to recycle; just the name text is rebound
			// each time.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_adapter_times);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			IdAndName idn = (IdAndName) getItem(position);
			tvName.setText(idn.name);
			return convertView;
		}
		
	}

}
