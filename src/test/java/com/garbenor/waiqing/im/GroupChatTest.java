package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.im.ui.activity.EditGroupNameActivity;
import com.garbenor.waiqing.im.ui.activity.GroupChatInfoActivity;
import com.garbenor.waiqing.im.ui.activity.WQGroupChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A group that li makes with zhang: the chat, its info, a new name and zhang leaving it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends ChatTestBase {

	@Test
	public void groupChatRenameAndQuit() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			li.next("login");
			JSONObject g = li.request(new JSONObject().put("type", "creategroup").put("name", "华东组")
					.put("members", new JSONArray().put("101"))).getJSONObject("group");
			final String id = g.getString("id");
			li.sendText(id, 2, "周报请今天交");
			Activity chats = openChatTab();
			final ListView lv = ((WQRecentChatActivity) chats).getListView();
			waitFor(() -> rows(lv).contains("李业务: 周报请今天交"));

			// the group's chat opens from its row; a reply reaches li
			lv.performItemClick(null, 1, 0);
			Intent open = shadowOf(chats).getNextStartedActivity();
			assertEquals(WQGroupChatActivity.class.getName(), open.getComponent().getClassName());
			WQGroupChatActivity chat = Robolectric.buildActivity(WQGroupChatActivity.class, open).setup().get();
			((EditText) chat.findViewById(R.id.etInput)).setText("好的");
			click(chat.findViewById(R.id.btnSend));
			JSONObject m = li.next("message");
			assertEquals(id, m.getString("group"));
			assertEquals("好的", m.getString("content"));

			// the info screen: 2 members; the name is edited (an empty one is refused)
			click((View) field(chat, "mViewTitleRight"));
			Intent info = shadowOf(chat).getNextStartedActivity();
			GroupChatInfoActivity infoActivity = Robolectric.buildActivity(GroupChatInfoActivity.class, info).setup().get();
			ListView infoList = infoActivity.getListView();
			assertTrue(rows(infoList).contains("2" + string(R.string.ren)));
			int row = rows(infoList).split("\\]", -1).length;
			for (int i = 0; i < infoList.getAdapter().getCount(); ++i) {
				if (rows(infoList).split("\\]", -1)[i].contains(string(R.string.chatinfo_group_name))) {
					row = i;
				}
			}
			infoList.performItemClick(null, row, 0);
			Intent edit = shadowOf(infoActivity).getNextStartedActivity();
			EditGroupNameActivity editName = Robolectric.buildActivity(EditGroupNameActivity.class, edit).setup().get();
			EditText et = (EditText) editName.findViewById(R.id.et);
			assertEquals("华东组", et.getText().toString());
			BaseAdapter tabs = (TabButtonAdapter) field(editName, "mTabAdapter");
			Object done = null;
			for (int i = 0; i < tabs.getCount(); ++i) {
				Object item = tabs.getItem(i);
				if (item != null && ((TabButtonAdapter.TabButtonInfo) item).mIcon == R.drawable.tab_btn_done) {
					done = item;
				}
			}
			et.setText("  ");
			editName.onChildViewClicked(tabs, done, 0, null);
			assertEquals(string(R.string.toast_content_can_not_empty), latestToast());
			et.setText("华东销售组");
			editName.onChildViewClicked(tabs, done, 0, null);
			assertEquals("华东销售组", li.next("group").getJSONObject("group").getString("name"));
			waitFor(() -> editName.isFinishing());
			waitFor(() -> rows(lv).contains("华东销售组"));

			// zhang leaves: li's group loses him, zhang's recent chat of it goes
			click((View) field(infoActivity, "mViewBtn"));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, li.next("group").getJSONObject("group").getJSONArray("members").length());
			waitFor(() -> IMKernel.getInstance().getGroup(id) == null);
			waitFor(() -> RecentChatManager.getInstance().getRecentChat(id) == null);
			waitFor(() -> !rows(lv).contains("华东销售组"));
		}
	}
}
