/*
 * HTTP runner that passes the given URL to the detail runner, with ReportData as the class of the
 * result.
 */
package com.garbenor.waiqing.ui.workreport;

import com.garbenor.core.http.impl.SimpleGetDetailRunner;

public class GetReportDataRunner extends SimpleGetDetailRunner{

	public GetReportDataRunner(String url) {
		super(url, ReportData.class);
	}

}
