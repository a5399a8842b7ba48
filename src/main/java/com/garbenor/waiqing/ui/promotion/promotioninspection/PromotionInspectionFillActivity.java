/*
 * Screen for adding or editing one promotion inspection. The form has a read-only promotion row, a
 * customer picker, sale, gift and remark text items, and three photo groups. The form is filled
 * from an intent record when editing, or from an offline draft when resuming one. On submit, the
 * filled values get promotion, user and time fields added, and AddRunner posts them to
 * /sales/inspectionadd. Adding and modifying both use AddRunner; the modify event adds the record
 * id. The parsed record is returned on the event, which the inspection list uses to update its
 * count.
 */
package com.garbenor.waiqing.ui.promotion.promotioninspection;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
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
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.a.extention.fillitem.CustomerFillHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class PromotionInspectionFillActivity extends FillPhotoActivity{
	
	private String mPromotionId;
	private String mPromotionName;
	private PromotionInspectionRecordActivity.InspectionRecord mDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Present only when editing an existing record, which is also what isModify checks.
		PromotionInspectionRecordActivity.InspectionRecord ir = (PromotionInspectionRecordActivity.InspectionRecord) getIntent().getSerializableExtra("data");
		mDetail = ir;
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionInspectionAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionInspectionModify, new AddRunner());
		
		// The second flag is true only when resuming a saved draft.
		initTabButton(true, mPhotoDraft != null);
		
		mPromotionId = getIntent().getStringExtra("id");
		mPromotionName = getIntent().getStringExtra("name");
		
		// When editing, the intent's record supplies the values; otherwise a resumed draft does.
		// The draft's type extends InspectionRecord, which is why the cast holds. With neither,
		// the items stay empty.
		if(ir != null){
			replacePhotos(ir.activity_pic,ir.shelf_row_pic,ir.end_socket_pic);
		}else{
			ir = (PromotionInspectionRecordActivity.InspectionRecord) mPhotoDraft;
		}
		
		requestLocateIfNeeded();
		
		if(ir != null){
			setInfoItemLaunchInfoResult(R.string.customer, new FindActivity.FindResult(ir.cli_id, ir.cli_name));
			// For the plain-text items, the same string serves as both the id and the display
			// value of the FindResult.
			setInfoItemLaunchInfoResult(R.string.promotion_salesituation, new FindActivity.FindResult(ir.sale_info, ir.sale_info));
			setInfoItemLaunchInfoResult(R.string.promotion_giftsituation, new FindActivity.FindResult(ir.largess_info, ir.largess_info));
			setInfoItemLaunchInfoResult(R.string.remark, new FindActivity.FindResult(ir.remark, ir.remark));
			
			replacePhotos(ir.activity_pic,ir.shelf_row_pic, ir.end_socket_pic);
		}
		// The promotion row is created with an empty value in onCreateAdapter and filled here from
		// the intent's name.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.promotion_action, mPromotionName);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.promotion_fillinspection;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.addItem(R.string.promotion_action, "", false);
		new FillActivity.FillItemBuilder(R.string.customer)
			.launchClass(CompanyActivity.class).httpProvider(new FillActivity.TwoParamFillFindResultToHttpValueProvider("cli_id","cli_name"))
			.idPlugin(new CustomerFillHandler())
			.build(infoAdapter,this);
		mSectionAdapter.addSection(infoAdapter);
		
		InfoItemAdapter infoAdapter1 = new InfoItemAdapter();
		infoAdapter1.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.promotion_salesituation).canEmpty(true)
		.launchClass(EditActivity.class).httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("sale_info")).build(infoAdapter1, this);
		new FillActivity.FillItemBuilder(R.string.promotion_giftsituation).launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("largess_info")).canEmpty(true).build(infoAdapter1, this);
									
		mSectionAdapter.addSection(infoAdapter1);
		
		InfoItemAdapter infoAdapter2 = new InfoItemAdapter();
		infoAdapter2.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.remark).launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("remark")).canEmpty(true)
			.build(infoAdapter2, this);
		mSectionAdapter.addSection(infoAdapter2);
		
		addPhotoAdapterSet(mSectionAdapter, false, true);
		return mSectionAdapter;
	}
	
	@Override
	public void addPhotoAdapterSet(SectionAdapter sectionAdapter,boolean bMustFit,boolean bAddTip){
		InfoItemAdapter adapter = new InfoItemAdapter();
		sectionAdapter.addSection(adapter);
		// The group keys "activity", "shelf_row" and "end_socket" must match the keys used in
		// replacePhotos, and each HTTP name matches the InspectionRecord field of the same photo
		// list.
		new PhotoFillItemHandler().setHttpName("activity_pic").addFillItem("activity",getString(R.string.promotion_activity), this, adapter, bMustFit, bAddTip);
		new PhotoFillItemHandler().setHttpName("shelf_row_pic").addFillItem("shelf_row", getString(R.string.promotion_shelf_row), this, adapter, bMustFit, bAddTip);
		new PhotoFillItemHandler().setHttpName("end_socket_pic").addFillItem("end_socket", getString(R.string.promotion_end_socket), this, adapter, bMustFit, bAddTip);
	}
	
	public void replacePhotos(Collection<String> activity_pic,Collection<String> shelf_row_pic,Collection<String> end_socket_pic){
		replacePhotos("activity", activity_pic);
		replacePhotos("shelf_row", shelf_row_pic);
		replacePhotos("end_socket", end_socket_pic);
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_PromotionInspectionAdd, R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		// Passes the record id as event parameter 0, which AddRunner reads to add the "id" field
		// for modify requests.
		pushEventSuccessFinish(WQEventCode.HTTP_PromotionInspectionModify, R.string.toast_modify_success, mDetail.getId(),buildHttpValuesByFillProvider());
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		return super.buildOfflineHttpValues();
	}

	@Override
	public String getOfflineDataId() {
		// A new draft gets the promotion id, a dash and the fixed system time; for example,
		// promotion "12" at time 5000 gives "12-5000". A resumed draft keeps its existing id, so
		// saving it again overwrites the same draft.
		return mPhotoDraft == null ? mPromotionId + "-" +XApplication.getFixSystemTime() : mPhotoDraft.getId();
	}

	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// Returns false whenever the base check does; the checks below only run when the base
		// result is true.
		if(!super.onInitCheckInfoItemEmpty()){
			return false;
		}
		if(getPhotoCount() > 0){
			return true;
		}
		// the customer item does not count when checking for empty input
		HashMap<String, FindActivity.FindResult> datas = buildCurrentFindResultData();
		datas.remove(getString(R.string.customer));
		return isFindResultsEmpty(datas);
	}
	
	@Override
	public boolean isModify() {
		return getIntent().hasExtra("data");
	}

	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> map = super.buildHttpValuesByFillProvider();
		map.put("promotion_id", mPromotionId);
		map.put("name", mPromotionName);
		// The user id and cached display name come from the local IM account, not from the form.
		map.put("uid", IMKernel.getLocalUser());
		map.put("uname", VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser()));
		
		// The current fixed time is stored in seconds, dividing milliseconds by 1000, and only
		// when no time value came from the fill items or the draft.
		if(TextUtils.isEmpty(map.get("time"))){
			map.put("time", String.valueOf(XApplication.getFixSystemTime()/1000));
		}
		return map;
	}

	private static class AddRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception{
			// The first HashMap parameter on the event is the value map built by
			// buildHttpValuesByFillProvider.
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			
			if(event.getEventCode() == WQEventCode.HTTP_PromotionInspectionModify){
				String id = (String) event.getParamAtIndex(0);
				params.add("id", id);
			}
			
			// Add and modify post to the same endpoint; the only difference is the "id" field
			// added for modify.
			JSONObject jo = doPost(event, "/sales/inspectionadd", params);
			// The returned record lets listeners such as the inspection list find its promotion_id
			// and update their data.
			event.addReturnParam(new PromotionInspectionRecordActivity.InspectionRecord(jo));
			
			event.setSuccess(true);
		}
	}
	
}
