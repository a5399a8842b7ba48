package com.garbenor.waiqing.ui.managereport;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.HomeWebViewActivity;
import com.garbenor.waiqing.activity.WebViewActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitSetupActivity;
import com.garbenor.waiqing.ui.daka.CheckInRecordTabActivity;
import com.garbenor.waiqing.ui.workreport.SetupWorkReportPeopleActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTabActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class ManageReportActivity extends HomeWebViewActivity{

	private View mViewRefresh;
	private View mViewSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clicks are matched against these two references by identity in onClick, and their
		// visibility follows the page load state.
		mViewRefresh = addImageButtonInRight(R.drawable.admin_nav_icon_refresh);
		mViewSet = addImageButtonInLeft(R.drawable.admin_nav_icon_menu);
		
		// The URL is requested through an event instead of being loaded directly here.
		pushEvent(WQEventCode.Http_GetWebViewUrl, "/manage/home");
		// These are the three codes checked in onEventRunEnd, so a successful save on one of the
		// settings screens refreshes this page.
		addAndManageEventListener(WQEventCode.HTTP_ManageReportSet);
		addAndManageEventListener(WQEventCode.HTTP_WorkReportSetUser);
		addAndManageEventListener(WQEventCode.HTTP_ClientVisitSetUser);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mHasTitle = false;
	}

	/**
	 * Overridden with an empty body so the base class's handling for this button does not run.
	 */
	@Override
	protected void onTitleRightButtonClicked(View v) {
		
	}

	@Override
	public void onClick(View v) {
		if(v == mViewSet){
			SystemUtils.launchActivity(this, ManageReportSetActivity.class);
		}else if(v == mViewRefresh){
			refresh();
		}else{
			// Clicks on any other view fall through to the base handler.
			super.onClick(v);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if((event.getEventCode() == WQEventCode.HTTP_ManageReportSet
				|| event.getEventCode() == WQEventCode.HTTP_WorkReportSetUser
				|| event.getEventCode() == WQEventCode.HTTP_ClientVisitSetUser)
			&& event.isSuccess()){
			refresh();
		}
	}

	@Override
	protected void onHandlePageFinish() {
		super.onHandlePageFinish();
		// After a failed load the buttons stay hidden, so a broken page offers neither refresh nor
		// settings.
		if(!isReceivedError()){
			mViewRefresh.setVisibility(View.VISIBLE);
			mViewSet.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onHandlePageError() {
		super.onHandlePageError();
		mViewRefresh.setVisibility(View.GONE);
		mViewSet.setVisibility(View.GONE);
	}

	@Override
	protected boolean onOverrideUrlLoading(String url){
		if(url.startsWith("xbwq://navigate.native.attendance_detail")){
			SystemUtils.launchActivity(this, CheckInRecordTabActivity.class);
		}else if(url.startsWith("xbwq://navigate.native.visit_list")){
			WUtils.launchFunctionActivity(this, "8");
		}else if(url.startsWith("xbwq://navigate.native.report_list/?params=")){
			// The "params" query value must be JSON with a "type" field, which is mapped to a
			// function id. Malformed JSON or a missing field is caught and logged, and nothing is
			// opened.
			String data = WUtils.getUrlParam(url, "params");
			try {
				JSONObject jo = new JSONObject(data);
				String type = jo.getString("type");
				String fun_id = WorkReportUtils.httpTypeToFunId(type);
				
				WUtils.launchFunctionActivity(this, fun_id);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(url.startsWith("xbwq://navigate.native.manage_setting")){
			SystemUtils.launchActivity(this, ManageReportSetActivity.class);
		}else if(url.startsWith("xbwq://navigate.native.user_stats_setting")){
			String dataString = WUtils.getUrlParam(url, "params");
			try {
				JSONObject data = new JSONObject(dataString);
				String fun_id = data.getString("fun_id");
				// A fun_id other than the four checked here opens nothing.
				if("8".equals(fun_id)){
					// 拜访
					SystemUtils.launchActivity(this, ClientVisitSetupActivity.class);
				}else if("35".equals(fun_id)
						|| "37".equals(fun_id)
						|| "36".equals(fun_id)){
					// 工作汇报
					Bundle b = new Bundle();
					b.putString("fun_id", fun_id);
					SystemUtils.launchActivity(this, SetupWorkReportPeopleActivity.class, b);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(url.startsWith("xbwq://navigate.native.report_stat")){
			try {
				JSONObject data = new JSONObject(WUtils.getUrlParam(url, "params"));
				String type = data.getString("type");
				String fun_id = WorkReportUtils.httpTypeToFunId(type);
				Bundle b = new Bundle();
				b.putString("fun_id", fun_id);
				SystemUtils.launchActivity(this, WorkReportStatisticTabActivity.class, b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(url.startsWith("http")){
			Bundle b = WebViewActivity.buildLaunchBundle(url, WUtils.getUrlParam(url, "title"), false, false);
			SystemUtils.launchActivity(this, BusinessAnalysisSubActivity.class, b);
		}
		return true;
	}
}
