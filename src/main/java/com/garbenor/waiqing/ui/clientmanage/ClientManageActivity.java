/*
 * Shows a paged, filterable list of clients and keeps each row in step with changes made on other
 * screens. onCreate registers the HTTP runners and first asks for the user's view type; list
 * loading stays disabled until the HTTP_GetAuth result passes the function's ViewTypeHandler
 * check. Each list load also sets the new-client counter and the Auth flags. Remark and contact
 * events from other screens are answered with follow-up requests whose results patch the matching
 * row in mSetAdapter by client id, without reloading the list.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.PerspectiveTabActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.ViewTypeHandler;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.Subordinate;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client-row section comes from onCreateSetAdapter, while the find and look-type handling come
 * from PerspectiveActivity.
 */
public class ClientManageActivity extends PerspectiveActivity<ClientManage> implements View.OnClickListener {

	@ViewInject(id=R.id.btnLeft)
	View mBtnLeft;
	@ViewInject(id=R.id.btnRight)
	View mBtnRight;

	/**
	 * A value of -1 means the view type has not been fetched yet, which is what isAuthGeted tests.
	 * It is set from the HTTP_GetAuth result. Values 1, 2 and 4 show the new-client counter, and
	 * it is also sent to the distribution screen.
	 */
	private int view_type = -1;
	/**
	 * Stays null until a successful list response carries an "auth" object, so the fill screen can
	 * be launched with null.
	 */
	protected Auth mAuth;
	
	protected ClientVisitActivity.ClientNewAddAdapter mClientNewAddAdapter;
	/**
	 * Taken from the list response's "new_num" and handed to the new-add screen. When a response
	 * lacks the key, the previous value is kept.
	 */
	private String mNewNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Refresh remains off until the HTTP_GetAuth branch of onEventRunEnd enables it, whether
		// the request succeeds or fails.
		disableRefresh();
		// Injection must run before the listeners below are set, or mBtnLeft and mBtnRight are
		// still null.
		FinalActivity.initInjectedView(this);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageList, new SimpleGetListRunner("/clientele/list", ClientManage.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageRemark, new GetRemarkRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageGetContact, new GetContactRunner());
		
