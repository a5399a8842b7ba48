/*
 * Shows promotion photos in a list, one row per stored path or URL. Each row loads its image from
 * the network or from a local file, and the first row also shows a line with the total photo
 * count.
 */
package com.garbenor.waiqing.ui.promotion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_dichan.R;

public class PhotoAdapter extends HideableSetAdapter<String>{

	/**
	 * Placeholder drawable for remote thumbnails. It is passed only on the network branch of
	 * getView, so it has no effect on rows that load local files.
	 */
	private int mDefaultPicId = R.drawable.default_add_photo;
	
	public void setDefaultPicId(int defaultPicId) {
		mDefaultPicId = defaultPicId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when there is no recycled view, so every branch below must reset
		// both the image and the tip visibility.
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_adapter_photo, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivPhoto);
		TextView viewTip = (TextView) convertView.findViewById(R.id.viewTip);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String url = (String) getItem(position);
		// Items starting with "http" load as thumbnails through WQApplication; any other string is
		// treated as a local file path.
		if(url.startsWith("http")){
			WQApplication.setThumbBitmap(iv, url, mDefaultPicId);
		}else{
			XApplication.setBitmapFromFile(iv, url);
		}
		// Only row 0 shows the tip, formatted with the size of the whole list. Other rows set it
		// to GONE explicitly, because a recycled row-0 view could still have it visible.
		if(position == 0){
			viewTip.setVisibility(View.VISIBLE);
			viewTip.setText(parent.getContext().getString(R.string.promotionphoto_num, mListObject.size()));
		}else{
			viewTip.setVisibility(View.GONE);
		}
		return convertView;
	}

}
