package com.garbenor.waiqing.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.PicUrlObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.infoitem.childviewclickhandler.MailInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.childviewclickhandler.PhoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.updater.MailInfoItemUpdater;
import com.garbenor.waiqing.infoitem.updater.PhoneInfoItemUpdater;
import com.garbenor.waiqing.model.Sex;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

/**
 * A person's card (extra "id" = user id): avatar, name, gender, department, duty and phone
 * numbers and mail, loaded from /index/info (WQEventCode.HTTP_GetUserDetail) and shown from the vCard
 * cache until then. Tapping the mobile number offers to call, text or copy it, the phone icons
 * dial, and the bottom button opens a chat with the person.
 */
public class UserDetailActivity extends PullToRefreshTabButtonActivity implements View.OnClickListener{
	
	protected String mId;
	protected UserDetail mUserDetail;
	
	protected SectionAdapter mSectionAdapter;
	protected HeadAdapter mHeadAdapter;
	protected BtnAdapter mBtnAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, which builds the adapter and starts the first refresh.
		mId = getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		
		PicUrlObject cache = VCardProvider.getInstance().getCache(mId);
		if(cache instanceof UserDetail){
			updateUI((UserDetail)cache);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.user_detail;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		mHeadAdapter = new HeadAdapter(this);
		mSectionAdapter.addSection(mHeadAdapter);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.addItem(R.string.user_info_sex, "", false);
		adapter.addItem(R.string.user_info_dept, "", false);
		adapter.addItem(R.string.user_info_duties, "", false);
		adapter.addItem(R.string.mobile, "", true)
			.infoItemUpdater(new PhoneInfoItemUpdater())
			.childViewClickHandler(new PhoneInfoItemChildViewClickHandler());
		adapter.addItem(R.string.user_info_tel, "", true)
			.infoItemUpdater(new PhoneInfoItemUpdater())
			.childViewClickHandler(new PhoneInfoItemChildViewClickHandler());
		adapter.addItem(R.string.email, "", true)
			.infoItemUpdater(new MailInfoItemUpdater())
			.childViewClickHandler(new MailInfoItemChildViewClickHandler());
		mSectionAdapter.addSection(adapter);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		mBtnAdapter = new BtnAdapter(this, this);
		// No chat with oneself.
		mBtnAdapter.setIsShow(!TextUtils.equals(mId, IMKernel.getLocalUser()));
		mSectionAdapter.addSection(mBtnAdapter);
		
		return mSectionAdapter;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_GetUserDetail, mId);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			updateUI(event.findReturnParam(UserDetail.class));
		}
	}
	
	protected void updateUI(UserDetail ud){
		if(ud == null){
			return;
		}
		mUserDetail = ud;
		mHeadAdapter.setUserDetail(ud);
		
		String[] sexes = getResources().getStringArray(com.garbenor.library.R.array.sexes);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.user_info_sex, 
				Sex.FEMALE.name().equals(ud.gender) ? sexes[1] : sexes[0]);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.user_info_dept, ud.dept_name);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.user_info_duties, ud.duty_name);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.mobile, ud.phone);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.user_info_tel, ud.telephone);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.email, ud.email);
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View v) {
		super.onInfoItemClicked(item, v);
		if(mUserDetail == null){
			return;
		}
		if(item.equalTextId(R.string.mobile)){
			WUtils.showClickMobileDialog(this, mUserDetail.phone);
		}else if(item.equalTextId(R.string.user_info_tel)){
			WUtils.showClickMobileDialog(this, mUserDetail.telephone);
		}else if(item.equalTextId(R.string.email) && !TextUtils.isEmpty(mUserDetail.email)){
			// a new mail to the person
			try{
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mUserDetail.email)));
			}catch(android.content.ActivityNotFoundException e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv){
			String name = mUserDetail == null ? VCardProvider.getInstance().getCacheName(mId) : mUserDetail.getName();
			ActivityType.launchChatActivity(this, 1, mId, name == null ? "" : name);
		}
	}
	
	/**
	 * The head row: avatar, name and department with duty.
	 */
	protected static class HeadAdapter extends HideableAdapter{
		
		private View mConvertView;
		private ImageView mImageViewAvatar;
		private TextView mTextViewName;
		private TextView mTextViewInfo;
		
		public HeadAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.adapter_user_detail_head);
			mImageViewAvatar = (ImageView)mConvertView.findViewById(R.id.ivAvatar);
			mTextViewName = (TextView)mConvertView.findViewById(R.id.tvName);
			mTextViewInfo = (TextView)mConvertView.findViewById(R.id.tvInfo);
		}
		
		public void setUserDetail(UserDetail ud){
			XApplication.setBitmap(mImageViewAvatar, ud.avatar, R.drawable.avatar_user);
			mTextViewName.setText(ud.getName());
			mTextViewInfo.setText(ud.getInfo());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
	
	/**
	 * The "send message" button row.
	 */
	protected static class BtnAdapter extends HideableAdapter{
		
		private View mConvertView;
		
		public BtnAdapter(Context context,View.OnClickListener listener){
			mConvertView = SystemUtils.inflate(context, R.layout.adapter_user_detail_btn);
			TextView tv = (TextView)mConvertView.findViewById(R.id.tv);
			tv.setText(R.string.user_detail_send_msg);
			tv.setOnClickListener(listener);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
