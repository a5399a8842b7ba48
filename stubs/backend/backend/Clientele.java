/*
 * Part of the backend stand-in: client management (/clientele/*). Clients, their remarks and the
 * choice lists (area, type, route, level, client type, source, progress) come from clientele.json
 * beside data.json; what the app sends is stored and answered from. A client's contacts, its main
 * contact among them, are kept by AddressBooks (/clientele/contactlist, /clientele/majorcontact).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Clientele {

	static final int PAGE_SIZE = 20;
	// 11002: the app shows the message in a dialog that keeps the form open.
	static final int ERROR_DUPLICATE = 11002;
	static final int ERROR_NO_CLIENT = 11004;
	static final int ERROR_NO_NAME = 11005;
	/** A client added within this many seconds counts as new. */
	static final long NEW_PERIOD = 7 * 24 * 3600;

	/** Request keys of the chosen fields, with the list url that names their entries. */
	static final String[][] FIELDS = {
			{"cli_area_id", "cli_area_list", "/clientele/getarea"},
			{"cli_type_id", "cli_type_list", "/clientele/gettype"},
			{"cli_passage_id", "cli_passage_list", "/clientele/passage"},
			{"cli_level_id", null, "/clientele/level"},
			{"cli_classify_id", null, "/clientele/classify"},
			{"cli_source_id", null, "/clientele/source"},
			{"cli_progress_id", "cli_progress_list", "/clientele/progress"}};

	private final BackendServer mServer;
	private final JSONObject mData;
	private long mNextId = 10000;

	Clientele(BackendServer server) {
		mServer = server;
		mData = server.moduleData("clientele");
	}

	static void register(final BackendServer server) {
		new Clientele(server).routes();
	}

	private void routes() {
		mServer.route("/clientele/list", r -> page(r, listClients(r), true));
		mServer.route("/clientele/newadd", r -> {
			long since = now() - NEW_PERIOD;
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : byType(r, r.get("type", "1"))) {
				if (c.optLong("create_time") >= since) {
					out.add(c);
				}
			}
			return page(r, out, true);
		});
		mServer.route("/clientele/detail", r -> item(r, find(r, r.get("id"))));
		mServer.route("/clientele/add", r -> save(r, null));
		mServer.route("/clientele/edit", r -> save(r, find(r, r.get("id"))));
		mServer.route("/clientele/del", r -> {
			JSONObject c = find(r, r.get("id"));
			remove(BackendServer.array(mData, "clients"), c);
			return new JSONObject();
		});
		mServer.route("/clientele/remark", r -> {
			find(r, r.get("id"));
			List<JSONObject> out = remarks(r.get("id"));
			return page(r, out, false);
		});
		mServer.route("/clientele/upsertremark", r -> {
			JSONObject user = mServer.user(r);
			JSONObject c = find(r, r.get("id"));
			String text = r.get("remark", "");
			if (text.trim().length() == 0) {
				throw new BackendServer.ApiError(11006, "备注不能为空");
			}
			JSONObject remark = r.get("rid") == null ? null : findIn(BackendServer.array(mData, "remarks"), r.get("rid"));
			if (remark == null) {
				remark = new JSONObject().put("id", newId()).put("cli_id", c.getString("id")).put("uid", user.getString("uid"));
				BackendServer.array(mData, "remarks").put(remark);
			}
			remark.put("remark", text).put("time", now());
			return remarkJson(remark);
		});
		mServer.route("/clientele/delremark", r -> {
			mServer.user(r);
			JSONObject remark = findIn(BackendServer.array(mData, "remarks"), r.get("rid"));
			if (remark == null) {
				throw new BackendServer.ApiError(11007, "备注不存在");
			}
			remove(BackendServer.array(mData, "remarks"), remark);
			return new JSONObject();
		});
		mServer.route("/clientele/nearby", this::nearby);
		mServer.route("/clientele/search", r -> {
			String key = r.get("search", "");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : byType(r, "1")) {
				if (c.optString("company").contains(key) || c.optString("simple").contains(key)) {
					out.add(company(r, c));
				}
			}
			return page(r, out, false);
		});
		mServer.route("/clientele/clilist", r -> {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : byType(r, "1")) {
				out.add(company(r, c));
			}
			return page(r, out, false);
		});
		// the chooser's nearby tab: the clients that /clientele/clilist gives, located ones nearest to lat/lng first
		mServer.route("/clientele/selectnear", r -> {
			double lat = Double.parseDouble(r.get("lat", "0")), lng = Double.parseDouble(r.get("lng", "0"));
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : byType(r, "1")) {
				if (c.optDouble("lat") != 0 || c.optDouble("lng") != 0) {
					out.add(company(r, c).put("distance", Math.round(distance(lat, lng, c))));
				}
			}
			Collections.sort(out, (a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
			return page(r, out, false);
		});
		mServer.route("/clientele/getlistcontact", r -> {
			JSONObject major = major(r, find(r, r.get("id")));
			JSONObject jo = new JSONObject();
			jo.put("name", major == null ? "" : major.optString("name"));
			jo.put("position", major == null ? "" : major.optString("position"));
			jo.put("cellphone", major == null ? "" : major.optString("cellphone"));
			return jo;
		});
		for (String[] field : FIELDS) {
			final String url = field[2];
			final String key = field[0];
			mServer.route(url, r -> {
				mServer.user(r);
				String parent = url.equals("/clientele/gettype") ? r.get("type_id", "") : r.get(key, "");
				JSONArray entries = fieldEntries(url);
				if (!hasEntry(entries, parent)) {
					parent = "";
				}
				JSONArray list = new JSONArray();
				for (int i = 0; i < entries.length(); ++i) {
					JSONObject e = entries.getJSONObject(i);
					if (e.optString("parent").equals(parent)) {
						list.put(new JSONObject().put("id", e.getString("id")).put("name", e.getString("name"))
								.put("istype", hasChild(entries, e.getString("id"))));
					}
				}
				return new JSONObject().put("list", list);
			});
		}
	}

	// ---- clients ----

	/** The company's clients that a look type lets the user see: 2 own, 3 subordinates', else all. */
	private List<JSONObject> byType(BackendServer.Request r, String type) throws Exception {
		JSONObject user = mServer.user(r);
		String uid = user.getString("uid");
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray clients = BackendServer.array(mData, "clients");
		for (int i = 0; i < clients.length(); ++i) {
			JSONObject c = clients.getJSONObject(i);
			if (!c.optString("com_id").equals(r.get("com_id"))) {
				continue;
			}
			boolean mine = uid.equals(c.optString("uid"));
			boolean sub = uid.equals(leaderOf(r, c.optString("uid")));
			if ("2".equals(type) ? mine : "3".equals(type) ? sub : true) {
				out.add(c);
			}
		}
		Collections.sort(out, (a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
		return out;
	}

	/** The list with the filters of the find screen: chosen fields, add time and follow-up people. */
	private List<JSONObject> listClients(BackendServer.Request r) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject people = r.get("uid", "").startsWith("{") ? new JSONObject(r.get("uid")) : null;
		for (JSONObject c : byType(r, r.get("type", "1"))) {
			boolean ok = true;
			for (String[] field : FIELDS) {
				String want = r.get(field[0], "");
				if (want.length() > 0 && !matchField(field[2], c.optString(field[0]), want)) {
					ok = false;
				}
			}
			long time = c.optLong("create_time");
			if (r.get("start_time", "").length() > 0 && time < Long.parseLong(r.get("start_time"))) {
				ok = false;
			}
			if (r.get("end_time", "").length() > 0 && time > Long.parseLong(r.get("end_time"))) {
				ok = false;
			}
			if (people != null) {
				String follower = c.optString("uid");
				boolean byUser = (",".concat(people.optString("user")).concat(",")).contains("," + follower + ",");
				JSONObject u = userOf(r, follower);
				boolean byDept = u != null && (",".concat(people.optString("dept")).concat(","))
						.contains("," + u.optString("dept_id") + ",");
				ok &= byUser || byDept;
			}
			if (ok) {
				out.add(c);
			}
		}
		return out;
	}

	/** A client's field ids (comma list) hold the chosen id, or an entry below it. */
	private boolean matchField(String url, String ids, String want) throws Exception {
		JSONArray entries = fieldEntries(url);
		for (String id : ids.split(",")) {
			for (String w : want.split(",")) {
				String cur = id;
				while (cur.length() > 0) {
					if (cur.equals(w)) {
						return true;
					}
					JSONObject e = findIn(entries, cur);
					cur = e == null ? "" : e.optString("parent");
				}
			}
		}
		return false;
	}

	private JSONObject save(BackendServer.Request r, JSONObject old) throws Exception {
		JSONObject user = mServer.user(r);
		String name = r.get("name", "").trim();
		if (name.length() == 0) {
			throw new BackendServer.ApiError(ERROR_NO_NAME, "客户名称不能为空");
		}
		for (JSONObject c : byType(r, "1")) {
			if (c != old && name.equals(c.optString("company"))) {
				throw new BackendServer.ApiError(ERROR_DUPLICATE, "客户“" + name + "”已存在");
			}
		}
		JSONObject c = old;
		if (c == null) {
			c = new JSONObject().put("id", newId()).put("com_id", r.get("com_id")).put("create_time", now())
					.put("view_range", "1").put("visit_num", "0");
		}
		JSONObject contact = r.get("contact_json", "").startsWith("{") ? new JSONObject(r.get("contact_json")) : null;
		if (contact != null && contact.optString("name").length() > 0) {
			// the main contact, added (and made main) or edited where the client's contacts are kept
			JSONObject major = old == null ? null : major(r, old);
			String path = major == null ? "/message/contactadd" : "/message/contactedit";
			BackendServer.Request q = AddressBooks.request(r, path, "id", major == null ? "" : major.getString("id"));
			for (String key : AddressBooks.CONTACT_KEYS) {
				if (contact.has(key)) {
					q.mParams.put(key, contact.optString(key));
				}
			}
			q.mParams.put("cli_id", c.getString("id"));
			q.mParams.put("company", name);
			JSONObject saved = mServer.routeOf(path).handle(q);
			if (major == null) {
				mServer.routeOf("/clientele/setmajor").handle(AddressBooks.request(r, "/clientele/setmajor", "id", saved.getString("id")));
			}
		}
		if (old == null) {
			BackendServer.array(mData, "clients").put(c);
		}
		c.put("company", name);
		c.put("uid", r.get("uid", c.optString("uid", user.getString("uid"))));
		for (String key : new String[] {"simple", "contact", "location", "telephone", "fax", "web", "display_area",
				"cli_area_id", "cli_level_id", "cli_classify_id", "cli_source_id"}) {
			c.put(key, r.get(key, ""));
		}
		c.put("cli_type_id", r.get("type", ""));
		c.put("cli_passage_id", r.get("cli_passage_ids", ""));
		c.put("cli_progress_id", r.get("cli_progress_ids", ""));
		c.put("lat", Double.parseDouble(r.get("lat", "0")));
		c.put("lng", Double.parseDouble(r.get("lng", "0")));
		return item(r, c).put("status", 1);
	}

	/** A client as the list and the detail parse it (ClientManage). */
	private JSONObject item(BackendServer.Request r, JSONObject c) throws Exception {
		JSONObject user = mServer.user(r);
		String uid = user.getString("uid");
		JSONObject jo = new JSONObject(c.toString());
		String follower = c.optString("uid");
		boolean own = uid.equals(follower) || uid.equals(leaderOf(r, follower));
		jo.put("is_enter", own || !"0".equals(c.optString("view_range")) ? "1" : "0");
		JSONObject followUser = userOf(r, follower);
		String followName = followUser == null ? "" : followUser.optString("name");
		jo.put("follow_name", followName);
		JSONArray follow = new JSONArray();
		if (followUser != null) {
			follow.put(new JSONObject().put("id", follower).put("name", followName));
		}
		jo.put("cli_follow_list", follow);
		for (String[] field : FIELDS) {
			JSONArray list = new JSONArray();
			String names = "";
			for (String id : c.optString(field[0]).split(",")) {
				JSONObject e = id.length() == 0 ? null : findIn(fieldEntries(field[2]), id);
				if (e != null) {
					list.put(new JSONObject().put("id", id).put("name", e.getString("name")));
					names += (names.length() > 0 ? "," : "") + e.getString("name");
				}
			}
			if (field[1] != null) {
				jo.put(field[1], list);
			} else {
				jo.put(field[0].replace("_id", "_name"), names);
			}
		}
		JSONObject major = major(r, c);
		if (major != null) {
			major.put("company", c.optString("company"));
			jo.put("contact_json", major);
			jo.put("name", major.optString("name"));
			jo.put("position", major.optString("position"));
			jo.put("cellphone", major.optString("cellphone"));
		}
		List<JSONObject> remarks = remarks(c.getString("id"));
		if (!remarks.isEmpty()) {
			JSONObject last = remarks.get(0);
			jo.put("remark", last.optString("remark")).put("remark_time", last.optLong("time")).put("uname", last.optString("name"));
		}
		boolean leader = user.optBoolean("isleader");
		jo.put("auth", new JSONObject().put("add", true).put("edit", own).put("delete", own).put("move_client", leader));
		return jo;
	}

	/** A client as the choosers parse it (Company). */
	private JSONObject company(BackendServer.Request r, JSONObject c) throws Exception {
		JSONObject jo = new JSONObject();
		for (String key : new String[] {"id", "company", "view_range", "location", "lat", "lng", "cli_level_id"}) {
			jo.put(key, c.opt(key));
		}
		JSONObject major = major(r, c);
		if (major != null) {
			jo.put("contact_name", major.optString("name")).put("contact_position", major.optString("position"))
					.put("contact_phone", major.optString("cellphone"));
		}
		return jo;
	}

	/**
	 * Clients inside the map's visible region ("leftdown" and "righttop", "lat,lng"), nearest to
	 * its centre first.
	 */
	private JSONObject nearby(BackendServer.Request r) throws Exception {
		String[] sw = r.get("leftdown", "0,0").split(",");
		String[] ne = r.get("righttop", "0,0").split(",");
		final double south = Double.parseDouble(sw[0]), west = Double.parseDouble(sw[1]);
		final double north = Double.parseDouble(ne[0]), east = Double.parseDouble(ne[1]);
		final double lat = (south + north) / 2, lng = (west + east) / 2;
		List<JSONObject> found = new ArrayList<JSONObject>();
		// The list's find values, or (from the locus map) one follower's clients.
		List<JSONObject> all = r.get("type") != null ? listClients(r) : byType(r, "1");
		String follower = r.get("type") == null ? r.get("uid", "") : "";
		for (JSONObject c : all) {
			if (follower.length() > 0 && !follower.equals(c.optString("uid"))) {
				continue;
			}
			double cLat = c.optDouble("lat"), cLng = c.optDouble("lng");
			if (cLat >= south && cLat <= north && cLng >= west && cLng <= east && (cLat != 0 || cLng != 0)) {
				found.add(c);
			}
		}
		Collections.sort(found, (a, b) -> Double.compare(distance(lat, lng, a), distance(lat, lng, b)));
		JSONArray list = new JSONArray();
		for (JSONObject c : found) {
			list.put(item(r, c));
		}
		return new JSONObject().put("list", list).put("count_num", found.size()).put("is_all", true);
	}

	static double distance(double lat, double lng, JSONObject c) {
		double dLat = Math.toRadians(c.optDouble("lat") - lat);
		double dLng = Math.toRadians(c.optDouble("lng") - lng);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(c.optDouble("lat"))) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** The client's main contact, which AddressBooks keeps with its other contacts, or null. */
	private JSONObject major(BackendServer.Request r, JSONObject c) throws Exception {
		JSONObject major = mServer.routeOf("/clientele/majorcontact")
				.handle(AddressBooks.request(r, "/clientele/majorcontact", "id", c.getString("id")));
		return major.optString("id").length() == 0 ? null : major;
	}

	// ---- remarks ----

	/** A client's remarks, newest first, with their authors' names. */
	private List<JSONObject> remarks(String cliId) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray remarks = BackendServer.array(mData, "remarks");
		for (int i = 0; i < remarks.length(); ++i) {
			JSONObject remark = remarks.getJSONObject(i);
			if (remark.optString("cli_id").equals(cliId)) {
				out.add(remarkJson(remark));
			}
		}
		Collections.sort(out, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		return out;
	}

	private JSONObject remarkJson(JSONObject remark) throws Exception {
		JSONObject jo = new JSONObject(remark.toString());
		JSONObject user = null;
		JSONArray companies = BackendServer.array(mServer.mData, "companies");
		for (int i = 0; i < companies.length() && user == null; ++i) {
			user = Accounts.findUser(companies.getJSONObject(i), "uid", remark.optString("uid"));
		}
		jo.put("name", user == null ? "" : user.optString("name"));
		jo.put("avatar", user == null ? "" : user.optString("avatar"));
		return jo;
	}

	// ---- helpers ----

	/** One page of items from "offset", with the next offset and whether there are more. */
	private JSONObject page(BackendServer.Request r, List<JSONObject> items, boolean asItems) throws Exception {
		int offset = Integer.parseInt(r.get("offset", "0"));
		JSONArray list = new JSONArray();
		int end = Math.min(items.size(), offset + PAGE_SIZE);
		for (int i = offset; i < end; ++i) {
			list.put(asItems ? item(r, items.get(i)) : items.get(i));
		}
		JSONObject jo = new JSONObject().put("list", list).put("offset", String.valueOf(end)).put("hasmore", end < items.size());
		if (asItems) {
			int fresh = 0;
			for (JSONObject c : byType(r, newAddType(r))) {
				fresh += c.optLong("create_time") >= now() - NEW_PERIOD ? 1 : 0;
			}
			jo.put("new_num", String.valueOf(fresh));
			jo.put("auth", new JSONObject().put("add", true).put("delete", true).put("edit", true)
					.put("move_client", mServer.user(r).optBoolean("isleader")));
		}
		return jo;
	}

	private JSONObject find(BackendServer.Request r, String id) throws Exception {
		mServer.user(r);
		JSONObject c = findIn(BackendServer.array(mData, "clients"), id);
		if (c == null || !c.optString("com_id").equals(r.get("com_id"))) {
			throw new BackendServer.ApiError(ERROR_NO_CLIENT, "客户不存在或已删除");
		}
		return c;
	}

	private JSONArray fieldEntries(String url) {
		JSONObject fields = mData.optJSONObject("choices");
		return fields == null ? new JSONArray() : BackendServer.array(fields, url);
	}

	/**
	 * The type that the list's new-client banner opens (/clientele/newadd), so that new_num counts
	 * the same clients: view type 1 or 4 of function 9 (as /index/auth answers) all, else subordinates'.
	 */
	private String newAddType(BackendServer.Request r) throws Exception {
		JSONObject user = mServer.user(r);
		JSONObject types = user.optJSONObject("view_types");
		int type = user.optInt("view_type", user.optBoolean("isleader") ? 2 : 3);
		type = types == null ? type : types.optInt("9", type);
		return type == 1 || type == 4 ? "1" : "3";
	}

	private String leaderOf(BackendServer.Request r, String uid) {
		JSONObject u = userOf(r, uid);
		return u == null ? null : u.optString("leader");
	}

	private JSONObject userOf(BackendServer.Request r, String uid) {
		JSONObject company = Accounts.findCompany(mServer, "com_id", r.get("com_id"));
		return company == null ? null : Accounts.findUser(company, "uid", uid);
	}

	private static JSONObject findIn(JSONArray items, String id) {
		for (int i = 0; id != null && i < items.length(); ++i) {
			JSONObject jo = items.optJSONObject(i);
			if (jo != null && id.equals(jo.optString("id"))) {
				return jo;
			}
		}
		return null;
	}

	private static boolean hasEntry(JSONArray entries, String id) {
		return findIn(entries, id) != null;
	}

	private static boolean hasChild(JSONArray entries, String id) {
		for (int i = 0; i < entries.length(); ++i) {
			if (id.equals(entries.optJSONObject(i).optString("parent"))) {
				return true;
			}
		}
		return false;
	}

	private static void remove(JSONArray items, JSONObject item) {
		for (int i = 0; i < items.length(); ++i) {
			if (items.opt(i) == item) {
				items.remove(i);
				return;
			}
		}
	}

	private String newId() {
		return String.valueOf(++mNextId);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
