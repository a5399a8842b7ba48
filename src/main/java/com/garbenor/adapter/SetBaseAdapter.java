package com.garbenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import net.tsz.afinal.FinalActivity;

import android.widget.BaseAdapter;

import com.garbenor.core.IDObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * BaseAdapter over a list of items, with a single (default) or multi selection. Items that are
 * IDObjects can be found and removed by id; items are compared with equals, so IDObjects with
 * the same id count as the same item. Every change of the list notifies the list view and the
 * item observers.
 */
public abstract class SetBaseAdapter<E> extends BaseAdapter{
	
	protected List<E> mListObject = new ArrayList<E>();
	
	/**
	 * True until setMultiSelectMode: selecting an item then replaces the selection.
	 */
	protected boolean mSingleMode = true;
	
	// kept in selection order, so getSelectItem is the first selected item
	private LinkedHashSet<E> mSelectItems = new LinkedHashSet<E>();
	
	private AnimatableAdapter mAnimatableAdapter;
	
	private List<ItemObserver> mItemObservers = new ArrayList<ItemObserver>();
	
	/**
	 * Told after every change of the item list (add, remove, replace, clear).
	 */
	public static interface ItemObserver{
		public void onItemsChanged(SetBaseAdapter<?> adapter);
	}

	@Override
	public int getCount() {
		return mListObject.size();
	}

	/**
	 * Returns convertView, or when it is null a new row of the layout whose views are injected into a
	 * new holder of the given class, kept as the row's tag.
	 */
	public View buildConvertView(Class<?> holderClass, View convertView, Context context, int layoutId) {
		if (convertView != null) {
			return convertView;
		}
		View v = LayoutInflater.from(context).inflate(layoutId, null);
		try {
			Object holder;
			if (holderClass.getEnclosingClass() != null && !Modifier.isStatic(holderClass.getModifiers())) {
				Constructor<?> c = holderClass.getDeclaredConstructor(holderClass.getEnclosingClass());
				c.setAccessible(true);
				holder = c.newInstance(holderClass.getEnclosingClass().isInstance(this) ? this : null);
			} else {
				Constructor<?> c = holderClass.getDeclaredConstructor();
				c.setAccessible(true);
				holder = c.newInstance();
			}
			FinalActivity.initInjectedView(holder, v);
			v.setTag(holder);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot build holder " + holderClass.getName(), e);
		}
		return v;
	}

