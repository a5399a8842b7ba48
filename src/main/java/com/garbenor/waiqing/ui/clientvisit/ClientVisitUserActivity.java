/*
 * Lists users and departments for the client-visit feature as a multi-level tree, loaded from
 * /visit/branch by GetRunner under the client-visit branch code. Each response yields the page of
 * ClientVisitUser rows plus a ClientVisitSetup. That setup object carries the setup users and the
 * summary strings for the CountAdapter header, and clicking the header opens the visit detail
 * tabs. Each row shows today's visit count, and a star badge chosen by comparing the user's
 * star_max_id with the stored read state. List events go to handleListEvent, and setup is edited
 * in ClientVisitSetupActivity.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.BaseUserLookActivity;
import com.garbenor.waiqing.ui.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.ReadInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientVisitUserActivity extends BaseUserLookActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subscribes to list events; onEventRunEnd passes them on to handleListEvent.
		addAndManageEventListener(WQEventCode.HTTP_ClientVisitList);
		// Branch loads use GetRunner, so every successful result also carries a ClientVisitSetup.
		mEventManager.registerEventRunner(getExcuteEventCode(),
								new ClientVisitUserActivity.GetRunner());
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_ClientVisitBranch;
	}
	
	@Override
	protected HideableAdapter onCreateCountAdapter() {
		return new CountAdapter(this);
	}

	@Override
	protected BaseUserLookActivity.SetupAdapter onCreateSetupAdapter() {
		return new BaseUserLookActivity.SetupAdapter(this,R.string.clientvisit_setup_tip);
	}

	@Override
	public Class<? extends Activity> getSetupActivity() {
		return ClientVisitSetupActivity.class;
	}

	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		return new ClientVisitUserAdapter();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_ClientVisitList){
			handleListEvent(event);
		}
	}
	
	@Override
	protected void onInitSetupTipView(View view) {
		super.onInitSetupTipView(view);
		((TextView) mViewSetupTip.findViewById(R.id.tvTip)).setText(R.string.clientvisit_setup_tip1);
		((TextView) mViewSetupTip.findViewById(R.id.tvTip2)).setText(R.string.clientvisit_setup_tip2);
		((ImageView) mViewSetupTip.findViewById(R.id.ivIndex)).setImageResource(R.drawable.visit_index_preview);
	}
	
	@Override
	protected void onHandleSetUpInfo(BaseUserSetupActivity.SetupInfo si) {
		super.onHandleSetUpInfo(si);
		// Relies on GetRunner having attached a ClientVisitSetup; any other SetupInfo subtype
		// would throw ClassCastException here.
		ClientVisitSetup cvs = (ClientVisitSetup) si;
		// When the header adapter does not exist yet, the summary figures are simply not shown.
		if(mCountAdapter != null){
			((CountAdapter)mCountAdapter).setValue(cvs);
		}
	}
	
	@Override
	public UserReadInfo updateReadInfo(BaseUser bu, UserReadInfo ri,
			String tablename) {
		ClientVisitUser cv = (ClientVisitUser) bu;
		// Copies the user's latest star id into the read info before the base class stores it.
		ri.mReadedStarId = cv.star_max_id;
		
		return super.updateReadInfo(bu, ri, tablename);
	}

	@Override
	public Class<?> getItemClass() {
		return ClientVisitUser.class;
	}
	
	@Override
	public void onClick(View v) {
		// Click from the statistics header; the CountAdapter constructor registers this activity
		// as its listener.
		if(v.getId() == R.id.viewStatistic){
			SystemUtils.launchActivity(this, ClientVisitDetailTabActivity.class,ClientVisitUtils.buildShowNewBundle());
		}else{
			super.onClick(v);
		}
	}

	/**
	 * Setup part of a branch response, filled by JsonParseUtils.parseAll; the collect_ fields are
	 * display strings for the header, and set_user holds the configured users.
	 */
	static class ClientVisitSetup extends BaseUserSetupActivity.SetupInfo{
		
		public String collect_name;
		public String collect_time;
		public String collect_new;
		public String collect_star;
		
		@JsonAnnotation(listItem = ClientVisitUser.class)
		public List<ClientVisitUser> set_user = new ArrayList<ClientVisitUser>();

		public Collection<BaseUserLook> getSetupUsers() {
			// Returns a new list, so changes made by callers never reach set_user.
			return new ArrayList<BaseUserLook>(set_user);
		}
		
	}
	
	static class ClientVisitUser extends BaseUserLook{

		private static final long serialVersionUID = 1L;
		
		public int visit_num;
		public boolean is_finish;
		public int set_num;
		public long star_max_id;
		
		@JsonAnnotation(listItem = String.class)
		public List<String> parents  = new ArrayList<String>();
		
		public ClientVisitUser(JSONObject jo) throws JSONException {
			// The base constructor reads the common fields first; JsonParseUtils then fills the
			// public fields declared here from the same object.
			super(jo);
			JsonParseUtils.parse(jo, this);
		}

		@Override
		public boolean isDept() {
			return isdept;
		}

		@Override
		public int getNum() {
			return num;
		}

		@Override
		public String getInfo() {
			return duty_name;
		}
	}
	
	static class ViewHolder extends BaseUserLookActivity.BaseViewHolder{
		@ViewInject(id = R.id.viewAvatar)
		public View mViewAvatar;
		
		@ViewInject(id = R.id.tvInfo)
		public TextView mTextViewInfo;
		
		@ViewInject(id = R.id.tvName)
		public TextView mTextViewName;
		
		@ViewInject(id = R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		
		@ViewInject(id = R.id.ivHasNew)
		public ImageView mImageViewHasNew;
		
		@ViewInject(id = R.id.ivHasNewAvatar)
		public ImageView mImageViewHasNewAvatar;
		
		@ViewInject(id = R.id.viewFinishInfo)
		public View mViewFinishInfo;
		
		@ViewInject(id = R.id.tvFinishNum)
		public TextView mTextViewFinishNum;
		
		@ViewInject(id = R.id.viewInfo)
		public View mViewInfo;
		
		public void setHasNew(BaseUserLook item,UserReadInfo ri){
			long star_max_id = ((ClientVisitUser)item).star_max_id;
			// Picks the icon from ReadInfo.hasRead, comparing this user's star_max_id with the
			// read star id stored in ri.
			int res = ReadInfo.hasRead(star_max_id, ri.mReadedStarId)?R.drawable.promotion_unread:
																R.drawable.visit_icon_star_yellow;
			// Departments show the badge in the name row, while users show it on the avatar.
			if(item.isDept()){
				mImageViewHasNew.setVisibility(View.VISIBLE);
				mImageViewHasNew.setImageResource(res);
			}else{
				mImageViewHasNewAvatar.setVisibility(View.VISIBLE);
				mImageViewHasNewAvatar.setImageResource(res);
			}
		}
		
		public void setHasNewEmpty(){
			mImageViewHasNew.setVisibility(View.GONE);
			mImageViewHasNewAvatar.setVisibility(View.GONE);
		}
		
	}
	
	protected class ClientVisitUserAdapter extends BaseUserActivity.BaseUserAdapter{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// buildConvertView supplies a view tagged with a ViewHolder, which getTag then
			// returns.
			convertView = buildConvertView(ViewHolder.class, convertView, 
					parent.getContext(), R.layout.clientvisit_adapter_userlook);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			ClientVisitUser item = (ClientVisitUser) getItem(position);
			
			if(item.isDept()){
				holder.mViewAvatar.setVisibility(View.GONE);
				holder.mTextViewInfo.setVisibility(View.GONE);
				// When users are shown, a department row displays its visit count and binds to
				// max-id loading; for example, visit_num 3 shows "3" on the green badge and 0
				// shows on the grey one.
				if(isShowUser()){
					holder.mViewFinishInfo.setVisibility(View.VISIBLE);
					holder.mTextViewFinishNum.setText(String.valueOf(item.visit_num));
					
					mMaxIdLoader.bindView(holder, item);
					
					if(item.visit_num > 0){
						holder.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_green);
					}else{
						holder.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_grey);
					}
					
					// Indents the text 56dp to clear the count badge, compared with 8dp when the
					// badge is hidden.
					WUtils.setViewMarginLeft(holder.mViewInfo,
							SystemUtils.dipToPixel(parent.getContext(), 56));
				}else{
					holder.mViewFinishInfo.setVisibility(View.GONE);
					
					holder.mImageViewHasNew.setVisibility(View.GONE);
					
					// Rows are recycled, so this drops any binding left over from the row that
					// previously used this view.
					mMaxIdLoader.removeBindView(holder);
					
					WUtils.setViewMarginLeft(holder.mViewInfo,
							SystemUtils.dipToPixel(parent.getContext(), 8));
				}
			}else{
				holder.mViewAvatar.setVisibility(View.VISIBLE);
				holder.mViewFinishInfo.setVisibility(View.GONE);
				holder.mImageViewHasNew.setVisibility(View.GONE);
				
				// The local user's own row gets no avatar badge and no max-id binding.
				if(IMKernel.isLocalUser(item.getId())){
					holder.mImageViewHasNewAvatar.setVisibility(View.GONE);
					
					mMaxIdLoader.removeBindView(holder);
				}else{
					mMaxIdLoader.bindView(holder, item);
				}
				
				XApplication.setBitmap(holder.mImageViewAvatar, item.avatar, R.drawable.avatar_user);
				
				holder.mTextViewInfo.setVisibility(View.VISIBLE);
				if(item.visit_num > 0){
					SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.green);
					// A positive count is shown in green inside the formatted text; zero shows the
					// no-visits text in gray.
					holder.mTextViewInfo.setText(getString(R.string.clientvisit_today_count, item.visit_num));
					
				}else{
					SystemUtils.setTextColorResId(holder.mTextViewInfo, com.garbenor.library.R.color.gray);
					holder.mTextViewInfo.setText(R.string.clientvisit_today_no);
				}
				
				WUtils.setViewMarginLeft(holder.mViewInfo,
						SystemUtils.dipToPixel(parent.getContext(), 56));
			}
			// Selection state and name are applied to department rows and user rows alike.
			updateSelectStatus(item, holder.mTextViewName, convertView);
			holder.mTextViewName.setText(item.getName());
			return convertView;
		}
	}
	
	/**
	 * A single header view inflated once; getView ignores position and convertView and always
	 * returns it.
	 */
	public static class CountAdapter extends HideableAdapter{
		View mConvertView;
		
		public CountAdapter(ClientVisitUserActivity context){
			mConvertView = SystemUtils.inflate(context, R.layout.clientvisit_adapter_statistic);
			mConvertView.findViewById(R.id.viewStatistic).
				setOnClickListener(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		/**
		 * Copies the four summary strings into the header; onHandleSetUpInfo calls this for each
		 * setup response.
		 */
		public void setValue(ClientVisitSetup item){
			((TextView)mConvertView.findViewById(R.id.tvCollectName)).setText(item.collect_name);
			((TextView)mConvertView.findViewById(R.id.tvTime)).setText(item.collect_time);
			((TextView)mConvertView.findViewById(R.id.tvNew)).setText(item.collect_new);
			((TextView)mConvertView.findViewById(R.id.tvImportant)).setText(item.collect_star);
		}
	}
	
	public static class GetRunner extends BaseUserMultiLevelActivity.SimpleMultiLevelHttpRunner{
		
		public GetRunner(){
			super("/visit/branch", ClientVisitUser.class);
		}

		@Override
		protected boolean onHandleReturnParam(Event event, JSONObject jo)
				throws Exception {
			// Keeps the base class's paging result, then attaches the whole response parsed as
			// ClientVisitSetup, where onHandleSetUpInfo and the tab activity's findReturnParam can
			// find it.
			boolean has_next = super.onHandleReturnParam(event, jo);
			event.addReturnParam(JsonParseUtils.parseAll(jo, new ClientVisitSetup()));
			return has_next;
		}
	}
}
