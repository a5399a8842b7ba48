/*
 * Lists the contacts of one client, whose id comes from the "id" intent extra. A pull-to-refresh
 * plugin loads the list through a GET runner registered on an event code, with the client id as
 * the parameter, and hooks up deletion. Results of add, set-major, cancel-major and modify events
 * are patched into the adapter in place instead of reloading. The tab button opens the add-contact
 * screen; a row opens the contact detail, and a row's phone icon opens a dial dialog.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientManageContactsActivity extends PullToRefreshTabButtonActivity implements View.OnClickListener{
	
	private ContactsAdapter mContactsAdapter;
	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before the plugin below captures mId as its load parameter.
		mId = getIntent().getStringExtra("id");
		setNoResultTextId(R.string.clientmanage_contacts_no_result);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageContactList, 
				new SimpleGetListRunner("/clientele/contactlist", Contacts.class));
		// Each of these event codes is handled in onEventRunEnd.
		addAndManageEventListener(WQEventCode.HTTP_AddClientAdb);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageSetMajor);
		addAndManageEventListener(WQEventCode.HTTP_ClientManageCancelMajor);
		addAndManageEventListener(WQEventCode.HTTP_ModifyClientAdb);
		mTabButtonAdapter.addItem(R.string.clientmanage_client_add_contacts, 
				R.drawable.tab_btn_contacts);
		// The plugin is given mContactsAdapter, which is only assigned in onCreateAdapter, so that
		// callback has to have run by this point.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin,mContactsAdapter)
			.setLoadEventCode(WQEventCode.HTTP_ClientManageContactList)
			.setLoadEventParamProvider(new SimplePullToRefreshPlugin.IdLoadEventParamProvider(mId))
			.bindTriggerDeleteEventCode(WQEventCode.HTTP_ClientManageContactDel));
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		return mContactsAdapter = new ContactsAdapter(this);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// A newly added contact is put at the top and is never major at first.
		if(event.getEventCode() == WQEventCode.HTTP_AddClientAdb){
			if(event.isSuccess()){
				ClientAddressBooksActivity.Adb adb = event.findReturnParam(ClientAddressBooksActivity.Adb.class);
				Contacts contacts = new Contacts(adb.getId());
				contacts.name = adb.getName();
				contacts.position = adb.position;
				contacts.cellphone = adb.cellphone;
				contacts.is_major = false;
				mContactsAdapter.addItem(0, contacts);
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageSetMajor){
			if(event.isSuccess()){
				// Parameter 0 is the contact id; every other contact is cleared, so at most one is
				// major. For example, with a major and b not, setting b leaves a false and b true.
				String id = (String) event.getParamAtIndex(0);
				List<Contacts> list = mContactsAdapter.getAllItem();
				for(Contacts co : list){
					if(co.getId().equals(id)){
						co.is_major = true;
					}else{
						co.is_major = false;
					}
				}
				mContactsAdapter.notifyDataSetChanged();
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientManageCancelMajor){
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				// A contact that is not in this list is skipped.
				Contacts co = (Contacts) mContactsAdapter.getItemById(id);
				if(co != null){
					co.is_major = false;
					mContactsAdapter.notifyDataSetChanged();
				}
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_ModifyClientAdb){
			if(event.isSuccess()){
				ClientManageContactsDetailActivity.ContactsDetail adb = event.findReturnParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				// A contact whose cli_id no longer matches this client's id is dropped from the
				// list; otherwise its shown fields are updated if it is listed.
				if(!(mId.equals(adb.cli_id))){
					mContactsAdapter.removeItemById(adb.getId());
				}else{
					Contacts contacts = (Contacts) mContactsAdapter.getItemById(adb.getId());
					if(contacts != null){
						contacts.name = adb.name;
						contacts.position = adb.position;
						contacts.cellphone = adb.cellphone;
						mContactsAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		// The tab is matched by comparing its id with the label text it was added with.
		if(bi.getId().equals(getString(R.string.clientmanage_client_add_contacts))){
			// Passes both the client id and the "name" extra to the add screen.
			SystemUtils.launchIDAndNameActivity(this, AddClientAddressBooksActivity.class, mId, getIntent().getStringExtra("name"));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof Contacts){
			SystemUtils.launchIDActivity(this, ClientManageContactsDetailActivity.class, ((Contacts)(obj)).getId());
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivPhone){
			// The tag is the row's contact, set in getView.
			Contacts contacts = (Contacts) v.getTag();
			if(contacts != null){
				WUtils.showClickMobileDialog(this, contacts.cellphone);
			}
		}
	}

	/**
	 * is_major drives the major icon in each row.
	 */
	static class Contacts extends IDObject{
		private static final long serialVersionUID = 1L;
		String name;
		String position;
		String cellphone;
		boolean is_major;
		
		public Contacts(String id) {
			super(id);
		}
	}
	
	private static class ViewHolder{
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id=R.id.tvPosition)
		TextView mTextViewPosition;
		@ViewInject(id=R.id.tvCellphone)
		TextView mTextViewCellphone;
		@ViewInject(id=R.id.ivPhone)
		ImageView mImageViewPhone;
		@ViewInject(id=R.id.ivMajor)
		ImageView mImageViewMajor;
	}
	
	private class ContactsAdapter extends SetBaseAdapter<Contacts>{
		private Context context;

		public ContactsAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.clientmanage_adapter_contacts);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			Contacts contacts = (Contacts) getItem(position);
			vh.mTextViewName.setText(contacts.name);
			vh.mTextViewPosition.setText(contacts.position);
			if(contacts.is_major){
				vh.mImageViewMajor.setVisibility(View.VISIBLE);
			}else{
				vh.mImageViewMajor.setVisibility(View.GONE);
			}
			vh.mTextViewCellphone.setText(contacts.cellphone);
			// Listener and tag are set on every bind because recycled rows show different
			// contacts.
			vh.mImageViewPhone.setOnClickListener(ClientManageContactsActivity.this);
			vh.mImageViewPhone.setTag(contacts);
			// The phone icon is hidden when there is no number to dial.
			if(TextUtils.isEmpty(contacts.cellphone)){
				vh.mImageViewPhone.setVisibility(View.GONE);
			}else{
				vh.mImageViewPhone.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}
