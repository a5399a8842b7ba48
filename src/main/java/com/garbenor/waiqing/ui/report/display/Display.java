/*
 * Report record for a display, adding cost and area text to the photo report fields. It supplies
 * two summary strings, one for draft lists and one for extra info, built from the photo count,
 * cost, area and remark.
 */
package com.garbenor.waiqing.ui.report.display;

import android.text.TextUtils;

import com.garbenor.waiqing.ui.report.ReportPhoto;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class Display extends ReportPhoto{

	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean showBracket() {
		return false;
	}

	String cost;
	String area;

	public Display(String id) {
		super(id);
	}
	
	@Override
	public String getPatrolDraftShow() {
		// The photo count wins; otherwise the first non-empty of cost, area and remark is shown.
		// For example, no photos, empty cost and area "5" give "5".
		int picnum = urls.size();
		StringBuffer sb = new StringBuffer();
		if (picnum > 0) {
			sb.append(WUtils.getString(R.string.photo))
					.append(picnum + "").append(WUtils.getString(R.string.zhang));
		} else {
			if (!TextUtils.isEmpty(cost)) {
				sb.append(cost);
			} else if (!TextUtils.isEmpty(area)) {
				sb.append(area);
			} else if (!TextUtils.isEmpty(remark)) {
				sb.append(remark);
			}
		}
		return sb.toString();
	}

	@Override
	public String getExtInfo() {
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(cost)){
			sb.append(cost).append(",");
		}
		if (!TextUtils.isEmpty(area)){
			sb.append(area).append(",");
		}
		// Drops the trailing comma: cost "100" and area "5" give "100,5", and neither set gives an
		// empty string.
		return sb.length()>0?sb.substring(0, sb.length()-1):"";
	}
}
