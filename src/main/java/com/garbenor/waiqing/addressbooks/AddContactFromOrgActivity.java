/*
 * Multi-select organisation picker for adding colleagues as contacts. Entries already marked as
 * contacts are shown disabled and cannot be chosen, and the current user is refused with a toast.
 * Both list and search requests carry getcontact=1. OK sends the chosen ids joined by commas
 * through event HTTP_AddInternalAdb with a success toast, and the right title button finishes the
 * screen.
 */
package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class AddContactFromOrgActivity extends OrgActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTextButtonInTitleRight(R.string.cancel);
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        // The caller may override the title through the "title" extra; otherwise the default
        // string is used.
        if(getIntent().hasExtra("title")){
            ba.mTitleText = getIntent().getStringExtra("title");
        }else{
            ba.mTitleTextStringId = R.string.add_contact;
        }
    }
    
    @Override
    protected boolean isMultiSelect() {
        return true;
    }
    
    @Override
    public boolean isChooseBarImageMode() {
        return true;
    }
    
    @Override
    protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
        return new AddContactAdapter();
    }
    
    @Override
    protected void onTitleRightButtonClicked(View v) {
        super.onTitleRightButtonClicked(v);
        
        finish();
    }
    
    @Override
    public HashMap<String, String> buildHttpValues() {
        HashMap<String, String> hmapValue = super.buildHttpValues();
        // The same flag is added to search requests below, so both lists are loaded with identical
        // parameters.
        hmapValue.put("getcontact", "1");
        return hmapValue;
    }
    
    @Override
    public HashMap<String, String> buildSearchValues() {
        HashMap<String, String> hmapValue = super.buildSearchValues();
        hmapValue.put("getcontact", "1");
        return hmapValue;
    }
    
    @Override
    protected void addChooseItem(BaseUser bu) {
        // The cast assumes every item comes from this activity's organisation list. Existing
        // contacts are ignored without a message.
        if(IMKernel.isLocalUser(bu.getId())){
            mToastManager.show(R.string.org_cannot_add_self);
        }else if(!((OrgActivity.OrgItem)bu).is_mycontact){
            super.addChooseItem(bu);
        }
    }
    
    @Override
    protected void onOKBtnClick(View v) {
        super.onOKBtnClick(v);
        
        // Nothing is sent when no item is chosen. The substring strips the trailing comma, for
        // example "a,b," becomes "a,b"; a non-empty selection guarantees at least one character to
        // remove.
        if(getChooseItemCount() > 0){
        	StringBuffer sb = new StringBuffer();
        	for(BaseUser bu : getChooseItems()){
        		sb.append(bu.getId()).append(",");
        	}
        	pushEventSuccessFinish(WQEventCode.HTTP_AddInternalAdb, R.string.toast_add_success, sb.substring(0, sb.length() - 1));
        }
    }

    private class AddContactAdapter extends BaseUserMultiLevelActivity.MultiLevelSelectAdapter{

        private AddContactAdapter() {
            super();
        }

        @Override
        public boolean isDisable(BaseUser bu) {
            // Rows for people already in contacts are disabled, matching the check in
            // addChooseItem.
            return ((OrgActivity.OrgItem)bu).is_mycontact;
        }
    }
}
