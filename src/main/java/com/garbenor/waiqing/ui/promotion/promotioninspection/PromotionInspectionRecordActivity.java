/*
 * Lists the inspection records of one promotion. Locally stored drafts come first, and server
 * records from "/sales/inspection", filtered by promotion_id, follow them. Refresh and load-more
 * push the same HTTP event code with the same parameters. A successful refresh stores the first
 * returned record's id as a read mark in the "promotion" table, and so does a successful add.
 * mReadInfo is read once in onCreate and decides which rows show the "new" marker. Each row's
 * modify link opens PromotionInspectionFillActivity, and tapping a photo opens
 * PromotionInspectionLookPhotosActivity.
 */
package com.garbenor.waiqing.ui.promotion.promotioninspection;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.ReadInfo;
import com.garbenor.waiqing.ui.promotion.PhotoAdapter;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionInspectionRecordActivity extends PerspectiveActivity<PromotionInspectionRecordActivity.InspectionRecord>{
	
	private Promotion mPromotion;
	private ReadInfo mReadInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so overrides that dereference it, such as onInitAttribute,
		// find it if the superclass calls them during creation. A missing "data" extra makes the
		// next use of mPromotion throw.
		mPromotion = (Promotion) getIntent().getSerializableExtra("data");
		super.onCreate(savedInstanceState);
		addSubTitle();
		mTextViewSubTitle.setText(mPromotion.getShowTime());
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionInspection, new SimpleGetListRunner("/sales/inspection", 
				InspectionRecord.class));
		bindTriggerModifyEventCode(WQEventCode.HTTP_PromotionInspectionModify);
		bindTriggerAddEventCode(WQEventCode.HTTP_PromotionInspectionAdd,true);
		setNoResultTextId(R.string.promotion_inspection_no_result);
		// Loaded only here. saveReadInfo writes the database without updating this field, so
		// new-markers reflect the state at creation.
		mReadInfo = (ReadInfo) XDB.getInstance().readById("promotion", mPromotion.getId(), true);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = mPromotion.name;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section order fixes the screen order: the add row, then drafts, then server records.
		// Both data sections use the same row adapter class.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mAddAdapter);
		mDraftAdapter = new PromotionInspectionAdapter();
		sectionAdapter.addSection(mDraftAdapter);
		mSetAdapter = onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}
	
	@Override
	protected SetBaseAdapter<InspectionRecord> onCreateSetAdapter() {
		return new PromotionInspectionAdapter();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Collection<PhotoDraftProtocol> onLoadDraft() {
		Class<PhotoDraftProtocol> clz = (Class<PhotoDraftProtocol>) 
				FunReflectManager.getDraftClass(this);
		// Returns null when no draft class is registered. Otherwise the id pattern "promotionId-%"
		// matches drafts of this promotion, so id "42" matches "42-1" but not "420-1".
		return clz != null ? XDB.getInstance().readAllIdLike(clz, mPromotion.getId()+"-%",true):null;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_PromotionInspection, buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_PromotionInspection, buildHttpValues());
	}
	
	@Override
	protected HashMap<String, String> buildHttpValues() {
		HashMap<String, String> httpValues = super.buildHttpValues();
		httpValues.put("promotion_id", mPromotion.getId());
		return httpValues;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.promotion_addinspection_d;
	}
	
	@Override
	protected void onInitLaunchFillActivityBundle(Bundle b) {
		super.onInitLaunchFillActivityBundle(b);
		b.putString("id", mPromotion.getId());
		b.putString("name", mPromotion.name);
	}

	/**
	 * Row taps do nothing. Editing goes only through the modify link, and viewing photos only
	 * through the photo strip.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
	}

	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			List<InspectionRecord> irs = event.findReturnParam(List.class);
			// An empty result saves nothing, which keeps the previous read mark.
			if(irs.size() > 0){
				InspectionRecord ir = irs.get(0);
				saveReadInfo(ir);
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_PromotionInspectionAdd && event.isSuccess()){
			InspectionRecord ir = event.findReturnParam(InspectionRecord.class);
			saveReadInfo(ir);
		}
	}
	
	protected void saveReadInfo(InspectionRecord ir){
		XDB.getInstance().updateOrInsert("promotion", new ReadInfo(mPromotion.getId(), 
				SystemUtils.safeParseLong(ir.getId())));
	}

	/**
	 * One inspection as returned by the server. The constructor requires an "id" key, since
	 * getString throws JSONException without it, and then fills the remaining fields by name
	 * through JsonParseUtils.
	 */
	static class InspectionRecord extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public String uid;
		public long time;
		public String promotion_id;
		public String cli_id;
		public String cli_name;
		
		public String sale_info;
		public String largess_info;
		public String remark;
		
		/**
		 * The picture lists start out empty, so a record without pictures still gives getView
		 * lists it can size.
		 */
		@JsonAnnotation(listItem=String.class)
		public List<String> activity_pic = new ArrayList<String>();
		@JsonAnnotation(listItem=String.class)
		public List<String> shelf_row_pic = new ArrayList<String>();
		@JsonAnnotation(listItem=String.class)
		public List<String> end_socket_pic = new ArrayList<String>();
		
		public String name;
		public String uname;
		
		public boolean is_edit;
		
		public InspectionRecord(JSONObject jo) throws JSONException{
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this, InspectionRecord.class);
		}
	}
	
	protected class PromotionInspectionAdapter extends PerspectiveSetAdapter<InspectionRecord> 
		implements it.sephiroth.android.library.widget.AdapterView.OnItemClickListener{
		
		public PromotionInspectionAdapter() {
		}

		/**
		 * Listeners are attached once, when a row is inflated, because the adapter itself handles
		 * the clicks. The current record travels in view tags that are reset on every bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.promotion_adapter_inspectionrecord);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
				holder.mTextViewModifySummary.setOnClickListener(this);
				holder.mHListViewSumPhotos.setOnItemClickListener(this);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final InspectionRecord ir = (InspectionRecord) getItem(position);
			boolean isDraft = ir instanceof PhotoDraftProtocol;
			// Drafts never show the new-marker. A server record shows it unless mReadInfo reports
			// its id as read.
			if(isDraft || (mReadInfo != null && mReadInfo.hasRead(SystemUtils.safeParseLong(ir.getId())))){
				holder.mImageViewIsNew.setVisibility(View.GONE);
			}else{
				holder.mImageViewIsNew.setVisibility(View.VISIBLE);
			}
			if(isDraft){
				SpannableStringBuilder sb = buildDraftShowString();
				if(TextUtils.isEmpty(ir.cli_name)){
					sb.append(WUtils.getString(R.string.no_choose_client));
				}else{
					sb.append(ir.cli_name);
				}
				holder.mTextViewName.setText(sb);
			}else{
				holder.mTextViewName.setText(ir.cli_name);
			}
			final Context context = parent.getContext();
			// Each text block is hidden when its field is null or empty, so recycled rows never
			// keep text from an earlier record.
			if(TextUtils.isEmpty(ir.sale_info)){
				holder.mTextViewSalesSituation.setVisibility(View.GONE);
			}else{
				holder.mTextViewSalesSituation.setVisibility(View.VISIBLE);
				holder.mTextViewSalesSituation.setText(buildTextShowString(
						context.getString(R.string.promotion_salesituation) + ":",ir.sale_info));
			}
			
			if(TextUtils.isEmpty(ir.largess_info)){
				holder.mTextViewGiftSituation.setVisibility(View.GONE);
			}else{
				holder.mTextViewGiftSituation.setVisibility(View.VISIBLE);
				holder.mTextViewGiftSituation.setText(buildTextShowString(
						context.getString(R.string.promotion_giftsituation) + ":",ir.largess_info));
			}
			
			if(TextUtils.isEmpty(ir.remark)){
				holder.mTextViewSalesSummary.setVisibility(View.GONE);
			}else{
				holder.mTextViewSalesSummary.setVisibility(View.VISIBLE);
				holder.mTextViewSalesSummary.setText(buildTextShowString(
						context.getString(R.string.remark) + ":",ir.remark));
			}
			
			if(ir.activity_pic.size() > 0 || ir.shelf_row_pic.size() > 0 ||
					ir.end_socket_pic.size() > 0){
				holder.mHListViewSumPhotos.setVisibility(View.VISIBLE);
				// Pictures are added in the same order launch merges them, so the tapped position
				// and the viewer's combined list line up.
				PhotoAdapter proAdapter = new PhotoAdapter();
				proAdapter.addAll(ir.activity_pic);
				proAdapter.addAll(ir.shelf_row_pic);
				proAdapter.addAll(ir.end_socket_pic);
				holder.mHListViewSumPhotos.setAdapter(proAdapter);
				holder.mHListViewSumPhotos.setTag(ir);
			}else{
				holder.mHListViewSumPhotos.setVisibility(View.GONE);
			}
			
			holder.mTextViewCreate.setText(parent.getContext().getString(R.string.promotion_create_s,
					ir.uname,DateFormatUtils.format(ir.time, DateFormatUtils.dfBarsMdHm)));
			
			// The modify link appears for drafts and for records the server marks editable; its
			// tag carries the record for onClick.
			if(isDraft || ir.is_edit){
				holder.mTextViewModifySummary.setVisibility(View.VISIBLE);
				holder.mTextViewModifySummary.setTag(ir);
			}else{
				holder.mTextViewModifySummary.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Colours only the label. For "Remark:", the span covers 0 to 7. SPAN_EXCLUSIVE_EXCLUSIVE
		 * keeps the space and text2 appended afterwards outside the span.
		 */
		public SpannableStringBuilder buildTextShowString(String text1,String text2){
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(text1);
			int length = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(XApplication.getApplication().
					getResources().getColor(com.garbenor.library.R.color.normal_black)), 
					0, length,	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(text2);
			return ssb;
		}
		
		@Override
		public void onClick(View v) {
			super.onClick(v);
			
			if(v.getId() == R.id.tvModifySummary){
				final InspectionRecord ir = (InspectionRecord) v.getTag();
				Bundle b = new Bundle();
				// Drafts and server records go under different keys, "draft" and "data". The outer
				// activity's onInitLaunchFillActivityBundle then adds the promotion's id and name.
				if(ir instanceof PhotoDraftProtocol){
					b.putSerializable("draft", ir);
				}else{
					b.putSerializable("data", ir);
				}
				PromotionInspectionRecordActivity.this.onInitLaunchFillActivityBundle(b);
				SystemUtils.launchActivity(mActivity, PromotionInspectionFillActivity.class, b);
			}
		}

		@Override
		public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
			// The tag is set only when the strip was bound with photos. A null tag means there is
			// no record, and the tap is ignored.
			final InspectionRecord ir = (InspectionRecord) parent.getTag();
			if(ir != null){
				String photo = (String) parent.getItemAtPosition(position);
				PromotionInspectionLookPhotosActivity.launch(mActivity,ir.activity_pic,
						ir.shelf_row_pic,ir.end_socket_pic,photo);
			}
		}
		
	}
	
	/**
	 * FinalActivity.initInjectedView fills these fields from the ViewInject ids once, when the row
	 * view is created.
	 */
	private static class ViewHolder{
		@ViewInject(id = R.id.ivIsNew)
		public ImageView mImageViewIsNew;
		@ViewInject(id = R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id = R.id.tvSalesSituation)
		public ExpandableTextView mTextViewSalesSituation;
		@ViewInject(id = R.id.tvSalesSummary)
		public ExpandableTextView mTextViewSalesSummary;
		@ViewInject(id = R.id.tvGiftSituation)
		public ExpandableTextView mTextViewGiftSituation;
		@ViewInject(id = R.id.sumPhotos)
		public HListView mHListViewSumPhotos;
		@ViewInject(id = R.id.tvCreate)
		public TextView mTextViewCreate;
		@ViewInject(id = R.id.tvModifySummary)
		public TextView mTextViewModifySummary;
	}
}
