/*
 * Lists order reports fetched from "/reportlist/ordercfylist", above them a hidden banner for new
 * orders and a two-button add row. onCreate binds the add and modify events, the filter-to-HTTP
 * converters and the default query values. After each successful refresh the response JSON fills
 * the banner, passes flags on to later screens and writes is_approve into the parent's intent,
 * where buildHttpValues reads it on the next request. Online, the add-row buttons get click
 * listeners only after a successful refresh; offline, they get them when the row is built. Static
 * setStatus turns status and verify codes into text, icon and colour.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.approval.ApprovalPeopleFindResultToHttpValueProvider;
import com.garbenor.waiqing.ui.approval.ApprovalPerspectiveTabButtonIntercepter;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.ui.offline.GoodsXmlDownloadFileHandler;
import com.garbenor.waiqing.ui.offline.OfflineUploadData;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.report.ReportActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ReportActivity<OrderCfy>{
	
	TextView mTextViewNewAdded;
	TextView mTextViewLeft;
	TextView mTextViewRight;
	View mBtnLeft;
	View mBtnRight;
	/**
	 * Banner adapter, kept hidden until a refresh reports a positive new-order count.
	 */
	SimpleViewAdapter mNewAdapter;
	OrderCfyAdapter mOrderCfyAdapter;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportOrderAdd, true);
		bindTriggerModifyEventCode(WQEventCode.HTTP_ApprovalOrder);
		registerFindGroupIdToHttpConvertProvider(R.string.report_find_by_sender, new ApprovalPeopleFindResultToHttpValueProvider());
		registerFindGroupIdToHttpConvertProvider(R.string.type, new PerspectiveActivity.SimpleFindResultToHttpValueProvider("status"));
		// Default query values for list requests; buildHttpValues may remove me_approve.
		putHttpNameValues("uid", "-1");
		putHttpNameValues("me_approve", "1");
		if(mIsOfflineMode){
			registerPlugin(new ApprovalPerspectiveTabButtonIntercepter());
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_order;
	}
	
	@Override
	protected void initReportActivity(){
		// Add, delete, modify and list event codes; the list runner parses rows into OrderCfy.
		initEventAndRunner(WQEventCode.HTTP_ReportOrderAdd, WQEventCode.HTTP_ReportOrderDelete, 
        		WQEventCode.HTTP_ReportOrderCryModify, WQEventCode.HTTP_ReportOrderCryList, 
        		new SimpleGetListRunner("/reportlist/ordercfylist", OrderCfy.class));
	}
    
    @Override
	protected SetBaseAdapter<OrderCfy> onCreateSetAdapter() {
		return mOrderCfyAdapter = new OrderCfyAdapter();
	}
    
    @Override
	protected int getAddAdapterTextId(){
    	return R.string.report_order_fill;
    }
    
    @Override
    public ListAdapter onCreateAdapter() {
        SectionAdapter sectionAdapter = new SectionAdapter();
        mNewAdapter = new SimpleViewAdapter(R.layout.order_adapter_new);
        mTextViewNewAdded = (TextView) mNewAdapter.findViewById(R.id.tvInfo);
        // Shows 0 and 0 until the first refresh supplies real numbers; the banner also starts
        // hidden.
        mTextViewNewAdded.setText(getString(R.string.new_orders,0,0));
        mNewAdapter.setIsShow(false);
        // Section order is banner, add row, then the order list; mAddAdapter is only added here
        // and is not created here.
        sectionAdapter.addSection(mNewAdapter);
        sectionAdapter.addSection(mAddAdapter);
        mSetAdapter = onCreateSetAdapter();
        sectionAdapter.addSection(mSetAdapter);
        return sectionAdapter;
    }
    
    @Override
    protected HashMap<String, String> buildHttpValues() {
    	HashMap<String, String> values = super.buildHttpValues();
    	// me_approve is dropped only when the parent intent holds is_approve and it is false. With
    	// no parent or no flag it stays "1". For example, after a refresh that returned is_approve
    	// false, the next request omits it.
    	if(hasApprove() && !isApprove()){
    		values.remove("me_approve");
    	}
    	return values;
    }
    
    @Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			WQApplication.clearFunctionSubUnread("12");
			// If no JSONObject is returned, the first access throws inside the try; the catch then
			// leaves new_num and new_price empty, so the banner stays hidden.
			JSONObject jsonObject = event.findReturnParam(JSONObject.class);
			String new_num = "";
			String new_price = "";
			try {
				if(jsonObject.has("new_num")){
					new_num = jsonObject.getString("new_num");
				}
				if(jsonObject.has("new_price")){
					new_price = jsonObject.getString("new_price");
				}
				// Flags the response contains are forwarded as booleans to later screens; a
				// present value that is not a boolean throws and skips the remaining steps of the
				// try.
				safeAddContinueTransValue(jsonObject,"is_receive");
				safeAddContinueTransValue(jsonObject,"is_show_warehouse");
				safeAddContinueTransValue(jsonObject,"is_approve");
				
				// Storing is_approve on the parent intent is what hasApprove, isApprove and
				// buildHttpValues read afterwards.
				Activity parent = getParent();
				if(parent != null){
					parent.getIntent().putExtra("is_approve", 
							WUtils.safeGetBoolean(jsonObject, "is_approve"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the try, so the buttons are wired even when JSON parsing failed.
			mBtnLeft.setOnClickListener(this);
			mBtnRight.setOnClickListener(this);
			// The banner shows only when new_num parses to a number above zero.
			mNewAdapter.setIsShow(SystemUtils.safeParseInt(new_num) > 0);
			String info = getString(R.string.new_orders,new_num,WUtils.formatPrice(new_price));
			mTextViewNewAdded.setText(info);
		}
	}
    
    public boolean hasApprove(){
    	Activity parent = getParent();
    	// False when the activity has no parent.
    	return parent != null?parent.getIntent().hasExtra("is_approve"):false;
    }
    
    public boolean isApprove(){
    	Activity parent = getParent();
    	return parent != null?parent.getIntent().getBooleanExtra("is_approve", false):false;
    }
	
	private void safeAddContinueTransValue(JSONObject jo,String key) throws JSONException{
		if(jo.has(key)){
			ActivityValueTransfer.addContinueTransValue(this, key, jo.getBoolean(key));
		}
	}
	
	@Override
	protected void onOfflineUploadDataLoaded(List<? extends OrderCfy> datas) {
		super.onOfflineUploadDataLoaded(datas);
		// Offline, the warehouse flag comes from downloaded goods data instead of a server
		// response.
		if(GoodsXmlDownloadFileHandler.isShowWareHouse()){
			ActivityValueTransfer.addContinueTransValue(this, "is_show_warehouse", true);
		}
	}
	
	@Override
	protected void onOfflineUploadDataUpdated(OfflineUploadData data) {
		// Any change to one upload entry reloads the whole offline list.
		loadOfflineUploadDatas();
	}
	
	@Override
	protected void onInitLaunchFillActivityBundle(Bundle bundle) {
		super.onInitLaunchFillActivityBundle(bundle);
		if(mIsOfflineMode){
			// Offline, the fill screen receives the stored upload sub-error of the order being
			// opened, looked up by its id; nothing is added when either the order or the entry is
			// missing.
			OrderCfy order = (OrderCfy) bundle.getSerializable("data");
			if(order != null){
				OfflineUploadData data = mOfflineUploadDatas.get(order.getId());
				if(data != null){
					bundle.putString("error", data.mUploadSubError);
				}
			}
		}
	}
    
    @Override
	public void onClick(View view) {
		super.onClick(view);
		// The left button opens the fill screen, the right one opens purchase records.
		if(view == mBtnLeft){
			onAddViewClicked();
		}else if(view == mBtnRight){
			PatrolParams pp = (PatrolParams) getIntent().getSerializableExtra("patrol");
			// Without patrol params, client purchase records open. With them, goods purchase
			// records for that client open. Both bundles pass through
			// onInitLaunchFillActivityBundle.
			if(pp == null){
				Bundle bundle = new Bundle();
				onInitLaunchFillActivityBundle(bundle);
				SystemUtils.launchActivity(this, ClientPurchaseRecordsActivity.class, bundle);
			}else{
				Bundle bundle = GoodsPurchaseRecordsActivity.buildLaunchBundle(
						null, pp.cli_id,pp.cli_name);
				onInitLaunchFillActivityBundle(bundle);
				SystemUtils.launchActivity(this, GoodsPurchaseRecordsActivity.class, bundle);
			}
		}
	}
    
    @Override
	protected HideableAdapter onCreateAddAdapter() {
		int id = getAddAdapterTextId();
		SimpleViewAdapter adapter = null;
		// A text id of 0 means no add row, and null is returned; this class always returns a
		// non-zero id.
		if(id != 0){
			adapter = new SimpleViewAdapter(R.layout.clientmanage_adapter_add);
			mBtnLeft = adapter.findViewById(R.id.btnLeft);
			mBtnRight = adapter.findViewById(R.id.btnRight);
			// Offline, no refresh response wires the buttons, so they are wired here.
			if(mIsOfflineMode){
				mBtnLeft.setOnClickListener(this);
				mBtnRight.setOnClickListener(this);
			}
			mTextViewLeft = (TextView) adapter.findViewById(R.id.tvLeft);
			mTextViewLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_btn_icon_create, 0, 0, 0);
			mTextViewRight = (TextView) adapter.findViewById(R.id.tvRight);
			mTextViewRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mTextViewLeft.setText(getString(getAddAdapterTextId()));
			mTextViewRight.setText(R.string.report_order_right_btn_text);
		}
		return adapter;
	}
    
    /**
     * Both codes null clears the view; only verify shows verify; only status shows status. With
     * both, status "1" shows verify, any other status shows status. For example, status "1" with
     * verify "0" shows the verify-refused text, while status "3" with verify "1" shows approval
     * refused.
     */
    public static void setStatus(TextView textView,String status,String verify){
    	if(status == null){
    		if(verify == null){
        		textView.setText(null);
    			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	}else{
    			setVerifyStatus(textView,verify);
        	}
    	}else{
    		if(verify == null){
    			setStatus(textView, status);
    		}else{
    			if("1".equals(status)){
    				setVerifyStatus(textView,verify);
    			}else{
    				setStatus(textView, status);
    			}
    		}
    	}
    }
    
    private static void setVerifyStatus(TextView textView,String verify){
    	// Verify "0", "1", "2" map to fail icon in orange, passed in green and waiting in blue;
    	// any other code clears the text and icon.
    	if("0".equals(verify)){
			textView.setText(R.string.report_order_verify_dis);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_fail, 0, 0, 0);
			SystemUtils.setTextColorResId(textView, R.color.orange);
		}else if("1".equals(verify)){
			textView.setText(R.string.report_order_verify);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_passed, 0, 0, 0);
			SystemUtils.setTextColorResId(textView, R.color.green);
		}else if("2".equals(verify)){
			textView.setText(R.string.report_order_verify_wait);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_question, 0, 0, 0);
			SystemUtils.setTextColorResId(textView, R.color.blue);
		}else{
			textView.setText(null);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
    }
    
    private static void setStatus(TextView textView,String status){
		// Status "1" is passed in green, "3" refused in orange, "2" waiting in blue; any other
		// code clears the text and icon.
		if("1".equals(status)){
			textView.setText(R.string.report_order_approve);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_passed, 0, 0, 0);
			SystemUtils.setTextColorResId(textView, R.color.green);
		}else if("3".equals(status)){
			textView.setText(R.string.report_order_approve_dis);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_fail, 0, 0, 0);
			SystemUtils.setTextColorResId(textView, R.color.orange);
		}else if("2".equals(status)){
			textView.setText(R.string.approval_wait_approval);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_question, 0, 0, 0);
			SystemUtils.setTextColorResId(textView, R.color.blue);
		}else{
			textView.setText(null);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
    }
    
    static class OrderCfyAdapter extends PerspectiveActivity.PerspectiveSetAdapter<OrderCfy>{
    	
    	@Override
		protected void onInitViewHolder(AskLeaveActivity.ViewHolder holder) {
    		super.onInitViewHolder(holder);
    		// Keeps the client name line to one line, cut at the end, since it may carry a tag
    		// image.
    		holder.mTextViewType.setSingleLine(true);
    		holder.mTextViewType.setEllipsize(TextUtils.TruncateAt.END);
    	}
    	
    	@Override
		protected void onUpdateView(OrderCfy item, AskLeaveActivity.ViewHolder holder, View convertView) {
			super.onUpdateView(item, holder, convertView);
			CharSequence type = item.cli_name;
			// Shipment orders get the delivery tag drawable in front of the client name.
			if(item.is_shipment == 1){
				type = WUtils.genPreSpannableText(R.drawable.tour_tag_deliver, convertView.getContext()
						, item.cli_name);
			}
			holder.mTextViewType.setText(type);
			// Online rows append a full-width comma and the uploader's name; offline rows leave it
			// out.
			String uname = isOfflineMode()?"":"\uff0c" + item.uname;
			String info = convertView.getContext()
					.getString(R.string.report_order_total,item.total_num,WUtils.formatPrice(item.total_price));
			info = info + uname;
			holder.mTextViewInfo.setText(info);
			holder.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(item.time));
			// Offline, the status column shows the approver's name instead of status codes.
			if(isOfflineMode()){
				if(TextUtils.isEmpty(item.approval_name)){
					holder.mTextViewStatus.setText(null);
				}else{
					holder.mTextViewStatus.setText(WUtils.getString(R.string.approval_approver) + 
							":" + item.approval_name);
				}
			}else{
				OrderActivity.setStatus(holder.mTextViewStatus, item.status,item.is_verify);
			}
		}

		@Override
		protected PerspectiveActivity.OfflineUIHandler<OrderCfy> onCreateOfflineUIHandler() {
			return new PerspectiveActivity.DefaultOfflineUIHandler<OrderCfy>(this) {
				@Override
				protected int onHandleErrorText(TextView tvError, View viewDelete,
						OrderCfy item, OfflineUploadData data) {
					// Every offline upload error shows the same fixed text and returns the
					// wrong-tag drawable id.
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.report_order_group_offline_error);
					return R.drawable.off_tag_wrong;
				}
			};
		}
    	
    }
	
}
