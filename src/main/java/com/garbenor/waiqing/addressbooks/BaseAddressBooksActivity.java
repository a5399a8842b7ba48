/*
 * Abstract address-book screen with a pull-to-refresh list built from sections: a button row,
 * optional subclass sections, then contacts sorted by letter under letter headers. The letter
 * wrapper reports the current letters to the side index through onLettersChanged. Picking a letter
 * in the index scrolls the list to that group. Subclasses supply the load event code and the
 * contact adapter. onCreate registers the refresh plugin with mAdbAdapter, which is assigned only
 * in onCreateAdapter, so that method must have run before.
 */
package com.garbenor.waiqing.addressbooks;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.LetterSortAdpaterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.common.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.SectionIndexerView;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAddressBooksActivity<T extends BaseAddressBooksActivity.BaseAdb> extends PullToRefreshActivity 
															implements SectionIndexerView.OnSectionListener,
															LetterSortAdpaterWrapper.OnLettersChangeListener,
															View.OnClickListener{
	/**
	 * These fields are filled from the button row's layout by BtnAdapter, not from the activity
	 * layout.
	 */
	@ViewInject(id=R.id.btnAdd)
	View mBtnAdd;
	@ViewInject(id=R.id.btnSearch)
	View mBtnSearch;
	
	protected SectionAdapter mSectionAdapter;
	protected BtnAdapter mBtnAdapter;
	protected LetterSortAdpaterWrapper mLetterSortAdapter;
	protected BaseAdbAdapter<T> mAdbAdapter;
	
	protected SectionIndexerView mSectionIndexerView;
	protected TextView mTextViewLetter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSectionIndexerView = (SectionIndexerView) findViewById(R.id.si);
		mTextViewLetter = (TextView) findViewById(R.id.tvLetter);
		mSectionIndexerView.setTextViewPrompt(mTextViewLetter);
		mSectionIndexerView.setOnSectionListener(this);
		
		// Relies on BtnAdapter having already injected these buttons.
		mBtnAdd.setOnClickListener(this);
		mBtnSearch.setOnClickListener(this);
		
		WUtils.initBottomTabUI(this);
		
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdbAdapter)
					.setLoadEventCode(getLoadEventCode()));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mActivityLayoutId = R.layout.adb_activity;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		mSectionAdapter.addSection(mBtnAdapter = new BtnAdapter(this));
		onAddSection(mSectionAdapter);
		mSectionAdapter.addSection(mLetterSortAdapter = new LetterSortAdpaterWrapper()
			.addAdapter(mAdbAdapter = (BaseAdbAdapter<T>) onCreateSetAdapter())
			.setSectionAdapter(new HeadAdapter())
			.setOnLettersChangeListener(this));
		return mSectionAdapter;
	}
	
	@Override
	public void onLettersChanged(List<String> letters) {
		if(mSectionIndexerView != null){
			mSectionIndexerView.setSections(letters);
		}
	}
	
	protected void onAddSection(SectionAdapter sectionAdapter){
		
	}
	
	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// The letter's position is local to the sorted list, so the counts of earlier sections and
		// the list header views are added. For example, a 1-item button section, letter position 7
		// and 1 header view give 9.
		int pos = mLetterSortAdapter.getLetterSectionPos(section);

		// count the items of all sections placed before the letter-sorted list
		int secpos = 0;
		for(BaseAdapter ba : mSectionAdapter.getAllSectionAdapter()){
			if(ba == mLetterSortAdapter){
				break;
			}
			secpos += ba.getCount();
		}
		pos = secpos + pos;
		
		pos += getListView().getHeaderViewsCount();
		setSelection(pos);
	}

	
	public abstract int getLoadEventCode();
	
	protected abstract SetBaseAdapter<T> onCreateSetAdapter();
	
	public static abstract class BaseAdbAdapter<T extends BaseAdb> extends SetBaseAdapter<T> 
	                                            implements LetterSortAdpaterWrapper.LetterSortInterface{
		List<String> mSections = new ArrayList<String>();
		SparseIntArray mMapSectionToPos = new SparseIntArray();

		protected BaseAdbAdapter(){
		}

		@Override
		public String getItemName(int position) {
			// The wrapper sorts and groups entries by this name.
			return ((BaseAdb) getItem(position)).getName();
		}

		@Override
		public boolean isTop(int position) {
			// No entry is pinned above the letter groups.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getAdbView(position, convertView, parent);
		}
		
		protected abstract View getAdbView(int position, View convertView, ViewGroup parent);
	}
	
	static class BaseAdb extends BaseUser{
		
		private static final long serialVersionUID = 1L;
		
		public BaseAdb(String id) {
			super(id);
		}
		
		public BaseAdb(JSONObject jo) throws JSONException {
			super(jo);
		}
		
	}
	
	/**
	 * Returns one fixed view for every position.
	 */
	public static class BtnAdapter extends HideableAdapter{
		private View mConvertView;
		
		public BtnAdapter(Context context) {
			mConvertView = SystemUtils.inflate(context, R.layout.adb_adapter_btn);
			// Fills the activity's @ViewInject fields, such as mBtnAdd and mBtnSearch, from this
			// inflated row.
			FinalActivity.initInjectedView(context, BaseAddressBooksActivity.class, mConvertView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	/**
	 * Renders each letter header; the item is the letter string.
	 */
	private static class HeadAdapter extends SetBaseAdapter<String>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_section);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			tv.setText((String) getItem(position));
			return convertView;
		}
	}
}