		mBtnLeft.setOnClickListener(this);
		mBtnRight.setOnClickListener(this);
		bindTriggerAddEventCode(WQEventCode.HTTP_ClientManageAdd, true);
		bindTriggerDeleteEventCode(WQEventCode.HTTP_ClientManageDel);
		bindTriggerModifyEventCode(WQEventCode.HTTP_ClientManageModify);
		// Each of these codes is handled by its own branch in onEventRunEnd.
		addAndManageEventListener(WQEventCode.HTTP_ClientManageAddRemark);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageUpsertRemark);
		
		addAndManageEventListener(WQEventCode.HTTP_ClientManageDelRemark);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageSetMajor);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageCancelMajor);
		addAndManageEventListener(WQEventCode.HTTP_AddClientAdb);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageContactDel);
		addAndManageEventListener(WQEventCode.HTTP_ModifyClientAdb);
		
		// Only the auth request goes out here; the first list load is started from its result
		// handler.
		requestGetAuth();
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Sections are stacked in the order added: the static add header first, then the client
		// rows.
		SectionAdapter sa = new SectionAdapter();
		mAddAdapter = new AddAdapter(this);
		sa.addSection(mAddAdapter);
		mSetAdapter = onCreateSetAdapter();
		sa.addSection(mSetAdapter);
		return sa;
	}
	
	/**
	 * Inflates a single view in the constructor and returns it for every position, without using
	 * convertView.
	 */
	private static class AddAdapter extends HideableAdapter{
		View mConvertView;
		
		public AddAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.clientmanage_adapter_add);
			FinalActivity.initInjectedView(context, mConvertView);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}

	@Override
	protected int getAddAdapterTextId() {
		return 0;
	}
	
	protected void requestGetAuth() {
		// The view type is requested for this activity's function id, and the same id later picks
		// the ViewTypeHandler.
		pushEvent(WQEventCode.HTTP_GetAuth, WUtils.getFunId(this));
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Without a view type, the auth request is sent again, and completeRefresh is posted so
		// that it runs after this callback returns instead of inside it.
		if(isAuthGeted()){
			pushEventRefresh(WQEventCode.HTTP_ClientManageList,buildHttpValues());
		}else{
			requestGetAuth();
			post(new Runnable() {
				
				@Override
				public void run() {
					completeRefresh();
					
				}
			});
		}
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_ClientManageList,buildHttpValues());
	}
	
	@Override
	protected void onPreAddFindSummaryAdapter(SectionAdapter adapter) {
		super.onPreAddFindSummaryAdapter(adapter);
		
		// Starts hidden; onOneRefreshEventEnd shows it only after a successful list load with view
		// type 1, 2 or 4.
		mClientNewAddAdapter = new ClientVisitActivity.ClientNewAddAdapter(this,false);
		mClientNewAddAdapter.setIsShow(false);
		adapter.addSection(mClientNewAddAdapter);
	}

	@Override
	protected void updateAddAdapter() {}

	@Override
	protected SetBaseAdapter<ClientManage> onCreateSetAdapter() {
		return new ClientManageAdapter(true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		// String items come from the non-client sections. "a" opens the new-add screen with a
		// mapped type: 1 gives "1", 4 gives "4", and anything else, such as 2, gives "3".
		if(item instanceof String){
			if("a".equals(item)){
				ClientManageNewAddActivity.lunch(this, view_type == 1 ? "1" : view_type == 4 ? "4" : "3",mNewNum);
			}
		}else{
			super.onItemClick(parent, item, view);
		}
	}
	
	@Override
	protected void onItemClick(ClientManage item) {
		// Only rows whose is_enter is "1" open the detail tabs. Other rows show a one-button
		// dialog built with the row's follow_name.
		if("1".equals(item.is_enter)){
			SystemUtils.launchIDAndNameActivity(this, ClientManageDetailTabActivity.class, item.getId(),item.company);
		}else{
			showYesNoDialog(getString(R.string.ok),null,getString(R.string.clientmanage_client_no_range_see,item.follow_name), 0, null, null);		
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBtnLeft){
			// Does nothing until the view type is known.
			if(isAuthGeted()){
				ClientManageFillActivity.launch(this, mAuth);
			}
		}else if(v == mBtnRight){
			Bundle b = new Bundle();
			// Sends the current view type, which is still -1 if auth has not arrived.
			b.putInt("view_type", view_type);
			SystemUtils.launchActivity(this,ClientManageDistributionTabActivity.class,b);
		}
	}
	
	private boolean isAuthGeted(){
		return view_type != -1;
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_ClientManageList){
			if(event.isSuccess()){
				if(view_type == 1 || view_type == 2 || view_type == 4){
					mClientNewAddAdapter.setIsShow(true);
				}else{
					mClientNewAddAdapter.setIsShow(false);
				}
				JSONObject jo = event.findReturnParam(JSONObject.class);
				if(jo.has("new_num")){
					mNewNum = WUtils.safeGetString(jo, "new_num");
					mClientNewAddAdapter.setValue(String.valueOf(view_type), mNewNum);
				}
				if(jo.has("auth")){
					try {
						// mAuth is replaced before parsing, so a parse error leaves a fresh Auth
						// with only part of its flags filled, or none.
						JsonParseUtils.parseAll(jo.getJSONObject("auth"), mAuth = new Auth());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Clears the unread marker of sub-function "9" after every successful list load.
				WQApplication.clearFunctionSubUnread("9");
			}else{
				mClientNewAddAdapter.setIsShow(false);
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_ClientManageAddRemark || code == WQEventCode.HTTP_ClientManageUpsertRemark){
			if(event.isSuccess()){
				// For add and upsert, the client id is read from the request's first parameter,
				// while delete reads it from the result. Either way the remark is then fetched
				// again.
				String id = (String) event.getParamAtIndex(0);
				pushEvent(WQEventCode.HTTP_ClientManageRemark, id);
			}
		}else if(code == WQEventCode.HTTP_ClientManageDelRemark){
			if(event.isSuccess()){
				String id = (String) event.getReturnParamAtIndex(0);
				pushEvent(WQEventCode.HTTP_ClientManageRemark, id);
			}
		}else if(code == WQEventCode.HTTP_ClientManageRemark){
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				@SuppressWarnings("unchecked")
				List<ClientManageRemark> list = (List<ClientManageRemark>) event.getReturnParamAtIndex(0);
				// Only the first returned remark is copied. An empty list, or a client no longer
				// in the adapter, leaves the row as it is.
				if(list.size() > 0)
				{
					ClientManage manage = (ClientManage) mSetAdapter.getItemById(id);
					if(manage != null){
						manage.uname = list.get(0).name;
						manage.remark = list.get(0).remark;
						manage.remark_time = list.get(0).time;
						mSetAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if(code == WQEventCode.HTTP_ClientManageSetMajor){
			if(event.isSuccess()){
				// The new major contact is copied straight from the event parameter, so no
				// follow-up request is needed.
				ClientManageContactsDetailActivity.ContactsDetail cd = event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				ClientManage manage = (ClientManage) mSetAdapter.getItemById(cd.cli_id);
				if(manage != null){
					manage.name = cd.name;
					manage.position = cd.position;
					manage.cellphone = cd.cellphone;
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(code == WQEventCode.HTTP_ClientManageCancelMajor || code == WQEventCode.HTTP_ClientManageContactDel){
			if(event.isSuccess()){
				ClientManageContactsDetailActivity.ContactsDetail cd = event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				// After a cancel or a delete, the client's displayed contact is fetched again from
				// the server.
				pushEvent(WQEventCode.HTTP_ClientManageGetContact, cd.cli_id);
			}
		}else if(code == WQEventCode.HTTP_AddClientAdb){
			if(event.isSuccess()){
				String id = (String) event.getReturnParamAtIndex(0);
				pushEvent(WQEventCode.HTTP_ClientManageGetContact, id);
			}
		}else if(code == WQEventCode.HTTP_ModifyClientAdb){
			if(event.isSuccess()){
				String id = (String) event.getReturnParamAtIndex(0);
				// A modified contact may belong to a different client now, so both the new and the
				// old client ids are refreshed.
				String oldId = (String) event.getReturnParamAtIndex(1);
				pushEvent(WQEventCode.HTTP_ClientManageGetContact, id);
				pushEvent(WQEventCode.HTTP_ClientManageGetContact, oldId);
			}
		}else if(code == WQEventCode.HTTP_ClientManageGetContact){
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				// The return values are read in the order GetContactRunner adds them: name,
				// position, cellphone.
				String name = (String) event.getReturnParamAtIndex(0);
				String position = (String) event.getReturnParamAtIndex(1);
				String cellphone = (String) event.getReturnParamAtIndex(2);
				ClientManage manage = (ClientManage) mSetAdapter.getItemById(id);
				if(manage != null){
					manage.name = name;
					manage.position = position;
					manage.cellphone = cellphone;
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(code == WQEventCode.HTTP_GetAuth){
			if(event.isSuccess()){
				view_type = event.findReturnParam(Integer.class);
				ViewTypeHandler handler = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).createViewTypeHandler();
				// If the handler rejects the view type, refresh stays disabled and no list is
				// loaded, and no fail view is shown either.
				if(handler.checkViewType(view_type)){
					enableRefresh();
					// The look type is built and given to the find converter before startRefresh
					// begins the first load.
					mLookType = handler.buildInitLookType(view_type, true);
					Activity parent = getParent();
					if(parent != null && parent instanceof PerspectiveTabActivity){
						((PerspectiveTabActivity)parent).setViewType(view_type);
					}
					mFindConverter.setLookType(mLookType);
					startRefresh();
				}
			}else{
				// Re-enabling refresh lets a pull-down reach onPullDownToRefresh, which asks for
				// auth again.
				showFailView();
				setFailText(getString(R.string.get_auth_fail));
				enableRefresh();
			}
		}else if(code == WQEventCode.HTTP_ClientManageAdd){
			// Adding a client triggers a full reload.
			startRefreshCancelPre();
		}
	}
	
	/**
	 * Permission flags filled by JsonParseUtils.parseAll from the list response's "auth" object.
	 * Each flag defaults to false. Being Serializable lets the object travel in a Bundle.
	 */
	static class Auth implements Serializable{
		
		private static final long serialVersionUID = 1L;
		boolean add;
		boolean delete;
		boolean edit;
		boolean move_client;
	}
	
	/**
	 * Its fields are bound to one inflated row through FinalActivity.initInjectedView(vh,
	 * convertView), and the holder is kept as the row's tag.
	 */
	private static class ViewHolder{
		@ViewInject(id=R.id.tvCompany)
		TextView mTextViewCompany;
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id=R.id.tvCellPhone)
		TextView mTextViewCellPhone;
		@ViewInject(id=R.id.tvRemark)
		TextView mTextViewRemark;
		@ViewInject(id=R.id.layoutName)
		LinearLayout mLayoutName;
		@ViewInject(id=R.id.layoutRemark)
		LinearLayout mLayoutRemark;
		@ViewInject(id=R.id.tvTime)
		TextView mTextViewTime;
	}

	protected static class ClientManageAdapter extends SetBaseAdapter<ClientManage>{
		/**
		 * When false, the visit count is never appended to the company name.
		 */
		private boolean mIsShowNumber;
		
		public ClientManageAdapter(boolean isShowNumber){
			mIsShowNumber = isShowNumber;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			ClientManage cm = (ClientManage) getItem(position);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// For view_range "0", a placeholder "#" is replaced by the lock icon through an
			// ImageSpan over character 0 to 1. setBounds is needed because a Drawable's default
			// bounds are empty, so the icon would not show.
			if("0".equals(cm.view_range)){
				ssb.append("#");
        		Drawable d = parent.getContext().getResources().getDrawable(R.drawable.manage_icon_lock);
        		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        		ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			}
			ssb.append(cm.company);
			// The count appears only when function "8" is not filtered, the adapter flag is on and
			// is_enter is "1". An empty or "0" visit_num shows the no-visit text, while "3" is
			// formatted into the visit-count string.
			if(!WQApplication.filterFunction("8") && mIsShowNumber && "1".equals(cm.is_enter)){
				// visit count shown in gray after the company name
				ssb.append(" ");
				String str;
				if(TextUtils.isEmpty(cm.visit_num) || "0".equals(cm.visit_num)){
					str = parent.getContext().getString(R.string.clientmanage_no_visit);
				}else{
					str = parent.getContext().getString(R.string.clientmanage_visit_num,cm.visit_num);
				}
				SpannableStringBuilder s = new SpannableStringBuilder(str);
				s.setSpan(new ForegroundColorSpan(parent.getContext().getResources().getColor(com.garbenor.library.R.color.gray)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(s);
			}
			vh.mTextViewCompany.setText(ssb);
			// The name line is hidden only when both the name and the cellphone are empty.
			if(TextUtils.isEmpty(cm.getName()) && TextUtils.isEmpty(cm.cellphone)){
				vh.mLayoutName.setVisibility(View.GONE);
			}else{
				vh.mLayoutName.setVisibility(View.VISIBLE);
				vh.mTextViewName.setText(cm.getName());
				vh.mTextViewCellPhone.setText(cm.cellphone);
			}
			// The time is shown only together with a non-empty remark.
			if(TextUtils.isEmpty(cm.getRemark())){
				vh.mLayoutRemark.setVisibility(View.GONE);
			}else{
				vh.mLayoutRemark.setVisibility(View.VISIBLE);
				vh.mTextViewRemark.setText(cm.getRemark());
				vh.mTextViewTime.setText(cm.getTime());
			}
			return convertView;
		}
	}

	/**
	 * Turns a people-picker result into one HTTP parameter. The default id maps to an empty
	 * string. Otherwise the value is a JSON object such as {"user":"u1,u2","dept":"d1"}, with ids
	 * split by each item's dept flag. Items that are neither OrgItem nor Subordinate are skipped.
	 */
	static class ClientManagePeopleFindResultToHttpValueProvider extends PerspectiveActivity.DefaultIdToEmptyFindResultToHttpValueProvider{
		
		public ClientManagePeopleFindResultToHttpValueProvider(String pu_id,String httpParamName){
			super(pu_id, httpParamName);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void findResultToHttpValue(String groupId, FindActivity.FindResult result,
				String lookType, HashMap<String, String> mapValues) {
			if(mDefaultId.equals(result.getId())){
				mapValues.put(mHttpParamName, "");
			}else{
				if(result.object != null ){
					try {
						JSONObject uid = new JSONObject();
						StringBuilder user = new StringBuilder();
						StringBuilder dept = new StringBuilder();
						for(BaseUser item : (ArrayList<BaseUser>)result.object){
							if(item instanceof OrgActivity.OrgItem){
								if(((OrgActivity.OrgItem)item).isdept){
									// A comma goes only before the second and later ids, so the
									// lists have no leading or trailing separator.
									if(dept.length() > 0){
										dept.append(",");
									}
									dept.append(item.getId());		
								}else{
									if(user.length()>0){
										user.append(",");
									}
									user.append(item.getId());
								}
							}else if(item instanceof Subordinate){
								if(((Subordinate)item).isDept()){
									if(dept.length() > 0){
										dept.append(",");
									}
									dept.append(item.getId());		
								}else{
									if(user.length()>0){
										user.append(",");
									}
									user.append(item.getId());
								}
							}
						}
						uid.put("user", user.toString());
						uid.put("dept", dept.toString());
						mapValues.put(mHttpParamName, uid.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Written on every path, including the default-id one.
			mapValues.put("type", getType(lookType));
		}
		
		public static String getType(String lookType){
			// Maps look type "1" to "2" and "2" to "3". Any other value, null included, maps to
			// "1".
			return "1".equals(lookType) ? "2" : "2".equals(lookType) ? "3" : "1";
		}
		
	}

	/**
	 * Posts the client id and returns the current contact's name, position and cellphone, in that
	 * order. jo.getString throws for a missing key, so setSuccess(true) is reached only when all
	 * three keys are present.
	 */
	private static class GetContactRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			RequestParams rp = new RequestParams();
			rp.add("id", id);
			JSONObject jo = doPost(event, "/clientele/getlistcontact", rp);
			event.addReturnParam(jo.getString("name"));
			event.addReturnParam(jo.getString("position"));
			event.addReturnParam(jo.getString("cellphone"));
			event.setSuccess(true);
		}
	}
	
}
