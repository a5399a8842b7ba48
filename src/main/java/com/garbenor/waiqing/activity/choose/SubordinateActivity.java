package com.garbenor.waiqing.activity.choose;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.Subordinate;
import com.garbenor.waiqing.utils.WUtils;

import android.content.Intent;

import java.util.List;

/**
 * Picks people among the user's subordinates, department by department. The people of the "data"
 * FindResult start chosen; OK returns a FindActivity.FindResult ("result" extra) with the ids and
 * names joined by commas and the ArrayList of chosen BaseUsers as object. The "id" extra is the
 * title.
 */
public class SubordinateActivity extends BaseUserMultiLevelActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetSubordinate, new GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_SearchSubordinate, new SearchRunner());
		super.onCreate(savedInstanceState);
		if(isMultiSelect()){
			FindActivity.FindResult fr = (FindActivity.FindResult)getIntent().getSerializableExtra("data");
			if(fr != null && fr.object instanceof List){
				for(Object o : (List<?>)fr.object){
					if(o instanceof BaseUser){
						addChooseItem((BaseUser)o);
					}
				}
			}
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_GetSubordinate;
	}
	
	@Override
	public int getSearchEventCode() {
		return WQEventCode.HTTP_SearchSubordinate;
	}
	
	@Override
	public Class<?> getItemClass() {
		return Subordinate.class;
	}
	
	@Override
	protected boolean isMultiSelect() {
		return true;
	}
	
	@Override
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter, BaseUser user) {
		if(user.isDept() || WUtils.checkChooseUserFilter(this, user)){
			super.onItemClicked(adapter, user);
		}
	}
	
	/**
	 * Single select returns the one person at once.
	 */
	@Override
	protected void onHandleSingleSelect() {
		for(BaseUser bu : getChooseItems()){
			FindActivity.FindResult result = new FindActivity.FindResult(bu.getId(), bu.getName());
			result.object = bu;
			Intent data = new Intent();
			data.putExtra("result", result);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		setResult(RESULT_OK, ChooseFromOrgActivity.buildResultData(getChooseItems()));
		finish();
	}
	
	public static class GetRunner extends SimpleMultiLevelHttpRunner{
		public GetRunner() {
			super(URLUtils.Subordinate, Subordinate.class);
		}
	}
	
	public static class SearchRunner extends SimpleSearchHttpRunner{
		public SearchRunner() {
			super(URLUtils.SearchSubordinate, Subordinate.class);
		}
	}
}
