package com.garbenor.waiqing.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Comment rows. The own user's comments offer Delete (R.id.tvDelete), everybody else's Reply
 * (R.id.tvReply); both carry the Comment as tag and are reported to the click listener given to
 * the constructor. The compact mode (default) suits comment lists nested in another row: no
 * avatar, "name: content" in one text. Big mode shows avatar, name, time and content.
 */
public class CommentAdapter extends SetBaseAdapter<Comment>{
	
	private View.OnClickListener mOnClickListener;
	private boolean mIsBigMode;
	
	public CommentAdapter(View.OnClickListener listener){
		mOnClickListener = listener;
	}
	
	public CommentAdapter setBigMode(boolean bBigMode){
		mIsBigMode = bBigMode;
		notifyDataSetChanged();
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_comment);
			vh = new ViewHolder();
			FinalActivity.initInjectedView(vh, convertView);
			CopyHelper.setCopyable(vh.mTextViewContent);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		Comment c = (Comment)getItem(position);
		if(mIsBigMode){
			vh.mImageViewAvatar.setVisibility(View.VISIBLE);
			vh.mTextViewName.setVisibility(View.VISIBLE);
			vh.mTextViewTime.setVisibility(View.VISIBLE);
			XApplication.setBitmap(vh.mImageViewAvatar, c.avatar, R.drawable.avatar_user);
			vh.mTextViewName.setText(c.uname);
			vh.mTextViewTime.setText(c.mTimeShow);
			vh.mTextViewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			vh.mTextViewContent.setText(c.content);
		}else{
			vh.mImageViewAvatar.setVisibility(View.GONE);
			vh.mTextViewName.setVisibility(View.GONE);
			vh.mTextViewTime.setVisibility(View.GONE);
			vh.mTextViewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			if(!TextUtils.isEmpty(c.uname)){
				ssb.append(c.uname).append(": ");
				ssb.setSpan(new ForegroundColorSpan(parent.getContext().getResources().getColor(R.color.blue)), 
						0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if(c.content != null){
				ssb.append(c.content);
			}
			vh.mTextViewContent.setText(ssb);
		}
		
		// Tags and listeners are set on every bind, since recycled rows may have shown another
		// comment.
		if(IMKernel.isLocalUser(c.uid)){
			vh.mTextViewDelete.setVisibility(View.VISIBLE);
			vh.mTextViewReply.setVisibility(View.GONE);
		}else{
			vh.mTextViewDelete.setVisibility(View.GONE);
			vh.mTextViewReply.setVisibility(View.VISIBLE);
		}
		vh.mTextViewDelete.setTag(c);
		vh.mTextViewReply.setTag(c);
		vh.mTextViewDelete.setOnClickListener(mOnClickListener);
		vh.mTextViewReply.setOnClickListener(mOnClickListener);
		return convertView;
	}
	
	private static class ViewHolder{
		@ViewInject(id = R.id.ivAvatar)
		ImageView mImageViewAvatar;
		@ViewInject(id = R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id = R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id = R.id.tvContent)
		TextView mTextViewContent;
		@ViewInject(id = R.id.tvDelete)
		TextView mTextViewDelete;
		@ViewInject(id = R.id.tvReply)
		TextView mTextViewReply;
	}
}
