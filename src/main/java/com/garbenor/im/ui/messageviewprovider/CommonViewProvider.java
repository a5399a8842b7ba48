package com.garbenor.im.ui.messageviewprovider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMMessageViewProvider;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

/**
 * A message row with the sender's avatar (and, in groups, name) beside a bubble, on the left for
 * messages of others and on the right for one's own. Subclasses put their content into the
 * bubble (mContentView) in onSetViewHolder and fill it in onUpdateView.
 */
public abstract class CommonViewProvider<H extends CommonViewProvider.CommonViewHolder> implements IMMessageViewProvider {

	private VCardProvider.AvatarNameManager mAvatarNameManager;

	/**
	 * The avatars and names of the rows come from this manager (the chat's own); without one,
	 * from VCardProvider's.
	 */
	public void setAvatarNameManager(VCardProvider.AvatarNameManager manager) {
		mAvatarNameManager = manager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(XMessage message, View convertView, ViewGroup parent) {
		H holder;
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(),
					message.isFromSelf() ? R.layout.message_common_right : R.layout.message_common_left);
			holder = onCreateViewHolder();
			onSetViewHolder(convertView, holder, message);
			convertView.setTag(holder);
		} else {
			holder = (H) convertView.getTag();
		}
		updateCommon(holder, message);
		onSetContentViewBackground(holder, message);
		onUpdateView(holder, message);
		return convertView;
	}

	private void updateCommon(H holder, XMessage m) {
		String userId = m.isFromSelf() ? IMKernel.getLocalUser() : m.getUserId();
		if (holder.mImageViewAvatar != null) {
			if (mAvatarNameManager == null) {
				VCardProvider.getInstance().setAvatar(holder.mImageViewAvatar, userId);
			} else {
				mAvatarNameManager.setAvatar(holder.mImageViewAvatar, userId, VCardProvider.AVATARTYPE_USER);
			}
		}
		if (holder.mTextViewName != null) {
			// names are shown for others in group chats only
			if (m.isFromSelf() || m.getFromType() == XMessage.FROMTYPE_SINGLE) {
				holder.mTextViewName.setVisibility(View.GONE);
			} else {
				holder.mTextViewName.setVisibility(View.VISIBLE);
				if (mAvatarNameManager == null) {
					holder.mTextViewName.setText(m.getUserName());
				} else {
					mAvatarNameManager.setName(holder.mTextViewName, userId, m.getUserName(),
							VCardProvider.AVATARTYPE_USER);
				}
			}
		}
		if (holder.mViewSending != null) {
			holder.mViewSending.setVisibility(m.isFromSelf() && m.getSendState() == XMessage.SENDSTATE_SENDING
					? View.VISIBLE : View.GONE);
		}
		if (holder.mViewSendFail != null) {
			holder.mViewSendFail.setVisibility(m.isFromSelf() && m.getSendState() == XMessage.SENDSTATE_FAIL
					? View.VISIBLE : View.GONE);
		}
	}

	protected abstract H onCreateViewHolder();

	/**
	 * Finds the common views of a new row; subclasses add their content to mContentView.
	 */
	protected void onSetViewHolder(View convertView, H holder, XMessage xm) {
		holder.mContentView = (FrameLayout) convertView.findViewById(R.id.viewContent);
		holder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		holder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		holder.mViewSending = convertView.findViewById(R.id.pbSending);
		holder.mViewSendFail = convertView.findViewById(R.id.ivFail);
	}

	/**
	 * The bubble's background: left or right by sender.
	 */
	protected void onSetContentViewBackground(H viewHolder, XMessage m) {
		viewHolder.mContentView.setBackgroundResource(m.isFromSelf() ? R.drawable.chat_bubble_right
				: R.drawable.chat_bubble_left);
	}

	protected abstract void onUpdateView(H holder, XMessage message);

	/**
	 * Lets the bubble take the whole width of the row (for forms).
	 */
	protected void setContentViewMatchParent(H holder) {
		ViewGroup.LayoutParams lp = holder.mContentView.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		holder.mContentView.setLayoutParams(lp);
	}

	public static class CommonViewHolder {
		public FrameLayout	mContentView;
		public ImageView	mImageViewAvatar;
		public TextView		mTextViewName;
		public View			mViewSending;
		public View			mViewSendFail;
	}
}
