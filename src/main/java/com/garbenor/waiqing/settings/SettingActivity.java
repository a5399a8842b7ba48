/*
 * Builds the settings list by stacking section adapters: spacers, a user header row, the
 * notification, about and update rows, and a logout row. Clicks are dispatched by item value for
 * the two custom rows and by text id for info rows. The header's @ViewInject fields are bound when
 * UserInfoAdapter is constructed, and onCreate then fills name, avatar and occupation. The
 * activity listens for HTTP_GetUserDetail and refreshes the occupation when the result belongs to
 * the local user.
 */
package com.garbenor.waiqing.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingActivity extends PullToRefreshTabButtonActivity {
	
	/**
	 * Same value that UserInfoAdapter.getItemId returns.
	 */
	private final static int USER_INFO_ITEM_ID=21334;
	
	/**
	 * String resource ids assigned in onInitAttribute; onInfoItemClicked compares clicked items
	 * against them to pick the action.
	 */
	private int mInfoItemMessageNotifyId;
	private int mInfoItemAboutId;
	private int mInfoItemCheckUpdateId;
	
	/**
	 * Bound by FinalActivity.initInjectedView from the inflated adapter rows, so they stay null
	 * until UserInfoAdapter is built.
	 */
	@ViewInject(id=R.id.userAdavar)
	ImageView mImageViewUserAvatar;
	@ViewInject(id=R.id.tvName)
	TextView mTextViewName;
	@ViewInject(id=R.id.tvOccupation)
	TextView mTextViewOccupation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pull refresh is off, and the refresh and load-more callbacks below are intentionally
		// empty.
		disableRefresh();
		
		// Shows the locally loaded vCard first; an HTTP_GetUserDetail result later overwrites the
		// occupation.
		UserDetail ud = (UserDetail) VCardProvider.getInstance().loadVCard(IMKernel.getLocalUser(), false);
		updateUI(ud);
		VCardProvider.getInstance().setAvatar(mImageViewUserAvatar,IMKernel.getLocalUser());
		VCardProvider.getInstance().setName(mTextViewName,IMKernel.getLocalUser());
		
		addAndManageEventListener(WQEventCode.HTTP_GetUserDetail);
		findViewById(R.id.prlv).setBackgroundColor(getResources().getColor(R.color.bg_setting_color));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setting;
		mInfoItemMessageNotifyId = R.string.setting_new_message_notify;
		mInfoItemAboutId = R.string.setting_about;
		mInfoItemCheckUpdateId = R.string.setting_check_update;
	}

	@Override
	public void onPullDownToRefresh() {}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {}
	
	SectionAdapter mSectionAdapter;
	/**
	 * Section order fixes row order: 14dp spacer, header, spacer, notify, spacer, about, spacer,
	 * update row, 30dp spacer, logout.
	 */
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		mSectionAdapter.addSection(new UserInfoAdapter(this));
		// 个人信息
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		InfoItemAdapter notifyAdapter = new InfoItemAdapter();
		notifyAdapter.addItem(mInfoItemMessageNotifyId);
		mSectionAdapter.addSection(notifyAdapter);
		// 消息通知界面
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		InfoItemAdapter aboutAdapter = new InfoItemAdapter();
		aboutAdapter.addItem(mInfoItemAboutId);
		mSectionAdapter.addSection(aboutAdapter);
		// 关于
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		InfoItemAdapter updateAdapter = new InfoItemAdapter();
		// Current version text is passed as the update row's extra text.
		String showString = XApplication.getApplication().getString(R.string.update_cur_version)
				+ SystemUtils.getVersionName(this);
		updateAdapter.addItem(mInfoItemCheckUpdateId, showString, true);
		mSectionAdapter.addSection(updateAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 30)));
		mSectionAdapter.addSection(new LoginOutAdapter(this));
		return mSectionAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// These strings are the getItem values of the two single-row adapters: "head" from
		// UserInfoAdapter and "LoginOut" from LoginOutAdapter.
		if("head".equals(item)){
			SystemUtils.launchActivity(this, SettingUserInfoActivity.class);
		}else if("LoginOut".equals(item)){
			// The dialog message depends on experience mode.
			showYesNoDialog(WQApplication.isExperience()?R.string.experience_exit_dialog_msg:R.string.setting_login_out_dialog_msg, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button logs out; the event runs before LoginActivity is
					// launched.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						WQApplication.logout();
						mEventManager.runEvent(EventCode.LoginActivityLaunched);
						SystemUtils.launchActivity(SettingActivity.this, LoginActivity.class);
					}
				}
			});
		}
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		if (item.equalTextId(mInfoItemCheckUpdateId)) {
			// Clears the background flag before a user-started check, which calls check(true).
			DownloadHelper.setRunningBackground(false);
			new CheckUpdate(this).check(true);
		} else if (item.equalTextId(mInfoItemAboutId)) {
			SystemUtils.launchActivity(this, SettingAboutActivity.class);
		} else if (item.equalTextId(mInfoItemMessageNotifyId)) {
			SystemUtils.launchActivity(this, SettingNewMessageNotifyActivity.class);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int nEventCode = event.getEventCode();
		if(nEventCode == WQEventCode.HTTP_GetUserDetail){
			// Skips failed events and results whose first parameter is not the local user.
			if(event.isSuccess() && IMKernel.getLocalUser().equals(event.getParamAtIndex(0))){
				updateUI(event.findReturnParam(UserDetail.class));
			}
		}
	}
	protected void updateUI(UserDetail ud){
		if(ud!=null){
			mTextViewOccupation.setText(ud.getInfo());
		}
	}
	
	/**
	 * Non-static inner class; one fixed row whose single inflated view is returned for every
	 * position, ignoring convertView.
	 */
	class LoginOutAdapter extends BaseAdapter{
		
		View mConvertView;
		
		public LoginOutAdapter(Context context){
			mConvertView=SystemUtils.inflate(context, R.layout.setting_adapter_login_out_bar);
			// In experience mode the button text switches to the experience exit label.
			if(WQApplication.isExperience()){
				((TextView)mConvertView.findViewById(R.id.btn)).setText(R.string.experience_exit);
			}
			// 将mConvertView中的视图注入到context的@ViewInject字段
			FinalActivity.initInjectedView(context, mConvertView);
		}
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return "LoginOut";
		}

		@Override
		public long getItemId(int position) {
			return 21335;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}
	
	static class UserInfoAdapter extends BaseAdapter{
		
		View mConvertView;
		
		public UserInfoAdapter(Context context){
			mConvertView=SystemUtils.inflate(context, R.layout.adapter_user_info);
			// 将mConvertView中的视图注入到context的@ViewInject字段
			FinalActivity.initInjectedView(context, mConvertView);
		}
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return "head";
		}

		@Override
		public long getItemId(int position) {
			// Matches USER_INFO_ITEM_ID.
			return 21334;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}
}
