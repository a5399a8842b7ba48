/*
 * Lists newly added clients as a paged pull-to-refresh list for a scope taken from the "uid"
 * extra, with a title that includes the "number" extra. Refresh and load-more both push
 * HTTP_ClientManageNewAddList with the scope. GetRunner serves that event by posting to
 * /clientele/newadd and returning the parsed clients plus paging info. The modify and delete event
 * codes are bound to this list as well.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class ClientManageNewAddActivity extends PerspectiveActivity<ClientManage>{

	protected String mUid;
	protected String mNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are read before super.onCreate, and onInitAttribute formats the title from
		// them.
		mUid = getIntent().getStringExtra("uid");
		mNumber = getIntent().getStringExtra("number");
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.clientmanage_new_add_no_result);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageNewAddList, new GetRunner());
		bindTriggerModifyEventCode(WQEventCode.HTTP_ClientManageModify);
		bindTriggerDeleteEventCode(WQEventCode.HTTP_ClientManageDel);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		// uid "1" and "4" each pick their own title; any other value, null included, gets the
		// subordinate title. Every title is formatted with mNumber.
		if(!TextUtils.isEmpty(mUid) && mUid.equals("1")){
			ba.mTitleText = getString(R.string.clientmanage_all_new_add_title,mNumber);
		}else if(!TextUtils.isEmpty(mUid) && mUid.equals("4")){
			ba.mTitleText = getString(R.string.clientmanage_all_new_add_titleex,mNumber);
		}else{
			ba.mTitleText = getString(R.string.clientmanage_xiashu_new_add_title,mNumber);
		}
	}

	@Override
	protected SetBaseAdapter<ClientManage> onCreateSetAdapter() {
		return new ClientManageActivity.ClientManageAdapter(false);
	}

	@Override
	protected int getAddAdapterTextId() {
		return 0;
	}
	
	@Override
	public void onPullDownToRefresh() {
		// uid "4" is sent as "1", so "4" and "1" fetch the same data and differ only in title.
		// Other values are sent unchanged.
		pushEventRefresh(WQEventCode.HTTP_ClientManageNewAddList,"4".equals(mUid)?"1":mUid);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_ClientManageNewAddList,"4".equals(mUid)?"1":mUid);
	}
	
	@Override
	protected void onItemClick(ClientManage item) {
		// Clients with is_enter "1" open the detail tabs with id and company. Any other value
		// shows a dialog naming the follow-up person, and its button does nothing.
		if("1".equals(item.is_enter)){
			 
			SystemUtils.launchIDAndNameActivity(ClientManageNewAddActivity.this, 
		    		ClientManageDetailTabActivity.class, item.getId(),item.company);
		}else{
			showYesNoDialog(getString(R.string.ok), null, getString(R.string.clientmanage_client_no_range_see,item.follow_name),
					0, null, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
		}
		
	}
	
	public static void lunch(Activity activity,String uid,String number){
		Intent intent = new Intent(activity, ClientManageNewAddActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("number", number);
		activity.startActivity(intent);
	}
	
	protected static class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Parameter 0 is the scope pushed by refresh or load and is posted as "type".
			String uid = (String) event.getParamAtIndex(0);
			RequestParams parems = new RequestParams();
			parems.add("type", uid);
			
			// addOffset adds the paging position taken from the event, so refresh and load-more
			// can share this runner.
			addOffset(parems, event);

			JSONObject jo = doPost(event, "/clientele/newadd", parems);
			// Return params are the client list first, then the paging info from the same
			// response.
			event.addReturnParam(JsonParseUtils.parseArrays(jo,"list",ClientManage.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
	}
	
}
