/*
 * Latest-comments list for one report kind, whose type comes from the id extra. It requests
 * /workreport/commmsg with that type, parses the rows as ComMSG, and labels each row with the
 * report's author and date. Tapping a row opens the current function's detail tab activity with
 * that report's id, author and date. After a successful refresh, the unread count of the matching
 * function is cleared.
 */
package com.garbenor.waiqing.ui.workreport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.ui.AbsMessageActivity;
import com.garbenor.waiqing.ui.report.SimpleSetBaseAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class NewMessageActivity extends AbsMessageActivity<ComMSG>{
	
	private String mType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mType is read before super.onCreate, so it is available to any override the base class
		// calls during creation.
		mType = getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.comment_no_result);
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.latest_comments;
		mMessageCode = WQEventCode.HTTP_WorkReportGetMsgComm;
		mGetListUrl = "/workreport/commmsg";
		mModelClazz = ComMSG.class;
	}
	@Override
	protected HashMap<String, String> buildHttpValues() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("type", mType);
		return hashMap;
	}
	@Override
	protected SetBaseAdapter<ComMSG> onCreateDataAdapter() {
		return new DisscussionAdapter(AbsMessageActivity.ViewHolder.class, 
				R.layout.adapter_comment_msg_item);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		Object item = parent.getItemAtPosition(position);
		if(item != null){
			if(item instanceof ComMSG){
				ComMSG msg = (ComMSG) item;
				// The target class comes from the unfiltered function info; if none is registered,
				// the tap does nothing more.
				Class<?> clz = FunReflectManager.getDetailTabActivityClass(WQApplication.getFunctionInfoNoFilter(WUtils.getFunId(this)));
				if(clz != null){
					SystemUtils.launchActivity(this, clz
							, WorkReportUtils.buildSingleWorkReportBundle(msg.reports_id,msg.reports_uname,msg.reports_date));
				}
			}
			
		}
	}
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			// Type "1" clears function 35, type "2" clears function 36, and any other type clears
			// function 37.
			if(mType.equals("1")){
				WQApplication.clearFunctionUnread("35");
			}else if(mType.equals("2")){
				WQApplication.clearFunctionUnread("36");
			}else{
				WQApplication.clearFunctionUnread("37");
			}
		}
	}
	
	class DisscussionAdapter extends SimpleSetBaseAdapter<ComMSG>{

		public DisscussionAdapter(Class<?> clazz, int layoutId) {
			super(clazz, layoutId);
		}

		@Override
		protected void init(View convertView, ComMSG d) {
			AbsMessageActivity.ViewHolder holder = (AbsMessageActivity.ViewHolder) convertView.getTag();
			holder.mTextViewCompany.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			XApplication.setBitmap(holder.mImageViewAvatar, d.avatar, R.drawable.avatar_user);
			holder.mTextViewName.setText(d.uname);
			holder.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(d.time));
			holder.mTextViewContent.setText(d.content);
			String text;
			// Type "1" shows the author, the daily string and reports_date parsed as a long and
			// formatted as year-month-day. Type "2" parses characters 4 and 5 of reports_date as
			// the week number, so a value ending in "07" gives 7. Other types print the first four
			// characters, a dash, then characters 4 and 5.
			if(mType.equals("1")){
				text = "[" + d.reports_uname + "]" + getString(R.string.daily) + " ";
				if(!TextUtils.isEmpty(d.reports_date)){
					text += DateFormatUtils.format(Long.parseLong(d.reports_date), DateFormatUtils.dfBarsYMd);
				}
			}else if(mType.equals("2")){
				int weeks = Integer.valueOf(d.reports_date.substring(4, 6));
				text = "[" + d.reports_uname + "]" + getString(R.string.weekly) + " " + getString(R.string.weekindex, weeks);
			}else{
				String years = d.reports_date.substring(0,4);
				String month = d.reports_date.substring(4, 6);
				text = "[" + d.reports_uname + "]" + getString(R.string.monthly) + " " + years + "-" + month;
			}
			holder.mTextViewCompany.setText(text);
		}
	}
}
