/*
 * Shows the client contact list: a SimpleGetListRunner registered for HTTP_GetClientAdb fetches
 * it, AdbAdapter draws the rows, a tap opens the contact's detail screen, and a long press offers
 * a one-item delete popup. Deleting pushes HTTP_DeleteClientAdb with the contact id. A
 * DeleteItemActivityEventHandler bound to mAdbAdapter removes the row when that event or
 * HTTP_ClientManageContactDel completes. Contacts added or modified elsewhere reach onEventRunEnd
 * through the managed HTTP_AddClientAdb and HTTP_ModifyClientAdb listeners and are merged into the
 * same adapter.
 */
package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.clientmanage.AddClientAddressBooksActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageContactsDetailActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAddressBooksActivity extends BaseAddressBooksActivity<ClientAddressBooksActivity.Adb> 
		implements AdapterView.OnItemLongClickListener{
	
	private PopupWindow mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.client_adb_no_result);
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		// The pull-to-refresh plugin judges emptiness by mAdbAdapter, the same adapter that the
		// delete handlers and onEventRunEnd change.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new PullToRefreshPlugin.SimpleAdapterEmptyChecker(mAdbAdapter));
		
		// Both endpoints are relative paths given to the runner classes; the delete runner gets
		// the contact id as the event parameter pushed from onClick.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetClientAdb, createGetListRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_DeleteClientAdb, new SimpleDeleteRunner("/message/contactdel"));
		// Listening for add and modify events lets onEventRunEnd insert or replace single rows
		// without reloading the whole list.
		addAndManageEventListener(WQEventCode.HTTP_AddClientAdb);
		addAndManageEventListener(WQEventCode.HTTP_ModifyClientAdb);
		registerActivityEventHandlerEx(WQEventCode.HTTP_DeleteClientAdb, new DeleteItemActivityEventHandler(mAdbAdapter));
		registerActivityEventHandlerEx(WQEventCode.HTTP_ClientManageContactDel, new DeleteItemActivityEventHandler(mAdbAdapter));
	}
	
	/**
	 * Static and package-level so ClientAddressBooksSearchActivity can register an identical list
	 * runner in its own event manager.
	 */
	static XHttpRunner createGetListRunner(){
		return new SimpleGetListRunner("/message/contactlist", Adb.class);
	}

	@Override
	public int getLoadEventCode() {
		return WQEventCode.HTTP_GetClientAdb;
	}
	
	@Override
	protected SetBaseAdapter<Adb> onCreateSetAdapter() {
		return new AdbAdapter();
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.btnAdd){
			SystemUtils.launchIDActivity(this, AddClientAddressBooksActivity.class, "");
		}else if(vId == R.id.btnSearch){
			ClientAddressBooksSearchActivity.launch(this);
		}else if(v.getId() == R.id.viewAdd){
			// The tag is the contact stored by the most recent long press, so the delete acts on
			// the row whose popup is showing.
			Adb adb = (Adb)mPopupWindow.getContentView().getTag();
			pushEvent(WQEventCode.HTTP_DeleteClientAdb,adb.getId());
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Adb){
			SystemUtils.launchIDActivity(this,
					ClientManageContactsDetailActivity.class, ((Adb)item).getId());
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof Adb){
			Adb adb = (Adb)obj;
			// The popup is built on the first long press and reused after that; its delete view
			// sends clicks back to onClick, into the viewAdd branch.
			if(mPopupWindow == null){
				mPopupWindow = WUtils.createPopupWindow(this, 
						R.layout.allfunction_popup,
						SystemUtils.dipToPixel(this, 100), 
						SystemUtils.dipToPixel(this, 52));
				((TextView)mPopupWindow.getContentView().findViewById(R.id.tvAdd)).setText(R.string.delete);
				mPopupWindow.getContentView().findViewById(R.id.viewAdd).setOnClickListener(this);
			}
			mPopupWindow.getContentView().setTag(adb);
			SystemUtils.showPopupWindowByListItem(mPopupWindow, getListView(), view);
			return true;
		}
		// Returns false when no popup is shown, so the long press is not reported as
		// consumed.
		return false;
	}
	
	public static class Adb extends BaseAdb{
		
		private static final long serialVersionUID = 1L;

		public String company;
		public String position;
		public String cellphone;

		public Adb(JSONObject jo) throws JSONException {
			// JSONObject.put returns the same object, so the server's "id" is copied into a "uid"
			// key before the base constructor reads it; a missing "id" throws JSONException. The
			// same object is then passed with this instance to JsonParseUtils.parse to fill the
			// fields.
			super(jo.put("uid", jo.getString("id")));
			JsonParseUtils.parse(jo, this);
		}
	}
	
	private static class ViewHolder{
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		
		@ViewInject(id=R.id.tvInfo)
		TextView mTextViewInfo;
	}
	
	static class AdbAdapter extends BaseAdbAdapter<Adb>{

		@Override
		protected View getAdbView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_client);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Adb adb = mListObject.get(position);
			holder.mTextViewName.setText(adb.getName());
			// With position "Sales" and company "North" the info line reads "Sales-North"; a null
			// or empty position shows the company alone.
			if(TextUtils.isEmpty(adb.position)){
				holder.mTextViewInfo.setText(adb.company);
			}else{
				holder.mTextViewInfo.setText(adb.position + "-" + adb.company);
			}
			
			return convertView;
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == WQEventCode.HTTP_AddClientAdb){
			if(event.isSuccess()){
				Adb adb = event.findReturnParam(Adb.class);
				if (adb != null) {
					// A row is added only when the event succeeded and carried an Adb return
					// value.
					mAdbAdapter.addItem(adb);
				}
			}
		}else if(eventCode == WQEventCode.HTTP_ModifyClientAdb){
			if(event.isSuccess()){
				Adb adb = event.findReturnParam(Adb.class);
				mAdbAdapter.updateItem(adb);
			}
		}
	}
}
