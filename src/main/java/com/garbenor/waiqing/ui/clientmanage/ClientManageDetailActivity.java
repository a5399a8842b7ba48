/*
 * Shows one client as a sectioned list: basic info, the client's main contact, detail fields,
 * phone, fax and website, custom fields, follow-up owner and create time, an optional visit count,
 * then a paged list of remarks. onCreate reads the "id" extra and binds event codes to HTTP
 * runners. Pull-down refresh asks for both the detail and the first remark page, while bottom
 * loading asks for later remark pages only. Results come back through the event callbacks, which
 * patch the remark adapter in place and refresh the item rows through updateBaseItem. mDetail is
 * shared by the click handlers and stays null until a detail object reaches updateBaseItem.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpPagination;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.CollapsiableInfoItemAdapterWrapper;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.infoitem.childviewclickhandler.PhoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.displayer.ShowNoDisplayer;
import com.garbenor.waiqing.infoitem.updater.PhoneInfoItemUpdater;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.SubFillDataPlugin;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitDetailTabActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientManageDetailActivity extends DetailActivity implements View.OnClickListener{
	
	/**
	 * One displayer instance is shared by every detail row below that uses it.
	 */
	private ShowNoDisplayer mShowNoDisplayer = new ShowNoDisplayer();
	
	/**
	 * Set by updateBaseItem and by a successful modify event. Handlers that need it either check
	 * it for null or run only after a load.
	 */
	private ClientManage mDetail;
	private RemarkAdapter mRemarkAdapter;
	/**
	 * Client id from the launching intent. It is passed to the detail and remark requests and to
	 * the remark editor.
	 */
	private String mId;
	/**
	 * Guards the tab buttons so they are added on the first updateBaseItem only. Without it, every
	 * refresh would append another set of buttons.
	 */
	private boolean mTabButtonAdded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);

		mId = getIntent().getStringExtra("id");
		
		// The remark list and remark deletion use runners of their own. The client detail and
		// client deletion use generic runners bound to server paths.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageRemark, new GetRemarkRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageDetail, new SimpleGetDetailRunner("/clientele/detail", ClientManage.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageDelRemark, new DelRemarkRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageDel, new SimpleDeleteRunner("/clientele/del"));
		// These codes are only listened to here; their runners are not registered in this class,
		// and onEventRunEnd reacts to their results.
		addAndManageEventListener(WQEventCode.HTTP_ClientManageModify);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageAddRemark);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageUpsertRemark);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageCancelMajor);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageSetMajor);
		addAndManageEventListener(WQEventCode.HTTP_ModifyClientAdb);
		// Deleting a contact triggers a refresh of this screen.
		bindRefreshEventCode(WQEventCode.HTTP_ClientManageContactDel);
		
		mTabButtonAdapter.setItemEqualWidth(true);
		
		addObjectToFindResultProvider(new ClientManageObjectToFindResultProvider());
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section order fixes the on-screen order. The update helpers later find rows by text id
		// or by built id anywhere in mSectionAdapter.
		mSectionAdapter = new SectionAdapter();
		mSectionAdapter.addSection(createHeadTextAdapter(R.string.basic_info));
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 8));
		infoAdapter.addDetailItem(R.string.clientmanage_client_name);
		infoAdapter.addDetailItem(R.string.clientmanage_client_short_name);
		infoAdapter.addDetailItem(R.string.clientmanage_client_contact);
		infoAdapter.addDetailItem(com.garbenor.library.R.string.location).arrowResId(R.drawable.tab_btn_map);
		infoAdapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(infoAdapter);
		
		// Contact rows get ids with the "contact_json" prefix. updateBaseItem writes into the same
		// ids as "contact_json-<key>".
		SubFillDataPlugin p = new SubFillDataPlugin("contact_json", "contact_json");
		registerPlugin(p);
		
		mSectionAdapter.addSection(createHeadTextAdapter(R.string.contact_info));
		infoAdapter = new InfoItemAdapter().setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 8));
		// The activity is set only while the shared contact item builder runs, then cleared at
		// 112.
		infoAdapter.setActivity(this);
		{
			ClientManageContactsDetailActivity.buildDetailItems(this, infoAdapter);
		}
		// p.buildId gives the same prefixed id the builder used, so the contact's company row is
		// removed from this section.
		infoAdapter.removeItemById(p.buildId(getString(R.string.company)));
		// The contact section is wrapped so it can collapse.
		mSectionAdapter.addSection(new CollapsiableInfoItemAdapterWrapper(infoAdapter));
		infoAdapter.setActivity(null);
		
		mSectionAdapter.addSection(createHeadTextAdapter(R.string.detail_info));
		infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 8));
		infoAdapter.addDetailItem(R.string.clientmanage_client_regional).displayer(new CombineDisplayer());
		infoAdapter.addDetailItem(R.string.clientmanage_type).displayer(new CombineDisplayer());
		infoAdapter.addDetailItem(R.string.clientmanage_client_road).displayer(mShowNoDisplayer);
		infoAdapter.addDetailItem(R.string.clientmanage_client_level).displayer(mShowNoDisplayer);
		infoAdapter.addDetailItem(R.string.report_display_area);
		infoAdapter.addDetailItem(R.string.clientmanage_client_type).displayer(mShowNoDisplayer);
		infoAdapter.addDetailItem(R.string.clientmanage_client_from).displayer(mShowNoDisplayer);
		infoAdapter.addDetailItem(R.string.clientmanage_client_progress).displayer(mShowNoDisplayer);
		infoAdapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(infoAdapter);
		
		infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true);
		infoAdapter.addDetailItem(R.string.clientmanage_company_phone).infoItemUpdater(
				new PhoneInfoItemUpdater()).childViewClickHandler(new PhoneInfoItemChildViewClickHandler());
		infoAdapter.addDetailItem(R.string.clientmanage_client_fax);
		infoAdapter.addDetailItem(R.string.clientmanage_client_website);
		mSectionAdapter.addSection(infoAdapter);
		
		// Added empty; the custom fields loader fills this adapter with rows.
		infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true);
		mSectionAdapter.addSection(infoAdapter);
		setCustomFieldsLoader(infoAdapter);
		
		infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true);
		infoAdapter.addDetailItem(R.string.clientmanage_client_followup_man);
		infoAdapter.addDetailItem(R.string.clientmanage_client_create_time);
		mSectionAdapter.addSection(infoAdapter);
		
		// The visit-count row appears unless the intent carries show_visit=false; a missing extra
		// counts as true.
		if(getIntent().getBooleanExtra("show_visit", true)){
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			infoAdapter = new InfoItemAdapter();
			// Starts with an empty value; updateBaseItem writes the formatted visit count into it.
			infoAdapter.addItem(R.string.clientvisit_visit_nums, "", true);
			mSectionAdapter.addSection(infoAdapter);
		}
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		// A fixed title view comes first, then the remark list as the last section, so endless
		// loading appends below it.
		mSectionAdapter.addSection(new RemarkTitleAdapter(this));
		mRemarkAdapter = new RemarkAdapter(this);
		mSectionAdapter.addSection(mRemarkAdapter);
		
		return mSectionAdapter;
	}
	
	/**
	 * Builds a gray section header with padding 12 on the left and top and 0 elsewhere.
	 */
	public SimpleTextViewAdapter createHeadTextAdapter(int resId){
		return new SimpleTextViewAdapter(this)
		.setText(getString(resId))
		.setColorResId(com.garbenor.library.R.color.gray)
		.setPadding(12, 12, 0, 0);
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_ClientManageDetail, mId);
		pushEventRefresh(WQEventCode.HTTP_ClientManageRemark, mId);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// Loading more fetches the next remark page only; the client detail is not requested
		// again.
		pushEventLoad(WQEventCode.HTTP_ClientManageRemark, mId);
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		// Remark refreshes are handled fully here without calling super. The pagination returned
		// with the event sets the endless footer, and a missing pagination hides the footer.
		if(event.getEventCode() == WQEventCode.HTTP_ClientManageRemark){
			XHttpPagination p = event.findReturnParam(XHttpPagination.class);
			if(p != null){
				setXHttpPagination(p);
				getEndlessAdapter().setHasMore(p.hasMore());
			}else{
				getEndlessAdapter().hideBottomView();
			}
			if(event.isSuccess()){
				// A refresh returns the first page, so the list is replaced instead of appended
				// to. Index 0 holds the list of remarks.
				mRemarkAdapter.replaceAll((List<ClientManageRemark>)event.getReturnParamAtIndex(0));
			}
		}else{
			// For other events, the footer still follows the pagination stored from the last
			// remark response. A detail refresh therefore does not reset the remark paging.
			super.onOneRefreshEventEnd(event);
			XHttpPagination p = getXHttpPagination();
			if(p != null){
				getEndlessAdapter().setHasMore(p.hasMore());
			}
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event,
			XHttpException e) {
		// A failed detail load shows the server message in a dialog that closes the screen when
		// pressed. Errors from other events keep the default handling.
		if(event.getEventCode() == WQEventCode.HTTP_ClientManageDetail){
			showYesNoDialog(getString(R.string.ok), null, e.getMessage(), 0, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}else{
			super.onHandleXHttpException(event, e);
		}
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_ClientManageRemark){
			if(event.isSuccess()){
				// Later pages are appended after the rows already shown.
				mRemarkAdapter.addAll((List<ClientManageRemark>)event.getReturnParamAtIndex(0));
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_ClientManageUpsertRemark){
			if(event.isSuccess()){
				// An edited remark replaces the matching entry in the list.
				mRemarkAdapter.updateItem(event.findReturnParam(ClientManageRemark.class));
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageAddRemark){
			if(event.isSuccess()){
				// A new remark is inserted at position 0, so it shows at the top.
				mRemarkAdapter.addItem(0,event.findReturnParam(ClientManageRemark.class));
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageDelRemark){
			if(event.isSuccess()){
				// Param 0 is the remark id, as pushed from the delete dialog in onClick (remark
				// id, client id).
				String id = (String)event.getParamAtIndex(0);
				mRemarkAdapter.removeItemById(id);
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageModify){
			if(event.isSuccess()){
				// Status 1 carries the updated client and status 2 shows a toast. Any other status
				// is ignored.
				int status = (Integer)event.getReturnParamAtIndex(0);
				if(status == 1){
					mDetail = event.findReturnParam(ClientManage.class);
					// The screen stays open and redraws only when is_enter is "1"; any other value
					// closes it.
					if("1".equals(mDetail.is_enter)){
						updateBaseItem(mDetail);
					}else{
						finish();
					}
				}else if(status == 2){
					mToastManager.show(R.string.clientmanage_client_has_the_manage);
				}
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageSetMajor){
			if(event.isSuccess()){
				// The new main contact is read from the event's request params, not from its
				// return params.
				ClientManageContactsDetailActivity.ContactsDetail cd = event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				mDetail.contact_json = cd;
				updateBaseItem(mDetail);
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageCancelMajor){
			if(event.isSuccess()){
				// Clearing the main contact makes updateBaseItem fill the contact rows from a
				// placeholder.
				mDetail.contact_json = null;
				updateBaseItem(mDetail);
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ModifyClientAdb){
			if(event.isSuccess()){
				ClientManageContactsDetailActivity.ContactsDetail cd = event.findReturnParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				// An edited contact replaces the shown one only when it is the current main
				// contact, matched by id.
				if(cd != null && mDetail.contact_json != null && mDetail.contact_json.getId().equals(cd.getId())){
					mDetail.contact_json = cd;
					updateBaseItem(mDetail);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the edit and delete icons of remark rows. Their tag holds the row's remark, set
		// again on each bind in RemarkAdapter.getView.
		switch(v.getId()){
		case R.id.ivEdit:
			{
				ClientManageRemark cm = (ClientManageRemark)v.getTag();
				if(cm != null){
					// Editing passes the existing remark id and text, so the form opens prefilled.
					ClientManageRemarkFillActivity.launch(this, getString(R.string.clientmanage_client_edit_remark),
							mId, cm.getId(), cm.remark);
				}
			}
			break;
		case R.id.ivDelete:
			{
				final ClientManageRemark cm = (ClientManageRemark)v.getTag();
				if(cm != null){
					showYesNoDialog(R.string.dialog_delete_msg,
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button sends the delete. Params are ordered as
							// DelRemarkRunner reads them: remark id first, then client id.
							if(which == DialogInterface.BUTTON_POSITIVE){
								pushEvent(WQEventCode.HTTP_ClientManageDelRemark, cm.getId(),mId);
							}
						}
					});
				}
			}
			break;
		}
	}
	
	

	@Override
	protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem infoItem, int id,
			View view) {
		super.onInfoItemChildViewClicked(infoItem, id, view);
		// A tap on the location row's arrow opens the map view for the loaded client.
		if(infoItem.equalTextId(com.garbenor.library.R.string.location)){
			ClientManageLookLocationActivity.launch(this, mDetail);
		}
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View v) {
		super.onInfoItemClicked(item, v);
		
		// Taps before the detail has loaded are ignored. The extras match those that
		// ClientManageDetailTabActivity sets for a client's visit history.
		if(item.equalTextId(R.string.clientvisit_visit_nums)
				&& mDetail != null){
			Bundle b = new Bundle();
			ClientVisitUtils.setVisitRecordExtra(b);
			ActivityValueTransfer.addHttpMapValue(b, "cli_id",mDetail.getId());
			ActivityValueTransfer.addHttpMapValue(b, "cli_num","1");
			SystemUtils.launchActivity(this, ClientVisitDetailTabActivity.class, b);
		}
	}

	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		if(mDetail != null){
			// Button ids are compared with the label strings that updateBaseItem uses when it adds
			// the buttons.
			if(bi.getId().equals(getString(R.string.delete))){
				// The confirmation shows the company name. On the positive button, the client is
				// deleted, a success toast is shown and the screen finishes.
				showYesNoDialog(R.string.ok, R.string.cancel,
						getString(R.string.clientmanage_client_delete_manage,mDetail.company),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									pushEventSuccessFinish(WQEventCode.HTTP_ClientManageDel, R.string.toast_delete_success, mDetail.getId());
								}
							}
				});
			}else if(bi.getId().equals(getString(R.string.modify))){
				ClientManageFillActivity.launch(this, mDetail);
			}else if(bi.getId().equals(getString(R.string.clientmanage_client_add_contacts))){
				if(mDetail != null){
					SystemUtils.launchIDAndNameActivity(this, AddClientAddressBooksActivity.class, mId, mDetail.company);
				}
			}else if(bi.getId().equals(getString(R.string.clientmanage_client_add_remark))){
				// A null remark id and text open the form for a new remark.
				ClientManageRemarkFillActivity.launch(this, getString(R.string.clientmanage_client_add_remark),
						mId, null, null);
			}
		}
	}

	@Override
	public void updateBaseItem(BaseItem bi) {
		// The cast assumes the base passes a ClientManage, which every caller in this class does.
		super.updateBaseItem(bi);
		mDetail = (ClientManage)bi;
		
		if(!mTabButtonAdded){
			// Delete and modify buttons appear only when auth grants them, and none appear when
			// auth is null. Add contact and add remark are always added.
			ClientManageActivity.Auth auth = mDetail.auth;
			if(auth != null){
				if(auth.delete){
					mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_del);
				}
				if(auth.edit){
					mTabButtonAdapter.addItem(R.string.modify, R.drawable.tab_btn_edit);
				}
			}
			mTabButtonAdapter.addItem(R.string.clientmanage_client_add_contacts, R.drawable.tab_btn_contacts);
			mTabButtonAdapter.addItem(R.string.clientmanage_client_add_remark, R.drawable.tab_btn_draft);
			mTabButtonAdded = true;
		}
		
		ClientManageContactsDetailActivity.ContactsDetail cd = mDetail.contact_json;
		// Without a main contact, a placeholder with id "0" is used. The contact rows are then
		// still rewritten rather than keeping the previous contact's values.
		if(cd == null){
			cd = new ClientManageContactsDetailActivity.ContactsDetail("0");
		}
		HashMap<String, FindActivity.FindResult> results = new HashMap<String, FindActivity.FindResult>();
		new ClientAdbObjectToFindResultProvider().objectToFindResult(cd, results);
		for(Map.Entry<String, FindActivity.FindResult> e : results.entrySet()){
			// Each result key k updates the row with id "contact_json-k", the same form of id
			// registered by the plugin in onCreateAdapter.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "contact_json"+"-"+e.getKey(),e.getValue());
		}
		
		// The map arrow is shown only when both coordinates are non-zero. For example, lat 31.2
		// with lng 0 hides it.
		InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, com.garbenor.library.R.string.location, mDetail.lat != 0d && mDetail.lng !=0d);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.clientvisit_visit_nums, getString(R.string.clientvisit_visit_times, mDetail.visit_num));
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.clientmanage_client_create_time, DateFormatUtils.format(mDetail.create_time, DateFormatUtils.dfBarsYMdHm));
	}

	/**
	 * Recycles row views through ViewHolder. Edit and delete controls are shown only on remarks
	 * written by the local user.
	 */
	private class RemarkAdapter extends SetBaseAdapter<ClientManageRemark>{
		
		private Context context;
		
		public RemarkAdapter(Context context){
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.clientmanage_adapter_remark);
				holder = new ViewHolder();
				// Injection and the copyable setup run once per inflated view, not on every bind.
				FinalActivity.initInjectedView(holder, convertView);
				CopyHelper.setCopyable(holder.mTextViewRemark);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			ClientManageRemark cm = (ClientManageRemark)getItem(position);
			XApplication.setBitmap(holder.mImageViewAvatar, cm.avatar, R.drawable.avatar_user);
			holder.mTextViewName.setText(cm.name);
			holder.mTextViewTime.setText(cm.getDetailTimeShow());
			holder.mTextViewRemark.setText(cm.remark);
			holder.mTextViewRemark.setTag(cm);
			if(IMKernel.isLocalUser(cm.uid)){
				holder.mLayoutEdit.setVisibility(View.VISIBLE);
				// Listeners and tags are set on every bind because rows are recycled. The tag is
				// how onClick finds the remark for a row.
				convertView.findViewById(R.id.ivEdit).setOnClickListener(ClientManageDetailActivity.this);
				convertView.findViewById(R.id.ivDelete).setOnClickListener(ClientManageDetailActivity.this);
				convertView.findViewById(R.id.ivEdit).setTag(cm);
				convertView.findViewById(R.id.ivDelete).setTag(cm);
			}else{
				holder.mLayoutEdit.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Fields are filled by afinal's ViewInject through initInjectedView, using the ids in the
	 * annotations.
	 */
	private static class ViewHolder{
		@ViewInject(id=R.id.ivAvatar)
		ImageView mImageViewAvatar;
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id=R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id=R.id.tvRemark)
		TextView mTextViewRemark;
		
		@ViewInject(id=R.id.layoutEdit)
		LinearLayout mLayoutEdit;
	}
	
	/**
	 * Inflates its one view in the constructor and returns that same view for every position,
	 * ignoring convertView.
	 */
	private static class RemarkTitleAdapter extends HideableAdapter{
		
		View mConvertView;
		
		public RemarkTitleAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.clientmanage_adapter_remarktitle);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}
	
	/**
	 * Reads params as (remark id, client id) and posts the remark id as "rid". It then returns the
	 * client id and marks success. If doPost throws, neither step runs.
	 */
	private static class DelRemarkRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String rid = (String)event.getParamAtIndex(0);
			String id = (String)event.getParamAtIndex(1);
			RequestParams params = new RequestParams();
			params.add("rid", rid);
			doPost(event, "/clientele/delremark", params);
			event.addReturnParam(id);
			event.setSuccess(true);
		}
		
	}
	
}
