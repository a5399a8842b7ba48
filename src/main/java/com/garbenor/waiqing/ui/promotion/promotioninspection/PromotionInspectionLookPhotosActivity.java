/*
 * Shows a promotion inspection's photos and labels each page with the category the current picture
 * belongs to: activity, shelf row or end socket. The static launch method merges the three picture
 * collections into one "pics" list in that order, with the chosen picture under "pic". It also
 * passes each collection on its own, so onPageSelected can look the current picture up in them.
 */
package com.garbenor.waiqing.ui.promotion.promotioninspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;

public class PromotionInspectionLookPhotosActivity extends LookPhotosActivity{
	
	private ArrayList<String> mActivityPics;
	private ArrayList<String> mShelfRowPics;
	private ArrayList<String> mEndSocketPics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so the lists are in place for any callback the superclass
		// makes while the activity is created. A key that launch skipped because its collection
		// was null yields a null list here.
		mActivityPics = getIntent().getStringArrayListExtra("activity_pic");
		mShelfRowPics = getIntent().getStringArrayListExtra("shelf_row_pic");
		mEndSocketPics = getIntent().getStringArrayListExtra("end_socket_pic");
		super.onCreate(savedInstanceState);
	}

	public static void launch(Activity activity,Collection<String> activity_pic,
			Collection<String> shelf_row_pic,Collection<String> end_socket_pic,String choosePic){
		Intent i = new Intent(activity, PromotionInspectionLookPhotosActivity.class);
		i.putExtra("pic", choosePic);
		// Order is activity, shelf row, end socket, the same order the record list's photo strip
		// uses. For example, activity [a,b], shelf null and end socket [c] give [a,b,c].
		ArrayList<String> pics = new ArrayList<String>();
		if(activity_pic != null){
			pics.addAll(activity_pic);
		}
		if(shelf_row_pic != null){
			pics.addAll(shelf_row_pic);
		}
		if(end_socket_pic != null){
			pics.addAll(end_socket_pic);
		}
		i.putExtra("pics", pics);
		
		if(activity_pic != null){
			i.putStringArrayListExtra("activity_pic", new ArrayList<String>(activity_pic));
		}
		if(shelf_row_pic != null){
			i.putStringArrayListExtra("shelf_row_pic", new ArrayList<String>(shelf_row_pic));
		}
		if(end_socket_pic != null){
			i.putStringArrayListExtra("end_socket_pic", new ArrayList<String>(end_socket_pic));
		}
		activity.startActivity(i);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		String title = "";
		String pic = mPics.get(position);
		// Categories are checked in a fixed order, so a picture found in several lists takes the
		// first match. A picture found in none leaves the title empty, and only the parenthesised
		// text is shown.
		if(mActivityPics != null && mActivityPics.indexOf(pic) >= 0){
			title = getString(R.string.promotion_activity);
		}else if(mShelfRowPics != null && mShelfRowPics.indexOf(pic) >= 0){
			title = getString(R.string.promotion_shelf_row);
		}else if(mEndSocketPics != null && mEndSocketPics.indexOf(pic) >= 0){
			title = getString(R.string.promotion_end_socket);
		}
		// Puts the category name first and wraps whatever the title view held after the superclass
		// call in parentheses.
		mTextViewTitle.setText(title + "(" + mTextViewTitle.getText() + ")");
	}
	
	
}
