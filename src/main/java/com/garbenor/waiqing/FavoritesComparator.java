package com.garbenor.waiqing;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.LoginResult.FunFolder;
import com.garbenor.waiqing.model.LoginResult.FunItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders function ids as the user's home screen shows them (tiles and folder contents in order);
 * ids the home screen does not show come after, by their number.
 */
public class FavoritesComparator implements Comparator<String>{

	private final List<String> mOrder = new ArrayList<String>();

	public FavoritesComparator() {
		for(FunFolder f : WQApplication.getFunFolders()){
			if(f.isFolder()){
				for(FunItem item : f.getChilds()){
					addOrder(item.fun_id);
				}
			}else{
				addOrder(f.fun_id);
			}
		}
	}

	private void addOrder(String funId){
		if(funId != null && !mOrder.contains(funId)){
			mOrder.add(funId);
		}
	}

	@Override
	public int compare(String lhs, String rhs) {
		int l = mOrder.indexOf(lhs);
		int r = mOrder.indexOf(rhs);
		if(l >= 0 && r >= 0){
			return l - r;
		}
		if(l >= 0){
			return -1;
		}
		if(r >= 0){
			return 1;
		}
		int ln = SystemUtils.safeParseInt(lhs);
		int rn = SystemUtils.safeParseInt(rhs);
		return ln < rn ? -1 : (ln == rn ? 0 : 1);
	}
}
