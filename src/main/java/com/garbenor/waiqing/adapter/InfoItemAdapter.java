/*
 * Backs a list of label-and-value rows drawn as grouped table cells, with optional spacer rows and
 * a blank row pinned at the top. Each InfoItem is drawn by a FillItemViewProvider: the built-in
 * row provider, a divider provider, or one supplied by the item. The provider's index in the
 * registered list becomes the Android view type. Rows that count as blank split the list into
 * groups, and each row's background is chosen from whether its neighbours are blank. A
 * view-to-item map lets one row be rebound in place. Static helpers search every section of a
 * SectionAdapter for an item by id, change it and notify the adapter that owns it.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.ui.InfoItemAddInterceptPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class InfoItemAdapter extends HideableSetAdapter<InfoItemAdapter.InfoItem> implements View.OnClickListener,InfoItemFinder{
	
	private boolean mIsFindStyle;
	private boolean mIsLimitNameWidth;
	private OnChildViewClickListener mOnChildViewClickListener;
	private boolean mAutoAddTopBlank;
	private int mTopBlankHeight;
	private BaseActivity mActivity;
	
	/**
	 * Caps how many providers can be registered. The same number is also the view type of the top
	 * spacer, one past the highest provider index.
	 */
	private int mViewProviderMaxCount = 16;
	/**
	 * List order sets the view types: the constructor registers the divider provider first (type
	 * 0) and the default row provider second (type 1).
	 */
	private List<FillItemViewProvider> mRegisteredViewProviders = new ArrayList<FillItemViewProvider>();
	
	private DividerProvider mDividerProvider;
	private InfoItemProvider mInfoItemProvider;
	/**
	 * Bidirectional, so each view maps to one item and each item to one view. notifyItemChanged
	 * uses it to find the row currently showing an item.
	 */
	private DualHashBidiMap<View, InfoItem> mMapItemToView = new DualHashBidiMap<View, InfoItem>();
	
	/**
	 * When false, rows get the non-selector backgrounds and the check/arrow image loses its click
	 * listener on every bind.
	 */
	protected boolean mEnable = true;
	
	public interface InfoItemUpdater{
		public void onUpdateInfoItem(InfoItem ii,FindActivity.FindResult fr);
	}
	
	public interface InfoItemDisplayer{
		public boolean displayInfo(TextView tvInfo,CharSequence info);
	}
	
	/**
	 * Describes one row, and most setters return this so calls can be chained. The id, held by
	 * IDObject, is what the lookup helpers match. mName is only the displayed label and falls back
	 * to the id.
	 */
	public static class InfoItem extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public CharSequence mName;
		public int mNameColorResId = com.garbenor.library.R.color.normal_black;
		public int mNameIcon;
		public CharSequence mInfo;
		public CharSequence mRefreshInfo;
		public int mInfoColorResId = com.garbenor.library.R.color.gray;
		/**
		 * Only the value 1 is checked when binding: it gives a single ellipsized line, and any
		 * other value allows several lines.
		 */
		public int mMaxLines = Integer.MAX_VALUE;
		public boolean mIsRefresh;
		public boolean mShowArrow;
		public int mArrowResId;
		public boolean mIsOnLongClick;
		public boolean mIsCheck;
		public boolean mUseEdit;
		public boolean mIsShowDel;
		public int mEditInputType = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		public InfoItemDisplayer mDisplayer;
		public FillItemViewProvider mViewProvider;
		public InfoItemUpdater mInfoItemUpdater;
		public PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler mChildViewClickHandler;
		public Object mExtra;
		public FindActivity.FindResult mFindResult;
		
		public boolean mIsEditing;
		
		public InfoItem(String id) {
			super(id);
			this.mName = id;
		}
		public InfoItem(String id,String name){
			super(id);
			
			this.mName = name;
		}
		
		public static InfoItem build(int nameResId){
			return new InfoItem(XApplication.getApplication().getString(nameResId));
		}
		
		public static InfoItem build(int tagResId,String name){
			return build(XApplication.getApplication().getString(tagResId),name);
		}
		
		public static InfoItem build(String tag,String name){
			return new InfoItem(tag,name);
		}
		
		/**
		 * Builds a placeholder row whose id and name are both the literal string "null".
		 */
		public static InfoItem buildNull(){
			return new InfoItem("null");
		}
		
		public static InfoItem buildFillItem(int nameResId){
			return buildFillItem(WUtils.getString(nameResId));
		}
		
		/**
		 * A fill item is one showing the default arrow, so it can be clicked to enter a value.
		 */
		public static InfoItem buildFillItem(String name){
			return new InfoItem(name).showArrow(true);
		}
		
		public static InfoItem buildMustFillItem(int nameResId){
			return buildMustFillItem(WUtils.getString(nameResId));
		}
		
		public static InfoItem buildMustFillItem(String name){
			return new InfoItem(name).showArrow(true).nameColorResId(R.color.must_fit_light);
		}
		
		public InfoItem name(String name){
			this.mName = name;
			return this;
		}
		
		public InfoItem nameColorResId(int nameColorResId){
			this.mNameColorResId = nameColorResId;
			return this;
		}
		
		public InfoItem nameIcon(int nameIcon){
			this.mNameIcon = nameIcon;
			return this;
		}
		
		public InfoItem info(CharSequence info){
			this.mInfo = info;
			return this;
		}
		
		public InfoItem infoColorResId(int infoColorResId){
			this.mInfoColorResId = infoColorResId;
			return this;
		}
		
		public InfoItem refreshInfo(CharSequence refreshInfo){
			this.mRefreshInfo = refreshInfo;
			return this;
		}
		
		public InfoItem isRefresh(boolean isRefresh){
			this.mIsRefresh = isRefresh;
			return this;
		}
		
		public InfoItem showArrow(boolean showArrow){
			this.mShowArrow = showArrow;
			return this;
		}
		
		/**
		 * A non-zero resource both replaces the default arrow and switches mShowArrow on, and zero
		 * switches it off. updateView then draws the image in the check ImageView, which is
		 * clickable.
		 */
		public InfoItem arrowResId(int arrowResId){
			this.mArrowResId = arrowResId;
			this.mShowArrow = arrowResId != 0;
			return this;
		}
		
		public InfoItem isCheck(boolean isCheck){
			this.mIsCheck = isCheck;
			return this;
		}
		
		public InfoItem singleLine(boolean singleLine){
			this.mMaxLines = singleLine ? 1 : Integer.MAX_VALUE;
			return this;
		}
		
		public InfoItem displayer(InfoItemDisplayer displayer){
			this.mDisplayer = displayer;
			return this;
		}
		
		public InfoItem viewProvider(FillItemViewProvider viewProvider){
			this.mViewProvider = viewProvider;
			return this;
		}
		
		public InfoItem infoItemUpdater(InfoItemUpdater iiu){
			this.mInfoItemUpdater = iiu;
			return this;
		}
		
		public InfoItem childViewClickHandler(PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler handler){
			this.mChildViewClickHandler = handler;
			return this;
		}
		
		public InfoItem useEdit(boolean useEdit){
			this.mUseEdit = useEdit;
			return this;
		}
		
		public InfoItem editInputType(int editInputType){
			this.mEditInputType = editInputType;
			return this;
		}
		
		public InfoItem isShowDel(boolean isShowDel){
			this.mIsShowDel = isShowDel;
			return this;
		}
		
		public InfoItem extra(Object extra){
			this.mExtra = extra;
			return this;
		}
		
		public boolean equalTextId(int res){
			return getId().equals(XApplication.getApplication().getString(res));
		}
		
		/**
		 * True only for the default arrow. A row with a custom arrow image is clicked through that
		 * image instead.
		 */
		public boolean canClick(){
			return mShowArrow && mArrowResId == 0;
		}
		
		public boolean isFillItem(){
			return mShowArrow;
		}
		
		public InfoItem setCannotFill(){
			return showArrow(false);
		}
		
		/**
		 * The result is stored even when null, but only a non-null result changes the display.
		 * With no updater, its showString becomes the info text, otherwise the updater decides.
		 * Either way the refresh spinner is cleared.
		 */
		public InfoItem update(FindActivity.FindResult fr){
			mFindResult = fr;
			if(fr != null){
				if(mInfoItemUpdater == null){
					info(fr.showString);
				}else{
					mInfoItemUpdater.onUpdateInfoItem(this, fr);
				}
				mIsRefresh = false;
			}
			return this;
		}
	}
	
	/**
	 * Draws a blank spacer of fixed height. It does not implement BlankChecker, so isBlank treats
	 * every row it draws as blank, and the rows on either side get top or bottom corners.
	 */
	public static class DividerProvider implements FillItemViewProvider{
		
		BlankAdapter mBlankAdapter;
		
		public DividerProvider(int heightPixel){
			mBlankAdapter = new BlankAdapter(heightPixel);
		}
		
		@Override
		public View getView(int position, InfoItem item, View convertView,
				ViewGroup parent,InfoItemAdapter adapter) {
			return mBlankAdapter.getView(position, convertView, parent);
		}
	}
	
	/**
	 * Default provider for items with no mViewProvider. It reuses the holder stored in the convert
	 * view's tag, rebinds it with updateView, then picks the background.
	 */
	private static class InfoItemProvider implements FillItemViewProvider,BlankChecker{

		@Override
		public boolean isBlank(InfoItem ii) {
			return false;
		}

		@Override
		public View getView(int position, InfoItem item, View convertView,
				ViewGroup parent,InfoItemAdapter adapter) {
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = adapter.onCreateViewHolder(parent);
				convertView = viewHolder.mItemView;
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			InfoItem i = item;
			adapter.updateView(viewHolder, i);
			// Uses the non-short-circuit &. A row counts as clickable only when the default arrow
			// ended up visible after binding and the adapter is enabled.
			boolean clickable = viewHolder.mViewArrow.getVisibility() == View.VISIBLE
								&
								adapter.mEnable;
			adapter.setBackground(viewHolder.mViewBackground, position, clickable);
			return convertView;
		}
		
	}
	
	/**
	 * Draws one row. The adapter is passed so custom providers can reuse its holder, binding and
	 * background helpers.
	 */
	public static interface FillItemViewProvider{
		public View getView(int position, InfoItem item, View convertView, ViewGroup parent,InfoItemAdapter adapter);
	}
	
	/**
	 * A provider implementing this decides for each item whether its row counts as blank. A
	 * provider without it makes every row it draws count as blank.
	 */
	public static interface BlankChecker{
		public boolean isBlank(InfoItem ii);
	}

	private static class ViewHolder{
		@ViewInject(id=R.id.viewBg)
		View mViewBackground;
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id=R.id.tvInfo)
		TextView mTextViewInfo;
		@ViewInject(id=R.id.ivArrow)
		ImageView mViewArrow;
		@ViewInject(id=R.id.pb)
		View mViewRefresh;
		@ViewInject(id=R.id.ivCheck)
		ImageView mImageViewCheck;
		@ViewInject(id=R.id.viewDel)
		View mViewDel;
		
		@ViewInject(id=R.id.etInfo)
		EditText mEditTextInfo;
		
		View mItemView;
		
		public ViewHolder(View itemView){
			mItemView = itemView;
			// Storing the holder in the tag is what lets InfoItemProvider get it back from a
			// recycled convertView.
			itemView.setTag(this);
		}
	}
	
	public InfoItemAdapter(){
		this(false);
	}
	
	public InfoItemAdapter(boolean isFindStyle){
		mIsFindStyle = isFindStyle;
		
		// Dividers are 14dp tall, converted to pixels once, here in the constructor.
		int blankHeight = SystemUtils.dipToPixel(XApplication.getApplication(),14);
		mDividerProvider = new DividerProvider(blankHeight);
		mInfoItemProvider = new InfoItemProvider();
		registerFillItemViewProvider(mDividerProvider);
		registerFillItemViewProvider(mInfoItemProvider);
	}
	
	public InfoItemAdapter setActivity(BaseActivity activity){
		mActivity = activity;
		return this;
	}
	
	public InfoItemAdapter setIsLimitNameWidth(boolean isLimit){
		mIsLimitNameWidth = isLimit;
		return this;
	}
	
	/**
	 * Default spacer height is 14dp, the same as a divider.
	 */
	public InfoItemAdapter setAutoAddTopBlack(boolean autoAddTopBlank){
		return setAutoAddTopBlack(autoAddTopBlank, SystemUtils.dipToPixel(XApplication.getApplication(),14));
	}
	
	public InfoItemAdapter setAutoAddTopBlack(boolean autoAddTopBlank,int heightPixel){
		mAutoAddTopBlank = autoAddTopBlank;
		mTopBlankHeight = heightPixel;
		return this;
	}
	
	public InfoItemAdapter setOnChildViewClickListener(OnChildViewClickListener l){
		mOnChildViewClickListener = l;
		return this;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The top spacer is made once and reused as it is. Its view type is unique, so a recycled
		// convertView here is always an earlier spacer.
		if(mAutoAddTopBlank && position == 0){
			if(convertView == null){
				convertView = new View(parent.getContext());
				convertView.setMinimumHeight(mTopBlankHeight);
			}
		}else{
			InfoItem i = (InfoItem)getItem(position);
			FillItemViewProvider provider = getInfoItemViewProvider(i);
			convertView = provider.getView(position, i, convertView, parent, this);
			// Drops the item's old view first so the map keeps a single entry per item. Putting
			// convertView then replaces any item that view was showing before it was recycled.
			mMapItemToView.removeValue(i);
			mMapItemToView.put(convertView, i);
		}
		return convertView;
	}
	
	public boolean isBlank(int position){
		return (position == 0 && mAutoAddTopBlank) ? true : isBlank((InfoItem)getItem(position));
	}
	
	/**
	 * A null item counts as blank, as does the top spacer position. An item with no provider is a
	 * normal row, so two adjacent default rows join into one group.
	 */
	public boolean isBlank(InfoItem ii){
		if(ii != null){
			if(ii.mViewProvider == null){
				return false;
			}
			// InfoItemProvider returns false here, so an item explicitly set to the default
			// provider still counts as a normal row.
			if(ii.mViewProvider instanceof BlankChecker){
				return ((BlankChecker)ii.mViewProvider).isBlank(ii);
			}
			return true;
		}
		return true;
	}
	
	public ViewHolder onCreateViewHolder(ViewGroup parent){
		// Each holder is also registered as the delete button's click listener, so delete clicks
		// reach onClick with the item stored in the button's tag.
		ViewHolder vh = new ViewHolder(SystemUtils.inflate(parent.getContext(), R.layout.adapter_infoitem));
		FinalActivity.initInjectedView(vh, vh.mItemView);
		vh.mViewDel.setOnClickListener(this);
		// Find style takes priority: when it is on, the name-width limit is ignored.
		if(mIsFindStyle){
			SystemUtils.setTextColorResId(vh.mTextViewInfo, com.garbenor.library.R.color.gray);
			View v = vh.mItemView.findViewById(R.id.viewInfo);
			WUtils.setViewMarginLeft(v, SystemUtils.dipToPixel(parent.getContext(), 16));
		}else if(mIsLimitNameWidth){
			WUtils.setViewLayoutParamsWidth(vh.mTextViewName, SystemUtils.dipToPixel(parent.getContext(), 90));
		}
		return vh;
	}
	
	public void updateView(ViewHolder vh,InfoItem i){
		Context context = vh.mItemView.getContext();
		vh.mImageViewCheck.setTag(i);
		if(i.mNameIcon == 0){
			vh.mTextViewName.setText(i.mName);
		}else{
			// A one-character placeholder is replaced by the icon through an ImageSpan over index
			// 0 to 1, and the name is appended after it.
			SpannableStringBuilder ssb = new SpannableStringBuilder("#");
			ssb.setSpan(new ImageSpan(context, i.mNameIcon, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(i.mName);
			vh.mTextViewName.setText(ssb);
		}
		if(mIsFindStyle){
			SystemUtils.setTextColorResId(vh.mTextViewName, R.color.white);
		}else{
			SystemUtils.setTextColorResId(vh.mTextViewName, i.mNameColorResId);
		}
		
		SystemUtils.setTextColorResId(vh.mTextViewInfo, i.mInfoColorResId);
		// Views are recycled, so single-line mode is set or cleared on every bind, never left from
		// a previous row.
		if(i.mMaxLines == 1){
			vh.mTextViewInfo.setSingleLine();
			vh.mTextViewInfo.setEllipsize(TextUtils.TruncateAt.END);
		}else{
			vh.mTextViewInfo.setSingleLine(false);
		}
		// Three cases. A selected row shows the check mark with no click. An item without a custom
		// arrow shows the default arrow if mShowArrow is set. Otherwise a custom arrow image, when
		// shown, goes in the check ImageView and is made clickable.
		if(isSelected(i)){
			vh.mViewArrow.setVisibility(View.GONE);
			vh.mImageViewCheck.setVisibility(View.VISIBLE);
			vh.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
			vh.mImageViewCheck.setOnClickListener(null);
			vh.mImageViewCheck.setClickable(false);
		}else if(i.mArrowResId == 0){
			vh.mViewArrow.setVisibility(i.mShowArrow ? View.VISIBLE : View.GONE);
			vh.mImageViewCheck.setVisibility(View.GONE);
			vh.mImageViewCheck.setOnClickListener(null);
			vh.mImageViewCheck.setClickable(false);
		}else{
			vh.mViewArrow.setVisibility(View.GONE);
			if(i.mShowArrow){
				vh.mImageViewCheck.setVisibility(View.VISIBLE);
				vh.mImageViewCheck.setImageResource(i.mArrowResId);
				vh.mImageViewCheck.setOnClickListener(this);
			}else{
				vh.mImageViewCheck.setVisibility(View.GONE);
				vh.mImageViewCheck.setOnClickListener(null);
				vh.mImageViewCheck.setClickable(false);
			}
		}
		
		// Resets the text, edit field and hint before the branches below, since a recycled holder
		// may still show another row's edit state.
		vh.mTextViewInfo.setVisibility(View.VISIBLE);
		vh.mEditTextInfo.setVisibility(View.GONE);
		vh.mTextViewInfo.setHint(null);
		
		// Refreshing overrides the arrow and check set above. It shows the spinner and
		// mRefreshInfo, with 20dp of right padding to leave room for the spinner.
		if(i.mIsRefresh){
			vh.mViewRefresh.setVisibility(View.VISIBLE);
			vh.mTextViewInfo.setText(i.mRefreshInfo);
			WUtils.setPaddingRight(vh.mTextViewInfo, SystemUtils.dipToPixel(context, 20));
			vh.mViewArrow.setVisibility(View.GONE);
			vh.mImageViewCheck.setVisibility(View.GONE);
		}else{
			vh.mViewRefresh.setVisibility(View.GONE);
			
			InfoItemDisplayer ide = i.mDisplayer;
			if(ide == null){
				if(i.mUseEdit){
					vh.mViewArrow.setVisibility(View.GONE);
					setUseEditUI(vh.mEditTextInfo, vh.mTextViewInfo, i);
				}else{
					vh.mTextViewInfo.setText(i.mInfo);
				}
			}else{
				// A displayer returning false means it did not handle the text, so the plain info
				// is set as a fallback.
				if(!ide.displayInfo(vh.mTextViewInfo, i.mInfo)){
					vh.mTextViewInfo.setText(i.mInfo);
				}
			}
			
			WUtils.setPaddingRight(vh.mTextViewInfo, 0);
		}
		
		if(i.mIsShowDel){
			vh.mViewDel.setTag(i);
			vh.mViewDel.setVisibility(View.VISIBLE);
		}else{
			vh.mViewDel.setVisibility(View.GONE);
		}
		
		// Runs after the arrow logic so that a disabled adapter removes any click listener set for
		// a custom arrow.
		if(!mEnable){
			vh.mImageViewCheck.setOnClickListener(null);
			vh.mImageViewCheck.setClickable(false);
		}
		if(i.mIsOnLongClick){
			vh.mTextViewInfo.setBackgroundResource(R.color.longclick_comment);
		}else{
			vh.mTextViewInfo.setBackgroundResource(0);
		}
	}
	
	public void setBackground(View viewBg,int position,boolean clickable){
		// Neighbours are checked through isBlank. For example, with a top spacer, rows A and B,
		// then a divider: A has a blank before it and gets the top shape, and B has a blank after
		// it and gets the bottom shape. A row between two blanks gets the single shape.
		boolean blankBefore = isBlank(position - 1);
		boolean blankAfter = isBlank(position + 1);
		if(blankBefore && blankAfter){
			viewBg.setBackgroundResource(mIsFindStyle ? R.drawable.side_table_single : (clickable ? R.drawable.selector_gen_table_single : R.drawable.gen_table_single));
		}else if(blankBefore){
			viewBg.setBackgroundResource(mIsFindStyle ? R.drawable.side_table_top : (clickable ? R.drawable.selector_gen_table_top : R.drawable.gen_table_top));
		}else if(blankAfter){
			viewBg.setBackgroundResource(mIsFindStyle ? R.drawable.side_table_bottom : (clickable ? R.drawable.selector_gen_table_bottom : R.drawable.gen_table_bottom));
		}else{
			viewBg.setBackgroundResource(mIsFindStyle ? R.drawable.side_table_middle : (clickable ? R.drawable.selector_gen_table_middle : R.drawable.gen_table_middle));
		}
	}
	
	/**
	 * Same neighbour rule as above, for providers that use their own drawables.
	 */
	public void setBackground(View viewBg,int position,int topResId,int middleResId,int bottomResId,int singleResId){
		boolean blankBefore = isBlank(position - 1);
		boolean blankAfter = isBlank(position + 1);
		if(blankBefore && blankAfter){
			viewBg.setBackgroundResource(singleResId);
		}else if(blankBefore){
			viewBg.setBackgroundResource(topResId);
		}else if(blankAfter){
			viewBg.setBackgroundResource(bottomResId);
		}else{
			viewBg.setBackgroundResource(middleResId);
		}
	}
	
	/**
	 * While editing, the EditText replaces the TextView and takes focus. Otherwise an empty value
	 * shows the hint string in the TextView.
	 */
	public static void setUseEditUI(EditText et,TextView tv,InfoItem i){
		if(i.mIsEditing){
			setEditingStatus(et, tv, i.mInfo);
		}else{
			tv.setVisibility(View.VISIBLE);
			et.setVisibility(View.GONE);
			tv.setText(i.mInfo);
			if(TextUtils.isEmpty(i.mInfo)){
				tv.setHint(R.string.info_item_hint);
			}else{
				tv.setHint(null);
			}
		}
	}
	
	private static void setEditingStatus(EditText et,TextView tv,CharSequence info){
		tv.setVisibility(View.GONE);
		et.setVisibility(View.VISIBLE);
		et.setText(info);
		et.requestFocus();
	}
	/**
	 * Uses only the row's position within a known total, not neighbour blankness. For a total of
	 * 3, position 0 is top, 2 is bottom and 1 is middle, and a total of 1 always gives single.
	 */
	public static void setBackground(View viewBg,int totalSize,int position,int topResId,int middleResId,int bottomResId,int singleResId){
		if(totalSize == 1){
			viewBg.setBackgroundResource(singleResId);
		}else{
			if(position == 0){
				viewBg.setBackgroundResource(topResId);
			}else if(position == totalSize - 1){
				viewBg.setBackgroundResource(bottomResId);
			}else{
				viewBg.setBackgroundResource(middleResId);
			}
		}
	}
	
	@Override
	public Object getItem(int position) {
		// With the top spacer on, adapter position 1 maps to list index 0, so every lookup shifts
		// down by one.
		return mAutoAddTopBlank ? super.getItem(position - 1) : super.getItem(position);
	}
	
	@Override
	public int getCount() {
		int count = super.getCount();
		// The spacer is added only when there are items, so an empty list stays at 0 rows and
		// never shows a lone spacer.
		return mAutoAddTopBlank ? (count > 0 ? count + 1 : 0)  : count;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(mAutoAddTopBlank && position == 0){
			return mViewProviderMaxCount;
		}else{
			InfoItem ii = (InfoItem)getItem(position);
			// Gives the item's provider index in the registration list.
			return mRegisteredViewProviders.indexOf(getInfoItemViewProvider(ii));
		}
	}
	
	/**
	 * Items without their own provider fall back to the built-in row provider.
	 */
	public FillItemViewProvider getInfoItemViewProvider(InfoItem ii){
		return ii.mViewProvider == null ? mInfoItemProvider : ii.mViewProvider;
	}
	
	@Override
	public int getViewTypeCount() {
		// One type for each possible provider slot plus one for the top spacer, 16 + 1 = 17 by
		// default.
		return mViewProviderMaxCount + 1;
	}
	
	public void notifyItemChanged(InfoItem ii){
		// Rebinds only when the item has a view on screen in the map. The recorded view is passed
		// back to the provider as its convertView.
		View view = mMapItemToView.getKey(ii);
		if(view != null){
			getInfoItemViewProvider(ii).getView(indexOf(ii), ii, view, (ViewGroup)view.getParent(), this);
		}
	}
	
	public void registerFillItemViewProvider(FillItemViewProvider provider){
		// Null, duplicate and over-cap providers are ignored, so the view-type indices stay stable
		// and below the spacer type.
		if(provider == null || mRegisteredViewProviders.contains(provider) || 
				mRegisteredViewProviders.size() >= mViewProviderMaxCount){
			return;
		}
		
		mRegisteredViewProviders.add(provider);
	}
	
	public void addDivider(){
		// A divider is a normal list item whose provider is the shared divider provider, which
		// isBlank then treats as blank.
		addItem(new InfoItem("__divider").viewProvider(mDividerProvider));
	}
	
	public InfoItem addItem(int name){
		return addItem(name,"", true);
	}
	
	public InfoItem addItem(String name){
		// The label doubles as the id, so findInfoItemById(String) matches on the name given here.
		InfoItem ii = InfoItem.build(name,name).showArrow(true);
		addItem(ii);
		return ii;
	}
	
	public InfoItem addItem(int name,String info,boolean showArrow){
		InfoItem ii = InfoItem.build(name).info(info).showArrow(showArrow);
		addItem(ii);
		return ii;
	}
	
	public InfoItem addDetailItem(int name){
		InfoItem ii = InfoItem.build(name).showArrow(false);
		addItem(ii);
		return ii;
	}
	
	public InfoItem addMustFitItem(int name){
		return addMustFitItem(WUtils.getString(name));
	}
	
	public InfoItem addMustFitItem(String name){
		InfoItem ii = InfoItem.build(name,name).nameColorResId(R.color.must_fit_light).showArrow(true);
		addItem(ii);
		return ii;
	}
	
	public InfoItem addItemWithArrowResId(int name,int arrowResId){
		InfoItem ii = InfoItem.build(name).arrowResId(arrowResId);
		addItem(ii);
		return ii;
	}

	@Override
	public void addItem(InfoItem ii) {
		mListObject.add(ii);
		onItemAdded(ii);
	}

	@Override
	public void addItem(int location, InfoItem ii) {
		mListObject.add(location,ii);
		onItemAdded(ii);
	}
	
	/**
	 * The item's provider is registered before notifying, so getItemViewType can find it on the
	 * next layout. Plugins from the activity run after notifying.
	 */
	protected void onItemAdded(InfoItem ii){
		registerFillItemViewProvider(ii.mViewProvider);
		notifyDataSetChanged();
		if(mActivity != null){
			for(InfoItemAddInterceptPlugin plugin : mActivity.getPlugins(InfoItemAddInterceptPlugin.class)){
				plugin.onInterceptAddInfoItem(ii);
			}
		}
	}

	@Override
	public <T extends InfoItem> void replaceAll(Collection<T> collection) {
		// Registers every incoming provider before the list is swapped in, for the same view-type
		// reason as onItemAdded.
		for(InfoItem ii : collection){
			registerFillItemViewProvider(ii.mViewProvider);
		}
		super.replaceAll(collection);
	}

	@Override
	public void removeItem(InfoItem ii) {
		mListObject.remove(ii);
		notifyDataSetChanged();
	}
	
	@Override
	public InfoItem findInfoItem(String id) {
		return findInfoItemById(id);
	}
	
	public InfoItem findInfoItemByName(int nameId){
		return findInfoItemByName(WUtils.getString(nameId));
	}
	
	public InfoItem findInfoItemByName(String name){
		// TextUtils.equals compares text content and accepts null, so an item with a null name
		// matches a null argument. The first match in list order wins.
		for(InfoItem item : mListObject){
			if(TextUtils.equals(item.mName, name)){
				return item;
			}
		}
		return null;
	}
	
	public InfoItem findInfoItemById(int res){
		for(InfoItem item : mListObject){
			if(item.equalTextId(res)){
				return item;
			}
		}
		return null;
	}
	
	public InfoItem findInfoItemById(String id){
		for(InfoItem item : mListObject){
			if(item.getId().equals(id)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Compares by reference, not by id, so a different item with the same id does not match.
	 */
	public boolean containInfoItem(InfoItem item){
		for(InfoItem i : mListObject){
			if(i == item){
				return true;
			}
		}
		return false;
	}
	
	public boolean containInfoItemId(String id){
		for(InfoItem i : mListObject){
			if(i.getId().equals(id)){
				return true;
			}
		}
		return false;
	}

	/**
	 * An item found in the tag goes to its own handler first. The adapter-wide listener is then
	 * called whether or not the tag held an item, and gets the raw tag object, which may be null.
	 */
	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		if(obj != null && obj instanceof InfoItem){
			InfoItem ii = (InfoItem)obj;
			if(ii.mChildViewClickHandler != null){
				ii.mChildViewClickHandler.onHandleChildViewClicked(ii, v.getId(), v);
			}
		}
		if(mOnChildViewClickListener != null){
			mOnChildViewClickListener.onChildViewClicked(this, obj, v.getId(), v);
		}
	}
	
	public static void updateInfoItem(SectionAdapter sectionAdapter,int nameId,FindActivity.FindResult result){
		updateInfoItem(sectionAdapter, WUtils.getString(nameId), result);
	}
	
	/**
	 * A null result does nothing and does not look the item up. When the item is found, the owning
	 * section adapter is notified, not the whole SectionAdapter.
	 */
	public static void updateInfoItem(SectionAdapter sectionAdapter,String id,FindActivity.FindResult result){
		if(result != null){
			InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
			if(wrapper.mFinderAdapter != null){
				wrapper.mInfoItem.update(result);
				wrapper.mFinderAdapter.notifyDataSetChanged();
			}
			wrapper.recycle();
		}
	}
	
	public static void updateInfoItem(SectionAdapter sectionAdapter,int infoItemId,CharSequence info){
		updateInfoItem(sectionAdapter, XApplication.getApplication().getString(infoItemId), info);
	}
	
	public static void updateInfoItem(SectionAdapter sectionAdapter,String id,CharSequence info){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		if(wrapper.mFinderAdapter != null){
			// With no updater, the text is set directly and the spinner cleared. With an updater,
			// the text is wrapped in a FindResult using the same string for both fields, with null
			// becoming an empty string, so the updater runs as it would after a search.
			InfoItem infoItem = wrapper.mInfoItem;
			if(infoItem.mInfoItemUpdater == null){
				infoItem.info(info).isRefresh(false);
			}else{
				String showString = info == null ? "" : info.toString();
				infoItem.update(new FindActivity.FindResult(showString,showString));
			}
			wrapper.mFinderAdapter.notifyDataSetChanged();
		}
		wrapper.recycle();
	}
	
	public static void updateInfoItem(SectionAdapter sectionAdapter,int infoItemId,CharSequence info,boolean arrowVisible){
		updateInfoItem(sectionAdapter, 
				XApplication.getApplication().getString(infoItemId), info,arrowVisible);
	}
	
	/**
	 * Sets arrow visibility and info together. mArrowResId is left as it is, so a custom arrow
	 * image still wins over the default arrow.
	 */
	public static void updateInfoItem(SectionAdapter sectionAdapter,String id,CharSequence info,boolean arrowVisible){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		if(wrapper.mFinderAdapter != null){
			InfoItem infoItem = wrapper.mInfoItem;
			infoItem.showArrow(arrowVisible).info(info);
			wrapper.mFinderAdapter.notifyDataSetChanged();
		}
		wrapper.recycle();
	}
	
	public static void updateInfoItemArrow(SectionAdapter sectionAdapter,int infoItemId,boolean arrowVisible){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, WUtils.getString(infoItemId));
		if(wrapper.mFinderAdapter != null){
			InfoItem infoItem = wrapper.mInfoItem;
			infoItem.showArrow(arrowVisible);
			wrapper.mFinderAdapter.notifyDataSetChanged();
		}
		wrapper.recycle();
	}
	
	public static void updateInfoItemArrowResId(SectionAdapter sectionAdapter,int infoItemId,int arrowResId){
		updateInfoItemArrowResId(sectionAdapter, 
				XApplication.getApplication().getString(infoItemId), arrowResId); 
	}
	
	public static void updateInfoItemArrowResId(SectionAdapter sectionAdapter,String id,int arrowResId){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		if(wrapper.mFinderAdapter != null){
			InfoItem infoItem = wrapper.mInfoItem;
			infoItem.arrowResId(arrowResId);
			wrapper.mFinderAdapter.notifyDataSetChanged();
		}
		wrapper.recycle();
	}
	
	public static void updateInfoItemRefresh(SectionAdapter sectionAdapter,int infoItemId,CharSequence refreshInfo){
		updateInfoItemRefresh(sectionAdapter, WUtils.getString(infoItemId), refreshInfo);
	}
	
	/**
	 * Turns the spinner on with the given text. It stays until update, or an update helper that
	 * clears the refresh flag, runs.
	 */
	public static void updateInfoItemRefresh(SectionAdapter sectionAdapter,String id,CharSequence refreshInfo){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		if(wrapper.mFinderAdapter != null){
			InfoItem infoItem = wrapper.mInfoItem;
			infoItem.isRefresh(true).refreshInfo(refreshInfo);
			wrapper.mFinderAdapter.notifyDataSetChanged();
		}
		wrapper.recycle();
	}
	
	public static void updateInfoItemRefresh(SectionAdapter sectionAdapter,int resId,boolean isRefresh){
		updateInfoItemRefresh(sectionAdapter, XApplication.getApplication().getString(resId), isRefresh);
	}
	
	public static void updateInfoItemRefresh(SectionAdapter sectionAdapter,String id,boolean isRefresh){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		if(wrapper.mFinderAdapter != null){
			InfoItem infoItem = wrapper.mInfoItem;
			infoItem.isRefresh(isRefresh);
			wrapper.mFinderAdapter.notifyDataSetChanged();
		}
		wrapper.recycle();
	}
	
	/**
	 * Returns true only if some section held the item. Removal goes through that section adapter's
	 * removeItem.
	 */
	public static boolean removeInfoItem(SectionAdapter sectionAdapter,String id){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		boolean ret = false;
		if(wrapper.mFinderAdapter != null){
			wrapper.mFinderAdapter.removeItem(wrapper.mInfoItem);
			wrapper.recycle();
			ret = true;
		}
		return ret;
	}
	
	public static InfoItem findInfoItemById(SectionAdapter sectionAdapter,int resId){
		return findInfoItemById(sectionAdapter, WUtils.getString(resId));
	}
	
	public static InfoItem findInfoItemById(SectionAdapter sectionAdapter,String id){
		InfoItemFinderWrapper wrapper = findInfoItem(sectionAdapter, id);
		return wrapper.mInfoItem;
	}
	
	/**
	 * Searches the sections in order and stops at the first that finds the id. A null
	 * mFinderAdapter in the returned wrapper means no section had the item.
	 */
	private static InfoItemFinderWrapper findInfoItem(SectionAdapter sectionAdapter,String id){
		InfoItemFinderWrapper wrapper = InfoItemFinderWrapper.getInstance();
		// The shared wrapper from getInstance is cleared first so a result from an earlier lookup
		// cannot be returned for this one.
		wrapper.setInfoItemFinderWrapper(null,null);
		for(BaseAdapter adapter : sectionAdapter.getAllSectionAdapter()){
			// Sections that cannot look up InfoItems, such as plain adapters, are skipped.
			if(!(adapter instanceof InfoItemFinder)){
				continue;
			}
			InfoItemFinder aif = (InfoItemFinder)adapter;
			InfoItem ii = aif.findInfoItem(id);
			if(ii != null){
				wrapper.setInfoItemFinderWrapper(ii, aif);
				break;
			}
		}
		return wrapper;
	}

	/**
	 * Notifies so every visible row rebinds with the new click state and background.
	 */
	public void setEnable(boolean enable){
		mEnable = enable;
		notifyDataSetChanged();
	}
}
