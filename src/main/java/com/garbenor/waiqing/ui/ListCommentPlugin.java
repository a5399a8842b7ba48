/*
 * Adds comments to the rows of a PerspectiveActivity list: an input bar for writing or replying,
 * an expandable and pageable comment list under each row, and posting, fetching and deleting
 * comments through three runners registered on AndroidEventManager. Row clicks reach onClick,
 * which pushes an event whose first parameter is an item or comment id, plus a HashMap of form
 * values. onHandleEventEnd reads each result back, adjusts the item's comment count and updates
 * mMapItemIdToCommentInfo. updateCommentViews then draws each row from that map. The build*Event
 * methods work before or after setActivity, because both places register the activity handler.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.PerspectiveTabActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ListCommentPlugin<T extends IDObject & ListCommentPlugin.ListCommentItemBase> extends ActivityPlugin<PerspectiveActivity<T>>
																	implements View.OnClickListener,XBaseActivity.ActivityEventHandler{
	
	@ViewInject(id=R.id.viewInput)
	protected View mViewInput;
	@ViewInject(id=R.id.viewTalk)
	protected View mViewTalk;
	@ViewInject(id=R.id.btnSend)
	protected View mBtnSend;
	@ViewInject(id=R.id.etTalk)
	protected EditText mEdtTalk;
	@ViewInject(id=R.id.btnBack)
	protected View mBtnBack;
	
	/**
	 * Per-item comment state. show_comment means the list under the row is expanded, comments
	 * collects every page loaded so far, and httpPageParam holds the paging data of the last
	 * fetched page, null until a fetch succeeds.
	 */
	public static class CommentInfo{
		public boolean show_comment;
		public List<Comment> comments = new ArrayList<Comment>();
		public HttpPageParam httpPageParam;
	}
	
	/**
	 * Footer section of a row's comment list: one inflated "load more" view with its progress bar
	 * hidden, shown or hidden per bind through setIsShow.
	 */
	public static class ShowMoreCommentAdapter extends HideableAdapter{
		
		public View mConvertView;
		public View mViewLoadMore;
		
		public ShowMoreCommentAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.adapter_comment_more);
			
			TextView tv = (TextView)mConvertView.findViewById(R.id.tv);
			tv.setText(R.string.bottom_load_loadmore);
			
			mViewLoadMore = mConvertView.findViewById(R.id.viewLoadMore);
			mConvertView.findViewById(R.id.pb).setVisibility(View.GONE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The same inflated view is returned for every position and convertView is ignored, so
			// the click listener and tag set on mViewLoadMore stay in place.
			return mConvertView;
		}
	}
	
	/**
	 * If the activity implements this, setActivity keeps it, and each hook gets the request value
	 * map just before the matching event is pushed, so the activity can add fields; the delete
	 * hook also receives the Comment.
	 */
	public interface CommentCallback{
		public void onInterceptGetCommList(HashMap<String,String> values);
		public void OnInterceptAddComm(HashMap<String,String> values);
		public void OnInterceptDelComm(HashMap<String,String> values, Comment item);
	}
	
	/**
	 * getTotalCommCount drives the row's label and whether a fetch is worth making;
	 * addTotalCommCount is called with 1 after a successful add and with -1 after a delete.
	 */
	public interface ListCommentItemBase{
		public int getTotalCommCount();
		public void addTotalCommCount(int num);
	}
	
	protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();
	protected int mAddCommEventCode;
	protected int mDelEventCode;
	
	/**
	 * Keyed by item id. Entries are created on demand in onClick and in the event handler, and
	 * dropped only by clearCommentInfo.
	 */
	protected HashMap<String, CommentInfo> mMapItemIdToCommentInfo = new HashMap<String, ListCommentPlugin.CommentInfo>();
	protected int mCommListEventCode;
	
	/**
	 * Item id that the next sent comment is attached to; it is reset to "" with mReplyId when the
	 * bar hides with an empty draft.
	 */
	protected String mId;
	/**
	 * Id of the comment being replied to, null for a top-level comment; it is sent as comm_id.
	 */
	protected String mReplyId;
	protected InputMethodManager mInputMethodManager;
	
	/**
	 * When set, this view is hidden during comment mode instead of the hlv view or the tab
	 * buttons.
	 */
	protected View mHideViewWhenComment;
	
	protected CommentCallback mCommentCallback;
	
	@SuppressWarnings("unchecked")
	public ListCommentPlugin<T> buildAddCommEvent(int eventCode,String url){
		// The assignment keeps the code for onHandleEventEnd. If no activity is attached yet,
		// setActivity registers the handler later.
		mEventManager.registerEventRunner(mAddCommEventCode = eventCode, new CommentRunner(url));
		if(mActivity != null){
			mActivity.registerActivityEventHandler(mAddCommEventCode, this);
		}
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public ListCommentPlugin<T> buildGetCommEvent(int eventCode,String url){
		mEventManager.registerEventRunner(mCommListEventCode = eventCode, new GetCommentRunner(url));
		if(mActivity != null){
			mActivity.registerActivityEventHandler(mCommListEventCode, this);
		}
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public ListCommentPlugin<T> buildDelCommEvent(int eventCode,String url){
		mEventManager.registerEventRunner(mDelEventCode = eventCode, new CommentDelRunner(url));
		if(mActivity != null){
			mActivity.registerActivityEventHandler(mDelEventCode, this);
		}
		return this;
	}
	
	public ListCommentPlugin<T> setHideViewWhenComment(View v){
		mHideViewWhenComment = v;
		return this;
	}
	
	@Override
	public void setActivity(PerspectiveActivity<T> activity) {
		super.setActivity(activity);
		// Fills the @ViewInject fields from the activity's decor view; the view fields stay null
		// until this runs.
		FinalActivity.initInjectedView(this, ListCommentPlugin.class,activity.getWindow().getDecorView());
		
		mViewTalk.setVisibility(View.GONE);
		mBtnBack.setVisibility(View.GONE);
		
		mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mBtnSend.setOnClickListener(this);
		
		if(activity instanceof CommentCallback){
			mCommentCallback = (CommentCallback) activity;
		}
		
		// Event codes start at 0, so a positive code means its build method ran before the
		// activity was attached.
		if(mAddCommEventCode > 0){
			mActivity.registerActivityEventHandler(mAddCommEventCode, this);
		}
		if(mCommListEventCode > 0){
			mActivity.registerActivityEventHandler(mCommListEventCode, this);
		}
		if(mDelEventCode > 0){
			mActivity.registerActivityEventHandler(mDelEventCode, this);
		}
	}
	
	public void clearCommentInfo(){
		mMapItemIdToCommentInfo.clear();
		// Redrawing the rows with an empty map collapses every expanded comment list.
		mActivity.invalidateViews();
	}
	
	@Override
	public boolean onBackPressed() {
		// The bar and the keyboard are closed first; the value from super still decides whether
		// back is consumed.
		hideCommentMode();
		return super.onBackPressed();
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// a touch outside the input bar leaves comment mode
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			// Raw coordinates are screen coordinates, so the bar's rectangle is moved to its
			// screen position before the hit test.
			int x = (int)ev.getRawX();
			int y = (int)ev.getRawY();
			Rect r = new Rect();
			int[] location = new int[2];
			boolean bHide = true;
			mViewTalk.getGlobalVisibleRect(r);
			mViewTalk.getLocationOnScreen(location);
			// offsetTo keeps the width and height from getGlobalVisibleRect but places the
			// rectangle at the screen location, so that it matches getRawX and getRawY.
			r.offsetTo(location[0], location[1]);
			if(r.contains(x, y)){
				bHide = false;
			}
			if(bHide){
				hideCommentMode();
			}
		}
		// Returning false lets the touch go on to normal dispatch, even when it closed comment
		// mode.
		return false;
	}
	
	public void prepareComment(String id,String replyId){
		mId = id;
		mReplyId = replyId;
		showCommentMode();
	}
	
	public void showCommentMode(){
		// Without a custom view, the hlv view of this activity is hidden, or that of its parent; a
		// PerspectiveTabActivity parent hides its tab buttons instead.
		if(mHideViewWhenComment == null){
			Activity parent = mActivity.getParent();
			if(parent == null){
				WUtils.hideView(mActivity, R.id.hlv);
			}else{
				if(parent instanceof PerspectiveTabActivity){
					((PerspectiveTabActivity)parent).hideTabButtonView();
				}else{
					WUtils.hideView(parent, R.id.hlv);
				}
			}
		}else{
			mHideViewWhenComment.setVisibility(View.GONE);
		}
		mViewTalk.setVisibility(View.VISIBLE);
		mEdtTalk.requestFocus();
		mInputMethodManager.showSoftInput(mEdtTalk, InputMethodManager.SHOW_FORCED);
	}
	
	public void hideCommentMode(){
		if(mHideViewWhenComment == null){
			Activity parent = mActivity.getParent();
			if(parent == null){
				WUtils.showView(mActivity, R.id.hlv);
			}else{
				if(parent instanceof PerspectiveTabActivity){
					((PerspectiveTabActivity)parent).showTabButtonView();
				}else{
					WUtils.showView(parent, R.id.hlv);
				}
			}
		}else{
			mHideViewWhenComment.setVisibility(View.VISIBLE);
		}
		mViewTalk.setVisibility(View.GONE);
		// The target is cleared only when this call hid the keyboard and the draft is empty. Typed
		// text keeps its target, so reopening the bar continues the same comment.
		if(mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0)){
			if(TextUtils.isEmpty(mEdtTalk.getText())){
				mEdtTalk.setHint(R.string.clientvisit_comment_hint);
				mId = "";
				mReplyId = "";
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Tapping the count toggles the list. An expanded list collapses. Otherwise, when the item
		// has comments, an empty cache triggers a first-page fetch and its result expands the
		// list; a filled cache is shown at once. With a count of 0 nothing changes except the
		// refresh.
		if(v.getId() == R.id.tvCommentNum){
			
			T item = (T) v.getTag();
			CommentInfo ci  = mMapItemIdToCommentInfo.get(item.getId());
			if(ci == null){
				ci = new CommentInfo();
				mMapItemIdToCommentInfo.put(item.getId(), ci);
			}
			if(ci.show_comment){
				ci.show_comment = false;
			}else if(item.getTotalCommCount() > 0){
				if(ci.comments.size() == 0){
					HashMap<String, String> values = null;
					if(mCommentCallback != null){
						values = new HashMap<String, String>();
						mCommentCallback.onInterceptGetCommList(values);
					}
					// No HttpPageParam is passed, so the result handler treats this as the first
					// page and clears the cache first.
					mActivity.pushEvent(mCommListEventCode, item.getId(),values);
				}else{
					ci.show_comment = true;
				}
			}
			mActivity.getSetAdapter().notifyDataSetChanged();
		}else if(v.getId() == R.id.viewLoadMore){
			
			T item = (T) v.getTag();
			CommentInfo ci = mMapItemIdToCommentInfo.get(item.getId());
			HashMap<String, String> values = null;
			if(mCommentCallback != null){
				values = new HashMap<String, String>();
				mCommentCallback.onInterceptGetCommList(values);
			}
			// The stored page param travels with the event, and its presence makes the result
			// handler append the page instead of clearing the list.
			mActivity.pushEvent(mCommListEventCode, item.getId(),values,ci == null ? null : ci.httpPageParam);
		}else if(v.getId() == R.id.tvComment){
			T item = (T) v.getTag();
			// A null reply id makes this a top-level comment on the item.
			prepareComment(item.getId(), null);
			setSelection(v);
		}else if(id == R.id.btnSend){
			// Content that is empty after trimming sends nothing, and the bar stays open.
			String content = SystemUtils.getTrimText(mEdtTalk);
			if(!TextUtils.isEmpty(content)){
				HashMap<String,String> values = new HashMap<String, String>();
				values.put("comm_id", mReplyId);
				values.put("content", content);
				if(mCommentCallback != null){
					mCommentCallback.OnInterceptAddComm(values);
				}
				// mId goes in as the first parameter; CommentRunner sends it as "id", and the
				// handler uses it to find the row.
				mActivity.pushEvent(mAddCommEventCode, mId, values);
			}
		}else if(id == R.id.tvDelete){
			// The tag of the delete view is the Comment itself. The request is pushed only after
			// the positive button is pressed, with data_id as the item id and id as the comment
			// id.
			final Comment comment = (Comment) v.getTag();
			if(comment != null){
				mActivity.showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							HashMap<String,String> values = new HashMap<String, String>();
							values.put("data_id", comment.reports_id);
							values.put("id", comment.getId());
							if(mCommentCallback != null){
								mCommentCallback.OnInterceptDelComm(values,comment);
							}
							// The comment id is the first parameter, which the handler matches
							// against the cached list; data_id in the map locates the row.
							mActivity.pushEvent(mDelEventCode, comment.getId(), values);
						}
					}
				});
				
			}
		}else if(id == R.id.tvReply){
			final Comment comment = (Comment) v.getTag();
			if(comment != null){
				// With an empty draft, the bar retargets to this comment at once. If the draft
				// already targets this comment, the bar just reopens. Otherwise a one-item dialog
				// offers to reply here, and choosing it discards the draft.
				if(TextUtils.isEmpty(mEdtTalk.getText())){
					mEdtTalk.setHint(mActivity.getString(R.string.daily_reply_hint, comment.uname));
					prepareComment(comment.reports_id, comment.getId());
					setSelection(v);
				}else{
					if(comment.reports_id.equals(mId) && comment.getId().equals(mReplyId)){
						showCommentMode();
						setSelection(v);
					}else{
						AlertDialog.Builder b = new AlertDialog.Builder(mActivity.getDialogContext());
						String[] items = new String[]{
								mActivity.getString(R.string.daily_reply,comment.uname)
						};
						b.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mEdtTalk.setText(null);
								mEdtTalk.setHint(mActivity.getString(R.string.daily_reply_hint,comment.uname));
								prepareComment(comment.reports_id, comment.getId());
								setSelection(v);
							}
						});
						b.create().show();
					}
				}
			}
		}
	}
	
	private void setSelection(View v){
		// getPositionForView gives -1 when the view is not in the list, and then the list is not
		// scrolled.
		int pos = mActivity.getListView().getPositionForView(v);
		if(pos != -1){
			mActivity.setSelection(pos);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onHandleEventEnd(Event event, XBaseActivity activity) {
		int code = event.getEventCode();
		if(code == mAddCommEventCode){ 
			if(event.isSuccess()){
				mEdtTalk.setText(null);
				hideCommentMode();
				
				String id = (String)event.getParamAtIndex(0);
				Comment comment = (Comment)event.getReturnParamAtIndex(0);
				// The returned Comment is stamped with the item id from parameter 0, so reply and
				// delete can find its row later.
				comment.reports_id = id;
				for(Object item : mActivity.getSetAdapter().getAllItem()){
					if(id.equals(((T)item).getId())){
						((ListCommentItemBase)item).addTotalCommCount(1);
						CommentInfo ci = mMapItemIdToCommentInfo.get(id);
						if(ci == null){
							ci = new CommentInfo();
							mMapItemIdToCommentInfo.put(id, ci);
						}
						// The new comment is appended only when the cache already held every
						// earlier comment. If the count goes from 3 to 4 with 3 cached, it is
						// appended. With only 2 cached, hasMore is set instead so that the
						// load-more footer appears.
						if(ci.comments.size() == ((ListCommentItemBase)item).getTotalCommCount() - 1){
							ci.comments.add(comment);
						}else if(ci.httpPageParam != null){
							ci.httpPageParam.setHasMore(true);
						}
						mActivity.getSetAdapter().notifyDataSetChanged();
						break;
					}
				}
			}
		}else if(code == mCommListEventCode){
			if(event.isSuccess()){
				String id = (String)event.getParamAtIndex(0);
				// Each comment in the page gets the item's id as reports_id, for later reply and
				// delete clicks.
				List<Comment> comments = event.findReturnParam(List.class);
				
				CommentInfo ci = mMapItemIdToCommentInfo.get(id);
				if(ci == null){
					ci = new CommentInfo();
					mMapItemIdToCommentInfo.put(id, ci);
				}
				if(event.findParam(HttpPageParam.class) == null){//第一页
					ci.comments.clear();
				}
				for(Comment c : comments){
					c.reports_id = id;
				}
				ci.comments.addAll(comments);
				// A successful fetch always expands the list, which is how the first tap on the
				// count opens it.
				ci.show_comment = true;
				// The returned page param's hasMore decides whether the load-more footer shows.
				ci.httpPageParam = event.findReturnParam(HttpPageParam.class);
				
				mActivity.invalidateViews();
			}
		}else if(code == mDelEventCode){
			if(event.isSuccess()){
				// Parameter 0 is the comment id. The HashMap parameter carries data_id, which
				// identifies the row.
				String comm_id = (String)event.getParamAtIndex(0);
				HashMap<String, String> values = event.findParam(HashMap.class);
				String id = values.get("data_id");
				for(Object item : mActivity.getSetAdapter().getAllItem()){
					if(id.equals(((T)item).getId())){
						((ListCommentItemBase)item).addTotalCommCount(-1);
						CommentInfo ci = mMapItemIdToCommentInfo.get(id);
						if(ci == null){
							ci = new CommentInfo();
							mMapItemIdToCommentInfo.put(id, ci);
						}
						if(ci.show_comment){
							for(Comment comm : ci.comments){
								if(comm.getId().equals(comm_id)){
									// Removing inside the for-each is safe here only because the
									// break follows at once, so the iterator is never advanced
									// after the change.
									ci.comments.remove(comm);
									mActivity.invalidateViews();
									break;
								}
							}
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Call this once per new row holder: both labels route clicks to onClick, and the nested list
	 * loses its divider.
	 */
	public void initViewHolderBase(ViewHolderBase holder){
		holder.mTextViewCommentNum.setOnClickListener(this);
		holder.mTextViewComment.setOnClickListener(this);
		holder.mListViewComment.setDivider(null);
	}
	
	/**
	 * Call this on every bind, because rows are recycled. The tags let onClick recover the item,
	 * and the nested list stays hidden unless that item is expanded and has cached comments.
	 */
	public void updateCommentViews(ViewHolderBase holder,T item){
		holder.mTextViewCommentNum.setTag(item);
		holder.mTextViewComment.setTag(item);
		holder.mListViewComment.setVisibility(View.GONE);
		if(item.getTotalCommCount() == 0){
			holder.mTextViewCommentNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon_comment_d, 0, 0, 0);
			holder.mTextViewCommentNum.setText(R.string.workreport_no_comment);
			SystemUtils.setTextColorResId(holder.mTextViewCommentNum, com.garbenor.library.R.color.gray);
		}else{
			holder.mTextViewCommentNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon_comment, 0, R.drawable.tour_note_down, 0);
			holder.mTextViewCommentNum.setText(mActivity.getString(R.string.workreport_comment_num,item.getTotalCommCount()));
			SystemUtils.setTextColorResId(holder.mTextViewCommentNum, R.color.blue);
		}
		CommentInfo ci = mMapItemIdToCommentInfo.get(item.getId());
		if(ci != null && ci.show_comment){
			if(ci.comments.size() > 0){
				holder.mTextViewCommentNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon_comment, 0, R.drawable.tour_note_up, 0);
				// The ListView's tag caches its SectionAdapter: comments in section 0 and the
				// load-more footer in section 1. It is built once per row view, and the lookups
				// below rely on that order.
				Object tag = holder.mListViewComment.getTag();
				if(tag == null){
					CommentAdapter commentAdapter = new CommentAdapter(ListCommentPlugin.this);
					ShowMoreCommentAdapter moreCommentAdapter = new ShowMoreCommentAdapter(mActivity);
					moreCommentAdapter.mViewLoadMore.setOnClickListener(ListCommentPlugin.this);
					SectionAdapter sectionAdapter = new SectionAdapter();
					sectionAdapter.addSection(commentAdapter);
					sectionAdapter.addSection(moreCommentAdapter);
					
					holder.mListViewComment.setTag(tag = sectionAdapter);
					holder.mListViewComment.setAdapter(sectionAdapter);
				}
				SectionAdapter sa = (SectionAdapter)tag;
				CommentAdapter commentAdapter = (CommentAdapter)sa.getAllSectionAdapter().get(0);
				ShowMoreCommentAdapter moreCommentAdapter = (ShowMoreCommentAdapter)sa.getAllSectionAdapter().get(1);
				
				// Retagged on each bind so that the footer loads more for the item now shown in
				// this recycled row.
				moreCommentAdapter.mViewLoadMore.setTag(item);
				
				commentAdapter.replaceAll(ci.comments);
				if(ci.httpPageParam != null && ci.httpPageParam.hasMore()){
					moreCommentAdapter.setIsShow(true);
				}else{
					moreCommentAdapter.setIsShow(false);
				}
				holder.mListViewComment.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Posts the value map plus "id" (the item id) and returns the Comment parsed from the response
	 * JSON at return index 0.
	 */
	public static class CommentRunner extends SimpleBaseRunner{
		
		public CommentRunner (String url){
			super(url);
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("id", id);
			JSONObject jo = doPost(event, mUrl, params);
			event.addReturnParam(new Comment(jo));
			event.setSuccess(true);
		}
	}
	
	/**
	 * Posts the value map plus "id" and returns two params: the Comment array parsed from "list",
	 * and an HttpPageParam built from the same JSON.
	 */
	public static class GetCommentRunner extends SimpleBaseRunner{
		
		public GetCommentRunner (String url){
			super(url);
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("id", id);
			addOffset(params, event);
			JSONObject jo = doPost(event, mUrl, params);
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", Comment.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
	}
	
	/**
	 * Posts the value map plus "id" (the comment id here). The response body is ignored, so
	 * success means only that doPost did not throw.
	 */
	public static class CommentDelRunner extends SimpleBaseRunner{
		
		public CommentDelRunner(String url){
			super(url);
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("id", id);
			doPost(event, mUrl, params);
			event.setSuccess(true);
		}
	}
	
	/**
	 * Row views found by id, shared by initViewHolderBase and updateCommentViews.
	 */
	public static class ViewHolderBase{
		@ViewInject(id=R.id.viewComment)
		public View mViewComment;
		
		@ViewInject(id=R.id.tvCommentNum)
		public TextView mTextViewCommentNum;
		@ViewInject(id=R.id.tvComment)
		public TextView mTextViewComment;
		@ViewInject(id=R.id.lvComment)
		public ListView mListViewComment;
	}
}
