/*
 * Shows a nearby-client count in the left side of the title bar of a tab activity whose tab
 * content is ClientManageNearbyActivity. onCreate turns the title's left text button into a grey,
 * icon-led label with no text, then subscribes to HTTP_GetNearByClient; onDestroy drops that
 * subscription. When a successful result arrives, onEventRunEnd formats the count into a message
 * and colors the count's digits. Authorization is not requested: it is taken straight from the
 * launching intent.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class ClientManageDistributionTabActivity extends PerspectiveTab2Activity{

	private TextView mTextViewInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper's text button is stripped of its text and background and given the nav icon,
		// so it shows only the icon until the first successful event fills it.
		mTextViewInfo = (TextView) WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.app_name);
		SystemUtils.setPaddingLeft(mTextViewInfo, SystemUtils.dipToPixel(this, 5));
		SystemUtils.setTextColorResId(mTextViewInfo, com.garbenor.library.R.color.gray);
		mTextViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mTextViewInfo.setText(null);
		mTextViewInfo.setBackgroundResource(0);
		mTextViewInfo.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 2));
		mTextViewInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.manage_nav_icon, 0, 0, 0);
		
		// Must stay paired with the removal in onDestroy, or the manager keeps a listener for a
		// destroyed activity.
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_GetNearByClient, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_GetNearByClient, this);
	}
	
	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		mTabClass = ClientManageNearbyActivity.class;
		mFindClass = FunReflectManager.getFindActivityClass(WQApplication.getFunctionInfo(getFunctionId()));
	}
	
	@Override
	protected void requestGetAuth() {
		
		// No request is made; the "view_type" extra is used as the auth result, or 3 when the
		// extra is absent.
		onGetAuthSuccess(getIntent().getIntExtra("view_type", 3));
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_GetNearByClient && event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			boolean is_all = WUtils.safeGetBoolean(jo, "is_all");
			int count_num = WUtils.safeGetInt(jo, "count_num");
			
			String s = getString(is_all ? R.string.clientmanage_nearby_total_client : R.string.clientmanage_nearby_total_client_no_complete,count_num);
			String sub = String.valueOf(count_num);
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			// indexOf finds the first place the digits appear, so with count_num 12 the first "12"
			// in the formatted text is colored; when the digits are absent, pos is -1 and the text
			// is set without a span.
			int pos = s.indexOf(sub);
			if(pos >= 0){
				ssb.setSpan(new ForegroundColorSpan(getResources().getColor(com.garbenor.library.R.color.normal_black)), 
						pos, pos + sub.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mTextViewInfo.setText(ssb);
		}
	}
}
