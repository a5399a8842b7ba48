/*
 * Lets a user create a promotion, or edit the one passed in the "data" intent extra, through a
 * sectioned form of fill items whose values are collected into a map and posted to the server.
 * onCreate reads the promotion first, registers one runner for both the add and modify event
 * codes, and prefills each form item by its label string id when editing. The add and modify push
 * methods send the collected map, with the local user added as "uid", as an event that AddRunner
 * turns into a POST, and a Promotion parsed from the reply is returned.
 */
package com.garbenor.waiqing.ui.promotion.promotionmanage;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.choose.SingleChooseFromOrgActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.editactivity.SingleLineEditActivity;
import com.garbenor.waiqing.editactivity.SingleLineNumberEditActivity;
import com.garbenor.waiqing.infoitem.displayer.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.a.extention.fillitem.StartAndEndTimeFillHandler;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PromotionManageFillActivity extends FillPhotoActivity{
	
	private Promotion mPromotion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Read before super.onCreate, so any overridden method the base setup calls, such as
		// onInitAttribute for the title, already sees it; null means a new promotion.
		mPromotion = (Promotion) getIntent().getSerializableExtra("data");
		super.onCreate(savedInstanceState);
		
		// Both codes share one runner class, which tells add from modify by the event code.
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionManageAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionManageModify, new AddRunner());
		
		initTabButton(false, false);
		
		// Each item is found by its label string id, and its FindResult pairs the value sent to
		// the server with the text shown. For the two times the value is the raw number as a
		// string and the shown text is the year-month-day format. For the charge person the value
		// is the user id and the text is the name.
		if(mPromotion != null){
			replacePhotos(mPromotion.pics);
			
			setInfoItemLaunchInfoResult(R.string.promotion_name, new FindActivity.FindResult(mPromotion.name,mPromotion.name));
			setInfoItemLaunchInfoResult(R.string.promotion_budget, new FindActivity.FindResult(mPromotion.budget,mPromotion.budget));
			setInfoItemLaunchInfoResult(R.string.promotion_explain, new FindActivity.FindResult(mPromotion.explain,mPromotion.explain));
			setInfoItemLaunchInfoResult(R.string.ask_leave_start_time, 
					new FindActivity.FindResult(String.valueOf(mPromotion.start_time),
							DateFormatUtils.format(mPromotion.start_time,DateFormatUtils.getYMd())));
			setInfoItemLaunchInfoResult(R.string.ask_leave_end_time, 
					new FindActivity.FindResult(String.valueOf(mPromotion.end_time),
							DateFormatUtils.format(mPromotion.end_time, DateFormatUtils.getYMd())));
			setInfoItemLaunchInfoResult(R.string.promotion_chargeperson, new FindActivity.FindResult(mPromotion.charge_uid,mPromotion.charge_uname));
		}else{
			// The GPS check is done only when creating, not when editing.
			WUtils.checkGPS(this);
		}
		requestLocateIfNeeded();
		// Photos are uploaded under the field name "pics", the same name as Promotion.pics that
		// edit mode loads photos from.
		setPhotoHttpName("pics");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		if(mPromotion != null){
			ba.mTitleTextStringId = R.string.promotionmanage_modify;
		}else{
			ba.mTitleTextStringId = R.string.promotionmanage_fill;
		}
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_PromotionManageAdd,
				R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_PromotionManageModify,
				R.string.toast_modify_success,mPromotion.getId(),buildHttpValuesByFillProvider());
	}

	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		// Every submission, add or modify, carries the local user as "uid" on top of the fill item
		// values.
		mapValues.put("uid", IMKernel.getLocalUser());
		return mapValues;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The super result is not used; the sections are appended to mSectionAdapter, which is
		// returned.
		super.onCreateAdapter();
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		new FillActivity.FillItemBuilder(R.string.promotion_name)
			.launchClass(SingleLineEditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("name"))
			.build(infoAdapter, this);
		
		// Adds the start and end time items, with the earliest selectable time taken from
		// XApplication.getFixSystemTime().
		new StartAndEndTimeFillHandler().setMinTime(XApplication.getFixSystemTime()).addFillItems(this, infoAdapter);
		
		mSectionAdapter.addSection(infoAdapter);
		
		InfoItemAdapter infoAdapter1 = new InfoItemAdapter();
		infoAdapter1.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.promotion_budget)
			.launchClass(SingleLineNumberEditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("budget"))
			.infoItemDisplayer(new MoneyInfoItemDisplayer())
			.build(infoAdapter1, this);
		// Only the explanation item is marked canEmpty here, so the other items are built without
		// that flag.
		new FillActivity.FillItemBuilder(R.string.promotion_explain)
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("explain"))
			.canEmpty(true)
			.build(infoAdapter1, this);
		
		mSectionAdapter.addSection(infoAdapter1);
		
		InfoItemAdapter infoAdapter2 = new InfoItemAdapter();
		infoAdapter2.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.promotion_chargeperson)
			.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(SingleChooseFromOrgActivity.class).setTitle(
					getString(R.string.select)+getString(R.string.promotion_chargeperson)))
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("charge_uid"))
			.defaultFindResult(new FindActivity.FindResult(IMKernel.getLocalUser(),VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser())))
			.build(infoAdapter2, this);
		mSectionAdapter.addSection(infoAdapter2);
		
		// A plain text section with a reminder sits below the charge person section and sends no
		// value.
		mSectionAdapter.addSection(new SimpleTextViewAdapter(this)
				.setText(getString(R.string.promotion_chargeperson_remind))
				.setPadding(10, 4, 0, 0));
		
		addPhotoAdapterSet(mSectionAdapter, false, true);
		
		return mSectionAdapter;
	}
	
	/**
	 * Being static, the runner holds no reference to the activity and works only from the event's
	 * params.
	 */
	private static class AddRunner extends XHttpRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			if(event.getEventCode() == WQEventCode.HTTP_PromotionManageAdd){
				// The value map is located by its type, not by its position among the params.
				HashMap<String, String> mapValues = (HashMap<String, String>)event.findParam(HashMap.class);
				RequestParams params = new RequestParams(mapValues);
				JSONObject jo = doPost(event, "/sales/promotionadd", params);
				event.addReturnParam(new Promotion(jo));
				event.setSuccess(true);
			}else{
				// Modify branch: the id from param 0 is added as an "id" request parameter. The
				// POST goes to the same path as the add branch, so the id parameter is the only
				// difference in the request.
				String id = (String)event.getParamAtIndex(0);
				HashMap<String,String> mapValues = event.findParam(HashMap.class);
				RequestParams params = new RequestParams(mapValues);
				params.add("id", id);
				JSONObject jo = doPost(event, "/sales/promotionadd", params);
				event.addReturnParam(new Promotion(jo));
				event.setSuccess(true);
			}
		}
	}
	
	
	
}
