/*
 * Shows purchase records in offline mode by reusing ClientPurchaseRecordsActivity, with the search
 * bar hidden and a header row above the list. The header shows how many clients are chosen for
 * offline purchase data. The title button opens a client chooser seeded with the current choice.
 * On return, the list is refreshed if client orders are already downloaded; otherwise the screen
 * closes with RESULT_OK. Item taps and the parent's no-download dialog do nothing here.
 */
package com.garbenor.waiqing.ui.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class LookOfflineClientPurchaseRecordActivity extends ClientPurchaseRecordsActivity {
	private SimpleTextViewAdapter mTextAdapter;
	private int RequestCode_ChooseClient = 1001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the extra is already in the intent while the parent's
		// creation code runs.
		getIntent().putExtra("offline", true);
		super.onCreate(savedInstanceState);
		findViewById(R.id.viewSearchBar).setVisibility(View.GONE);
		addTextButtonInTitleRight(R.string.add);
		mTextViewTitle.setText(R.string.offline_purchase_record);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so the count reflects a choice made in the chooser;
		// mTextAdapter must already be set by onCreateAdapter.
		mTextAdapter.getTextView().setText(getString(R.string.offline_clientpurchase_tip, OfflineManager.getInstance().
				readChoosePurchaseClientCount()));
		
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		{
			SimpleTextViewAdapter ta = new SimpleTextViewAdapter(this);
			TextView tv =ta.getTextView();
			tv.setBackgroundResource(com.garbenor.library.R.drawable.gen_list_withe);
			tv.setPadding(SystemUtils.dipToPixel(this, 8), SystemUtils.dipToPixel(this, 14), 
					SystemUtils.dipToPixel(this, 10), SystemUtils.dipToPixel(this, 14));
			sa.addSection(ta);
			mTextAdapter = ta;
		}
		// Also assigns mSetAdapter, which holds the record rows below the header section.
		sa.addSection(mSetAdapter = onCreateSetAdapter());
		return sa;
	}
	
	@Override
	protected SetBaseAdapter<PurchaseRecord> onCreateSetAdapter() {
		PurchaseRecordAdapter adapter = new PurchaseRecordAdapter();
		// The arrow is hidden because onItemClick does nothing on this screen.
		adapter.mShowArrow = false;
		return adapter;
	}
	
	@Override
	protected void showNoDownloadDialog() {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String, String> hmPost = new HashMap<String, String>();
		hmPost.put("name", mName);
		// Reloads the records with the current mName filter, passing "all".
		pushEventRefresh(WQEventCode.HTTP_ClientClistock, hmPost,"all");
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// The chooser opens only in offline mode; its request code 1001 is matched in
		// onActivityResult.
		if(WUtils.isOfflineMode(this)){
			Bundle b = new Bundle();
			b.putSerializable("data", OfflineManager.getInstance().readChoosePurchaseClientResult());
			SystemUtils.launchActivityForResult(this, ChooseOfflinePurchaseClientActivity.class, b, RequestCode_ChooseClient);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_ChooseClient && resultCode == RESULT_OK){
			if(OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downclientorder")){
				startRefresh();
			}else{
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
