/*
 * Distinct integer codes one through eight that label scan and decode messages, such as focus,
 * preview restart, decode results and quit.
 */
package com.garbenor.waiqing.ui.report.scan.decoding;

public class HandleEventCode {
	public static final int auto_focus = 1;
	public static final int restart_preview = 2;
	public static final int decode_succeeded = 3;
	public static final int decode_failed = 4;
	public static final int return_scan_result = 5;
	public static final int launch_product_query = 6;
	public static final int decode = 7;
	public static final int quit = 8;
}
