package com.garbenor.im;

import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The connection to the chat server, kept apart from the rest of the kernel so that any server
 * speaking the same protocol can be plugged in.
 * <p>
 * Protocol: one TCP connection to the host and port in the setting "im_server" ("host:port"),
 * (else the system property "waiqing.im_server"), carrying one JSON object per line (UTF-8). The client first sends
 * {"type":"login","uid":..,"pwd":..}; the server answers {"type":"login","ok":true|false}.
 * A request carries a "seq" number and is answered by {"type":"reply","seq":n,"ok":true|false,
 * "error":..} plus its data; every other line goes to the listener. While open, a lost
 * connection is tried again every few seconds.
 */
public class IMClient {

	public static interface Listener {
		/** logged in on the server; runs on the connection thread */
		public void onConnected();

		/** a line from the server that is no reply; runs on the connection thread */
		public void onReceive(JSONObject jo);
	}

	public static final String SETTING_SERVER = "im_server";
	/** the system property read when the setting is empty */
	public static final String PROPERTY_SERVER = "waiqing.im_server";

	private static final int CONNECT_TIMEOUT	= 10000;
	private static final int REQUEST_TIMEOUT	= 15000;
	private static final int RETRY_DELAY		= 5000;

	private final Listener	mListener;

	private String			mUid;
	private String			mPwd;
	private Thread			mThread;
	private volatile boolean mOpen;
	private volatile boolean mConnected;
	private Socket			mSocket;
	private BufferedWriter	mWriter;

	private int				mSeq;
	private final Map<Integer, JSONObject[]> mMapSeqToReply = new HashMap<Integer, JSONObject[]>();

	public IMClient(Listener listener) {
		mListener = listener;
	}

	/**
	 * Starts connecting as the user; does nothing when already open.
	 */
	public synchronized void open(String uid, String pwd) {
		if (mOpen) {
			return;
		}
		mUid = uid;
		mPwd = pwd;
		mOpen = true;
		mThread = new Thread("im-client") {
			@Override
			public void run() {
				runConnection();
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	public void close() {
		Thread t;
		synchronized (this) {
			mOpen = false;
			t = mThread;
			mThread = null;
		}
		closeSocket();
		if (t != null) {
			t.interrupt();
		}
	}

	/**
	 * Sends one line; fails when not connected.
	 */
	public void send(JSONObject jo) throws IOException {
		BufferedWriter w = mWriter;
		if (!mConnected || w == null) {
			throw new IOException("not connected");
		}
		synchronized (w) {
			w.write(jo.toString());
			w.write('\n');
			w.flush();
		}
	}

	/**
	 * Sends the object with a new "seq" and waits for the reply with the same seq. A reply with
	 * "ok":false throws an XException with its "error" text.
	 */
	public JSONObject request(JSONObject jo) throws Exception {
		if (!mConnected) {
			throw new StringIdException(com.garbenor.library.R.string.toast_disconnect);
		}
		final int seq;
		final JSONObject[] holder = new JSONObject[1];
		synchronized (mMapSeqToReply) {
			seq = ++mSeq;
			mMapSeqToReply.put(seq, holder);
		}
		try {
			jo.put("seq", seq);
			send(jo);
			synchronized (holder) {
				long end = System.currentTimeMillis() + REQUEST_TIMEOUT;
				while (holder[0] == null && mConnected) {
					long wait = end - System.currentTimeMillis();
					if (wait <= 0) {
						break;
					}
					holder.wait(wait);
				}
			}
		} catch (IOException e) {
			throw new StringIdException(com.garbenor.library.R.string.toast_disconnect);
		} finally {
			synchronized (mMapSeqToReply) {
				mMapSeqToReply.remove(seq);
			}
		}
		JSONObject reply = holder[0];
		if (reply == null) {
			throw new StringIdException(com.garbenor.library.R.string.toast_disconnect);
		}
		if (!reply.optBoolean("ok", false)) {
			throw new XException(reply.optString("error", ""));
		}
		return reply;
	}

	private void runConnection() {
		while (mOpen) {
			String server = SharedPreferenceDefine.getStringValue(SETTING_SERVER, null);
			if (TextUtils.isEmpty(server)) {
				server = System.getProperty(PROPERTY_SERVER);
			}
			int colon = server == null ? -1 : server.lastIndexOf(':');
			if (!TextUtils.isEmpty(server) && colon > 0) {
				try {
					connectAndRead(server.substring(0, colon),
							Integer.parseInt(server.substring(colon + 1).trim()));
				} catch (LoginRefusedException e) {
					// wrong user or password: trying again cannot help
					mOpen = false;
				} catch (Exception e) {
					// connection lost or refused: try again below
				}
				onDisconnected();
			}
			if (!mOpen) {
				break;
			}
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private void connectAndRead(String host, int port) throws Exception {
		Socket socket = new Socket();
		synchronized (this) {
			if (!mOpen) {
				return;
			}
			mSocket = socket;
		}
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		mWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

		JSONObject login = new JSONObject();
		login.put("type", "login");
		login.put("uid", mUid);
		login.put("pwd", mPwd);
		synchronized (mWriter) {
			mWriter.write(login.toString());
			mWriter.write('\n');
			mWriter.flush();
		}

		String line;
		while (mOpen && (line = reader.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			JSONObject jo;
			try {
				jo = new JSONObject(line);
			} catch (Exception e) {
				continue;
			}
			String type = jo.optString("type");
			if ("login".equals(type)) {
				if (!jo.optBoolean("ok", false)) {
					throw new LoginRefusedException();
				}
				mConnected = true;
				mListener.onConnected();
			} else if ("reply".equals(type)) {
				onReply(jo);
			} else {
				try {
					mListener.onReceive(jo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onReply(JSONObject jo) {
		JSONObject[] holder;
		synchronized (mMapSeqToReply) {
			holder = mMapSeqToReply.get(jo.optInt("seq", -1));
		}
		if (holder != null) {
			synchronized (holder) {
				holder[0] = jo;
				holder.notifyAll();
			}
		}
	}

	private void onDisconnected() {
		mConnected = false;
		closeSocket();
		// wake requests waiting for a reply that cannot come now
		synchronized (mMapSeqToReply) {
			for (JSONObject[] holder : mMapSeqToReply.values()) {
				synchronized (holder) {
					holder.notifyAll();
				}
			}
		}
	}

	private void closeSocket() {
		Socket s;
		synchronized (this) {
			s = mSocket;
			mSocket = null;
		}
		mWriter = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static class LoginRefusedException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
