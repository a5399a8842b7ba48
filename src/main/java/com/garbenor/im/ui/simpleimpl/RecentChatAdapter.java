package com.garbenor.im.ui.simpleimpl;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.ui.messageviewprovider.TimeViewProvider;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.library.R;

/**
 * Rows of the recent chat list (layout adapter_recentchat): avatar, name, last content, time and
 * unread count.
 */
public class RecentChatAdapter extends AbsBaseAdapter<RecentChat, RecentChatAdapter.RcViewHolder> {

	protected final VCardProvider.AvatarNameManager mAvatarNameManager = VCardProvider.getInstance().createAvatarManager();

	public RecentChatAdapter(Context context) {
		super(context, R.layout.adapter_recentchat);
	}

	@Override
	protected RcViewHolder onCreateViewHolder() {
		return new RcViewHolder();
	}

	@Override
	protected void onSetViewHolder(RcViewHolder viewHolder, View convertView) {
		super.onSetViewHolder(viewHolder, convertView);
		viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		viewHolder.mTextViewContent = (TextView) convertView.findViewById(R.id.tvContent);
		viewHolder.mTextViewTime = (TextView) convertView.findViewById(R.id.tvTime);
		viewHolder.mTextViewUnread = (TextView) convertView.findViewById(R.id.tvUnread);
	}

	@Override
	protected void onUpdateView(RcViewHolder viewHolder, RecentChat item, int position) {
		mAvatarNameManager.setAvatar(viewHolder.mImageViewAvatar, item.getId(), item.getActivityType());
		mAvatarNameManager.setName(viewHolder.mTextViewName, item.getId(), item.getName(), item.getActivityType());
		viewHolder.mTextViewContent.setText(item.getContent());
		viewHolder.mTextViewTime.setText(item.getTime() > 0
				? TimeViewProvider.formatTime(mContext, item.getTime()) : null);
		int unread = item.getUnreadMessageCount();
		if (unread > 0) {
			viewHolder.mTextViewUnread.setVisibility(View.VISIBLE);
			viewHolder.mTextViewUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
		} else {
			viewHolder.mTextViewUnread.setVisibility(View.GONE);
		}
	}

	public static class RcViewHolder extends AbsBaseAdapter.ViewHolder {
		public ImageView	mImageViewAvatar;
		public TextView		mTextViewName;
		public TextView		mTextViewContent;
		public TextView		mTextViewTime;
		public TextView		mTextViewUnread;
	}
}
