/*
 * Shows one client contact's details in a sectioned info list and drives contact actions from a
 * row of tab buttons. onCreate maps event codes to HTTP runners; pull-to-refresh fetches the
 * detail for the intent's "id", and onOneRefreshEventEnd passes the result to updateUI, which
 * stores it in mDetail and relabels the tab buttons. Tab clicks push further events, and
 * onEventRunEnd reacts to their results by patching mDetail and calling updateUI again. Setting
 * the major contact takes two steps: the client's current major contact is fetched first, then the
 * set request follows either directly or after a confirmation dialog.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.infoitem.childviewclickhandler.CellphoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.childviewclickhandler.CompanyInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.childviewclickhandler.MailInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.childviewclickhandler.PhoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.updater.CellphoneInfoItemUpdater;
import com.garbenor.waiqing.infoitem.updater.MailInfoItemUpdater;
import com.garbenor.waiqing.infoitem.updater.PhoneInfoItemUpdater;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class ClientManageContactsDetailActivity extends DetailActivity{
	
	/**
	 * Null until the first successful refresh; onTabButtonClicked ignores every click while it is
	 * null.
	 */
	private ContactsDetail mDetail;
	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);

		// Read after super.onCreate and used as the parameter of each detail refresh.
		mId = getIntent().getStringExtra("id");
		
		addObjectToFindResultProvider(new ClientAdbObjectToFindResultProvider());
		
		// Delete and modify are later matched by their string text, while the last two buttons
		// carry the keys "set_contact" and "add_mail" so updateUI can swap their labels.
		mTabButtonAdapter.setPageMaxCount(5);
		mTabButtonAdapter.addItem(R.string.delete,R.drawable.tab_btn_del);
		mTabButtonAdapter.addItem(R.string.modify,R.drawable.tab_btn_edit);
		mTabButtonAdapter.addItem("set_contact",R.string.clientmanage_client_set_contacts,R.drawable.tab_btn_contacts);
		mTabButtonAdapter.addItem("add_mail",R.string.clientmanage_client_add_mail_list,R.drawable.tab_btn_address);
		
		// SetMajor and CancelMajor share SimpleIdRunner and differ only in the server path.
		mEventManager.registerEventRunner(WQEventCode.HTTP_MessageContactDetail, new SimpleGetDetailRunner("/message/contactdetail",ContactsDetail.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageContactDel, new SimpleDeleteRunner("/clientele/contactdel"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageGetMajor, new GetMajorRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageSetMajor, new SimpleIdRunner("/clientele/setmajor"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageCancelMajor, new SimpleIdRunner("/clientele/cancelmajor"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_MessageGetContact, new GetContactRunner());
		
		// Listens for events raised by other screens, so edits made elsewhere are applied in
		// onEventRunEnd.
		addAndManageEventListener(WQEventCode.HTTP_ModifyClientAdb);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageModify);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.clientmanage_client_contacts_detail;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_MessageContactDetail,mId);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		InfoItemAdapter adapter = new InfoItemAdapter().setAutoAddTopBlack(true);
		buildDetailItems(this,adapter);
		mSectionAdapter.addSection(adapter);
		return mSectionAdapter;
	}
	
	/**
	 * Adds the fixed rows in display order: name, company and position, then a divider, the
	 * contact channels, another divider and the remark. The activity parameter is not read here.
	 */
	public static void buildDetailItems(DetailActivity activity,InfoItemAdapter infoAdapter){
		infoAdapter.addDetailItem(R.string.user_info_name)
					.infoItemUpdater(new ContactMajarInfoItemUpdater());
		infoAdapter.addItemWithArrowResId(R.string.company,R.drawable.tab_btn_contacts)
					.childViewClickHandler(new CompanyInfoItemChildViewClickHandler());
		infoAdapter.addDetailItem(R.string.clientmanage_client_position);
		infoAdapter.addDivider();
		infoAdapter.addDetailItem(R.string.mobile)
		.infoItemUpdater(new CellphoneInfoItemUpdater())
		.childViewClickHandler(new CellphoneInfoItemChildViewClickHandler());
		infoAdapter.addDetailItem(R.string.phone)
		.infoItemUpdater(new PhoneInfoItemUpdater())
		.childViewClickHandler(new PhoneInfoItemChildViewClickHandler());
		infoAdapter.addDetailItem(R.string.clientmanage_client_fax);
		infoAdapter.addDetailItem(R.string.clientmanage_client_qq);
		infoAdapter.addDetailItem(R.string.clientmanage_client_mailbox)
		.infoItemUpdater(new MailInfoItemUpdater())
		.childViewClickHandler(new MailInfoItemChildViewClickHandler());
		infoAdapter.addDetailItem(R.string.clientmanage_client_weixin);
		
		infoAdapter.addDivider();
		infoAdapter.addDetailItem(R.string.remark);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		
		if(event.isSuccess()){
			// findReturnParam can yield null, which updateUI ignores.
			updateUI(event.findReturnParam(ContactsDetail.class));
		}
	}
	
	/**
	 * The label set on "set_contact" holds the major state, because onTabButtonClicked dispatches
	 * on the label text: with is_major true the button reads as cancel, so a click sends
	 * CancelMajor.
	 */
	private void updateUI(ContactsDetail detail){
		if(detail != null){
			mDetail = detail;
			updateUIByObjectToFindResultProvider(mDetail);
			if(mDetail.is_major){
				mTabButtonAdapter.setTabButtonText("set_contact",R.string.clientmanage_client_cancel_contacts);
			}else{
				mTabButtonAdapter.setTabButtonText("set_contact",R.string.clientmanage_client_set_contacts);
			}
			
			if(mDetail.ismy){
				// Once the contact is in the mail list, the label and icon change, and a click on
				// that label matches no branch in onTabButtonClicked, so nothing is sent.
				mTabButtonAdapter.setTabButtonText("add_mail",R.string.clientmanage_client_is_mail_list,R.drawable.tab_btn_address_d);
			}else{
				mTabButtonAdapter.setTabButtonText("add_mail",R.string.clientmanage_client_add_mail_list);
			}
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		if(mDetail != null){
			// Delete and modify are matched on the button id; the other two on their current
			// label.
			if(bi.getId().equals(getString(R.string.delete))){	
				showYesNoDialog(R.string.ok, R.string.cancel,
						getString(R.string.clientmanage_client_delete_contacts,mDetail.name),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									// Sends the delete with the contact id and the detail object,
									// along with a success toast.
									pushEventSuccessFinish(WQEventCode.HTTP_ClientManageContactDel, 
											R.string.toast_delete_success, 
											mDetail.getId(),mDetail);
								}
							}
						});
			}else if(bi.getId().equals(getString(R.string.modify))){
				// The edited contact comes back through the HTTP_ModifyClientAdb listener
				// registered in onCreate.
				AddClientAddressBooksActivity.launch(this, mDetail);
			}else if(bi.mName.equals(getString(R.string.clientmanage_client_set_contacts))){
				// Passes the client id, not the contact id, to look up the client's current major
				// contact.
				pushEvent(WQEventCode.HTTP_ClientManageGetMajor, mDetail.cli_id);
			}else if(bi.mName.equals(getString(R.string.clientmanage_client_cancel_contacts))){
				pushEvent(WQEventCode.HTTP_ClientManageCancelMajor, mDetail.getId(),mDetail);
			}else if(bi.mName.equals(getString(R.string.clientmanage_client_add_mail_list))){
				pushEvent(WQEventCode.HTTP_MessageGetContact,mDetail.getId());
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		final int code = event.getEventCode();
		if(code == WQEventCode.HTTP_ClientManageGetMajor){
			if(event.isSuccess()){
				// GetMajorRunner adds its return values in this order: index 0 is the id and index
				// 1 is the name.
				String id = (String)event.getReturnParamAtIndex(0);
				String name = (String)event.getReturnParamAtIndex(1);
				// An empty id means the client has no major contact yet, so the set request goes
				// out at once; otherwise the user confirms replacing the named contact.
				if(TextUtils.isEmpty(id)){
					pushEvent(WQEventCode.HTTP_ClientManageSetMajor,mDetail.getId(),mDetail);
				}else{
					showYesNoDialog(R.string.ok, R.string.cancel,
							getString(R.string.clientmanage_client_has_major_contacts,name),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE){
										pushEvent(WQEventCode.HTTP_ClientManageSetMajor,mDetail.getId(),mDetail);
									}
								}
							});
				}
			}
		}else if(code == WQEventCode.HTTP_ClientManageSetMajor){
			if(event.isSuccess()){
				// The flag is changed locally instead of refetching, and updateUI relabels the
				// button to cancel.
				mDetail.is_major = true;
				updateUI(mDetail);
			}
		}else if(code == WQEventCode.HTTP_ClientManageCancelMajor){
			if(event.isSuccess()){
				mDetail.is_major = false;
				updateUI(mDetail);
			}
		}else if(code == WQEventCode.HTTP_ModifyClientAdb){
			if(event.isSuccess()){
				ContactsDetail detail = event.findReturnParam(ContactsDetail.class);
				// Applies the change only when it concerns the contact shown here, matched by id.
				if(detail != null && mDetail != null && TextUtils.equals(mDetail.getId(), detail.getId())){
					updateUI(detail);
				}
			}
		}else if(code == WQEventCode.HTTP_MessageGetContact){
			if(event.isSuccess()){
				mDetail.ismy = true;
				updateUI(mDetail);
			}
		}else if(code == WQEventCode.HTTP_ClientManageModify){
			if(event.isSuccess()){
				// In this event, parameter 0 holds the company name and parameter 10 the client
				// id. Only the company field carries over, and only when that client id is this
				// contact's cli_id.
				String company = (String)event.getParamAtIndex(0);
				String id = (String)event.getParamAtIndex(10);
				if(mDetail != null && mDetail.cli_id.equals(id)){
					mDetail.company = company;
					updateUI(mDetail);
				}
			}
		}
	}
	
	/**
	 * Posts the client id and returns the major contact's id and name. If either key is absent,
	 * JSONObject.getString throws, so setSuccess is never reached.
	 */
	private static class GetMajorRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			 String id = (String)event.getParamAtIndex(0);
			 RequestParams rp = new RequestParams();
			 rp.add("id", id);
			 JSONObject jsonObject = doPost(event, "/clientele/majorcontact", rp);
			 event.addReturnParam(jsonObject.getString("id"));
			 event.addReturnParam(jsonObject.getString("name"));
			 event.setSuccess(true);
		}
		
	}
	
	/**
	 * Posts the contact id. The response body is ignored, and success means only that doPost
	 * returned without throwing.
	 */
	private static class GetContactRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			 String id = (String)event.getParamAtIndex(0);
			 RequestParams rp = new RequestParams();
			 rp.add("id", id);
			 doPost(event, "/message/getcontact", rp);
			 event.setSuccess(true);
		}
		
	}
	
	/**
	 * Serializable model of one contact. Besides its loaded values, is_major, ismy and company are
	 * changed in place by this activity after related requests succeed.
	 */
	public static class ContactsDetail extends IDObject{
		
		public ContactsDetail(String id) {
			super(id);
		}

		private static final long serialVersionUID = 1L;
		public String name;
		public String cli_id;
		public boolean is_major;
		public String company;
		public String position;
		public int gender;
		public String cellphone;
		public String fax;
		public String telephone;
		public String qq;
		public String weixin;
		public String email;
		public String remark;
		
		/**
		 * Drives the "add_mail" button label and icon in updateUI.
		 */
		public boolean ismy;
		
	}

}
