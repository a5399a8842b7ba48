package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.List;

import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Client visits (function 8) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientVisitTest extends VisitScreens {

	/** Each test starts from the seed visits. */
	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void recordVisit() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		ClientVisitFillActivity fill = openFill(tab);
		pickClient(fill, "华联超市");
		typeSummary(fill, "补货谈妥");
		takePhoto(fill);
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		ListView lv = listView(lookSelf(tab));
		ClientVisitActivity.ClientVisit added = visits(lv).get(0);
		assertEquals("华联超市", added.name);
		assertEquals("补货谈妥", added.summary);
		assertEquals(PLACE + "附近", added.visit_location);
		assertEquals(1, added.photo.size());
		assertTrue(rowTexts(lv, added).toString(), rowTexts(lv, added).contains(string(R.string.clientvisit_summary) + ":补货谈妥"));
	}

	@Test
	public void ownListShowsOnlyOwnVisits() throws Exception {
		ListView lv = listView(lookSelf(openVisits()));
		assertEquals(1, visits(lv).size());
		ClientVisitActivity.ClientVisit v = visits(lv).get(0);
		assertEquals("谈了新品上架", v.summary);
		List<String> row = rowTexts(lv, v);
		assertTrue(row.toString(), row.contains("张经理"));
		assertTrue(row.toString(), row.get(0).startsWith("华联超市"));
		assertTrue(row.toString(), row.get(0).contains("1"));
	}

	@Test
	public void submitWaitsForClientAndDraftIsListed() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		ClientVisitFillActivity fill = openFill(tab);
		assertFalse(submitEnabled(fill));
		pickClient(fill, "华联超市");
		assertTrue(submitEnabled(fill));
		typeSummary(fill, "下次再谈");
		tap(fill, string(R.string.clientvisit_save_draft));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(fill.isFinishing());
		ListView lv = listView(lookSelf(tab));
		ClientVisitDraft draft = null;
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			if (lv.getAdapter().getItem(i) instanceof ClientVisitDraft) {
				draft = (ClientVisitDraft) lv.getAdapter().getItem(i);
			}
		}
		assertEquals("华联超市", draft.name);
		assertEquals("下次再谈", draft.summary);
	}
}
