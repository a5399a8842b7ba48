/*
 * Dispatches a list of field definitions to listeners. Used custom fields are announced as
 * additions, while system fields update or remove the items they map to. Item ids for a system
 * field come from HTTP keys registered against the field's name, falling back to its alias, plus
 * any relation ids registered under the alias. Events go either to every registered listener or,
 * through the two-argument loadCustomFields, to a single listener for that call only.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.map.MultiValueMap;

public final class CustomFieldsHandler {
	
	private List<CustomFieldsListener> mCustomFieldsListeners = new ArrayList<CustomFieldsListener>();
	
	/**
	 * Both maps allow several ids per key and are created lazily, so lookups must treat null as
	 * empty.
	 */
	private MultiValueMap<String, String> mMapHttpKeyToId;
	private MultiValueMap<String, String> mMapRelationIds;
	
	private boolean mCustomFieldsLoaded;
	private CustomFieldsListener mCurrentListener;
	
	public static interface CustomFieldsListener{
		public void onAddCustomFields(CustomFields cf);
		public void onUpdateSystemFields(String itemId,CustomFields cf);
		public void onRemoveSystemFields(String itemId,CustomFields cf);
	}
	
	public void addRelationIds(String id,String relationId){
		if(mMapRelationIds == null){
			mMapRelationIds = new MultiValueMap<String, String>();
		}
		mMapRelationIds.put(id, relationId);
	}
	
	public void addCustomFieldsListener(CustomFieldsListener listener){
		mCustomFieldsListeners.add(listener);
	}
	
	public final void registerHttpKeyToInfoItemId(String strKey,String strId){
		if(mMapHttpKeyToId == null){
			mMapHttpKeyToId = new MultiValueMap<String, String>();
		}
		mMapHttpKeyToId.put(strKey, strId);
	}
	
	public final void unregisterHttpKeyToInfoItemId(String strKey,String strId){
		if(mMapHttpKeyToId != null){
			mMapHttpKeyToId.removeMapping(strKey, strId);
		}
	}
	
	public final Collection<String> getInfoItemIdByHttpKey(String strName){
		return mMapHttpKeyToId == null ? null : mMapHttpKeyToId.getCollection(strName);
	}
	
	public void loadCustomFields(List<CustomFields> listCustomFields){
		// Only the first call in the handler's life dispatches; later calls are ignored even when
		// they pass new lists.
		if(!mCustomFieldsLoaded){
			mCustomFieldsLoaded = true;
			internalLoadCustomFields(listCustomFields);
		}
	}
	public void loadCustomFields(List<CustomFields> listCustomFields,CustomFieldsListener listener){
		// This listener is held only for this call and then cleared, so later loads go to the
		// registered list again; this overload does not set the loaded flag.
		mCurrentListener = listener;
		internalLoadCustomFields(listCustomFields);
		mCurrentListener = null;
	}
	
	private void internalLoadCustomFields(List<CustomFields> listCustomFields){
		for(CustomFields cf : listCustomFields){
			// System fields are handled whether used or not, while unused custom fields are
			// skipped silently.
			if(cf.is_system){
				onHandleSystemFields(cf);
			}else if(cf.is_use){
				if(mCurrentListener != null){
					mCurrentListener.onAddCustomFields(cf);
				}else{
					for(CustomFieldsListener listener : mCustomFieldsListeners){
						listener.onAddCustomFields(cf);
					}
				}
			}
		}
	}
	
	protected void onHandleSystemFields(CustomFields cf){
		if(cf.is_use){
			Collection<String> colId = getInfoItemIdByHttpKey(cf.name);
			if(colId != null && colId.size() > 0){
				for(String id : colId){
					onUpdateItem(id,cf);
				}
			}else{
				// Example: a used field with name city and alias area, with no HTTP key registered
				// for city, updates item area, then every relation id registered under area.
				onUpdateItem(cf.alias,cf);
			}
			if(mMapRelationIds != null){
				Collection<String> colRelationIds = mMapRelationIds.getCollection(cf.alias);
				if(colRelationIds != null){
					for(String strItemId : colRelationIds){
						onUpdateItem(strItemId, cf);
					}
				}
			}
		}else{
			// Unused system fields go through the same id lookup, but listeners are asked to
			// remove those items.
			Collection<String> colId = getInfoItemIdByHttpKey(cf.name);
			if(colId != null && colId.size() > 0){
				for(String id : colId){
					onRemoveItem(id, cf);
				}
			}else{
				onRemoveItem(cf.alias,cf);
			}
			if(mMapRelationIds != null){
				Collection<String> colRelationIds = mMapRelationIds.getCollection(cf.alias);
				if(colRelationIds != null){
					for(String strItemId : colRelationIds){
						onRemoveItem(strItemId, cf);
					}
				}
			}
		}
	}
	
	protected void onUpdateItem(String itemId,CustomFields cf){
		if(mCurrentListener != null){
			mCurrentListener.onUpdateSystemFields(itemId, cf);
		}else{
			for(CustomFieldsListener listener : mCustomFieldsListeners){
				listener.onUpdateSystemFields(itemId, cf);
			}
		}
	}
	
	protected void onRemoveItem(String itemId,CustomFields cf){
		if(mCurrentListener != null){
			mCurrentListener.onRemoveSystemFields(itemId, cf);
		}else{
			for(CustomFieldsListener listener : mCustomFieldsListeners){
				listener.onRemoveSystemFields(itemId, cf);
			}
		}
	}

}
