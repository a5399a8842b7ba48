/*
 * Activity plugin that appends an OfflineEventParam built from its host activity as the last
 * element of each intercepted event-parameter array.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XBaseActivity;

public class OfflineEventParamInterceptActivityPlugin extends ActivityPlugin<XBaseActivity>
		implements XBaseActivity.OnEventParamInterceptActivityPlugin{

	@Override
	public Object[] onInterceptEventParam(Object[] eventParams) {
		// Null input yields a one-slot array; otherwise the copy is one longer, e.g. two
		// parameters become three with the new object last.
		Object[] to = new Object[eventParams == null ? 1 : eventParams.length + 1];
		if(eventParams != null){
			for(int i=0;i<eventParams.length;i++){
				to[i] = eventParams[i];
			}
		}
		to[to.length - 1] = new OfflineEventParam(mActivity);
		return to;
	}

}
