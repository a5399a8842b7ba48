/*
 * Base form for creating or editing an approval application with photos and custom fields. An
 * ApplyItem passed as the "data" extra puts it in edit mode and supplies the id, photos and custom
 * field values. Before submitting, subclasses can show a confirmation dialog listing the entered
 * values. The dialog's Submit button calls requestSubmit, and its Modify button only closes it.
 */
package com.garbenor.waiqing.ui.approval;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.infoitem.displayer.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public abstract class ApprovalFillActivity extends FillPhotoActivity 
										implements View.OnClickListener{
	
	protected MoneyInfoItemDisplayer mCostInfoItemDisplayer = new MoneyInfoItemDisplayer();
	
	protected String mId;
	protected Dialog mSubmitInfoDialog;
	protected SubmitInfoAdapter mSubmitInfoAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Upload is not held back waiting for a location; the location is still requested once
		// creation finishes.
		mDelayUploadWhenLocationEmpty = false;
		ApplyItem ai = (ApplyItem) getIntent().getSerializableExtra("data");
		// No extra means a new application, and mId stays null.
		if(ai!=null){
			mId = ai.getId();
			replacePhotos(ai.pics);
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		XLocationManager.requestGetLocation(this);
	}

	
	public void addApprovalItemsAdapter(SectionAdapter sa){
		ApprovalUtils.addApprovalItemsAdapter(this, sa);
	}
	
	public void showSubmitInfoDialog(Collection<InfoItemAdapter.InfoItem> infos){
		// The dialog and its adapter are built once and reused; later calls only refill the list.
		if(mSubmitInfoDialog == null){
			mSubmitInfoDialog = new Dialog(this, R.style.dialog);
			mSubmitInfoDialog.setContentView(R.layout.dialog_submit_info);
			mSubmitInfoDialog.findViewById(R.id.btnModify).setOnClickListener(this);
			mSubmitInfoDialog.findViewById(R.id.btnSubmit).setOnClickListener(this);
			ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
			mSubmitInfoAdapter = new SubmitInfoAdapter();
			lv.setDivider(null);
			lv.setAdapter(mSubmitInfoAdapter);
		}
		ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
		// Height grows with the item count up to eight rows of 30dp each: 3 items give 90dp, 12
		// items are capped at 240dp and scroll, and an empty collection gives height 0.
		setSubmitDialogListViewHeight(lv,Math.min(infos.size(), 8));
		mSubmitInfoAdapter.replaceAll(infos);
		mSubmitInfoDialog.show();
	}
	
	protected void setSubmitDialogListViewHeight(ListView lv,int itemShowCount){
		// dipToPixel converts the 30dp row height to pixels for this screen's density.
		int height = itemShowCount * SystemUtils.dipToPixel(this,30);
		android.view.ViewGroup.LayoutParams lp = lv.getLayoutParams();
		lp.height = height;
		lv.setLayoutParams(lp);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnModify:
			if(mSubmitInfoDialog!=null){
				mSubmitInfoDialog.dismiss();
			}
			break;
		case R.id.btnSubmit:
			requestSubmit();
			if(mSubmitInfoDialog!=null){
				mSubmitInfoDialog.dismiss();
			}
			break;
		}
	}
	
	public static class SubmitInfoAdapter extends SetBaseAdapter<InfoItemAdapter.InfoItem>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = buildConvertView(ViewHolder.class, convertView, parent.getContext(), R.layout.adapter_submit_info);
			ViewHolder vh = (ViewHolder) convertView.getTag();
			InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem)getItem(position);
			onUpdateView(vh, ii, position, convertView);
			return convertView;
		}
		
		public void onUpdateView(ViewHolder vh,InfoItemAdapter.InfoItem ii,int position, View convertView){
			vh.mTextViewName.setText(ii.mName);
			// Items without a displayer show mInfo as plain text; a displayer, such as the money
			// displayer, formats it instead.
			if(ii.mDisplayer == null){
				vh.mTextViewValue.setText(ii.mInfo);
			}else{
				ii.mDisplayer.displayInfo(vh.mTextViewValue, ii.mInfo);
			}
		}
	}
		
	public static class ViewHolder{
		@ViewInject(id=R.id.tvName)
		public TextView	mTextViewName;
		@ViewInject(id=R.id.tvValue)
		public TextView mTextViewValue;

		protected ViewHolder(){
		}
	}
	
	@Override
	public void loadCustomFields(List<CustomFields> cfs) {
		// The parent loads the field definitions first, then the edited item's ext_field values
		// are applied on top; a new application keeps the parent's result.
		super.loadCustomFields(cfs);
		ApplyItem ai = (ApplyItem) getIntent().getSerializableExtra("data");
		if(ai!=null){
			setCustomFields(ai.ext_field);
		}
	}
}
