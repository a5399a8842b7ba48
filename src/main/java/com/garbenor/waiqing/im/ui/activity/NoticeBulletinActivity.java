/*
 * Lists notice bulletins paged from the server. The list is separated by time header rows placed
 * wherever consecutive bulletins are far apart in time. Pull-down and load-more both push
 * HTTP_NoticeBulletin, which GetRunner serves from /message/noticelist with the list offset. A
 * successful refresh clears the unread count stored under "bulletin". Header rows and real
 * bulletins share the Bulletin type, told apart by isTime. Tapping a real bulletin opens its
 * detail screen.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.common.XPullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeBulletinActivity extends SimplePullToRefreshActivity<NoticeBulletinActivity.Bulletin> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setNoResultTextId(R.string.notice_bulletin_no_result);
		
		// Without this registration, the HTTP_NoticeBulletin events pushed for refresh and
		// load-more would reach no runner.
		mEventManager.registerEventRunner(WQEventCode.HTTP_NoticeBulletin, new GetRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		baseAttribute.mTitleTextStringId = R.string.notice_bulletin;
		baseAttribute.mAddBackButton = true;
	}
	
	@Override
	protected PullToRefreshPlugin onCreatePullToRefreshPlugin() {
		return new XPullToRefreshPlugin(){
			@Override
			protected android.widget.ListView onCreateListView() {
				ListView lv = super.onCreateListView();
				// empty header view adds top spacing above the first item
				View v = new View(NoticeBulletinActivity.this);
				v.setMinimumHeight(SystemUtils.dipToPixel(NoticeBulletinActivity.this, 12));
				lv.addHeaderView(v);
				return lv;
			}
		};
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_NoticeBulletin);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// Load-more pushes the same event as refresh; pushEventLoad versus pushEventRefresh
		// separates a page append from a full reload.
		pushEventLoad(WQEventCode.HTTP_NoticeBulletin);
	}

	@Override
	protected SetBaseAdapter<Bulletin> onCreateSetAdapter() {
		return new BulletinAdapter();
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// The unread count is cleared only after a successful refresh, so a failed request
			// leaves it in place.
			RecentChatManager.getInstance().clearUnreadMessageCount("bulletin");
		}
	}
	
	@Override
	public void onReplaceItems(Collection<Bulletin> items) {
		// Builds the shown list by putting a time row before each bulletin that
		// checkOrCreateTimeItem flags. Each bulletin is compared with the previous bulletin, not
		// with the previous header.
		Bulletin lastBulletin = null;
		List<Bulletin> objs = new ArrayList<Bulletin>();
		for(Bulletin b : items){
			Bulletin timeItem = checkOrCreateTimeItem(b, lastBulletin);
			if(timeItem != null){
				objs.add(timeItem);
			}
			objs.add(b);
			lastBulletin = b;
		}
		mSetAdapter.replaceAll(objs);
	}
	
	protected Bulletin checkOrCreateTimeItem(Bulletin m,Bulletin lastItem){
		// With no previous item, the comparison is against 0. For times 1000, 1050 and 1300, rows
		// go before 1000 (gap 1000) and 1300 (gap 250) but not before 1050 (gap 50).
		long sendTimeLast = lastItem == null ? 0 : lastItem.time;
		if(Math.abs(m.time - sendTimeLast) >= 2 * 60){
			return new Bulletin(m.time);
		}
		return null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Bulletin){
			Bulletin b = (Bulletin)item;
			// Time rows react to no tap; only real bulletins open the detail activity by id.
			if(!b.isTime){
				SystemUtils.launchIDActivity(this, NoticeBulletinDetailActivity.class, b.getId());
			}
		}
	}
	
	/**
	 * Holds either a bulletin parsed from JSON or, when isTime is true, a header row that uses
	 * only time.
	 */
	static class Bulletin extends IDObject{
		private static final long serialVersionUID = 1L;
		
		String title;
		String pic;
		String _abstract;
		long time;
		
		boolean isTime;
		
		public Bulletin(long time) {
			// Each header gets a random UUID as its id, so no two headers share an id.
			super(UUID.randomUUID().toString());
			isTime = true;
			this.time = time;
		}
		
		public Bulletin(JSONObject jo) throws JSONException {
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
			// abstract is a Java keyword, so the JSON key is read by hand into _abstract.
			// getString throws JSONException when the key is missing.
			_abstract = jo.getString("abstract");
		}
		
	}
	
	private static class BulletinAdapter extends SetBaseAdapter<Bulletin>{
		@Override
		public int getViewTypeCount() {
			// Time rows (type 1) and bulletin rows (type 0) get separate recycling pools, so a
			// convertView always matches its row kind.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			Bulletin b = mListObject.get(position);
			return b.isTime ? 1 : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bulletin b = (Bulletin)getItem(position);
			if(b.isTime){
				// The header TextView is styled once when created; later reuse only changes its
				// text.
				if(convertView == null){
					TextView tv = new TextView(parent.getContext());
					SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					tv.setGravity(Gravity.CENTER);
					convertView = tv;
				}
				TextView tv = (TextView)convertView;
				tv.setText(DateFormatUtils.formatBarsYMdHm(b.time));
			}else{
				// buildConvertView gives back the row with its ViewHolder as the tag. The image
				// and the abstract are hidden whenever their values are empty.
				convertView = buildConvertView(ViewHolder.class, convertView, 
						parent.getContext(), R.layout.noticebulletin_adapter);
				ViewHolder holder = (ViewHolder)convertView.getTag();
				holder.mTextViewTitle.setText(b.title);
				if(TextUtils.isEmpty(b.pic)){
					holder.mImageViewPic.setVisibility(View.GONE);
				}else{
					holder.mImageViewPic.setVisibility(View.VISIBLE);
					XApplication.setBitmap(holder.mImageViewPic, b.pic, 0);
				}
				if(TextUtils.isEmpty(b._abstract)){
					holder.mTextViewContent.setVisibility(View.GONE);
				}else{
					holder.mTextViewContent.setVisibility(View.VISIBLE);
					holder.mTextViewContent.setText(b._abstract);
				}
				holder.mTextViewTime.setText(DateFormatUtils.formatMd(b.time));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Fields are bound to the row's views through the ViewInject ids.
	 */
	private static class ViewHolder{
		
		@ViewInject(id = R.id.ivPic)
		ImageView mImageViewPic;
		@ViewInject(id = R.id.tvContent)
		TextView mTextViewContent;
		@ViewInject(id = R.id.tvTitle)
		TextView mTextViewTitle;
		@ViewInject(id = R.id.tvTime)
		TextView mTextViewTime;
		
	}
	
	private static class GetRunner extends XHttpRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams();
			// addOffset puts the paging position from the event into the request, so load-more
			// fetches the next page.
			addOffset(params, event);
			JSONObject jo = doPost(event, "/message/noticelist", params);
			
			// Return params are the parsed Bulletin list followed by the page info read from the
			// same response.
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", Bulletin.class));
			event.addReturnParam(new HttpPageParam(jo));
			
			event.setSuccess(true);
		}
		
	}
}
