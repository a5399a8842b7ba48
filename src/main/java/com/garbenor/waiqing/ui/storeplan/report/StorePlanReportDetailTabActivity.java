/*
 * Builds a report-detail screen whose tabs come from the server's module list. After authorization
 * succeeds it requests the store's modules and turns each id other than "1" into a Module. It
 * fills the title drop-down with their names and opens the first one. Choosing another name clears
 * the current tabs and results and rebuilds the tabs from that module's activity class. The chosen
 * module also decides which find screen the title's right button opens, and every tab intent
 * carries data type "2".
 */
package com.garbenor.waiqing.ui.storeplan.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.photo.PhotoFindActivity;
import com.garbenor.waiqing.ui.report.ReportFindActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class StorePlanReportDetailTabActivity extends PerspectiveTab2Activity
																	implements TitleMenuHelper.OnMenuSelectListener{
	
    private Module mModule;
    private TitleMenuHelper mTitleMenuHelper;
    /**
     * Modules in server order, without id "1". The list is rebuilt on each successful module
     * response.
     */
    private List<Module> mModuleList = new ArrayList<StorePlanReportDetailTabActivity.Module>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleMenuHelper = new TitleMenuHelper();
		// The menu is created empty here; onGetModulesSuccess adds the module names later.
		mTitleMenuHelper.create(this, mTextViewTitle, this);
		
		addTabButtonView();
		
		// Gives HTTP_StoreGetModules a runner, so the event pushed in requestGetModules has a
		// handler.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_StoreGetModules, new StorePlanBaseFillActivity.GetModulesRunner());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected String getFunctionId() {
		return "26";
	}
	
	protected void requestGetModules(){
		showXProgressDialog();

		// getPatType() is the event's only parameter. The result is handled in onEventRunEnd.
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_StoreGetModules, this, getPatType());
	}
	
	protected String getPatType(){
		return "1";
	}
	
	protected String getDataType(){
		return "2";
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		
		// Copying the module's find class before super makes the button open that module's find
		// screen. With no module selected yet, the inherited mFindClass is kept.
		if(mModule != null){
			mFindClass = mModule.mFindClass;
		}
		super.onTitleRightButtonClicked(v);
	}
	
	@Override
	public void OnMenuSelected(String item) {
		for(Module m : mModuleList){
			// A name that matches the module already shown is skipped, so reselecting it does not
			// reload the tabs.
			if(m.uname.equals(item) && !m.equals(mModule)){
				onModuleSelected(m);
			}
		}
		
	}
	
	protected void onModuleSelected(Module module){
		// Cached find results and old tab activities are dropped so the new module's tabs start
		// empty.
		mMapPosToResults.clear();
		clearActivitys();
		
		mModule = module;
		
		mTextViewTitle.setText(mModule.title);
		
		initTab(module.mClass, WQApplication.isLeader());
		
		// Calls the base onGetAuthSuccess directly. This class's own override would only request
		// the modules again.
		super.onGetAuthSuccess(mViewType);
	}

	@Override
	protected void onGetAuthSuccess(int view_type) {
		// The view type is saved and the base handling is put off until onModuleSelected passes it
		// on.
		mViewType = view_type;
		requestGetModules();
	}
	
	protected void onGetModulesSuccess(List<String> modules){
		mModuleList.clear();
		// For example, ["1","2","11"] gives the order and summary modules, and the order module is
		// opened first.
		for(String moduleId : modules){
			// module "1" is the store plan itself and is not listed
			if(!"1".equals(moduleId)){
				mModuleList.add(new Module(moduleId));
			}
		}
		
		TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
		for(Module m : mModuleList){
			adapter.addItem(m.uname);
		}

		if(mModuleList.size() > 0){
			Module m = mModuleList.get(0);
			adapter.setSelectItem(m.uname);
			onModuleSelected(m);
		}

		mTitleMenuHelper.updateTitle(false);
	}
	
	@Override
	protected void addTab(String text, Intent i) {
		// The extra is added before super, so each tab activity receives getDataType().
		i.putExtra("data_type", getDataType());
		super.addTab(text, i);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_StoreGetModules){
			dismissXProgressDialog();
			if(event.isSuccess()){
				List<String> modules = event.findReturnParam(List.class);
				if(modules.size() > 0){
					onGetModulesSuccess(modules);
					// The find button is added only after a non-empty module list has been
					// handled.
					addTextButtonInTitleRight(R.string.find);
				}else{
					showNoModules();
				}
			}else{
				handleEventFail(event);
			}
		}
	}
	
	protected void showNoModules(){
		mTextViewTitle.setText(R.string.report_detail);
		mTextViewTitle.setClickable(false);
		mScreen.showFailView();
		// The failure message is set only while mIsResume is true.
		if(mIsResume){
			mScreen.setFailText(getString(R.string.store_plan_detail_no_modules));
		}
	}
	
	/**
	 * Maps a numeric module id to a menu name, a function id, a tab activity class and a find
	 * activity class. Integer.parseInt throws NumberFormatException for an id that is not a
	 * number.
	 */
	public static class Module extends IDObject{
		
		private static final long serialVersionUID = 1L;

		Class<? extends Activity> mClass;
		Class<? extends FindActivity> mFindClass;
		String title;
		String uname;
		String funid;
		
		public Module(String id) {
			super(id);
			
			Context context = XApplication.getApplication();
			String prefix = context.getString(R.string.report_detail)+"-";
			
			// Ids 2 to 10 set only the name and function id. Id 11 also fixes both classes. Any
			// other id leaves the name, function id and classes null.
			switch (Integer.parseInt(id)) {
			case 2:
				uname = context.getString(R.string.report_order);
				funid = "12";
				break;
			case 3:
				uname = context.getString(R.string.report_storage);
				funid = "13";
				break;
			case 4:
				uname = context.getString(R.string.report_sale);
				funid = "14";
				break;
			case 5:
				uname = context.getString(R.string.report_returns);
				funid = "15";
				break;
			case 6:
				uname = context.getString(R.string.report_arrival);
				funid = "16";
				break;
			case 7:
				uname = context.getString(R.string.report_tag_date);
				funid = "17";
				break;
			case 8:
				uname = context.getString(R.string.chenlie);
				funid = "22";
				break;
			case 9:
				uname = context.getString(R.string.jingpin);
				funid = "23";
				break;
			case 10:
				uname = context.getString(R.string.camera_upload);
				funid = "18";
				break;
			case 11:
				uname = context.getString(R.string.report_summary);
				funid = "29";
				mClass = SummaryActivity.class;
				mFindClass = PhotoFindActivity.class;
				break;
			default:
				break;
			}
			
			// When either class is still missing, both are resolved from the function info for
			// funid, and ReportFindActivity is used if no find class is found.
			if(mClass == null || mFindClass == null){
				FunctionInfo fi = WQApplication.getFunctionInfoNoFilter(funid);
				mClass = (Class<? extends Activity>) FunReflectManager.getSubActivityClass(fi);
				mFindClass = FunReflectManager.getFindActivityClass(fi);
				if(mFindClass == null){
					mFindClass = ReportFindActivity.class;
				}
			}
			
			// For example, id 4 gives the report_detail text, then "-", then the report_sale text.
			title = prefix + uname;
		}
	}

}
