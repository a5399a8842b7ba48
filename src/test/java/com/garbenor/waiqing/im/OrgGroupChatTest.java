package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.im.ui.activity.OrgGroupChatActivity;
import com.garbenor.waiqing.im.ui.activity.OrgGroupChatInfoActivity;
import com.garbenor.waiqing.im.ui.activity.OrgGroupMemberActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The organisation's group chat (the whole company): a message from li, zhang's reply, the chat's info and members. */
@RunWith(RobolectricTestRunner.class)
public class OrgGroupChatTest extends ChatTestBase {

	@Test
	public void orgGroupChatInfoAndMembers() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			li.next("login");
			JSONObject org = li.next("contacts").getJSONArray("list").getJSONObject(0);
			assertEquals("外勤演示", org.getString("name"));
			final String id = org.getString("id");
			li.sendText(id, 3, "周五下午全员开会");
			Activity chats = openChatTab();
			final ListView lv = ((WQRecentChatActivity) chats).getListView();
			waitFor(() -> rows(lv).contains("外勤演示") && rows(lv).contains("李业务: 周五下午全员开会"));

			// the chat opens from its row; a reply reaches li
			lv.performItemClick(null, 1, 0);
			Intent open = shadowOf(chats).getNextStartedActivity();
			assertEquals(OrgGroupChatActivity.class.getName(), open.getComponent().getClassName());
			OrgGroupChatActivity chat = Robolectric.buildActivity(OrgGroupChatActivity.class, open).setup().get();
			((EditText) chat.findViewById(R.id.etInput)).setText("收到");
			click(chat.findViewById(R.id.btnSend));
			JSONObject m = li.next("message");
			assertEquals(id, m.getString("group"));
			assertEquals(3, m.getInt("fromtype"));
			assertEquals("收到", m.getString("content"));

			// info: its name; members: the company's people
			click((View) field(chat, "mViewTitleRight"));
			OrgGroupChatInfoActivity info = Robolectric.buildActivity(OrgGroupChatInfoActivity.class,
					shadowOf(chat).getNextStartedActivity()).setup().get();
			ListView infoList = info.getListView();
			assertEquals(true, rows(infoList).contains(string(R.string.chatinfo_group_name) + "|外勤演示"));
			String[] infoRows = rows(infoList).split("\\]");
			int row = -1;
			for (int i = 0; i < infoRows.length; ++i) {
				if (infoRows[i].contains(string(R.string.chatinfo_look_member))) {
					row = i;
				}
			}
			infoList.performItemClick(null, row, 0);
			final OrgGroupMemberActivity members = Robolectric.buildActivity(OrgGroupMemberActivity.class,
					shadowOf(info).getNextStartedActivity()).setup().get();
			final TextView title = (TextView) field(members, "mTextViewTitle");
			waitFor(() -> title.getText().toString().contains("("));
			assertEquals(string(R.string.group_member) + "(6" + string(R.string.people) + ")", title.getText().toString());
			assertEquals(true, rows(members.getListView()).contains("王工"));
		}
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
