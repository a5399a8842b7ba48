/*
 * Builds a filter screen where each group of choices becomes a title, a spacer and an
 * InfoItemAdapter section inside one SectionAdapter. Each group has one FindResult holding its
 * current choice. mFindItemGroups and mFindResults are parallel lists, so the n-th
 * InfoItemAdapter, the n-th group and the n-th result belong together; mMapGroupIdToFindResults
 * also holds the results by group name. Tapping a plain item selects it and rewrites its result.
 * Tapping an arrow item hands off to a registered SecondOptionProvider, which starts another
 * screen for a result, and onActivityResult matches the request code back to the item. The
 * look-range group decides whether the people group is visible.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.activity.choose.ChooseFromOrgActivity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateFindActivity;
import com.garbenor.waiqing.activity.choose.SingleChooseFromOrgActivity;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.activity.choose.SubordinateSingleSelectActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.LookType;
import com.garbenor.waiqing.ui.StatusSet;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses add groups by overriding onInitFindItems, which runs inside onCreateAdapter, and
 * register providers for arrow items whose ids match FindItem ids.
 */
public class FindActivity extends PullToRefreshActivity{
	
	public static final String Find_Id_Time_All = "timeall";
	/**
	 * showChoosePeopleFind, resetFindGroup and handleFindResult recognise the people group by this
	 * id being the id of its first item.
	 */
	public static final String Find_Id_People_All = "peopleall";
	public static final String Find_Id_Client_All = "clientall";
	
	/**
	 * One selectable choice; with the one-argument constructor the id is also the displayed name,
	 * and hasSecondOptions shows an arrow that routes taps to a provider instead of selecting the
	 * item.
	 */
	public static class FindItem extends IDObject{
		private static final long serialVersionUID = 1L;
		
        String name;
        boolean hasSecondOptions;
        
        public FindItem(String id) {
			super(id);
			name = id;
		}
		public FindItem(String id,String name) {
			super(id);
			this.name = name;
		}
        public FindItem(String id,String name,boolean hasSecondOptions) {
			super(id);
			this.name = name;
			this.hasSecondOptions = hasSecondOptions;
		}
	}
	
	/**
	 * A titled list of choices; the name is the key for the results map, for the "results" intent
	 * extra and for getFindResult, so two groups with one name would share a map entry while
	 * keeping separate list slots.
	 */
	public static class FindItemGroup implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public final String name;
		public final List<FindItem> findItems = new ArrayList<FindItem>();
		
		public FindItemGroup(String name) {
			this.name = name;
		}
		
