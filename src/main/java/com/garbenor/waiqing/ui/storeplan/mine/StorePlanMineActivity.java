/*
 * Shows the logged-in user's own store plan for one chosen day, reusing the staff day list from
 * its parent. Changing the date bar updates mDate, retitles the screen, gives the record adapter
 * the day's start in seconds and reloads. After a successful reload it shows or hides the empty
 * view and deletes stored drafts whose plan entry is no longer listed. Sign-in, lost-visit and
 * report results patch the cached StaffDay lists in place. A full refresh happens only when a
 * signed entry is unknown or a plan-change notice is confirmed.
 */
package com.garbenor.waiqing.ui.storeplan.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.im.IMNotice;
import com.garbenor.waiqing.ui.store.lostvisit.Lostvisit;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitPlanDraft;
import com.garbenor.waiqing.ui.storeplan.StorePlanDraft;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.ui.storevisit.LinePlanActivity;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Map;

import org.json.JSONObject;

public class StorePlanMineActivity extends StorePlanStaffDayActivity 
	implements ChooseYMDateBar.OnChooseDateListener,View.OnClickListener,PullToRefreshPlugin.AdapterEmptyChecker{
	
	protected ChooseYMDateBar mChooseDateBar;
	/**
	 * Non-null while the plan-change dialog is open, so a second notice does not open another
	 * dialog.
	 */
	private Dialog mDialog;
	
	/**
	 * Holds the most recently added left title button, and onClick acts only when the clicked view
	 * is this one.
	 */
	private View mViewTitleLeft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Emptiness for pull-to-refresh is decided by onCheckAdapterEmpty, i.e. by the record
		// adapter's count.
		mPullToRefreshPlugin.setAdapterEmptyChecker(this);
		
		setNoResultTextId(R.string.store_plan_mine_no_result);
		
		String title = getString(R.string.today);
		mTextViewTitle.setText(title);
		mChooseDateBar = new ChooseYMDDateBar(); 
		mChooseDateBar.setIsLimit(false);
		mChooseDateBar.init(this);
		mChooseDateBar.create(mTabButtonAdapter, this);
		// mDate must come from the bar before updateDraft, which reads mDate rather than its
		// argument.
		mDate = mChooseDateBar.getChooseTime();
		updateDraft(mDate);
		
		addTextButtonInTitleRight(R.string.store_line_plan);
		addTextButtonInTitleLeft(R.string.store_plan_unplan_store);
		addTextButtonInTitleLeft(R.string.store_planout);
		
		// Each code registered here has its own branch in onEventRunEnd.
		addAndManageEventListener(WQEventCode.Notify_AddDraft);
		addAndManageEventListener(WQEventCode.Notify_DeleteDraft);
		addAndManageEventListener(WQEventCode.IM_Notice);
		addAndManageEventListener(WQEventCode.Notify_StorePlanDraftChanged);
		
		addAndManageEventListener(WQEventCode.HTTP_StoreSign);
		
		// Report add and delete results have no branch of their own. They fall into the final
		// success branch, which updates the matching Record and redraws the list.
		addAndManageEventListener(WQEventCode.HTTP_ReportOrderAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportStorageAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportSaleAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportReturnsAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportArrivalAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportDateAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportDisplayAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportCompeteAdd);
		addAndManageEventListener(WQEventCode.HTTP_PhotoAdd);
		addAndManageEventListener(WQEventCode.HTTP_ReportSummaryAdd);
		
		addAndManageEventListener(WQEventCode.HTTP_ReportOrderDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportStorageDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportSaleDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportReturnsDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportArrivalDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportDateDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportDisplayDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportCompeteDelete);
		addAndManageEventListener(WQEventCode.HTTP_ReportSummaryDelete);
		addAndManageEventListener(WQEventCode.HTTP_PhotoDelete);
		
        // A lost-visit add moves the entry to the lost list. A modify updates both the cached
        // Lostvisit and the Record.
        addAndManageEventListener(WQEventCode.HTTP_LostvisitAdd);
        addAndManageEventListener(WQEventCode.HTTP_LostvisitModify);
	}

	@Override
	protected void getParameters() {
		super.getParameters();
		// Runs after the parent reads its parameters, so the plan owner is always the logged-in
		// user.
		mUid = IMKernel.getLocalUser();
	}
	
	@Override
	public void onDateChanged(long time) {
		// Other days are formatted from seconds, hence time/1000: 1,700,000,000,000 ms becomes
		// 1,700,000,000 s.
		if(DateUtils.isToday(time)){
			String title = getString(R.string.today);
			mTextViewTitle.setText(title);
		}else{
			mTextViewTitle.setText(DateFormatUtils.format(time/1000, DateFormatUtils.getMd()));
		}
		mDate = time;
		updateDraft(mDate);
		// Runs after mDate and the adapter's day start are set, so the reload uses the new day.
		startRefreshCancelPre();
	}
	
	protected void updateDraft(long time){
		// Every caller here has already set mDate to the time it passes.
		long dayTime = WUtils.getDayZeroClockSecond(mDate);
		mRecordAdapter.setDayTime(dayTime);
	}
	
	@Override
	public void onClick(View v) {
		if(mViewTitleLeft == v){
			// The plan-out bundle carries mDate and plan_type "2".
			SystemUtils.launchActivity(this, StorePlanFillActivity.class,
					StorePlanFillActivity.buildLaunchPlanOutBundle(null, mDate));
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		LinePlanActivity.launch(this, mDate);
	}
	
	protected void addTextButtonInTitleLeft(int textId){
		// When WUtils returns null, the previous reference and listener stay unchanged.
		View v = WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, textId);
		if(v != null){
			mViewTitleLeft = v;
			mViewTitleLeft.setOnClickListener(this);
		}
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		// A failed refresh leaves the empty view and drafts untouched.
		if(event.isSuccess()){
			StaffDay staffDay = event.findReturnParam(StaffDay.class);
			if(staffDay.mapIdToRecord.size() > 0){
				hideNoResultView();
			}else{
				showNoResultView();
			}
			// Draft ids map to plan entry ids through LostvisitPlanDraft.getPatId. A draft whose
			// entry is absent from the refreshed day is deleted along with its photo drafts.
			if(mRecordAdapter.mMapIdToDraft != null){
				for(Map.Entry<String, StorePlanDraft> e : mRecordAdapter.mMapIdToDraft.entrySet()){
					StorePlanDraft draft = e.getValue();
					if(!staffDay.mapIdToRecord.containsKey(LostvisitPlanDraft.getPatId(draft.getId()))){
						draft.delete();
					}
				}
			}
		}
	}

	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
		// A count of zero or less counts as empty.
		return mRecordAdapter.getCount() <= 0;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.Notify_StorePlanDraftChanged){
			updateDraft(mDate);
		}else if(code == WQEventCode.IM_Notice){
			// Only "pat_plan_change" notices react. The dialog cannot be cancelled, so the user
			// must confirm, which clears mDialog and reloads.
			IMNotice notice = WUtils.filterIMNoticeEvent("pat_plan_change", event);
			if(notice != null && mDialog == null){
				Dialog d = showYesNoDialog(R.string.ok, 0, R.string.store_plan_dialog_changed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialog = null;
						startRefresh();
					}
				});
				d.setCancelable(false);
				mDialog = d;
			}
		}else if(code == WQEventCode.Notify_AddDraft){
			// Draft add and delete events carrying a LostvisitPlanDraft both just re-send the day
			// start for mDate to the record adapter. Events carrying other draft types are
			// ignored.
			LostvisitPlanDraft d = event.findParam(LostvisitPlanDraft.class);
			if(d != null){
				mRecordAdapter.setDayTime(WUtils.getDayZeroClockSecond(mDate));
			}
		}else if(code == WQEventCode.Notify_DeleteDraft){
			LostvisitPlanDraft d = event.findParam(LostvisitPlanDraft.class);
			if(d != null){
				mRecordAdapter.setDayTime(WUtils.getDayZeroClockSecond(mDate));
			}
		}else if(code == WQEventCode.HTTP_LostvisitAdd){
			if(event.isSuccess()){
			    JSONObject jo = event.findReturnParam(JSONObject.class);
                if(jo != null){
                    try {
                        // The Record is found by pat_cli_id, and "id" is copied into the JSON
                        // before the Record and the new Lostvisit read it. An entry missing from
                        // the cache, or any exception, leaves everything unchanged.
                        final String id = jo.getString("pat_cli_id");
                        Record r = mTabAdapter.mStaffDay.mapIdToRecord.get(id);
                        if(r != null){
                            jo.put("id", id);
                            r.update(jo);
                            Lostvisit lv = new Lostvisit(jo);
                            // Store fields come from the Record and the user name from the local
                            // VCard cache, so the Lostvisit matches the listed entry.
                            lv.cli_id = r.cli_id;
                            lv.cli_name = r.cli_name;
                            lv.cli_lat = r.cli_lat;
                            lv.cli_lng = r.cli_lng;
                            lv.cli_location = r.cli_location;
                            lv.uid = IMKernel.getLocalUser();
                            lv.uname = VCardProvider.getInstance().getCacheName(lv.uid);
                            
                            mTabAdapter.mStaffDay.mapIdToLostVisit.put(lv.getId(), lv);
                            // Status "3" marks the entry lost. It leaves the unfinished list for
                            // the front of the lost list, and setValue redraws the tabs.
                            r.status = "3";
                            mTabAdapter.mStaffDay.noFinishList.remove(r);
                            mTabAdapter.mStaffDay.lostList.add(0, r);
                            mTabAdapter.setValue(mTabAdapter.mStaffDay);
                        }
                    } catch (Exception e) {}
                }
			}
		}else if(code == WQEventCode.HTTP_StoreSign){
			if(event.isSuccess()){
				JSONObject jo = event.findReturnParam(JSONObject.class);
				if(jo != null){
					try {
						String id = jo.getString("pat_cli_id");
						Record r = mTabAdapter.mStaffDay.mapIdToRecord.get(id);
						if(r != null){
							r.update(jo);
							// Status is read after r.update(jo). Entries in status "1" leave the
							// unfinished list and entries in status "3" leave the lost list. Both
							// become status "2" with plan_type "1" and go to the front of the
							// finished list. Any other status only redraws the list.
							if("1".equals(r.status)){
							    r.status = "2";
							    r.plan_type = "1";
								mTabAdapter.mStaffDay.noFinishList.remove(r);
								mTabAdapter.mStaffDay.finishList.add(0, r);
								mTabAdapter.setValue(mTabAdapter.mStaffDay);
							}else if("3".equals(r.status)){
                                r.status = "2";
                                r.plan_type = "1";
                                mTabAdapter.mStaffDay.lostList.remove(r);
                                mTabAdapter.mStaffDay.finishList.add(0, r);
                                mTabAdapter.setValue(mTabAdapter.mStaffDay);
                            }else{
								mRecordAdapter.notifyDataSetChanged();
							}
						}else{
							// A signed entry unknown to the cache forces a full reload.
							startRefresh();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}else if(event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			if(jo != null){
				try {
					String id = jo.getString("pat_cli_id");
					// Only a lost-visit modify also updates the cached Lostvisit before the
					// Record.
					if(event.getEventCode() == WQEventCode.HTTP_LostvisitModify){
                        Lostvisit lv = mTabAdapter.mStaffDay.mapIdToLostVisit.get(id);
                        if(lv != null){
                            lv.update(jo);
                        }
                    }
					Record r = mTabAdapter.mStaffDay.mapIdToRecord.get(id);
					if(r != null){
						r.update(jo);
						mRecordAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {}
			}
		}
	}
}
