package com.garbenor.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.library.R;

import java.util.ArrayList;

/**
 * Shows photos full screen, one page each; the title shows the page as "n/count". The extra
 * "pics" holds the urls or file paths, "pic" the one to start at. The title's right button
 * saves the current photo to the gallery.
 */
public class LookPhotosActivity extends XBaseActivity implements ViewPager.OnPageChangeListener {

	protected ViewPager			mViewPager;
	protected ArrayList<String>	mPics;
	protected PagerAdapter		mAdapter;
	protected View				mViewTitleRight;

	/**
	 * @param pics all photos; null shows only pic
	 */
	public static void launch(Activity activity, String pic, ArrayList<String> pics) {
		Intent i = new Intent(activity, LookPhotosActivity.class);
		i.putExtra("pic", pic);
		i.putExtra("pics", pics);
		activity.startActivity(i);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_lookphotos;
		ba.mAddBackButton = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pic = getIntent().getStringExtra("pic");
		ArrayList<String> pics = (ArrayList<String>) getIntent().getSerializableExtra("pics");
		mPics = pics == null ? new ArrayList<String>() : new ArrayList<String>(pics);
		if (mPics.isEmpty() && !TextUtils.isEmpty(pic)) {
			mPics.add(pic);
		}
		int index = pic == null ? 0 : Math.max(0, mPics.indexOf(pic));

		mViewTitleRight = addTextButtonInTitleRight(R.string.save);

		mViewPager = (ViewPager) findViewById(R.id.vp);
		mAdapter = new PhotoPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		if (mPics.size() > 0) {
			mViewPager.setCurrentItem(index);
			onPageSelected(index);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mTextViewTitle.setText((position + 1) + "/" + mPics.size());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Saves the photo of the current page to the gallery.
	 */
	@Override
	protected void onTitleRightButtonClicked(View v) {
		View page = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
		Drawable d = page instanceof ImageView ? ((ImageView) page).getDrawable() : null;
		boolean bSaved = false;
		if (d instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			if (bmp != null) {
				String url = MediaStore.Images.Media.insertImage(getContentResolver(), bmp,
						"photo_" + System.currentTimeMillis(), null);
				bSaved = url != null;
			}
		}
		mToastManager.show(bSaved ? R.string.toast_save_photo_success : R.string.toast_save_photo_fail);
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// the tag finds the page of a position again (see onTitleRightButtonClicked)
			iv.setTag(position);
			String pic = mPics.get(position);
			if (pic != null && (pic.startsWith("http://") || pic.startsWith("https://"))) {
				XApplication.setBitmap(iv, pic, 0);
			} else {
				XApplication.setBitmapFromFile(iv, pic);
			}
			container.addView(iv, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Pages are rebuilt when the data changed (e.g. a photo was removed).
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
