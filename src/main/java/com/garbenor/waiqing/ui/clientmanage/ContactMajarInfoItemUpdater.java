package com.garbenor.waiqing.ui.clientmanage;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

/**
 * Shows a contact's name and marks the client's major contact. The name's find result carries
 * is_major (a Boolean) in its object slot, see ClientAdbObjectToFindResultProvider.
 */
public class ContactMajarInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater{

	@Override
	public void onUpdateInfoItem(InfoItemAdapter.InfoItem ii, FindActivity.FindResult fr) {
		boolean bMajor = fr.object instanceof Boolean && ((Boolean)fr.object).booleanValue();
		if(bMajor && !TextUtils.isEmpty(fr.showString)){
			SpannableStringBuilder ssb = new SpannableStringBuilder(fr.showString);
			ssb.append("  ");
			int start = ssb.length();
			ssb.append(XApplication.getApplication().getString(R.string.clientmanage_client_major_contacts));
			ssb.setSpan(new ForegroundColorSpan(XApplication.getApplication().getResources().getColor(R.color.orange)), 
					start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ii.info(ssb);
		}else{
			ii.info(fr.showString);
		}
	}
}
