/*
 * Shows a work-report list of people and departments that the branch HTTP event fetches, with a
 * summary header and a setup tip. onCreate listens for the daily, weekly and monthly events and
 * registers GetRunner for the branch event. GetRunner puts a parsed WorkReport summary on the
 * event next to the user list. onHandleSetUpInfo copies such a summary into the count header. The
 * request's "type" is derived from the function id, and the same value keys each user's read-info
 * record. Rows are drawn either as department progress rings at the first level or as each
 * person's finished/unfinished status.
 */
package com.garbenor.waiqing.ui.workreport;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sefford.circularprogressdrawable.CircularProgressDrawable;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.BaseUserLookActivity;
import com.garbenor.waiqing.ui.BaseUserSetupActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkReportActivity extends BaseUserLookActivity {

	/**
	 * Kept so that onClick can forward taps on a person's info view to it. It is assigned in
	 * onCreate at the moment it is registered.
	 */
	private WorkReportNotifyPlugin mNotifyPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These three list events are only listened for here. Their results reach handleListEvent
		// in onEventRunEnd.
		addAndManageEventListener(WQEventCode.HTTP_Daily);
		addAndManageEventListener(WQEventCode.HTTP_Weekly);
		addAndManageEventListener(WQEventCode.HTTP_Monthly);
		// The branch event, which getExcuteEventCode returns, is run by GetRunner against
		// /workreport/branch.
		mEventManager.registerEventRunner(WQEventCode.HTTP_WorkReportBranch, new GetRunner());
		
		registerPlugin(mNotifyPlugin = new WorkReportNotifyPlugin());
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_WorkReportBranch;
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		// Adds "type" to the base values so the request names the report kind that matches this
		// screen's function id.
		HashMap<String, String> values = super.buildHttpValues();
		values.put("type", getType());
		return values;
	}
	
	@Override
	public Class<?> getItemClass() {
		return WorkReportUser.class;
	}
	
	public String getType() {
		// Maps this screen's function id to the HTTP type string. getReadInfoDataBaseId uses the
		// same value, so read state is kept separately for each report type.
		return WorkReportUtils.funIdToHttpType(WUtils.getFunId(this));
	}
	
	@Override
	protected void onInitRootLevelAdapter(BaseUserActivity.BaseUserAdapter userAdapter,BaseAdapter adapter) {
		// After the base setup, the root adapter is switched to first-level mode, which is what
		// lets getItemViewType return the department ring layout. The cast relies on
		// onCreateUserAdapter creating a WorkReportAdapter.
		super.onInitRootLevelAdapter(userAdapter, adapter);
		((WorkReportAdapter)userAdapter).mIsFirstLevel = true;
	}

	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		return new WorkReportAdapter();
	}
	
	@Override
	protected HideableAdapter onCreateCountAdapter() {
		return new CountAdapter(this);
	}
	
	@Override
	protected SetupAdapter onCreateSetupAdapter() {
		return new SetupAdapter(this, R.string.workreport_setup);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_Daily ||
				event.getEventCode() == WQEventCode.HTTP_Weekly ||
				event.getEventCode() == WQEventCode.HTTP_Monthly){
			handleListEvent(event);
        }
	}

	@Override
	protected void onInitSetupTipView(View view) {
		super.onInitSetupTipView(view);
		((TextView)mViewSetupTip.findViewById(R.id.tvTip)).setText(R.string.workreport_setup_tip);
		TextView tvTip2 = ((TextView)mViewSetupTip.findViewById(R.id.tvTip2));
		tvTip2.setText(getString(R.string.workreport_setup_tip2, FunUtils.getFunName(this)));
		ImageView ivIndex = ((ImageView)mViewSetupTip.findViewById(R.id.ivIndex));
		String funId = WUtils.getFunId(this);
		// Ids "36" and "37" each pick their own preview image. Any other id leaves the layout's
		// default image in place.
		if("36".equals(funId)){
			ivIndex.setImageResource(R.drawable.report_index_preview_w);
		}else if("37".equals(funId)){
			ivIndex.setImageResource(R.drawable.report_index_preview_m);
		}
	}

	@Override
	protected void onHandleSetUpInfo(BaseUserSetupActivity.SetupInfo info) {
		super.onHandleSetUpInfo(info);
		// Assumes the setup info is always a WorkReport. The header is filled only if
		// onCreateCountAdapter has already created it.
		final WorkReport item = (WorkReport)info;
		if(mCountAdapter != null){
			CountAdapter ca = (CountAdapter)mCountAdapter;
			ca.setValue(item);
		}
	}

	@Override
	public String getReadInfoDataBaseId(BaseUser bu) {
		// Combines the user id with the report type, so the same person has separate read state
		// for each type.
		return WorkReportUtils.buildReadInfoId(bu.getId(),getType());
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.viewInfo){
			Object obj = v.getTag();
			// getView tags viewInfo only on unfinished people's rows, so only those taps reach the
			// notify plugin.
			if(obj != null && obj instanceof WorkReportUser){
				WorkReportUser user = (WorkReportUser)obj;
				mNotifyPlugin.handleClick(user.getId(), user.getName());
			}
		}else if(v.getId() == R.id.viewStatistic){
			// The statistic header opens the sub-activity registered for this function id, passing
			// the bundle from buildNewAddBundle.
			Class<?> cls = FunReflectManager.getSubActivityClass(WUtils.getFunId(this));
			SystemUtils.launchActivity(this, cls, WorkReportUtils.buildNewAddBundle());
		}else{
			super.onClick(v);
		}
	}

	@Override
	public Class<? extends Activity> getSetupActivity() {
		return SetupWorkReportPeopleActivity.class;
	}
	
	/**
	 * A single-row header whose view is inflated once in the constructor and returned for every
	 * position. setValue rewrites its four text fields from a WorkReport.
	 */
	private class CountAdapter extends HideableAdapter{
		
		View mConvertView;
		
		public CountAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.workreport_adapter_statistic);
			mConvertView.findViewById(R.id.viewStatistic).setOnClickListener(WorkReportActivity.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		public void setValue(WorkReport item){
			((TextView)mConvertView.findViewById(R.id.tvCollectName)).setText(item.collect_name);
			((TextView)mConvertView.findViewById(R.id.tvTime)).setText(item.collect_time);
			((TextView)mConvertView.findViewById(R.id.tvFinished)).setText(item.collect_finished);
			((TextView)mConvertView.findViewById(R.id.tvUnFinished)).setText(item.collect_unfinished);
		}
	}

	/**
	 * Adds a WorkReport summary, parsed from the same reply, to the event before the base class
	 * handles the rest of the reply.
	 */
	static class GetRunner extends BaseUserMultiLevelActivity.SimpleMultiLevelHttpRunner{
		
		public GetRunner(){
			super("/workreport/branch", WorkReportUser.class);
		}
		
		@Override
		protected boolean onHandleReturnParam(Event event,JSONObject joReturn) throws Exception{
			event.addReturnParam(JsonParseUtils.parseAll(joReturn, new WorkReport()));
			return super.onHandleReturnParam(event,joReturn);
		}
	}
	
	static class WorkReport extends BaseUserSetupActivity.SetupInfo{
		public String collect_name;
		public String collect_time;
		public String collect_finished;
		public String collect_unfinished;
		
		/**
		 * Names the element class, so each entry of the set_user array is parsed into a
		 * WorkReportUser.
		 */
		@JsonAnnotation(listItem = WorkReportUser.class)
		public List<WorkReportUser> set_user = new ArrayList<WorkReportUser>();

		@Override
		public Collection<BaseUserLook> getSetupUsers() {
			// Copies into a new list widened to BaseUserLook, so changes to the result do not
			// touch set_user.
			return new ArrayList<BaseUserLook>(set_user);
		}
	}
	
	static class WorkReportUser extends BaseUserLook{

		private static final long serialVersionUID = 1L;

		/**
		 * is_finish decides a person row's status. finish_num and set_num give the ratio on the
		 * department ring.
		 */
		public boolean is_finish;
		public int finish_num;
		public int set_num;

		public WorkReportUser(JSONObject json) throws JSONException {
			super(json);
			// The base constructor reads the shared fields first, then parse fills this subclass's
			// public fields from the same JSON.
			JsonParseUtils.parse(json, this);
		}

		@Override
		public String getInfo() {
			return duty_name;
		}

	}
	
	/**
	 * Holds the injected views of workreport_adapter_userlook. Both row kinds use this one holder.
	 */
	protected static class ViewHolder extends BaseViewHolder{
		@ViewInject(id = R.id.viewInfo)
		public View mViewInfo;
		
		@ViewInject(id = R.id.ivInfo)
		public ImageView mImageViewInfo;
		
		@ViewInject(id = R.id.tvRemind)
		public TextView mTextViewRemind;
		
		@ViewInject(id = R.id.tvName)
		public TextView mTextViewName;
		
		@ViewInject(id = R.id.tvStatus)
		public TextView mTextViewStatus;
		
		@ViewInject(id = R.id.tvFinishNum)
		public TextView mTextViewFinishNum;

		@ViewInject(id = R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		
		@ViewInject(id = R.id.ivHasNewAvatar)
		public ImageView mImageViewHasNewAvatar;
		
		@ViewInject(id = R.id.viewAvatar)
		public View mViewAvatar;
		
		@ViewInject(id = R.id.ivHasNew)
		public ImageView mImageViewHasNew;
		
		@Override
		public void setHasNewEmpty() {
			mImageViewHasNew.setVisibility(View.GONE);
			mImageViewHasNewAvatar.setVisibility(View.GONE);
		}
		
		@Override
		public void setHasNew(BaseUserLook item, UserReadInfo ri) {
			// Departments show the marker on the row and people show it on the avatar, so only one
			// of the two is visible at a time.
			if(item.isDept()){
				mImageViewHasNew.setVisibility(View.VISIBLE);
				mImageViewHasNewAvatar.setVisibility(View.GONE);
			}else{
				mImageViewHasNewAvatar.setVisibility(View.VISIBLE);
				mImageViewHasNew.setVisibility(View.GONE);
			}
		}
	}
	
	protected class WorkReportAdapter extends BaseUserActivity.BaseUserAdapter {
		
		/**
		 * True only for the root adapter, which onInitRootLevelAdapter sets.
		 */
		boolean mIsFirstLevel;
		
		public WorkReportAdapter(){
			this(false);
		}
		
		public WorkReportAdapter(boolean isFirstLevel){
			mIsFirstLevel = isFirstLevel;
		}
		
		@Override
		public int getViewTypeCount() {
			// Both types inflate the same layout but hide different parts at creation. Keeping
			// them as separate types stops a recycled view of one kind from being reused for the
			// other.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			BaseUser bu = (BaseUser)getItem(position);
			// A row is type 1 only when it is first level, a department, and users are shown. For
			// example, a department in a child-level adapter is type 0.
			return mIsFirstLevel && bu.isDept() && isShowUser() 
					? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(getItemViewType(position) == 1){
				if(convertView == null){
					convertView = buildConvertView(ViewHolder.class, 
							convertView, parent.getContext(), R.layout.workreport_adapter_userlook);
				}
				ViewHolder holder = (ViewHolder)convertView.getTag();
				
				holder.mViewInfo.setVisibility(View.GONE);
				holder.mViewAvatar.setVisibility(View.INVISIBLE);
				
				WorkReportUser user = (WorkReportUser)getItem(position);
				holder.mTextViewName.setText(user.getName());

				// Department row: finish ratio shown as a ring around the info icon
				Drawable drawable = holder.mImageViewInfo.getDrawable();
				if(drawable == null){
					int ringSize = SystemUtils.dipToPixel(parent.getContext(), 3);
		            CircularProgressDrawable cd = new CircularProgressDrawable.Builder()
					            .setOutlineColor(0xffebebeb)
					            .setRingColor(getResources().getColor(R.color.workreport_green))
					            .setRingWidth(ringSize)
					            .create();
		            cd.setOutlineWidth(ringSize);
		            drawable = cd;
		            holder.mImageViewInfo.setImageDrawable(drawable);
				}
				CircularProgressDrawable cd = (CircularProgressDrawable)drawable;
				// The ratio is computed in floats, so 3 finished out of 4 set gives 0.75 instead
				// of the integer result 0.
				cd.setProgress((float)user.finish_num/(float)user.set_num);
				
				// Zero finished is shown in gray and any other count in green.
				if(user.finish_num == 0){
					SystemUtils.setTextColorResId(holder.mTextViewFinishNum, com.garbenor.library.R.color.gray);
				}else{
					SystemUtils.setTextColorResId(holder.mTextViewFinishNum, R.color.workreport_green);
				}
				holder.mTextViewFinishNum.setText(String.valueOf(user.finish_num));
				mMaxIdLoader.bindView(holder, user);
			}else{
				if(convertView == null){
					convertView = buildConvertView(ViewHolder.class, 
							convertView, parent.getContext(), R.layout.workreport_adapter_userlook);
					// The finish info is hidden only once, when the view is inflated. This holds
					// because type-1 rows never receive these views.
					convertView.findViewById(R.id.viewFinishInfo).setVisibility(View.GONE);
				}
				ViewHolder holder = (ViewHolder)convertView.getTag();
				
				WorkReportUser user = (WorkReportUser)getItem(position);
				holder.mTextViewName.setText(user.getName());
				// The click is cleared on every bind because a recycled view may still carry the
				// listener from an unfinished person. Only the unfinished branch below sets it
				// again.
				holder.mViewInfo.setClickable(false);
				holder.mViewInfo.setOnClickListener(null);
				
				updateSelectStatus(user, holder.mTextViewName, convertView);
				
				if(user.isDept()){
					holder.mViewAvatar.setVisibility(View.GONE);
					holder.mViewInfo.setVisibility(View.GONE);
					// A department shows new-content markers only when users are shown. Otherwise
					// both markers are hidden and the holder is removed from mMaxIdLoader.
					if(isShowUser()){
						mMaxIdLoader.bindView(holder, user);
					}else{
						holder.mImageViewHasNew.setVisibility(View.GONE);
						holder.mImageViewHasNewAvatar.setVisibility(View.GONE);
						mMaxIdLoader.removeBindView(holder);
					}
				}else{
					// The local user's own row never shows a new-content marker.
					if(IMKernel.isLocalUser(user.getId())){
						holder.mImageViewHasNew.setVisibility(View.GONE);
						holder.mImageViewHasNewAvatar.setVisibility(View.GONE);
						mMaxIdLoader.removeBindView(holder);
					}else{
						mMaxIdLoader.bindView(holder, user);
					}
					
					holder.mViewAvatar.setVisibility(View.VISIBLE);
					holder.mViewInfo.setVisibility(View.VISIBLE);
					WQApplication.setThumbBitmap(holder.mImageViewAvatar, user.avatar, R.drawable.avatar_user);
					
					// A finished person gets a green status and no remind label. An unfinished
					// person gets a remind label, a gray status and a clickable info view.
					if(user.is_finish){
						holder.mTextViewRemind.setVisibility(View.GONE);
						holder.mTextViewStatus.setTextColor(parent.getContext().getResources().getColor(R.color.green));
						holder.mTextViewStatus.setText(R.string.workreport_finished);
						holder.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_finish, 0, 0, 0);
					}else{
						holder.mTextViewRemind.setVisibility(View.VISIBLE);
						holder.mTextViewRemind.setTag(user);
						// For the local user the label reads the "write" string followed by the
						// function name. Other people get the remind string.
						if(IMKernel.isLocalUser(user.getId())){
							holder.mTextViewRemind.setText(new StringBuilder(String.valueOf(WUtils.getString(R.string.write)))
									.append(FunUtils.getFunName(WorkReportActivity.this)).toString());
						}else{
							holder.mTextViewRemind.setText(R.string.workreport_remind);
						}
						holder.mTextViewStatus.setTextColor(parent.getContext().getResources().getColor(com.garbenor.library.R.color.gray));
						holder.mTextViewStatus.setText(R.string.workreport_unfinished);
						holder.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_gray, 0, 0, 0);
						
						// These are the listener and tag that onClick checks for. They are set
						// only on unfinished rows.
						holder.mViewInfo.setOnClickListener(WorkReportActivity.this);
						holder.mViewInfo.setTag(user);
					}
				}
			}
			
			
			return convertView;
		}
		
	}
}
