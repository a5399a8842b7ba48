/*
 * Photo viewer whose title button deletes the current photo after confirmation. Deleted paths are
 * collected and, when the screen finishes, returned under "delete" with RESULT_OK; removing the
 * last photo closes the screen.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.waiqing.WQScreen;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;

public class FillPhotoLookActivity extends LookPhotosActivity implements WQScreen.OfflineKeepTitle{

	private ArrayList<String> mDeletePhotos = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)mViewTitleRight).setText(R.string.delete);
	}

	/**
	 * The shown photo goes in "pic" and the full list in "pics"; results come back with the
	 * caller's request code.
	 */
	public static void launchForResult(Activity activity,String pic,ArrayList<String> pics,int requestCode){
		Intent i = new Intent(activity,FillPhotoLookActivity.class);
		i.putExtra("pic", pic);
		i.putExtra("pics", pics);
		activity.startActivityForResult(i, requestCode);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		showYesNoDialog(R.string.dialog_delete_photo_msg,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					int curItem = mViewPager.getCurrentItem();
					String photo = mPics.remove(curItem);
					mDeletePhotos.add(photo);
					if(mPics.size() <= 0){
						finish();
					}else{
						// Resetting the adapter rebuilds the pages; the index is clamped when the
						// deleted item was last, e.g. deleting item 2 of 3 leaves two and shows
						// item 1.
						mViewPager.setAdapter(null);
						mViewPager.setAdapter(mAdapter);
						if(curItem >= mAdapter.getCount()){
							curItem = mAdapter.getCount() - 1;
						}
						mViewPager.setCurrentItem(curItem);
						onPageSelected(curItem);
					}
				}
			}
		});
	}

	@Override
	public void finish() {
		// Without deletions no result is set, so the caller gets the default result.
		if(mDeletePhotos.size() > 0){
			Intent data = new Intent();
			data.putStringArrayListExtra("delete", mDeletePhotos);
			setResult(Activity.RESULT_OK, data);
		}
		super.finish();
	}
	
}
