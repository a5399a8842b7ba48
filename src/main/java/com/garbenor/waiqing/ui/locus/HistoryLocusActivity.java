/*
 * Lists the history track days of one user in a pull-to-refresh list. An HTTP runner posts the
 * user id with a paging offset and parses the returned list, and the refresh and load-more
 * callbacks then fill the adapter. Between consecutive entries from different weeks they insert a
 * blank separator entry, which the adapter draws as a thin grey strip. Clicking a real entry
 * returns its timestamp to the caller as the "time" extra.
 */
package com.garbenor.waiqing.ui.locus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryLocusActivity extends PullToRefreshTabButtonActivity{

	private HistoryLocusAdapter mAdapter;
	private String mId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.history_guiji_no_result);
		// This id is the first event parameter on every refresh and load, and the runner sends it
		// as "uid".
		mId = getIntent().getStringExtra("id");
		// The runner is registered for the same event code that the refresh and load-more
		// callbacks push.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetHistoryLocus, new GetRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.history_guiji;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_GetHistoryLocus,mId);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_GetHistoryLocus,mId);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The field keeps the adapter so the event callbacks can replace or append items.
		return mAdapter = new HistoryLocusAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof HistoryLocus){
			HistoryLocus historyLocus = (HistoryLocus)obj;
			// Blank separator rows carry no timestamp, so clicking one does nothing.
			if(historyLocus.isBlank){
				return;
			}
			Intent data = new Intent();
			// The caller reads this "time" extra and treats 0 as no selection.
			data.putExtra("time", historyLocus.timeStamp);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// The runner's list comes back as a return parameter of the event.
			List<HistoryLocus> list = (List<HistoryLocus>) event.findReturnParam(List.class);
			List<HistoryLocus> listAdd = new ArrayList<HistoryLocus>();
			HistoryLocus old = null;
			for(HistoryLocus newl : list){
				// `old` is null for the first item, so no separator ever leads the list. For
				// entries dated Monday of this week and Friday of last week, the result is Monday,
				// blank, Friday.
				if(!isInSameWeek(old, newl) && old != null){
					listAdd.add(new HistoryLocus());
				}
				listAdd.add(newl);
				old = newl;
			}
			mAdapter.replaceAll(listAdd);
		}
	}
	
	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		if(event.isSuccess()){
			List<HistoryLocus> list = (List<HistoryLocus>) event.findReturnParam(List.class);
			List<HistoryLocus> listAdd = new ArrayList<HistoryLocus>();
			HistoryLocus old = null;
			// When a page is appended, the last item already shown seeds the comparison, so a week
			// change across a page boundary still gets a separator. That last item may itself be a
			// blank entry, and blank entries have a timestamp of 0.
			if(mAdapter.getCount() > 0){
				old = (HistoryLocus) mAdapter.getItem(mAdapter.getCount() - 1);
			}
			for(HistoryLocus newl : list){
				if(!isInSameWeek(old, newl) && old != null){
					listAdd.add(new HistoryLocus());
				}
				listAdd.add(newl);
				old = newl;
			}
			mAdapter.addAll(listAdd);
		}
	}

	protected boolean isInSameWeek(HistoryLocus a,HistoryLocus b){
		// A missing entry on either side counts as not in the same week.
		return a != null && b != null ? DateUtils.isInSameWeek(a.timeStamp, b.timeStamp) : false;
	}
	
	static class HistoryLocus extends IDObject{
		private static final long serialVersionUID = 1L;
		
		long timeStamp;
		String showString;
		String length;
		String status;
		String day;
		String dateString;
		
		boolean isBlank;
		
		public HistoryLocus(JSONObject jo) throws JSONException{
			super(jo.getString("id"));
			
			JsonParseUtils.parse(jo, this);
			// The timestamp is derived from the parsed `day` string in milliseconds, and `time`
			// below is the same value in seconds for the formatter.
			timeStamp = DateFormatUtils.parseTime(day, DateFormatUtils.getDirectYMd());
			long time = timeStamp / 1000;
			if(DateUtils.isToday(timeStamp)){
				showString = XApplication.getApplication().getString(R.string.today);
				dateString = DateFormatUtils.format(time, DateFormatUtils.dfBarsMd);
			}else if(DateUtils.isInCurrentWeek(timeStamp)){
				showString = DateFormatUtils.format(time, DateFormatUtils.getE());
				dateString = DateFormatUtils.format(time, DateFormatUtils.dfBarsMd);
			}else if(DateUtils.isInLastWeek(timeStamp)){
				showString = XApplication.getApplication().getString(R.string.shang) + DateFormatUtils.format(time, DateFormatUtils.getE());
				dateString = DateFormatUtils.format(time, DateFormatUtils.dfBarsMd);
			}else{
				showString = DateFormatUtils.format(time, DateFormatUtils.dfBarsYMd);
			} 
		}
		
		/**
		 * Separator entries get a random id and keep a timeStamp of 0.
		 */
		private HistoryLocus(){
			super(UUID.randomUUID().toString());
			isBlank = true;
		}
	}
	
	private static class HistoryLocusAdapter extends SetBaseAdapter<HistoryLocus>{

		@Override
		public int getItemViewType(int position) {
			HistoryLocus historyLocus = (HistoryLocus) getItem(position);
			// Blank and real rows use separate view types, so a recycled view is always of the
			// matching kind.
			return historyLocus.isBlank ? 1 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryLocus historyLocus = (HistoryLocus) getItem(position);
			if(historyLocus.isBlank){
				if(convertView == null){
					// A blank row is a plain 10dp grey view with no holder. A recycled blank view
					// is returned as it is.
					convertView = new View(parent.getContext());
					convertView.setMinimumHeight(SystemUtils.dipToPixel(parent.getContext(), 10));
					convertView.setBackgroundColor(0xfff7f7f7);
				}
			}else{
				ViewHolder vh = null;
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_adapter_history);
					vh = new ViewHolder();
					FinalActivity.initInjectedView(vh, convertView);
					convertView.setTag(vh);
				}else{
					vh = (ViewHolder) convertView.getTag();
				}
				vh.mTextViewTime.setText(historyLocus.showString);
				// The date appears in brackets only when set. Otherwise the text is cleared,
				// because the recycled view may still show an earlier row's date.
				if(TextUtils.isEmpty(historyLocus.dateString)){
					vh.mTextViewDate.setText(null);
				}else{
					vh.mTextViewDate.setText("(" + historyLocus.dateString + ")");
				}
				setDistance(vh.mTextViewDistance, historyLocus.length);
				setLocusStatus(vh.mTextViewStatus, historyLocus.status);
			}
			
			return convertView;
		}
	}

	static void setLocusStatus(TextView tv,String status){
		// A null status is passed on as the text "null".
		LocusReportFindActivity.getStatusSet().setStatus(tv, String.valueOf(status));
	}
	
	/**
	 * Shows the length followed by the kilometre unit, or clears the text when the length is
	 * empty.
	 */
	static void setDistance(TextView tv,String length){
		if(TextUtils.isEmpty(length)){
			tv.setText(null);
		}else{
			tv.setText(length + WUtils.getString(R.string.kilometer));
		}
	}
	
	static class ViewHolder{
		@ViewInject(id=R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id=R.id.tvDate)
		TextView mTextViewDate;
		@ViewInject(id=R.id.tvDistance)
		TextView mTextViewDistance;
		@ViewInject(id=R.id.tvStatus)
		TextView mTextViewStatus;
	}
	
	private static class GetRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			RequestParams params = new RequestParams();
			params.add("uid", id);
			// Adds the paging offset that the event carries, so load-more requests ask for the
			// next page.
			addOffset(params, event);
			JSONObject jo = doPost(event, "/locus/history", params);
			List<HistoryLocus> list = JsonParseUtils.parseArrays(jo, "list", HistoryLocus.class);
			event.addReturnParam(list);
			// Page information from the same response is returned along with the list.
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
	}
}
