/*
 * A lost-visit draft that has no plan client id; getPatCliId always throws
 * IllegalArgumentException. getDayTime parses the draft id as a long and converts it to the
 * start-of-day value in seconds using WUtils.getDayZeroClockSecond.
 */
package com.garbenor.waiqing.ui.store.lostvisit;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;

public class LostvisitDraft extends LostvisitPlanDraft{

	private static final long serialVersionUID = 1L;

	public LostvisitDraft(String id) {
		super(id);
	}
	
	@Override
	public String getPatCliId() {
		throw new IllegalArgumentException("no pat_cli_id");
	}
	
	@Override
	public long getDayTime() {
		return WUtils.getDayZeroClockSecond(SystemUtils.safeParseLong(getId()));
	}
	
}
