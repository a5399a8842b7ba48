package com.garbenor.common;

import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A PullToRefreshActivity whose list holds items of one type E in a SetBaseAdapter
 * (mSetAdapter). A refresh result's List replaces the items, a load-more result's List is
 * added; onFilterItems may narrow what is shown. Add, modify and delete events bound with the
 * bindTrigger methods update the list.
 */
public abstract class SimplePullToRefreshActivity<E> extends PullToRefreshActivity {

	protected SetBaseAdapter<E>	mSetAdapter;

	// everything the results brought, before filtering
	protected List<E>			mItems = new ArrayList<E>();

	private final Map<Integer, Boolean>	mAddEventCodes = new HashMap<Integer, Boolean>();
	private final Set<Integer>			mModifyEventCodes = new HashSet<Integer>();
	private final Set<Integer>			mDeleteEventCodes = new HashSet<Integer>();

	private boolean						mIsScrollToTopAfterAdd;

	protected abstract SetBaseAdapter<E> onCreateSetAdapter();

	@Override
	public ListAdapter onCreateAdapter() {
		mSetAdapter = onCreateSetAdapter();
		return mSetAdapter;
	}

	public SetBaseAdapter<E> getSetAdapter() {
		return mSetAdapter;
	}

	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
		return mSetAdapter == null ? super.onCheckAdapterEmpty(prp) : mSetAdapter.getCount() <= 0;
	}

	// ---- results ----

	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if (event.isSuccess()) {
			onReplaceItems(findItems(event));
		}
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		if (event.isSuccess()) {
			onAddItems(findItems(event));
		}
	}

	@SuppressWarnings("unchecked")
	private Collection<E> findItems(Event event) {
		List<E> list = event.findReturnParam(List.class);
		return list == null ? Collections.<E> emptyList() : list;
	}

	/**
	 * A refresh brought these items in place of the old ones.
	 */
	public void onReplaceItems(Collection<E> items) {
		mItems.clear();
		if (items != null) {
			mItems.addAll(items);
		}
		mSetAdapter.replaceAll(onFilterItems(items == null ? Collections.<E> emptyList() : items));
	}

	/**
	 * A load brought these items after the shown ones.
	 */
	protected void onAddItems(Collection<E> items) {
		if (items == null) {
			return;
		}
		mItems.addAll(items);
		mSetAdapter.addAll(onFilterItems(items));
	}

	/**
	 * The items of the given ones to show; all by default.
	 */
	protected Collection<E> onFilterItems(Collection<E> items) {
		return items;
	}

	/**
	 * Shows the items that pass onFilterItems again, e.g. after the filter text changed.
	 */
	protected void updateFilterItems() {
		mSetAdapter.replaceAll(onFilterItems(new ArrayList<E>(mItems)));
	}

	// ---- add, modify and delete events ----

	/**
	 * A successful event of the code adds its item to the list (see onTriggerAddEvent).
	 * 
	 * @param bScrollToTop whether the list scrolls to its top after the add
	 */
	public void bindTriggerAddEventCode(int eventCode, boolean bScrollToTop) {
		mAddEventCodes.put(eventCode, bScrollToTop);
		addAndManageEventListener(eventCode);
	}

	/**
	 * A successful event of the code puts its item in place of the same one in the list.
	 */
	public void bindTriggerModifyEventCode(int eventCode) {
		mModifyEventCodes.add(eventCode);
		addAndManageEventListener(eventCode);
	}

	/**
	 * A successful event of the code removes the item whose id is the event's first param.
	 */
	public void bindTriggerDeleteEventCode(int eventCode) {
		mDeleteEventCodes.add(eventCode);
		addAndManageEventListener(eventCode);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (!event.isSuccess()) {
			return;
		}
		int code = event.getEventCode();
		if (mAddEventCodes.containsKey(code)) {
			mIsScrollToTopAfterAdd = mAddEventCodes.get(code);
			onTriggerAddEvent(event);
		} else if (mModifyEventCodes.contains(code)) {
			onTriggerModifyEvent(event);
		} else if (mDeleteEventCodes.contains(code)) {
			onTriggerDeleteEvent(event);
		}
	}

	/**
	 * The added item (of the list's item class, in the results or the params) goes first in
	 * the list; an event without one refreshes the list.
	 */
	protected void onTriggerAddEvent(Event event) {
		E item = findEventItem(event);
		if (item == null) {
			startRefresh();
			return;
		}
		mItems.remove(item);
		mItems.add(0, item);
		mSetAdapter.updateOrInsertItem(0, item);
		hideNoResultView();
		if (mIsScrollToTopAfterAdd) {
			setSelection(0);
		}
	}

	protected void onTriggerModifyEvent(Event event) {
		E item = findEventItem(event);
		if (item == null) {
			startRefresh();
			return;
		}
		int index = mItems.indexOf(item);
		if (index >= 0) {
			mItems.set(index, item);
		}
		mSetAdapter.updateItem(item);
	}

	protected void onTriggerDeleteEvent(Event event) {
		Object id = event.getParamAtIndex(0);
		if (id instanceof IDObject) {
			id = ((IDObject) id).getId();
		}
		if (id == null) {
			return;
		}
		for (int index = 0; index < mItems.size(); ++index) {
			Object o = mItems.get(index);
			if (o instanceof IDObject && id.equals(((IDObject) o).getId())) {
				mItems.remove(index);
				break;
			}
		}
		mSetAdapter.removeItemById(id.toString());
		checkNoResult();
	}

	private E findEventItem(Event event) {
		Class<? extends E> c = getGenericClass();
		if (c == null) {
			return null;
		}
		E item = event.findReturnParam(c);
		if (item == null) {
			item = event.findParam(c);
		}
		return item;
	}

	// ---- item class ----

	/**
	 * The class the subclass gave for E, e.g. Photo for a PhotoActivity extending
	 * ReportActivity&lt;Photo&gt;; null when it can not be found.
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends E> getGenericClass() {
		Map<TypeVariable<?>, Type> map = new HashMap<TypeVariable<?>, Type>();
		Class<?> c = getClass();
		while (c != null && c != SimplePullToRefreshActivity.class) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				Class<?> raw = (Class<?>) pt.getRawType();
				TypeVariable<?>[] vars = raw.getTypeParameters();
				Type[] args = pt.getActualTypeArguments();
				for (int i = 0; i < vars.length && i < args.length; ++i) {
					Type arg = args[i];
					while (arg instanceof TypeVariable && map.containsKey(arg)) {
						arg = map.get(arg);
					}
					map.put(vars[i], arg);
				}
			}
			c = c.getSuperclass();
		}
		Type e = map.get(SimplePullToRefreshActivity.class.getTypeParameters()[0]);
		if (e instanceof Class) {
			return (Class<? extends E>) e;
		}
		if (e instanceof ParameterizedType) {
			return (Class<? extends E>) ((ParameterizedType) e).getRawType();
		}
		return null;
	}
}
