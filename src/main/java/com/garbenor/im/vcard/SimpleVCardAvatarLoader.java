package com.garbenor.im.vcard;

import android.widget.ImageView;

import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.PicUrlObject;
import com.garbenor.core.XApplication;
import com.garbenor.im.ui.LocalAvatar;

/**
 * Shows the picture of a user's vCard in an ImageView, the default user avatar until it is
 * loaded or when it has none.
 */
public class SimpleVCardAvatarLoader extends AdapterViewValueLoader<ImageView, String, PicUrlObject> {

	@Override
	protected PicUrlObject doInBackground(String key) {
		return VCardProvider.getInstance().loadVCardBlocking(key);
	}

	@Override
	public void onUpdateView(ImageView holder, String info, PicUrlObject item) {
		XApplication.setBitmap(holder, item.getPicUrl(), LocalAvatar.getAvatarResId(VCardProvider.AVATARTYPE_USER));
	}

	@Override
	public void onUpdateEmpty(ImageView holder, String info) {
		holder.setImageResource(LocalAvatar.getAvatarResId(VCardProvider.AVATARTYPE_USER));
	}
}
