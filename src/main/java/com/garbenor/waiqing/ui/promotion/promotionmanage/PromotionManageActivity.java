/*
 * Shows a pull-to-refresh list of promotions fetched from "/sales/promotion" with an "add" section
 * above them. Drafts of promotion summaries saved on the device are kept in an id-keyed map. The
 * map is read once, on the first successful list load, and then kept in step by the add-draft and
 * delete-draft notifications. Each row shows the promotion's status tag, photos and details, then
 * one of three things: the submitted summary, a saved draft in its place, or a "fill summary"
 * control for the person in charge. Clicks on a row's controls open the fill or edit screens,
 * passing the promotion, its id, the summary or the draft.
 */
package com.garbenor.waiqing.ui.promotion.promotionmanage;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.promotion.PhotoAdapter;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.ui.promotion.Promotion.PromotionSummary;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.view.ExpandableTextView;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PromotionManageActivity extends PerspectiveActivity<Promotion>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refresh and load-more both push this event code, so the list request goes through this
		// runner, which parses the response into Promotion items.
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionManage, new SimpleGetListRunner("/sales/promotion", Promotion.class));
		
		bindTriggerModifyEventCode(WQEventCode.HTTP_PromotionManageModify);
		bindTriggerAddEventCode(WQEventCode.HTTP_PromotionManageAdd,true);
		
		// Lets onEventRunEnd patch a submitted summary into its matching row without reloading the
		// list.
		addAndManageEventListener(WQEventCode.HTTP_PromotionSummaryAdd);		
		
		// These two notifications keep mMapIdToDraft in step with drafts saved or deleted
		// elsewhere.
		addAndManageEventListener(WQEventCode.Notify_AddDraft);		
		addAndManageEventListener(WQEventCode.Notify_DeleteDraft);		
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.promotionmanage;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}	
	
	@Override
	public void onPullDownToRefresh() {
		// Refresh and load-more use the same event code and the same parameters; only the push
		// method differs.
		pushEventRefresh(WQEventCode.HTTP_PromotionManage, buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_PromotionManage, buildHttpValues());
	}
	
	@Override
	protected HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = super.buildHttpValues();
		// Every list request from this screen carries is_inspection=0 on top of the base
		// parameters.
		values.put("is_inspection", "0");
		return values;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.promotionmanage_add;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The add section comes first, then the promotion rows; mSetAdapter is assigned here
		// because onEventRunEnd and the draft handlers use it.
		SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mAddAdapter);
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	protected SetBaseAdapter<Promotion> onCreateSetAdapter() {
		return new PromotionManageAdapter();
	}
	
	/**
	 * Draft id to draft; stays null until the first successful list load, and draft notifications
	 * that arrive before then are ignored.
	 */
	private HashMap<String, PromotionSummaryDraft> mMapIdToDraft;
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == WQEventCode.Notify_AddDraft){
			PromotionSummaryDraft draft = event.findParam(PromotionSummaryDraft.class);
			if(draft != null && mMapIdToDraft != null){
				// An existing entry with the same id is replaced, so each promotion shows at most
				// one draft.
				mMapIdToDraft.put(draft.getId(), draft);
				mSetAdapter.notifyDataSetChanged();
			}
		}else if(event.getEventCode() == WQEventCode.Notify_DeleteDraft){
			PromotionSummaryDraft draft = event.findParam(PromotionSummaryDraft.class);
			if(draft != null && mMapIdToDraft != null){
				mMapIdToDraft.remove(draft.getId());
				mSetAdapter.notifyDataSetChanged();
			}
		}else{
			if(event.getEventCode() == WQEventCode.HTTP_PromotionManage
					&& event.isSuccess()){
				if(mMapIdToDraft == null){
					// Read only once; later refreshes keep the in-memory map, which the draft
					// notifications maintain.
					mMapIdToDraft = XDB.getInstance().readAllToMap(PromotionSummaryDraft.class, true);
				}
			}
			
			// The map is filled before the base handling runs, so it is ready for any rows drawn
			// after the list result is applied.
			super.onEventRunEnd(event);
			if(event.getEventCode() == WQEventCode.HTTP_PromotionSummaryAdd){
				if(event.isSuccess()){
					PromotionSummary ps = event.findReturnParam(PromotionSummary.class);
					List<Promotion> list = mSetAdapter.getAllItem();
					// Linear search by id: the first matching row takes the new summary and the
					// list is redrawn once; if no row matches, nothing changes.
					for(Promotion pm : list){
						if(pm.getId().equals(ps.getId())){
							pm.mSummary = ps;
							mSetAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Status 1, 2 and 3 map to tag drawables and any other value gives 0. The adapter also treats
	 * status 3 as the state that blocks editing the promotion and allows filling the summary.
	 */
	public static int getStatusDrawable(int status){
		int ret = 0;
		switch(status){
		case 1:
			ret = R.drawable.promotion_tag_start;
			break;
		case 2:
			ret = R.drawable.promotion_tag_progress;
			break;
		case 3:
			ret = R.drawable.promotion_tag_end;
			break;
		}
		
		return ret;
	}
	
	/**
	 * The fields are filled by FinalActivity.initInjectedView from the annotated view ids of the
	 * row layout.
	 */
	private static class ViewHolder{
		@ViewInject(id = R.id.proPhotos)
		public HListView mHListViewProPhotos;
		@ViewInject(id = R.id.sumPhotos)
		public HListView mHListViewSumPhotos;
		@ViewInject(id = R.id.viewFillSummary)
		public View mViewFillSummary;
		@ViewInject(id = R.id.viewSummary)
		public View mViewSummary;
		@ViewInject(id = R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id = R.id.tvTime)
		public TextView mTextViewTime;
		@ViewInject(id = R.id.tvBudget)
		public TextView mTextViewBudget;
		@ViewInject(id = R.id.tvChargePerson)
		public TextView mTextViewChargePerson;
		@ViewInject(id = R.id.tvCreatePerson)
		public TextView mTextViewCreatePerson;
		@ViewInject(id = R.id.tvInfo)
		public ExpandableTextView mTextViewInfo;
		
		@ViewInject(id = R.id.tvSalesSituation)
		public ExpandableTextView mTextViewSalesSituation;
		@ViewInject(id = R.id.tvGiftSituation)
		public ExpandableTextView mTextViewGiftSituation;
		@ViewInject(id = R.id.tvSalesSummary)
		public ExpandableTextView mTextViewSalesSummary;
		@ViewInject(id = R.id.tvSalesCost)
		public TextView mTextViewSalesCost;
		@ViewInject(id = R.id.tvTotalSales)
		public TextView mTextViewTotalSales;
		@ViewInject(id = R.id.tvSummaryName)
		public TextView mTextViewSummaryName;
		@ViewInject(id = R.id.tvFillSummary)
		public TextView mTextViewFillSummary;
		@ViewInject(id = R.id.tvModifyPromotion)
		public TextView mTextViewModifyPromotion;
		@ViewInject(id = R.id.tvModifySummary)
		public TextView mTextViewModifySummary;
	}
	
	protected class PromotionManageAdapter extends PerspectiveSetAdapter<Promotion>
														implements AdapterView.OnItemClickListener{

		public PromotionManageAdapter() {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and injected, and the adapter is set once as the listener for
			// both photo strips and the three action views; a reused row gets its holder back from
			// the tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.promotion_adapter_manager);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				holder.mHListViewProPhotos.setOnItemClickListener(this);
				holder.mHListViewSumPhotos.setOnItemClickListener(this);
				holder.mTextViewModifyPromotion.setOnClickListener(this);
				holder.mTextViewModifySummary.setOnClickListener(this);
				holder.mTextViewFillSummary.setOnClickListener(this);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Promotion pm = (Promotion) getItem(position);
			Context context = parent.getContext();
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The "#" is a one-character placeholder that the image span covers, so the name reads
			// as status tag, space, name.
			ssb.append("#");
			ssb.setSpan(new OffsetImageSpan(context, getStatusDrawable(pm.status),1)
							.setYOffset(SystemUtils.dipToPixel(context, 1)), 
						0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(pm.name);
			holder.mTextViewName.setText(ssb);
			holder.mTextViewTime.setText(pm.getShowTime());
			holder.mTextViewBudget.setText(context.getString(
					R.string.promotion_budget_s, pm.budget));
			
			// Each bind makes a new PhotoAdapter; the strip's tag holds the full picture list for
			// onItemClick.
			if(pm.pics.size() > 0){
				holder.mHListViewProPhotos.setVisibility(View.VISIBLE);
				PhotoAdapter adapter = new PhotoAdapter();
				holder.mHListViewProPhotos.setAdapter(adapter);
				adapter.replaceAll(pm.pics);
				holder.mHListViewProPhotos.setTag(pm.pics);
			}else{
				holder.mHListViewProPhotos.setVisibility(View.GONE);
			}
			
			holder.mTextViewChargePerson.setText(context.getString(
					R.string.promotion_chargeperson_s, pm.charge_uname));
			holder.mTextViewCreatePerson.setText(context.getString(R.string.promotion_createperson, pm.uname));
			
			// "Modify promotion" shows only for the local creator, with the edit flag set, and
			// when the status is not 3; the tag carries the Promotion to onClick.
			if(IMKernel.isLocalUser(pm.uid) 
					&& pm.promotion_edit
					&& pm.status != 3){
				holder.mTextViewModifyPromotion.setVisibility(View.VISIBLE);
				holder.mTextViewModifyPromotion.setTag(pm);
			}else{
				holder.mTextViewModifyPromotion.setVisibility(View.GONE);
			}
			
			PromotionSummary ps = pm.mSummary;
			PromotionSummaryDraft draft = null;
			if(mMapIdToDraft != null){
				draft = mMapIdToDraft.get(pm.getId());
			}
			// A submitted summary wins over a draft for the same promotion; a draft is only shown
			// when has_fill is false.
			if(ps.has_fill || draft != null){
				// Show the unsent draft when no summary has been submitted yet
				if(!ps.has_fill){
					ps = draft;
				}
				// Two collapsed lines when the summary block shows, six when it does not.
				holder.mTextViewInfo.setMaxCollapsedLines(2);
				
				holder.mViewFillSummary.setVisibility(View.VISIBLE);
				holder.mTextViewFillSummary.setVisibility(View.GONE);
				holder.mViewSummary.setVisibility(View.VISIBLE);
				// After the draft is put in place, has_fill is read from the draft, and a false
				// value puts the buildDraftShowString text before the title.
				if(ps.has_fill){
					holder.mTextViewSummaryName.setText(R.string.promotion_summary);
				}else{
					SpannableStringBuilder sb = buildDraftShowString();
					sb.append(parent.getContext().getString(R.string.promotion_summary));
					
					holder.mTextViewSummaryName.setText(sb);
				}
				holder.mTextViewTotalSales.setText("¥"+ps.getSale_price());
				holder.mTextViewSalesCost.setText("¥"+ps.getPromotion_price());
				// Each text section is hidden when empty; otherwise it shows a black label with
				// ":" and then the text, e.g. "Summary: good".
				if (TextUtils.isEmpty(ps.sale_info)) {
					holder.mTextViewSalesSituation.setVisibility(View.GONE);
				}else{
					holder.mTextViewSalesSituation.setVisibility(View.VISIBLE);
					holder.mTextViewSalesSituation.setText(buildTextShowString(context.getString(R.string.promotion_salesituation)+":", ps.sale_info));
				}
				if (TextUtils.isEmpty(ps.largess_info)) {
					holder.mTextViewGiftSituation.setVisibility(View.GONE);
				}else{
					holder.mTextViewGiftSituation.setVisibility(View.VISIBLE);
					holder.mTextViewGiftSituation.setText(buildTextShowString(context.getString(R.string.promotion_giftsituation)+":", ps.largess_info));
				}
				
				if (TextUtils.isEmpty(ps.summary)) {
					holder.mTextViewSalesSummary.setVisibility(View.GONE);
				}else{
					holder.mTextViewSalesSummary.setVisibility(View.VISIBLE);
					holder.mTextViewSalesSummary.setText(buildTextShowString(context.getString(R.string.promotion_summary)+":", ps.summary));
				}
				if(ps.summary_pics.size() > 0){
					holder.mHListViewSumPhotos.setVisibility(View.VISIBLE);
					PhotoAdapter adapter = new PhotoAdapter();
					holder.mHListViewSumPhotos.setAdapter(adapter);
					adapter.replaceAll(ps.summary_pics);
					holder.mHListViewSumPhotos.setTag(ps.summary_pics);
				}else{
					holder.mHListViewSumPhotos.setVisibility(View.GONE);
				}
				// A draft always gets the modify control; a submitted summary gets it only when
				// summary_edit is set and the local user is the person in charge. The tag is
				// whichever of the two was shown.
				if((ps.summary_edit && IMKernel.isLocalUser(pm.charge_uid)) 
						|| ps instanceof PhotoDraftProtocol){
					holder.mTextViewModifySummary.setVisibility(View.VISIBLE);
					holder.mTextViewModifySummary.setTag(ps);
				}else{
					holder.mTextViewModifySummary.setVisibility(View.GONE);
				}
			}else{
				holder.mTextViewInfo.setMaxCollapsedLines(6);
				
				// Only the person in charge sees "fill summary". Status 3 gives the blue active
				// look; other statuses get the gray look, but the control stays clickable and
				// onClick then shows a dialog.
				if(IMKernel.isLocalUser(pm.charge_uid)){
					holder.mViewFillSummary.setVisibility(View.VISIBLE);
					holder.mTextViewFillSummary.setVisibility(View.VISIBLE);
					if(pm.status == 3){
						SystemUtils.setTextColorResId(holder.mTextViewFillSummary, R.color.blue);
						holder.mTextViewFillSummary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.promotion_icon_edit, 0, 0, 0);
					}else{
						SystemUtils.setTextColorResId(holder.mTextViewFillSummary, com.garbenor.library.R.color.gray);
						holder.mTextViewFillSummary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.promotion_icon_edit_d, 0, 0, 0);
					}
				}else{
					holder.mViewFillSummary.setVisibility(View.GONE);
					holder.mTextViewFillSummary.setVisibility(View.GONE);
				}
				// The tag is set even when the control is hidden, so a reused row never keeps an
				// older promotion.
				holder.mTextViewFillSummary.setTag(pm);
				holder.mViewSummary.setVisibility(View.GONE);
				
			}
			holder.mTextViewInfo.setText(pm.explain);
			return convertView;
		}
		
		/**
		 * Example: oname "Sales:" and text "good" give "Sales: good", with only "Sales:" in normal
		 * black.
		 */
		public SpannableStringBuilder buildTextShowString(String oname,String textString){
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(oname);
			int length = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(XApplication.getApplication().getResources().getColor(com.garbenor.library.R.color.normal_black)), 
					0, length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(textString);
			return ssb;
		}
		
		@Override
		public void onClick(View v) {
			super.onClick(v);
			if(v.getId() == R.id.tvFillSummary){
				Promotion pm = (Promotion) v.getTag();
				// Only a finished promotion (status 3) opens the fill screen, and it is given just
				// the id; any other status shows the not-finished dialog.
				if(pm.status == 3){
					SystemUtils.launchIDActivity(mActivity, 
							PromotionManageFillSummaryActivity.class,
							pm.getId());
				}else{
					mActivity.showYesNoDialog(R.string.ok, 0, R.string.promotion_not_finish, null);
				}
			}else if(v.getId() == R.id.tvModifyPromotion){
				Promotion p = (Promotion) v.getTag();
				Bundle b = new Bundle();
				b.putSerializable("data", p);
				SystemUtils.launchActivity(mActivity, 
						PromotionManageFillActivity.class, b);
			}else if(v.getId() == R.id.tvModifySummary){
				PromotionSummary p = (PromotionSummary) v.getTag();
				Bundle b = new Bundle();
				// has_fill decides the extra key: "data" for a submitted summary, "draft" for a
				// draft, so the fill screen knows which one it got.
				if(p.has_fill){
					b.putSerializable("data", p);
				}else{
					b.putSerializable("draft", p);
				}
				SystemUtils.launchActivity(mActivity, 
						PromotionManageFillSummaryActivity.class, b);
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
			// The clicked item is a photo string; the strip's tag is the whole list set in
			// getView, so the viewer opens at that photo within the row's pictures.
			String photo = (String)parent.getItemAtPosition(i);
			@SuppressWarnings("unchecked")
			ArrayList<String> array = (ArrayList<String>) parent.getTag();
			if(array != null){
				LookPhotosActivity.launch(mActivity, photo, array);
			}
		}
	}
}