		/**
		 * Linear scan by id; findFindResult uses it to locate the group owning an item.
		 */
		public boolean contains(String id){
			for (FindItem item : findItems) {
				if (item.getId().equals(id)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * The current choice of one group: id of the chosen item, optional start/end times for ranges,
	 * the text to display and an extra payload; the look-range group stores a Boolean in object
	 * telling whether its first option is chosen.
	 */
	public static class FindResult implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public String id;
		public long start_time;
		public long end_time;
		public String showString;
		public Serializable object;
		
		public FindResult(String id){
			this.id = id;
		}
		public FindResult(String id,String showString){
			this.id = id;
			this.showString = showString;
		}
		public FindResult(String id,String showString,Serializable object){
			this.id = id;
			this.showString = showString;
			this.object = object;
		}
		public FindResult(String id,long start_time,long end_time,String showString){
			this.id = id;
			this.start_time = start_time;
			this.end_time = end_time;
			this.showString = showString;
		}
		
		public String getId(){
			return id;
		}
		
		/**
		 * Shallow copy: the object payload is shared by reference between the original and the
		 * copy.
		 */
		public FindResult copy(){
			FindResult result = new FindResult(getId());
			result.start_time = start_time;
			result.end_time = end_time;
			result.showString = showString;
			result.object = object;
			return result;
		}
		
		/**
		 * Equality looks only at the time range and id, ignoring showString and object; two
		 * results with empty or null ids and equal times count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			if (o instanceof FindResult) {
				FindResult ir = (FindResult)o;
				if(    start_time == ir.start_time
					&& end_time == ir.end_time){
					if (TextUtils.isEmpty(id) && TextUtils.isEmpty(ir.id)) {
						return true;
					}
					return id.equals(ir.id);
				}else{
					return false;
				}
			}
			return false;
		}
	}
	
	/**
	 * mRequestCode is assigned by registerSecondOptionProvider and is how handleFindResult maps a
	 * returned result back to the item id.
	 */
	public static abstract class SecondOptionProvider{
		
		public int mRequestCode;
		
		protected SecondOptionProvider() {
		}
		
		public abstract void onLaunchSecondOption(FindActivity activity,InfoItem infoItem);
	}
	
	public static class LaunchActivitySecondOptionProvider extends SecondOptionProvider{
		public Class<?> mActivityClass;
		public String mTitle;
		public Bundle mExtras;
		
		public LaunchActivitySecondOptionProvider(Class<?> activityClass) {
			super();
			this.mActivityClass = activityClass;
		}
		
		public LaunchActivitySecondOptionProvider(Class<?> activityClass,String title) {
			super();
			this.mActivityClass = activityClass;
			this.mTitle = title;
		}
		
		/**
		 * Returns this so it can be chained after construction.
		 */
		public LaunchActivitySecondOptionProvider setExtras(Bundle b){
			mExtras = b;
			return this;
		}
		
		@Override
		public void onLaunchSecondOption(FindActivity activity, InfoItem infoItem) {
			activity.startActivityForResult(onCreateIntent(activity, infoItem), mRequestCode);
		}
		
		/**
		 * The extras hold the tapped item's id and its group's current FindResult, so the chosen
		 * screen can show the existing choice. mExtras is merged afterwards and can override those
		 * keys. A non-empty title is then written under both "title" and "name".
		 */
		protected Intent onCreateIntent(FindActivity activity, InfoItem infoItem){
			Intent i = new Intent(activity, mActivityClass);
			i.putExtra("id", infoItem.getId());
			i.putExtra("data", activity.findFindResult(infoItem.getId()));
			if (mExtras != null) {
				i.putExtras(mExtras);
			}
			if (!TextUtils.isEmpty(mTitle)) {
				i.putExtra("title", mTitle);
				i.putExtra("name", mTitle);
			}
			return i;
		}
	}
	
	/**
	 * Picks the people picker per launch from the current look type, so the same registration
	 * opens different screens as the look range changes.
	 */
	public static class LaunchPeopleActivitySecondOptionProvider extends LaunchActivitySecondOptionProvider{
		
		private boolean mSingleChoose;

		public LaunchPeopleActivitySecondOptionProvider(String title) {
			super(SubordinateActivity.class, title);
		}

		public LaunchPeopleActivitySecondOptionProvider(String title     ,boolean bSingleChoose) {
			super(SubordinateActivity.class, title);
			mSingleChoose = bSingleChoose;
		}

		public LaunchPeopleActivitySecondOptionProvider() {
			super(SubordinateActivity.class);
		}

		public LaunchPeopleActivitySecondOptionProvider(boolean bSingleChoose) {
			super(SubordinateActivity.class);
			mSingleChoose = bSingleChoose;
		}

		@Override
		protected Intent onCreateIntent(FindActivity activity, InfoItem infoItem) {
			// mActivityClass is overwritten on the provider itself, so the last choice stays in
			// the field until the next launch recomputes it.
			String lookType = activity.getCurrentLookType();
			if (LookType.valueOf(lookType).containAllUser()) {
				if (mSingleChoose) {
					mActivityClass = SingleChooseFromOrgActivity.class;
				}else{
					mActivityClass = ChooseFromOrgActivity.class;
				}
			}else{
				if (mSingleChoose) {
					mActivityClass = SubordinateSingleSelectActivity.class;
				}else{
					mActivityClass = SubordinateActivity.class;
				}
			}
			Intent intent = super.onCreateIntent(activity, infoItem);
			// Look type "4" adds an "isadd" flag to the picker intent.
			if ("4".equals(lookType)) {
				intent.putExtra("isadd", true);
			}
			return intent;
		}
	}

	protected SectionAdapter mSectionAdapter;
	private List<FindItemGroup> mFindItemGroups = new ArrayList<FindItemGroup>();
	private List<FindResult> mFindResults = new ArrayList<FindResult>();
	/**
	 * Keyed by group name; handleFindResult replaces entries here and in mFindResults together so
	 * both views stay in step.
	 */
	private HashMap<String, FindResult> mMapGroupIdToFindResults = new HashMap<String, FindResult>();
	/**
	 * Maps an item id to the provider launched when that arrow item is tapped.
	 */
	private HashMap<String, SecondOptionProvider> mMapIdToSecondOptionProvider =new HashMap<String, SecondOptionProvider>();
	/**
	 * Next request code to hand out; registrations take 5000, 5001, and so on in order.
	 */
	private int mRequestCodeInc = 5000;
	
	/**
	 * Look type in effect when the people group was last set; checkResetChoosePeopleFind compares
	 * a new look type against it to decide whether the people choice must be cleared.
	 */
	private String mLastChoosePeopleLookType;
	
	/**
	 * Floating tip added straight to the WindowManager; it must be removed before the activity
	 * goes away, and null means it is not showing.
	 */
	private View mViewTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getViewTitle().setBackgroundResource(R.drawable.side_nav_bg);
		TextView tv = (TextView) addTextButtonInTitleRight(R.string.clear_condition);
		tv.setBackgroundResource(R.drawable.selector_side_btn_60h);
		SystemUtils.setTextColorResId(tv, R.color.white);
		tv.setPadding(SystemUtils.dipToPixel(this, 4), 0, SystemUtils.dipToPixel(this, 4), 0);
		
		getListView().setBackgroundColor(0xff292A2F);
		SystemUtils.setTextColorResId(getTextViewTitle(), R.color.white);
		disableRefresh();
		
		// The tip keeps appearing until the user closes it, which stores false under "findtip".
		if (WQUserSharedPreferenceDefine.getBoolValue("findtip", true)) {
			View v = SystemUtils.inflate(this, R.layout.tip_find);
			v.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					closeTip();
				}
			});
			mViewTip = v;
			// A 280dp-wide application window at the bottom, offset by 16dp and 15dp.
			// FLAG_NOT_FOCUSABLE keeps key input going to the activity behind it.
			WindowManager wm = getWindowManager();
			int width = SystemUtils.dipToPixel(this, 280);
			android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(width, 
					android.view.WindowManager.LayoutParams.WRAP_CONTENT, 
					android.view.WindowManager.LayoutParams.TYPE_APPLICATION, 
					android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					android.graphics.PixelFormat.RGBA_8888);
			lp.gravity = Gravity.BOTTOM;
			lp.x = SystemUtils.dipToPixel(this, 16);
			lp.y = SystemUtils.dipToPixel(this, 15);
			wm.addView(v, lp);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the tip without storing the "findtip" flag, so it shows again on the next visit.
		if (mViewTip != null) {
			getWindowManager().removeView(mViewTip);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleTextStringId = R.string.find;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	/**
	 * The first item is the "all" entry keyed by the set's contain-all status; statuses without
	 * StatusInfo are skipped.
	 */
	protected FindItemGroup createStatusSetFindItemGroup(String groupName,StatusSet ss){
		FindItemGroup group = new FindItemGroup(groupName);
		group.findItems.add(new FindItem(ss.getStatusContainAll(),getString(R.string.all)));
		for (String status :ss.getStatuses()) {
			StatusSet.StatusInfo si = ss.getStatusInfo(status);
			if (si != null) {
				group.findItems.add(new FindItem(status,getString(si.mNameResId)));
			}
		}
		return group;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ListAdapter onCreateAdapter() {
		// Groups must exist before sections are built; onPreCreateAdapter runs after the
		// SectionAdapter exists and before the groups are added, and its sections come first.
		onInitFindItems(mFindItemGroups);
		
		// Earlier choices passed back by the caller, keyed by group name; groups without an entry
		// start on their first item.
		HashMap<String, FindResult> oldResults = (HashMap<String, FindResult>) getIntent().getSerializableExtra("results");
		mSectionAdapter = new SectionAdapter();
		onPreCreateAdapter();
		for (FindItemGroup group : mFindItemGroups) {
			FindResult oldResult = oldResults == null ? null : oldResults.get(group.name);
			
			// Each group adds three sections in this order, so a group's title sits two sections
			// before its item adapter, which checkLookTypeFind and showChoosePeopleFind rely on
			// via index - 2.
			mSectionAdapter.addSection(new GroupTextAdapter(group.name));
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 8)));
			
			InfoItemAdapter adapter = new InfoItemAdapter(true);
			for (FindItem fi : group.findItems) {
				adapter.addItem(InfoItem.build(fi.getId(), fi.name).showArrow(fi.hasSecondOptions));
			}

			// A restored result object is reused as-is, so the caller's map and this screen share
			// it.
			FindResult newResult = oldResult == null ? new FindResult("") : oldResult;
			InfoItem selectItem = oldResult == null ? (InfoItem)adapter.getItem(0) : (InfoItem)adapter.getItemById(oldResult.id);
			// No saved result: select the first item and copy its id. Saved result without text:
			// select the item with the saved id. Saved result with text whose id matches no item,
			// as after a second-option screen: nothing is selected, and the last item, if it has
			// an arrow, displays the saved text.
			if (oldResult == null) {
				selectItem = (InfoItem)adapter.getItem(0);
				newResult.id = selectItem.getId();
			}else if (TextUtils.isEmpty(oldResult.showString)) {
				selectItem = (InfoItem)adapter.getItemById(oldResult.id);
			}else {
				selectItem = (InfoItem)adapter.getItemById(oldResult.id);
				if (selectItem == null) {
					InfoItem item = (InfoItem)adapter.getItem(adapter.getCount() - 1);
					if (item.mShowArrow) {
						item.mInfo = oldResult.showString;
					}
				}
			}
			adapter.setSelectItem(selectItem);
			
			mSectionAdapter.addSection(adapter);
			
			mMapGroupIdToFindResults.put(group.name, newResult);
			mFindResults.add(newResult);
		}
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		// Runs last because it reads mFindResults to set the look-range text and people-group
		// visibility.
		checkLookTypeFind();
		
		return mSectionAdapter;
	}

