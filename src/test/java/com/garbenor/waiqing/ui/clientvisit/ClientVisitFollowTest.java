package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.ui.clientmanage.SearchCompanyActivity;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The leader's visit screens: whom he follows, their visit lists, the analysis and visit times. */
@RunWith(RobolectricTestRunner.class)
public class ClientVisitFollowTest extends VisitScreens {

	/** The leader's first screen asks him to set up whom he follows; he picks 李业务 in the setup screen. */
	static ClientVisitUserActivity follow(ClientVisitTabActivity tab, String name) throws Exception {
		waitFor(() -> tab.getCurrentActivity() instanceof ClientVisitUserActivity
				&& ((ClientVisitUserActivity) tab.getCurrentActivity()).findViewById(R.id.btnSetup) != null);
		ClientVisitUserActivity users = (ClientVisitUserActivity) tab.getCurrentActivity();
		assertTrue(!tabEnabled(tab, R.string.find_client));
		click(users.findViewById(R.id.btnSetup));
		ShadowActivity.IntentForResult launched = shadowOf(users).getNextStartedActivityForResult();
		if (launched == null) {
			launched = shadowOf(tab).getNextStartedActivityForResult();
		}
		assertEquals(ClientVisitSetupActivity.class.getName(), launched.intent.getComponent().getClassName());
		ClientVisitSetupActivity setup = Robolectric.buildActivity(ClientVisitSetupActivity.class, launched.intent).setup().get();
		ListView lv = listView(setup);
		waitFor(() -> rowWithText(lv, name) != null);
		android.view.View row = rowWithText(lv, name);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		click(setup.findViewById(R.id.btnOK));
		waitFor(() -> setup.isFinishing());
		assertEquals(string(R.string.clientmanage_set_success), latestToast());
		shadowOf(users).receiveResult(launched.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		idle();
		return users;
	}

	/** Each test starts from the seed visits and no one followed. */
	@Before
	public void freshBackend() throws Exception {
		stopBackend();
		startBackend();
	}

	/** Whether the tab screen's bottom button is on. */
	static boolean tabEnabled(ClientVisitTabActivity tab, int id) {
		try {
			java.lang.reflect.Field f = com.garbenor.waiqing.activity.PerspectiveTabActivity.class.getDeclaredField("mTabAdapter");
			f.setAccessible(true);
			return ((com.garbenor.waiqing.adapter.TabButtonAdapter) f.get(tab)).isItemEnable(id);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void leaderFollowsASubordinateAndSeesHisVisits() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		ClientVisitUserActivity users = follow(tab, "李业务");
		ListView lv = listView(users);
		waitFor(() -> rowWithText(lv, "李业务") != null && rowWithText(lv, "张经理") == null);
		// the followed enable the find and analysis tabs
		waitFor(() -> tabEnabled(tab, R.string.clientvisit_analysis));

		// his page of the visit list
		android.view.View row = rowWithText(lv, "李业务");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		Intent intent = shadowOf(users).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(tab).getNextStartedActivity();
		}
		assertEquals(ClientVisitDetailTabActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitDetailTabActivity pager = Robolectric.buildActivity(ClientVisitDetailTabActivity.class, intent).setup().get();
		waitFor(() -> pager.getCurrentActivity() instanceof ClientVisitActivity
				&& visits(listView(pager.getCurrentActivity())).size() == 2);
		for (ClientVisitActivity.ClientVisit v : visits(listView(pager.getCurrentActivity()))) {
			assertEquals("李业务", v.uname);
		}
	}

	@Test
	public void analysisCountsVisitsAndListsClientsByTimes() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		follow(tab, "李业务");
		waitFor(() -> tabEnabled(tab, R.string.clientvisit_analysis));
		tap(tab, string(R.string.clientvisit_analysis));
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(ClientVisitAnalyzeActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitAnalyzeActivity analysis = Robolectric.buildActivity(ClientVisitAnalyzeActivity.class, intent).setup().get();
		WebView wv = (WebView) analysis.findViewById(R.id.wv);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String page;
		try (InputStream is = new URL(shadowOf(wv).getLastLoadedUrl()).openStream()) {
			page = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		// per person and per client, from the visits held
		assertTrue(page, page.contains("<tr><td>张经理</td><td>1</td></tr><tr><td>李业务</td><td>2</td></tr>"));
		String link = page.substring(page.indexOf("<td>永辉超市</td>"));
		link = link.substring(link.indexOf("href=\"") + 6, link.indexOf("\">"));

		// the count's link opens the clients visited that often
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
		intent = shadowOf(analysis).getNextStartedActivity();
		assertEquals(ClientVisitTimesActivity.class.getName(), intent.getComponent().getClassName());
		ClientVisitTimesActivity times = Robolectric.buildActivity(ClientVisitTimesActivity.class, intent).setup().get();
		assertEquals(times.getString(R.string.clientvisit_times_title, "2"), times.getTextViewTitle().getText().toString());
		ListView lv = listView(times);
		waitFor(() -> lv.getAdapter() != null && rowWithText(lv, "永辉超市") != null);
		assertEquals(null, rowWithText(lv, "华联超市"));
	}

	@Test
	public void findsAClientAndItsVisitRecords() throws Exception {
		ClientVisitTabActivity tab = openVisits();
		follow(tab, "李业务");
		waitFor(() -> tabEnabled(tab, R.string.find_client));
		tap(tab, string(R.string.find_client));
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(SearchCompanyActivity.class.getName(), intent.getComponent().getClassName());
		SearchCompanyActivity search = Robolectric.buildActivity(SearchCompanyActivity.class, intent).setup().get();
		((EditText) search.findViewById(R.id.etSearch)).setText("永辉");
		click(search.findViewById(R.id.btnSearch));
		ListView lv = listView(search);
		waitFor(() -> lv.getAdapter() != null && rowWithText(lv, "永辉超市") != null);
		assertEquals(null, rowWithText(lv, "华联超市"));
		android.view.View row = rowWithText(lv, "永辉超市");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		intent = shadowOf(search).getNextStartedActivity();
		assertEquals(ClientManageDetailTabActivity.class.getName(), intent.getComponent().getClassName());
		ClientManageDetailTabActivity client = Robolectric.buildActivity(ClientManageDetailTabActivity.class, intent).setup().get();
		// its visit records: both visits to it, each with the count of records
		waitFor(() -> client.getCurrentActivity() instanceof ClientVisitActivity
				&& visits(listView(client.getCurrentActivity())).size() == 2);
		ListView records = listView(client.getCurrentActivity());
		List<String> texts = rowTexts(records, visits(records).get(0));
		assertTrue(texts.toString(), texts.get(0).startsWith("永辉超市")
				&& texts.get(0).contains(client.getString(R.string.clientvisit_visit_records_num, "2")));
	}
}
