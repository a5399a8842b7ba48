/*
 * Edits one consignee (recipient name, phone and address) as three info items and hands the result
 * back to the launching screen. onCreate maps each item to an editor screen. If the intent carries
 * a FindResult under "data" whose object is a Consignee, it seeds each item's result and its
 * visible row from that object. finish(), which back press also reaches, rebuilds a Consignee from
 * the items' shown strings and returns it as "result" with RESULT_OK. The nested provider turns
 * that returned object into three HTTP form values.
 */
package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.editactivity.SingleLineEditActivity;
import com.garbenor.waiqing.editactivity.SingleLineNumberEditActivity;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.HashMap;

public class ConsigneeFillActivity extends FillActivity{
	
	int mInfoItemReceiptPeople = R.string.report_order_receipt_people;
	int mInfoItemReceiptAddr = R.string.report_order_receipt_addr;
	int mInfoItemReceiptPhoneNum = R.string.clientmanage_client_phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base setup runs.
		mReadDraft = false;
		super.onCreate(savedInstanceState);
		// Name uses a single-line editor, phone a numeric single-line editor and address the
		// multi-line editor.
		addInfoItemLaunchInfo(mInfoItemReceiptPeople, SingleLineEditActivity.class);
		addInfoItemLaunchInfo(mInfoItemReceiptPhoneNum, SingleLineNumberEditActivity.class);
		addInfoItemLaunchInfo(mInfoItemReceiptAddr, EditActivity.class);
		// The caller may pass an existing consignee; without one, all three items start empty.
		FindActivity.FindResult fr = (FindActivity.FindResult) getIntent().getSerializableExtra("data");
		if(fr != null){
			// The cast assumes fr.object is a Consignee; another type throws ClassCastException,
			// and a null object fails on the field reads below.
			Consignee info = (Consignee) fr.object;
			// Seeding the launch results lets finish() read these values back even if the user
			// edits nothing.
			setInfoItemLaunchInfoResult(mInfoItemReceiptAddr, 
					new FindActivity.FindResult("addr", info.consignee_address));
			setInfoItemLaunchInfoResult(mInfoItemReceiptPeople, 
					new FindActivity.FindResult("people", info.consignee));
			setInfoItemLaunchInfoResult(mInfoItemReceiptPhoneNum, 
					new FindActivity.FindResult("phone", info.consignee_phone));
			// This only refreshes the displayed row text; finish() reads the launch results set
			// above, not these rows.
			updateUI(info);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		// When the "id" extra is non-empty it replaces the title; LaunchActivityWithBundleProvider
		// fills it with the tapped item's name.
		String title = getIntent().getStringExtra("id");
		if(!TextUtils.isEmpty(title)){
			attribute.mTitleText = title;
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The base call's return value is dropped; the rows are added to mSectionAdapter, which
		// must be non-null after that call.
		super.onCreateAdapter();
        // Rows appear in this order: name, phone, address.
        InfoItemAdapter adapter1 = new InfoItemAdapter();
        adapter1.addItem(mInfoItemReceiptPeople);
        adapter1.addItem(mInfoItemReceiptPhoneNum);
        adapter1.addItem(mInfoItemReceiptAddr);
        mSectionAdapter.addSection(adapter1);
        return mSectionAdapter;
    }
	
	private void updateUI(Consignee info){
		// A null consignee shows three empty rows instead of failing.
		if(info == null){
			info = new Consignee("", "", "");
		}
		InfoItemAdapter.updateInfoItem(mSectionAdapter, 
				mInfoItemReceiptPeople, info.consignee);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, 
				mInfoItemReceiptAddr, info.consignee_address);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, 
				mInfoItemReceiptPhoneNum, info.consignee_phone);
    }
	
	
	@Override
	public void finish() {
		Intent intent = new Intent();
		// Reads each item's current find result as shown text, so values returned from the editor
		// screens are included.
		String receipt_people = getFindResultShowString(mInfoItemReceiptPeople);
		String receipt_addr = getFindResultShowString(mInfoItemReceiptAddr);
		String receipt_phone_num = getFindResultShowString(mInfoItemReceiptPhoneNum);
		
		Consignee info = new Consignee(receipt_people, receipt_addr, receipt_phone_num);

		// The joined show string serves as both FindResult fields. For example, name "Ann", empty
		// phone and address "Road 1" give "Ann,Road 1".
		FindActivity.FindResult fr = new FindActivity.FindResult(info.getShowString(), info.getShowString());
		fr.object = info;
		intent.putExtra("result", fr);
		// The result is always RESULT_OK, so leaving the screen any way returns the current
		// values.
		setResult(RESULT_OK,intent);
		super.finish();
	}
	
	@Override
    public void onBackPressed() {
    	// Routes back through finish() so a result is set instead of the default cancel.
    	finish();
    }

	/**
	 * Serializable so it can travel as FindResult.object inside intent extras.
	 */
	public static class Consignee implements Serializable{

		private static final long serialVersionUID = 1L;
		public String consignee = "";
		public String consignee_address = "";
		public String consignee_phone = "";
		
		public Consignee(String receipt_people, String receipt_addr, String receipt_phone_num) {
			this.consignee = receipt_people;
			this.consignee_address = receipt_addr;
			this.consignee_phone = receipt_phone_num;
		}
		
		/**
		 * Joins the non-empty parts in name, phone, address order, each followed by a comma, then
		 * drops the trailing comma. For example, ("Ann", "Road 1", "555") gives "Ann,555,Road 1",
		 * and three empty fields give "".
		 */
		public String getShowString(){
			StringBuffer sb = new StringBuffer();
			if(!TextUtils.isEmpty(consignee)){
				sb.append(consignee).append(",");
			}
			if(!TextUtils.isEmpty(consignee_phone)){
				sb.append(consignee_phone).append(",");
			}
			if(!TextUtils.isEmpty(consignee_address)){
				sb.append(consignee_address).append(",");
			}
			if(sb.length() > 1){
				sb.delete(sb.length() - 1 , sb.length());
			}
			return sb.toString();		
		}
		
		@Override
		public String toString() {
			return getShowString();
		}
		
	}

	public static class ConsigneeFillFindResultToHttpValueProvider implements FillActivity.FillFindResultToHttpValueProvider{

		@Override
		public void findResultToHttpValue(String itemId, FindActivity.FindResult fr,
				HashMap<String, String> mapValues) {
			// Expects fr.object to be the Consignee built in finish(); the three form keys match
			// its field names.
			Consignee consignee = (Consignee) fr.object;
			mapValues.put("consignee", consignee.consignee);
			mapValues.put("consignee_address", consignee.consignee_address);
			mapValues.put("consignee_phone", consignee.consignee_phone);
		}
		
	}

	
}
