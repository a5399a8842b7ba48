/*
 * Shows one report's details in a sectioned list, starting from a Report passed in the intent or,
 * failing that, from an id that must be fetched first. onCreate reads the intent and lets a
 * subclass set URLs, event codes and classes in onInitParams; it then registers runners for the
 * detail and delete codes and registers itself as the update-UI plugin. Pull-to-refresh pushes the
 * detail event with mId, and onUpdateUI copies the name, store, location and remark into the info
 * items. Delete asks for confirmation first. Modify opens the fill activity with
 * REQUEST_CODE_MODIFY and, on RESULT_OK, can close this screen.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.report.ReportFillActivity.Report;
import com.garbenor.waiqing_dichan.R;

public abstract class ReportDetailActivity extends DetailActivity implements DetailActivity.UpdateUIActivityPlugin<Report>{
	
	protected static final int REQUEST_CODE_MODIFY = 837;
	
	protected boolean 					mIsTabButtonAdded;
	protected Report					mReport;
	
	protected Class<? extends ReportFillActivity>	toFillClazz;
	protected int					code_detail,code_delete;	
	protected int					code_modify;
	
	protected int					mInfoItemStoreId = R.string.store;
	protected int					mInfoItemNameId = R.string.customer;
	protected int					mInfoItemLocationId = com.garbenor.library.R.string.location;
	protected int					mInfoItemUName = R.string.report_uname;
	protected int					mInfoItemTime = R.string.report_time;
	protected int					mInfoItemRemark = R.string.remark;
	
	protected boolean ifJumpListActivityOnModifySuccess = true;
	
	protected String mId;
	
	protected String				detail_url,delete_url;
	protected Class<? extends Report> detailDataClazz;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When there is no "data" extra, the first load hides the view and only the "id" extra is
		// kept, so nothing shows until the detail event returns.
		mReport = (Report)getIntent().getSerializableExtra("data");
		if(mReport == null){
			setIsHideViewFirstLoad(true);
			mId = getIntent().getStringExtra("id");
		}else{
			mId = mReport.getId();
		}
		// Subclasses set detail_url, delete_url, detailDataClazz, the event codes and toFillClazz
		// here. This has to run before the runners are registered below, because those lines read
		// these fields once.
		onInitParams();
		
		super.onCreate(savedInstanceState);
		initDefaultTabButton();
		// the delete tab that onTabButtonClicked handles; updateBaseItem shows it when is_del
		mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_del);
		mTabButtonAdapter.hideItem(R.string.delete);
		registerPlugin(this);
		// mReport is still null here when the screen was launched with only an id.
		updateBaseItem(mReport);
		
		mEventManager.registerEventRunner(code_detail, new SimpleGetDetailRunner(detail_url,detailDataClazz));
		mEventManager.registerEventRunner(code_delete, new ReportDeleteRunner(delete_url));
		mTabButtonAdapter.setItemEqualWidth(true);
		
		bindUpdateEventCode(code_modify);
	}

	/**
	 * Hook that does nothing by default.
	 */
	protected void onInitParams(){};
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = FunUtils.getDetailTitle(this);
	}
	
	/**
	 * Same as the five-argument launch, with no extra bundle.
	 */
	public static void launch(Activity aty,Report report,Class<?> cls,PatrolParams pp){
		launch(aty, report, cls, pp, null);
	}
	
	/**
	 * The report goes under "data", which onCreate reads back, and patrol parameters go under
	 * "patrol" only when given. The bundle is merged last, so any "data" or "patrol" key in it
	 * replaces the values put here.
	 */
	public static void launch(Activity aty,Report report,Class<?> cls,PatrolParams pp,Bundle bundle){
		Intent i = new Intent(aty, cls);
		i.putExtra("data", report);
		if(pp != null){
			i.putExtra("patrol", pp);
		}
		if(bundle != null){
			i.putExtras(bundle);
		}
		aty.startActivity(i);
	}
	
	/**
	 * Fills in the delete confirmation message.
	 */
	protected abstract String getTitleTag();
	
	@Override
	public void onPullDownToRefresh() {
		// Refresh always fetches by id, so it also works when the screen was opened without a
		// Report.
		pushEventRefresh(code_detail, mId);
	}
	
	/**
	 * Empty because a detail view has no paging.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		
		// The layout is an optional 14dp spacer, then one info section that starts with customer
		// and location; subclasses add more rows in onFitInfoItemAdapter.
		mSectionAdapter = new SectionAdapter();
		if(onPreAddSection(mSectionAdapter)){
			BlankAdapter blankAdapter = new BlankAdapter(SystemUtils.dipToPixel(this, 14));
			mSectionAdapter.addSection(blankAdapter);
		}
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.addDetailItem(mInfoItemNameId);
		adapter.addDetailItem(mInfoItemLocationId);
		mSectionAdapter.addSection(adapter);
		
		onFitInfoItemAdapter(adapter);
		
		return mSectionAdapter;
	}

	/**
	 * Return false to leave out the leading blank spacer.
	 */
	protected boolean onPreAddSection(SectionAdapter section){
		return true;
	}
	
	protected abstract InfoItemAdapter onFitInfoItemAdapter(InfoItemAdapter adapter);
	
	@Override
	public void onUpdateUI(Report report) {
		// Keeping the fresh report here means a later modify sends the updated data under "data"
		// in onInitLaunchFillActivityBundle.
		mReport = report;
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemNameId, mReport.name);
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemStoreId, mReport.store);

		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemLocationId, mReport.location);
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemRemark, mReport.remark);
		
		updateLocationDesc(mInfoItemLocationId, mReport.location, false);
	}


	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		// Tab ids are compared as resolved strings, matching the R.string.delete label the tab was
		// added with in onCreate.
		if(bi.getId().equals(getString(R.string.delete))){
			showYesNoDialog(R.string.yes, R.string.no, 
					getString(R.string.dialog_delete_report_msg,getTitleTag()),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									// Only the positive button deletes; the event carries mId and
									// shows the delete toast when it succeeds.
									pushEventSuccessFinish(code_delete,  R.string.toast_delete_success, mId);
								}
							}
						});
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Subclasses clear ifJumpListActivityOnModifySuccess to stay on this screen after a
		// successful edit instead of finishing.
		if(requestCode == REQUEST_CODE_MODIFY && resultCode == RESULT_OK){
			if(ifJumpListActivityOnModifySuccess){
				finish();
			}
		}
	}
	
	
	@Override
	protected boolean onInitLaunchFillActivityBundle(Bundle bundle) {
		super.onInitLaunchFillActivityBundle(bundle);
		// Returns true only when a Report can be passed under "data"; with just an id and no
		// loaded detail it returns false.
		if(mReport != null){
			bundle.putSerializable("data", mReport);
			return true;
		}
		return false;
	}
	
	@Override
	protected Class<?> getFillActivityClass() {
		// Falls back to the base fill class when no subclass set toFillClazz.
		return toFillClazz == null ? super.getFillActivityClass() : toFillClazz;
	}
	
	@Override
	protected int getLaunchFillActivityRequestCode() {
		// Must match the code that onActivityResult checks.
		return REQUEST_CODE_MODIFY;
	}
}
