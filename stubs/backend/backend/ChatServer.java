/*
 * Stand-in for the app's chat server (the real one can't be had here), beside the backend stand-in.
 * It speaks the protocol in the class comment of com.garbenor.im.IMClient: one TCP connection per
 * signed-in user, one JSON object per line. It signs users in with the uid and password of
 * data.json, relays messages between users and to the members of groups, keeps groups and their
 * members, and holds the messages of a user who is not signed in until the user signs in.
 * Its backend routes: the chat history (/message/gethistory), the recent chats kept for each user
 * (/message/sync) and the notices (/message/noticelist, /message/getnotice; seed in chat.json).
 * Work items (registerWorkItems): a new leave/fees/reimbursement/travel request posts msgtype 20/24/26/22
 * to its approver, a changed one 28/30/31/29 (url = its id), an approval 21/25/27/23 to the requester; a
 * task added with send_im posts 32 to each worker, a changed one 35 (url = its id).
 * Tests start it in-process (ChatServer.of(backend).listen(0)); BackendServer.main starts it on the
 * port after the backend's.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {

	private static final Map<BackendServer, ChatServer> sServers = new ConcurrentHashMap<BackendServer, ChatServer>();

	private final BackendServer mBackend;
	private ServerSocket mServerSocket;

	private final Map<String, List<Session>> mSessions = new LinkedHashMap<String, List<Session>>();
	private final Map<String, JSONObject> mGroups = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> mHistory = new ArrayList<JSONObject>();
	private final Map<String, List<JSONObject>> mOffline = new LinkedHashMap<String, List<JSONObject>>();
	// uid -> jid -> recent chat as the app syncs it, with "mtime" (seconds) of its last change
	private final Map<String, Map<String, JSONObject>> mRecentChats = new LinkedHashMap<String, Map<String, JSONObject>>();
	private final JSONArray mNotices;
	private int mGroupSeq;

	private ChatServer(BackendServer backend) {
		mBackend = backend;
		mNotices = BackendServer.array(backend.moduleData("chat"), "notices");
	}

	/** Called from BackendServer's constructor: the chat store and its HTTP routes. */
	static void register(final BackendServer server) {
		final ChatServer chat = new ChatServer(server);
		sServers.put(server, chat);
		server.route("/message/gethistory", request -> chat.history(server.user(request), request));
		server.route("/message/sync", request -> chat.sync(server.user(request), request));
		server.route("/message/noticelist", request -> {
			server.user(request);
			return chat.noticeList(request);
		});
		server.route("/message/getnotice", request -> {
			server.user(request);
			return chat.notice(request);
		});
		server.route("/message/orggroupmember", request -> {
			server.user(request);
			JSONObject g = chat.orgGroup(request.get("id"));
			if (g == null) {
				throw new BackendServer.ApiError(40401, "没有这个群");
			}
			JSONArray list = new JSONArray();
			JSONArray ids = g.getJSONArray("members");
			for (int i = 0; i < ids.length(); ++i) {
				list.put(new JSONObject().put("uid", ids.getString(i)).put("name", chat.userName(ids.getString(i))));
			}
			return new JSONObject().put("list", list).put("offset", String.valueOf(list.length())).put("hasmore", 0);
		});
	}

	/**
	 * Called from BackendServer's constructor after the modules whose requests it posts: a new
	 * leave, fees, reimbursement or travel request goes into the chat of its requester and its
	 * first approver as a work-item message (msgtype 20, 24, 26, 22; ext = the request).
	 */
	static void registerWorkItems(final BackendServer server) {
		final ChatServer chat = sServers.get(server);
		// a new request posts its work item (20, 24, 26, 22) to the approver; a changed one (the same
		// endpoints or /update with the request's id) posts a modify item (28, 30, 31, 29) naming it
		String[][] kinds = {{"/leave", "20", "28"}, {"/cost", "24", "30"}, {"/restitution", "26", "31"}, {"/travel", "22", "29"}};
		for (String[] kind : kinds) {
			final BackendServer.Handler add = server.routeOf(kind[0] + "/add");
			final int type = Integer.parseInt(kind[1]);
			final int modifyType = Integer.parseInt(kind[2]);
			if (add == null) {
				continue;
			}
			BackendServer.Handler post = request -> {
				boolean modify = request.get("id", "").length() > 0;
				JSONObject item = add.handle(request);
				String approver = item.optString("approval_id").split(",")[0];
				chat.postMessage(item.optString("uid"), approver, modify ? modifyType : type,
						item.optString("typename") + " " + item.optString("explain"), modify ? null : item, modify ? item.optString("id") : null);
				return item;
			};
			server.route(kind[0] + "/add", post);
			server.route(kind[0] + "/adds", post);
			server.route(kind[0] + "/update", post);
		}
		// a task added with send_im goes to each worker (those picked and those of the departments picked) as a work item (32); a changed one as a modify item (35)
		final BackendServer.Handler addTask = server.routeOf("/task/add");
		if (addTask != null) {
			server.route("/task/add", request -> {
				boolean modify = request.get("id", "").length() > 0;
				JSONObject item = addTask.handle(request);
				if ("1".equals(request.get("send_im", ""))) {
					String from = server.user(request).getString("uid");
					JSONArray uids = item.getJSONArray("uids");
					for (int i = 0; i < uids.length(); ++i) {
						chat.postMessage(from, uids.getString(i), modify ? 35 : 32, item.optString("content"), modify ? null : item,
								modify ? item.optString("id") : null);
					}
				}
				return item;
			});
		}
		// an approval (agree 1 / refuse 2) goes back to the requester: msgtype 21, 25, 27, 23
		String[][] approves = {{"/leave", "/detail", "21"}, {"/cost", "/detail", "25"}, {"/restitution", "/details", "27"}, {"/travel", "/detail", "23"}};
		for (String[] kind : approves) {
			final BackendServer.Handler approve = server.routeOf(kind[0] + "/approve");
			final BackendServer.Handler detail = server.routeOf(kind[0] + kind[1]);
			final int type = Integer.parseInt(kind[2]);
			if (approve == null || detail == null) {
				continue;
			}
			server.route(kind[0] + "/approve", request -> {
				JSONObject reply = approve.handle(request);
				String how = request.get("type", "");
				if ("1".equals(how) || "2".equals(how)) {
					JSONObject item = detail.handle(request);
					JSONObject ext = new JSONObject();
					ext.put("agree", "1".equals(how));
					ext.put("remark", request.get("approve_remark", ""));
					ext.put("typename", item.optString("typename"));
					ext.put("cost", item.optString("cost"));
					java.text.SimpleDateFormat md = new java.text.SimpleDateFormat("M月d日");
					if (item.optLong("start_time") != 0 && item.optLong("end_time") != 0) {
						ext.put("applyinfo", md.format(new java.util.Date(item.optLong("start_time") * 1000))
								+ "-" + md.format(new java.util.Date(item.optLong("end_time") * 1000)));
					}
					chat.postMessage(server.user(request).getString("uid"), item.optString("uid"), type,
							item.optString("typename") + " " + ("1".equals(how) ? "同意" : "不同意"), ext, null);
				}
				return reply;
			});
		}
	}

	/** A message of the system's making: a work item (ext = the item's json) or a modify item (url = the item's id). */
	private synchronized void postMessage(String from, String to, int type, String content, JSONObject ext, String url) throws Exception {
		JSONObject m = new JSONObject();
		m.put("type", "message");
		m.put("id", "w" + mHistory.size() + "_" + System.currentTimeMillis());
		m.put("msgtype", type);
		m.put("fromtype", 1);
		m.put("from", from);
		m.put("fromname", userName(from));
		m.put("to", to);
		m.put("toname", userName(to));
		m.put("content", content);
		m.put("time", System.currentTimeMillis());
		if (ext != null) {
			m.put("ext", ext.toString());
		}
		if (url != null) {
			m.put("url", url);
		}
		mHistory.add(m);
		deliver(to, m);
		deliver(from, m);
	}

	/**
	 * A notice to a signed-in user (a locate request "locate", its answers "locatestart", "locatefail"
	 * and the backend's "locatereply"); a user who is signed out does not get it.
	 */
	synchronized void notice(String from, String to, String type, String subType, String content) throws Exception {
		JSONObject n = new JSONObject().put("type", "notice").put("from", from).put("notice", type);
		n.putOpt("subtype", subType);
		n.putOpt("content", content);
		deliver(to, n);
	}

	/** The chat server of the backend. */
	public static ChatServer of(BackendServer backend) {
		return sServers.get(backend);
	}

	/** Starts taking connections on 127.0.0.1 (port 0 = a free one); returns the port. */
	public int listen(int port) throws IOException {
		mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("chat-accept") {
			@Override
			public void run() {
				while (!mServerSocket.isClosed()) {
					try {
						new Session(mServerSocket.accept()).start();
					} catch (IOException e) {
						break;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return mServerSocket.getLocalPort();
	}

	/** "host:port", the app's setting "im_server". */
	public String getAddress() {
		return "127.0.0.1:" + mServerSocket.getLocalPort();
	}

	public void stop() {
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
		} catch (IOException e) {
		}
		List<Session> all = new ArrayList<Session>();
		synchronized (this) {
			for (List<Session> l : mSessions.values()) {
				all.addAll(l);
			}
		}
		for (Session s : all) {
			s.close();
		}
	}

	// ---- users ----

	private JSONObject findUser(String uid) {
		JSONArray companies = mBackend.mData.optJSONArray("companies");
		for (int i = 0; companies != null && i < companies.length(); ++i) {
			JSONObject user = Accounts.findUser(companies.optJSONObject(i), "uid", uid);
			if (user != null) {
				return user;
			}
		}
		return null;
	}

	String userName(String uid) {
		JSONObject user = findPerson(uid);
		return user == null ? uid : user.optString("name", uid);
	}

	/**
	 * The organisation group chat of a company (id "org" + com_id, the company's home name): its
	 * users and the people of its organisation (addressbooks.json), kept by the organisation.
	 */
	JSONObject orgGroup(String id) throws Exception {
		JSONArray companies = mBackend.mData.optJSONArray("companies");
		for (int i = 0; companies != null && i < companies.length(); ++i) {
			JSONObject company = companies.getJSONObject(i);
			if (!("org" + company.optString("com_id")).equals(id)) {
				continue;
			}
			JSONArray members = new JSONArray();
			JSONArray users = company.optJSONArray("users");
			for (int j = 0; users != null && j < users.length(); ++j) {
				members.put(users.getJSONObject(j).getString("uid"));
			}
			JSONObject books = mBackend.moduleData("addressbooks").optJSONObject(company.optString("com_id"));
			JSONArray people = books == null ? null : books.optJSONArray("people");
			for (int j = 0; people != null && j < people.length(); ++j) {
				members.put(people.getJSONObject(j).getString("uid"));
			}
			return new JSONObject().put("id", id).put("name", company.optString("home_name", company.optString("com_name")))
					.put("members", members);
		}
		return null;
	}

	/** The organisation group chat of the user's company. */
	private JSONObject orgGroupOf(String uid) throws Exception {
		JSONArray companies = mBackend.mData.optJSONArray("companies");
		for (int i = 0; companies != null && i < companies.length(); ++i) {
			if (Accounts.findUser(companies.getJSONObject(i), "uid", uid) != null) {
				return orgGroup("org" + companies.getJSONObject(i).optString("com_id"));
			}
		}
		return null;
	}

	/** A user of data.json or a person of the organisation. */
	private JSONObject findPerson(String uid) {
		JSONObject user = findUser(uid);
		if (user == null) {
			// people of the organisation who have no sign-in (addressbooks.json)
			JSONObject books = mBackend.moduleData("addressbooks");
			for (String com : books.keySet()) {
				JSONArray people = books.optJSONObject(com).optJSONArray("people");
				for (int i = 0; people != null && i < people.length(); ++i) {
					if (uid.equals(people.optJSONObject(i).optString("uid"))) {
						user = people.optJSONObject(i);
					}
				}
			}
		}
		return user;
	}

	// ---- connections ----

	private class Session extends Thread {
		private final Socket mSocket;
		private BufferedWriter mWriter;
		private String mUid;

		Session(Socket socket) {
			super("chat-session");
			setDaemon(true);
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
				mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0) {
						continue;
					}
					JSONObject jo = new JSONObject(line);
					if (mUid == null) {
						if (!login(jo)) {
							break;
						}
					} else {
						JSONObject reply;
						try {
							reply = handle(mUid, jo);
							reply.put("ok", true);
						} catch (Exception e) {
							reply = new JSONObject();
							reply.put("ok", false);
							reply.put("error", String.valueOf(e.getMessage()));
						}
						reply.put("type", "reply");
						reply.put("seq", jo.optInt("seq"));
						send(reply);
					}
				}
			} catch (Exception e) {
				// connection gone
			} finally {
				close();
			}
		}

		private boolean login(JSONObject jo) throws Exception {
			String uid = jo.optString("uid");
			JSONObject user = findUser(uid);
			boolean ok = "login".equals(jo.optString("type")) && user != null
					&& user.optString("pwd").equals(jo.optString("pwd"));
			try {
				// a trial account past its end is refused, as the backend's login does
				if (ok) {
					Accounts.checkTrial(user);
				}
			} catch (BackendServer.ApiError e) {
				ok = false;
			}
			JSONObject reply = new JSONObject();
			reply.put("type", "login");
			reply.put("ok", ok);
			send(reply);
			if (!ok) {
				return false;
			}
			List<JSONObject> offline;
			synchronized (ChatServer.this) {
				mUid = uid;
				List<Session> l = mSessions.get(uid);
				if (l == null) {
					mSessions.put(uid, l = new ArrayList<Session>());
				}
				l.add(this);
				offline = mOffline.remove(uid);
				JSONObject groups = new JSONObject();
				groups.put("type", "groups");
				groups.put("list", groupsOf(uid));
				send(groups);
				// the organisation group chats the user is in
				JSONArray orgs = new JSONArray();
				JSONObject org = orgGroupOf(uid);
				if (org != null) {
					orgs.put(new JSONObject().put("id", org.getString("id")).put("name", org.getString("name")));
				}
				send(new JSONObject().put("type", "contacts").put("list", orgs));
			}
			if (offline != null) {
				for (JSONObject m : offline) {
					send(m);
				}
			}
			return true;
		}

		void send(JSONObject jo) throws IOException {
			BufferedWriter w = mWriter;
			synchronized (w) {
				w.write(jo.toString());
				w.write('\n');
				w.flush();
			}
		}

		void close() {
			synchronized (ChatServer.this) {
				List<Session> l = mUid == null ? null : mSessions.get(mUid);
				if (l != null) {
					l.remove(this);
				}
			}
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sends to each signed-in session of the user, or keeps it until the user signs in. */
	private synchronized void deliver(String uid, JSONObject jo) {
		List<Session> l = mSessions.get(uid);
		boolean sent = false;
		if (l != null) {
			for (Session s : new ArrayList<Session>(l)) {
				try {
					s.send(jo);
					sent = true;
				} catch (IOException e) {
				}
			}
		}
		if (!sent && "message".equals(jo.optString("type"))) {
			List<JSONObject> q = mOffline.get(uid);
			if (q == null) {
				mOffline.put(uid, q = new ArrayList<JSONObject>());
			}
			q.add(jo);
		}
	}

	// ---- requests ----

	private synchronized JSONObject handle(String uid, JSONObject jo) throws Exception {
		String type = jo.optString("type");
		JSONObject reply = new JSONObject();
		if ("message".equals(type)) {
			relay(uid, jo);
		} else if ("creategroup".equals(type)) {
			JSONObject g = new JSONObject();
			g.put("id", "g" + (++mGroupSeq));
			g.put("admin", uid);
			JSONArray members = new JSONArray();
			members.put(uid);
			addMembers(members, jo.optJSONArray("members"));
			if (members.length() < 2) {
				throw new Exception("a group needs another member");
			}
			g.put("members", members);
			// without a name the group is named after its members
			String name = jo.optString("name").trim();
			if (name.length() == 0) {
				for (int i = 0; i < members.length(); ++i) {
					name += (i == 0 ? "" : "、") + userName(members.getString(i));
				}
			}
			g.put("name", name);
			mGroups.put(g.getString("id"), g);
			reply.put("group", groupJson(g));
			pushGroup(g, uid);
		} else if ("addmember".equals(type)) {
			JSONObject g = memberGroup(uid, jo.optString("group"));
			addMembers(g.getJSONArray("members"), jo.optJSONArray("members"));
			reply.put("group", groupJson(g));
			pushGroup(g, uid);
		} else if ("renamegroup".equals(type)) {
			JSONObject g = memberGroup(uid, jo.optString("group"));
			g.put("name", jo.optString("name"));
			pushGroup(g, uid);
		} else if ("quitgroup".equals(type)) {
			JSONObject g = memberGroup(uid, jo.optString("group"));
			removeMember(g, uid);
			if (g.getJSONArray("members").length() == 0) {
				mGroups.remove(g.getString("id"));
			} else {
				if (uid.equals(g.optString("admin"))) {
					g.put("admin", g.getJSONArray("members").getString(0));
				}
				pushGroup(g, uid);
			}
		} else if ("deletegroup".equals(type)) {
			JSONObject g = memberGroup(uid, jo.optString("group"));
			if (!uid.equals(g.optString("admin"))) {
				throw new Exception("only the group's admin deletes it");
			}
			mGroups.remove(g.getString("id"));
			JSONArray members = g.getJSONArray("members");
			for (int i = 0; i < members.length(); ++i) {
				if (!uid.equals(members.getString(i))) {
					pushRemoved(members.getString(i), g.getString("id"));
				}
			}
		} else if ("notice".equals(type)) {
			notice(uid, jo.optString("to"), jo.optString("notice"), jo.optString("subtype", null), jo.optString("content", null));
		} else {
			throw new Exception("unknown request: " + type);
		}
		return reply;
	}

	private void relay(String uid, JSONObject jo) throws Exception {
		JSONObject m = new JSONObject(jo.toString());
		m.remove("seq");
		m.put("from", uid);
		m.put("fromname", userName(uid));
		String to = jo.optString("to");
		if (m.optInt("fromtype", 1) == 1) {
			if (findUser(to) == null) {
				throw new Exception("no such user: " + to);
			}
			m.put("toname", userName(to));
			mHistory.add(m);
			deliver(to, m);
		} else {
			JSONObject g = m.optInt("fromtype") == 3 ? orgGroup(to) : memberGroup(uid, to);
			if (g == null || !contains(g.getJSONArray("members"), uid)) {
				throw new Exception("no such group: " + to);
			}
			m.remove("to");
			m.put("group", to);
			m.put("groupname", g.optString("name"));
			mHistory.add(m);
			JSONArray members = g.getJSONArray("members");
			for (int i = 0; i < members.length(); ++i) {
				if (!uid.equals(members.getString(i))) {
					deliver(members.getString(i), m);
				}
			}
		}
	}

	private JSONObject memberGroup(String uid, String id) throws Exception {
		JSONObject g = mGroups.get(id);
		if (g == null || !contains(g.getJSONArray("members"), uid)) {
			throw new Exception("no such group: " + id);
		}
		return g;
	}

	private void addMembers(JSONArray members, JSONArray add) throws Exception {
		for (int i = 0; add != null && i < add.length(); ++i) {
			String id = add.getString(i);
			if (findPerson(id) != null && !contains(members, id)) {
				members.put(id);
			}
		}
	}

	private static boolean removeMember(JSONObject g, String id) throws Exception {
		JSONArray members = g.getJSONArray("members");
		for (int i = 0; i < members.length(); ++i) {
			if (id.equals(members.getString(i))) {
				members.remove(i);
				return true;
			}
		}
		return false;
	}

	private static boolean contains(JSONArray ja, String id) {
		for (int i = 0; i < ja.length(); ++i) {
			if (id.equals(ja.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/** The group as the app parses it: id, name, admin and members with their names. */
	private JSONObject groupJson(JSONObject g) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", g.getString("id"));
		jo.put("name", g.optString("name"));
		jo.put("admin", g.optString("admin"));
		JSONArray members = new JSONArray();
		JSONArray ids = g.getJSONArray("members");
		for (int i = 0; i < ids.length(); ++i) {
			JSONObject m = new JSONObject();
			m.put("id", ids.getString(i));
			m.put("name", userName(ids.getString(i)));
			members.put(m);
		}
		jo.put("members", members);
		return jo;
	}

	private JSONArray groupsOf(String uid) throws Exception {
		JSONArray ja = new JSONArray();
		for (JSONObject g : mGroups.values()) {
			if (contains(g.getJSONArray("members"), uid)) {
				ja.put(groupJson(g));
			}
		}
		return ja;
	}

	/** Tells the group's members but the one who changed it. */
	private void pushGroup(JSONObject g, String except) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("type", "group");
		jo.put("group", groupJson(g));
		JSONArray members = g.getJSONArray("members");
		for (int i = 0; i < members.length(); ++i) {
			if (!members.getString(i).equals(except)) {
				deliver(members.getString(i), jo);
			}
		}
	}

	private void pushRemoved(String uid, String groupId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("type", "groupremoved");
		jo.put("id", groupId);
		deliver(uid, jo);
	}

	/** The messages of the user's chat with a user (fromtype 1) or of a group the user is in. */
	private JSONArray historyOf(String uid, String chat, int fromType) throws Exception {
		JSONArray ja = new JSONArray();
		if (fromType != 1) {
			memberGroup(uid, chat);
		}
		for (JSONObject m : mHistory) {
			if (fromType == 1) {
				if (m.optInt("fromtype", 1) == 1
						&& ((uid.equals(m.optString("from")) && chat.equals(m.optString("to")))
						|| (chat.equals(m.optString("from")) && uid.equals(m.optString("to"))))) {
					ja.put(m);
				}
			} else if (chat.equals(m.optString("group"))) {
				ja.put(m);
			}
		}
		return ja;
	}

	// ---- backend routes ----

	private JSONObject history(JSONObject user, BackendServer.Request request) throws Exception {
		synchronized (this) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("list", historyOf(user.getString("uid"), request.get("chat", ""),
						Integer.parseInt(request.get("fromtype", "1"))));
			} catch (Exception e) {
				throw new BackendServer.ApiError(30001, "群聊不存在");
			}
			return jo;
		}
	}

	/**
	 * Takes the app's changes ("update" and "remove" of data) and answers the user's whole list of
	 * recent chats when something changed since chat_time other than this request; chat_time
	 * and the times of the list are in seconds.
	 */
	private JSONObject sync(JSONObject user, BackendServer.Request request) throws Exception {
		synchronized (this) {
			String uid = user.getString("uid");
			long chatTime = Long.parseLong(request.get("chat_time", "0"));
			long now = System.currentTimeMillis() / 1000;
			Map<String, JSONObject> chats = mRecentChats.get(uid);
			if (chats == null) {
				mRecentChats.put(uid, chats = new LinkedHashMap<String, JSONObject>());
			}
			boolean changed = false;
			for (JSONObject c : chats.values()) {
				if (c.optLong("mtime") > chatTime) {
					changed = true;
				}
			}
			JSONObject data = new JSONObject(request.get("data", "{}"));
			JSONArray update = data.optJSONArray("update");
			for (int i = 0; update != null && i < update.length(); ++i) {
				JSONObject c = new JSONObject(update.getJSONObject(i).toString());
				c.put("mtime", now);
				chats.put(c.getString("uid"), c);
			}
			JSONArray remove = data.optJSONArray("remove");
			for (int i = 0; remove != null && i < remove.length(); ++i) {
				chats.remove(remove.getJSONObject(i).getString("uid"));
			}
			JSONObject jo = new JSONObject();
			jo.put("chat_time", now);
			JSONArray list = new JSONArray();
			if (changed) {
				for (JSONObject c : chats.values()) {
					JSONObject out = new JSONObject(c.toString());
					out.remove("mtime");
					list.put(out);
				}
			}
			jo.put("list", list);
			return jo;
		}
	}

	/** The notices, newest first, a page of 20 from "offset". */
	private JSONObject noticeList(BackendServer.Request request) throws Exception {
		int offset = Integer.parseInt(request.get("offset", "0"));
		JSONArray list = new JSONArray();
		int i = offset;
		for (; i < mNotices.length() && list.length() < 20; ++i) {
			JSONObject n = mNotices.getJSONObject(i);
			JSONObject out = new JSONObject();
			out.put("id", n.getString("id"));
			out.put("title", n.optString("title"));
			out.put("abstract", n.optString("abstract"));
			out.put("pic", n.optString("pic"));
			out.put("time", n.optLong("time"));
			list.put(out);
		}
		JSONObject jo = new JSONObject();
		jo.put("list", list);
		jo.put("offset", i);
		jo.put("hasmore", i < mNotices.length() ? 1 : 0);
		return jo;
	}

	private JSONObject notice(BackendServer.Request request) throws Exception {
		for (int i = 0; i < mNotices.length(); ++i) {
			JSONObject n = mNotices.getJSONObject(i);
			if (n.getString("id").equals(request.get("id"))) {
				JSONObject jo = new JSONObject();
				jo.put("title", n.optString("title"));
				jo.put("content", n.optString("content"));
				jo.put("time", n.optLong("time"));
				return jo;
			}
		}
		throw new BackendServer.ApiError(30002, "公告不存在");
	}
}
