/*
 * Base for report list items that carry author fields and a comment count. The comment plugin
 * reads and adjusts that count through getTotalCommCount and addTotalCommCount. Subclasses provide
 * the pictures, summary and submit time.
 */
package com.garbenor.waiqing.ui.workreport;

import android.text.TextUtils;

import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.ui.ListCommentPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.List;

public abstract class ListItem extends BaseItem implements ListCommentPlugin.ListCommentItemBase{

	private static final long serialVersionUID = 1L;
	
	public ListItem(String id){
		super(id);
	}
	
	public String uid;
	public String uname;
	public String avatar;
	public int comm_num;
	public boolean is_finish;
	
	@Override
	public int getTotalCommCount() {
		return comm_num;
	}
	@Override
	public void addTotalCommCount(int add) {
		comm_num += add;
	}
	
	public abstract List<String> getPics();
	public abstract String getCurSummary();
	public abstract long getSubmitTime();
	
	private String mSubmitTimeShow;
	public String getSubmitTimeShow(){
		// The formatted submit time is computed once and cached; an empty result is recomputed on
		// the next call.
		if(TextUtils.isEmpty(mSubmitTimeShow)){
			mSubmitTimeShow = DateFormatUtils.formatMdHm(getSubmitTime());
		}
		return mSubmitTimeShow;
	}
}
