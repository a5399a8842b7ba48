/*
 * Shows four offline data sets (clients, goods, purchase records, store patrol records), each
 * identified by a path string, with one button per set whose look reflects whether that set was
 * ever downloaded and whether a download is running. Button clicks and the download-all dialog
 * pass paths to the shared OfflineManager singleton through requestDownload, which re-renders the
 * matching section right away. Results come back as HTTP_DownloadOfflineData events in
 * onEventRunEnd, which re-renders the same section: success shows the "is new" state, failure
 * shows the download/update states again with a toast. onResume re-renders the record section when
 * the chosen purchase-client ids change.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class OfflineActivity extends XBaseActivity implements View.OnClickListener{
	
	@ViewInject(id=R.id.pbClient)
	ProgressBar mBarClient;
	@ViewInject(id=R.id.pbGoods)
	ProgressBar mBarGoods;
	@ViewInject(id=R.id.pbRecord)
	ProgressBar mBarRecord;
	@ViewInject(id=R.id.pbStore)
	ProgressBar mBarStore;
	
	@ViewInject(id=R.id.tvClient)
	TextView mTextViewClient;
	@ViewInject(id=R.id.tvClientTime)
	TextView mTextViewClientTime;
	@ViewInject(id=R.id.tvGoods)
	TextView mTextViewGoods;
	@ViewInject(id=R.id.tvGoodsTime)
	TextView mTextViewGoodsTime;
	@ViewInject(id=R.id.tvRecord)
	TextView mTextViewRecord;
	@ViewInject(id=R.id.tvRecordTime)
	TextView mTextViewRecordTime;
	@ViewInject(id=R.id.tvRecordNumber)
	TextView mTextViewRecordNumber;	
	@ViewInject(id=R.id.tvStore)
	TextView mTextViewStore;
	@ViewInject(id=R.id.tvStoreTime)
	TextView mTextViewStoreTime;
	
	@ViewInject(id=R.id.btClient)
	View mButtonClient;
	@ViewInject(id=R.id.btGoods)
	View mButtonGoods;
	@ViewInject(id=R.id.btRecord)
	View mButtonRecord;
	@ViewInject(id=R.id.btStore)
	View mButtonStore;
	@ViewInject(id=R.id.btDownLoad)
	View mButtonDownLoad;
	@ViewInject(id=R.id.btManage)
	View mButtonManage;
	
	@ViewInject(id=R.id.viewClient)
	View mViewClient;
	@ViewInject(id=R.id.viewGoods)
	View mViewGoods;
	@ViewInject(id=R.id.viewRecord)
	View mViewRecord;
	@ViewInject(id=R.id.viewStore)
	View mViewStore;
	@ViewInject(id=R.id.tvMyStore)
	TextView mTextViewMyStore;
	
	@ViewInject(id=R.id.viewRecordManage)
	View mViewRecordManage;
	
	/**
	 * Request code passed when the record button opens the purchase-client chooser.
	 */
	private int RequestCode_ChooseClient =1001;
	private OfflineManager mOfflineManager = OfflineManager.getInstance();
	/**
	 * Last chosen-client id string seen by onResume; it starts null, so the first resume with any
	 * non-empty ids re-renders the record section.
	 */
	private String mCurrentChooseClientIds;
	/**
	 * Paths ticked in the download-all dialog; showDialog rebuilds it and the dialog rows toggle
	 * entries, so each path appears at most once.
	 */
	private List<String> mUrlList = new ArrayList<String>();
	/**
	 * Null until showDialog first runs; setSelect and checkDownloadList dereference it, so they
	 * are only reached from dialog clicks.
	 */
	private Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAndManageEventListener(WQEventCode.HTTP_DownloadOfflineData);
		// Must run before the listener wiring below, because the injected view fields are null
		// until this call fills them.
		FinalActivity.initInjectedView(this);
		
		mButtonClient.setOnClickListener(this);
		mButtonGoods.setOnClickListener(this);
		mButtonRecord.setOnClickListener(this);
		mButtonStore.setOnClickListener(this);
		mButtonDownLoad.setOnClickListener(this);
		mButtonManage.setOnClickListener(this);
		
		// The first render uses update=true, so each section shows download/update states with
		// their times rather than the "is new" state.
		updateClientUI(true);
		updateGoodsUI(true);
		updateRecordUI(true);
		updateStoreUI(true);
		
		WUtils.initBottomTabUI(this);
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.offline_data;
		baseAttribute.mActivityLayoutId = R.layout.offline_activity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		String cliendIds = OfflineManager.getInstance().readChoosePurchaseClient();
		// An empty id string is ignored, so only a changed non-empty selection triggers a record
		// re-render.
		if(!TextUtils.isEmpty(cliendIds) && !TextUtils.equals(cliendIds, mCurrentChooseClientIds)){
			mCurrentChooseClientIds = cliendIds;
			updateRecordUI(true);
		}
	}
	
	/**
	 * With update=true the state is chosen from two checks: a stored download time of 0 means
	 * never downloaded (Download, or DownLoading while a download runs), any other time means
	 * Update or Updating with that time shown. update=false is used after a successful download
	 * and shows the disabled "is new" state.
	 */
	private void updateClientUI(boolean update){
		if(update){
			if(mOfflineManager.getDownloadDataTime("/offline/downclient") == 0){
				if(mOfflineManager.isDownloading("/offline/downclient",Company.class)){
					setStateDownLoading(mButtonClient,mBarClient,mTextViewClient);
				}else{
					setStateDownLoad(mButtonClient,mBarClient,mTextViewClient);
				}
				mTextViewClientTime.setText(R.string.offline_no_download);
			}else{
				if(mOfflineManager.isDownloading("/offline/downclient",Company.class)){
					setStateUpdating(mButtonClient,mBarClient,mTextViewClient);
				}else{
					setStateUpdate(mButtonClient, mBarClient, mTextViewClient);
				}
				mTextViewClientTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downclient"))));
			}
		}else{
			setStateIsNew(mButtonClient,mBarClient,mTextViewClient);
			mTextViewClientTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downclient"))));
		}
	}
	private void updateGoodsUI(boolean update){
		if(update){
			if(mOfflineManager.getDownloadDataTime("/offline/downgoods") == 0){
				if(mOfflineManager.isDownloading("/offline/downgoods",Goods.class)){
					setStateDownLoading(mButtonGoods,mBarGoods,mTextViewGoods);
				}else{
					setStateDownLoad(mButtonGoods,mBarGoods,mTextViewGoods);
				}
				mTextViewGoodsTime.setText(R.string.offline_no_download);
			}else{
				if(mOfflineManager.isDownloading("/offline/downgoods",Goods.class)){
					setStateUpdating(mButtonGoods,mBarGoods,mTextViewGoods);
				}else{
					setStateUpdate(mButtonGoods, mBarGoods, mTextViewGoods);
				}
				mTextViewGoodsTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downgoods"))));
			}
		}else{
			setStateIsNew(mButtonGoods,mBarGoods,mTextViewGoods);
			mTextViewGoodsTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downgoods"))));
		}
	}
	/**
	 * Same state choice as updateClientUI, and also hides the record-manage panel until records
	 * were downloaded once, then shows it with the chosen-client count.
	 */
	private void updateRecordUI(boolean update){
		if(update){
			if(mOfflineManager.getDownloadDataTime("/offline/downclientorder") == 0){
				if(mOfflineManager.isDownloading("/offline/downclientorder",GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class)){
					setStateDownLoading(mButtonRecord,mBarRecord,mTextViewRecord);
				}else{
					setStateDownLoad(mButtonRecord,mBarRecord,mTextViewRecord);
				}
				mViewRecordManage.setVisibility(View.GONE);
				mTextViewRecordTime.setText(R.string.offline_no_download);
			}else{
				if(mOfflineManager.isDownloading("/offline/downclientorder",GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class)){
					setStateUpdating(mButtonRecord,mBarRecord,mTextViewRecord);
				}else{
					setStateUpdate(mButtonRecord,mBarRecord,mTextViewRecord);
				}
				mViewRecordManage.setVisibility(View.VISIBLE);
				mTextViewRecordTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downclientorder"))));
				mTextViewRecordNumber.setText(getString(R.string.offline_client_count,OfflineManager.getInstance().readChoosePurchaseClientCount()));
			}
		}else{
			setStateIsNew(mButtonRecord,mBarRecord,mTextViewRecord);
			mViewRecordManage.setVisibility(View.VISIBLE);
			mTextViewRecordTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downclientorder"))));
			mTextViewRecordNumber.setText(getString(R.string.offline_client_count,OfflineManager.getInstance().readChoosePurchaseClientCount()));
		}
	}
	
	/**
	 * Same state choice as updateClientUI, and also refreshes the "my store" label through
	 * setStoreUpdateTime whenever a download time exists.
	 */
	private void updateStoreUI(boolean update){
		if(update){
			if(mOfflineManager.getDownloadDataTime("/offline/downpatrol") == 0){
				if(mOfflineManager.isDownloading("/offline/downpatrol",StorePlanStaffDayActivity.Record.class)){
					setStateDownLoading(mButtonStore,mBarStore,mTextViewStore);
				}else{
					setStateDownLoad(mButtonStore, mBarStore, mTextViewStore);
				}
				mTextViewStoreTime.setText(R.string.offline_no_download);
			}else{
				if(mOfflineManager.isDownloading("/offline/downpatrol",StorePlanStaffDayActivity.Record.class)){
					setStateUpdating(mButtonStore,mBarStore,mTextViewStore);
				}else{
					setStateUpdate(mButtonStore, mBarStore, mTextViewStore);
				}
				setStoreUpdateTime();
				mTextViewStoreTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downpatrol"))));
			}
		}else{
			setStateIsNew(mButtonStore,mBarStore,mTextViewStore);
			setStoreUpdateTime();
			mTextViewStoreTime.setText(getString(R.string.offline_recent_update_time,DateFormatUtils.formatBarsYMdHm(mOfflineManager.getDownloadDataTime("/offline/downpatrol"))));
		}
	}
	
	/**
	 * Reads getUpdateDataTime, not the download time. A value of 0 leaves the plain label;
	 * otherwise the month-day time is appended at 0.8 size. start is taken before the append, so
	 * if the label text is 4 chars long the span covers index 4 to the end and only the suffix
	 * shrinks.
	 */
	protected void setStoreUpdateTime(){
		long update_time = OfflineManager.getInstance().getUpdateDataTime("/offline/downpatrol");
		if(update_time == 0){
			mTextViewMyStore.setText(R.string.offline_my_store);
		}else{
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(getString(R.string.offline_my_store));
			int start = ssb.length();
			ssb.append(getString(R.string.offline_new_update_time,DateFormatUtils.format(update_time,DateFormatUtils.dfBarsMd)));
			ssb.setSpan(new RelativeSizeSpan(0.8f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTextViewMyStore.setText(ssb);
		}
	}

	@Override
	public void onClick(View v) {
		// One handler serves both the activity's buttons and the dialog's views, because
		// showDialog registers this activity on each dialog view.
		switch (v.getId()) {
		case R.id.btClient:
			requestDownload("/offline/downclient",false);
			break;
		case R.id.btGoods:
			requestDownload("/offline/downgoods",false);
			break;
		case R.id.btRecord:{
			// With no chosen purchase clients, the record button opens the chooser instead of
			// downloading.
			if(OfflineManager.getInstance().readChoosePurchaseClientCount() > 0){
				requestDownload("/offline/downclientorder",false);
			}else{
				SystemUtils.launchActivityForResult(this, ChooseOfflinePurchaseClientActivity.class, RequestCode_ChooseClient);
			}
			break;
		}
		case R.id.btStore:
			requestDownload("/offline/downpatrol",false);
			break;
		case R.id.btDownLoad:
			showDialog();
			break;
		case R.id.btnDialogCancel:
			dismissDialog();
			break;
		case R.id.btnDialogDownload:
			// An empty selection does nothing and leaves the dialog open; otherwise every ticked
			// path is requested with full=true before the dialog closes.
			if(mUrlList.size() > 0){
				for(String url : mUrlList){
					requestDownload(url,true);
				}
				dismissDialog();
			}
			break;
		case R.id.viewDialogClient:{
			if(mUrlList.contains("/offline/downclient")){
				mUrlList.remove("/offline/downclient");
				setSelect(R.id.ivDialogClient,false);
			}else{
				mUrlList.add("/offline/downclient");
				setSelect(R.id.ivDialogClient,true);
			}
			// Each toggle re-evaluates whether the dialog's download button is enabled.
			checkDownloadList();
			break;
		}
		case R.id.viewDialogGoods:{
			if(mUrlList.contains("/offline/downgoods")){
				mUrlList.remove("/offline/downgoods");
				setSelect(R.id.ivDialogGoods,false);
			}else{
				mUrlList.add("/offline/downgoods");
				setSelect(R.id.ivDialogGoods,true);
			}
			checkDownloadList();
			break;
		}
		case R.id.viewDialogRecord:{
			if(mUrlList.contains("/offline/downclientorder")){
				mUrlList.remove("/offline/downclientorder");
				setSelect(R.id.ivDialogRecord, false);
			}else{
				mUrlList.add("/offline/downclientorder");
				setSelect(R.id.ivDialogRecord, true);
			}
			checkDownloadList();
			break;
		}
		case R.id.viewDialogStore:{
			if(mUrlList.contains("/offline/downpatrol")){
				mUrlList.remove("/offline/downpatrol");
				setSelect(R.id.ivDialogStore,false);
			}else{
				mUrlList.add("/offline/downpatrol");
				setSelect(R.id.ivDialogStore,true);
			}
			checkDownloadList();
			break;
		}
		case R.id.btManage:{
			Bundle b = new Bundle();
			// The "offline" flag tells the record list it was opened from this screen.
			b.putBoolean("offline", true);
			SystemUtils.launchActivity(this, LookOfflineClientPurchaseRecordActivity.class, b);
			break;
		}
		}
	}
	
	/**
	 * Enables the dialog's download button with the red selector colour when at least one path is
	 * ticked; otherwise makes it non-clickable and gray.
	 */
	private void checkDownloadList(){
		TextView tv = (TextView) mDialog.findViewById(R.id.btnDialogDownload);
		if(mUrlList.size() > 0){
			tv.setClickable(true);
			tv.setTextColor(getResources().getColorStateList(R.color.selector_dialog_ok_btn_text_light_red));
		}else{
			tv.setClickable(false);
			tv.setTextColor(getResources().getColor(com.garbenor.library.R.color.gray));
		}
	}
	
	/**
	 * full=true always forwards the request; full=false forwards only when that path is not
	 * already downloading, so repeated taps on a section button don't queue duplicates. After
	 * forwarding, the section re-renders with update=true to pick up the in-progress state.
	 * Unknown paths are ignored.
	 */
	private void requestDownload(String url,boolean full){
		
		if(url.equals("/offline/downclient")){
			if(full || !mOfflineManager.isDownloading("/offline/downclient",Company.class)){
				mOfflineManager.requestDownload("/offline/downclient", Company.class,full);
				updateClientUI(true);
			}
		}else if(url.equals("/offline/downgoods")){
			if(full || !mOfflineManager.isDownloading("/offline/downgoods",Goods.class)){
				mOfflineManager.requestDownload("/offline/downgoods",Goods.class,full);
				updateGoodsUI(true);
			}
		}else if(url.equals("/offline/downclientorder")){
			if(full || !mOfflineManager.isDownloading("/offline/downclientorder",GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class)){
				mOfflineManager.requestDownload("/offline/downclientorder",GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class,full);
				updateRecordUI(true);
			}
		}else if(url.equals("/offline/downpatrol")){
			if(full || !mOfflineManager.isDownloading("/offline/downpatrol",StorePlanStaffDayActivity.Record.class)){
				mOfflineManager.requestDownload("/offline/downpatrol",StorePlanStaffDayActivity.Record.class, full);
				updateStoreUI(true);
			}
		}
	}

	/**
	 * Swaps the dialog row's check image between selected and unselected.
	 */
	private void setSelect(int id,boolean select){
		if(select){
			((ImageView)mDialog.findViewById(id)).setImageResource(R.drawable.gen_icon_check_s);
		}else{
			((ImageView)mDialog.findViewById(id)).setImageResource(R.drawable.gen_icon_check);
		}
	}
	
	/**
	 * Builds a new dialog each time and preselects every path, adding purchase records only when
	 * at least one client is chosen and hiding that row otherwise. For example, with 0 chosen
	 * clients mUrlList holds three paths and the record row is gone.
	 */
	protected void showDialog(){
		mDialog = new Dialog(this, R.style.dialog);
		mDialog.setContentView(R.layout.offline_dialog_download);
		mDialog.findViewById(R.id.viewDialogClient).setOnClickListener(this);
		mDialog.findViewById(R.id.viewDialogGoods).setOnClickListener(this);
		mDialog.findViewById(R.id.viewDialogRecord).setOnClickListener(this);
		mDialog.findViewById(R.id.viewDialogStore).setOnClickListener(this);
		
		mDialog.findViewById(R.id.btnDialogCancel).setOnClickListener(this);
		mDialog.findViewById(R.id.btnDialogDownload).setOnClickListener(this);
		mUrlList.clear();
		if(OfflineManager.getInstance().readChoosePurchaseClientCount() > 0){
			mUrlList.add("/offline/downclientorder");
		}
		mUrlList.add("/offline/downclient");
		mUrlList.add("/offline/downgoods");
		mUrlList.add("/offline/downpatrol");
		mDialog.findViewById(R.id.viewDialogRecord).setVisibility(OfflineManager.getInstance().readChoosePurchaseClientCount() <=0 ?View.GONE : View.VISIBLE);
		mDialog.show();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_DownloadOfflineData){
			String url = (String) event.getParamAtIndex(0);
			if(url.equals("/offline/downclient")){
				updateClientUI(!event.isSuccess());
			}else if(url.equals("/offline/downgoods")){
				updateGoodsUI(!event.isSuccess());
			}else if(url.equals("/offline/downclientorder")){
				updateRecordUI(!event.isSuccess());
			}else if(url.equals("/offline/downpatrol")){
				updateStoreUI(!event.isSuccess());
			}
			if(!event.isSuccess()){
				mToastManager.show(R.string.download_fail);
			}
		}
	}
	/**
	 * Guards against being called before any dialog exists.
	 */
	protected void dismissDialog(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
	
	/**
	 * Blue button, progress bar hidden, "download" label.
	 */
	private void setStateDownLoad(View view,ProgressBar bar,TextView textView){
		view.setBackgroundResource(R.drawable.btn_h60_blue);
		bar.setVisibility(View.GONE);
		textView.setText(R.string.offline_download);
		textView.setTextColor(getResources().getColor(R.color.white));
	}
	/**
	 * Green button with "update" label; also makes the button clickable again after setStateIsNew
	 * disabled it.
	 */
	private void setStateUpdate(View view,ProgressBar bar,TextView textView){
		view.setBackgroundResource(R.drawable.btn_h60_green);
		bar.setVisibility(View.GONE);
		textView.setText(R.string.offline_update);
		textView.setTextColor(getResources().getColor(R.color.white));
		view.setClickable(true);
	}
	
	/**
	 * Blue button with the progress bar visible while a first download runs.
	 */
	private void setStateDownLoading(View view,ProgressBar bar,TextView textView){
		view.setBackgroundResource(R.drawable.btn_h60_blue);
		bar.setVisibility(View.VISIBLE);
		textView.setText(R.string.offline_downloading);
		textView.setTextColor(getResources().getColor(R.color.white));
	}
	/**
	 * Green button with the progress bar visible while an update runs.
	 */
	private void setStateUpdating(View view,ProgressBar bar,TextView textView){
		view.setBackgroundResource(R.drawable.btn_h60_green);
		bar.setVisibility(View.VISIBLE);
		textView.setText(R.string.offline_updating);
		textView.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Removes the button background, grays the label and disables clicks until a later state
	 * restores them.
	 */
	private void setStateIsNew(View view,ProgressBar bar,TextView textView){
		view.setBackgroundDrawable(null);
		bar.setVisibility(View.GONE);
		textView.setText(R.string.offline_isnew);
		textView.setTextColor(getResources().getColor(com.garbenor.library.R.color.gray));
		view.setClickable(false);
	}
}
