package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.addressbooks.InternalAddressBooksActivity;
import com.garbenor.waiqing.im.ui.activity.AddGroupMemberFromOrgActivity;
import com.garbenor.waiqing.im.ui.activity.CreateGroupFromAdbActivity;
import com.garbenor.waiqing.im.ui.activity.CreateGroupFromOrgActivity;
import com.garbenor.waiqing.im.ui.activity.CreateGroupTabActivity;
import com.garbenor.waiqing.im.ui.activity.GroupChatInfoActivity;
import com.garbenor.waiqing.im.ui.activity.WQGroupChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** zhang starts a group from the address book and the organisation, then adds a member from the organisation. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends ChatTestBase {

	@Test
	public void createGroupFromAdbAndOrgThenAddMember() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			li.next("login");
			WQRecentChatActivity chats = (WQRecentChatActivity) openChatTab();

			// the title's menu: launch a group chat
			click(titleRight(chats));
			ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			Intent open = shadowOf(chats).getNextStartedActivity();
			assertEquals(CreateGroupTabActivity.class.getName(), open.getComponent().getClassName());
			CreateGroupTabActivity tab = Robolectric.buildActivity(CreateGroupTabActivity.class, open).setup().get();
			TextView ok = (TextView) tab.findViewById(R.id.btnOK);

			// a colleague from the address book page
			final CreateGroupFromAdbActivity adb = (CreateGroupFromAdbActivity) child(tab, CreateGroupFromAdbActivity.class);
			waitFor(() -> position(adb.getListView(), "李业务") >= 0);
			tap(adb.getListView(), position(adb.getListView(), "李业务"));
			assertEquals(string(R.string.ok) + "(1)", ok.getText().toString());

			// a member of the organisation, one department down; zhang himself can't be chosen
			tap(adb.getListView(), position(adb.getListView(), string(R.string.launch_groupchat_choose_from_org)));
			final CreateGroupFromOrgActivity org = (CreateGroupFromOrgActivity) child(tab, CreateGroupFromOrgActivity.class);
			waitFor(() -> position(level(org, 0), "技术部") >= 0);
			check(level(org, 0), "张经理");
			assertFalse(tab.isChoosed("101"));
			tap(level(org, 0), position(level(org, 0), "技术部"));
			waitFor(() -> level(org, 1) != null && position(level(org, 1), "王工") >= 0);
			check(level(org, 1), "王工");
			assertEquals(string(R.string.ok) + "(2)", ok.getText().toString());

			// OK: the chat server makes the group, li hears of it, its chat opens
			click(ok);
			JSONObject g = li.next("group").getJSONObject("group");
			assertEquals("张经理、李业务、王工", g.getString("name"));
			final String id = g.getString("id");
			waitFor(() -> tab.isFinishing());
			Intent chatIntent = shadowOf(tab).getNextStartedActivity();
			assertEquals(WQGroupChatActivity.class.getName(), chatIntent.getComponent().getClassName());
			assertEquals(id, chatIntent.getStringExtra("id"));
			WQGroupChatActivity chat = Robolectric.buildActivity(WQGroupChatActivity.class, chatIntent).setup().get();

			// info -> add a member from the organisation; existing members stay as they are
			click(titleRight(chat));
			GroupChatInfoActivity info = Robolectric.buildActivity(GroupChatInfoActivity.class,
					shadowOf(chat).getNextStartedActivity()).setup().get();
			ListView infoList = info.getListView();
			tap(infoList, row(infoList, string(R.string.chatinfo_add_member_from_org)));
			final AddGroupMemberFromOrgActivity add = Robolectric.buildActivity(AddGroupMemberFromOrgActivity.class,
					shadowOf(info).getNextStartedActivity()).setup().get();
			waitFor(() -> position(level(add, 0), "销售部") >= 0);
			tap(level(add, 0), position(level(add, 0), "李业务"));
			assertEquals(0, add.getChooseItems().size());
			tap(level(add, 0), position(level(add, 0), "销售部"));
			waitFor(() -> level(add, 1) != null && position(level(add, 1), "钱经理") >= 0);
			tap(level(add, 1), position(level(add, 1), "钱经理"));
			click(add.findViewById(R.id.btnOK));
			assertEquals(4, li.next("group").getJSONObject("group").getJSONArray("members").length());
			waitFor(() -> add.isFinishing());
			assertEquals(string(R.string.toast_add_success), latestToast());
			IMGroup group = IMKernel.getInstance().getGroup(id);
			assertEquals(4, group.getMemberCount());
			waitFor(() -> rows(infoList).contains("4" + string(R.string.ren)));
		}
	}

	private static android.view.View titleRight(Activity a) throws Exception {
		java.lang.reflect.Field f = com.garbenor.core.BaseActivity.class.getDeclaredField("mViewTitleRight");
		f.setAccessible(true);
		return (android.view.View) f.get(a);
	}

	private static Activity child(CreateGroupTabActivity tab, Class<?> cls) {
		return tab.getLocalActivityManager().getActivity(WUtils.getActivityId(new Intent(tab, cls)));
	}

	private static ListView level(BaseUserMultiLevelActivity a, int level) throws Exception {
		java.lang.reflect.Field f = BaseUserMultiLevelActivity.class.getDeclaredField("mLevelInfos");
		f.setAccessible(true);
		List<?> levels = (List<?>) f.get(a);
		return level < levels.size() ? ((BaseUserMultiLevelActivity.LevelInfo) levels.get(level)).mListView : null;
	}

	/** The position of the row whose item's text is the given one, or -1. */
	private static int position(AdapterView<?> lv, String text) {
		Adapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); ++i) {
			Object o = a.getItem(i);
			if (o != null && (text.equals(o.toString()) || o instanceof com.garbenor.core.NameObject
					&& text.equals(((com.garbenor.core.NameObject) o).getName())
					|| o instanceof InternalAddressBooksActivity.Plugin && text.equals(((InternalAddressBooksActivity.Plugin) o).name))) {
				return i;
			}
		}
		return -1;
	}

	/** The position of the row that shows the text. */
	private static int row(ListView lv, String text) {
		String[] rows = rows(lv).split("\\]");
		for (int i = 0; i < rows.length; ++i) {
			if (rows[i].contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the check box of the person's row. */
	private static void check(ListView lv, String name) {
		int pos = position(lv, name);
		click(lv.getAdapter().getView(pos, null, lv).findViewById(R.id.viewForClick));
	}

	private static void tap(AdapterView<?> lv, int pos) {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
