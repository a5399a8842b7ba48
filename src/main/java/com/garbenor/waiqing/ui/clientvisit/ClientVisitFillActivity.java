/*
 * A form for adding or editing a client visit, with fields for customer, location, a summary with
 * photos, a star toggle and custom fields. Editing takes its prefill from the "data" extra, and a
 * new visit takes its prefill from the photo draft. Submitting pushes an add or modify event. Both
 * events are handled by AddRunner, which posts the form values to /visit/add or /visit/edit and
 * returns the resulting visit object. buildOfflineHttpValues copies location keys into the
 * visit-specific names used when a new visit is saved offline.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.LocationDraftProtocol;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.fillitem.CustomerFillHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.EditAndPhotoFillHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.LocationFillItemHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ClientVisitFillActivity extends FillPhotoActivity{

	private ClientVisitActivity.ClientVisit mDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The keyboard starts hidden, and the window resizes when the keyboard opens so the form
		// stays reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN 
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		// One runner type serves both codes, and onEventRun branches on the event code.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientVisitAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientVisitModify, new AddRunner());
		initTabButton(true, mPhotoDraft != null);
		
		ClientVisitActivity.ClientVisit c = (ClientVisitActivity.ClientVisit)getIntent().getSerializableExtra("data");
		ClientVisitActivity.ClientVisit cv = c;
		
		// Edit mode: the customer row loses its arrow, the location row shows the stored visit
		// location, and the photos are replaced by the visit's own.
		if (c != null) {
			mDetail = c;
			InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, R.string.customer, false);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, com.garbenor.library.R.string.location, c.visit_location, false);
			replacePhotos(c.photo);
		}else {
			WUtils.checkGPS(this);
			// New visit: prefill comes from the photo draft. When there is no draft, cv is null
			// and the prefill is skipped.
			cv = (ClientVisitActivity.ClientVisit) mPhotoDraft;
		}
		
		requestLocateIfNeeded();
			
		if (cv != null) {
			// The summary uses the same text as id and label. The star value is stored as its HTTP
			// encoding so that StarViewHandler can read it back.
			setInfoItemLaunchInfoResult(R.string.customer, 
					new FindActivity.FindResult(cv.cli_id, cv.name));
			setInfoItemLaunchInfoResult(R.string.clientvisit_summary, 
					new FindActivity.FindResult(cv.summary, cv.summary));
			setInfoItemLaunchInfoResult("star", 
					new FindActivity.FindResult(WUtils.booleanToHttpValue(cv.is_star)));
		}
		
		setPhotoHttpName("photo");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		if (isModify()) {
			ba.mTitleText = FunUtils.getFillTitle(getString(R.string.clientvisit_record), true);
		}else {
			ba.mTitleText = new StringBuilder(getString(R.string.add)).append(getString(R.string.clientvisit_record)).toString();
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The super call is made for its side effects. Its return value is ignored, and
		// mSectionAdapter is returned at the end.
		super.onCreateAdapter();
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		new FillActivity.FillItemBuilder(R.string.customer)
			.launchClass(CompanyActivity.class)
			.httpProvider(new FillActivity.TwoParamFillFindResultToHttpValueProvider("cli_id", "name"))
			.idPlugin(new CustomerFillHandler())
			.build(infoAdapter, this);
		new LocationFillItemHandler()
			.addFillItem(com.garbenor.library.R.string.location, infoAdapter, this);
		
		mSectionAdapter.addSection(infoAdapter);
		
		SectionAdapter saWrap = new SectionAdapter();
		// The photo set goes into saWrap, which the summary's EditAndPhotoFillHandler receives
		// together with mSectionAdapter. That is why this builder is built without an info
		// adapter.
		addPhotoAdapterSet(saWrap, false, new PhotoViewProvider.UIParam().setAddPhotoText(false));
		new FillActivity.FillItemBuilder(R.string.clientvisit_summary)
			.canEmpty(true)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("summary"))
			.idPlugin(new EditAndPhotoFillHandler(this, saWrap, mSectionAdapter))
			.build(this);
		
		infoAdapter = new InfoItemAdapter();
		StarViewHandler h = new StarViewHandler();
		// Ties the "is_star" HTTP key to the "star" item id, so the custom-fields handler can map
		// that key back to this row.
		getCustomFieldsHandler().registerHttpKeyToInfoItemId("is_star", "star");
		new FillActivity.FillItemBuilder(InfoItemAdapter.InfoItem.build("star", "star").viewProvider(h))
			.canEmpty(true)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("is_star"))
			.launchProvider(h)
			.build(infoAdapter, this);
		mSectionAdapter.addSection(infoAdapter);
		
		infoAdapter.addDivider();
		setCustomFieldsLoader(infoAdapter);
		
		return mSectionAdapter;
	}
	
	@Override
	public void loadCustomFields(List<CustomFields> cfs) {
		super.loadCustomFields(cfs);
		// After the fields load, their values come from the edit data or the draft, whichever
		// getModifyDataOrDraft returns.
		ClientVisitActivity.ClientVisit cv = (ClientVisitActivity.ClientVisit)getModifyDataOrDraft();
		if (cv != null) {
			setCustomFields(cv.ext_field);
		}
	}
	
	@Override
	protected int getBizType() {
		return 2;
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_ClientVisitAdd, 
				R.string.toast_add_success, buildHttpValuesByFillProvider(), mPhotoDraft);
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_ClientVisitModify, 
				R.string.toast_modify_success, mDetail.getId(), buildHttpValuesByFillProvider(),mDetail);
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> values = super.buildHttpValuesByFillProvider();
		// Every value map built here carries draft "0".
		values.put("draft", "0");
		return values;
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		// Only offline adds copy lat, lng and location into the visit_-prefixed keys. Offline
		// edits keep the base keys only.
		if(!isModify()){
			values.put("visit_lat", values.get("lat"));
			values.put("visit_lng", values.get("lng"));
			values.put("visit_location", values.get("location"));
		}
		return values;
	}
	
	private static class AddRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params;
			JSONObject jo;
			Class<ClientVisitActivity.ClientVisit> c = ClientVisitActivity.ClientVisit.class;
			if (event.getEventCode() == WQEventCode.HTTP_ClientVisitAdd) {
				LocationDraftProtocol d = event.findParam(LocationDraftProtocol.class);
				@SuppressWarnings("unchecked")
				HashMap<String, String> mapValues= event.findParam(HashMap.class);
				params = new RequestParams(mapValues);
				// The time is the draft's getTime, or the fixed system time in milliseconds
				// divided down to seconds; for example 1234567 ms gives "1234". d is null when the
				// event carries no LocationDraftProtocol parameter.
				params.put("time", new StringBuilder().append(
						d==null?XApplication.getFixSystemTime()/1000:d.getTime()).toString());
				jo = doPost(event, "/visit/add", params);
				event.addReturnParam(JsonParseUtils.buildObject(c, jo));
				event.setSuccess(true);
			}else {
				// The parameters follow the order used in pushModifyEvent: the id at index 0, then
				// the value map and the detail, which are found by type.
				String id = (String)event.getParamAtIndex(0);
				ClientVisitActivity.ClientVisit detail = event.findParam(ClientVisitActivity.ClientVisit.class);
				@SuppressWarnings("unchecked")
				HashMap<String, String> mapValues= event.findParam(HashMap.class);
				params = new RequestParams(mapValues);
				params.add("id", id);
				jo = doPost(event, "/visit/edit", params);
				// The submitted photo value is written into the response so that parseAll also
				// copies it onto the detail object.
				jo.put("photo", XHttpRunner.getUrlParams(params, "photo"));
				event.addReturnParam(JsonParseUtils.parseAll(jo, detail));
				event.setSuccess(true);
			}
		}
		
	}
	
	private static class StarViewHandler implements InfoItemAdapter.FillItemViewProvider,FillActivity.InfoItemLaunchProvider{
		
		@Override
		public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
				ViewGroup parent, InfoItemAdapter adapter) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_adapter_fill_star);
			}
			ImageView iv = (ImageView)convertView.findViewById(R.id.ivCheck);
			// The row's check mark shows the stored star value decoded as a boolean.
			iv.setSelected(WUtils.httpValueToBoolean(String.valueOf(item.mInfo)));
			return convertView;
		}

		@Override
		public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo,InfoItemAdapter.InfoItem ii, View view,
				FillActivity activity) {
			FindActivity.FindResult result = launchInfo.mFindResult;
			// Each tap toggles the value. When there is no result yet it counts as "0", which is
			// decoded as a boolean and then inverted. The new value is sent back as both id and
			// label.
			boolean bCheck = WUtils.httpValueToBoolean(result==null?"0":result.getId());
			String value = WUtils.booleanToHttpValue(!bCheck);
			activity.handleInfoItemLaunchResult(ii.getId(), new FindActivity.FindResult(value,value));
		}

		@Override
		public FindActivity.FindResult onBuildFindResult(String value) {
			// A stored value is rebuilt as a result whose id and label are both that value.
			return new FindActivity.FindResult(value,value);
		}
	}
}
