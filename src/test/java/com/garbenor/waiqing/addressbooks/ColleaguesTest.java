package com.garbenor.waiqing.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.activity.UserDetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The colleagues page of the address-book tab: sorted list, search, add, delete, detail. */
@RunWith(RobolectricTestRunner.class)
public class ColleaguesTest extends AdbTestBase {

	@Test
	public void colleagues() throws Exception {
		WQAddressBooksActivity group = openAddressBooks();
		final InternalAddressBooksActivity internal = (InternalAddressBooksActivity) group.getActivity(0);
		waitFor(() -> internal.mAdbAdapter.getCount() == 2);
		ListView lv = internal.getListView();
		// sorted by pinyin initial under their letters, after the pinned groups row
		String rows = texts(lv.getAdapter()).toString();
		assertTrue(rows, rows.contains("群组, group, L, 李业务, Q, 钱经理"));
		assertEquals("L..Q", letterBarEnds(internal));

		// search: typed initials narrow the list
		click(internal.mBtnSearch);
		InternalAddressBooksSearchActivity search = startNext(InternalAddressBooksSearchActivity.class);
		((EditText) search.findViewById(R.id.etSearch)).setText("qj");
		waitIdle();
		assertEquals(Arrays.asList("钱经理"), names(search.getListView()));

		// add from the organisation: self is refused with the code's message, then one from a department
		click(internal.mBtnAdd);
		final AddContactFromOrgActivity add = startNext(AddContactFromOrgActivity.class);
		waitFor(() -> level(add, 0).size() > 0);
		assertEquals(Arrays.asList("销售部", "技术部", "张经理", "李业务"), level(add, 0));
		checkInLevel(add, 0, "张经理");
		assertEquals(string(R.string.org_cannot_add_self), latestToast());
		tapInLevel(add, 0, "技术部");
		waitFor(() -> levelCount(add) == 2 && level(add, 1).size() > 0);
		assertEquals(Arrays.asList("王工", "孙助理"), level(add, 1));
		checkInLevel(add, 1, "王工");
		click(add.findViewById(R.id.btnOK));
		waitFor(() -> add.isFinishing());
		waitFor(() -> internal.mAdbAdapter.getCount() == 3);
		rows = texts(lv.getAdapter()).toString();
		assertTrue(rows, rows.contains("L, 李业务, Q, 钱经理, W, 王工"));

		// delete by long press
		int pos = position(lv, "钱经理");
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, 0);
		click(((android.widget.PopupWindow) field(internal, "mPopupWindow")).getContentView().findViewById(R.id.viewAdd));
		waitFor(() -> internal.mAdbAdapter.getCount() == 2);
		assertEquals("L..W", letterBarEnds(internal));

		// a tap opens the card, whose mobile and mail rows call and write
		drainStarted();
		tapRow(lv, "李业务");
		final UserDetailActivity detail = startNext(UserDetailActivity.class);
		waitFor(() -> field(detail, "mUserDetail") != null);
		ListView dl = detail.getListView();
		assertEquals("13800000102", String.valueOf(infoItem(dl, R.string.mobile).mInfo));
		assertEquals("li@demo.cn", String.valueOf(infoItem(dl, R.string.email).mInfo));
		tapRow(dl, o -> o == infoItem(dl, R.string.mobile));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13800000102", call.getDataString());
		tapRow(dl, o -> o == infoItem(dl, R.string.email));
		assertEquals("mailto:li@demo.cn", nextStarted().getDataString());
	}

	static InfoItemAdapter.InfoItem infoItem(ListView lv, int textId) {
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof InfoItemAdapter.InfoItem && ((InfoItemAdapter.InfoItem) o).equalTextId(textId)) {
				return (InfoItemAdapter.InfoItem) o;
			}
		}
		throw new AssertionError("no item " + textId);
	}
}
