package com.garbenor.waiqing.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import android.widget.ListView;

import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import backend.BackendServer;

/** Photo reports (function 18) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends PhotoScreens {

	/** Each test starts from the seed reports. */
	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	@Test
	public void listPagesAndRefreshes() throws Exception {
		PhotoTabActivity tab = openPhotos();
		final ListView lv = listView(list(tab));
		assertEquals(10, reports(lv).size());
		Photo first = reports(lv).get(0);
		List<String> row = rowTexts(lv, first);
		assertTrue(row.toString(), row.contains("活动照"));
		assertTrue(row.toString(), row.contains(DateFormatUtils.formatBarsYMdHm(first.time)));
		assertTrue(row.toString(), row.contains(string(R.string.photo) + "1"));
		assertTrue(row.toString(), row.contains("李业务"));

		scrollToEnd(lv);
		waitFor(() -> reports(lv).size() == 12);

		pullDown(lv);
		waitFor(() -> reports(lv).size() == 10);
	}

	@Test
	public void addedReportHeadsTheList() throws Exception {
		PhotoTabActivity tab = openPhotos();
		final PhotoFillActivity fill = openFill(tab);
		pickType(fill, "货架照");
		takePhoto(fill);
		typeRemark(fill, "新货架");
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());

		final ListView lv = listView(list(tab));
		waitFor(() -> reports(lv).size() > 0 && "新货架".equals(reports(lv).get(0).remark));
		Photo added = reports(lv).get(0);
		assertEquals("货架照", added.photo_type_name);
		assertEquals(PLACE + "附近", added.location);
		assertEquals(1, added.urls.size());
		assertTrue(added.urls.get(0), added.urls.get(0).startsWith(sServer.getPrefix() + "/files/"));
	}

	@Test
	public void draftIsListedAndOpensAgain() throws Exception {
		PhotoTabActivity tab = openPhotos();
		final PhotoFillActivity fill = openFill(tab);
		assertFalse(submitEnabled(fill));
		pickType(fill, "门头照");
		takePhoto(fill);
		typeRemark(fill, "待补拍");
		assertTrue(submitEnabled(fill));
		tap(fill, string(R.string.clientvisit_save_draft));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(fill.isFinishing());

		ListView lv = listView(list(tab));
		waitFor(() -> drafts(lv).size() == 1);
		PhotoDraft draft = drafts(lv).get(0);
		List<String> row = rowTexts(lv, draft);
		assertTrue(row.toString(), row.contains("门头照"));
		assertTrue(row.toString(), row.get(0).startsWith("[" + string(R.string.draft) + "]"));

		tapItem(lv, draft);
		PhotoFillActivity reopened = Robolectric.buildActivity(PhotoFillActivity.class,
				shadowOf(list(tab)).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(reopened.getWindow().getDecorView()).contains("门头照"));
		List<String> texts = texts(reopened.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("待补拍"));
		assertEquals(1, reopened.getAllPhoto().size());
		assertTrue(new File(reopened.getAllPhoto().get(0)).isFile());
	}

	@Test
	public void draftSavedAgainKeepsItsPhoto() throws Exception {
		PhotoTabActivity tab = openPhotos();
		PhotoFillActivity fill = openFill(tab);
		pickType(fill, "货架照");
		takePhoto(fill);
		typeRemark(fill, "存两次");
		ListView lv = listView(list(tab));
		// saved, opened from the list, saved again and opened again
		for (int i = 0; i < 2; ++i) {
			tap(fill, string(R.string.clientvisit_save_draft));
			click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
			waitFor(() -> !drafts(lv).isEmpty() && "存两次".equals(drafts(lv).get(0).remark));
			tapItem(lv, drafts(lv).get(0));
			final PhotoFillActivity reopened = fill = Robolectric.buildActivity(PhotoFillActivity.class,
					shadowOf(list(tab)).getNextStartedActivity()).setup().get();
			waitFor(() -> texts(reopened.getWindow().getDecorView()).contains("存两次"));
		}
		assertEquals(1, fill.getAllPhoto().size());
		assertTrue(new File(fill.getAllPhoto().get(0)).length() > 0);
		// sent, so that the draft leaves the list
		final PhotoFillActivity last = fill;
		tap(last, string(R.string.submit));
		waitFor(() -> last.isFinishing());
	}

	@Test
	public void detailEditAndDelete() throws Exception {
		PhotoTabActivity tab = openPhotos();
		ListView lv = listView(list(tab));
		Photo mine = reports(lv).get(1);
		assertEquals("101", mine.uid);
		tapItem(lv, mine);
		final PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class,
				shadowOf(list(tab)).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains(mine.location));
		// edit: the fill screen opens with the report; a new remark is sent
		tap(detail, string(R.string.modify));
		final PhotoFillActivity edit = Robolectric.buildActivity(PhotoFillActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(edit.getWindow().getDecorView()).contains(mine.photo_type_name));
		typeRemark(edit, "已换新货架");
		tap(edit, string(R.string.submit));
		waitFor(() -> edit.isFinishing());
		assertEquals(string(R.string.toast_modify_success), latestToast());
		waitFor(() -> "已换新货架".equals(reports(lv).get(1).remark));

		// delete after the confirmation: the report leaves the list
		tap(detail, string(R.string.delete));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		for (Photo p : reports(lv)) {
			assertFalse(p.getId().equals(mine.getId()));
		}
	}

	@Test
	public void findShowsOnlyTheChosenPersonsReports() throws Exception {
		PhotoTabActivity tab = openPhotos();
		tap(tab, string(R.string.find));
		ListView options = listView(findScreen(tab));
		View mine = rowWithText(options, string(R.string.wode));
		options.performItemClick(mine, options.getPositionForView(mine), 0);
		// closing the menu applies the conditions
		tab.getSlidingMenu().showContent();
		final ListView lv = listView(list(tab));
		waitFor(() -> reports(lv).size() == 6);
		for (Photo p : reports(lv)) {
			assertEquals("101", p.uid);
		}
	}
}
