/*
 * Picker for client visibility that offers two fixed options, visible with id "1" and invisible
 * with id "0", with the caller's current choice checked. Callers start it with launchForResult. A
 * tap returns RESULT_OK with all the incoming extras plus "result", a FindResult holding the
 * tapped option's id and name.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XBaseActivity;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientManageRangeActivity extends XBaseActivity 
	implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnBack).setOnClickListener(this);
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setOnItemClickListener(this);
		BaseUserActivity.BaseUserAdapter adapter = new RangeAdapter();
		adapter.setShowAvatar(false);
		// The preselection comes from the "data" extra's id and showString. A missing extra, or
		// one of another type, leaves no option checked.
		Serializable s = getIntent().getSerializableExtra("data");
		if(s!=null && s instanceof FindActivity.FindResult){
			
			FindActivity.FindResult fr = (FindActivity.FindResult)s;
			BaseUser bu = new BaseUser(fr.getId());
			bu.setName(fr.showString);
			adapter.setSelectItem(bu);
		}
		lv.setAdapter(adapter);
		
		updateAdapter(adapter);
		
		initPromptText();
	}

	private void initPromptText(){
		TextView tv = (TextView)findViewById(R.id.tvPrompt);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The "#" at index 0 is a placeholder that the ImageSpan below draws as the info icon.
		ssb.append("#").append(getString(R.string.clientmanage_client_range_prompt));
		Drawable d = getResources().getDrawable(R.drawable.approval_icon_info);
		// ImageSpan sizes the picture from the drawable's bounds, so they are set to its intrinsic
		// size.
		d.setBounds(0, 0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
		ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ssb);
	}
	
	/**
	 * The options are built in code, not loaded, and always in the order visible then invisible.
	 */
	private void updateAdapter(BaseUserActivity.BaseUserAdapter adapter){
		List<BaseUser> users = new ArrayList<BaseUser>();
		
		BaseUser user = new BaseUser("1");
		user.setName(getString(R.string.clientmanage_client_visible));
		users.add(user);
		BaseUser user1 = new BaseUser("0");
		user1.setName(getString(R.string.clientmanage_client_invisible));
		users.add(user1);
		adapter.replaceAll(users);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.clientmanage_activity_range;
		ba.mTitleTextStringId = R.string.clientmanage_client_range;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		}
	}
	
	public static void launchForResult(Activity activity,String id,FindActivity.FindResult fr,int requestCode){
		Intent i = new Intent(activity, ClientManageRangeActivity.class);
    	// "id" is not read here, but onItemClick copies every extra into the result, so the caller
    	// gets it back.
    	i.putExtra("id", id);
    	i.putExtra("data", fr);
    	activity.startActivityForResult(i, requestCode);
    }
	
	protected static class RangeAdapter extends BaseUserActivity.BaseUserAdapter {

		@Override
		protected void onUpdateView(View convertView, BaseUserActivity.ViewHolder holder,
				BaseUser t) {
			super.onUpdateView(convertView, holder, t);
			// Non-selected rows clear the check image because a recycled row may still show a
			// previous check.
			if(isSelected(t)){
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				holder.mImageViewCheck.setImageDrawable(null);
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof BaseUser){
			BaseUser sub = (BaseUser)item;
			Intent data = new Intent();
			// Copying the original extras lets the caller match the result by its own "id" and
			// "data".
			Bundle b = getIntent().getExtras();
			if(b != null){
				data.putExtras(b);
			}
			FindActivity.FindResult result = new FindActivity.FindResult(sub.getId(), sub.getName());
			data.putExtra("result", result);
			setResult(RESULT_OK,data);
			this.finish();
		}
	}

}
