package com.garbenor.im.ui.messageviewprovider;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

/**
 * Draws text, photo and location messages of others; a long press on a text copies it.
 */
public class TextViewLeftProvider extends CommonViewProvider<TextViewLeftProvider.TextViewHolder> {

	protected final Activity mActivity;

	public TextViewLeftProvider(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return !message.isFromSelf() && isHandledType(message);
	}

	protected boolean isHandledType(XMessage message) {
		int type = message.getType();
		return type == XMessage.TYPE_TEXT || type == XMessage.TYPE_PHOTO || type == XMessage.TYPE_LOCATION;
	}

	@Override
	protected TextViewHolder onCreateViewHolder() {
		return new TextViewHolder();
	}

	@Override
	protected void onSetViewHolder(View convertView, final TextViewHolder holder, XMessage xm) {
		super.onSetViewHolder(convertView, holder, xm);
		View v = SystemUtils.inflate(convertView.getContext(), R.layout.message_content_text);
		holder.mContentView.addView(v);
		holder.mTextView = (TextView) v.findViewById(R.id.tvContent);
		holder.mImageViewPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
		holder.mTextView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cm != null) {
					cm.setPrimaryClip(ClipData.newPlainText(null, holder.mTextView.getText()));
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onUpdateView(TextViewHolder holder, XMessage message) {
		if (message.getType() == XMessage.TYPE_PHOTO) {
			holder.mTextView.setVisibility(View.GONE);
			holder.mImageViewPhoto.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(message.getFilePath())) {
				XApplication.setBitmapFromFile(holder.mImageViewPhoto, message.getFilePath());
			} else {
				XApplication.setBitmap(holder.mImageViewPhoto, message.getUrl(), R.drawable.chat_img);
			}
		} else {
			holder.mImageViewPhoto.setVisibility(View.GONE);
			holder.mTextView.setVisibility(View.VISIBLE);
			holder.mTextView.setText(message.getType() == XMessage.TYPE_LOCATION
					? XMessageRecentChatProvider.getContentByProvider(message) : message.getContent());
		}
	}

	public static class TextViewHolder extends CommonViewProvider.CommonViewHolder {
		public TextView		mTextView;
		public ImageView	mImageViewPhoto;
	}
}
