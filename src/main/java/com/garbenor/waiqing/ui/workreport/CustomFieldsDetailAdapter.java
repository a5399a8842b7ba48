/*
 * List adapter that shows a report's custom fields as "name: value" rows with an optional trailing
 * icon. replaceAllFields rebuilds the list and keeps only fields marked for custom use whose built
 * info text is non-empty, then notifies the list. Each icon is tagged with its item and routes
 * clicks to that item's own child click handler.
 */
package com.garbenor.waiqing.ui.workreport;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.view.ExpandableTextView;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

public class CustomFieldsDetailAdapter extends SetBaseAdapter<InfoItemAdapter.InfoItem>
					implements View.OnClickListener{

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// Copy support is attached only when a row is first inflated, so recycled rows keep it
			// without setting it again.
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.workreport_adapter_detail_customfields);
			ExpandableTextView tvContent = (ExpandableTextView) convertView.findViewById(R.id.tvContent);
			CopyHelper.setCopyable(tvContent.getTextView());
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvName);
		ExpandableTextView tvContent = (ExpandableTextView) convertView.findViewById(R.id.tvContent);
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivItem);
		
		InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem) getItem(position);
		tv.setText(ii.mName + ":");
		tvContent.setText(ii.mInfo);
		// A zero arrow resource means no icon. Otherwise the item is stored in the icon's tag so
		// onClick can find it.
		if(ii.mArrowResId == 0){
			iv.setVisibility(View.GONE);
		}else{
			iv.setOnClickListener(this);
			iv.setTag(ii);
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(ii.mArrowResId);
		}
		return convertView;
	}
	
	public void replaceAllFields(Collection<CustomFields> cfs){
		// The list is cleared first, so a null collection leaves it empty rather than keeping the
		// old rows.
		mListObject.clear();
		if(cfs != null){
			for(CustomFields cf : cfs){
				if(cf.isCustomUse()){
					InfoItemAdapter.InfoItem ii = CustomFieldsManager.getInstance().buildAndSetDetailInfoItem(cf);
					if(!TextUtils.isEmpty(ii.mInfo)){
						mListObject.add(ii);
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivItem){
			InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem) v.getTag();
			if(ii.mChildViewClickHandler != null){
				ii.mChildViewClickHandler.onHandleChildViewClicked(ii, v.getId(), v);
			}
		}
	}
}
