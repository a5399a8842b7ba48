/*
 * Keeps a form text field and the fill activity's find result for one plugin id in sync, and
 * restyles or hides the field when custom-field updates arrive for that id. setActivity registers
 * this handler with the activity's custom fields handler and attaches it as a text watcher, so the
 * subclass's edit text must already exist by then. pluginRegistered stores the id that the field
 * callbacks compare against, so it must run before any of them arrive. Subclasses supply the edit
 * text and the title view.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.IdPluginCallback;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsHandler;
import com.garbenor.waiqing_dichan.R;

public abstract class BaseEditFillHandler extends ActivityPlugin<FillActivity> implements FillActivity.SetFindResultHandler,
		TextWatcher,IdPluginCallback,CustomFieldsHandler.CustomFieldsListener{

	protected String mId;
	
	@Override
	public void setActivity(FillActivity activity) {
		super.setActivity(activity);
		activity.getCustomFieldsHandler().addCustomFieldsListener(this);
		getEditText().addTextChangedListener(this);
	}
	
	@Override
	public void pluginRegistered(String id) {
		mId = id;
	}
	
	@Override
	public void onHandleFindResult(String id, FindActivity.FindResult result) {
		EditText et = getEditText();
		// The watcher is detached while the text is set, so onTextChanged does not push the new
		// text straight back to the activity as a fresh result.
		et.removeTextChangedListener(this);
		et.setText(result.showString);
		et.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		final String text = SystemUtils.getTrimText(getEditText());
		// Every edit reports the trimmed text as both the id and the display string of the find
		// result.
		mActivity.setFindResult(mId, new FindActivity.FindResult(text, text));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void onUpdateSystemFields(String id, CustomFields cf) {
		if(mId.equals(id)){
			onUpdateSystemFields(cf);
		}
	}
	
	public void onUpdateSystemFields(CustomFields cf){
		// Required fields get the must-fill colour, and optional ones get gray.
		SystemUtils.setTextColorResId(getTitleTextView(),cf.is_must ? 
				R.color.must_fit_light : com.garbenor.library.R.color.gray);
	}
	
	@Override
	public void onAddCustomFields(CustomFields cf) {
	}
	
	@Override
	public void onRemoveSystemFields(String id, CustomFields cf) {
		if(mId.equals(id)){
			onRemoveSystemFields(cf);
		}
	}
	
	public void onRemoveSystemFields(CustomFields cf) {
		// INVISIBLE keeps the title's layout space, so the max height of 0 is what collapses it.
		getTitleTextView().setVisibility(View.INVISIBLE);
		getTitleTextView().setMaxHeight(0);
		// Disabled as well as gone, so the field cannot be edited while hidden.
		getEditText().setEnabled(false);
		getEditText().setVisibility(View.GONE);
	}	
	
	public abstract EditText getEditText();
	public abstract TextView getTitleTextView();
}
