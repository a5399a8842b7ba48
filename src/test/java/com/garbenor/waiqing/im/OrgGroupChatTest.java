package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.im.IMContact;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.waiqing.im.ui.activity.ForwardFromAdbActivity;
import com.garbenor.waiqing.im.ui.activity.OrgGroupChatActivity;
import com.garbenor.waiqing.im.ui.activity.OrgGroupChatInfoActivity;
import com.garbenor.waiqing.im.ui.activity.OrgGroupMemberActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQSingleChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

			// the server's org groups come again (the line it sends at sign-in) without this one: the
			// info button goes (IM_OrgGroupChanged), and comes back with the group
			final View more = (View) field(chat, "mViewTitleRight");
			IMKernel.getInstance().onReceive(new JSONObject().put("type", "contacts").put("list", new org.json.JSONArray()));
			waitFor(() -> more.getVisibility() == View.GONE);
			IMKernel.getInstance().onReceive(new JSONObject().put("type", "contacts").put("list", new org.json.JSONArray().put(org)));
			waitFor(() -> more.getVisibility() == View.VISIBLE);

			// info: its name; members: the company's people
			click(more);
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

	@Test
	public void forwardAMessageToTheOrgGroup() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			li.next("login");
			final String id = li.next("contacts").getJSONArray("list").getJSONObject(0).getString("id");
			li.sendText("101", 1, "客户下周来访");
			Activity chats = openChatTab();
			final ListView lv = ((WQRecentChatActivity) chats).getListView();
			waitFor(() -> rows(lv).contains("李业务"));
			lv.performItemClick(null, 1, 0);
			Activity chat = Robolectric.buildActivity(WQSingleChatActivity.class, shadowOf(chats).getNextStartedActivity()).setup().get();
			final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.prlv)).getRefreshableView();
			waitFor(() -> rows(messages).contains("客户下周来访"));

			// a long press on the message: forward it
			int row = -1;
			for (int i = 0; i < messages.getAdapter().getCount(); ++i) {
				Object o = messages.getAdapter().getItem(i);
				if (o instanceof XMessage && "客户下周来访".equals(((XMessage) o).getContent())) {
					row = i;
				}
			}
			messages.getAdapter().getView(row, null, messages).findViewById(R.id.viewContent).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent fwd = shadowOf(chat).getNextStartedActivity();
			assertEquals(ForwardFromAdbActivity.class.getName(), fwd.getComponent().getClassName());
			ForwardFromAdbActivity forward = Robolectric.buildActivity(ForwardFromAdbActivity.class, fwd).setup().get();

			// the org group is picked from the groups on top; OK sends it there
			ListView targets = forward.getListView();
			int pos = -1;
			for (int i = 0; i < targets.getAdapter().getCount(); ++i) {
				if (targets.getAdapter().getItem(i) instanceof IMContact) {
					pos = i;
				}
			}
			targets.performItemClick(targets.getAdapter().getView(pos, null, targets), pos, pos);
			TextView ok = (TextView) forward.findViewById(R.id.btnOK);
			assertEquals(string(R.string.ok) + "(1)", ok.getText().toString());
			click(ok);
			assertEquals(string(R.string.toast_forward_success), latestToast());
			JSONObject m = li.next("message");
			assertEquals(id, m.getString("group"));
			assertEquals("客户下周来访", m.getString("content"));
		}
	}
}
