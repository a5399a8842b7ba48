/*
 * Shows client visit records as a commentable list on top of PerspectiveActivity's list, draft and
 * offline handling. onCreate attaches a ListCommentPlugin to the visit comment endpoints and binds
 * the modify, delete and add event codes. It then calls onHandleInput, which registers either a
 * list runner or a single-detail runner and stores its event code in mListEventCode; pull-down
 * refresh and load-more both reuse that code. onCreateAdapter can stack a draft section above the
 * main section, and both are ClientVisitAdapter here. Each row carries its ClientVisit in view
 * tags, and clicks are routed by view id to the activity's or the adapter's onClick. Two
 * single-view adapters render a record marker and a "new additions" banner.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.http.SimpleGetDetailExRunner;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.ui.Comment;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.ListCommentPlugin;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientVisitActivity extends PerspectiveActivity<ClientVisitActivity.ClientVisit> implements ListCommentPlugin.CommentCallback{

	/**
	 * Created and registered in onCreate. The adapter's getView calls initViewHolderBase and
	 * updateCommentViews on it, so rows can only be bound after onCreate has run.
	 */
	private ListCommentPlugin<ClientVisit> mCommentPlugin;
	
	/**
	 * Set in onHandleInput to either the list or the detail event code, depending on the input
	 * mode. It stays 0 until then.
	 */
	private int mListEventCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The plugin is registered, then configured through chained build calls with the add,
		// delete and list comment event codes and their server paths.
		registerPlugin(mCommentPlugin = new ListCommentPlugin<ClientVisitActivity.ClientVisit>());
		mCommentPlugin.buildAddCommEvent(WQEventCode.HTTP_ClientVisitComment, "/visit/comm")
		.buildDelCommEvent(WQEventCode.HTTP_ClientVisitCommentDel, "/visit/delcomm")
		.buildGetCommEvent(WQEventCode.HTTP_ClientVisitCommentList, "/visit/commlist");
		
		bindTriggerModifyEventCode(WQEventCode.HTTP_ClientVisitModify);
		bindTriggerDeleteEventCode(WQEventCode.HTTP_ClientVisitDelete);
		bindRefreshEventCode(WQEventCode.HTTP_ClientVisitAdd);
		
		// When the screen stands alone or is hosted by ClientManageDetailTabActivity, the hlv view
		// is kept and handed to the plugin to hide while commenting. Under any other parent it is
		// hidden outright.
		if(getParent() == null || getParent() instanceof ClientManageDetailTabActivity){
			mCommentPlugin.setHideViewWhenComment(findViewById(R.id.hlv));
		}else{
			WUtils.hideView(this, R.id.hlv);
		}
		
		// 离线模式显示title上添加按钮
		if (mIsOfflineMode) {
			// The button appears only in offline mode. Tapping it reaches
			// onTitleRightButtonClicked, which launches the fill screen.
			addTextButtonInTitleRight(R.string.clientvisit_add);
		}
		
		// Runs after the plugin and event codes are set up, so the list runner is registered last.
		onHandleInput();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attr) {
		super.onInitAttribute(attr);
		attr.mActivityLayoutId = R.layout.activity_detail_list_with_comment;
		// When hosted inside a parent activity, the title bar is turned off.
		if(getParent() != null){
			attr.mHasTitle = false;
		}
	}

	protected void onHandleInput(){
		// Three modes are handled. New additions list with uid "-1". A single report fetches a
		// detail by its id. Otherwise the list is for the user in the "id" extra. Each branch
		// records its event code in mListEventCode.
		if (ClientVisitUtils.isShowNewAdd(this)) {
			AndroidEventManager.getInstance().registerEventRunner(mListEventCode = WQEventCode.HTTP_ClientVisitList,
					new SimpleGetListRunner("/visit/list", ClientVisit.class));
			putHttpNameValues("uid", "-1");
		}else if (ClientVisitUtils.isSingleReports(this)) {
			//单条数据
			AndroidEventManager.getInstance().registerEventRunner(mListEventCode = WQEventCode.HTTP_ClientVisitDetail,
					new SimpleGetDetailExRunner("/visit/detail", ClientVisit.class));
			putHttpNameValues("id", ClientVisitUtils.getSingleReportsId(this));
		} else {
			AndroidEventManager.getInstance().registerEventRunner(mListEventCode = WQEventCode.HTTP_ClientVisitList,
					new SimpleGetListRunner("/visit/list", ClientVisit.class));
			putHttpNameValues("uid", getIntent().getStringExtra("id"));
		}
		// The values passed in through ActivityValueTransfer are added after the mode-specific uid
		// or id.
		putAllHttpNameValues(ActivityValueTransfer.getInputHttpMapValue(this));
	}
	
	@Override
	protected String onBuildNoResultText() {
		// The new-additions mode has its own empty text. Every other mode prefixes the function
		// name returned by FunUtils.
		return ClientVisitUtils.isShowNewAdd(this)? 
				getString(R.string.clientvisit_new_add_no_result)
				:getString(R.string.no_result_prefix)+FunUtils.getFunName(this);
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Refresh and load-more push the same event code with freshly built HTTP values. Only the
		// push method differs.
		pushEventRefresh(mListEventCode, buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(mListEventCode, buildHttpValues());
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The draft section exists only when viewing one's own visits, and it is added before the
		// main section so drafts list first. mDraftAdapter is built with false, so draft rows
		// never show visit counts.
		SectionAdapter adapter = new SectionAdapter();
		mSetAdapter = onCreateSetAdapter();
		if(isSelf()){
			mDraftAdapter = new ClientVisitAdapter(false);
			adapter.addSection(mDraftAdapter);
		}
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		launchFillActivityClass();
	}
	
	public boolean isSelf(){
		// Reads the intent's "id" extra, not the HTTP values. In new-additions mode the uid sent
		// is "-1", but this check still uses the extra.
		String uid = getIntent().getStringExtra("id");
		return IMKernel.isLocalUser(uid);
	}

	@Override
	protected int getAddAdapterTextId() {
		return R.string.clientvisit_add;
	}

	@Override
	protected SetBaseAdapter<ClientVisit> onCreateSetAdapter() {
		// Visit counts are shown in the main section only when not in offline mode.
		return new ClientVisitAdapter(!mIsOfflineMode);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View v) {
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		// Comment info is cleared only after a successful refresh. A failed refresh keeps it.
		if(event.isSuccess()){
			mCommentPlugin.clearCommentInfo();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id. The clicked ClientVisit or InfoItem comes from the view tag set
		// in getView or createExpandItemView. Ids not matched here go to the base class.
		if(v.getId() == R.id.tvModify){
			ClientVisit item = (ClientVisit) v.getTag();
			requestModifyItem(item);
		} else if (v.getId() == R.id.tvName) {
			// In visit-record mode a name tap does nothing. Otherwise it opens the client's detail
			// tabs with that client's visit record.
			if (!ClientVisitUtils.isVisitRecord(this)) {
				ClientVisit item = (ClientVisit) v.getTag();
				ClientManageDetailTabActivity.launchWithVisitRecord(this, item.cli_id, item.name);
			}
		} else if (v.getId() == R.id.ivItem) {
			Object tag = v.getTag();
			// Location rows tag the icon with the ClientVisit, which opens a map with both client
			// and visit coordinates. Custom-field rows tag it with an InfoItem, whose handler, if
			// present, is called.
			if (tag instanceof ClientVisit) {
				ClientVisit item = (ClientVisit) tag;
				ClientVisitLookLocationActivity.launch(this, item.cli_lng, item.cli_lat, item.visit_lng, item.visit_lat, false);
			} else if (tag instanceof InfoItemAdapter.InfoItem) {
				InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem) tag;
				if (ii.mChildViewClickHandler != null) {
					ii.mChildViewClickHandler.onHandleChildViewClicked(ii, v.getId(), v);
				}
			}
		}
		else {
			super.onClick(v);
		}
	}

	/**
	 * One visit record. The adapter reads its package-private fields directly, and comm_num backs
	 * the comment count used by the plugin.
	 */
	static class ClientVisit extends BaseItem implements ListCommentPlugin.ListCommentItemBase{
		
		private static final long serialVersionUID = 1L;

		String uid,uname,name;
		String cli_id;
		String cli_num;
		String avatar;
		
		String summary;
		
		/**
		 * Tells the JSON parser the list element type. The list starts empty.
		 */
		@JsonAnnotation(listItem=String.class)
		List<String> photo = new ArrayList<String>();
		
		long time;
		
		String cli_location;// 客户地址 为空则不显示
		String visit_location;// 位置 为空隐藏 非空显示
		String deviation;
		
		/**
		 * In the expanded location row, the map icon appears only when both visit_lat and
		 * visit_lng are non-zero.
		 */
		double visit_lng;
		double visit_lat;
		double cli_lng;
		double cli_lat;
		
		String visit_num;
		String time_num;

		// 联系人名称 为空隐藏 非空显示
		String	contact_name;
		// 联系人手机号 为空隐藏 非空显示
		String contact_cellphone;		
		String person_num;
		
		public ClientVisit(String id) {
			super(id);
		}
		
		int comm_num;
		boolean	is_star;
		
		public String getTimeShow(){
			return DateFormatUtils.formatMdHm(time);
		}
		
		/**
		 * Null or empty visit_num yields "1".
		 */
		public String getVisitNum() {
			return TextUtils.isEmpty(visit_num) ? "1" : visit_num;
		}
		
		@Override
		public int getTotalCommCount() {
			return comm_num;
		}

		@Override
		public void addTotalCommCount(int add) {
			// Adds the given delta to comm_num.
			comm_num += add;
		}
	}
	
	@Override
	public void OnInterceptAddComm(HashMap<String, String> map) {

	}

	@Override
	public void OnInterceptDelComm(HashMap<String, String> map, Comment comm) {
		// The delete request gets visit_id copied from data_id and comm_id copied from id. The
		// original keys stay in the map.
		map.put("visit_id", map.get("data_id"));
		map.put("comm_id", map.get("id"));
	}

	@Override
	public void onInterceptGetCommList(HashMap<String, String> map) {

	}
	
	/**
	 * Own fields are injected from the row layout in getView. Fields of the
	 * ListCommentPlugin.ViewHolderBase base are injected by a second, separate call.
	 */
	private static class ViewHolder extends ListCommentPlugin.ViewHolderBase{
		
		@ViewInject(id=R.id.lvPhotos)
		public HListView	mListViewPhotos;
		@ViewInject(id=R.id.tvName)
		public TextView	mTextViewName;
		@ViewInject(id=R.id.tvModify)
		public TextView	mTextViewModify;
		@ViewInject(id=R.id.tvSummary)
		public ExpandableTextView	mTextViewSummary;
		@ViewInject(id=R.id.tvUserName)
		public TextView	mTextViewUserName;
		@ViewInject(id=R.id.tvTime)
		public TextView	mTextViewTime;
		@ViewInject(id=R.id.btnDelete)
		public View		mViewDelete;
		@ViewInject(id=R.id.ivUnread)
		public View	mViewUnread;
		
		@ViewInject(id=R.id.viewExpand)
		public View	mViewExpand;
		@ViewInject(id=R.id.viewCollapse)
		public View	mViewCollapse;
		@ViewInject(id=R.id.viewExpandContent)
		public LinearLayout	mViewExpandContent;
		@ViewInject(id=R.id.viewClickExpand)
		public View	mViewClickExpand;
	}
	
	protected class ClientVisitAdapter extends PerspectiveActivity.PerspectiveSetAdapter<ClientVisit> implements it.sephiroth.android.library.widget.AdapterView.OnItemClickListener{
		
		/**
		 * Holds the ids of expanded items; each key is also its own value.
		 */
		private HashMap<String,String> mMapExpands = new HashMap<String, String>();
		/**
		 * Caches, per alias string, whether a field is in use. Entries are filled on first lookup
		 * and never cleared, so the first item checked decides the answer for every later item.
		 */
		private HashMap<String,Boolean> mMapFieldIdToUse = new HashMap<String, Boolean>();
		/**
		 * Id of the item whose expand state was just toggled. The next bind of that item reads it,
		 * resets it to null and animates once; other binds set height directly.
		 */
		private String mAnimateId;
		
		private boolean mIsShowNumber;
		
		public ClientVisitAdapter(boolean isShowNumber) {
			mIsShowNumber = isShowNumber;
			mDeleteOfflineDialog = true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Listeners are attached once, when a row is inflated. They read the item from tags
			// refreshed on every bind, so recycled rows act on their current item.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_adapter);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				FinalActivity.initInjectedView(holder, ListCommentPlugin.ViewHolderBase.class, convertView);
				mCommentPlugin.initViewHolderBase(holder);
				
				holder.mListViewPhotos.setOnItemClickListener(this);
				
				holder.mTextViewModify.setOnClickListener(ClientVisitActivity.this);
				holder.mTextViewModify.setText(com.garbenor.library.R.string.edit);
				holder.mViewCollapse.setOnClickListener(this);
				holder.mViewClickExpand.setOnClickListener(this);
				
				holder.mTextViewName.setOnClickListener(ClientVisitActivity.this);
				holder.mTextViewSummary.setMaxCollapsedLines(6);
				CopyHelper.setCopyable(holder.mTextViewSummary.getTextView());
				
				holder.mViewDelete.setOnClickListener(this);
				
				// The unread marker is always hidden.
				holder.mViewUnread.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			ClientVisit item = (ClientVisit) getItem(position);
			// Draft and offline rows swap the comment area for a delete button.
			if(isDraftOrOffline()){
				holder.mViewComment.setVisibility(View.GONE);
				holder.mViewDelete.setVisibility(View.VISIBLE);
			}else{
				holder.mViewComment.setVisibility(View.VISIBLE);
				holder.mViewDelete.setVisibility(View.GONE);
			}
			
			holder.mTextViewModify.setTag(item);
			// Edit is shown for drafts and offline rows, or for items that allow editing and
			// belong to the local user.
			if(isDraftOrOffline() || (item.canEdit() && IMKernel.isLocalUser(item.uid))){
				holder.mTextViewModify.setVisibility(View.VISIBLE);
			}else{
				holder.mTextViewModify.setVisibility(View.GONE);
			}
			
			//显示名字和拜访次数
			
			SpannableStringBuilder ssb ;
			// The title is built in order: draft prefix, star, name, count suffix.
			if(isDraft()){
				ssb = buildDraftShowString();
			}else{
				ssb = new SpannableStringBuilder();
			}
			if (item.is_star) {
				// A "#" placeholder is drawn as the star image. For an empty builder the offset is
				// 0 and the span covers [0,1), lifted by 1dp.
				int offset = ssb.length();
				// 占位字符，由图片span替换显示
				ssb.append("#");
				OffsetImageSpan span = new OffsetImageSpan(parent.getContext(), R.drawable.visit_icon_star_yellow,
						DynamicDrawableSpan.ALIGN_BASELINE);
				span.setYOffset(SystemUtils.dipToPixel(parent.getContext(), 1));
				ssb.setSpan(span, offset, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// An empty name shows "no client chosen" only on drafts. Other rows add nothing.
			if (TextUtils.isEmpty(item.name)) {
				if (isDraft()) {
					ssb.append(getString(R.string.no_choose_client));
				}
			} else {
				ssb.append(item.name);
			}
			
			
			// The count suffix is gray at 0.8 size. Visit-record mode formats time_num; otherwise
			// visit_num is formatted and followed by an arrow image. The arrow appears in the same
			// mode where tapping the name opens the client.
			if (mIsShowNumber) {
				ssb.append(" ");
				int offset = ssb.length();
				boolean bVisitRecord = ClientVisitUtils.isVisitRecord(ClientVisitActivity.this);
				if (bVisitRecord) {
					ssb.append(getString(R.string.clientvisit_visit_records_num, item.time_num));
				} else {
					ssb.append(getString(R.string.clientvisit_visit_num, item.visit_num));
				}
				ssb.setSpan(new ForegroundColorSpan(getResources().getColor(com.garbenor.library.R.color.gray)), offset, ssb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new RelativeSizeSpan(0.8f), offset, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!bVisitRecord) {
					ssb.append(" ");
					offset = ssb.length();
					ssb.append("#");
					OffsetImageSpan span = new OffsetImageSpan(parent.getContext(),
							R.drawable.gen_arrow_gray, DynamicDrawableSpan.ALIGN_BASELINE);
					span.setYOffset(SystemUtils.dipToPixel(parent.getContext(), 1));
					ssb.setSpan(span, offset, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			holder.mTextViewName.setText(ssb);
			holder.mTextViewName.setTag(item);
			
			setOfflineStatus(item, holder.mTextViewName, convertView);
			holder.mViewDelete.setTag(item);
			if(isDraftOrOffline()){
				holder.mTextViewUserName.setText(VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser()));
			}else{
				holder.mTextViewUserName.setText(item.uname);
			}
			holder.mTextViewTime.setText(item.getTimeShow());
			// The expand state is read from mMapExpands before the builder is reused.
			boolean bExpand = mMapExpands.containsKey(item.getId());
			// The same builder is cleared and reused for the summary text.
			ssb.clear();
			ssb.append(getString(R.string.clientvisit_summary)).append(":");
			// The color and bold spans cover only the "label:" range. Because they are
			// EXCLUSIVE_EXCLUSIVE, the summary appended after them stays unstyled.
			ssb.setSpan(new ForegroundColorSpan(0xff464646),0,ssb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if(TextUtils.isEmpty(item.summary)){
				ssb.append(getString(R.string.no_fill));
			}else{
				ssb.append(item.summary);
			}
			holder.mTextViewSummary.setText(ssb);
			// The inner text view is tagged with the raw summary, without the label.
			holder.mTextViewSummary.getTextView().setTag(item.summary);
			
			holder.mViewCollapse.setTag(item);
			holder.mViewClickExpand.setTag(item);
			// 展开时显示非空的详细信息项
			if(bExpand){
				// The content is rebuilt from scratch on every bind, because recycled rows keep
				// old children. createExpandItemView returns null for empty info, and addView
				// skips nulls.
				holder.mViewClickExpand.setVisibility(View.GONE);
				holder.mViewExpandContent.removeAllViews();
				// The location row is left out when a custom field aliased to the location string
				// is marked unused.
				if (isUse(com.garbenor.library.R.string.location, item)) {
					View v = createExpandItemView(R.string.clientvisit_location, item.visit_location,
							item.visit_lat != 0.0 && item.visit_lng != 0.0 ? R.drawable.tab_btn_map : 0);
					if (v != null) {
						v.findViewById(R.id.ivItem).setTag(item);
						addView(holder.mViewExpandContent, v);
					}
				}
				addView(holder.mViewExpandContent, createExpandItemView(R.string.client_location, item.cli_location));
				// A deviation such as "120" gets the unit string appended. An empty deviation
				// yields null, so no row is added.
				String dis = TextUtils.isEmpty(item.deviation) ? null : new StringBuilder(item.deviation)
						.append(getString(R.string.mi)).toString();
				addView(holder.mViewExpandContent, createExpandItemView(R.string.clientvisit_dis, dis));
				
				if (item.ext_field != null) {
					for (CustomFields cf : item.ext_field) {
						if (cf.isCustomUse()) {
							addView(holder.mViewExpandContent, createExpandItemView(cf));
						}
					}
				}
				
				addView(holder.mViewExpandContent, createExpandItemView(R.string.clientvisit_contact, item.contact_name));
				addView(holder.mViewExpandContent, createExpandItemView(R.string.clientmanage_client_phone, item.contact_cellphone));
				
				// Only the toggled row animates open over 200ms. It measures using the screen
				// width minus 24dp, then switches to wrap_content. Other expanded rows get
				// wrap_content directly.
				if(item.getId().equals(mAnimateId)){
					mAnimateId = null;
					final View viewExpand = holder.mViewExpand;
					new ViewExpandAnimator(viewExpand)
							.setToMeasureHeight(XApplication.getScreenWidth()
							- SystemUtils.dipToPixel(parent.getContext(), 24)).setWrapContentOnAnimEnd()
							.setDuration(200L).start();
				}else{
					WUtils.setViewLayoutParamsHeight(holder.mViewExpand, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}else{
				// The expand trigger shows only when at least one of these detail fields is
				// non-empty or a custom field is in use.
				if(TextUtils.isEmpty(item.visit_location)&&
				   TextUtils.isEmpty(item.cli_location)&&
				   TextUtils.isEmpty(item.contact_name)&&
				   TextUtils.isEmpty(item.contact_cellphone)&&
				   !hasCustomUse(item.ext_field)){
					holder.mViewClickExpand.setVisibility(View.GONE);
				}else{
					holder.mViewClickExpand.setVisibility(View.VISIBLE);
				}
				// The toggled row animates to height 0. Other collapsed rows are set to 0 at once.
				if(item.getId().equals(mAnimateId)){
					mAnimateId = null;
					new ViewExpandAnimator(holder.mViewExpand).setToHeight(0).setDuration(200L).start();
				}else{
					WUtils.setViewLayoutParamsHeight(holder.mViewExpand, 0);
				}
			}
			
			WUtils.updatePhotosHListView(holder.mListViewPhotos, item.photo);
			
			mCommentPlugin.updateCommentViews(holder, item);
			return convertView;
		}
		
		
		
		/**
		 * Returns true on the first field in use. A null or empty list returns false.
		 */
		public boolean hasCustomUse(List<CustomFields> cfs){
			if(cfs!=null){
				for(CustomFields cf : cfs){
					if(cf.isCustomUse()){
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * The alias is the localized string for resId. With no matching custom field the entry
		 * counts as in use; otherwise its is_use decides. The result is cached in
		 * mMapFieldIdToUse.
		 */
		public boolean isUse(int resId,ClientVisit item){
			String id = getString(resId);
			boolean use;
			Boolean bUse = mMapFieldIdToUse.get(id);
			if(bUse == null){
				CustomFields cf = CustomFieldsManager.findCustomFieldsByAlias(item.ext_field, id);
				if(cf == null){
					use = true;
				}else{
					use = cf.is_use;
				}
				
				mMapFieldIdToUse.put(id, use);
			}else{
				use = bUse;
			}
			return use;
		}
		
		public void addView(ViewGroup parent,View child){
			if(child != null){
				// Every child except the first gets a 15dp top margin. A null child is ignored.
				LinearLayout.LayoutParams lp = generateExpandItemLayoutParams();
				if(parent.getChildCount() > 0){
					lp.topMargin = SystemUtils.dipToPixel(parent.getContext(), 15);
				}
				parent.addView(child, lp);
			}
		}
		
		public LinearLayout.LayoutParams generateExpandItemLayoutParams(){
			return new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		public View createExpandItemView(int nameResId,String info){
			return createExpandItemView(nameResId, info, 0);
		}
		
		/**
		 * Returns null for null or empty info. When arrowResId is 0 the icon is hidden. Otherwise
		 * its clicks go to the activity's onClick under ivItem, and the caller must set the icon's
		 * tag.
		 */
		public View createExpandItemView(int nameResId,String info,int arrowResId){
			View v;
			if(TextUtils.isEmpty(info)){
				v = null;
			}else{
				v = SystemUtils.inflate(ClientVisitActivity.this, R.layout.clientvisit_adapter_expand_item);
				TextView tvName = (TextView) v.findViewById(R.id.tvItemName);
				TextView tvInfo = (TextView) v.findViewById(R.id.tvItemInfo);
				ImageView iv = (ImageView) v.findViewById(R.id.ivItem);
				
				CopyHelper.setCopyable(tvInfo);
				
				tvName.setText(getString(nameResId)+":");
				tvInfo.setText(info);
				if(arrowResId==0){
					iv.setVisibility(View.GONE);
				}else{
					iv.setOnClickListener(ClientVisitActivity.this);
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(arrowResId);
				}
			}
			return v;
		}
		
		public View createExpandItemView(CustomFields cf) {
			// Same row layout, with name, info and icon taken from the InfoItem. The icon is
			// tagged with that InfoItem so the activity's onClick can call its handler.
			InfoItemAdapter.InfoItem ii = CustomFieldsManager.getInstance().buildAndSetDetailInfoItem(cf);
			View v;
			if(TextUtils.isEmpty(ii.mInfo)){
				v = null;
			}else{
				v = SystemUtils.inflate(ClientVisitActivity.this, R.layout.clientvisit_adapter_expand_item);
				TextView tvName = (TextView) v.findViewById(R.id.tvItemName);
				TextView tvInfo = (TextView) v.findViewById(R.id.tvItemInfo);
				ImageView iv = (ImageView) v.findViewById(R.id.ivItem);
				
				CopyHelper.setCopyable(tvInfo);
				
				tvName.setText(ii.mName+":");
				tvInfo.setText(ii.mInfo);
				if(ii.mArrowResId==0){
					iv.setVisibility(View.GONE);
				}else{
					iv.setOnClickListener(ClientVisitActivity.this);
					iv.setTag(ii);
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(ii.mArrowResId);
				}
			}
			return v;
		}

		@Override
		public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position,
				long id) {
			// Passes the photo strip, the tapped position and the activity to
			// WUtils.launchPhotosHListView.
			WUtils.launchPhotosHListView(parent, position, mActivity);
		}

		@Override
		protected PerspectiveActivity.OfflineUIHandler<ClientVisit> onCreateOfflineUIHandler() {
			return new PerspectiveActivity.SimpleOfflineUIHandler<ClientVisit>(this);
		}
		
		@Override
		public void onClick(View v) {
			// Collapse and expand clicks toggle the item's id in mMapExpands and mark it for
			// animation. notifyDataSetChanged then rebinds, and getView runs the animation. Other
			// ids, such as delete, go to the base class.
			if(v.getId() == R.id.viewCollapse || v.getId() == R.id.viewClickExpand){
				ClientVisit item = (ClientVisit) v.getTag();
				if(mMapExpands.containsKey(item.getId())){
					mMapExpands.remove(item.getId());
				}else{
					mMapExpands.put(item.getId(), item.getId());
				}
				
				mAnimateId = item.getId();
				notifyDataSetChanged();
			}else{
				super.onClick(v);
			}
		}
	}
	
	protected static class RecordMarkAdapter extends HideableAdapter{
		/**
		 * Inflated once in the constructor. getView ignores convertView and returns this same view
		 * for every position.
		 */
		View mConvertView;
		public RecordMarkAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.clientvisit_adapter_recordmark);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	/**
	 * Shows a single prebuilt banner. setValue picks the icon by mIsVisit and the text by
	 * view_type "1", "2" or "4", with new_num inserted into the string. Any other view_type leaves
	 * the text unchanged.
	 */
	public static class ClientNewAddAdapter extends HideableAdapter{
		private Context mContext;
		protected View mConvertView;
		protected ImageView mImageIcon;
		protected TextView mTextViewInfo;
		private boolean mIsVisit;
		public ClientNewAddAdapter(Context context, boolean isVisit) {
			mContext = context;
			mIsVisit = isVisit;
			// Inflated with a null root, so the view is not attached to any parent here.
			mConvertView = LayoutInflater.from(mContext).inflate(R.layout.clientvisit_adapter_newadd, null);
			mImageIcon = (ImageView) mConvertView.findViewById(R.id.ivIcon);
			mTextViewInfo = (TextView) mConvertView.findViewById(R.id.tvInfo);
		}
		public void setValue(String view_type,String new_num) {
			if (mIsVisit) {
				mImageIcon.setImageResource(R.drawable.visit_new_record);
				if ("1".equals(view_type)) {
					mTextViewInfo.setText(mContext.getString(R.string.clientvisit_all_new_add, new_num));
				} else if ("2".equals(view_type)) {
					mTextViewInfo.setText(mContext.getString(R.string.clientvisit_xiashu_new_add, new_num));
				}else if("4".equals(view_type)){
					mTextViewInfo.setText(mContext.getString(R.string.clientvisit_xiashu_new_addex, new_num));
				}
			} else {
				mImageIcon.setImageResource(R.drawable.manage_new_client);
				if ("1".equals(view_type)) {
					mTextViewInfo.setText(mContext.getString(R.string.clientmanage_all_new_add, new_num));
				} else if ("2".equals(view_type)) {
					mTextViewInfo.setText(mContext.getString(R.string.clientmanage_xiashu_new_add, new_num));
				}else if("4".equals(view_type)){
					mTextViewInfo.setText(mContext.getString(R.string.clientmanage_xiashu_new_addex, new_num));
				}
			}
		}
		@Override
		public Object getItem(int position) {
			// Returns a fixed non-null string whatever the position.
			return "a";
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
}
