/*
 * Form for creating or editing a display report with fee, area, remark and photos. onCreate hooks
 * the photo grid taps and registers runners that post add and edit requests. onInit prefills fee
 * and area from the report or the draft. The photo grid gains an extra cell that opens
 * FillCodeActivity. The returned picture and code go to onPictureChoosed, and the code is held in
 * mCurrentCode until the watermark view shows it once. buildOfflineHttpValues adds exhibit fields
 * when patrol params exist.
 */
package com.garbenor.waiqing.ui.report.display;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class DisplayFillActivity extends ReportFillPhotoActivity<Display>{
	
	/**
	 * Code returned by FillCodeActivity that waits to be drawn on the next watermark; it is
	 * cleared after one use.
	 */
	private String mCurrentCode;
	private final int RequestCode_FillCode = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Routes grid taps from each photo fill plugin here, so onGridItemClicked can catch the
		// code cell.
		for(PhotoFillItemHandler pf:getIdPlugins(mDefaultPhotoFillId, PhotoFillItemHandler.class)){
			pf.setOnGridItemClickListener(this);
		}
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportDisplayAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportDisplayModify, new ModifyRunner());
	}

	@Override
	protected int getAddEventCode() {
		return WQEventCode.HTTP_ReportDisplayAdd;
	}
	
	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_ReportDisplayModify;
	}
	
	@Override
	protected void onInit(Display report) {
		super.onInit(report);
		
		// With no report to edit, falls back to the draft, so a saved draft refills the fee and
		// area fields.
		if(report == null)
			report = mDraft;
		
		if(report != null){
			// The id and the display text are the same plain string.
			setInfoItemLaunchInfoResult(R.string.report_display_area, new FindActivity.FindResult(report.area, report.area));
			setInfoItemLaunchInfoResult(R.string.report_display_fee, new FindActivity.FindResult(report.cost, report.cost));
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		
		{
			InfoItemAdapter iia = new InfoItemAdapter();
			iia.setAutoAddTopBlack(true);
			new FillActivity.FillItemBuilder(R.string.report_display_fee).launchClass(EditActivity.class)
				.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("cost")).canEmpty(true).build(iia, this);
			new FillActivity.FillItemBuilder(R.string.report_display_area).launchClass(EditActivity.class)
				.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("area")).canEmpty(true).build(iia, this);
			addRemarkFillItem(iia);
			setCustomFieldsLoader(iia);
			mSectionAdapter.addSection(iia);
		}
		addPhotoAdapterSet(mSectionAdapter, false, true);
		return mSectionAdapter;
	}
	
	@Override
	public PhotoAdapter onCreatePhotoAdapter() {
		return new DisplayPhotoAdapter();
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// When the parent reports the fields empty, any photo still makes this return true.
		// Without photos, the result depends on the find results after the customer entry is
		// removed.
		if(super.onInitCheckInfoItemEmpty()){
			if(getPhotoCount() > 0){//有图无数据
				return true;
			}else{
				HashMap<String, FindActivity.FindResult> datas = buildCurrentFindResultData();
				datas.remove(getString(R.string.customer));
				return isFindResultsEmpty(datas);
			}
		}
		return false;
	}
	
	// Photo grid with an extra "add with code" cell after the normal add cell
	private class DisplayPhotoAdapter extends PhotoAdapter{

		@Override
		public int getCount() {
			int realCount;
			// In camera-add mode two extra cells follow the photos, the normal add cell and then
			// the code cell, while fewer than mMaxCount photos exist. For example, 3 photos with a
			// maximum of 9 give 5 cells, while 9 photos give 9.
			if (mIsCameraAdd) {
				realCount = getRealCount();
				if (realCount < mMaxCount) {
					realCount += 2;
				}
			} else {
				realCount = super.getCount();
			}
			return realCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(),
						R.layout.adapter_photo);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivPic);
			int realCount = getRealCount();
			// Position realCount is the plain add cell and realCount + 1 is the code cell; lower
			// positions are photos.
			if (position == realCount) {
				iv.setImageResource(R.drawable.approval_add_normal);
			} else if (position == realCount + 1) {
				iv.setImageResource(R.drawable.approval_add_code);
			} else {
				String url = (String) getItem(position);
				// Values starting with http load as remote thumbnails; other values are read as
				// local file paths.
				if (url.startsWith("http")) {
					WQApplication.setThumbBitmap(iv, url,
							R.drawable.default_add_photo);
				} else {
					XApplication.setBitmapFromFile(iv, url);
				}
			}
			return convertView;
		}
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper gridAdapterWrapper,
			View view, int position) {
		// Positions above getPhotoCount() open FillCodeActivity; a position equal to it still goes
		// to the parent, as the normal add cell does.
		if(position > getPhotoCount()){
			SystemUtils.launchActivityForResult(this, FillCodeActivity.class, RequestCode_FillCode);
		}else{
			super.onGridItemClicked(gridAdapterWrapper, view, position);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RequestCode_FillCode){
			if(resultCode == RESULT_OK){
				String pic = data.getStringExtra("pic");
				String code = data.getStringExtra("code");
				
				// The code is stored before onPictureChoosed so onInitWaterBmpView can read it for
				// this picture.
				mCurrentCode = code;
				onPictureChoosed(pic,code);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onInitWaterBmpView(View view, Bitmap bmpWaterMask) {
		super.onInitWaterBmpView(view, bmpWaterMask);
		if(!TextUtils.isEmpty(mCurrentCode)){
			TextView tvCode = (TextView) view.findViewById(R.id.tvCode);
			tvCode.setVisibility(View.VISIBLE);
			tvCode.setText(getString(R.string.display_code,mCurrentCode));
			// Cleared after drawing, so later photos without a code get no code label.
			mCurrentCode = null;
		}
	}
	
	public String getArea() {
		return getFindResultId(R.string.report_display_area);
	}
	
	@Override
	protected int getBizType() {
		return 10;
	}
	
	@Override
	public String getWaterMaskType() {
		return getString(R.string.chenlie);
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> datas = super.buildOfflineHttpValues();
		if(mPatrolParams != null){
			// Filled only when patrol params exist. exhibit_num is fixed at 1, and exhibit_id
			// copies the id the parent already put in the map.
			datas.put("exhibit_num", "1");
			datas.put("exhibit_area", getArea());
			datas.put("exhibit_remark", getRemark());
			datas.put("exhibit_pics_num", String.valueOf(getPhotoCount()));
			datas.put("exhibit_id", datas.get("id"));
			datas.put("exhibit_cost", getFindResultId(R.string.report_display_fee));
		}
		return datas;
	}

	private static class AddRunner extends XHttpRunner{
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event)throws Exception {
			// The request body is the first HashMap param found in the event.
			RequestParams rp = new RequestParams(event.findParam(HashMap.class));
			JSONObject jo = doPost(event, "/reportups/exhibitadd", rp);
			// When the reply holds pat_cli_id, it is returned with exhibit_id copied from id and
			// exhibit_num set to 1. Otherwise the event still succeeds with no return param.
			if(jo.has("pat_cli_id")){
				jo.put("exhibit_id", jo.getString("id"));
				jo.put("exhibit_num", "1");
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
	
	private static class ModifyRunner extends XHttpRunner{
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event)throws Exception {
			// Param 0 is the report id, and the Display param is filled from the reply by
			// parseAll.
			String id = (String) event.getParamAtIndex(0);
			Display d = event.findParam(Display.class);
			
			RequestParams rp = new RequestParams(event.findParam(HashMap.class));
			rp.add("id", id);
			
			JSONObject jo = doPost(event,"/reportedit/exhibitedit",rp);
			// The id is put into the reply before parsing, so the parsed Display carries the
			// edited id.
			jo.put("id", id);
			event.addReturnParam(JsonParseUtils.parseAll(jo, d));
			// A reply holding pat_cli_id is returned a second time as raw JSON, after the parsed
			// Display.
			if(jo.has("pat_cli_id")){
				jo.put("exhibit_id", jo.getString("id"));
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
}
