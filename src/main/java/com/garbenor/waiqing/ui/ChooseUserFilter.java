package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.model.BaseUser;

/**
 * Decides which users a choose-user screen lets the user pick (passed as the
 * "choose_user_filter" extra, so implementations are Serializable).
 */
public interface ChooseUserFilter {
	public boolean canChoose(BaseUser bu);
}
