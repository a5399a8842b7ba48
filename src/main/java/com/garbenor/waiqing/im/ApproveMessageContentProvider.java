package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.ContentProvider;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

/**
 * Recent chat text of an approval result: "<approver> agreed" or "<approver> disagreed". The
 * result comes from the message's JSON when it has one, else from its agreed flag.
 */
public class ApproveMessageContentProvider implements ContentProvider{

	@Override
	public String getContent(XMessage message) {
		boolean agree;
		String json = WQMessageUtils.getJson(message);
		if(TextUtils.isEmpty(json)){
			agree = WQMessageUtils.isApplyAgreed(message);
		}else{
			agree = new ApproveMessageJson(WUtils.safeToJsonObject(json)).agree;
		}
		String name = message.isFromSelf()
				? VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser())
				: message.getUserName();
		if(name == null){
			name = "";
		}
		return XApplication.getApplication().getString(
				agree ? R.string.approval_agreed : R.string.approval_disagreed, name);
	}
}
