/*
 * Lists promotions that are open to inspection, fetched through GET /sales/promotion with
 * is_inspection=1. Pull-to-refresh and load-more both fire the same list event. Each row shows a
 * status icon, the time range and the person in charge, plus a count of inspections and a badge
 * when there is unread activity. A row's add button opens the fill screen. The screen also listens
 * for add-inspection events from that screen and bumps the matching row's count in place, without
 * a reload.
 */
package com.garbenor.waiqing.ui.promotion.promotioninspection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.ReadInfo;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageActivity;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PromotionInspectionActivity extends PerspectiveActivity<Promotion>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(WQEventCode.HTTP_PromotionManage, 
				new SimpleGetListRunner("/sales/promotion", Promotion.class));
		// These listeners let onEventRunEnd see events pushed by other screens, such as an
		// inspection saved from the fill screen.
		addAndManageEventListener(WQEventCode.HTTP_PromotionInspectionAdd);
		addAndManageEventListener(WQEventCode.HTTP_PromotionInspection);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.promotioninspection;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_PromotionManage, buildHttpValues());
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_PromotionManage, buildHttpValues());
	}
	
	@Override
	protected HashMap<String, String> buildHttpValues() {
		HashMap<String, String> map = super.buildHttpValues();
		// Every list request, for refresh or load-more, gets this flag on top of the base paging
		// values.
		map.put("is_inspection", "1");
		return map;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		// Returning 0 means no "add" entry is added to the list.
		return 0;//不添加
	}

	@Override
	protected SetBaseAdapter<Promotion> onCreateSetAdapter() {
		return new PromotionInspectionAdapter();
	}
	
	@Override
	protected void launchDetailActivity(Promotion item) {
		Intent intent = new Intent(this, PromotionInspectionRecordActivity.class);
		// Passes the whole Promotion as an extra, which relies on it being Serializable through
		// IDObject.
		intent.putExtra("data", item);
		startActivity(intent);
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// The function's sub-unread marker is cleared only after a refresh succeeds, so a failed
		// load leaves it in place.
		if(event.isSuccess()){
			WQApplication.clearFunctionSubUnread(WUtils.getFunId(this));
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_PromotionInspectionAdd){
			if(event.isSuccess()){
				// The returned record comes from AddRunner in the fill screen. Its promotion_id
				// finds the row; if that promotion is not in the loaded list, nothing changes.
				PromotionInspectionRecordActivity.InspectionRecord result = event.findReturnParam(PromotionInspectionRecordActivity.InspectionRecord.class);
				Promotion p = (Promotion) mSetAdapter.getItemById(result.promotion_id);
				if(p != null){
					p.check_num++;
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_PromotionInspection){
			if(event.isSuccess()){
				// Posted so that clearing the cache and redrawing happen on the UI thread after
				// the event handling returns. Clearing forces each row's read state to be reloaded
				// from the database.
				post(new Runnable() {
					
					@Override
					public void run() {
						((PromotionInspectionAdapter)mSetAdapter).mReadInfoLoader.clearCache();
						invalidateViews();
					}
				});
			}
		}
	}
	
	protected static class PromotionInspectionAdapter extends PerspectiveSetAdapter<Promotion>{
		
		/**
		 * Loads each row's ReadInfo off the UI thread and then toggles the "has new" badge. The
		 * result is cached until clearCache is called.
		 */
		AdapterViewValueLoader<ViewHolder, Promotion, ReadInfo> mReadInfoLoader = 
				new AdapterViewValueLoader<PromotionInspectionActivity.ViewHolder, Promotion, ReadInfo>(){

			@Override
			protected ReadInfo doInBackground(Promotion item) {
				// Looks the record up in the "promotion" table by promotion id. With no stored
				// record, a fresh ReadInfo is used, so onUpdateView always gets a non-null result.
				ReadInfo rd = (ReadInfo) XDB.getInstance().readById("promotion", item.getId(), true);
				if(rd == null){
					rd = new ReadInfo(item.getId());
				}
				return rd;
			}

			@Override
			public void onUpdateView(ViewHolder holder, Promotion item, ReadInfo result) {
				// The badge hides when max_id counts as read against the stored read id; otherwise
				// it is shown.
				if(ReadInfo.hasRead(item.max_id, result.getReadedId())){
					onUpdateEmpty(holder, item);
				}else{
					holder.mImageViewHasNew.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onUpdateEmpty(ViewHolder holder, Promotion item) {
				holder.mImageViewHasNew.setVisibility(View.GONE);
			}
			
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.promotion_adapter_inspection);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
				
				// The listener is attached once, when the view is created. The tag is refreshed on
				// every bind below, so a recycled row's button points at its current promotion.
				holder.mTextViewAdd.setOnClickListener(this);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Promotion p = (Promotion) getItem(position);
			holder.mTextViewAdd.setTag(p);
			
			Context context = parent.getContext();
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The "#" character is a placeholder that the image span over range 0..1 replaces with
			// the status icon, shifted down by 1 dip. The space separates the icon from the name.
			ssb.append("#");
			ssb.setSpan(new OffsetImageSpan(context, PromotionManageActivity.getStatusDrawable(p.status), 1).setYOffset(SystemUtils.dipToPixel(context, 1)), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(p.name);
			holder.mTextViewName.setText(ssb);
			
			holder.mTextViewTime.setText(p.getShowTime());
			holder.mTextViewChargePerson.setText(context.getString(R.string.promotion_chargeperson_s, p.charge_uname));
			
			mReadInfoLoader.bindView(holder, p);
			
			holder.mTextViewTimes.setText(context.getString(R.string.promotion_inspectiontimes_s, p.check_num));
			return convertView;
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			if(v.getId() == R.id.tvAdd){
				Promotion p = (Promotion) v.getTag();
				Bundle b = new Bundle();
				b.putString("id", p.getId());
				b.putString("name", p.name);
				// Only id and name are passed, with no "data" extra, so the fill screen treats the
				// launch as a new inspection rather than an edit.
				SystemUtils.launchActivity(mActivity, PromotionInspectionFillActivity.class, b);
			}
		}
	}
	
	static class ViewHolder{
		
		@ViewInject(id=R.id.ivHasNew)
		public ImageView mImageViewHasNew;
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.tvTime)
		public TextView mTextViewTime;
		@ViewInject(id=R.id.tvChargePerson)
		public TextView mTextViewChargePerson;
		@ViewInject(id=R.id.tvTimes)
		public TextView mTextViewTimes;
		@ViewInject(id=R.id.tvAdd)
		public TextView mTextViewAdd;
		
	}
	
}
