/*
 * Lets the user pick several address-book entries, groups and org contacts, then forwards one
 * stored message to each pick. A tap in the main list toggles a pick. Each add or remove call
 * updates both the horizontal choose bar and the source adapter's selection, then recounts the OK
 * button. A tap on an entry in the choose bar only removes it. On OK, the message is read from the
 * database using the "id", "fromtype" and "message_id" intent extras and is forwarded once per
 * pick, with type 1, 2 or 3 by source; the activity then finishes with RESULT_OK.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.anim.HorizontalAnimationAdapter;
import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.db.MessageBaseRunner;
import com.garbenor.im.db.MessageCreator;
import com.garbenor.im.ui.LocalAvatar;
import com.garbenor.im.ui.simpleimpl.AdbSectionAdapter;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.addressbooks.InternalAddressBooksActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.Collection;

public class ForwardFromAdbActivity extends InternalAddressBooksActivity implements AdapterView.OnItemClickListener{

	private ChooseItemAdapter mChooseItemAdapter;
	private TextView mBtnOK;
	
	private ChooseGroupAdapter mGroupAdapter;
	private ChooseOrgGroupAdapter mOrgGroupAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBtnAdapter.setIsShow(false);
		WUtils.hideView(this, R.id.btnBack);
        WUtils.hideView(this, R.id.viewSearchBar);
        
		// The choose bar is built after the base activity setup and the hiding of the back button
		// and search bar.
		onInitChooseBar();
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.adb_activity_internal_choose;
		baseAttribute.mTitleTextStringId = R.string.forwardmessage;
		baseAttribute.mAddBackButton = true;
	}

	protected void onInitChooseBar(){
		//choose bar
		final HListView lv = (HListView) findViewById(R.id.lvChoose);
        lv.setDivider(null);
        lv.setSelector(new ColorDrawable(0));
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(this);
		mChooseItemAdapter = new ChooseItemAdapter();
		// The choose bar shows the animation wrapper rather than the item adapter itself, and the
		// item adapter keeps a reference to that wrapper.
		final AnimatableAdapter anim = new HorizontalAnimationAdapter(mChooseItemAdapter);
		mChooseItemAdapter.setAnimatableAdapter(anim);
		anim.setAbsListView(getListView());
		lv.setAdapter(anim);
		
		mBtnOK = (TextView) findViewById(R.id.btnOK);
		// OK clicks go to this activity's onClick.
		mBtnOK.setOnClickListener(this);
		
	}
	
	@Override
	protected void onAddSection(SectionAdapter sectionAdapter) {
		Collection<IMGroup> group = IMKernel.getInstance().getAllGroup();
		Collection<IMContact> orgGroup = IMKernel.getInstance().getAllContact();
		// Both sections are created only when at least one group or org contact exists, so
		// mGroupAdapter and mOrgGroupAdapter may stay null. IMGroup and IMContact rows can only
		// appear in the list when these adapters exist, and updateOKBtn and onClick check them for
		// null.
		if(group.size()>0||orgGroup.size()>0){
			sectionAdapter.addSection(new AdbSectionAdapter(this, getString(R.string.groups), false));

			// The org-contact section is added before the group section, both under the single
			// "groups" header.
			mOrgGroupAdapter = new ChooseOrgGroupAdapter();
			mOrgGroupAdapter.addAll(orgGroup);
			sectionAdapter.addSection(mOrgGroupAdapter);
			mOrgGroupAdapter.setMultiSelectMode();
			
			ChooseGroupAdapter adapter = new ChooseGroupAdapter();
			adapter.addAll(group);
			sectionAdapter.addSection(adapter);
			mGroupAdapter = adapter;
			mGroupAdapter.setMultiSelectMode();
		}
	}
	
	@Override
	protected SetBaseAdapter<Adb> onCreateSetAdapter() {
		ChooseAdbAdapter adapter = new ChooseAdbAdapter();
		// Multi-select mode lets one adapter hold many picked entries, which isSelected and
		// getAllSelectItem read back.
		adapter.setMultiSelectMode();
		return adapter;
	}
	
	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
			long id) {
		// Main-list click: the base class handles the click first, then a group or contact row
		// flips between picked and unpicked according to its current selection state.
		super.onItemClick(parent, view, position, id);
		
		Object o = parent.getItemAtPosition(position);
		if(o!=null){
			if(o instanceof IMGroup){
				IMGroup group = (IMGroup)o;
				if(mGroupAdapter.isSelected(group)){
					removeChooseItem(group);
				}else{
					addChooseItem(group);
				}
			}else if(o instanceof IMContact){
				IMContact group = (IMContact)o;
				if(mOrgGroupAdapter.isSelected(group)){
					removeChooseItem(group);
				}else{
					addChooseItem(group);
				}
			}
		}
	}


	@Override
	protected void onAdbClicked(Adb adb) {
		// Same toggle for address-book rows: picked entries are removed, others are added.
		if(mAdbAdapter.isSelected(adb)){
			removeChooseItem(adb);
		}else{
			addChooseItem(adb);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Choose-bar click only ever removes. The trailing placeholder slot returns null from
		// getItem, so a tap on it does nothing.
		final Object object = parent.getItemAtPosition(position);
		if (object != null) {
			if (object instanceof Adb) {
				Adb adb = (Adb) object;
				removeChooseItem(adb);
			}else if(object instanceof IMGroup){
				removeChooseItem((IMGroup)object);
			}else if(object instanceof IMContact){
				removeChooseItem((IMContact)object);
			}
		}
	}

	/**
	 * Each add keeps the choose bar and its source adapter's selection in step, and the matching
	 * remove undoes both, so the bar always mirrors the picks.
	 */
	protected void addChooseItem(Adb adb){
		mChooseItemAdapter.addItem(adb);
		mAdbAdapter.addSelectItem(adb);
		updateOKBtn();
	}
	
	protected void addChooseItem(IMGroup imGroup){
		mChooseItemAdapter.addItem(imGroup);
		mGroupAdapter.addSelectItem(imGroup);
		updateOKBtn();
	}
	protected void addChooseItem(IMContact imGroup){
		mChooseItemAdapter.addItem(imGroup);
		mOrgGroupAdapter.addSelectItem(imGroup);
		updateOKBtn();
	}
	
	protected void removeChooseItem(Adb adb){
		mChooseItemAdapter.removeItem(adb);
		mAdbAdapter.removeSelectItem(adb);
		updateOKBtn();
	}
	
	protected void removeChooseItem(IMGroup group){
		mChooseItemAdapter.removeItem(group);
		mGroupAdapter.removeSelectItem(group);
		updateOKBtn();
	}
	
	protected void removeChooseItem(IMContact imGroup){
		mChooseItemAdapter.removeItem(imGroup);
		mOrgGroupAdapter.removeSelectItem(imGroup);
		updateOKBtn();
	}
	
	protected void updateOKBtn(){
		// The count sums picks from all three sources.
		int count = mAdbAdapter.getAllSelectItem().size();
		// group sections only exist when there are groups or org contacts
		if(mGroupAdapter != null){
			count += mGroupAdapter.getAllSelectItem().size();
		}
		if(mOrgGroupAdapter != null){
			count += mOrgGroupAdapter.getAllSelectItem().size();
		}
		// Example: 2 address-book entries and 1 group picked gives count 3, an enabled button and
		// the text "OK(3)". With nothing picked, the button is disabled and shows "(0)".
		if(count<=0){
			mBtnOK.setEnabled(false);
		}else{
			mBtnOK.setEnabled(true);
		}
		mBtnOK.setText(getString(R.string.ok) + "(" + count + ")");
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnOK:
			String id = getIntent().getStringExtra("id");
			// fromType falls back to 1 when the extra is absent. The table name is derived from
			// the conversation id.
			int fromType=getIntent().getIntExtra("fromtype", 1);
			String message_id=getIntent().getStringExtra("message_id");
			String tableName= MessageBaseRunner.getTableName(id);
			// Single quotes in the message id are doubled so that the id stays inside the SQL
			// string literal. A missing extra becomes the text "null" through String.valueOf.
			XMessage xm= XDB.getInstance().readItem(tableName, "messageid='"+String.valueOf(message_id).replace("'", "''")+"'", new MessageCreator(id, fromType));
			// When no message row is found, nothing is forwarded and the activity stays open.
			if(xm!=null){
				for(Adb adb:mAdbAdapter.getAllSelectItem()){
					// The second argument tells the target type: 1 for an address-book entry, 2
					// for a group (the value GroupChatInfoActivity reports as its from-type), and
					// 3 for an org contact.
					IMKernel.forwardMessage(xm, 1, adb.getId(), adb.getName());
				}
				if(mGroupAdapter != null){
					for(IMGroup adb:mGroupAdapter.getAllSelectItem()){
						IMKernel.forwardMessage(xm, 2, adb.getId(), adb.getName());
					}
				}
				if(mOrgGroupAdapter != null){
					for(IMContact adb:mOrgGroupAdapter.getAllSelectItem()){
						IMKernel.forwardMessage(xm, 3, adb.getId(), adb.getName());
					}
				}
				mToastManager.show(R.string.toast_forward_success);
				setResult(RESULT_OK);
				finish();
			}break;
		}
	}
	
	private static class ChooseAdbAdapter extends AdbAdapter{
		
		@Override
		protected void updateView(ViewHolder holder, Adb item) {
			super.updateView(holder, item);
			
			// The check icon is always shown, and its image switches between the selected and
			// unselected drawable.
			holder.mImageViewCheck.setVisibility(View.VISIBLE);
			if(isSelected(item)){
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check);
			}
		}
	}
	
	private static class ChooseGroupAdapter extends IMGroupActivity.GroupAdapter{
		
		@Override
		protected void onUpdateView(View view, IMGroup item) {
			super.onUpdateView(view, item);
			
			ImageView iv = (ImageView)view.findViewById(R.id.ivCheck);
			iv.setVisibility(View.VISIBLE);
			if(isSelected(item)){
				iv.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				iv.setImageResource(R.drawable.gen_icon_check);
			}
		}
	}
	private static class ChooseOrgGroupAdapter extends IMGroupActivity.OrgGroupAdapter{
		
		@Override
		protected void onUpdateView(View view, IMContact item) {
			super.onUpdateView(view, item);
			
			ImageView iv = (ImageView)view.findViewById(R.id.ivCheck);
			iv.setVisibility(View.VISIBLE);
			if(isSelected(item)){
				iv.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				iv.setImageResource(R.drawable.gen_icon_check);
			}
		}
	}
	
	/**
	 * Holds the picked items for the choose bar and adds one extra trailing slot for a dashed
	 * "add" placeholder. Example: with 2 picks, getCount returns 3, and position 2 gives null from
	 * getItem and is drawn with the placeholder image.
	 */
	private static class ChooseItemAdapter extends SetBaseAdapter<NameObject>{

		@Override
		public Object getItem(int position) {
			if(position==super.getCount()){
				return null;
			}
			return super.getItem(position);
		}

		@Override
		public int getCount() {
			return super.getCount()+1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_item);
			}
			ImageView iv = (ImageView)convertView.findViewById(R.id.ivAvatar);
			if(position == super.getCount()){
				iv.setImageResource(R.drawable.mychat_add_dashed);
				VCardProvider.getInstance().setAvatar(iv, null);
			}else{
				final NameObject no = (NameObject)getItem(position);
				if(no instanceof BaseUser){
					final BaseUser user = (BaseUser)no;
					// A user without an avatar URL gets an avatar by id from VCardProvider. A user
					// with a URL gets null from the provider, and the bitmap is loaded from the
					// URL with avatar_user passed as the drawable.
					if(TextUtils.isEmpty(user.avatar)){
						VCardProvider.getInstance().setAvatar(iv, user.getId());
					}else{
						VCardProvider.getInstance().setAvatar(iv, null);
						XApplication.setBitmap(iv, user.avatar, R.drawable.avatar_user);
					}
				}else{
					// Non-user items that are IMGroup get the group icon, and every other item
					// gets the org-group icon.
					if(no instanceof IMGroup){
						VCardProvider.getInstance().setAvatar(iv, null);
						iv.setImageResource(LocalAvatar.getAvatarResId(VCardProvider.AVATARTYPE_GROUP));
					}else{
						VCardProvider.getInstance().setAvatar(iv, null);
						iv.setImageResource(LocalAvatar.getAvatarResId(VCardProvider.AVATARTYPE_ORGGROUP));
					}
				}
			}
			return convertView;
		}
		
	}
}
