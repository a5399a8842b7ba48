package com.garbenor.im.ui;

import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.library.R;

/**
 * The built-in pictures for chats by type: 1 = user, 2 = group, 3 = org group; any other type
 * (chats with a fixed id, such as a notice board) gets the notice picture.
 */
public class LocalAvatar {

	public static int getAvatarResId(int type) {
		switch (type) {
		case VCardProvider.AVATARTYPE_USER:
			return R.drawable.avatar_user;
		case VCardProvider.AVATARTYPE_GROUP:
			return R.drawable.default_avatar_group;
		case VCardProvider.AVATARTYPE_ORGGROUP:
			return R.drawable.default_avatar_discuss;
		default:
			return R.drawable.default_avatar_notice;
		}
	}
}
