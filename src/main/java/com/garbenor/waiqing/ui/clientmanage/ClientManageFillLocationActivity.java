/*
 * Lets the user type a location label or pick one on ClientManageChooseLocationActivity, and hands
 * it back to the caller as a FindActivity.FindResult. onCreate restores the label from the
 * incoming find result when that result carries both coordinates. onActivityResult stores the
 * picked coordinates and fills the label only while it is still blank. finish packs the trimmed
 * label and any picked coordinates into the result and always reports RESULT_OK, so any path that
 * ends in finish returns the current text.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.model.LatLng;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

/**
 * 填写定位.
 */
public class ClientManageFillLocationActivity extends XBaseActivity implements View.OnClickListener, TextWatcher{

	protected EditText mEdtLabel;

	/**
	 * Set only in onActivityResult after a successful pick; while it is null, finish leaves the
	 * result's coordinates as they were.
	 */
	private LatLng latLng;		//最终定位结果
	
    protected ImageView mIvClear;
    
    protected LinearLayout mBtnLabel;
    
    /**
     * Matched in onActivityResult to recognise the reply from the location-picking screen.
     */
    protected static final int RequestCode_Location = 1000;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WUtils.initBottomTabUI(this);
		
		mEdtLabel = (EditText) findViewById(R.id.etLabel);
        mIvClear = (ImageView) findViewById(R.id.ivClear);
        mBtnLabel = (LinearLayout) findViewById(R.id.btnLabel);
        
        mIvClear.setOnClickListener(this);
        mBtnLabel.setOnClickListener(this);
        mEdtLabel.addTextChangedListener(this);
        // Keeps the keyboard hidden by default; ADJUST_RESIZE shrinks the layout instead of
        // letting the keyboard cover it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        FindActivity.FindResult result = WUtils.getInputFindResult(this);
        if(result != null && result.object != null){
        	// The object is read as Double[] with longitude at index 0 and latitude at index 1,
        	// the same layout finish writes; the label is restored only when both entries are
        	// non-null.
        	Double[] locations = (Double[]) result.object;
			if (locations[0] != null && locations[1] != null) {
				mEdtLabel.setText(result.showString);
				mIvClear.setVisibility(View.VISIBLE);
				// When a location already exists, the keyboard is shown at once so the restored
				// label can be edited.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
        }
  
        
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.clientmanage_fill_location;
	}

	@Override
	public void onClick(View v) {
		if(v == mIvClear){
            // Emptying the text triggers afterTextChanged, which hides the clear icon again.
            mEdtLabel.setText("");
        }else if(v == mBtnLabel){
        	
        	Bundle bundle = new Bundle();
    		if (latLng != null) {
    			bundle.putParcelable("latlng",latLng);
    		}
			
    		// The picked address and coordinates come back through onActivityResult under
    		// RequestCode_Location.
    		SystemUtils.launchActivityForResult(this, ClientManageChooseLocationActivity.class, RequestCode_Location);
        }	
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// TextUtils.isEmpty treats null and zero length alike; INVISIBLE rather than GONE keeps
		// the icon's space in the layout.
		if(TextUtils.isEmpty(s)){
            mIvClear.setVisibility(View.INVISIBLE);
        }else{
            mIvClear.setVisibility(View.VISIBLE);
        }
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick leaves both the label and latLng unchanged.
		if(resultCode == RESULT_OK){
			if(requestCode == RequestCode_Location){
				String address = data.getStringExtra("location");
				if (!TextUtils.isEmpty(address)) {
					// Text the user already typed wins over the picked address, and only a label
					// that is blank after trimming is replaced; coordinates are stored only when
					// the address itself is non-empty.
					if (TextUtils.isEmpty(SystemUtils.getTrimText(mEdtLabel))) {
						mEdtLabel.setText(address);
					}
					latLng = (LatLng) data.getParcelableExtra("latlng");
				}
			}
		}
	}
	
	@Override
	public void finish() {
		
		Intent data = new Intent();
		// An incoming FindResult is reused, so its other fields carry over; without one, a new
		// result uses the trimmed label as both id and display text.
		FindActivity.FindResult result = (FindActivity.FindResult) getIntent().getSerializableExtra("data");
		if (result == null) {
			result = new FindActivity.FindResult(mEdtLabel.getText().toString().trim(), mEdtLabel.getText().toString().trim());
		}else{
			result.id = mEdtLabel.getText().toString().trim();
			result.showString = mEdtLabel.getText().toString().trim();
		}
		
		if(latLng != null){
			// An existing Double[] is updated in place, otherwise a new one is made; for example,
			// a pick at latitude 31.2, longitude 121.5 gives {121.5, 31.2}.
			if(result.object == null){
				Double[] locations = new Double[]{ latLng.longitude, latLng.latitude};
				result.object = locations;
			}else{
				Double[] locations = (Double[]) result.object;
				locations[0] = latLng.longitude;
				locations[1] = latLng.latitude;
			}
		}

		data.putExtra("result", result);
		// setResult has to run before super.finish, or the caller does not receive the data.
		setResult(RESULT_OK, data);
		
		super.finish();
	}

}
