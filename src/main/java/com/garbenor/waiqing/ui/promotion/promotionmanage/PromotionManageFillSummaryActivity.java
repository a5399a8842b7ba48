/*
 * Lets the user fill in or edit the summary of a promotion: sales total, cost, sale and gift
 * notes, summary text and summary photos. The form is filled from one of three sources: an
 * existing summary in the "data" extra (the only case treated as a modification), a saved photo
 * draft, or no data with just the promotion id from the "id" extra. Whatever the source, mId names
 * the record: it is sent as "id" with each submission and serves as the offline data id. Add and
 * modify push the same event code, and AddRunner posts the map and returns a PromotionSummary that
 * carries that id.
 */
package com.garbenor.waiqing.ui.promotion.promotionmanage;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.editactivity.SingleLineNumberEditActivity;
import com.garbenor.waiqing.infoitem.displayer.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PromotionManageFillSummaryActivity extends FillPhotoActivity{
	
	private String mId;
	private Promotion.PromotionSummary mDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// mDetail keeps only the intent data and drives the title, while the local copy may later
		// be replaced by a draft. With a draft, the form is filled but the title stays the fill
		// title.
		mDetail = (Promotion.PromotionSummary) getIntent().getSerializableExtra("data");
		Promotion.PromotionSummary detail = mDetail;
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionSummaryAdd, new AddRunner());
		
		// The second flag is true only when a photo draft exists, and that draft is read after
		// super.onCreate.
		initTabButton(true, mPhotoDraft != null);
		if(detail != null){
			mId = detail.getId();
			replacePhotos(detail.summary_pics);
			
		}else{
			WUtils.checkGPS(this);
			// a saved draft fills the form but does not make this a modification
			Promotion.PromotionSummary ps = (Promotion.PromotionSummary) mPhotoDraft;
			// Without a draft, only the id comes from the intent and the items stay empty. With a
			// draft, both the id and the prefilled fields come from the draft.
			if(ps == null){
				mId = getIntent().getStringExtra("id");
			}else{
				detail = ps;
				mId = ps.getId();
			}
		}
		requestLocateIfNeeded();
		
		// Prefills from either the intent's summary or the draft, matching each item by its label
		// string id.
		if (detail != null) {
			setInfoItemLaunchInfoResult(R.string.promotion_totalsales, new FindActivity.FindResult(
					detail.sale_price, detail.sale_price));
			setInfoItemLaunchInfoResult(R.string.promotion_salescost, new FindActivity.FindResult(
					detail.promotion_price, detail.promotion_price));
			setInfoItemLaunchInfoResult(R.string.promotion_salesituation, new FindActivity.FindResult(
					detail.sale_info, detail.sale_info));
			setInfoItemLaunchInfoResult(R.string.promotion_giftsituation, new FindActivity.FindResult(
					detail.largess_info, detail.largess_info));
			setInfoItemLaunchInfoResult(R.string.promotion_summary, new FindActivity.FindResult(
					detail.summary, detail.summary));
		}
		
		// Photos are uploaded under "summary_pics", the same field the draft and the intent data
		// load them from.
		setPhotoHttpName("summary_pics");
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		if (mDetail != null) {
			ba.mTitleTextStringId = R.string.promotion_fillsummary_modify;
		}else{
			ba.mTitleTextStringId = R.string.promotion_fillsummary;
		}
	}

	@Override
	public boolean isModify() {
		// Modification depends only on the "data" extra being present, so reopening from a draft
		// still counts as an add.
		return getIntent().hasExtra("data");
	}

	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		// The record id goes into the map itself, which is how the shared runner sees it in both
		// add and modify.
		mapValues.put("id", mId);
		return mapValues;
	}

	@Override
	public String getOfflineDataId() {
		// Offline data is keyed by mId; PromotionSummaryDraft.getTime also returns the id, so the
		// two keys line up.
		return mId;
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_PromotionSummaryAdd,
				R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		// Uses the same event code as add; only the toast differs, since the id is already in the
		// map.
		pushEventSuccessFinish(WQEventCode.HTTP_PromotionSummaryAdd,
				R.string.toast_modify_success,buildHttpValuesByFillProvider());
	}

	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		new FillActivity.FillItemBuilder(R.string.promotion_totalsales)
			.launchClass(SingleLineNumberEditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("sale_price"))
			.infoItemDisplayer(new MoneyInfoItemDisplayer())
			.build(infoAdapter, this);
		new FillActivity.FillItemBuilder(R.string.promotion_salescost)
			.launchClass(SingleLineNumberEditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("promotion_price"))
			.infoItemDisplayer(new MoneyInfoItemDisplayer())
			.build(infoAdapter, this);
		
		mSectionAdapter.addSection(infoAdapter);
		
		
		InfoItemAdapter infoAdapter1 = new InfoItemAdapter();
		infoAdapter1.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.promotion_salesituation)
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("sale_info"))
			.build(infoAdapter1, this);
		// Only the gift item may be left empty.
		new FillActivity.FillItemBuilder(R.string.promotion_giftsituation)
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("largess_info"))
			.canEmpty(true)
			.build(infoAdapter1, this);
		
		mSectionAdapter.addSection(infoAdapter1);
		
		InfoItemAdapter infoAdapter2 = new InfoItemAdapter();
		infoAdapter2.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.promotion_summary)
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("summary"))
			.build(infoAdapter2, this);
		
		mSectionAdapter.addSection(infoAdapter2);
		
		addPhotoAdapterSet(mSectionAdapter, false, true);
		
		return mSectionAdapter;
	}

	@Override
	public Class<?> getDraftClass() {
		// Drafts of this form are stored as PromotionSummaryDraft, which adds the photo and
		// location draft protocols to a summary.
		return PromotionSummaryDraft.class;
	}

	private static class AddRunner extends XHttpRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> mapValues = (HashMap<String, String>)event.findParam(HashMap.class);
			RequestParams params = new RequestParams(mapValues);
			JSONObject jo = doPost(event, "/sales/promotionsumma", params);
			// The reply is given the id taken from the request params, so the returned summary
			// carries the id that was submitted.
			jo.put("id", XHttpRunner.getUrlParams(params, "id"));
			event.addReturnParam(new Promotion.PromotionSummary(jo));
			event.setSuccess(true);
		}
	}
}
