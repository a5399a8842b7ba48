/*
 * Base screen for showing one approval application; subclasses supply the event codes for loading,
 * modifying, approving and deleting. The id comes from the launching intent and the item is loaded
 * through the detail event. onUpdateUI stores each loaded item so the approval process handler and
 * the modify launch can use it.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.infoitem.displayer.MoneyInfoItemDisplayer;

public abstract class ApprovalDetailActivity extends DetailActivity implements
		View.OnClickListener, ApprovalProcessDetailHandler.ApprovalInterface,
		DetailActivity.UpdateUIActivityPlugin<ApplyItem> {

	protected String mId;
	protected ApplyItem mApplyItem;

	protected MoneyInfoItemDisplayer mMoneyDisplayer = new MoneyInfoItemDisplayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so mId is set before the base setup; it leaves mApplyItem
		// null, so the item appears only after a load.
		onInitApplyItem();
		super.onCreate(savedInstanceState);
		mTabButtonAdapter.setItemEqualWidth(true);
		registerPlugin(this);
		bindUpdateEventCode(getModifyEventCode());
		updateBaseItem(mApplyItem);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = FunUtils.getDetailTitle(this);
	}

	protected void onInitApplyItem() {
		mApplyItem = (ApplyItem) getIntent().getSerializableExtra("data");
		if (mApplyItem == null) {
			mId = getIntent().getStringExtra("id");
		} else {
			mId = mApplyItem.getId();
		}
		setIsHideViewFirstLoad(true);
		// Clearing the item means onInitLaunchFillActivityBundle refuses to open the fill screen
		// until onUpdateUI has stored a freshly loaded item.
		mApplyItem = null;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(getDetailEventCode(), mId);
	}

	protected void addCommonAdapter() {
		addPhotoAdapter();
		new ApprovalProcessDetailHandler(this, this, mSectionAdapter);
	}

	protected abstract int getModifyEventCode();

	protected abstract int getDetailEventCode();

	@Override
	public abstract int getApproveEventCode();

	@Override
	public abstract int getDeleteEventCode();
	
	@Override
	public ApprovalItemBase getApprovalItem() {
		return mApplyItem;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected boolean onInitLaunchFillActivityBundle(Bundle b) {
		super.onInitLaunchFillActivityBundle(b);
		boolean bCanModify = false;
		if (mApplyItem != null) {
			// Passed under "data", the key ApprovalFillActivity reads to prefill its id and
			// photos.
			b.putSerializable("data", mApplyItem);
			bCanModify = true;
		}
		return bCanModify;
	}

	@Override
	public void onUpdateUI(ApplyItem item) {
		mApplyItem = item;
		// The photo adapter exists only after addPhotoAdapter has run, so it may still be null
		// here.
		if(mPhotoAdapter!=null){
			mPhotoAdapter.replaceAll(item.pics);
		}
	}
}
