package com.garbenor.waiqing.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.ui.clientmanage.AddClientAddressBooksActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageContactsDetailActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The client-contacts page of the address-book tab: sorted list, search, add, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class ClientContactsTest extends AdbTestBase {

	@Test
	public void clientContacts() throws Exception {
		WQAddressBooksActivity group = openAddressBooks();
		click(((android.view.ViewGroup) field(group, "mTabWidget")).getChildAt(1));
		final ClientAddressBooksActivity client = (ClientAddressBooksActivity) group.getActivity(1);
		waitFor(() -> client.mAdbAdapter.getCount() == 2);
		ListView lv = client.getListView();
		assertEquals("A..C", letterBarEnds(client));
		assertEquals(Arrays.asList("Amy", "陈采购"), names(lv));

		// search over the contacts that the server holds
		click(client.mBtnSearch);
		final ClientAddressBooksSearchActivity search = startNext(ClientAddressBooksSearchActivity.class);
		waitFor(() -> names(search.getListView()).size() == 2);
		((EditText) search.findViewById(R.id.etSearch)).setText("cc");
		waitIdle();
		assertEquals(Arrays.asList("陈采购"), names(search.getListView()));

		// add: submit stays off while a required field is empty
		click(client.mBtnAdd);
		final AddClientAddressBooksActivity add = startNext(AddClientAddressBooksActivity.class);
		TabButtonAdapter tabs = field(add, "mTabButtonAdapter");
		add.setInfoItemLaunchInfoResult(R.string.user_info_name, new FindActivity.FindResult("邓经理", "邓经理"));
		add.setInfoItemLaunchInfoResult(R.string.company, new FindActivity.FindResult("501", "华联超市"));
		add.checkInfoItemEmpty();
		assertFalse(tabs.isItemEnable(R.string.submit));
		add.setInfoItemLaunchInfoResult(R.string.mobile, new FindActivity.FindResult("13900000903", "13900000903"));
		add.checkInfoItemEmpty();
		assertTrue(tabs.isItemEnable(R.string.submit));
		tapTabButton(tabs, R.string.submit);
		waitFor(() -> add.isFinishing());
		assertEquals(string(R.string.add_contact_success), latestToast());
		waitFor(() -> client.mAdbAdapter.getCount() == 3);
		assertEquals("A..D", letterBarEnds(client));

		// edit through the contact's detail: the new post shows in the list
		drainStarted();
		tapRow(lv, "邓经理");
		final ClientManageContactsDetailActivity detail = startNext(ClientManageContactsDetailActivity.class);
		waitFor(() -> field(detail, "mDetail") != null);
		tapTabButton((TabButtonAdapter) field(detail, "mTabButtonAdapter"), R.string.modify);
		final AddClientAddressBooksActivity edit = startNext(AddClientAddressBooksActivity.class);
		edit.setInfoItemLaunchInfoResult(R.string.post, new FindActivity.FindResult("店长", "店长"));
		tapTabButton((TabButtonAdapter) field(edit, "mTabButtonAdapter"), R.string.modify);
		waitFor(() -> edit.isFinishing());
		waitFor(() -> "店长".equals(((ClientAddressBooksActivity.Adb) lv.getAdapter().getItem(position(lv, "邓经理"))).position));

		// delete by long press
		int pos = position(lv, "Amy");
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, 0);
		click(((android.widget.PopupWindow) field(client, "mPopupWindow")).getContentView().findViewById(R.id.viewAdd));
		waitFor(() -> client.mAdbAdapter.getCount() == 2);
		assertEquals(Arrays.asList("陈采购", "邓经理"), names(lv));
	}
}
