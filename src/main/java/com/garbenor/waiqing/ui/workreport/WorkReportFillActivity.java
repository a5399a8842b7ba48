/*
 * Base screen for filling in a work report. It loads summary figures for the report period, shows
 * the plan carried over read-only, and collects a summary with photos, a next plan and custom
 * fields. onCreateAdapter stacks these sections in a fixed order. onCreate then wires keyboard
 * handling to the two edit fields and registers a GetReportDataRunner for the code and URL that
 * the subclass sets in initData. pushDataEvent sends that request, and onEventRunEnd passes the
 * reply to setDataValue and setUpDetailAdapter, which show or hide the data rows and plan rows.
 * submit asks for confirmation before handing off to the base class.
 */
package com.garbenor.waiqing.ui.workreport;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.EditTextInListViewHelper;
import com.garbenor.waiqing.ui.LinearListViewPullToRefreshPlugin;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.fillitem.EditAndPhotoFillHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider;
import com.garbenor.waiqing.ui.a.extention.fillitem.SimpleEditFillAdapter;
import com.garbenor.waiqing.ui.a.extention.fillitem.SimpleEditFillHandler;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

public abstract class WorkReportFillActivity extends FillPhotoActivity{
	
	/**
	 * Event code and URL for the report-data request. Subclasses must assign both in initData,
	 * because onCreate registers the runner with them right after that call.
	 */
	protected int mDataCode;
	protected String mDataUrl;
	
	protected SimpleEditFillHandler mNextPlanHandler;
	protected SimpleEditFillAdapter mCurPlanAdapter;
	protected EditAndPhotoFillHandler mSummaryHandler;
	
	private SimpleTextViewAdapter mTitleAdapter;
	private BlankAdapter mTitleBlankAdapter;
	private BlankAdapter mDataBlankAdapter;
	private DataGroupAdapter mDataGroupAdapter;
	private DataAdapter mDataAdapter;
	
	protected EditTextInListViewHelper mEditTextHelper;
	
	/**
	 * Report day in milliseconds: the "time" intent extra (in seconds) times 1000, or the start of
	 * the current day when that extra is absent or zero.
	 */
	protected long mTodayDate;
	
	/**
	 * Read-only row for the plan carried over: the edit text is gray, disabled and unfocusable, so
	 * it can be seen but not changed or given the keyboard.
	 */
	protected class CurPlanAdapter extends SimpleEditFillAdapter{

		public CurPlanAdapter(Context context) {
			super(context);
			
			mEditText.setTextColor(mEditText.getContext().getResources().getColor(com.garbenor.library.R.color.gray));
			mEditText.setBackgroundResource(R.drawable.gen_table_single);
			mEditText.setEnabled(false);
			mEditText.setFocusable(false);
			int padding = SystemUtils.dipToPixel(mEditText.getContext(), 5);
			mEditText.setPadding(padding, padding, padding, padding);
			
			setWrapContent();
		}

		@Override
		public SimpleEditFillAdapter setText(CharSequence text) {
			// An empty or null plan hides the row, even right after setUpDetailAdapter shows it;
			// for example, cur_plan "" leaves the row hidden.
			setIsShow(!TextUtils.isEmpty(text));
			return super.setText(text);
		}
	}
	
