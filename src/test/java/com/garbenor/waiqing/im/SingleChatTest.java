package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.im.ui.activity.LocationMessageActivity;
import com.garbenor.waiqing.im.ui.activity.SendMyLocationActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing.im.ui.activity.WQSingleChatActivity;
import com.garbenor.waiqing_dichan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Recent chats and a single chat between zhang (the app) and li (a second client). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleChatTest extends ChatTestBase {

	@Test
	public void recentChatsAndSingleChat() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			assertTrue(li.next("login").getBoolean("ok"));
			// sent while zhang is not signed in: held until he is
			li.sendText("101", 1, "明天几点开会？");
			final Activity chats = openChatTab();
			final ListView lv = ((WQRecentChatActivity) chats).getListView();
			waitFor(() -> rows(lv).contains("[1|李业务|"));

			// a newer chat (a group li makes with zhang) comes first; a pinned one goes on top
			String group = li.request(new JSONObject().put("type", "creategroup").put("name", "华东组")
					.put("members", new org.json.JSONArray().put("101"))).getJSONObject("group").getString("id");
			li.sendText(group, 2, "周报请今天交");
			waitFor(() -> rows(lv).matches(".*\\[1\\|华东组\\|.*周报请今天交\\|.*\\[1\\|李业务\\|.*"));
			int row = position(lv, "102");
			((WQRecentChatActivity) chats).onItemLongClick(lv, child(lv, row), row, 0);
			click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvTop));
			waitFor(() -> rows(lv).matches(".*\\[1\\|置顶\\|李业务\\|.*\\[1\\|华东组\\|.*"));
			assertTrue(RecentChatManager.getInstance().isTopId("102"));

			// the chat opens from its row and shows the stored message; its unread count goes
			row = position(lv, "102");
			lv.performItemClick(child(lv, row), row, 0);
			Intent open = shadowOf(chats).getNextStartedActivity();
			assertEquals(WQSingleChatActivity.class.getName(), open.getComponent().getClassName());
			WQSingleChatActivity chat = Robolectric.buildActivity(WQSingleChatActivity.class, open).setup().get();
			final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.prlv)).getRefreshableView();
			waitFor(() -> rows(messages).contains("明天几点开会？"));
			waitFor(() -> !rows(lv).contains("[1|李业务|"));

			// text
			((EditText) chat.findViewById(R.id.etInput)).setText("下午三点");
			click(chat.findViewById(R.id.btnSend));
			JSONObject m = li.next("message");
			assertEquals("下午三点", m.getString("content"));
			assertEquals("101", m.getString("from"));

			// a photo from the albums: li gets the picture and its thumbnail size
			File png = new File(chat.getCacheDir(), "shop.png");
			try (FileOutputStream os = new FileOutputStream(png)) {
				Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			clickPlugin(chat, 0);
			ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			m = li.next("message");
			assertEquals(2, m.getInt("msgtype"));
			assertEquals("240", m.getJSONObject("attrs").getString("thumbwidth"));
			assertEquals("180", m.getJSONObject("attrs").getString("thumbheight"));
			assertTrue(m.getString("data").length() > 0);

			// my location
			AMapLocation here = new AMapLocation("lbs");
			here.setLatitude(31.2304);
			here.setLongitude(121.4737);
			Bundle extras = new Bundle();
			extras.putString("desc", "上海市黄浦区人民广场");
			here.setExtras(extras);
			LocationManagerProxy.setLocation(here);
			clickPlugin(chat, 2);
			ShadowActivity.IntentForResult pickPlace = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals(SendMyLocationActivity.class.getName(), pickPlace.intent.getComponent().getClassName());
			SendMyLocationActivity place = Robolectric.buildActivity(SendMyLocationActivity.class, pickPlace.intent).setup().get();
			waitFor(() -> true);
			click(titleRight(place));
			assertTrue(place.isFinishing());
			shadowOf(chat).receiveResult(pickPlace.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
			m = li.next("message");
			assertEquals(6, m.getInt("msgtype"));
			assertEquals(31.2304, m.getDouble("lat"), 1e-6);
			assertEquals("上海市黄浦区人民广场附近", m.getString("content"));

			// li's reply comes into the open chat, read
			li.sendText("101", 1, "好的，收到");
			waitFor(() -> rows(messages).contains("好的，收到"));
			waitFor(() -> rows(lv).matches(".*\\[置顶\\|李业务\\|[^\\]]*好的，收到.*"));
			assertEquals(View.GONE, rowWithText(lv, "好的，收到").findViewById(R.id.tvUnread).getVisibility());
			System.out.println("Recent chats: " + rows(lv));
			System.out.println("Chat: " + rows(messages));

			// a tap on the location message opens it on the map
			int loc = -1;
			for (int i = 0; i < messages.getAdapter().getCount(); ++i) {
				Object item = messages.getAdapter().getItem(i);
				if (item instanceof com.garbenor.im.XMessage && ((com.garbenor.im.XMessage) item).getType() == 6) {
					loc = i;
				}
			}
			View v = messages.getAdapter().getView(loc, null, messages);
			click(v.findViewById(R.id.viewContent));
			Intent map = shadowOf(chat).getNextStartedActivity();
			assertEquals(LocationMessageActivity.class.getName(), map.getComponent().getClassName());
			assertEquals(121.4737, map.getDoubleExtra("lng", 0), 1e-6);
		}
	}

	@Test
	public void olderMessageArrivingLateKeepsNewestInRecentChat() throws Exception {
		try (RawClient li = new RawClient("102", "123456")) {
			assertTrue(li.next("login").getBoolean("ok"));
			final Activity chats = openChatTab();
			final ListView lv = ((WQRecentChatActivity) chats).getListView();
			waitFor(() -> WQApplication.getChatTime() != 0 && rows(lv).contains("李业务"));

			// zhang opens li's row and writes to li, then goes back to the list
			int row = position(lv, "102");
			lv.performItemClick(child(lv, row), row, 0);
			ActivityController<WQSingleChatActivity> chat = Robolectric.buildActivity(WQSingleChatActivity.class,
					shadowOf(chats).getNextStartedActivity()).setup();
			final String unread = ".*\\[1\\|[^\\]]*李业务\\|.*";
			waitFor(() -> !rows(lv).matches(unread));
			((EditText) chat.get().findViewById(R.id.etInput)).setText("马上到");
			click(chat.get().findViewById(R.id.btnSend));
			long sent = li.next("message").getLong("time");
			chat.pause();

			// li's message, stamped a minute before zhang's, reaches the server after it
			li.request(new JSONObject().put("type", "message").put("id", "m" + System.nanoTime()).put("msgtype", 1)
					.put("fromtype", 1).put("to", "101").put("content", "我在路上").put("time", sent - 60000));
			waitFor(() -> rows(lv).matches(unread));
			assertTrue(rows(lv), rows(lv).matches(".*李业务\\|[^\\]]*\\|马上到\\|.*"));
			assertEquals(sent, RecentChatManager.getInstance().getRecentChat("102").getTime());
		}
	}

	private static int position(ListView lv, String chatId) {
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof com.garbenor.im.recentchat.RecentChat && chatId.equals(((com.garbenor.im.recentchat.RecentChat) item).getId())) {
				return i;
			}
		}
		throw new AssertionError("no chat " + chatId);
	}

	private static View child(ListView lv, int position) {
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		return v != null ? v : lv.getAdapter().getView(position, null, lv);
	}

	private static View titleRight(Activity a) throws Exception {
		java.lang.reflect.Field f = com.garbenor.core.BaseActivity.class.getDeclaredField("mViewTitleRight");
		f.setAccessible(true);
		return (View) f.get(a);
	}
}
