/*
 * Shows a paged message list backed by an event runner. onCreate registers a SimpleGetListRunner
 * for mGetListUrl and mModelClazz under mMessageCode. Pull-down refresh and tap-to-load-more both
 * push events with that code and the map from buildHttpValues. Results replace or append to
 * mDataAdapter, which sits inside a SectionAdapter wrapped by a click-driven endless adapter.
 * Subclasses must set the three fields before super.onCreate, since registration reads them there.
 */
package com.garbenor.waiqing.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public abstract class AbsMessageActivity<T> extends PullToRefreshTabButtonActivity{
	
	protected SetBaseAdapter<T> mDataAdapter;
	
	protected String mGetListUrl;
	protected int mMessageCode;
	protected Class<? extends IDObject> mModelClazz;	
	
	public static class ViewHolder{
		@ViewInject(id=R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.tvCompany)
		public TextView mTextViewCompany;
		@ViewInject(id=R.id.tvTime)
		public TextView mTextViewTime;
		@ViewInject(id=R.id.tvContent)
		public TextView mTextViewContent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner is built from the field values at this moment, so a subclass that assigns
		// them after super.onCreate registers a null URL and code 0.
		mEventManager.registerEventRunner(mMessageCode, new SimpleGetListRunner(mGetListUrl, mModelClazz));
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		// Keeping a direct reference to the data section lets the event handlers add or replace
		// items without going through the section wrapper.
		sa.addSection(mDataAdapter = onCreateDataAdapter());
		return sa;
	}

	abstract protected SetBaseAdapter<T> onCreateDataAdapter();
	
	@Override
	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter wrapped) {
		XEndlessAdapter adapter = new ClickEndlessAdapter(this, wrapped);
		// Auto-load is off, so the next page is requested only when the user taps the find_more
		// row.
		adapter.setLoadMoreResId(R.string.find_more).setIsAutoLoad(false);
		return adapter;
	}

	private static class ClickEndlessAdapter extends XEndlessAdapter{

		public ClickEndlessAdapter(Context context, ListAdapter adapter) {
			super(context, adapter);
			// These style the text and pending views inherited from XEndlessAdapter; the 15dp
			// padding is converted to pixels for the device density.
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			mPendingView.setBackgroundResource(com.garbenor.library.R.drawable.gen_list_withe);
			int padding = SystemUtils.dipToPixel(context, 15);
			mPendingView.setPadding(padding, padding, padding, padding);
		}
		
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(mMessageCode,buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(mMessageCode, buildHttpValues());
	}
	
	/**
	 * Both refresh and load-more send this map, which is empty here; subclasses override it to add
	 * query parameters.
	 */
	protected HashMap<String, String> buildHttpValues(){
		
		HashMap<String, String> values = new HashMap<String, String>();
		return values;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		// The first return value is assumed to be the runner's list of T; the cast is unchecked.
		List<T> list = (List<T>) event.getReturnParamAtIndex(0);
		mDataAdapter.addAll(list);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		List<T> list = (List<T>) event.getReturnParamAtIndex(0);
		// Refresh replaces the whole list, while bottom loading appends to it.
		mDataAdapter.replaceAll(list);
	}
}
