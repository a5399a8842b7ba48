/*
 * Lets the user edit a group chat's name on one line. The field is prefilled from the intent's
 * "name" extra and a submit tab is added. Submitting trims the text. If it is non-empty, an
 * IM_ChangeGroupChatName event with the group id and new name is pushed; that call shows a success
 * toast and finishes once the event succeeds. Blank input only shows a toast.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.editactivity.SingleLineEditActivity;
import com.garbenor.waiqing_dichan.R;

public class EditGroupNameActivity extends SingleLineEditActivity implements OnChildViewClickListener{

	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		mEditText.setText(getIntent().getStringExtra("name"));
		mTabAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		mTabAdapter.setOnChildViewClickListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Clears any text title and gives the group-name string resource instead.
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.chatinfo_group_name;
	}
	

	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item,
			int viewId, View v) {
		if (item != null && item instanceof TabButtonAdapter.TabButtonInfo) {
			final TabButtonAdapter.TabButtonInfo tbi = (TabButtonAdapter.TabButtonInfo) item;
			// The submit tab is recognised by its icon resource, not by its position; taps on any
			// other tab do nothing.
			if(tbi.mIcon == R.drawable.tab_btn_done){
				// Trimming means whitespace-only input, for example "   ", counts as empty and is
				// rejected.
				String name = mEditText.getText().toString().trim();
				if(!TextUtils.isEmpty(name)){
					pushEventSuccessFinish(EventCode.IM_ChangeGroupChatName, R.string.toast_modify_success, mId, name);
				}else{
					mToastManager.show(R.string.toast_content_can_not_empty);
				}
			}
		}
	}
}
