/*
 * Adapter that always returns one view built in the constructor: a title over a nested ListView
 * showing the given worker adapter. The title colour marks a required field, and the text falls
 * back to the task worker string.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class WorkerGroupAdapter extends HideableAdapter{

	private View mConvertView;
	
	public WorkerGroupAdapter(Context context,BaseAdapter workerAdapter,boolean isMustFit,int resId){
		// Inflated once; getView returns it for every position and ignores convertView.
		mConvertView = SystemUtils.inflate(context, R.layout.workreport_adapter_workergroup);
		TextView tvTitle = (TextView) mConvertView.findViewById(R.id.tvTitle);
		if(isMustFit){
			tvTitle.setTextColor(context.getResources().getColor(R.color.must_fit_light));
		}else{
			tvTitle.setTextColor(context.getResources().getColor(com.garbenor.library.R.color.normal_black));
		}
		// A resId of 0 selects the default task worker title.
		if(resId != 0){
			tvTitle.setText(resId);
		}else{
			tvTitle.setText(R.string.task_worker);
		}
		ListView lvWorker = (ListView) mConvertView.findViewById(R.id.lvWorker);
		lvWorker.setDivider(null);
		lvWorker.setAdapter(workerAdapter);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mConvertView;
	}

}
