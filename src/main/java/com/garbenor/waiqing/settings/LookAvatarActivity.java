package com.garbenor.waiqing.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;

/**
 * Shows the signed-in user's avatar over the whole screen; a tap closes it.
 */
public class LookAvatarActivity extends XBaseActivity implements View.OnClickListener{

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
		ba.mSetContentView = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setBackgroundColor(Color.BLACK);
		iv.setOnClickListener(this);
		setContentView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		VCardProvider.getInstance().setAvatar(iv, IMKernel.getLocalUser());
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
