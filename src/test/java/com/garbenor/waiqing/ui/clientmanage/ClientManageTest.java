package com.garbenor.waiqing.ui.clientmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceRegistry;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Tip;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateFindActivity;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Client management (function 9) from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientManageTest extends AppTestBase {

	private Activity mHome;

	/** Each test starts from the seed clients. */
	@Before
	public void signIn() throws Exception {
		stopBackend();
		startBackend();
		startApp();
		final Activity login = login(COMPANY, USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		mHome = main.getLocalActivityManager().getActivity("home");
	}

	/** Taps the function's tile on the main screen and starts the screen that it opens. */
	private <T extends Activity> T openFunction(String funId, Class<T> expected) {
		View tile = findText(mHome.getWindow().getDecorView(), WQApplication.getFunctionInfo(funId).mName);
		while (!tile.isClickable()) {
			tile = (View) tile.getParent();
		}
		click(tile);
		Intent next = shadowOf(mHome).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Taps the client's row in the list; returns the detail tab screen that it opens. */
	static ClientManageDetailTabActivity openDetail(Activity list, String company) {
		tapItem(findList(list.getWindow().getDecorView()), item(list, company));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ClientManageDetailTabActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ClientManageDetailTabActivity.class, next).setup().get();
	}

	/** Taps function 9's tile: its tab screen, once the client list shows inside it. */
	private ClientManageTabActivity openClients() throws Exception {
		final ClientManageTabActivity tab = openFunction("9", ClientManageTabActivity.class);
		waitFor(() -> tab.getCurrentActivity() instanceof ClientManageActivity);
		return tab;
	}

	static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The clients in the activity's list, in list order. */
	static List<String> companies(Activity activity) {
		List<String> out = new ArrayList<String>();
		ListView lv = findList(activity.getWindow().getDecorView());
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ClientManage) {
				out.add(((ClientManage) item).company);
			}
		}
		return out;
	}

	static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				ListView found = findList(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the form row with that label and types the text into its edit field. */
	static void type(Activity activity, String label, String text) {
		View row = row(activity, label);
		click(row);
		((android.widget.EditText) row.findViewById(com.garbenor.waiqing_dichan.R.id.etInfo)).setText(text);
	}

	/** The form row with that label. */
	static View row(Activity activity, String label) {
		View row = findText(activity.getWindow().getDecorView(), label);
		while (!(row.getParent() instanceof com.linearlistview.LinearListView)
				&& !(row.getParent() instanceof android.widget.AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** The row view of a screen's list for the info item with that label (drawn when off screen too). */
	static View listRow(Activity activity, String label) {
		ListView lv = findList(activity.getWindow().getDecorView());
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof InfoItemAdapter.InfoItem && label.equals(((InfoItemAdapter.InfoItem) item).mName)) {
				return lv.getAdapter().getView(i, null, lv);
			}
		}
		return null;
	}

	/** The remarks in the detail's list, in list order. */
	static List<String> remarks(Activity activity) {
		List<String> out = new ArrayList<String>();
		ListView lv = findList(activity.getWindow().getDecorView());
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ClientManageRemark) {
				out.add(((ClientManageRemark) item).remark);
			}
		}
		return out;
	}

	/** Taps the list row that shows the text. */
	static void clickItem(Activity activity, String text) {
		View v = findText(activity.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** The tab button (bottom row) with that text. */
	static View tabButton(Activity activity, String text) {
		View v = findText(activity.findViewById(R.id.hlv), text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Hands what the finished screen set as its result to the screen that started it. */
	static void returnResult(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		org.robolectric.shadows.ShadowActivity sa = shadowOf(finished);
		shadowOf(caller).receiveResult(finished.getIntent(), sa.getResultCode(), sa.getResultIntent());
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	static void clickDialogButton(int which) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d instanceof android.app.AlertDialog) {
			click(((android.app.AlertDialog) d).getButton(which));
		}
	}

	static ClientManage item(Activity activity, String company) {
		ListView lv = findList(activity.getWindow().getDecorView());
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ClientManage && company.equals(((ClientManage) item).company)) {
				return (ClientManage) item;
			}
		}
		return null;
	}

	static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				texts(g.getChildAt(i), out);
			}
		}
		return out;
	}

	/** The leader's banner counts the subordinates' new clients, which the screen it opens lists. */
	@Test
	public void newClientsBannerAgreesWithItsScreen() throws Exception {
		// added meanwhile on the phones of the leader (101) and of his subordinate (102)
		addClientAs("101", "自家新店");
		addClientAs("102", "李家新店");
		final Activity list = openClients().getCurrentActivity();
		final String banner = list.getString(R.string.clientmanage_xiashu_new_add, "1");
		waitFor(() -> findText(list.getWindow().getDecorView(), banner) != null);
		clickItem(list, banner);
		Intent next = shadowOf(list).getNextStartedActivity();
		final ClientManageNewAddActivity fresh = Robolectric.buildActivity(ClientManageNewAddActivity.class, next).setup().get();
		waitFor(() -> companies(fresh).size() > 0);
		assertEquals("[李家新店]", companies(fresh).toString());
	}

	private static void addClientAs(String uid, String name) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(sServer.getApiBase() + "/clientele/add").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("com_id=1001&user=" + uid + "&name=" + java.net.URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
		assertFalse(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("errorid"));
	}

	@Test
	public void clientListShowsTheSeedClients() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).size() == 3);
		// newest first, each with its visits; the lock (#) marks the client that others may not enter
		ListView lv = findList(list.getWindow().getDecorView());
		assertEquals(java.util.Arrays.asList("#物美便利 已拜访 1 次", "永辉超市 未拜访", "华联超市 已拜访 3 次"),
				java.util.Arrays.asList(shownCompany(lv, item(list, "物美便利")), shownCompany(lv, item(list, "永辉超市")),
						shownCompany(lv, item(list, "华联超市"))));
	}

	/** The company text of the item's row in the list. */
	static String shownCompany(ListView lv, ClientManage item) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			if (lv.getAdapter().getItem(pos) == item) {
				return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.tvCompany)).getText().toString();
			}
		}
		return null;
	}

	/**
	 * The list's find screen narrows it by a client type's level, by follow-up person and by add
	 * time; its search field searches the clients by name, and clearing its conditions lists all.
	 */
	@Test
	public void findNarrowsTheClientList() throws Exception {
		final ClientManageTabActivity tab = openClients();
		final Activity list = tab.getCurrentActivity();
		waitFor(() -> companies(list).size() == 3);
		Activity find = showFind(tab);

		// the region, one level down: 杭州 under 浙江
		ShadowActivity.IntentForResult launched = tapOption(find, string(R.string.clientmanage_client_regional));
		final ClientManageMultiLevelActivity area = Robolectric.buildActivity(ClientManageMultiLevelActivity.class,
				launched.intent).setup().get();
		waitFor(() -> findText(area.getWindow().getDecorView(), "浙江") != null);
		clickItem(area, "浙江");
		waitFor(() -> findText(area.getWindow().getDecorView(), "杭州") != null);
		clickItem(area, "杭州");
		returnResult(find, area);
		tab.getSlidingMenu().showContent();
		waitFor(() -> companies(list).equals(java.util.Arrays.asList("永辉超市", "华联超市")));

		// the follow-up person
		findByFollower(tab, "李业务");
		waitFor(() -> companies(list).equals(java.util.Arrays.asList("永辉超市")));

		// added in March 2015: 永辉超市 came in February
		find = showFind(tab);
		launched = tapOption(find, string(R.string.select));
		ChooseStartAndEndDateFindActivity time = Robolectric.buildActivity(ChooseStartAndEndDateFindActivity.class,
				launched.intent).setup().get();
		pickDate(time, R.string.choose_start_date, 2015, java.util.Calendar.MARCH, 1);
		pickDate(time, R.string.choose_end_date, 2015, java.util.Calendar.MARCH, 31);
		click(time.getBaseScreen().getViewTitleRight());
		returnResult(find, time);
		tab.getSlidingMenu().showContent();
		waitFor(() -> companies(list).isEmpty());

		// the search field searches by name
		find = showFind(tab);
		click(find.findViewById(R.id.etSearch));
		final SearchCompanyActivity search = Robolectric.buildActivity(SearchCompanyActivity.class,
				shadowOf(find).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.etSearch)).setText("永辉");
		click(search.findViewById(R.id.btnSearch));
		waitFor(() -> findText(search.getWindow().getDecorView(), "永辉超市") != null);

		// clearing the conditions brings every client back
		click(((FindActivity) find).getBaseScreen().getViewTitleRight());
		tab.getSlidingMenu().showContent();
		waitFor(() -> companies(list).size() == 3);
	}

	/** Taps the tab screen's find button; returns the find screen that it slides in. */
	static Activity showFind(PerspectiveTab2Activity tab) throws Exception {
		click(tab.getBaseScreen().getViewTitleRight());
		java.lang.reflect.Field f = PerspectiveTab2Activity.class.getDeclaredField("mLastFindActivityId");
		f.setAccessible(true);
		Activity find = tab.getLocalActivityManager().getActivity((String) f.get(tab));
		assertEquals(ClientManageFindActivity.class, find.getClass());
		return find;
	}

	/** Picks the follow-up person in the find screen's people picker (which offers departments too), then closes it. */
	static void findByFollower(PerspectiveTab2Activity tab, String name) throws Exception {
		Activity find = showFind(tab);
		ShadowActivity.IntentForResult launched = tapOption(find, string(R.string.clientmanage_client_followup_man));
		assertTrue(launched.intent.getBooleanExtra("departselect", false));
		final SubordinateActivity people = Robolectric.buildActivity(SubordinateActivity.class, launched.intent).setup().get();
		waitFor(() -> findText(people.getWindow().getDecorView(), name) != null);
		clickItem(people, name);
		click(people.findViewById(R.id.btnOK));
		returnResult(find, people);
		tab.getSlidingMenu().showContent();
	}

	/** Taps the find screen's item with that id; returns the screen it starts for a result. */
	static ShadowActivity.IntentForResult tapOption(Activity find, String id) {
		ListView options = findList(find.getWindow().getDecorView());
		for (int pos = 0; pos < options.getAdapter().getCount(); ++pos) {
			Object item = options.getAdapter().getItem(pos);
			if (item instanceof InfoItemAdapter.InfoItem && id.equals(((InfoItemAdapter.InfoItem) item).getId())) {
				options.performItemClick(options.getAdapter().getView(pos, null, options), pos, 0);
				idle();
				return shadowOf(find).getNextStartedActivityForResult();
			}
		}
		throw new AssertionError("no find item " + id);
	}

	/** Taps the date row that starts with the label and sets the day in the picker. */
	static void pickDate(Activity a, int label, int year, int month, int day) {
		List<View> rows = new ArrayList<View>();
		collectByClass(a.getWindow().getDecorView(), TextView.class, rows);
		for (View row : rows) {
			if (((TextView) row).getText().toString().startsWith(string(label))) {
				click(row);
			}
		}
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		click(d.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void addsAClientWithItsContact() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).size() == 3);
		click(list.findViewById(R.id.btnLeft));
		Intent next = shadowOf(list).getNextStartedActivity();
		final ClientManageFillActivity fill = Robolectric.buildActivity(ClientManageFillActivity.class, next).setup().get();
		waitFor(() -> findText(fill.getWindow().getDecorView(), string(R.string.clientmanage_client_name)) != null);
		// Name and contact are required: submit stays off until both are typed.
		assertFalse(fill.getTabButtonAdapter().isItemEnable(R.string.submit));
		type(fill, string(R.string.clientmanage_client_name), "联华超市");
		type(fill, string(R.string.clientmanage_client_contact), "刘店长");
		type(fill, string(R.string.user_info_name), "刘店长");
		type(fill, string(R.string.mobile), "13900000009");
		type(fill, string(R.string.email), "liu@lianhua.example");
		// the follow-up person is the user himself unless he picks another
		assertTrue(texts(row(fill, string(R.string.clientmanage_client_followup_man)), new ArrayList<String>()).contains("张经理"));
		assertTrue(fill.getTabButtonAdapter().isItemEnable(R.string.submit));

		// The area is picked level by level: 浙江, then 杭州.
		click(row(fill, string(R.string.clientmanage_client_regional)));
		final ClientManageMultiLevelActivity area = Robolectric.buildActivity(ClientManageMultiLevelActivity.class,
				shadowOf(fill).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> findText(area.getWindow().getDecorView(), "浙江") != null);
		clickItem(area, "浙江");
		waitFor(() -> findText(area.getWindow().getDecorView(), "杭州") != null);
		clickItem(area, "杭州");
		returnResult(fill, area);

		// The place: a search on the map's input tips, then the tip's POI.
		PoiItem place = new PoiItem("p1", new LatLonPoint(30.2900, 120.1600), "联华超市武林店", "体育场路88号");
		place.setCityName("杭州市");
		place.setAdName("下城区");
		PlaceRegistry.addPlace(place);
		click(row(fill, string(com.garbenor.library.R.string.location)).findViewById(R.id.ivCheck));
		final ClientManageChooseLocationActivity map = Robolectric.buildActivity(ClientManageChooseLocationActivity.class,
				shadowOf(fill).getNextStartedActivityForResult().intent).setup().get();
		((EditText) map.findViewById(R.id.etSearch)).setText("联华");
		click(map.findViewById(R.id.btnSearch));
		final ListView tips = (ListView) map.findViewById(R.id.lvSearch);
		waitFor(() -> tips.getAdapter().getItem(0) instanceof Tip);
		assertEquals("联华超市武林店", ((Tip) tips.getAdapter().getItem(0)).getName());
		tips.performItemClick(null, 0, 0);
		final ListView pois = (ListView) map.findViewById(R.id.lv);
		waitFor(() -> pois.getAdapter().getItem(0) instanceof PoiItem);
		click(tabButton(map, string(R.string.ok)));
		returnResult(fill, map);

		click(tabButton(fill, string(R.string.submit)));
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_add_success), latestToast());
		waitFor(() -> companies(list).size() == 4);
		assertEquals("联华超市", companies(list).get(0));
		ClientManage added = item(list, "联华超市");
		assertEquals("刘店长", added.getName());
		assertEquals("13900000009", added.cellphone);
		assertEquals("杭州", added.getNames(added.cli_area_list));
		assertEquals("杭州市下城区体育场路88号", added.location);
		assertEquals(30.29, added.lat, 1e-9);
	}

	@Test
	public void clientDetailCallsMailsRemarksAndDeletes() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).contains("华联超市"));
		final ClientManageDetailTabActivity tab = openDetail(list, "华联超市");
		final ClientManageDetailActivity detail = (ClientManageDetailActivity) tab.getActivity(0);
		// the detail and its remarks come by two requests
		waitFor(() -> remarks(detail).contains("约好下周送货")
				&& texts(listRow(detail, string(R.string.clientmanage_client_name)), new ArrayList<String>()).contains("华联超市"));
		assertTrue(texts(listRow(detail, string(R.string.clientmanage_client_contact)), new ArrayList<String>()).contains("王店长"));

		// A tap on the cellphone and the mail fields.
		while (shadowOf(detail).getNextStartedActivity() != null) {
			// forget the screens started before
		}
		click(listRow(detail, string(R.string.mobile)).findViewById(R.id.ivCheck));
		// the mobile's dialog: call, text or copy
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());
		click(listRow(detail, string(R.string.clientmanage_client_mailbox)).findViewById(R.id.ivCheck));
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:wang@hualian.example", mail.getDataString());

		// A remark: empty is refused with the code's toast, a typed one is added on top.
		click(tabButton(detail, string(R.string.clientmanage_client_add_remark)));
		final ClientManageRemarkFillActivity remark = Robolectric.buildActivity(ClientManageRemarkFillActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		click(remark.findViewById(R.id.btnRight) != null ? remark.findViewById(R.id.btnRight)
				: findText(remark.getWindow().getDecorView(), string(R.string.submit)));
		assertEquals(string(R.string.no_fill), latestToast());
		((EditText) remark.findViewById(R.id.et)).setText("已送样品");
		click(findText(remark.getWindow().getDecorView(), string(R.string.submit)));
		waitFor(() -> remark.isFinishing());
		waitFor(() -> remarks(detail).get(0).equals("已送样品"));

		// Delete, confirmed in the dialog: the list no longer has it.
		click(tabButton(detail, string(R.string.delete)));
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> detail.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> !companies(list).contains("华联超市"));
	}

	/**
	 * The detail tab screen's contacts page lists the client's contacts, the main one marked; a
	 * contact's detail makes it the main contact (after the user confirms replacing the present
	 * one), then deletes it.
	 */
	@Test
	public void contactsPageSetsTheMainContactAndDeletes() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).contains("华联超市"));
		final ClientManageDetailTabActivity tab = openDetail(list, "华联超市");
		final Activity detail = tab.getActivity(0);
		click(clickable(viewWithText(tab.findViewById(R.id.tab), string(R.string.clientmanage_client_contact))));
		final Activity contacts = tab.getActivity(1);
		waitFor(() -> shownContacts(contacts).equals(java.util.Arrays.asList("*王店长", "陈采购")));
		clickItem(contacts, "陈采购");
		org.robolectric.android.controller.ActivityController<ClientManageContactsDetailActivity> screen =
				Robolectric.buildActivity(ClientManageContactsDetailActivity.class, shadowOf(contacts).getNextStartedActivity()).setup();
		final ClientManageContactsDetailActivity contact = screen.get();
		waitFor(() -> listRow(contact, string(R.string.mobile)) != null
				&& texts(listRow(contact, string(R.string.mobile)), new ArrayList<String>()).contains("13900000901"));
		assertTrue(texts(listRow(contact, string(R.string.company)), new ArrayList<String>()).contains("华联超市"));

		// the client has a main contact: the user confirms replacing it
		click(tabButton(contact, string(R.string.clientmanage_client_set_contacts)));
		final String replace = contact.getString(R.string.clientmanage_client_has_major_contacts, "王店长");
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>())
						.contains(replace));
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownContacts(contacts).equals(java.util.Arrays.asList("王店长", "*陈采购")));
		assertNotNull(findText(contact.findViewById(R.id.hlv), string(R.string.clientmanage_client_cancel_contacts)));
		waitFor(() -> texts(listRow(detail, string(R.string.mobile)), new ArrayList<String>()).contains("13900000901"));

		// delete, confirmed: the page drops it and the client has no main contact
		click(tabButton(contact, string(R.string.delete)));
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> contact.isFinishing());
		assertEquals(string(R.string.toast_delete_success), latestToast());
		waitFor(() -> shownContacts(contacts).equals(java.util.Arrays.asList("王店长")));
		// the client's detail loads again: no main contact
		waitFor(() -> !texts(listRow(detail, string(R.string.mobile)), new ArrayList<String>()).contains("13900000901"));
		assertFalse(texts(listRow(detail, string(R.string.mobile)), new ArrayList<String>()).contains("13900000001"));
		// back: the contact's screen goes (while it stays, it hears every client's change)
		screen.pause().stop().destroy();
	}

	/** A client that the narrowed list does not show, opened from the find screen's search, takes a remark. */
	@Test
	public void remarkOnAClientTheNarrowedListLeavesOut() throws Exception {
		final ClientManageTabActivity tab = openClients();
		final Activity list = tab.getCurrentActivity();
		waitFor(() -> companies(list).size() == 3);
		findByFollower(tab, "李业务");
		waitFor(() -> companies(list).equals(java.util.Arrays.asList("永辉超市")));

		Activity find = showFind(tab);
		click(find.findViewById(R.id.etSearch));
		final SearchCompanyActivity search = Robolectric.buildActivity(SearchCompanyActivity.class,
				shadowOf(find).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.etSearch)).setText("华联");
		click(search.findViewById(R.id.btnSearch));
		waitFor(() -> findText(search.getWindow().getDecorView(), "华联超市") != null);
		clickItem(search, "华联超市");
		final ClientManageDetailActivity detail = (ClientManageDetailActivity) Robolectric.buildActivity(
				ClientManageDetailTabActivity.class, shadowOf(search).getNextStartedActivity()).setup().get().getActivity(0);
		waitFor(() -> remarks(detail).contains("约好下周送货")
				&& texts(listRow(detail, string(R.string.clientmanage_client_name)), new ArrayList<String>()).contains("华联超市"));

		click(tabButton(detail, string(R.string.clientmanage_client_add_remark)));
		final ClientManageRemarkFillActivity remark = Robolectric.buildActivity(ClientManageRemarkFillActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) remark.findViewById(R.id.et)).setText("已送样品");
		click(findText(remark.getWindow().getDecorView(), string(R.string.submit)));
		waitFor(() -> remarks(detail).get(0).equals("已送样品"));
		// the list asks for the client's latest remark too: its answer comes
		waitFor(() -> !com.garbenor.core.AndroidEventManager.getInstance()
				.hasEventRunning(com.garbenor.waiqing.WQEventCode.HTTP_ClientManageRemark));
		idle();
		assertFalse(list.isFinishing());
		assertEquals(java.util.Arrays.asList("永辉超市"), companies(list));
		// back out of the list (while it stays, it hears every client's change)
		tab.getLocalActivityManager().dispatchDestroy(true);
	}

	/**
	 * While one contact's detail stays open behind, another contact of the client is edited from
	 * the client's detail that its company row opens: the first still shows its own contact.
	 */
	@Test
	public void editingAnotherContactLeavesTheOpenContactAlone() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).contains("华联超市"));
		ClientManageDetailTabActivity tab = openDetail(list, "华联超市");
		click(clickable(viewWithText(tab.findViewById(R.id.tab), string(R.string.clientmanage_client_contact))));
		final Activity contacts = tab.getActivity(1);
		waitFor(() -> shownContacts(contacts).contains("陈采购"));
		clickItem(contacts, "陈采购");
		org.robolectric.android.controller.ActivityController<ClientManageContactsDetailActivity> firstScreen =
				Robolectric.buildActivity(ClientManageContactsDetailActivity.class, shadowOf(contacts).getNextStartedActivity()).setup();
		final ClientManageContactsDetailActivity first = firstScreen.get();
		waitFor(() -> listRow(first, string(R.string.company)) != null
				&& texts(listRow(first, string(R.string.company)), new ArrayList<String>()).contains("华联超市"));

		// the company row opens the client's detail again; its contacts page opens the other contact
		click(listRow(first, string(R.string.company)).findViewById(R.id.ivCheck));
		tab = Robolectric.buildActivity(ClientManageDetailTabActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
		click(clickable(viewWithText(tab.findViewById(R.id.tab), string(R.string.clientmanage_client_contact))));
		final Activity again = tab.getActivity(1);
		waitFor(() -> shownContacts(again).contains("*王店长"));
		clickItem(again, "王店长");
		org.robolectric.android.controller.ActivityController<ClientManageContactsDetailActivity> otherScreen =
				Robolectric.buildActivity(ClientManageContactsDetailActivity.class, shadowOf(again).getNextStartedActivity()).setup();
		final ClientManageContactsDetailActivity other = otherScreen.get();
		waitFor(() -> listRow(other, string(R.string.mobile)) != null
				&& texts(listRow(other, string(R.string.mobile)), new ArrayList<String>()).contains("13900000001"));
		click(tabButton(other, string(R.string.modify)));
		final AddClientAddressBooksActivity edit = Robolectric.buildActivity(AddClientAddressBooksActivity.class,
				shadowOf(other).getNextStartedActivity()).setup().get();
		type(edit, string(R.string.user_info_name), "王经理");
		click(tabButton(edit, string(R.string.modify)));
		waitFor(() -> edit.isFinishing());
		waitFor(() -> texts(listRow(other, string(R.string.user_info_name)), new ArrayList<String>()).toString().contains("王经理"));

		List<String> shown = texts(listRow(first, string(R.string.user_info_name)), new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("陈采购"));
		// back out of both contacts' screens (while they stay, they hear every client's change)
		otherScreen.pause().stop().destroy();
		firstScreen.pause().stop().destroy();
	}

	/** The names that the contacts page shows, the main contact's with a star. */
	static List<String> shownContacts(Activity contacts) {
		List<String> out = new ArrayList<String>();
		ListView lv = findList(contacts.getWindow().getDecorView());
		for (int pos = 0; pos < lv.getAdapter().getCount(); ++pos) {
			View row = lv.getAdapter().getView(pos, null, lv);
			if (row != null && row.findViewById(R.id.ivMajor) != null) {
				boolean major = row.findViewById(R.id.ivMajor).getVisibility() == View.VISIBLE;
				out.add((major ? "*" : "") + ((TextView) row.findViewById(R.id.tvName)).getText());
			}
		}
		return out;
	}

	@Test
	public void nearbyListsTheClientsAroundTheCurrentPlace() throws Exception {
		final ClientManageDistributionTabActivity dist = openNearby();
		final Activity nearby = dist.getCurrentActivity();
		waitFor(() -> companies(nearby).size() > 0);
		// The Hangzhou clients, nearest first; Shanghai lies outside the map at zoom 9.
		assertEquals(java.util.Arrays.asList("华联超市", "永辉超市"), companies(nearby));
		// its find button leads to the client find screen
		findByFollower(dist, "李业务");
		waitFor(() -> companies(nearby).equals(java.util.Arrays.asList("永辉超市")));
	}

	/** After a tap on a client's marker, the user's next pan still loads the clients of the region it shows. */
	@Test
	public void panAfterAMarkerTapLoadsTheNewRegion() throws Exception {
		final ClientManageNearbyActivity nearby = (ClientManageNearbyActivity) openNearby().getCurrentActivity();
		waitFor(() -> companies(nearby).equals(java.util.Arrays.asList("华联超市", "永辉超市")));
		View map = nearby.getMapView();

		// a finger taps 永辉超市's marker (drawn last, so on top) just above its anchor
		com.amap.api.maps.model.Marker marker = nearby.getMap().getMarkers().get(nearby.getMap().getMarkers().size() - 1);
		assertEquals("永辉超市", ((ClientManage) marker.getObject()).company);
		android.graphics.Point at = nearby.getMap().getProjection().toScreenLocation(marker.getPosition());
		touch(map, android.view.MotionEvent.ACTION_DOWN, at.x, at.y - 1);
		touch(map, android.view.MotionEvent.ACTION_UP, at.x, at.y - 1);

		// then drags the map by one stroke from its right edge to its left: Hangzhou leaves the view
		int y = map.getHeight() / 2;
		touch(map, android.view.MotionEvent.ACTION_DOWN, map.getWidth() - 1, y);
		touch(map, android.view.MotionEvent.ACTION_MOVE, 1, y);
		touch(map, android.view.MotionEvent.ACTION_UP, 1, y);
		waitFor(() -> !companies(nearby).contains("华联超市"));
	}

	/** Places the user among the Hangzhou clients and opens the distribution screen (nearby first) from the list. */
	private ClientManageDistributionTabActivity openNearby() throws Exception {
		com.amap.api.location.AMapLocation here = new com.amap.api.location.AMapLocation("gps");
		here.setLatitude(30.2850);
		here.setLongitude(120.1350);
		com.amap.api.location.LocationManagerProxy.setLocation(here);
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).size() == 3);
		click(list.findViewById(R.id.btnRight));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ClientManageDistributionTabActivity.class.getName(), next.getComponent().getClassName());
		final ClientManageDistributionTabActivity dist = Robolectric.buildActivity(ClientManageDistributionTabActivity.class,
				next).setup().get();
		waitFor(() -> dist.getCurrentActivity() instanceof ClientManageNearbyActivity);
		return dist;
	}

	/** One touch event of a finger on the view, at x, y in the view. */
	static void touch(View v, int action, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
		idle();
	}

	@Test
	public void editsAClientAndRefusesATakenName() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).contains("华联超市"));
		final ClientManageDetailActivity detail = (ClientManageDetailActivity) openDetail(list, "华联超市").getActivity(0);
		waitFor(() -> findText(detail.findViewById(R.id.hlv), string(R.string.modify)) != null);
		click(tabButton(detail, string(R.string.modify)));
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(ClientManageFillActivity.class.getName(), next.getComponent().getClassName());
		final ClientManageFillActivity fill = Robolectric.buildActivity(ClientManageFillActivity.class, next).setup().get();
		waitFor(() -> findText(fill.getWindow().getDecorView(), string(R.string.clientmanage_client_name)) != null);
		// the form holds the client's values
		List<String> shown = texts(row(fill, string(R.string.clientmanage_client_name)), new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("华联超市"));

		// Another client's name: the server's message, and the form stays.
		type(fill, string(R.string.clientmanage_client_name), "永辉超市");
		click(tabButton(fill, string(R.string.submit)));
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>())
						.contains("客户“永辉超市”已存在"));
		assertFalse(fill.isFinishing());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

		type(fill, string(R.string.clientmanage_client_name), "华联超市旗舰店");
		click(tabButton(fill, string(R.string.submit)));
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> fill.isFinishing());
		assertEquals(string(R.string.toast_modify_success), latestToast());
		waitFor(() -> texts(listRow(detail, string(R.string.clientmanage_client_name)), new ArrayList<String>()).contains("华联超市旗舰店"));
		waitFor(() -> companies(list).contains("华联超市旗舰店") && !companies(list).contains("华联超市"));
	}

	@Test
	public void detailShowsProgressAndPlaceOnTheMap() throws Exception {
		final Activity list = openClients().getCurrentActivity();
		waitFor(() -> companies(list).contains("华联超市"));
		final ClientManageDetailActivity detail = (ClientManageDetailActivity) openDetail(list, "华联超市").getActivity(0);
		waitFor(() -> listRow(detail, string(R.string.clientmanage_client_progress)) != null
				&& texts(listRow(detail, string(R.string.clientmanage_client_progress)), new ArrayList<String>()).contains("初次接触"));
		while (shadowOf(detail).getNextStartedActivity() != null) {
			// forget the screens started before
		}
		click(listRow(detail, string(com.garbenor.library.R.string.location)).findViewById(R.id.ivCheck));
		Intent look = shadowOf(detail).getNextStartedActivity();
		assertEquals(ClientManageLookLocationActivity.class.getName(), look.getComponent().getClassName());
		ClientManageLookLocationActivity map = Robolectric.buildActivity(ClientManageLookLocationActivity.class, look).setup().get();
		List<com.amap.api.maps.model.Marker> markers = map.getMap().getMarkers();
		assertEquals(1, markers.size());
		assertEquals(30.28, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(120.13, markers.get(0).getPosition().longitude, 1e-9);
	}
}