	/**
	 * Binds each SummaData's num and name into the two text views of one grid cell.
	 */
	public static class DataAdapter extends SetBaseAdapter<ReportData.SummaData>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.workreport_adapter_data_det);
			}
			
			TextView mTextViewNum = (TextView) convertView.findViewById(R.id.tvNum);
			TextView mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
			
			ReportData.SummaData data = (ReportData.SummaData) getItem(position);
			
			String num = data.num;
			// A missing count is shown as "0" rather than as a blank cell.
			if(TextUtils.isEmpty(num)){
				num = "0";
			}
			mTextViewNum.setText(num);
			mTextViewName.setText(data.name);
			
			return convertView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keyboard mode is set before super.onCreate so it applies from the first layout: the
		// window resizes when the keyboard opens, and the keyboard stays hidden on entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		mReadDraft = false;
		mDelayUploadWhenLocationEmpty = false;
		// Photo items on this screen may pick from the gallery as well as the camera.
		for(PhotoFillItemHandler h:getIdPlugins(mDefaultPhotoFillId, PhotoFillItemHandler.class)){
			h.setOnlyCamera(false);
		}
		
		// The extra is in seconds, so 1000 becomes 1000000 ms. Zero means no date was passed, and
		// the start of the day for XApplication.getFixSystemTime is used instead.
		mTodayDate = getInputDate() * 1000L;
		if(mTodayDate == 0){
			mTodayDate = WUtils.getDayZeroClockSecond(XApplication.getFixSystemTime()) * 1000L;
		}
		
		initData();
		
		// initData must have set mDataCode and mDataUrl by this point.
		mEventManager.registerEventRunner(mDataCode, new GetReportDataRunner(mDataUrl));
		
		// mSummaryHandler and mNextPlanHandler are assigned only in onCreateAdapter, so both must
		// already exist here.
		mEditTextHelper = new EditTextInListViewHelper(this, getListView());
		mEditTextHelper.manageEditText(mSummaryHandler.getEditText());
		mEditTextHelper.manageEditText(mNextPlanHandler.getEditText());
		
		registerEditTextForClickOutSideHideIMM(mSummaryHandler.getEditText());
		registerEditTextForClickOutSideHideIMM(mNextPlanHandler.getEditText());
		mIsEditTextClickOutSideHideWhenClick = true;
		
		// The tab button bar is hidden while the keyboard is open.
		mEditTextHelper.addViewHideWhenSoftInputOpen(mTabButtonListView);
		
		setPhotoHttpName("pic");
	}
	
	@Override
	protected PullToRefreshPlugin<XBaseActivity> onCreatePullToRefreshPlugin() {
		return new LinearListViewPullToRefreshPlugin();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.write) + FunUtils.getFunName(this);
	}
	
	/**
	 * Subclasses set mDataCode and mDataUrl here. It runs after super.onCreate and before the data
	 * runner is registered.
	 */
	protected abstract void initData(); 
	
	/**
	 * Builds the form top to bottom: prompt title, spacer, data grid, spacer, date row,
	 * carried-over plan, summary with photos, next plan and custom fields. showData and hideData
	 * toggle the first four together.
	 */
	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		
		SimpleTextViewAdapter title_adapter = new SimpleTextViewAdapter(this).setColorResId(com.garbenor.library.R.color.gray)
					.setTextSize(13).setPadding(5, 0, 0, 0).setText(getString(R.string.daily_fill_prompt));
		mTitleAdapter = title_adapter;
		mSectionAdapter.addSection(title_adapter);
		
		BlankAdapter title_blank_adapter = new BlankAdapter(SystemUtils.dipToPixel(this, 12));
		mTitleBlankAdapter = title_blank_adapter;
		
		mSectionAdapter.addSection(title_blank_adapter);
		
		DataAdapter da = new DataAdapter();
		mDataAdapter = da;
		// GridAdapterWrapper is given the data adapter and 3, and DataGroupAdapter wraps the
		// result as a single section.
		GridAdapterWrapper gw = new GridAdapterWrapper(da, 3);
		DataGroupAdapter dga = new DataGroupAdapter(this,gw);
		mDataGroupAdapter = dga;
		
		mSectionAdapter.addSection(dga);
		
		BlankAdapter data_blank_adapter = new BlankAdapter(SystemUtils.dipToPixel(this, 14));
		BlankAdapter blank_ba = data_blank_adapter;
		mDataBlankAdapter = blank_ba;
		mSectionAdapter.addSection(blank_ba);
		
		InfoItemAdapter date_adapter = new InfoItemAdapter();
		date_adapter.addItem(R.string.daily_date);
		
		mSectionAdapter.addSection(date_adapter);
		
		CurPlanAdapter cpa = new CurPlanAdapter(this);
		mCurPlanAdapter = cpa;
		
		mSectionAdapter.addSection(cpa);
		
		SectionAdapter photo_adapter = new SectionAdapter();
		// The photo rows go into their own SectionAdapter, which is handed to the summary handler
		// instead of being added directly.
		addPhotoAdapterSet(photo_adapter, false,new PhotoViewProvider.UIParam().setAddPhotoText(false));
		
		FillItemBuilder regionFillItemBuilder = new FillItemBuilder(getSummaryId());
		SimpleFillFindResultToHttpValueProvider provider = new SimpleFillFindResultToHttpValueProvider(getSummaryHttpKey());
		EditAndPhotoFillHandler summary_handler = new EditAndPhotoFillHandler(this, photo_adapter, mSectionAdapter);
		mSummaryHandler = summary_handler;
		regionFillItemBuilder.httpProvider(provider).idPlugin(summary_handler).build(this);
		
		FillItemBuilder region_between_Fill_ItemBuilder = new FillItemBuilder(getNextPlanId());
		SimpleFillFindResultToHttpValueProvider http_vp = new SimpleFillFindResultToHttpValueProvider(getNextPlanHttpKey());
		SimpleEditFillHandler next_plan_handler = new SimpleEditFillHandler(this, mSectionAdapter);
		mNextPlanHandler = next_plan_handler;
		// The next plan may be left empty; the summary item is built without canEmpty.
		region_between_Fill_ItemBuilder.canEmpty(true).httpProvider(http_vp).idPlugin(next_plan_handler).build(this);
		
		onPreSetCustomFieldsLoader();
		InfoItemAdapter iia_custom = new InfoItemAdapter().setAutoAddTopBlack(true);
		mSectionAdapter.addSection(iia_custom);
		setCustomFieldsLoader(iia_custom);
		// Links the next plan's HTTP key to its item id in the custom fields handler.
		getCustomFieldsHandler().registerHttpKeyToInfoItemId(getNextPlanHttpKey(), getNextPlanId());
		
		return mSectionAdapter;
	}
	
	/**
	 * Empty hook, called just before the custom fields section is added, so subclasses can insert
	 * sections above it.
	 */
	public void onPreSetCustomFieldsLoader(){
		
	}
	
	@Override
	public void loadCustomFields(List<CustomFields> cfs) {
		super.loadCustomFields(cfs);
		// When editing an existing report or a draft, its saved ext_field values are filled into
		// the freshly loaded fields.
		ListItem listitem = (ListItem) getModifyDataOrDraft();
		if(listitem != null){
			setCustomFields(listitem.ext_field);
		}
	}

	/**
	 * True only when a positive "time" extra was passed.
	 */
	public boolean hasInputDate(){
		return getInputDate() > 0;
	}
	public long getInputDate(){
		return getIntent().getLongExtra("time", 0);
	}
	
	/**
	 * Item ids are display strings from resources, and the HTTP keys name the request fields;
	 * subclasses can override both pairs.
	 */
	protected String getSummaryId(){
		return getString(R.string.daily_today_summary);
	}
	protected String getSummaryHttpKey(){
		return "today_summary";
	}
	
	protected String getNextPlanId(){
		return getString(R.string.daily_nextplan);
	}
	protected String getNextPlanHttpKey(){
		return "tomorrow_content";
	}
	
	/**
	 * Shows the prompt, both spacers and the data grid as one group; hideData hides the same four.
	 */
	protected void showData(){
		mTitleAdapter.setIsShow(true);
		mTitleBlankAdapter.setIsShow(true);
		mDataGroupAdapter.setIsShow(true);
		mDataBlankAdapter.setIsShow(true);
	}
	
	protected void hideData(){
		mTitleAdapter.setIsShow(false);
		mTitleBlankAdapter.setIsShow(false);
		mDataGroupAdapter.setIsShow(false);
		mDataBlankAdapter.setIsShow(false);
	}
	
	@Override
	protected void submit() {
		// Only the positive button submits; any other choice leaves the form as it is.
		showYesNoDialog(R.string.workreport_continue_submit, R.string.workreport_not_submit, R.string.daily_dialog_submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					doSubmit();
				}
			}
		});
	}
	
	/**
	 * Skips the confirmation and goes straight to the base submit.
	 */
	public void doSubmit(){
		super.submit();
	}
	
	protected void setDataValue(List<ReportData.SummaData> datas){
		// datas must not be null, because its size decides visibility; an empty list hides the
		// whole data group, including the prompt.
		mDataAdapter.replaceAll(datas);
		if(datas.size() > 0){
			showData();
		}else{
			hideData();
		}
	}
	
	/**
	 * Empty by default; subclasses add the parameters of the report-data request.
	 */
	protected HashMap<String,String> buildDataValues(){
		HashMap<String,String> map = new HashMap<String,String>();
		return map;
	}
	
	protected void pushDataEvent(){
		// Handled by the GetReportDataRunner registered in onCreate; the reply arrives in
		// onEventRunEnd.
		pushEvent(mDataCode, buildDataValues());
	}
	
	/**
	 * Both are overridden with empty bodies, so these hooks push no add or modify event.
	 */
	@Override
	protected void pushAddEvent() {
	}
	@Override
	protected void pushModifyEvent() {
	}
	
	protected void setUpDetailAdapter(ReportData reportData){
		// When is_next_data is set, the carried-over plan and the next-plan input are shown and
		// cur_plan is filled in; otherwise both are hidden.
		if(reportData.is_next_data){
			mCurPlanAdapter.setIsShow(true);
			mNextPlanHandler.show(true);
			mCurPlanAdapter.setText(reportData.cur_plan);
		}else{
			mCurPlanAdapter.setIsShow(false);
			mNextPlanHandler.show(false);
		}
	}
	
	@Override
	protected void onAfterCheckInfoItemEmpty() {
		// Save-draft stays enabled while a photo draft exists, even if onCheckDraftEnable returns
		// false.
		mTabButtonAdapter.setEnableItem(R.string.clientvisit_save_draft, 
				mPhotoDraft != null || onCheckDraftEnable());
	}
	
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> hashMap = super.buildOfflineHttpValues();
		
		// Offline copies also carry the local user's cached name and avatar URL.
		hashMap.put("uname", VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser()));
		hashMap.put("avatar", VCardProvider.getInstance().getCache(IMKernel.getLocalUser()).getPicUrl());
		
		return hashMap;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		// Only successful replies to the data request are handled, and the detail rows are set
		// after the grid.
		if(code == mDataCode && event.isSuccess() ){
			ReportData reportData = event.findReturnParam(ReportData.class);
			setDataValue(reportData.datas);
			
			setUpDetailAdapter(reportData);
		}
	}
}
