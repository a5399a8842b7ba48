/*
 * Base list screen for one kind of report, driven by event codes that a subclass supplies through
 * initEventAndRunner during initReportActivity. onCreate checks those codes, binds the delete and
 * modify events, registers the list runner and maps find filters to HTTP parameters. When opened
 * with PatrolParams, the request is limited to that patrol, day and data type and uses a separate
 * layout. Pull-to-refresh and load-more both push the list event code with the values from
 * buildHttpValues.
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.offline.OfflineUploadData;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public abstract class ReportActivity<T extends ReportFillActivity.Report> extends PerspectiveActivity<T> implements View.OnClickListener{

	/**
	 * Event codes set by the subclass through initEventAndRunner; a zero value counts as not set.
	 */
	private int code_add;
	private int code_list;
	private int code_delete;
	private int code_modify;
	private EventManager.OnEventRunner listRunner;
	protected PatrolParams mPatrolParams;
	protected String data_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so they are already set if the base class setup calls
		// onInitAttribute or updateAddAdapter, which both read them.
		mPatrolParams = (PatrolParams) getIntent().getSerializableExtra("patrol");
		data_type = getIntent().getStringExtra("data_type");
		
		super.onCreate(savedInstanceState);
		
		// The subclass must call initEventAndRunner here, or the check below throws.
		initReportActivity();
		if(code_add == 0 || code_delete == 0 || code_modify == 0
				|| code_modify == 0 || listRunner == null){
			throw new NullPointerException("code_add == 0 || code_delete == 0 || code_modify == 0"
					+ "|| code_modify == 0 || listRunner == null");
		}

		bindTriggerDeleteEventCode(code_delete);
		bindTriggerModifyEventCode(code_modify);
		mEventManager.registerEventRunner(code_list, listRunner);
		
		registerFindGroupIdToHttpConvertProvider(R.string.report_find_by_time, new TimeFindResultToHttpValueProvider());
		registerFindGroupIdToHttpConvertProvider(R.string.report_find_by_name, 
				new DefaultIdToEmptyFindResultToHttpValueProvider("clientall", "cli_id"));
		registerFindGroupIdToHttpConvertProvider(R.string.report_find_by_goods, 
				new DefaultIdToEmptyFindResultToHttpValueProvider("goods_all", "mer_id"));
		registerFindGroupIdToHttpConvertProvider(R.string.report_find_by_sender, new PeopleFindResultToHttpValueProvider());
		

		// Default uid for the current look type. The patrol branch below may replace it.
		putHttpNameValues("uid", WUtils.handleLookTypeUidHttpParam("", mLookType));

		if( mPatrolParams != null){
			putHttpNameValues("pat_cli_id", mPatrolParams.patrol_cli_id);
			putHttpNameValues("day_time", String.valueOf(mPatrolParams.day_time));
			putHttpNameValues("data_type", String.valueOf(mPatrolParams.data_type));
			String uid = getIntent().getStringExtra("uid");
			// Viewing one's own patrol uses look type "1". For another user's patrol the add entry
			// is hidden and that user's uid is sent.
			if(IMKernel.isLocalUser(uid)){
				putHttpNameValues("uid", WUtils.handleLookTypeUidHttpParam("", "1"));
				
			}else{
				if(mAddAdapter != null)
					mAddAdapter.setIsShow(false);
				putHttpNameValues("uid", uid);
			}
		}
	}

	@Override
	protected void updateAddAdapter() {
		if(mAddAdapter != null){
			// The add entry shows only when no data_type extra was given.
			if(TextUtils.isEmpty(data_type)){
				mAddAdapter.setIsShow(true);
			}else{
				mAddAdapter.setIsShow(false);
			}
		}
	}
	
	@Override
	protected void onItemClick(T item) {
		ReportDetailActivity.launch(this, item, getDetailActivityClass(),mPatrolParams);
	}
	
	protected abstract void initReportActivity();
	
	protected void initEventAndRunner(int code_add,int code_delete,int code_modify,int code_list,
			EventManager.OnEventRunner listRunner){
		this.code_add = code_add;
		this.code_delete = code_delete;
		this.code_list = code_list;
		this.code_modify = code_modify;
		this.listRunner = listRunner;
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Patrol mode uses the layout with tab buttons in place of the base layout.
		if(mPatrolParams != null){
			ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		}
	}
	
	@Override
	protected String onBuildNoResultText() {
		StringBuffer sb = new StringBuffer(getString(R.string.no_result_prefix))
											.append(getFunctionName()).append(getString(R.string.no_result_suffix));
		return sb.toString();
	}

	@Override
	protected String getFunctionName() {
		return FunUtils.getFunName(this);
	}

	@Override
	protected void onOfflineUploadDataUpdated(OfflineUploadData data) {
		// In patrol mode offline data is reloaded in full rather than handed to the base class.
		if(mPatrolParams != null){
			loadOfflineUploadDatas();
		}else{
			super.onOfflineUploadDataUpdated(data);
		}
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(code_list, buildHttpValues());
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(code_list, buildHttpValues());
	}

	@Override
	protected HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = super.buildHttpValues();
		// data_type defaults to "1", or takes the intent extra. Patrol mode then replaces it: with
		// PatrolParams data_type 2, "2" is sent whatever the extra says.
		if(TextUtils.isEmpty(data_type)){
			values.put("data_type","1");
		}else{
			values.put("data_type",data_type);
		}
		if(mPatrolParams != null){
			values.put("pat_cli_id", mPatrolParams.patrol_cli_id);
			values.put("data_type", String.valueOf(mPatrolParams.data_type));
			values.put("day_time", String.valueOf(mPatrolParams.day_time));
		}
		return values;
	}

	@Override
	protected boolean checkTriggerAdd() {
		// In patrol mode an add event always counts, whatever the base check decides.
		return mPatrolParams != null || super.checkTriggerAdd();
	}

	 
	@Override
	protected void onTriggerAddEvent(Event event) {
		// The list reloads after an add event, and is not updated in place.
		if(checkTriggerAdd()){
			startRefresh();
		}
	}
}