	@Override
	public Object getItem(int position) {
		// Out of range gives null, so callers may probe the neighbours of a row.
		if(position >= 0 && position < mListObject.size()){
			return mListObject.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * @return the adapter's own list, not a copy
	 */
	public List<E> getAllItem(){
		return mListObject;
	}
	
	public int indexOf(Object item){
		return mListObject.indexOf(item);
	}
	
	public <T extends E> void replaceAll(Collection<T> collection){
		mListObject.clear();
		if(collection != null){
			mListObject.addAll(collection);
		}
		onItemsChanged();
	}
	
	public <T extends E> void addAll(Collection<T> collection){
		if(collection != null){
			mListObject.addAll(collection);
		}
		onItemsChanged();
	}
	
	/**
	 * With an animatable adapter set, the new item's row animates in when it is first shown.
	 */
	public void addItem(E item){
		addItem(mListObject.size(), item);
	}
	
	public void addItem(int location, E item){
		mListObject.add(location, item);
		if(mAnimatableAdapter != null){
			mAnimatableAdapter.animateItemAdded(item);
		}
		onItemsChanged();
	}
	
	public void addItemWithoutAnim(E item){
		addItemWithoutAnim(mListObject.size(), item);
	}
	
	public void addItemWithoutAnim(int location, E item){
		mListObject.add(location, item);
		onItemsChanged();
	}
	
	public void removeItem(E item){
		mListObject.remove(item);
		onItemsChanged();
	}
	
	public void removeAllItem(Collection<? extends E> items){
		mListObject.removeAll(items);
		onItemsChanged();
	}
	
	public Object getItemById(String id){
		int index = findIndexById(id);
		return index >= 0 ? mListObject.get(index) : null;
	}
	
	/**
	 * @return the removed item, or null when no item has this id
	 */
	public E removeItemById(String id){
		int index = findIndexById(id);
		if(index >= 0){
			E item = mListObject.get(index);
			removeItem(item);
			return item;
		}
		return null;
	}
	
	public E removeItemByIdWithOutAnim(String id){
		int index = findIndexById(id);
		if(index >= 0){
			E item = mListObject.remove(index);
			onItemsChanged();
			return item;
		}
		return null;
	}
	
	/**
	 * Replaces the item equal to this one in place.
	 * 
	 * @return false when no such item is in the list
	 */
	public boolean updateItem(E item){
		int index = mListObject.indexOf(item);
		if(index >= 0){
			mListObject.set(index, item);
			onItemsChanged();
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces an equal item in place, or inserts the item at location when there is none.
	 */
	public void updateOrInsertItem(int location, E item){
		if(!updateItem(item)){
			addItem(location, item);
		}
	}
	
	public void clear(){
		mListObject.clear();
		onItemsChanged();
	}
	
	public void setAnimatableAdapter(AnimatableAdapter adapter){
		mAnimatableAdapter = adapter;
	}
	
	public void registerItemObserver(ItemObserver observer){
		if(observer != null && !mItemObservers.contains(observer)){
			mItemObservers.add(observer);
		}
	}
	
	public void setMultiSelectMode(){
		mSingleMode = false;
	}
	
	public boolean isSelected(E item){
		return item != null && mSelectItems.contains(item);
	}
	
	/**
	 * Makes this item the only selected one; null clears the selection.
	 */
	public void setSelectItem(E item){
		mSelectItems.clear();
		if(item != null){
			mSelectItems.add(item);
		}
		notifyDataSetChanged();
	}
	
	public E getSelectItem(){
		Iterator<E> it = mSelectItems.iterator();
		return it.hasNext() ? it.next() : null;
	}
	
	public void addSelectItem(E item){
		if(item == null){
			return;
		}
		if(mSingleMode){
			mSelectItems.clear();
		}
		mSelectItems.add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * Selects the item at the position; a position outside the list does nothing.
	 */
	public void addSelectItem(int position){
		if(position >= 0 && position < mListObject.size()){
			addSelectItem(mListObject.get(position));
		}
	}
	
	public void addAllSelectItem(Collection<? extends E> items){
		if(items == null || items.size() == 0){
			return;
		}
		if(mSingleMode){
			// only one can be selected: the last one wins
			E last = null;
			for(E item : items){
				last = item;
			}
			setSelectItem(last);
		}else{
			mSelectItems.addAll(items);
			notifyDataSetChanged();
		}
	}
	
	public void removeSelectItem(E item){
		if(mSelectItems.remove(item)){
			notifyDataSetChanged();
		}
	}
	
	public void toggleSelectItem(E item){
		if(isSelected(item)){
			removeSelectItem(item);
		}else{
			addSelectItem(item);
		}
	}
	
	public void clearSelectItem(){
		mSelectItems.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * @return the selection itself, in selection order
	 */
	public Collection<E> getAllSelectItem(){
		return mSelectItems;
	}
	
	/**
	 * A selection may hold stand-ins made from an id only (e.g. a selection passed back from a
	 * previous screen). This returns a copy of the selection in which every item that is also in
	 * the list is replaced by the list's full item.
	 */
	public Collection<E> getFixAllSelectItem(){
		List<E> ret = new ArrayList<E>(mSelectItems.size());
		for(E item : mSelectItems){
			int index = mListObject.indexOf(item);
			ret.add(index >= 0 ? mListObject.get(index) : item);
		}
		return ret;
	}
	
	private int findIndexById(String id){
		if(id == null){
			return -1;
		}
		int size = mListObject.size();
		for(int index = 0;index < size;++index){
			Object item = mListObject.get(index);
			if(item instanceof IDObject && id.equals(((IDObject)item).getId())){
				return index;
			}
		}
		return -1;
	}
	
	private void onItemsChanged(){
		notifyDataSetChanged();
		for(ItemObserver observer : new ArrayList<ItemObserver>(mItemObservers)){
			observer.onItemsChanged(this);
		}
	}
}
