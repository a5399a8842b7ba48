/*
 * Detail screen for photo reports that also loads the item's photo URLs into the photo grid.
 */
package com.garbenor.waiqing.ui.report;

public abstract class ReportPhotoDetailActivity extends ReportDetailActivity{

	@Override
	public void onUpdateUI(ReportFillActivity.Report item) {
		super.onUpdateUI(item);
		ReportPhoto rp = (ReportPhoto) item;
		if(rp != null){
			mPhotoAdapter.replaceAll(rp.urls);
		}
	}

}
