package com.garbenor.waiqing.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.im.IMClient;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.AppTestBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.ChatServer;

/** Chat tests: the chat server stand-in beside the backend, the app signed in (as zhang, uid 101, unless a test says). */
public abstract class ChatTestBase extends AppTestBase {

	protected static ChatServer sChat;
	/** the main screen that openChatTab opened */
	protected static MainActivity sMain;

	@BeforeClass
	public static void startChat() throws Exception {
		sChat = ChatServer.of(sServer);
		sChat.listen(0);
		System.setProperty(IMClient.PROPERTY_SERVER, sChat.getAddress());
	}

	@AfterClass
	public static void stopChat() {
		sChat.stop();
	}

	@After
	public void signOut() {
		WQApplication.logout();
	}

	/** Signs zhang in from the app's start and opens the main screen's chat tab. */
	protected static Activity openChatTab() throws Exception {
		MainActivity main = signIn(USER);
		main.setCurrentTab(1);
		return main.getLocalActivityManager().getActivity("chat");
	}

	/** Signs the user in from the app's start, connected to the chat server; opens the main screen. */
	protected static MainActivity signIn(String user) throws Exception {
		startApp();
		final Activity login = login(COMPANY, user, PASSWORD);
		waitFor(() -> login.isFinishing());
		waitFor(() -> !IMKernel.getInstance().getAllContact().isEmpty());
		return sMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The texts of the list's rows, one string per row. */
	protected static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			View v = lv.getAdapter().getView(i, null, lv);
			sb.append('[');
			texts(v, sb);
			sb.append(']');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** A second user on the chat server speaking the protocol (IMClient's class comment). */
	protected static class RawClient implements AutoCloseable {
		private final Socket mSocket;
		private final Writer mWriter;
		private final LinkedBlockingQueue<JSONObject> mLines = new LinkedBlockingQueue<JSONObject>();
		private int mSeq;

		public RawClient(String uid, String pwd) throws Exception {
			mSocket = new Socket("127.0.0.1", Integer.parseInt(sChat.getAddress().split(":")[1]));
			mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
			Thread t = new Thread(() -> {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = r.readLine()) != null) {
						mLines.add(new JSONObject(line));
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			send(new JSONObject().put("type", "login").put("uid", uid).put("pwd", pwd));
		}

		public void send(JSONObject jo) throws Exception {
			mWriter.write(jo.toString() + "\n");
			mWriter.flush();
		}

		/** Sends a request and returns its reply. */
		public JSONObject request(JSONObject jo) throws Exception {
			jo.put("seq", ++mSeq);
			send(jo);
			return next("reply");
		}

		/** The next line of the type; lines of other types are skipped. */
		public JSONObject next(String type) throws Exception {
			long end = System.currentTimeMillis() + 15000;
			while (true) {
				// the app's events start from the main looper, so it runs while li waits
				shadowOf(Looper.getMainLooper()).idle();
				JSONObject jo = mLines.poll(20, TimeUnit.MILLISECONDS);
				if (jo == null) {
					if (System.currentTimeMillis() > end) {
						throw new AssertionError("no " + type);
					}
					continue;
				}
				if (type.equals(jo.optString("type"))) {
					return jo;
				}
			}
		}

		public JSONObject sendText(String to, int fromType, String text) throws Exception {
			return request(new JSONObject().put("type", "message").put("id", "m" + System.nanoTime()).put("msgtype", 1)
					.put("fromtype", fromType).put("to", to).put("content", text).put("time", System.currentTimeMillis()));
		}

		@Override
		public void close() throws Exception {
			mSocket.close();
		}
	}

	/** Opens the input bar's "more" panel and taps the send plugin at the index. */
	static void clickPlugin(Activity chat, int index) {
		click(chat.findViewById(R.id.btnMore));
		GridView grid = findGrid(chat.findViewById(R.id.vpMore));
		grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static GridView findGrid(View v) {
		if (v instanceof GridView) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				GridView g = findGrid(((ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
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
