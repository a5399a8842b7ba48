/*
 * Adapter for the comments under a report; each row shows the avatar, name, display time and text.
 * Rows by the local user show a delete action, others a reply action. Both actions carry the
 * comment in their tag and forward clicks, with the view id, to the OnChildViewClickListener given
 * at construction. Long-pressing the text offers to copy non-empty content.
 */
package com.garbenor.waiqing.ui.workreport;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.Comment;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class DetailAdapter extends SetBaseAdapter<Comment> implements View.OnClickListener,View.OnLongClickListener{
	
	private OnChildViewClickListener mChildViewClickListener;
	private Context context;

	public DetailAdapter(Context context,OnChildViewClickListener listener) {
		this.context = context;
		mChildViewClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if(convertView == null){
			convertView = SystemUtils.inflate(context, R.layout.workreport_adapter_detail);
			vh = new ViewHolder();
			// The holder's fields are bound by their ViewInject ids, and the holder is kept in the
			// row's tag for reuse.
			FinalActivity.initInjectedView(vh, convertView);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		Comment c = (Comment) getItem(position);
		XApplication.setBitmap(vh.mImageViewAvatar, c.avatar, R.drawable.avatar_user);
		vh.mTextViewName.setText(c.uname);
		vh.mTextViewTime.setText(c.mTimeShow);
		vh.mTextViewContent.setText(c.content);
		// Only one of delete and reply is visible per row, chosen by whether the comment's author
		// is the local user.
		if(IMKernel.isLocalUser(c.uid)){
			vh.mTextViewDelete.setVisibility(View.VISIBLE);
			vh.mTextViewReply.setVisibility(View.GONE);
		}else{
			vh.mTextViewDelete.setVisibility(View.GONE);
			vh.mTextViewReply.setVisibility(View.VISIBLE);
		}
		// Listeners and tags are reset on every bind; otherwise a recycled row would still point
		// at its previous comment.
		vh.mTextViewDelete.setOnClickListener(this);
		vh.mTextViewReply.setOnClickListener(this);
		vh.mTextViewDelete.setTag(c);
		vh.mTextViewReply.setTag(c);
		vh.mTextViewContent.setOnLongClickListener(this);
		vh.mTextViewContent.setTag(c);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		 mChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
	}

	public static class ViewHolder{
		@ViewInject(id = R.id.ivAvatar)
		ImageView mImageViewAvatar;
		@ViewInject(id = R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id = R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id = R.id.tvDelete)
		TextView mTextViewDelete;
		@ViewInject(id = R.id.tvReply)
		TextView mTextViewReply;
		@ViewInject(id = R.id.tvContent)
		TextView mTextViewContent;
	}

	@Override
	public boolean onLongClick(View v) {
		Comment comment = (Comment) v.getTag();
		if(comment != null && !TextUtils.isEmpty(comment.content)){
			WUtils.showLongClickCopyDialog(context, comment.content);
		}
		// Returning false leaves the long press unconsumed after the dialog is shown.
		return false;
	}
}
