package com.garbenor.im.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.vcard.VCardProvider;

/**
 * A chat screen that finds its name when none was passed: the user's vCard, the group or the
 * org group by getFromType.
 */
public abstract class BaseChatActivity extends ChatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (TextUtils.isEmpty(mName)) {
			String name = findName();
			if (!TextUtils.isEmpty(name)) {
				mName = name;
				setTitle(name);
			}
		}
	}

	protected String findName() {
		int fromType = getFromType();
		if (fromType == XMessage.FROMTYPE_SINGLE) {
			return VCardProvider.getInstance().getCacheName(mId);
		} else if (fromType == XMessage.FROMTYPE_GROUP) {
			IMGroup group = IMKernel.getInstance().getGroup(mId);
			return group == null ? null : group.getName();
		} else {
			IMContact contact = IMKernel.getInstance().getContact(mId);
			return contact == null ? null : contact.getName();
		}
	}
}
