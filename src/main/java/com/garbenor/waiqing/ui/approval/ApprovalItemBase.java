/*
 * Lets approval screens read an item's process detail and change its status.
 */
package com.garbenor.waiqing.ui.approval;

public interface ApprovalItemBase {
	
	public ApprovalProcessDetail getProcessDetail();

	public void setStatus(String status);
}
