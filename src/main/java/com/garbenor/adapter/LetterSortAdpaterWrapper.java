package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the items of one or more adapters sorted by the first letter of their name (the pinyin
 * initial for Chinese names), with a header row above each letter. Items the adapter marks as top
 * come first, under the top name when one is set. Names not starting with a letter go under "#",
 * after Z. The adapters' own order is left untouched: only this wrapper's rows are sorted.
 */
public class LetterSortAdpaterWrapper extends BaseAdapter{
	
	private static final String OTHER_LETTER = "#";
	
	private List<BaseAdapter> mAdapters = new ArrayList<BaseAdapter>();
	private SetBaseAdapter<String> mSectionAdapter;
	private OnLettersChangeListener mOnLettersChangeListener;
	private String mTopName;
	private String mFilterKey;
	
	private List<Row> mRows = new ArrayList<Row>();
	// section names shown by mSectionAdapter, the top name first when there is one
	private List<String> mSectionNames = new ArrayList<String>();
	private List<String> mLetters = new ArrayList<String>();
	private List<Integer> mLetterPositions = new ArrayList<Integer>();
	
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
		
		@Override
		public void onInvalidated() {
			rebuild();
		}
	};
	
	/**
	 * Implemented by the wrapped adapters.
	 */
	public interface LetterSortInterface{
		/**
		 * @return the name sorted by, for the item at position of this adapter
		 */
		public String getItemName(int position);
		
		/**
		 * @return true when the item goes in the top section instead of under its letter
		 */
		public boolean isTop(int position);
	}
	
	public interface OnLettersChangeListener{
		/**
		 * Called with the letters that have a section, in list order, whenever they change.
		 */
		public void onLettersChanged(List<String> letters);
	}
	
	public LetterSortAdpaterWrapper addAdapter(BaseAdapter adapter){
		if(!mAdapters.contains(adapter)){
			mAdapters.add(adapter);
			adapter.registerDataSetObserver(mObserver);
			rebuild();
		}
		return this;
	}
	
	/**
	 * @param adapter shows the header rows; its items are set to the section names
	 */
	public LetterSortAdpaterWrapper setSectionAdapter(SetBaseAdapter<String> adapter){
		mSectionAdapter = adapter;
		rebuild();
		return this;
	}
	
	public LetterSortAdpaterWrapper setOnLettersChangeListener(OnLettersChangeListener l){
		mOnLettersChangeListener = l;
		// items may already be there
		if(l != null && mLetters.size() > 0){
			l.onLettersChanged(new ArrayList<String>(mLetters));
		}
		return this;
	}
	
	/**
	 * Sets the header of the top section; without it top items have no header.
	 */
	public LetterSortAdpaterWrapper setTopName(String name){
		mTopName = name;
		rebuild();
		return this;
	}
	
	/**
	 * Shows only items whose name contains the key, or whose initials (e.g. "zs" for 张三)
	 * contain it. An empty key shows everything.
	 */
	public void setFilterKey(String key){
		mFilterKey = key == null ? null : key.trim().toLowerCase(Locale.getDefault());
		rebuild();
	}
	
	/**
	 * @return the position in this adapter of the header of letter number section, as given to
	 *         onLettersChanged
	 */
	public int getLetterSectionPos(int section){
		if(section < 0 || section >= mLetterPositions.size()){
			return 0;
		}
		return mLetterPositions.get(section);
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		Row row = mRows.get(position);
		if(row.mAdapter == null){
			return mSectionNames.get(row.mPosition);
		}
		return row.mAdapter.getItem(row.mPosition);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row = mRows.get(position);
		if(row.mAdapter == null){
			return mSectionAdapter.getView(row.mPosition, convertView, parent);
		}
		return row.mAdapter.getView(row.mPosition, convertView, parent);
	}
	
	@Override
	public int getViewTypeCount() {
		int count = getSectionViewTypeCount();
		for(BaseAdapter adapter : mAdapters){
			count += adapter.getViewTypeCount();
		}
		return count;
	}
	
	@Override
	public int getItemViewType(int position) {
		Row row = mRows.get(position);
		if(row.mAdapter == null){
			return mSectionAdapter.getItemViewType(row.mPosition);
		}
		int offset = getSectionViewTypeCount();
		for(BaseAdapter adapter : mAdapters){
			if(adapter == row.mAdapter){
				int type = adapter.getItemViewType(row.mPosition);
				return type < 0 ? type : offset + type;
			}
			offset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Row row = mRows.get(position);
		return row.mAdapter != null && row.mAdapter.isEnabled(row.mPosition);
	}
	
	private int getSectionViewTypeCount(){
		return mSectionAdapter == null ? 1 : mSectionAdapter.getViewTypeCount();
	}
	
	private void rebuild(){
		List<Entry> tops = new ArrayList<Entry>();
		List<Entry> entries = new ArrayList<Entry>();
		for(BaseAdapter adapter : mAdapters){
			int count = adapter.getCount();
			LetterSortInterface lsi = adapter instanceof LetterSortInterface ? 
					(LetterSortInterface)adapter : null;
			for(int index = 0;index < count;++index){
				String name;
				if(lsi == null){
					Object item = adapter.getItem(index);
					name = item == null ? null : item.toString();
				}else{
					name = lsi.getItemName(index);
				}
				Entry entry = new Entry(adapter, index, name);
				if(!matchFilter(entry)){
					continue;
				}
				if(lsi != null && lsi.isTop(index)){
					tops.add(entry);
				}else{
					entries.add(entry);
				}
			}
		}
		// Letters A-Z in order, "#" last; inside a letter by spelling, then by name.
		Collections.sort(entries, new Comparator<Entry>() {
			@Override
			public int compare(Entry lhs, Entry rhs) {
				boolean lOther = OTHER_LETTER.equals(lhs.mLetter);
				boolean rOther = OTHER_LETTER.equals(rhs.mLetter);
				if(lOther != rOther){
					return lOther ? 1 : -1;
				}
				int ret = lhs.mSpell.compareTo(rhs.mSpell);
				if(ret == 0){
					ret = lhs.mName.compareTo(rhs.mName);
				}
				return ret;
			}
		});
		
		mRows.clear();
		List<String> sectionNames = new ArrayList<String>();
		List<String> letters = new ArrayList<String>();
		mLetterPositions.clear();
		if(tops.size() > 0){
			if(mTopName != null && mSectionAdapter != null){
				mRows.add(new Row(null, sectionNames.size()));
				sectionNames.add(mTopName);
			}
			for(Entry entry : tops){
				mRows.add(new Row(entry.mAdapter, entry.mPosition));
			}
		}
		String lastLetter = null;
		for(Entry entry : entries){
			if(!entry.mLetter.equals(lastLetter)){
				lastLetter = entry.mLetter;
				letters.add(lastLetter);
				mLetterPositions.add(mRows.size());
				if(mSectionAdapter != null){
					mRows.add(new Row(null, sectionNames.size()));
					sectionNames.add(lastLetter);
				}
			}
			mRows.add(new Row(entry.mAdapter, entry.mPosition));
		}
		mSectionNames = sectionNames;
		if(mSectionAdapter != null){
			mSectionAdapter.replaceAll(sectionNames);
		}
		notifyDataSetChanged();
		
		if(!letters.equals(mLetters)){
			mLetters = letters;
			if(mOnLettersChangeListener != null){
				mOnLettersChangeListener.onLettersChanged(new ArrayList<String>(letters));
			}
		}
	}
	
	private boolean matchFilter(Entry entry){
		if(TextUtils.isEmpty(mFilterKey)){
			return true;
		}
		return entry.mName.toLowerCase(Locale.getDefault()).contains(mFilterKey) || 
				entry.mSpell.contains(mFilterKey);
	}
	
	private static class Entry{
		final BaseAdapter mAdapter;
		final int mPosition;
		final String mName;
		final String mSpell;
		final String mLetter;
		
		Entry(BaseAdapter adapter, int position, String name){
			mAdapter = adapter;
			mPosition = position;
			mName = name == null ? "" : name.trim();
			mSpell = PinyinUtils.getFirstSpell(mName);
			char c = mSpell.length() > 0 ? mSpell.charAt(0) : 0;
			if(c >= 'a' && c <= 'z'){
				mLetter = String.valueOf((char)(c - 'a' + 'A'));
			}else{
				mLetter = OTHER_LETTER;
			}
		}
	}
	
	private static class Row{
		// null for a section header row
		final BaseAdapter mAdapter;
		// position in mAdapter, or index of the section name for a header row
		final int mPosition;
		
		Row(BaseAdapter adapter, int position){
			mAdapter = adapter;
			mPosition = position;
		}
	}
}
