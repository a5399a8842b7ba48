/*
 * Shows a paged list of staff store-plan progress for one day, with pull-to-refresh. A refresh
 * first asks for the store's modules with "1" to learn whether order module "2" exists, then
 * requests the staff list for the day and the chosen user id. Load-more requests the list
 * directly. The day comes from the parent tab activity at creation and later through
 * setChooseTime; the user id comes from the find screen. GetRunner posts to /patrol/plan and
 * returns Staff rows plus a page object. StaffAdapter shows each row and hides the order part when
 * no order module was reported.
 */
package com.garbenor.waiqing.ui.storeplan.staff;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.TimeChooseable;
import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePlanStaffActivity extends PerspectiveActivity<StorePlanStaffActivity.Staff> implements TimeChooseable{
	
	/**
	 * The chosen day, converted by getDayZeroClockSecond before each list request.
	 */
	private long mDate;
	/**
	 * Null until a find condition sets it. An empty string stands for all people.
	 */
	private String mUid;

	/**
	 * Set on each module response and read by StaffAdapter on every bind.
	 */
	private boolean mHasOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setNoResultTextId(R.string.store_plan_staff_no_result);
		
		// The cast assumes this activity runs inside StorePlanStaffTabActivity; any other parent
		// throws ClassCastException.
		StorePlanStaffTabActivity parent = (StorePlanStaffTabActivity) getParent();
		mDate = parent.getChooseTime();
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_StorePlanStaffList, new GetRunner());
		// Both runners are needed because a refresh chains the module request into the list
		// request.
		mEventManager.registerEventRunner(WQEventCode.HTTP_StoreGetModules, new StorePlanBaseFillActivity.GetModulesRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return 0;
	}
	
	@Override
	public void onPullDownToRefresh() {
		// A refresh starts with the module check, not the list. The list request follows in
		// onEventRunEnd.
		pushEventNoProgress(WQEventCode.HTTP_StoreGetModules, "1");
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// Load-more skips the module check and keeps mHasOrder from the last refresh.
		pushEventLoad(WQEventCode.HTTP_StorePlanStaffList, WUtils.getDayZeroClockSecond(mDate), mUid);
	}
	
	@Override
	protected SetBaseAdapter<Staff> onCreateSetAdapter() {
		return new StaffAdapter(this);
	}

	@Override
	public void setChooseTime(long time) {
		mDate = time;
		// A refresh still running for the old day is cancelled before a new one starts.
		if(isRefreshing()){
			cancelRefresh();
		}
		startRefresh();
	}
	
	@Override
	protected void onMapConditionChanged(
			HashMap<String, FindActivity.FindResult> mapFindResult) {
		super.onMapConditionChanged(mapFindResult);
		
		FindActivity.FindResult result = mapFindResult.get(getString(R.string.store_plan_staff_by_people));
		// The id "peopleall" becomes an empty uid; any other id is passed on as it stands.
		if("peopleall".equals(result.getId())){
			mUid = "";
		}else{
			mUid = result.getId();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_StoreGetModules){
			if(event.isSuccess()){
				List<String> modules = event.findReturnParam(List.class);
				// 有订单模块返回true，否则返回false
				if(modules.size() > 0 && modules.contains("2")){
					mHasOrder = true;
				}else{
					mHasOrder = false;
				}
				
				// The list is requested only after mHasOrder is known, so rows are shown with the
				// right order visibility.
				pushEventRefresh(WQEventCode.HTTP_StorePlanStaffList, WUtils.getDayZeroClockSecond(mDate), mUid);
			}else{
				// If the module request fails, the refresh is ended without asking for the list.
				completeRefresh();
			}
		}
	}
	
	@Override
	protected void onItemClick(Staff item) {
		StorePlanStaffDayActivity.launch(this, mDate, item.uid, item.uname);
	}
	
	public class StaffAdapter extends SetBaseAdapter<Staff>{
		
		private Context mContext;
		
		public StaffAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.storeplan_adapter_staff);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Staff s = (Staff) getItem(position);
			// Format arguments are the name, the planned visit count and the total customer count.
			holder.mTextViewName.setText(mContext.getString(R.string.store_plan_staff_name, s.uname, s.cli_num_paln, s.cli_num));
			holder.mTextViewUnfinish.setText(mContext.getString(R.string.store_plan_unfinish, s.cli_num_no));
			holder.mTextViewLost.setText(mContext.getString(R.string.store_plan_lost, s.cli_num_lost));
			holder.mTextViewOutPlan.setText(mContext.getString(R.string.store_plan_outplan, s.cli_num_no_plan));			
			holder.mTextViewReport.setText(mContext.getString(R.string.store_plan_report, s.order_num));
			// Always two decimals, for example 1234.5 becomes "1234.50".
			holder.mTextViewTotal.setText(mContext.getString(R.string.store_plan_total, new DecimalFormat("0.00").format(s.order_price)));

			// Visibility is set on every bind because recycled views keep their last state.
			if(mHasOrder){
				holder.mViewOrder.setVisibility(View.VISIBLE);
			}else{
				holder.mViewOrder.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	
	public static class ViewHolder{
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		
		@ViewInject(id=R.id.tvUnfinish)
		public TextView mTextViewUnfinish;
		
		@ViewInject(id=R.id.tvLost)
		public TextView mTextViewLost;
		
		@ViewInject(id=R.id.tvOutPlan)
		public TextView mTextViewOutPlan;
		
		@ViewInject(id=R.id.tvReport)
		public TextView mTextViewReport;
		
		@ViewInject(id=R.id.tvTotal)
		public TextView mTextViewTotal;
		
		@ViewInject(id=R.id.viewOrder)
		public View mViewOrder;
		
	}
	
	private static class GetRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Parameter 0 is turned into text with toString(). Parameter 1 is cast to String and
			// may be null or empty.
			String day_time = event.getParamAtIndex(0).toString();
			String uids = (String) event.getParamAtIndex(1);
			
			RequestParams params = new RequestParams();
			params.add("day_time", day_time);
			params.add("uid", uids);

			// Paging parameters from the event are added before the post.
			addOffset(params, event);
			JSONObject jo = doPost(event, "/patrol/plan", params);
			// Return parameters are, in order, the Staff list parsed from "list" and the page
			// object built from the same response.
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", Staff.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
		
	}
	
	public static class Staff extends IDObject{
		private static final long serialVersionUID = 1L;
		
		String uid;
		String uname;
		String cli_num;			// 总客户数
		String cli_num_paln;	// 计划拜访数
		String cli_num_no_plan;	// 计划外拜访数
		String cli_num_lost;	// 未拜访数
		String cli_num_no;		// 未完成拜访数
		String order_num;		// 报数数量
		double order_price;		// 合计金额
		
		/**
		 * Fields are filled from the JSON object by JsonParseUtils.parse; the id is an empty
		 * string.
		 */
		public Staff(JSONObject jo) throws JSONException {
			super("");
			JsonParseUtils.parse(jo, this);
		}
		
	}

}
