/*
 * Shows the client records saved under ClientPurchaseRecordsActivity.KEY_RECENT. They are read
 * once in onCreate, with refresh disabled and load-more empty, since the data is local. Rows use
 * PurchaseRecordAdapter without stock numbers. Tapping a record opens its goods purchase records
 * just as the main list does, but without saving it again.
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.WQScreen;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity.PurchaseRecord;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity.PurchaseRecordAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class CompanyPurchaseRecentSelectActivity extends SimplePullToRefreshActivity<PurchaseRecord> implements WQScreen.OfflineKeepTitle{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list comes only from local storage, so pull-down refresh has nothing to fetch.
		disableRefresh();
		setNoResultTextId(R.string.no_result_company_recent_select);
		WUtils.initBottomTabUI(this);
		List<PurchaseRecord> records = RecentUseHelper.readAll(ClientPurchaseRecordsActivity.KEY_RECENT);
		// checkNoResult runs after the replace so the no-result text appears when nothing has been
		// saved yet.
		mSetAdapter.replaceAll(records);
		checkNoResult();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.clientmanage_recentselect;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	@Override
	public void onPullDownToRefresh() {
	}

	@Override
    public void onItemClick(AdapterView<?> parent, Object item, View view) {
        super.onItemClick(parent, item, view);
        if(item instanceof PurchaseRecord){
            PurchaseRecord pr = (PurchaseRecord) item;
            Bundle b = new Bundle();
            GoodsPurchaseRecordsActivity.buildLaunchBundle(b, 
                    pr.getId(), pr.name, "" + pr.stock_num);
            SystemUtils.launchActivity(this, GoodsPurchaseRecordsActivity.class, b);
        }
    }
	
	@Override
	protected SetBaseAdapter<PurchaseRecord> onCreateSetAdapter() {
		// Stock numbers are hidden in this list.
		return new PurchaseRecordAdapter().setShowNum(false);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}
}
