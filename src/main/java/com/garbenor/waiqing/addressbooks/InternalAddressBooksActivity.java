/*
 * Shows the colleague address book as sectioned lists. There is a plugin section with organization
 * and notice-bulletin entries, a top group holding a single "group" entry that opens IM groups,
 * and the colleague rows in mAdbAdapter. GetRunner posts to /message/colleaguelist and returns the
 * parsed "list" array for HTTP_InternalAdb. Colleagues added through HTTP_AddInternalAdb are
 * appended in onEventRunEnd, and a DeleteItemActivityEventHandler removes rows after
 * HTTP_DeleteInternalAdb. A long press on a real colleague opens a shared delete popup whose click
 * pushes the delete event with that colleague's id.
 */
package com.garbenor.waiqing.addressbooks;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.ui.simpleimpl.AdbSectionAdapter;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.UserDetailActivity;
import com.garbenor.waiqing.im.ui.activity.IMGroupActivity;
import com.garbenor.waiqing.im.ui.activity.NoticeBulletinActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalAddressBooksActivity extends BaseAddressBooksActivity<InternalAddressBooksActivity.Adb> 
					implements AdapterView.OnItemLongClickListener{
	
	private PluginAdapter 	mPluginAdapter;
	private PopupWindow		mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_InternalAdb, new GetRunner());
		addAndManageEventListener(WQEventCode.HTTP_AddInternalAdb);
		// Deletion starts in onClick with HTTP_DeleteInternalAdb; the handler bound to mAdbAdapter
		// drops the row when that event finishes.
		registerActivityEventHandlerEx(WQEventCode.HTTP_DeleteInternalAdb, new DeleteItemActivityEventHandler(mAdbAdapter));
	}
	
	@Override
	protected void onAddSection(SectionAdapter sectionAdapter) {
		super.onAddSection(sectionAdapter);
		// The plugins are added in order, organization first and then notice bulletin, and
		// onPluginClicked tells them apart only by their icon resource id.
		mPluginAdapter = new PluginAdapter();
		mPluginAdapter.addItem(new Plugin(R.drawable.default_contacts_organization,getString(R.string.company_org)));
		mPluginAdapter.addItem(new Plugin(R.drawable.default_contacts_notice,getString(R.string.notice_bulletin)));
		sectionAdapter.addSection(mPluginAdapter);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The base adapter is built first so that mLetterSortAdapter exists before the group entry
		// is added to it under the groups title.
		ListAdapter adapter = super.onCreateAdapter();
		
		AdbAdapter groupAdapter = new GroupAdapter();
		// The id "group" marks this pseudo-entry. onItemClick sends it to IMGroupActivity and
		// onItemLongClick gives it no delete popup, so any entry with that id is treated the same
		// way.
		Adb adb = new Adb("group");
		groupAdapter.addItem(adb);
		mLetterSortAdapter.addAdapter(groupAdapter).setTopName(getString(R.string.groups));
		
		return adapter;
	}

	@Override
	public int getLoadEventCode() {
		return WQEventCode.HTTP_InternalAdb;
	}
	
	@Override
	protected SetBaseAdapter<Adb> onCreateSetAdapter() {
		return new AdbAdapter();
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.btnAdd){
			SystemUtils.launchActivity(this, AddContactFromOrgActivity.class);
		}else if(vId == R.id.btnSearch){
			// The search screen receives a new ArrayList copy of every item now in mAdbAdapter.
			InternalAddressBooksSearchActivity.launch(this, new ArrayList<Adb>(mAdbAdapter.getAllItem()));
		}else if(v.getId() == R.id.viewAdd){
			// Reads the colleague tagged by the latest long press, so the delete targets the row
			// whose popup is open.
			Adb adb = (Adb)mPopupWindow.getContentView().getTag();
			pushEvent(WQEventCode.HTTP_DeleteInternalAdb,adb.getId());
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows come from the combined section adapter, so an item may be a Plugin or an Adb; null
		// and other types are ignored.
		Object obj = parent.getItemAtPosition(position);
		if(obj != null){
			if(obj instanceof Plugin){
				Plugin p = (Plugin)obj;
				onPluginClicked(p);
			}else if(obj instanceof Adb){
				Adb adb = (Adb)obj;
				if("group".equals(adb.getId())){
					SystemUtils.launchActivity(this, IMGroupActivity.class);
				}else{
					onAdbClicked(adb);
				}
			}
		}
	}
	
	protected void onPluginClicked(Plugin p){
		// An icon that matches neither drawable leads nowhere.
		if(p.icon == R.drawable.default_contacts_organization){
			SystemUtils.launchActivity(this, OrgActivity.class);
		}else if(p.icon == R.drawable.default_contacts_notice){
			SystemUtils.launchActivity(this, NoticeBulletinActivity.class);
		}
	}
	
	protected void onAdbClicked(Adb adb){
		SystemUtils.launchIDActivity(this, UserDetailActivity.class,adb.getId());
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof Adb){
			Adb adb = (Adb)obj;
			// The group entry gets no popup, and the method then returns false, leaving the long
			// press unconsumed.
			if("group".equals(adb.getId()) == false){
				// The popup is created once and reused; its delete view reports clicks back to
				// onClick.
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
		}
		return false;
	}
	
	public static class Adb extends BaseAdb{
		
		private static final long serialVersionUID = 1L;

		/**
		 * Parses directly from the server JSON through BaseAdb. The other two constructors build
		 * local entries, and the one-argument form also uses the id as the display name.
		 */
		public Adb(JSONObject jo) throws JSONException{
			super(jo);
		}
		
		public Adb(String id,String name){
			super(id);
			mName = name;
		}
		
		public Adb(String id) {
			super(id);
			mName = id;
		}
	}
	
	public static class ViewHolder{
		@ViewInject(id=R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		
		@ViewInject(id=R.id.ivCheck)
		public ImageView mImageViewCheck;
	}
	
	public static class AdbAdapter extends BaseAdbAdapter<Adb>{
		
		@Override
		protected View getAdbView(int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_internal_adb);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				// The check mark is hidden once, when the row is inflated; recycled rows keep that
				// state because nothing here shows it again.
				holder.mImageViewCheck.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			Adb adb = (Adb)getItem(position);
			updateView(holder, adb);
			return convertView;
		}
		
		/**
		 * GroupAdapter overrides this to draw the fixed group row instead of a colleague's avatar
		 * and name.
		 */
		protected void updateView(ViewHolder holder,Adb adb){
			// avatar_user is passed as the default drawable for the avatar view.
			XApplication.setBitmap(holder.mImageViewAvatar,adb.avatar,R.drawable.avatar_user);
			holder.mTextViewName.setText(adb.getName());
		}
	}
	
	private static class GroupAdapter extends AdbAdapter{

		@Override
		protected void updateView(ViewHolder holder, Adb adb) {
			// Ignores the Adb and shows the groups label and the group avatar, so the entry's own
			// name "group" is never displayed.
			holder.mTextViewName.setText(WUtils.getString(R.string.groups));
			holder.mImageViewAvatar.setImageResource(R.drawable.default_avatar_group);
		}

		@Override
		public boolean isTop(int position) {
			return true;
		}
		
	}
	
	protected static class MyAdbSectionAdapter extends AdbSectionAdapter{

		public MyAdbSectionAdapter(Context context, String section) {
			super(context, section);
		}
		
		@Override
		public boolean isItemViewTypeSticky(int viewType) {
			return false;
		}
	}
	
	public static class Plugin{
		public int icon;
		public String name;
		
		public Plugin(int icon,String name){
			this.icon = icon;
			this.name = name;
		}
	}
	
	public static class PluginAdapter extends SetBaseAdapter<Plugin> {
		
		/**
		 * Read only when a row is inflated, so changing it later affects only rows created
		 * afterwards; when it is false the arrow keeps its layout default.
		 */
		public boolean mShowArrow;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_plugin);
				if(mShowArrow){
					convertView.findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
				}
			}
			Plugin p = (Plugin)getItem(position);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.ivIcon);
			TextView tv = (TextView)convertView.findViewById(R.id.tvName);
			// An icon of 0 means no image, so the icon view is hidden; a non-zero icon makes the
			// view visible again, which recycled rows need.
			if(p.icon == 0){
				iv.setVisibility(View.GONE);
			}else{
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(p.icon);
			}
			tv.setText(p.name);
			return convertView;
		}
	}
	
	static class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Passing null sends the post with no extra parameters.
			JSONObject jo = doPost(event, "/message/colleaguelist", null);
			// Each element of the "list" array is turned into an Adb of this class.
			List<Adb> adbs = JsonParseUtils.parseArrays(jo, "list", Adb.class);
			PinyinUtils.getFirstSpell(WUtils.getString(R.string.app_name));
			// The parsed list travels back as the event's return parameter.
			event.addReturnParam(adbs);
			event.setSuccess(true);
		}
		
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == WQEventCode.HTTP_AddInternalAdb){
			if(event.isSuccess()){
				@SuppressWarnings("unchecked")
				List<Adb> adbs = event.findReturnParam(List.class);
				mAdbAdapter.addAll(adbs);
			}
		}
	}
}
