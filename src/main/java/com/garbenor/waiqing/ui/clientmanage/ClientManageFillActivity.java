/*
 * Form for adding a client, or for editing one when a ClientManage arrives as the "data" extra.
 * onCreateAdapter builds the sections of info items, and most of them carry a provider that maps
 * the chosen value to an HTTP key. In edit mode the same method also loads the existing client's
 * values into those items. On submit, after a yes/no confirmation, the mapped values are pushed as
 * an add or modify event. AddRunner posts the event to the server and parses the reply. Server
 * errors come back as CMHttpException and are turned into dialogs by the private
 * onHandleXHttpException overload.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.activity.choose.ChooseFromOrgActivity;
import com.garbenor.waiqing.adapter.CollapsiableInfoItemAdapterWrapper;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.infoitem.displayer.ShowNoDisplayer;
import com.garbenor.waiqing.ui.InfoItemEditLaunchProvider;
import com.garbenor.waiqing.ui.LinearListViewPullToRefreshPlugin;
import com.garbenor.waiqing.ui.SubFillDataPlugin;
import com.garbenor.waiqing.ui.TypeInfo;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClientManageFillActivity extends FillActivity{
	
	private ClientManage mDetail;
	private boolean move_client;
	
	private ShowNoDisplayer mShowNoDisplayer = new ShowNoDisplayer();
	
	private InfoItemEditLaunchProvider mEditLaunchProvider = new InfoItemEditLaunchProvider();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are read before super.onCreate, so they are already set if the base class
		// calls the overridden hooks such as onInitAttribute or onCreateAdapter from inside it.
		mDetail = (ClientManage) getIntent().getSerializableExtra("data");
		// This defaults to true when the extra is missing, which happens for an edit launch whose
		// detail has a null auth.
		move_client = getIntent().getBooleanExtra("move_client", true);
		super.onCreate(savedInstanceState);
		
		mEditLaunchProvider.onCreate(this);
		
		mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		// Add and modify share one runner class, and AddRunner picks the endpoint from the event
		// code.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageModify, new AddRunner());
		
		// Add mode only: the follow-up person is prefilled with the local user and that user's
		// cached name, and mReadDraft is set here and nowhere in edit mode.
		if(mDetail == null){
			setInfoItemLaunchInfoResult(R.string.clientmanage_client_followup_man, 
					new FindActivity.FindResult(IMKernel.getLocalUser(), VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser())));
			mReadDraft = true;
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		
		if(mDetail != null){
			attribute.mTitleTextStringId = R.string.clientmanage_client_edit_manage;
		}else{
			attribute.mTitleTextStringId = R.string.clientmanage_client_add_manage;
		}
	}

	
	/**
	 * This is the edit-mode launch. A null detail starts the activity with no extras, which makes
	 * it an add form with move_client defaulting to true.
	 */
	public static void launch(Activity activity,ClientManage detail){
		
		Intent i = new Intent(activity, ClientManageFillActivity.class);
		if(detail != null){
			i.putExtra("data", detail);
			if(detail.auth != null){
				i.putExtra("move_client", detail.auth.move_client);
			}
		}
		activity.startActivity(i);
	}
	
	public static void launch(Activity activity,ClientManageActivity.Auth auth){
		
		Bundle b = buildLaunchBundle(auth);
		if(b != null){
			Intent i = new Intent(activity, ClientManageFillActivity.class);
			i.putExtras(b);
			activity.startActivity(i);
		}
	}
	
	/**
	 * Returns a bundle holding only move_client when auth.add is true. It shows a toast and
	 * returns null when adding is not allowed, and returns null with no toast when auth is null.
	 * launch(Activity, Auth) starts nothing when it gets null.
	 */
	public static Bundle buildLaunchBundle(ClientManageActivity.Auth auth){
		if(auth != null){
			if(auth.add){
				Bundle bundle = new Bundle();
				bundle.putBoolean("move_client", auth.move_client);
				return bundle;
			}else{
				ToastManager.getInstance(XApplication.getApplication()).show(R.string.clientmanage_can_not_add);
			}
		}
		return null;
	}
	
	@Override
	protected PullToRefreshPlugin onCreatePullToRefreshPlugin() {
		return new LinearListViewPullToRefreshPlugin();
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		
		mSectionAdapter = new SectionAdapter();
		mSectionAdapter.addSection(createHeadTextAdapter(R.string.basic_info));
		{
			InfoItemAdapter infoAdapter = new InfoItemAdapter().setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 8));
			
			// Name and contact have no canEmpty(true) and are colored must_fit_light, as is the
			// follow-up person below, while the optional items leave the color at its default.
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_client_name)
					.useEdit(true).nameColorResId(R.color.must_fit_light))//客户名称
			.launchProvider(mEditLaunchProvider)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("name"))
			.build(infoAdapter, this);
			
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_client_short_name)//简称
					.useEdit(true))
			.launchProvider(mEditLaunchProvider)
			.canEmpty(true)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("simple"))
			.build(infoAdapter, this);
			
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_client_contact)//联系人
					.nameColorResId(R.color.must_fit_light).useEdit(true))
			.launchProvider(mEditLaunchProvider)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("contact"))
			.build(infoAdapter, this);
			
			// The map arrow on the location item is handled in onInfoItemChildViewClicked, and its
			// value is mapped by LocationFillFindResultToHttpValueProvider rather than by a single
			// key.
			new FillItemBuilder(InfoItem.build(com.garbenor.library.R.string.location)//位置GPS
					.useEdit(true).arrowResId(R.drawable.tab_btn_map))
			.launchProvider(mEditLaunchProvider)
			.canEmpty(true)
			.httpProvider(new LocationFillFindResultToHttpValueProvider())
			.build(infoAdapter, this);
			
			// Without this listener, taps on the location item's child view never reach
			// onInfoItemChildViewClicked.
			infoAdapter.setOnChildViewClickListener(this);
			
			mSectionAdapter.addSection(infoAdapter);
		} 
		
		mSectionAdapter.addSection(createHeadTextAdapter(R.string.contact_info));
		// Items built between createFillDataStart and createFillDataEnd belong to the plugin p.
		// Their ids come from p.buildId, which is how the company item is removed below and how
		// contact_json values are routed back to the items in edit mode.
		SubFillDataPlugin p = SubFillDataPlugin.createFillDataStart(//客户联系人
				this, "contact_json", "contact_json");
		{
			InfoItemAdapter infoAdapter = new InfoItemAdapter().setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 8));
			
			AddClientAddressBooksActivity.buildFillItem(this, infoAdapter, mEditLaunchProvider);
			
			removeFillItem(p.buildId(getString(R.string.company)));
			
			SubFillDataPlugin.createFillDataEnd();
			
			// The contact section is wrapped so it can collapse.
			mSectionAdapter.addSection(new CollapsiableInfoItemAdapterWrapper(infoAdapter));
		}
		
		mSectionAdapter.addSection(createHeadTextAdapter(R.string.detail_info));//详情
		{
			InfoItemAdapter infoAdapter = new InfoItemAdapter();
			infoAdapter.setAutoAddTopBlack(true, SystemUtils.dipToPixel(this, 8));
			
			// These detail items are added without FillItemBuilder. Their launch targets and HTTP
			// keys are assigned after the sections are built: by the type-info loop, and by the
			// explicit registrations for type, progress and road.
			infoAdapter.addItem(R.string.clientmanage_client_regional)//区域
					.displayer(new CombineDisplayer());
			infoAdapter.addItem(R.string.clientmanage_type)//类型
					.displayer(new CombineDisplayer());
			infoAdapter.addItem(R.string.clientmanage_client_road)//路线
					.displayer(mShowNoDisplayer);
			infoAdapter.addItem(R.string.clientmanage_client_level)//级别
					.displayer(mShowNoDisplayer);
			new FillItemBuilder(InfoItem.build(R.string.report_display_area)//陈列区域
					.useEdit(true))
			.launchProvider(mEditLaunchProvider)
			.canEmpty(true)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("display_area"))
			.build(infoAdapter, this);
			
			infoAdapter.addItem(R.string.clientmanage_client_type)//客户类型
					.displayer(mShowNoDisplayer);
			infoAdapter.addItem(R.string.clientmanage_client_from)//客户来源
					.displayer(mShowNoDisplayer);
			infoAdapter.addItem(R.string.clientmanage_client_progress)//跟进进度
					.displayer(mShowNoDisplayer);
				
			mSectionAdapter.addSection(infoAdapter);
		}
		
		//公司电话 公司传真 公司网址
		{
			InfoItemAdapter infoAdapter = new InfoItemAdapter();
			infoAdapter.setAutoAddTopBlack(true);
			
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_company_phone)//公司电话
					.useEdit(true).editInputType(InputType.TYPE_CLASS_PHONE))
			.launchProvider(mEditLaunchProvider)
			.canEmpty(true)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("telephone"))
			.build(infoAdapter, this);
			
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_client_fax)//传真
					.useEdit(true))
			.launchProvider(mEditLaunchProvider)
			.canEmpty(true)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("fax"))
			.build(infoAdapter, this);
			
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_client_website)//网址
					.useEdit(true))
			.launchProvider(mEditLaunchProvider)
			.canEmpty(true)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("web"))
			.build(infoAdapter, this);
			
			mSectionAdapter.addSection(infoAdapter);
		} 
		
		//自定义字段
		{
			InfoItemAdapter infoAdapter = new InfoItemAdapter();
			infoAdapter.setAutoAddTopBlack(true);
			// The section is added while it is still empty, and the custom-fields loader then
			// fills this adapter in place.
			mSectionAdapter.addSection(infoAdapter);
			
			setCustomFieldsLoader(infoAdapter);
		}
		
		//客户跟进人
		{
			InfoItemAdapter infoAdapter = new InfoItemAdapter();
			infoAdapter.setAutoAddTopBlack(true);
			
			// The arrow shows only when move_client is true. Picking a person goes to
			// ChooseFromOrgActivity, with the extras added in onInterceptLaunchInfoItem.
			new FillItemBuilder(InfoItem.build(R.string.clientmanage_client_followup_man)//客户跟进人
					.nameColorResId(R.color.must_fit_light).showArrow(move_client))
			.launchClass(ChooseFromOrgActivity.class)
			.httpProvider(new SimpleFillFindResultToHttpValueProvider("uid"))
			.build(infoAdapter, this);
			
			mSectionAdapter.addSection(infoAdapter);
		}
		
		//多级映射
		for(TypeInfo ti : ClientManageTypeInfos.getTypeInfos()){
			// Each type-info item opens the multi-level chooser and is posted under that type's
			// mFindHttpKey.
			addInfoItemLaunchInfo(ti.getId(), ClientManageMultiLevelActivity.class,true);
			registerInfoItemIdToHttpConvertProvider(ti.getId(), new SimpleFillFindResultToHttpValueProvider(ti.mFindHttpKey));
		}
		registerInfoItemIdToHttpConvertProvider(R.string.clientmanage_type, new SimpleFillFindResultToHttpValueProvider("type"));
		registerInfoItemIdToHttpConvertProvider(R.string.clientmanage_client_progress, new SimpleFillFindResultToHttpValueProvider("cli_progress_ids"));
		registerInfoItemIdToHttpConvertProvider(R.string.clientmanage_client_road, new SimpleFillFindResultToHttpValueProvider("cli_passage_ids"));
		
		// Edit mode: the detail is turned into find results for the top-level items. contact_json
		// is converted on its own, and each key is passed through p.buildId so that its value
		// lands on the matching contact-section item.
		if(mDetail != null){
			addObjectToFindResultProvider(new ClientManageObjectToFindResultProvider());
			
			objectToFindResult(mDetail);
			if(mDetail.contact_json != null){
				HashMap<String, FindResult> results = new HashMap<String, FindResult>();
				new ClientAdbObjectToFindResultProvider().objectToFindResult(mDetail.contact_json, results);
				for(Map.Entry<String, FindResult> e : results.entrySet()){
					setInfoItemLaunchInfoResult(p.buildId(e.getKey()), e.getValue());
				}
			}
		}
		
		return mSectionAdapter;
	}
	
	public SimpleTextViewAdapter createHeadTextAdapter(int textId){
		return new SimpleTextViewAdapter(this).setText(getString(textId)).setColorResId(com.garbenor.library.R.color.gray).setPadding(12, 12, 0, 0);
	}

	@Override
	public void loadCustomFields(List<CustomFields> cfs) {
		super.loadCustomFields(cfs);
		// super must run first so the custom field items exist before the detail's ext_field
		// values are applied to them.
		if(mDetail != null){
			setCustomFields(mDetail.ext_field);
		}
	}
	
	private static class LocationFillFindResultToHttpValueProvider implements FillFindResultToHttpValueProvider{
		
		@Override
		public void findResultToHttpValue(String itemId, FindResult result, HashMap<String, String> mapValues) {
			// The "location" key is always put, as null when there is no result or its id is
			// empty. lng and lat are read from result.object as a two-element Double array in that
			// order. They are sent only when both are non-zero: with {120.5, null}, lat stays 0
			// and only "location" is sent.
			String location = null;
			double lng = 0;
			double lat = 0;
			if(result != null){
				location = result.getId();
				if(!TextUtils.isEmpty(location)){
					if(result.object != null){
						Double[] doubles = (Double[])result.object;
						lng = doubles[0] == null ? 0 : doubles[0];
						lat = doubles[1] == null ? 0 : doubles[1];
					}
				}
			}
			mapValues.put("location", location);
			if(lng != 0 && lat != 0){
				mapValues.put("lng", String.valueOf(lng));
				mapValues.put("lat", String.valueOf(lat));
			}
		}
	}
	
	@Override
	protected boolean onInterceptLaunchInfoItem(Intent i,
			InfoItemLaunchInfo li, InfoItem infoitem) {
		boolean bRet = super.onInterceptLaunchInfoItem(i, li, infoitem);
		
		// A type-info item sends its TypeInfo to the chooser. Other items get nothing extra here.
		final TypeInfo ti = ClientManageTypeInfos.getTypeInfo(infoitem.getId());
		if(ti != null){
			i.putExtra("type_info", ti);
		}
		
		if(infoitem.equalTextId(R.string.clientmanage_client_followup_man)){
			i.putExtra("add_no", true);
			i.putExtra("exfun_id", "10000");
		}
		
		return bRet;
	}
	
	@Override
	protected void onInfoItemChildViewClicked(InfoItem infoItem, int viewId,
			View view) {
		super.onInfoItemChildViewClicked(infoItem, viewId, view);
		// The location arrow opens ClientManageChooseLocationActivity with the current result, if
		// any, under the item's own request code, so the chosen location comes back to this item.
		if(infoItem.equalTextId(com.garbenor.library.R.string.location)){
			InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(infoItem.getId());
			if(info != null){
				Bundle b = new Bundle();
				if(info.mFindResult != null){
					b.putSerializable("data", info.mFindResult);
				}
				SystemUtils.launchActivityForResult(this, ClientManageChooseLocationActivity.class, 
						b, info.mRequestCode);
			}
		}
	}
	
	@Override
	protected void onSubmitTabButtonClicked() {
		
		// Modify sends the same mapped values as add, plus the existing client's "id".
		if(mDetail != null){
			showYesNoDialog(R.string.yes, R.string.no, 
				R.string.clientmanage_client_modify_prompt, 
				new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						HashMap<String, String> map = buildHttpValuesByFillProvider();
						map.put("id", mDetail.getId());
						pushEventSuccessFinish(WQEventCode.HTTP_ClientManageModify, 
								R.string.toast_modify_success, map);
					}
				}
			});
		}else{
			showYesNoDialog(R.string.yes, R.string.no, 
					R.string.clientmanage_client_add_prompt, 
					new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							pushEventSuccessFinish(WQEventCode.HTTP_ClientManageAdd, 
									R.string.toast_add_success, buildHttpValuesByFillProvider());
						}
					}
				});
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event,
			XHttpException exception) {
		// Errors from add and modify go to the overload below with a flag that picks the "cannot
		// add" or "cannot modify" title. Other events fall back to the base handling.
		if(event.getEventCode() == WQEventCode.HTTP_ClientManageAdd){
			onHandleXHttpException(event, exception, true);
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageModify){
			onHandleXHttpException(event, exception, false);
		}else{
			super.onHandleXHttpException(event, exception);
		}
	}
	
	private void onHandleXHttpException(Event event,
			XHttpException exception,boolean add) {
		if(exception instanceof XHttpException){
			// The cast depends on AddRunner's onHandleXError throwing CMHttpException. The "name"
			// comes from the submitted params, and the negative button opens the detail of the
			// client whose id the error carries. When that id is null, no dialog is shown.
			if(exception.getErrorId() == 11001){
				CMHttpException httpException = (CMHttpException)exception;
				final String id = httpException.id;
				String name = XHttpRunner.getUrlParams(new RequestParams(event.findParam(HashMap.class)), "name");
				if(id != null){
					showYesNoDialog(getString(R.string.close), getString(R.string.clientmanage_client_look_the_customer),
							exception.getMessage(), 0, 
							add ? getString(R.string.clientmanage_client_cannot_add) : getString(R.string.clientmanage_client_cannot_modify),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_NEGATIVE){
										ClientManageDetailTabActivity.launch(ClientManageFillActivity.this, id, name);
									}
								}
							});
				}
			}else if(exception.getErrorId() == 11002 || exception.getErrorId() == 11003){
				showYesNoDialog(getString(R.string.close), null,
						exception.getMessage(), 0, 
						add? getString(R.string.clientmanage_client_cannot_add) : getString(R.string.clientmanage_client_cannot_modify),
						null);
			}else{
				super.onHandleXHttpException(event, exception);
			}
		}
	}

	/**
	 * JsonParseUtils.parse fills id from the error JSON, and the 11001 dialog reads it to open
	 * that client.
	 */
	public static class CMHttpException extends XHttpException{
		private static final long serialVersionUID = 1L;
		private String id;
		
		public CMHttpException(JSONObject jo) {
			super(jo);
			JsonParseUtils.parse(jo, this);
		}
	}

	private static class AddRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// The form values in the event map become request params, and modify also reads "id"
			// back from them.
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			JSONObject jo;
			if(event.getEventCode() == WQEventCode.HTTP_ClientManageModify){
				jo = doPost(event, "/clientele/edit", params);
				// The request id is copied into the reply JSON so the ClientManage built from it
				// carries the id of the edited client.
				jo.put("id", XHttpRunner.getUrlParams(params, "id"));
			}else{
				jo = doPost(event, "/clientele/add", params);
			}
			
			int status = jo.getInt("status");

			// When contact_json is present, its position, name and cellphone are copied onto the
			// top-level client fields.
			ClientManage cm = JsonParseUtils.buildObject(ClientManage.class, jo);
			if(cm.contact_json != null){
				cm.position = cm.contact_json.position;
				cm.name	= cm.contact_json.name;
				cm.cellphone = cm.contact_json.cellphone;
			}
			// Return params are added in the order status, ClientManage, Company, all built from
			// the same reply.
			event.addReturnParam(status);
			event.addReturnParam(cm);
			event.addReturnParam(new Company(jo));
			event.setSuccess(true);
		}
		
		@Override
		protected void onHandleXError(JSONObject jo) throws Exception {
			// Server error replies are raised as CMHttpException so the activity can read their
			// id.
			throw new CMHttpException(jo);
		}
	}
}