	/**
	 * Hideable so a group's title can disappear together with its items; the inflated layout's
	 * root must be a TextView.
	 */
	public static class GroupTextAdapter extends HideableAdapter{
		
		private String mText;
		
		public GroupTextAdapter(String text) {
			mText = text;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_functioninfo_group);
			}
			TextView tv = (TextView) convertView;
			tv.setText(mText);
			return convertView;
		}
	}
	
	/**
	 * By default the only group is the look range, and it is dropped when it has no options.
	 */
	protected void onInitFindItems(List<FindItemGroup> groups){
		FindItemGroup group = onInitLookTypeFind();
		if (group != null && group.findItems.size() > 0) {
			groups.add(group);
		}
	}
	
	/**
	 * Trace: view type 1 or 4 with a leader gives "3", "2", "1". Type 2 with a leader gives "4",
	 * "2", "1", and type 2 without one gives only "1". Type 3 gives "1". Any other value leaves
	 * the group empty.
	 */
	protected FindItemGroup onInitLookTypeFind(){
		FindItemGroup group = null;
		int viewType = getViewType();
		group = new FindItemGroup(getString(R.string.look_range));
		
		// cases fall through on purpose: wider view types also get the narrower options
		switch (viewType) {
		case 1:
		case 4:
			group.findItems.add(new FindItem("3", getString(R.string.all_staff)));
		case 2:
			if(WQApplication.isLeader()){//查看下属权限
				if (viewType != 1 && viewType != 4) {//查看全员时已加了全员
					group.findItems.add(new FindItem("4", getString(R.string.all)));
				}
				group.findItems.add(new FindItem("2", getString(R.string.sub_staff)));
			}
		case 3:
			group.findItems.add(new FindItem("1", getString(R.string.wode)));
			break;
		}
		return group;
	}
	
	/**
	 * Any InfoItemAdapter added here would break the pairing of the n-th InfoItemAdapter with the
	 * n-th group and result.
	 */
	protected void onPreCreateAdapter(){
	}
	
	public void closeTip(){
		if (mViewTip != null) {
			getWindowManager().removeView(mViewTip);
			mViewTip = null;
			// Stores false so onCreate never shows the tip again.
			WQUserSharedPreferenceDefine.setBoolValue("findtip", false);
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Counts only InfoItemAdapters so the index lines up with mFindResults.
		int index = 0;
		for (BaseAdapter adapter : mSectionAdapter.getAllSectionAdapter()) {
			if (adapter instanceof InfoItemAdapter) {
				InfoItemAdapter infoAdapter = (InfoItemAdapter) adapter;
				resetInfoItemSelect(infoAdapter,index);
				index++;
			}
		}
	}
	
	/**
	 * The first item becomes selected and the result is reset to its id with zero times. Other
	 * items lose any info text from earlier second-option results. For the look-range group,
	 * checkLookTypeFind(index) also refreshes people-group visibility, and the result records the
	 * first option's name with object true.
	 */
	protected void resetInfoItemSelect(InfoItemAdapter infoAdapter,int index){
		int itemIndex = 0;
		for (InfoItem item : infoAdapter.getAllItem()) {
			if (itemIndex == 0) {
				infoAdapter.setSelectItem(item);
				FindResult result = mFindResults.get(index);
				result.id = item.getId();
				result.start_time = 0;
				result.end_time = 0;
				result.object = null;
				result.showString = null;
				if (checkLookTypeFind(index) && infoAdapter.getCount() > 0) {
					result.showString = String.valueOf(item.mName);
					result.object = true;
				}
			}else{
				item.mInfo = "";//清除之前生成的信息
			}
			itemIndex++;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if (item instanceof InfoItem) {
			InfoItem i = (InfoItem) item;
			// Arrow items never become selected here; they go to their provider.
			if (!i.mShowArrow) {
				int index = 0;
				outer:
				for (BaseAdapter adapter : mSectionAdapter.getAllSectionAdapter()) {
					if (adapter instanceof InfoItemAdapter) {
						InfoItemAdapter itemAdapter = (InfoItemAdapter) adapter;
						if (itemAdapter.containInfoItem(i)) {
							InfoItem lastSelect = itemAdapter.getSelectItem();
							itemAdapter.setSelectItem(i);
							// Clears every item's info text in the group, dropping any text shown
							// from an earlier second-option result.
							for (InfoItem item1 : itemAdapter.getAllItem()) {
								item1.mInfo = "";
							}
							FindResult result = mFindResults.get(index);
							onSetFindResult(result, i);
							int itemIndex = itemAdapter.indexOf(i);
							// checkLookTypeFind(index) runs after onSetFindResult, so the people
							// group's visibility follows the newly chosen look type.
							if (checkLookTypeFind(index)) {
								if (itemAdapter.getCount() > 1) {
									if (itemIndex == 0) {
										result.object = true;
									}else{
										result.object = false;
									}
									result.showString = String.valueOf(i.mName);
								}
								// The people choice is cleared on the first selection, or when the
								// look range moves in a way checkResetChoosePeopleFind flags.
								if (lastSelect == null) {
									resetFindGroup(Find_Id_People_All);
								}else{
									if(checkResetChoosePeopleFind(i.getId(),mLastChoosePeopleLookType)){
										resetFindGroup(Find_Id_People_All);
									}
								}
							}else{
								// In other groups the first ("all") item leaves showString null.
								if (itemIndex != 0) {
									result.showString = String.valueOf(i.mName);
								}
							}
							break outer;
						}
						index++;
					}
				}
			}else{
				onHandleHasSecondOptionItem(i);
			}
		}
	}
	
	/**
	 * True when the new look type is not "1", differs from the last one, and is not a move from
	 * "2" to "3" or "4". Trace: last "2" to new "3" gives false; last "3" to new "2" gives true;
	 * last null to new "2" gives true.
	 */
	protected boolean checkResetChoosePeopleFind(String lookType,String lastLookType){
		return lookType != null
				&& !lookType.equals("1")
				&& !lookType.equals(lastLookType)
				&& (!"2".equals(lastLookType) 
						|| (!lookType.equals("3")
								&& !lookType.equals("4")));
	}
	
	/**
	 * Runs once after the sections exist. index counts all sections and infoindex counts only item
	 * adapters. A look-range group with at most one option is hidden along with its title;
	 * otherwise its text and first-option flag are filled. The look type is recorded as the
	 * starting point for later comparisons.
	 */
	protected final void checkLookTypeFind(){
		int index = 0;
		int infoindex = 0;
		boolean bChecked = false;
		List<BaseAdapter> adapters = mSectionAdapter.getAllSectionAdapter();
		for (BaseAdapter adapter : adapters) {
			if (adapter instanceof InfoItemAdapter) {
				if (checkLookTypeFind(infoindex)) {
					bChecked = true;
					InfoItemAdapter infoAdapter = (InfoItemAdapter) adapter;
					FindResult result = mFindResults.get(infoindex);
					mLastChoosePeopleLookType = result.getId();
					if (infoAdapter.getCount() <= 1) {
						infoAdapter.setIsShow(false);
						BaseAdapter ba = adapters.get(index - 2);
						if (ba instanceof GroupTextAdapter) {
							((GroupTextAdapter)ba).setIsShow(false);
						}
					}else{
						FindResult fr = mFindResults.get(infoindex);
						InfoItem select = infoAdapter.getSelectItem();
						if (select != null) {
							fr.showString = String.valueOf(select.mName);
							fr.object = infoAdapter.indexOf(select) == 0;
						}else{
							fr.object = false;
						}
					}
					break;
				}
				infoindex++;
			}
			index++;
		}
		
		// With no look-range group, the fallback from getCurrentLookType decides; for example,
		// view type 3 hides the people group.
		if (!bChecked && !isShowChoosePeopleFind(getCurrentLookType())) {
			showChoosePeopleFind(false);
		}
	}
	
	/**
	 * Matches the look-range group by its localised display name; as a side effect it shows or
	 * hides the people group for that group's current id.
	 */
	protected boolean checkLookTypeFind(int index){
		boolean bCheck = false;
		FindItemGroup group = mFindItemGroups.get(index);
		if (group.name.equals(getString(R.string.look_range))) {
			FindResult result = mFindResults.get(index);
			if(isShowChoosePeopleFind(result.getId())){
				showChoosePeopleFind(true);
			}else{
				showChoosePeopleFind(false);
			}
			bCheck = true;
		}
		return bCheck;
	}
	
	/**
	 * False for view type 3 or look type "1", since in both the user sees only their own data.
	 */
	protected boolean isShowChoosePeopleFind(String lookType){
		return getViewType() != 3//只看自己就不用检查这个
				&& !"1".equals(lookType);//只看自己不用显示这个选项
	}
	
	/**
	 * The default clears everything but the id; overrides can fill in more from the tapped item.
	 */
	protected void onSetFindResult(FindResult result,InfoItem i){
		result.id = i.getId();
		result.start_time = 0;
		result.end_time = 0;
		result.showString = null;
		result.object = null;
	}
	
	/**
	 * An arrow item with no registered provider does nothing.
	 */
	protected final void onHandleHasSecondOptionItem(InfoItem item){
		SecondOptionProvider provider = mMapIdToSecondOptionProvider.get(item.getId());
		if (provider != null) {
			provider.onLaunchSecondOption(this, item);
		}
	}
	
	/**
	 * Returns the live list, not a copy; handleFindResult may later replace its elements.
	 */
	public final List<FindResult> getFindResults(){
		return mFindResults;
	}
	
	public final HashMap<String, FindResult> getMapFindResults(){
		return mMapGroupIdToFindResults;
	}
	
	/**
	 * Only the first group whose first item is Find_Id_People_All is affected, along with its
	 * title two sections before it.
	 */
	protected void showChoosePeopleFind(boolean bShow){
		List<BaseAdapter> adapters = mSectionAdapter.getAllSectionAdapter();
		int index = 0;
		for (BaseAdapter adapter : adapters) {
			if (adapter instanceof InfoItemAdapter) {
				InfoItemAdapter infoAdapter = (InfoItemAdapter) adapter;
				if (Find_Id_People_All.equals(((InfoItem)infoAdapter.getItem(0)).getId())) {
					infoAdapter.setIsShow(bShow);
					BaseAdapter temp = adapters.get(index - 2);
					if (temp instanceof GroupTextAdapter) {
						((GroupTextAdapter)temp).setIsShow(bShow);
					}
					break;
				}
			}
			index++;
		}
	}
	
	/**
	 * Resets the first group whose first item has this id; index counts only item adapters to stay
	 * aligned with mFindResults.
	 */
	protected void resetFindGroup(String firstItemId){
		int index = 0;
		for (BaseAdapter adapter : mSectionAdapter.getAllSectionAdapter()) {
			if (adapter instanceof InfoItemAdapter) {
				InfoItemAdapter infoAdapter = (InfoItemAdapter) adapter;
				InfoItem ii = ((InfoItem)infoAdapter.getItem(0));
				if (firstItemId.equals(ii.getId())) {
					resetInfoItemSelect(infoAdapter,index);
					break;
				}
				index++;
			}
		}
	}
	
	
	/**
	 * The id must belong to some group; otherwise index ends at the group count and the get call
	 * fails.
	 */
	public FindResult findFindResult(String id){
		int index = 0;
		for (FindItemGroup group : mFindItemGroups) {
			if (group.contains(id)) {
				break;
			}
			index++;
		}
		return mFindResults.get(index);
	}
	
	/**
	 * Returns null when no group has this name.
	 */
	public FindResult getFindResult(String groupName){
		int index = 0;
		for (FindItemGroup group : mFindItemGroups) {
			if (group.name.equals(groupName)) {
				return mFindResults.get(index);
			}
			index++;
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed screens leave all choices unchanged.
		if (resultCode == Activity.RESULT_OK) {
			handleFindResult(requestCode, data);
		}
	}
	
	protected final void handleFindResult(int requestCode,Intent data){
		String id = null;
		// id is still null here, so the lookup always scans the providers for one whose request
		// code matches.
		if (TextUtils.isEmpty(id)) {
			for(Map.Entry<String, SecondOptionProvider> e : mMapIdToSecondOptionProvider.entrySet()){
				if (e.getValue().mRequestCode == requestCode) {
					id = e.getKey();
				}
			}
		}
		if (!TextUtils.isEmpty(id)) {
			// The returned result replaces the group's result object in both the list and the map,
			// so references obtained earlier no longer reflect the screen. Selection is cleared
			// because the choice now lives in the arrow item's info text.
			FindResult resultData = (FindResult) data.getSerializableExtra("result");
			if (resultData == null) {	
				return;
			}
			InfoItemAdapter.updateInfoItem(mSectionAdapter, id, resultData.showString);
			int index = 0;
			for (BaseAdapter adapter : mSectionAdapter.getAllSectionAdapter()) {
				if (adapter instanceof InfoItemAdapter) {
					InfoItemAdapter itemAdapter = (InfoItemAdapter) adapter;
					if (itemAdapter.containInfoItemId(id)) {
						itemAdapter.setSelectItem(null);
						mFindResults.set(index, resultData);
						FindItemGroup group = mFindItemGroups.get(index);
						mMapGroupIdToFindResults.put(group.name, resultData);
						// After a people choice, the current look type becomes the basis for later
						// reset decisions.
						if (group.findItems.size() > 0 && Find_Id_People_All.equals(group.findItems.get(0).getId())) {
							mLastChoosePeopleLookType = getCurrentLookType();
						}
						break;
					}
					index++;
				}
			}
		}
	}
	
	/**
	 * Without a look-range group, the default depends on the view type: 1 or 4 gives "3", 2 gives
	 * "4", anything else gives "1".
	 */
	public String getCurrentLookType(){
		String id;
		FindResult fr = getFindResult(getString(R.string.look_range));
		if(fr != null){
			id = fr.getId();
		}else{
			int viewType = getViewType();
			if (viewType == 1 || viewType == 4) {
				id = "3";
			}else if (viewType == 2) {
				id = "4";
			}else{
				id = "1";
			}
		}
		return id;
	}
	
	@Deprecated
	protected final boolean isMyLookType(){
		return false;
	}
	
	/**
	 * Parsed from the caller's "look_type" string extra.
	 */
	protected int getViewType(){
		return SystemUtils.safeParseInt(getIntent().getStringExtra("look_type"));
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every launch from here, including provider launches, first records a continue-transfer
		// value "find" for this activity.
		ActivityValueTransfer.addContinueTransValue(this, "find", true);
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The resource string must equal the arrow item's id for taps and results to match.
	 */
	protected final void registerSecondOptionProvider(int resId,SecondOptionProvider provider){
		registerSecondOptionProvider(getString(resId), provider);
	}
	
	protected final void registerSecondOptionProvider(String id,SecondOptionProvider provider){
		mMapIdToSecondOptionProvider.put(id, provider);
		// Registering an id again replaces its provider and uses up a new request code.
		provider.mRequestCode = mRequestCodeInc++;
	}
	
	/**
	 * Request codes are assigned only on registration; an unregistered provider keeps mRequestCode
	 * at 0.
	 */
	public static LaunchActivitySecondOptionProvider buildDateFindActivitySecondOptionProvider(){
		return new LaunchActivitySecondOptionProvider(ChooseStartAndEndDateFindActivity.class);
	}
	
	public static LaunchActivitySecondOptionProvider buildCompanyFindActivitySecondOptionProvider(){
		return new LaunchActivitySecondOptionProvider(CompanyActivity.class);
	}
}
