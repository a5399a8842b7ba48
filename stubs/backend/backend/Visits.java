/*
 * Part of the backend stand-in: client visits (/visit/*). Visits and their comments are kept per
 * company, newest first, starting from the seed of visit.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class Visits {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_VISIT = 31001;
	static final int ERROR_NOT_OWN = 31002;
	static final int ERROR_NO_CLIENT = 31003;
	/** Params that the app adds to every request and are not part of a visit. */
	static final Set<String> COMMON = new HashSet<String>(Arrays.asList("com_id", "user", "offset", "id", "data_type", "draft"));

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("visit");
		final JSONObject store = new JSONObject();

		server.route("/visit/list", request -> {
			JSONObject user = server.user(request);
			JSONArray all = list(server, store, seed, request, "visits");
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				JSONObject v = all.getJSONObject(i);
				if (matches(v, request, user)) {
					hits.put(view(v, user, store, request));
				}
			}
			int offset = Integer.parseInt(request.get("offset", "0"));
			JSONArray page = new JSONArray();
			for (int i = offset; i < hits.length() && i < offset + PAGE_SIZE; ++i) {
				page.put(hits.get(i));
			}
			int next = offset + page.length();
			return new JSONObject().put("list", page).put("offset", String.valueOf(next)).put("hasmore", next < hits.length() ? 1 : 0);
		});
		server.route("/visit/add", request -> {
			JSONObject user = server.user(request);
			if (request.get("cli_id", "").length() == 0) {
				throw new BackendServer.ApiError(ERROR_NO_CLIENT, "请选择客户");
			}
			JSONArray all = list(server, store, seed, request, "visits");
			JSONObject visit = new JSONObject();
			fill(visit, request);
			int next = store.optInt("next_id", 1000) + 1;
			store.put("next_id", next);
			visit.put("id", String.valueOf(next));
			visit.put("uid", user.getString("uid"));
			visit.put("uname", user.optString("name"));
			visit.put("time", Long.parseLong(request.get("time", String.valueOf(System.currentTimeMillis() / 1000))));
			// where the visit was made: the device's place when it was sent
			visit.put("visit_location", request.get("location", ""));
			visit.put("visit_lat", Double.parseDouble(request.get("lat", "0")));
			visit.put("visit_lng", Double.parseDouble(request.get("lng", "0")));
			// newest first
			JSONArray updated = new JSONArray().put(visit);
			for (int i = 0; i < all.length(); ++i) {
				updated.put(all.get(i));
			}
			store.getJSONObject(request.get("com_id")).put("visits", updated);
			return view(visit, user, store, request);
		});
		server.route("/visit/detail", request -> view(find(list(server, store, seed, request, "visits"), request.get("id")),
				server.user(request), store, request));
		server.route("/visit/edit", request -> {
			JSONObject user = server.user(request);
			JSONObject visit = own(find(list(server, store, seed, request, "visits"), request.get("id")), user);
			fill(visit, request);
			return view(visit, user, store, request);
		});
		server.route("/visit/del", request -> {
			JSONArray all = list(server, store, seed, request, "visits");
			own(find(all, request.get("id")), server.user(request));
			remove(all, request.get("id"));
			return new JSONObject();
		});
		server.route("/visit/newadd", request -> {
			server.user(request);
			return new JSONObject().put("new_num", "0");
		});
		server.route("/visit/branch", request -> {
			JSONObject user = server.user(request);
			JSONArray visits = list(server, store, seed, request, "visits");
			// the leader's staff: himself and his subordinates, each with his visit count
			JSONArray staff = new JSONArray();
			JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
			JSONArray users = company.getJSONArray("users");
			for (int i = 0; i < users.length(); ++i) {
				JSONObject u = users.getJSONObject(i);
				if (u.optString("uid").equals(user.optString("uid")) || user.optString("uid").equals(u.optString("leader"))) {
					int n = 0;
					for (int j = 0; j < visits.length(); ++j) {
						if (visits.getJSONObject(j).optString("uid").equals(u.optString("uid"))) {
							++n;
						}
					}
					staff.put(new JSONObject().put("uid", u.getString("uid")).put("name", u.optString("name"))
							.put("isdept", "0").put("visit_num", n));
				}
			}
			// whose visits he follows (/visit/setuser); the setup screen (is_set=1) gets all his staff
			String set = store.optJSONObject("set_user") == null ? "" : store.getJSONObject("set_user").optString(user.getString("uid"));
			JSONArray followed = new JSONArray();
			for (int i = 0; i < staff.length(); ++i) {
				if (("," + set + ",").contains("," + staff.getJSONObject(i).getString("uid") + ",")) {
					followed.put(staff.get(i));
				}
			}
			boolean setup = "1".equals(request.get("is_set", ""));
			return new JSONObject().put("list", setup || followed.length() == 0 ? staff : followed).put("hasmore", 0)
					.put("set_user", followed);
		});
		server.route("/visit/setuser", request -> {
			JSONObject user = server.user(request);
			if (store.optJSONObject("set_user") == null) {
				store.put("set_user", new JSONObject());
			}
			store.getJSONObject("set_user").put(user.getString("uid"), request.get("uid", ""));
			return new JSONObject();
		});
		server.route("/visit/commlist", request -> {
			JSONObject user = server.user(request);
			JSONArray all = list(server, store, seed, request, "comments");
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				if (all.getJSONObject(i).optString("visit_id").equals(request.get("id"))) {
					hits.put(new JSONObject(all.get(i).toString()).put("reports_id", request.get("id")));
				}
			}
			return new JSONObject().put("list", hits).put("offset", String.valueOf(hits.length())).put("hasmore", 0);
		});
		server.route("/visit/comm", request -> {
			JSONObject user = server.user(request);
			JSONObject visit = find(list(server, store, seed, request, "visits"), request.get("id"));
			JSONArray all = list(server, store, seed, request, "comments");
			int next = store.optInt("next_id", 1000) + 1;
			store.put("next_id", next);
			JSONObject comm = new JSONObject().put("id", String.valueOf(next)).put("visit_id", visit.getString("id"))
					.put("reports_id", visit.getString("id"))
					.put("uid", user.getString("uid")).put("uname", user.optString("name"))
					.put("content", request.get("content", "")).put("time", System.currentTimeMillis() / 1000);
			all.put(comm);
			return comm;
		});
		server.route("/visit/delcomm", request -> {
			JSONObject user = server.user(request);
			JSONArray all = list(server, store, seed, request, "comments");
			JSONObject comm = find(all, request.get("comm_id", request.get("id")));
			own(comm, user);
			remove(all, comm.getString("id"));
			return new JSONObject();
		});
		server.route("/visit/msgcomm", request -> {
			JSONObject user = server.user(request);
			// comments by others on the user's visits, newest first
			JSONArray visits = list(server, store, seed, request, "visits");
			JSONArray all = list(server, store, seed, request, "comments");
			JSONArray hits = new JSONArray();
			for (int i = all.length() - 1; i >= 0; --i) {
				JSONObject c = all.getJSONObject(i);
				if (c.optString("uid").equals(user.optString("uid"))) {
					continue;
				}
				for (int j = 0; j < visits.length(); ++j) {
					JSONObject v = visits.getJSONObject(j);
					if (v.optString("id").equals(c.optString("visit_id")) && v.optString("uid").equals(user.optString("uid"))) {
						JSONObject m = new JSONObject(c.toString());
						m.put("visit_id", v.getString("id")).put("summary", v.optString("summary")).put("name", v.optString("name"))
								.put("cli_id", v.optString("cli_id")).put("cli_name", v.optString("name")).put("visit_uname", v.optString("uname"));
						hits.put(m);
					}
				}
			}
			return new JSONObject().put("list", hits).put("offset", String.valueOf(hits.length())).put("hasmore", 0);
		});
		// Visit counts per person and per client, computed from the visits held; a count links to its clients.
		server.page("/analyzee/visit", request -> {
			JSONArray all = list(server, store, seed, request, "visits");
			java.util.TreeMap<String, Integer> byUser = new java.util.TreeMap<String, Integer>();
			java.util.TreeMap<String, Integer> byClient = new java.util.TreeMap<String, Integer>();
			for (int i = 0; i < all.length(); ++i) {
				JSONObject v = all.getJSONObject(i);
				byUser.merge(v.optString("uname"), 1, Integer::sum);
				byClient.merge(v.optString("name"), 1, Integer::sum);
			}
			StringBuilder body = new StringBuilder("<h3>拜访分析</h3><table><tr><th>人员</th><th>次数</th></tr>");
			for (java.util.Map.Entry<String, Integer> e : byUser.entrySet()) {
				body.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()).append("</td></tr>");
			}
			body.append("</table><table><tr><th>客户</th><th>次数</th></tr>");
			for (java.util.Map.Entry<String, Integer> e : byClient.entrySet()) {
				String params = java.net.URLEncoder.encode(new JSONObject().put("times", String.valueOf(e.getValue())).toString(), "UTF-8");
				body.append("<tr><td>").append(e.getKey()).append("</td><td><a href=\"xbwq://navigate.native.visit_time_list?params=")
						.append(params).append("\">").append(e.getValue()).append("</a></td></tr>");
			}
			return Settings.html(body.append("</table>").toString());
		});
		// The clients visited exactly "times" times (visits by "uid" only, when given).
		server.route("/visit/timecli", request -> {
			JSONArray all = list(server, store, seed, request, "visits");
			java.util.LinkedHashMap<String, JSONObject> clients = new java.util.LinkedHashMap<String, JSONObject>();
			java.util.HashMap<String, Integer> counts = new java.util.HashMap<String, Integer>();
			String uid = request.get("uid", "");
			for (int i = 0; i < all.length(); ++i) {
				JSONObject v = all.getJSONObject(i);
				if (uid.length() > 0 && !"-1".equals(uid) && !uid.equals(v.optString("uid"))) {
					continue;
				}
				clients.putIfAbsent(v.optString("cli_id"), new JSONObject().put("id", v.optString("cli_id")).put("name", v.optString("name")));
				counts.merge(v.optString("cli_id"), 1, Integer::sum);
			}
			int times = Integer.parseInt(request.get("times", "0"));
			JSONArray hits = new JSONArray();
			for (String id : clients.keySet()) {
				if (counts.get(id) == times) {
					hits.put(clients.get(id));
				}
			}
			return new JSONObject().put("list", hits).put("offset", String.valueOf(hits.length())).put("hasmore", 0);
		});
	}

	/** The company's visits or comments: the seed's on first use, then what was sent. */
	static JSONArray list(BackendServer server, JSONObject store, JSONObject seed, BackendServer.Request request, String key) throws Exception {
		server.user(request);
		String comId = request.get("com_id");
		if (!store.has(comId)) {
			JSONObject company = new JSONObject();
			company.put("visits", copyOf(seed, "visits", comId));
			company.put("comments", copyOf(seed, "comments", null));
			store.put(comId, company);
		}
		return store.getJSONObject(comId).getJSONArray(key);
	}

	static JSONArray copyOf(JSONObject seed, String key, String comId) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray in = seed.optJSONArray(key) == null ? new JSONArray() : seed.getJSONArray(key);
		for (int i = 0; i < in.length(); ++i) {
			JSONObject jo = in.getJSONObject(i);
			if (comId == null || comId.equals(jo.optString("com_id"))) {
				out.put(new JSONObject(jo.toString()));
			}
		}
		return out;
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_VISIT, "该记录已被删除");
	}

	static void remove(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				all.remove(i);
				return;
			}
		}
	}

	static JSONObject own(JSONObject item, JSONObject user) throws Exception {
		if (!item.optString("uid").equals(user.optString("uid"))) {
			throw new BackendServer.ApiError(ERROR_NOT_OWN, "只能修改自己的记录");
		}
		return item;
	}

	/** A copy for the user, with its comment count; only the sender may edit and delete it. */
	static JSONObject view(JSONObject visit, JSONObject user, JSONObject store, BackendServer.Request request) throws Exception {
		JSONObject jo = new JSONObject(visit.toString());
		boolean mine = visit.optString("uid").equals(user.optString("uid"));
		jo.put("editmode", mine ? 1 : 0);
		jo.put("is_del", mine);
		JSONArray comments = store.getJSONObject(request.get("com_id")).getJSONArray("comments");
		int n = 0;
		for (int i = 0; i < comments.length(); ++i) {
			if (comments.getJSONObject(i).optString("visit_id").equals(visit.optString("id"))) {
				++n;
			}
		}
		jo.put("comm_num", n);
		// how often the client has been visited
		JSONArray visits = store.getJSONObject(request.get("com_id")).getJSONArray("visits");
		int times = 0;
		for (int i = 0; i < visits.length(); ++i) {
			if (visits.getJSONObject(i).optString("cli_id").equals(visit.optString("cli_id"))) {
				++times;
			}
		}
		jo.put("visit_num", String.valueOf(times));
		// a client's visit records show how many it has
		jo.put("time_num", String.valueOf(times));
		return jo;
	}

	/** The visit's fields from what the app posts; "photo" is a JSON array of urls. */
	static void fill(JSONObject visit, BackendServer.Request request) throws Exception {
		for (String key : request.mParams.keySet()) {
			if (COMMON.contains(key)) {
				continue;
			}
			String value = request.get(key);
			if ("photo".equals(key)) {
				visit.put(key, new JSONArray(value.length() == 0 ? "[]" : value));
			} else {
				visit.put(key, value);
			}
		}
	}

	/** The list's filters: visitor (uid; -1 for all, ignored for a client's records), client (cli_id), starred (is_star). */
	static boolean matches(JSONObject visit, BackendServer.Request request, JSONObject user) {
		String uid = request.get("uid", "");
		// a client's visit records (cli_num 1) are all its visits, whoever made them
		boolean clientRecords = "1".equals(request.get("cli_num", ""));
		if (uid.length() > 0 && !"-1".equals(uid) && !clientRecords && !Arrays.asList(uid.split(",")).contains(visit.optString("uid"))) {
			return false;
		}
		String cliId = request.get("cli_id", "");
		if (cliId.length() > 0 && !cliId.equals(visit.optString("cli_id"))) {
			return false;
		}
		if ("1".equals(request.get("is_star", "")) && !"1".equals(visit.optString("is_star"))) {
			return false;
		}
		return true;
	}
}
