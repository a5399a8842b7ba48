package com.garbenor.im.ui;

import com.garbenor.library.R;

/**
 * The built-in pictures for chats by type: 1 = user, 2 = group, 3 = org group; any other type
 * (chats with a fixed id, such as a notice board) gets the notice picture.
 */
public class LocalAvatar {

	public static int getAvatarResId(int type) {
		switch (type) {
		case 1:
			return R.drawable.avatar_user;
		case 2:
			return R.drawable.default_avatar_group;
		case 3:
			return R.drawable.default_avatar_discuss;
		default:
			return R.drawable.default_avatar_notice;
		}
	}
}
