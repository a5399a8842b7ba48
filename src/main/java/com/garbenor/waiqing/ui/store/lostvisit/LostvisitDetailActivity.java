/*
 * A read-only detail screen for one Lostvisit, passed in through the intent together with its
 * PatrolParams. onCreateAdapter builds a sectioned list: spacers, three groups of labelled rows, a
 * photo caption and a four-column photo grid. updateUI then fills these rows from the record. When
 * the record belongs to the signed-in user, the screen also listens for HTTP_LostvisitModify. A
 * successful modify re-parses the returned JSON into the record and redraws it. A title button
 * opens a plan or store fill form, and an OK result from that form closes this screen.
 */
package com.garbenor.waiqing.ui.store.lostvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.AddPhotoTextAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.store.StoreFillActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class LostvisitDetailActivity extends PullToRefreshTabButtonActivity {

	/**
	 * pp must be non-null, because onCreateAdapter and the title button both read mPatrolParams
	 * without a check.
	 */
	public static void launch(Activity a,Lostvisit lv,PatrolParams pp){
		Intent intent = new Intent(a,LostvisitDetailActivity.class);
		intent.putExtra("data", lv);
		intent.putExtra("patrol", pp);
		a.startActivity(intent);
	}
	
	/**
	 * Both fill forms launched from the title button share this request code, so onActivityResult
	 * handles either one.
	 */
	private final int RequestCode_StorePlanFill = 5000;
	
	private Lostvisit mLostvisit;
	private PatrolParams mPatrolParams;

	private SectionAdapter mSectionAdapter;
	private PhotoAdapter mPhotoAdapter;
	private AddPhotoTextAdapter mPhotoTextAdapter;
	
	/**
	 * Each string resource id is both a row's label and the key updateInfoItem uses to find that
	 * row.
	 */
	private int mInfoItemNameId = R.string.customer;
	private int mInfoItemStoreId = R.string.store;
	private int mInfoItemClientLocationId = R.string.client_location;
	private int mInfoItemLosevisitLocationId = R.string.losevisit_location;
	private int mInfoItemLocationDifferenceId = R.string.losevisit_diffrience;
	private int mInfoItemRemarkId = R.string.remark;
	private int mInfoItemUNameId = R.string.report_uname;
	private int mInfoItemTimeId = R.string.report_time;
	
	/**
	 * Tab button ids are compared against getString(MODIFY), so this resource's text identifies
	 * the modify button.
	 */
	private final int MODIFY = R.string.modify;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLostvisit = (Lostvisit) getIntent().getSerializableExtra("data");
		// When the intent carries no record, the screen finishes and skips every other setup step.
		if(mLostvisit == null){
			finish();
		}else{
			// mPatrolParams is assigned before super.onCreate, and updateUI runs after it. This
			// order matters because updateUI writes into mSectionAdapter, mPhotoAdapter and
			// mPhotoTextAdapter, which onCreateAdapter creates.
			mPatrolParams = (PatrolParams) getIntent().getSerializableExtra("patrol");
			super.onCreate(savedInstanceState);
			disableRefresh();
			
			mTabButtonAdapter.setPageMaxCount(4);
			mTabButtonAdapter.addItem(MODIFY, R.drawable.tab_btn_edit);
			
			updateUI();
			
			if(IMKernel.isLocalUser(mLostvisit.uid)){
				addAndManageEventListener(WQEventCode.HTTP_LostvisitModify);
				addTextButtonInTitleRight(R.string.lostvisit_again);
			}
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.lostvisit_detail;
	}
	
	@Override
	public void onPullDownToRefresh() {}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
			// A 14dp blank spacer separates each group of rows.
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			
			InfoItemAdapter ina = new InfoItemAdapter();
			ina.addItem(mInfoItemNameId, "", false);
			// The store row exists only when the patrol parameters ask for it.
			if(mPatrolParams.showStoreItem()){
				ina.addItem(mInfoItemStoreId,"",false);
			}
			ina.addItem(mInfoItemClientLocationId, "", false);
			mSectionAdapter.addSection(ina);
			
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			
			ina = new InfoItemAdapter();
			ina.addItem(mInfoItemLosevisitLocationId, "", false);
			ina.addItem(mInfoItemLocationDifferenceId, "", false);
			ina.addItem(mInfoItemRemarkId, "", false);
			mSectionAdapter.addSection(ina);
			
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			
			ina = new InfoItemAdapter();
			ina.addItem(mInfoItemUNameId, "", false);
			ina.addItem(mInfoItemTimeId, "", false);
			mSectionAdapter.addSection(ina);
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			
			// The caption's visibility is switched later by updateUI, depending on whether any
			// photos exist.
			mSectionAdapter.addSection(mPhotoTextAdapter = new AddPhotoTextAdapter(false, false));
			mPhotoAdapter = new PhotoAdapter();
			mPhotoAdapter.setIsCameraAdd(false);
			// Photos are laid out four per row with 12dp gaps. Taps go to onGridItemClicked.
			GridAdapterWrapper gaw = new GridAdapterWrapper(mPhotoAdapter, 4);
			gaw.setHorizontalSpace(SystemUtils.dipToPixel(this, 12));
			gaw.setVerticalSpace(SystemUtils.dipToPixel(this, 12));
			gaw.setOnGridItemClickListener(this);
			mSectionAdapter.addSection(gaw);
		
		return mSectionAdapter;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		Lostvisit lv = mLostvisit;
		// data_type 2 opens the store-plan fill form with the flag "1". data_type 3 opens the
		// store fill form with true. Any other value does nothing.
		if(mPatrolParams.data_type == 2){
			SystemUtils.launchActivityForResult(this, StorePlanFillActivity.class, 
				StorePlanFillActivity.buildLaunchBundle(
						null, lv.getId(), lv.uid, mPatrolParams.day_time, lv.cli_id, "1"),
					RequestCode_StorePlanFill);
		}else if(mPatrolParams.data_type == 3){
			SystemUtils.launchActivityForResult(this, StoreFillActivity.class, 
				StoreFillActivity.buildBundle(
						null, lv.getId(), lv.uid, mPatrolParams.day_time, lv.cli_id, true),
					RequestCode_StorePlanFill);
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		if(bi.getId().equals(getString(MODIFY))){
			// The request code is 0, so returning from this form never matches the
			// RequestCode_StorePlanFill check in onActivityResult.
			LostvisitFillActivity.launchForResult(this, mLostvisit, mPatrolParams, 0);
		}
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position) {
		super.onGridItemClicked(gaw, v, position);
		String photo = (String) mPhotoAdapter.getItem(position);
		// The viewer receives the tapped photo along with a new list copied from all grid items.
		LookPhotosActivity.launch(this, photo, new ArrayList<String>(mPhotoAdapter.getAllItem()));
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_LostvisitModify){
			// Only successful results are applied. The returned JSON is merged onto the existing
			// record before the rows are redrawn.
			if(event.isSuccess()){
				JSONObject jo = event.findReturnParam(JSONObject.class);
				mLostvisit.update(jo);
				updateUI();				
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from one of the two fill forms closes this screen.
		if(requestCode == RequestCode_StorePlanFill &&
			resultCode == RESULT_OK){
			finish();
		}
	}
	
	private void updateUI(){
		// Rows are located by their resource-id key, so the order of these calls does not matter.
		if(mLostvisit != null){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemClientLocationId, mLostvisit.cli_location);
			// The difference row is computed from the client coordinates and the coordinates where
			// the lost visit was recorded.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemLocationDifferenceId, WUtils.getLocationOffset(mLostvisit.cli_lat, mLostvisit.cli_lng, mLostvisit.lost_lat, mLostvisit.lost_lng));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemLosevisitLocationId, mLostvisit.lost_loc);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemNameId, mLostvisit.cli_name);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemRemarkId, mLostvisit.lost_remark);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemStoreId, mLostvisit.store_name);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemTimeId, DateFormatUtils.format(mLostvisit.lost_time, DateFormatUtils.dfBarsYMdHm));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, mInfoItemUNameId, mLostvisit.uname);
			
			// The modify button's visibility is recomputed on every redraw, based on who owns the
			// record.
			if(IMKernel.isLocalUser(mLostvisit.uid)){
				mTabButtonAdapter.showItem(MODIFY);
			}else{
				mTabButtonAdapter.hideItem(MODIFY);
			}
			
			mPhotoAdapter.replaceAll(mLostvisit.urls);
			// The photo caption is shown only when at least one photo was loaded.
			mPhotoTextAdapter.setIsShow(mPhotoAdapter.getRealCount() > 0);
			
		}
	}
}
