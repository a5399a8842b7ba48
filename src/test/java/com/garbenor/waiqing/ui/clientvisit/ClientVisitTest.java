package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	/** A comment is added to a visit and deleted again; others' comments on own visits show as messages. */
	@Test
	public void commentsOnAVisit() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		ClientVisitActivity own = lookSelf(tab);
		ListView lv = listView(own);
		ClientVisitActivity.ClientVisit v = visits(lv).get(0);
		assertEquals(1, v.comm_num);
		click(rowOf(lv, v).findViewById(R.id.tvComment));
		((EditText) own.findViewById(R.id.etTalk)).setText("明天一起去");
		click(own.findViewById(R.id.btnSend));
		waitFor(() -> v.comm_num == 2);
		// the count opens the comments: the seed's and the new one
		click(rowOf(lv, v).findViewById(R.id.tvCommentNum));
		waitFor(() -> rowTexts(lv, v).toString().contains("明天一起去"));
		assertTrue(rowTexts(lv, v).toString(), rowTexts(lv, v).toString().contains("收到"));
		List<View> deletes = new ArrayList<View>();
		collectById(rowOf(lv, v), R.id.tvDelete, deletes);
		for (View d : deletes) {
			if (d.getVisibility() == View.VISIBLE) {
				click(d);
			}
		}
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> v.comm_num == 1);
		assertFalse(rowTexts(lv, v).toString().contains("明天一起去"));

		// the latest comments: 李业务's on my visit
		tap(tab, string(R.string.latest_comments));
		Intent intent = started(tab, tab);
		assertEquals(CommentMessageActivity.class.getName(), intent.getComponent().getClassName());
		CommentMessageActivity msgs = Robolectric.buildActivity(CommentMessageActivity.class, intent).setup().get();
		ListView ml = listView(msgs);
		waitFor(() -> rowWithText(ml, "收到") != null);
		List<String> row = texts(rowWithText(ml, "收到"));
		assertTrue(row.toString(), row.contains("李业务") && row.contains("华联超市"));
	}

	/** The row opens to the visit's details; the place's icon shows the visit and the client on the map. */
	@Test
	public void visitDetailShowsItsPlaceOnTheMap() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		ClientVisitActivity own = lookSelf(tab);
		ListView lv = listView(own);
		ClientVisitActivity.ClientVisit v = visits(lv).get(0);
		click(rowOf(lv, v).findViewById(R.id.viewClickExpand));
		List<String> row = rowTexts(lv, v);
		assertTrue(row.toString(), row.contains("杭州市西湖区文三路100号") && row.contains("杭州市西湖区文三路98号"));
		List<View> icons = new ArrayList<View>();
		collectById(rowOf(lv, v), R.id.ivItem, icons);
		for (View icon : icons) {
			if (icon.getTag() == v) {
				click(icon);
			}
		}
		Intent intent = started(own, tab);
		assertEquals(ClientVisitLookLocationActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitLookLocationActivity map = Robolectric.buildActivity(ClientVisitLookLocationActivity.class, intent).setup().get();
		idle();
		List<com.amap.api.maps.model.Marker> markers = map.getMap().getMarkers();
		assertEquals(2, markers.size());
		// the client first, the visit (anchored) last
		assertEquals(30.2801, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(30.28, markers.get(1).getPosition().latitude, 1e-9);
	}

	/** Own sent visit: edit opens the form with its summary (the rows show after the custom fields load). */
	@Test
	public void editSentVisit() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		ClientVisitActivity own = lookSelf(tab);
		ListView lv = listView(own);
		ClientVisitActivity.ClientVisit v = visits(lv).get(0);
		click(rowOf(lv, v).findViewById(R.id.tvModify));
		Intent intent = started(own, tab);
		ClientVisitFillActivity fill = Robolectric.buildActivity(ClientVisitFillActivity.class, intent).setup().get();
		waitFor(() -> {
			View root = fill.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
			return viewWithText(root, "谈了新品上架") instanceof EditText;
		});
		typeSummary(fill, "新品已上架");
		tap(fill, string(R.string.submit));
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_modify_success), latestToast());
		waitFor(() -> rowTexts(lv, visits(lv).get(0)).contains(string(R.string.clientvisit_summary) + ":新品已上架"));
		assertEquals(1, visits(lv).size());
		// the stand-in stored it: the list loaded again shows it too
		pullDown(lv);
		waitFor(() -> visits(lv).size() == 1 && visits(lv).get(0) != v);
		assertEquals("新品已上架", visits(lv).get(0).summary);
	}

	/** The screen that the child (or its tab screen, which starts it for the child) started. */
	static Intent started(android.app.Activity child, android.app.Activity tab) {
		Intent i = shadowOf(child).getNextStartedActivity();
		return i != null ? i : shadowOf(tab).getNextStartedActivity();
	}

	static View rowOf(ListView lv, Object item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				showRow(lv, pos);
				return lv.getChildAt(pos - lv.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("not in the list: " + item);
	}
}
