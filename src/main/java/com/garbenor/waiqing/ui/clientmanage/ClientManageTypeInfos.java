package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.ui.TypeInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client fields chosen from server lists (region, type, route, level, client type, source,
 * progress). Each TypeInfo's id is the field's label, which is also the id of its item in the
 * client form, the alias of its custom field and the key of its filter group; it holds the list
 * URL, the request key of the filter and whether several entries may be chosen.
 */
public class ClientManageTypeInfos {
	
	private static List<TypeInfo> sTypeInfos;
	
	/**
	 * In form order; the list cannot be changed.
	 */
	public static synchronized List<TypeInfo> getTypeInfos(){
		if(sTypeInfos == null){
			List<TypeInfo> infos = new ArrayList<TypeInfo>();
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_client_regional), 
					URLUtils.ClientManageGetArea, "cli_area_id", false));
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_type), 
					URLUtils.ClientManageGetType, "cli_type_id", true));
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_client_road), 
					URLUtils.ClientManagePassage, "cli_passage_id", true));
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_client_level), 
					URLUtils.ClientManageGetLevel, "cli_level_id", false));
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_client_type), 
					URLUtils.ClientManageClientType, "cli_classify_id", false));
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_client_from), 
					URLUtils.ClientManageFrom, "cli_source_id", false));
			infos.add(new TypeInfo(WUtils.getString(R.string.clientmanage_client_progress), 
					URLUtils.ClientManageProgress, "cli_progress_id", true));
			sTypeInfos = Collections.unmodifiableList(infos);
		}
		return sTypeInfos;
	}
	
	/**
	 * The TypeInfo with that id, or null (also for a null id).
	 */
	public static TypeInfo getTypeInfo(String id){
		if(id == null){
			return null;
		}
		for(TypeInfo ti : getTypeInfos()){
			if(id.equals(ti.getId())){
				return ti;
			}
		}
		return null;
	}
}
