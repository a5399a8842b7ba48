/*
 * Wraps one inflated suggestion layout as an adapter whose fields are filled by the constructor,
 * and gives that same view on each getView call.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ApprovalSuggestionAdapter extends HideableAdapter{
	
	@ViewInject(id=R.id.etSuggestion)
	public EditText mEditText;
	
	@ViewInject(id=R.id.tvSuggestion)
	public TextView mTextView;
	
	View mConvertView;
	
	public ApprovalSuggestionAdapter(Context context){
		mConvertView = SystemUtils.inflate(context, R.layout.approval_adapter_suggestion);
		FinalActivity.initInjectedView(this, mConvertView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Focus is requested on every getView call, so each time the list lays out this row the
		// edit field takes focus again.
		mEditText.requestFocus();
		return mConvertView;
	}

}
