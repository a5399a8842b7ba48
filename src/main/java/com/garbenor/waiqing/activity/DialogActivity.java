/*
 * Shows a yes/no dialog as a standalone activity that can be launched from any context, with the
 * title, content and button labels passed as intent extras. The dialog cannot be cancelled by back
 * or by an outside tap. A button click or a dismissal finishes the activity.
 */
package com.garbenor.waiqing.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;

public class DialogActivity extends XBaseActivity implements DialogInterface.OnDismissListener,DialogInterface.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These keys must match the ones written by buildLaunchBundle.
		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		String yes = getIntent().getStringExtra("yes");
		String no = getIntent().getStringExtra("no");
		Dialog d = showYesNoDialog(yes, no, content, 0, title, this);
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		d.setOnDismissListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// With no title bar and no content view, only the dialog is visible.
		ba.mHasTitle = false;
		ba.mSetContentView = false;
	}

	/**
	 * Posts the launch to the main thread using the application context, so callers need no
	 * activity of their own.
	 */
	public static void show(final String title,final String content,final String yes,final String no){
		XApplication.getMainThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				launch(XApplication.getApplication(), title, content, yes, no);
			}
		});
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
	
	public static void launch(Context context,final String title,final String content,final String yes,final String no){
		Intent i = buildLaunchIntent(context, DialogActivity.class);
		i.putExtras(buildLaunchBundle(title, content, yes, no));
		context.startActivity(i);
	}

	public static Intent buildLaunchIntent(Context context, Class<?> cls) {
		Intent i = new Intent(context,cls);
		// Android requires this flag when an activity is started from a non-activity context such
		// as the application.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
	
	public static Bundle buildLaunchBundle(final String title,final String content,final String yes,final String no){
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("content", content);
		b.putString("yes", yes);
		b.putString("no", no);
		return b;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

}
