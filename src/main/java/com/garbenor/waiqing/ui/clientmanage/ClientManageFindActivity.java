/*
 * Builds the client filter screen on top of FindActivity. onInitFindItems adds an "all / select"
 * group for each enabled client type, a group for add time and, outside the "my" look type, a
 * group for the follow-up person. It binds each select item to a provider that opens a second
 * screen for the actual choice. onPreCreateAdapter adds a search row and an 8dp gap as sections,
 * and tapping the injected etSearch view opens SearchCompanyActivity.
 * ClientManageFunctionConfiguration turns the same group ids into HTTP parameters.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.TypeInfo;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientManageFindActivity extends FindActivity
	implements View.OnClickListener{
	/**
	 * Opens the follow-up person picker from the base provider's intent with departselect set to
	 * true.
	 */
	protected static class ClientFindLaunchPeopleActivitySecondOptionProvider extends
	LaunchPeopleActivitySecondOptionProvider{

		@Override
		protected Intent onCreateIntent(
				FindActivity activity, InfoItemAdapter.InfoItem item) {
			Intent intent = super.onCreateIntent(activity, item);
			intent.putExtra("departselect", true);
			return intent;
		}
		
		
	}
	
	
	/**
	 * Filled by afinal's initInjectedView in onCreate and null before that call, so it has to be
	 * injected before the listener is attached.
	 */
	@ViewInject(id=R.id.etSearch)
	TextView mEdtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FinalActivity.initInjectedView(this);
		mEdtSearch.setOnClickListener(this);
	}

	
	@Override
	protected void onInitFindItems(List<FindItemGroup> findItemGroups) {
		super.onInitFindItems(findItemGroups);
		
		//类型，未启用的自定义字段跳过
		List<CustomFields> customFields = CustomFieldsManager.getInstance().getCacheCustomFields(WUtils.getFunId(this));
		for(TypeInfo typeInfo : ClientManageTypeInfos.getTypeInfos()){
			CustomFields field = CustomFieldsManager.findCustomFieldsByAlias(customFields, typeInfo.getId());
			
			if(field != null && !field.is_use){
				continue;
			}
	    	FindItemGroup group = new FindItemGroup(typeInfo.getGroupId());
	    	group.findItems.add(new FindItem(typeInfo.getAllId(), getString(R.string.all)));
	    	group.findItems.add(new FindItem(typeInfo.getId(), getString(R.string.select),true));
	    	findItemGroups.add(group);
	    	
	    	// The provider is registered under the same typeInfo.getId() used as the select item's
	    	// id, so tapping that item opens ClientManageMultiLevelActivity.
	    	registerSecondOptionProvider(typeInfo.getId(), new LaunchTypeInfoActivitySecondOptionProvider(ClientManageMultiLevelActivity.class));
		}
    	//添加时间
    	FindItemGroup group = new FindItemGroup(getString(R.string.clientmanage_according_addtime));
    	group.findItems.add(new FindItem("timeall", getString(R.string.all)));
    	// The item's id is the localized select text, while the date provider below is registered
    	// with the resource id R.string.select for this same item.
    	group.findItems.add(new FindItem(getString(R.string.select), getString(R.string.select), true));
    	findItemGroups.add(group);
    	//维护人
    	if(!isMyLookType()){
    		group = new FindItemGroup(getString(R.string.clientmanage_according_followup_man));
        	group.findItems.add(new FindItem("peopleall", getString(R.string.all)));
        	group.findItems.add(new FindItem(getString(R.string.clientmanage_client_followup_man), getString(R.string.select), true));
        	findItemGroups.add(group);
    	}

		registerSecondOptionProvider(R.string.select, buildDateFindActivitySecondOptionProvider());
		registerSecondOptionProvider(R.string.clientmanage_client_followup_man,
				new ClientFindLaunchPeopleActivitySecondOptionProvider());
	}
	
	@Override
	protected void onPreCreateAdapter() {
		super.onPreCreateAdapter();
		// The order of the addSection calls sets the row order: the search row first, then the 8dp
		// gap.
		mSectionAdapter.addSection(new SearchAdapter(this));
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 8)));
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.etSearch:
			SystemUtils.launchActivity(this, SearchCompanyActivity.class);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Inflates its row once in the constructor and returns that same view from every getView call,
	 * ignoring convertView.
	 */
	private static class SearchAdapter extends HideableAdapter{

		View mConvertView;
		public SearchAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.clientmanage_adapter_search);
			FinalActivity.initInjectedView(context, mConvertView);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}
	
	

	public static class LaunchTypeInfoActivitySecondOptionProvider extends LaunchActivitySecondOptionProvider{
		public LaunchTypeInfoActivitySecondOptionProvider(Class<?> clazz) {
			super(clazz);
		}

		@Override
		protected Intent onCreateIntent(FindActivity activity, InfoItemAdapter.InfoItem item) {
			Intent i = super.onCreateIntent(activity, item);
			// The type info is looked up by the tapped item's id and passed as "type_info", which
			// ClientManageMultiLevelActivity needs in onCreate; when no type matches, the extra is
			// not added.
			TypeInfo ti = ClientManageTypeInfos.getTypeInfo(item.getId());
			if (ti != null) {
				i.putExtra("type_info", ti);
			}

			// The "id" extra is the localized select text followed directly by the item id, with
			// no separator.
			i.putExtra("id", activity.getString(R.string.select) + item.getId());

			return i;
		}
	}
	
	
}
