/*
 * Shows a paged task list on top of PerspectiveActivity. It registers a runner for "/task/list"
 * with Task.class, binds the add, modify and delete event codes, and maps find-screen filter
 * groups to request parameters. Pull-down refresh and load-more push the same list event, using
 * the base parameters plus a view_type derived from mLookType. mLookType is read throughout, so it
 * decides whether adding is offered, which view_type is sent and whether rows show an assignment
 * badge.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.function.FindResultToHttpValueProvider;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TextImageSpan;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends PerspectiveActivity<TaskActivity.Task>{

	/**
	 * Look-type value shared with the people filter provider; getViewType maps it to view_type
	 * "4".
	 */
	public static final String LookType_SubToSub = "5";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Refresh and load-more both push this event code, so the single runner registered here
		// serves both.
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskList, new SimpleGetListRunner("/task/list", Task.class));
		
		bindTriggerModifyEventCode(WQEventCode.HTTP_TaskModify);
		bindTriggerDeleteEventCode(WQEventCode.HTTP_TaskDelete);
		bindTriggerAddEventCode(WQEventCode.HTTP_TaskAdd, true);
		
		// Both people groups below use the same provider class, which tells them apart by groupId.
		registerFindGroupIdToHttpConvertProvider(R.string.task_find_by_State, new SimpleFindResultToHttpValueProvider("status"));
		registerFindGroupIdToHttpConvertProvider(R.string.task_find_by_time, new TimeFindResultToHttpValueProvider());
		registerFindGroupIdToHttpConvertProvider(R.string.task_find_by_people, new TaskPeopleFindResultToHttpValueProvider());
		registerFindGroupIdToHttpConvertProvider(R.string.task_find_by_people_zhipai, new TaskPeopleFindResultToHttpValueProvider());
	}
	
	@Override
	protected void updateAddAdapter() {
		if(mAddAdapter != null){
			// The add row is hidden only for look type "1", the same rule checkTriggerAdd applies.
			if(!"1".equals(mLookType)){
				mAddAdapter.setIsShow(true);
			}else{
				mAddAdapter.setIsShow(false);
			}
		}
	}

	/**
	 * Maps look type to the server's view_type: "3" gives "3", "2" or "4" gives "1", "5" gives
	 * "4", and anything else, including "1" or null, gives "2".
	 */
	private String getViewType(){
		if("3".equals(mLookType)){
			return "3";
		}else if("2".equals(mLookType) || "4".equals(mLookType)){
			return "1";
		}else{
			if(LookType_SubToSub.equals(mLookType)){
				return "4";
			}
			return "2";
		}
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_TaskList, buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_TaskList, buildHttpValues());
	}
	
	@Override
	protected HashMap<String, String> buildHttpValues() {
		// Starts from the superclass map, then sets view_type and a fixed view_sub_lead of "1",
		// replacing any values already under those keys.
		HashMap<String, String> values = super.buildHttpValues();
		
		values.put("view_type",getViewType());
		values.put("view_sub_lead", "1");
		
		return values;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();

		// The add section goes in first, so it sits above the task rows; mSetAdapter is kept as a
		// field as well as being added.
		sectionAdapter.addSection(mAddAdapter);
		mSetAdapter = onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		
		return sectionAdapter;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.task_add;
	}
	
	@Override
	protected SetBaseAdapter<Task> onCreateSetAdapter() {
		return new TaskAdapter();
	}

	@Override
	protected void onItemClick(Task item) {
		SystemUtils.launchIDActivity(this,TaskDetailTabActivity.class,item.getId());
	}
	
	@Override
	protected boolean checkTriggerAdd() {
		return !"1".equals(mLookType);
	}
	
	private static class TaskPeopleFindResultToHttpValueProvider implements FindResultToHttpValueProvider{

		@Override
		public void findResultToHttpValue(String groupId,FindActivity.FindResult result,String laterType, HashMap<String, String> mapValues) {
			// For the plain people group, uid is written only when the look type is "3" or "2",
			// and the "peopleall" choice sends an empty uid. The other group writes it only for
			// "1" or "5", with "peoplealltask" as its empty choice. In all other cases mapValues
			// is left unchanged.
			if(XApplication.getApplication().getString(R.string.task_find_by_people).equals(groupId)){
				if("3".equals(laterType) || "2".equals(laterType)){
					if("peopleall".equals(result.getId())){
						mapValues.put("uid", "");
					}else{
						mapValues.put("uid", result.getId());
					}
				}
			}else{
				if("1".equals(laterType) || LookType_SubToSub.equals(laterType)){
					if("peoplealltask".equals(result.getId())){
						mapValues.put("uid", "");
					}else{
						mapValues.put("uid", result.getId());
					}
				}
			}
		}
    }
	
	private static class MyImageSpan extends TextImageSpan{

		/**
		 * Passes the tag background drawable and the label text to TextImageSpan.
		 */
		public MyImageSpan(Context context, String text) {
			super(context, R.drawable.tour_tag_bg, text);
		}
		
	}
	
	/**
	 * Status "3" shows completed in green, "2" shows pending in blue, and anything else, including
	 * null, shows unread in orange.
	 */
	public static void setStatus(TextView tv,String status){
		if("3".equals(status)){
			tv.setText(R.string.task_completed);
			SystemUtils.setTextColorResId(tv, R.color.green);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_passed, 0, 0, 0);
		}else if("2".equals(status)){
			tv.setText(R.string.task_tobe_completed);
			SystemUtils.setTextColorResId(tv, R.color.blue);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_question, 0, 0, 0);
		}else{
			tv.setText(R.string.task_not_see);
			SystemUtils.setTextColorResId(tv, R.color.orange);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_unread, 0, 0, 0);
		}
	}
	
	protected class TaskAdapter extends SetBaseAdapter<Task>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Recycles row views: on first inflation the Holder's annotated fields are injected
			// and the holder is stored as the view tag; on reuse it is read back.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.task_adapter);
				holder = new Holder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			Task t = (Task)getItem(position);
			holder.mTextViewType.setText(t.content);
			// Only look types "3" and "5" get a badge. Type 1 uses the assigned-to-me label, type
			// 3 uses the label formatted with assign_uname, and other types keep the plain content
			// set just above.
			if("3".equals(mLookType) || LookType_SubToSub.equals(mLookType)){
				String text = null;
				if(t.type == 1){
					text = getString(R.string.task_assigned_me);
				}else if(t.type == 3){
					text = getString(R.string.task_who_assigned, t.assign_uname);
				}
				if(!TextUtils.isEmpty(text)){
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append("*");// placeholder character that the image span draws over
					// The span covers only index 0 to 1, the "*" placeholder, so the content
					// appended after it stays plain text.
					ssb.setSpan(new MyImageSpan(parent.getContext(), text), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.append(" ").append(t.content);
					holder.mTextViewType.setText(ssb);
				}
			}
			holder.mTextViewTime.setText(t.mCreateTimeShow);
			holder.mTextViewInfo.setText(getString(R.string.task_finish_time, t.mEndTimeShow));
			// A person_num of "1" shows the single user's name; any other value, e.g. "4" or null,
			// is passed into the people-count string instead.
			if("1".equals(t.person_num)){
				holder.mTextViewName.setText(t.uname);
			}else{
				holder.mTextViewName.setText(getString(R.string.task_people_number,t.person_num));
			}
			setStatus(holder.mTextViewStatus, t.status);
			holder.mTextViewType.requestLayout();
			return convertView;
		}
		
	}
	
	/**
	 * The JSON constructor hands the raw fields to JsonParseUtils.parse, then turns the two
	 * timestamps into display strings.
	 */
	static class Task extends ApplyItem{
		
		private static final long serialVersionUID = 1L;
		String uname;
		long create_time;
		long end_time;
		String content;
		String finish_num;
		String person_num;
		String assign_uname;
		int type;
		
		String mCreateTimeShow;
		String mEndTimeShow;
		
		public Task(String id) {
			super(id);
		}
		
		public Task(JSONObject jo) throws JSONException{
			super(jo);
			JsonParseUtils.parse(jo, this, Task.class);
			
			// Both display strings are formatted once here, so getView only reads them on each
			// bind.
			mCreateTimeShow = DateFormatUtils.formatBarsYMdHm(create_time);
			mEndTimeShow = DateFormatUtils.format(end_time, DateFormatUtils.getMdHm());
		}
		
		@Override
		public String getApplyInfo() {
			// Combines the end time, formatted with DateFormatUtils.formatCharacterYMdHm, with the
			// prev_finish label, separated by a space.
			return DateFormatUtils.formatCharacterYMdHm(end_time) + " " + XApplication.getApplication().getString(R.string.prev_finish);
		}
		@Override
		public String getTypeContent() {
			return content;
		}

	}
	
	/**
	 * FinalActivity.initInjectedView fills these fields from the ids in their ViewInject
	 * annotations.
	 */
	private static class Holder{
		@ViewInject(id = R.id.tvTime)
		public TextView mTextViewTime;
		@ViewInject(id = R.id.tvType)
		public TextView mTextViewType;
		@ViewInject(id = R.id.tvInfo)
		public TextView mTextViewInfo;
		@ViewInject(id = R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id = R.id.tvStatus)
		public TextView mTextViewStatus;
	}
}
