/*
 * Builds the travel-request list screen. onCreate registers a runner that fetches "/travel/list"
 * into Travel objects, and both pull-to-refresh and load-more push that same event code with
 * buildHttpValues(). The list is a SectionAdapter: the add-entry row sits above the Travel rows.
 * The delete, modify, approve and add event codes are bound as triggers. Approve is bound with the
 * modify binder, so an approval counts as a modification here.
 */
package com.garbenor.waiqing.ui.approval.travel;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelActivity extends ApprovalListActivity<TravelActivity.Travel> {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The runner goes to the mEventManager instance of this activity. Refresh and load-more
        // below both depend on this registration.
        mEventManager.registerEventRunner(WQEventCode.HTTP_TravelList, new SimpleGetListRunner("/travel/list", Travel.class));
        
        bindTriggerDeleteEventCode(WQEventCode.HTTP_TravelDelete);
        bindTriggerModifyEventCode(WQEventCode.HTTP_TravelModify);
        // HTTP_TravelApprove is bound through the modify binder, not a separate approve binder.
        bindTriggerModifyEventCode(WQEventCode.HTTP_TravelApprove);
        bindTriggerAddEventCode(WQEventCode.HTTP_TravelAdd, true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.chuchai;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_TravelList, buildHttpValues());
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// This reuses the list event code and the same parameter builder as refresh. Only
		// pushEventLoad differs from pushEventRefresh.
		pushEventLoad(WQEventCode.HTTP_TravelList, buildHttpValues());
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.travel_add;
	}
	
	@Override
	protected SetBaseAdapter<Travel> onCreateSetAdapter() {
		return new ApprovalSetAdapter<TravelActivity.Travel>();
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Order matters: mAddAdapter is added first, so the add row shows above the records.
		// mSetAdapter is assigned here and nowhere else in this file, so it stays unset until this
		// runs.
		SectionAdapter sa = new SectionAdapter();
		sa.addSection(mAddAdapter);
		mSetAdapter = onCreateSetAdapter();
		sa.addSection(mSetAdapter);
		return sa;
	}
	
	/**
	 * Travel is Serializable through its serialVersionUID, which lets the fill screen receive it
	 * as the "data" intent extra. The constructor runs super(jo) first and then
	 * JsonParseUtils.parse to fill this class's own fields, such as type and hours, from the same
	 * JSON object.
	 */
	static class Travel extends ApplyItem{

		public Travel(JSONObject jo) throws JSONException {
			super(jo);
			JsonParseUtils.parse(jo, this);
		}
		String type;
		String hours;
		
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return "Travel [type=" + type + ", typename=" + typename
					+ ", hours=" + hours + ", start_time=" + start_time
					+ ", end_time=" + end_time + ", uname=" + uname + ", uid="
					+ uid + ", explain=" + explain + ", time_create="
					+ time_create + ", time_modified=" + time_modified
					+ ", approval_id=" + approval_id + ", approval_name="
					+ approval_name + ", status=" + status + "]";
		}
}
}
