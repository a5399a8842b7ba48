/*
 * Converts a ContactsDetail into find results keyed by the contact form's row labels, so the edit
 * form opens with the stored values. Each entry uses the same text as id and display value, except
 * company, whose id is cli_id.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.ObjectToFindResultProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class ClientAdbObjectToFindResultProvider implements ObjectToFindResultProvider<ClientManageContactsDetailActivity.ContactsDetail>{
	@Override
	public void objectToFindResult(ClientManageContactsDetailActivity.ContactsDetail detail,HashMap<String, FindActivity.FindResult> results) {
		// is_major rides along in the name result's object field.
		FindActivity.FindResult fr = new FindActivity.FindResult(detail.name, detail.name);
		fr.object = detail.is_major;
		WUtils.put(results, R.string.user_info_name, fr);
		// Keeping cli_id as the company id means an unchanged company submits the same cli_id.
		WUtils.put(results, R.string.company, new FindActivity.FindResult(detail.cli_id, detail.company));
		WUtils.put(results, R.string.post, new FindActivity.FindResult(detail.position, detail.position));
		WUtils.put(results, R.string.mobile, new FindActivity.FindResult(detail.cellphone, detail.cellphone));
		WUtils.put(results, R.string.phone, new FindActivity.FindResult(detail.telephone, detail.telephone));
		WUtils.put(results, R.string.fax, new FindActivity.FindResult(detail.fax, detail.fax));
		// Keyed by the literal "QQ" to match that row's label in buildFillItem.
		results.put("QQ", new FindActivity.FindResult(detail.qq, detail.qq));
		WUtils.put(results, R.string.email, new FindActivity.FindResult(detail.email, detail.email));
		WUtils.put(results, R.string.weixin, new FindActivity.FindResult(detail.weixin, detail.weixin));
		WUtils.put(results, R.string.remark, new FindActivity.FindResult(detail.remark, detail.remark));
	}

}
