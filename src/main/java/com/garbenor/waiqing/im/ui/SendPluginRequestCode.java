/*
 * Request codes 101 to 106 mark which send plugin launched an activity, one code per plugin.
 */
package com.garbenor.waiqing.im.ui;

public class SendPluginRequestCode {
	public static final int AskLeave = 101;
	public static final int Travel = 102;
	public static final int ApplyFees = 103;
	public static final int Reimburse = 104;
	public static final int Location = 105;
	public static final int Task = 106;
}
