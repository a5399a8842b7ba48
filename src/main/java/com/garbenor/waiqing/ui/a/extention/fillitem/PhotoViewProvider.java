/*
 * Renders a photo item as a nested list built from a SectionAdapter: a caption row with the photo
 * count, a 4-column photo grid and a tip row. getView builds these once per new view and stores
 * the three adapters in an AdapterTag on that view. Every call then refills the grid from the
 * item's find result and shows or hides the caption and tip using the UIParam in item.mExtra.
 * buildFindResult and getPhotos convert between a photo list and FindResult.object.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.GridAdapterWrapper.OnGridItemClickListener;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.AddPhotoTextAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.adapter.PhotoTipTextAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.AdjustHeightListView;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhotoViewProvider implements FillItemViewProvider{
	
	/**
	 * Supplies the grid's PhotoAdapter; with no creator, a plain PhotoAdapter is used.
	 */
	public interface PhotoAdapterCreator{
		public PhotoAdapter onCreatePhotoAdapter();
	}
	
	/**
	 * Display options carried as the InfoItem's extra. The tip is off and the caption is on by
	 * default; paddings are in pixels, and the left and top defaults are converted from 10 and 18
	 * dp.
	 */
	public static class UIParam{
		public boolean mAddTip;
		public boolean mAddPhotoText = true;
		public int mPhotoTextPaddingLeft = SystemUtils.dipToPixel(XApplication.getApplication(), 10);
		public int mPhotoTextPaddingTop = SystemUtils.dipToPixel(XApplication.getApplication(), 18);
		public int mPhotoTextPaddingRight = 0;
		public int mPhotoTextPaddingBottom = 0;
		
		public UIParam setAddPhotoText(boolean add){
			mAddPhotoText = add;
			return this;
		}
		
		public UIParam setPhotoTextPaddingTop(int top){
			mPhotoTextPaddingTop = top;
			return this;
		}
		
		public UIParam setPhotoTextPadding(int left,int top,int right,int bottom){
			mPhotoTextPaddingLeft = left;
			mPhotoTextPaddingTop = top;
			mPhotoTextPaddingRight = right;
			mPhotoTextPaddingBottom = bottom;
			return this;
		}
		
		public UIParam setAddTip(boolean tip){
			mAddTip = tip;
			return this;
		}
	}
	
	/**
	 * Stored as the list view's tag so that a reused view rebinds its existing adapters instead of
	 * rebuilding them.
	 */
	private static class AdapterTag{
		PhotoAdapter mPhotoAdapter;
		AddPhotoTextAdapter mAddPhotoTextAdapter;
		PhotoTipTextAdapter mPhotoTipTextAdapter;
	}
	
	protected OnGridItemClickListener mOnGridItemClickListener;
	protected PhotoAdapterCreator mPhotoAdapterCreator;
	
	public PhotoViewProvider(OnGridItemClickListener onGridItemClickListener,
			PhotoAdapterCreator PhotoAdapterCreator){
		mOnGridItemClickListener = onGridItemClickListener;
		mPhotoAdapterCreator = PhotoAdapterCreator;
	}
	
	/**
	 * Copies the photos into a new ArrayList, so later changes to the source collection do not
	 * alter the result.
	 */
	public static FindResult buildFindResult(String id,Collection<String> photos){
		FindResult fr = new FindResult(id);
		fr.object = new ArrayList<String>(photos);
		return fr;
	}
	
	/**
	 * Returns null when object is absent or not a List; the elements are not checked, hence the
	 * unchecked cast.
	 */
	public static List<String> getPhotos(FindResult fr){
		return (fr.object != null && fr.object instanceof List) ?
				(List<String>)fr.object : null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, InfoItem item, View convertView,
			ViewGroup parent, InfoItemAdapter adapter) {
		if(convertView == null){
			AdjustHeightListView lv = new AdjustHeightListView(parent.getContext());
			WUtils.initListView(lv);
			
			// The default name is written into the item itself, so it stays on later binds.
			if(item.mName == null){
				item.mName = WUtils.getString(R.string.add_photo);
			}
			
			AdapterTag at = new AdapterTag();
			
			SectionAdapter sa = new SectionAdapter();
			
			PhotoAdapter photoAdapter = mPhotoAdapterCreator == null ?
					new PhotoAdapter() :
					mPhotoAdapterCreator.onCreatePhotoAdapter();
			GridAdapterWrapper gaw = new GridAdapterWrapper(photoAdapter, 4);
			gaw.setHorizontalSpace(SystemUtils.dipToPixel(XApplication.getApplication(), 12));
            gaw.setVerticalSpace(SystemUtils.dipToPixel(XApplication.getApplication(), 12));
            gaw.setOnGridItemClickListener(mOnGridItemClickListener);
            // Set here for the new adapter and set again on every bind below.
            photoAdapter.setIsCameraAdd(item.mShowArrow);
            
            AddPhotoTextAdapter addPhotoTextAdapter = new AddPhotoTextAdapter(false,item.isFillItem());
            // The caption's limit is copied once, when the view is created, from the grid
            // adapter's max count.
            addPhotoTextAdapter.mMaxCount = photoAdapter.getMaxCount();
            
            // Section order fixes the row order: caption, then grid, then tip.
            sa.addSection(addPhotoTextAdapter);
            at.mAddPhotoTextAdapter = addPhotoTextAdapter;
            sa.addSection(gaw);
            
            PhotoTipTextAdapter pttAdapter = new PhotoTipTextAdapter();
            sa.addSection(pttAdapter);
            at.mPhotoTipTextAdapter = pttAdapter;
            
            at.mPhotoAdapter = photoAdapter;
            lv.setTag(at);
            lv.setAdapter(sa);
            convertView = lv;
		}
		AdapterTag at = (AdapterTag)convertView.getTag();
		at.mPhotoAdapter.setIsCameraAdd(item.mShowArrow);
		// With no find result, the grid is cleared so a reused view does not show stale photos.
		if(item.mFindResult == null){
			at.mPhotoAdapter.clear();
		}else{
			at.mPhotoAdapter.replaceAll(getPhotos(item.mFindResult));
		}
		
		UIParam uiParam = (UIParam) item.mExtra;
		// Without a UIParam, both the caption and the tip stay hidden.
		if(uiParam == null){
			at.mPhotoTipTextAdapter.setIsShow(false);
			at.mAddPhotoTextAdapter.setIsShow(false);
		}else{
			at.mPhotoTipTextAdapter.setIsShow(item.isFillItem() && uiParam.mAddTip);
			
			AddPhotoTextAdapter addPhotoTextAdapter = at.mAddPhotoTextAdapter;
			
			// Fill items show the caption whenever mAddPhotoText is set; read-only items show it
			// only when they have photos, so a read-only item with 0 photos hides it.
			if(item.isFillItem()){
				addPhotoTextAdapter.setIsShow(uiParam.mAddPhotoText);
			}else{
				addPhotoTextAdapter.setIsShow(
						uiParam.mAddPhotoText && at.mPhotoAdapter.getRealCount() > 0);
			}
			if(addPhotoTextAdapter.isShow()){
				addPhotoTextAdapter.setPadding(uiParam.mPhotoTextPaddingLeft, 
						uiParam.mPhotoTextPaddingTop, 
						uiParam.mPhotoTextPaddingRight, 
						uiParam.mPhotoTextPaddingBottom);
				addPhotoTextAdapter.setAddPhotoText(item.mName);
				addPhotoTextAdapter.setCount(at.mPhotoAdapter.getRealCount());
				if(item.isFillItem()){
					// The must-fill marking is inferred from the item's name color being
					// must_fit_light.
					addPhotoTextAdapter.setMustFit(item.mNameColorResId == R.color.must_fit_light);
				}
			}
		}
		return convertView;
	}

	
	
}
