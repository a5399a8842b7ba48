/*
 * Part of the backend stand-in: store patrol (/patrol/*). Each user's stores come from store.json;
 * a visit of a store on a day starts with a sign-in (/patrol/signin) and is kept by its id.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

class Stores {

	static final int PAGE_SIZE = 20;
	static final int ERROR_NO_STORE = 24001;
	static final int ERROR_NO_LOCATION = 24002;
	static final double EARTH_RADIUS = 6378137.0;

	private final BackendServer mServer;
	private final JSONObject mData;
	/** Visits by id (the pat_cli_id). */
	private final JSONObject mVisits = new JSONObject();
	private long mNextId = 24000;

	Stores(BackendServer server) {
		mServer = server;
		mData = server.moduleData("store");
	}

	static void register(BackendServer server) {
		new Stores(server).routes();
	}

	private void routes() {
		mServer.route("/patrol/normaluser", r -> {
			JSONObject user = mServer.user(r);
			String uid = r.get("uid", "");
			if (uid.isEmpty()) {
				uid = user.getString("uid");
			}
			return page(r, rows(uid, day(r)));
		});
		mServer.route("/patrol/normallist", r -> {
			mServer.user(r);
			long day = day(r);
			String only = r.get("uid", "");
			JSONArray people = new JSONArray();
			JSONArray users = BackendServer.array(Accounts.findCompany(mServer, "com_id", r.get("com_id")), "users");
			for (int k = 0; k < users.length(); ++k) {
				JSONObject u = users.getJSONObject(k);
				String uid = u.getString("uid");
				if (!only.isEmpty() && !only.equals(uid)) {
					continue;
				}
				JSONArray rows = rows(uid, day);
				int visited = 0;
				int lost = 0;
				for (int i = 0; i < rows.length(); ++i) {
					String status = rows.getJSONObject(i).getString("status");
					visited += "2".equals(status) ? 1 : 0;
					lost += "3".equals(status) ? 1 : 0;
				}
				if (rows.length() > 0) {
					people.put(new JSONObject().put("id", uid).put("uid", uid).put("uname", u.optString("name"))
							.put("cli_num", visited).put("cli_num_lost", lost).put("order_num", 0).put("order_price", 0));
				}
			}
			return page(r, people);
		});
		mServer.route("/patrol/det", r -> {
			mServer.user(r);
			String id = r.get("pat_cli_id", "");
			if (!id.isEmpty() && mVisits.has(id)) {
				return new JSONObject(mVisits.getJSONObject(id).toString());
			}
			JSONObject store = store(r.get("cli_id", ""));
			JSONObject jo = new JSONObject(store.toString());
			jo.put("status", "1");
			jo.put("plan_type", r.get("plan_type", "0"));
			return jo;
		});
		mServer.route("/patrol/modules", r -> {
			mServer.user(r);
			return new JSONObject().put("modules", mData.optJSONArray("modules"));
		});
		// a report filed from a visit counts for it: the reply names the visit and its new report info
		String[][] links = {{"daysale", "daysale_product_price"}, {"storage", "storage_num"}, {"return", "return_num"},
				{"arrival", "arrival_num"}, {"date", "date_num"}};
		for (final String[] link : links) {
			final BackendServer.Handler add = mServer.routeOf("/reportups/" + link[0] + "add");
			if (add != null) {
				mServer.route("/reportups/" + link[0] + "add", r -> linkReport(r, add.handle(r), link[1]));
			}
		}
		final BackendServer.Handler summa = mServer.routeOf("/reportups/summaadd");
		if (summa != null) {
			mServer.route("/reportups/summaadd", r -> linkSumma(r, summa.handle(r)));
		}
		mServer.route("/patrol/signin", r -> signin(r));
		mServer.route("/patrol/addlost", r -> addLost(r));
		// a user's stores are his plan for every day: not done (1), visited (2), lost (3)
		mServer.route("/patrol/planuser", r -> {
			JSONObject user = mServer.user(r);
			String uid = r.get("uid", user.getString("uid"));
			JSONArray rows = rows(uid, day(r));
			JSONObject jo = new JSONObject().put("remark", "");
			String[] keys = {"no_finish", "finish", "lost"};
			for (String k : keys) {
				jo.put(k, new JSONArray());
			}
			for (int i = 0; i < rows.length(); ++i) {
				JSONObject row = rows.getJSONObject(i);
				row.put("plan_type", "1");
				jo.getJSONArray(keys[Math.max(0, Math.min(2, row.optInt("status", 1) - 1))]).put(row);
			}
			return jo;
		});
		mServer.route("/patrol/plan", r -> {
			mServer.user(r);
			long day = day(r);
			String only = r.get("uid", "");
			JSONArray staff = new JSONArray();
			JSONArray users = BackendServer.array(Accounts.findCompany(mServer, "com_id", r.get("com_id")), "users");
			for (int k = 0; k < users.length(); ++k) {
				JSONObject u = users.getJSONObject(k);
				String uid = u.getString("uid");
				JSONArray rows = rows(uid, day);
				if ((!only.isEmpty() && !only.equals(uid)) || rows.length() == 0) {
					continue;
				}
				int[] count = new int[4];
				for (int i = 0; i < rows.length(); ++i) {
					++count[Math.max(1, Math.min(3, rows.getJSONObject(i).optInt("status", 1)))];
				}
				staff.put(new JSONObject().put("uid", uid).put("uname", u.optString("name"))
						.put("cli_num", count[2]).put("cli_num_paln", rows.length()).put("cli_num_no", count[1])
						.put("cli_num_lost", count[3]).put("cli_num_no_plan", 0).put("order_num", 0).put("order_price", 0));
			}
			return page(r, staff);
		});
	}

	/** Adds the sent goods rows to the visit's total (a sale's amount, else the row count). */
	private JSONObject linkReport(BackendServer.Request r, JSONObject reply, String key) throws Exception {
		String id = r.get("pat_cli_id", "");
		if (id.isEmpty() || !mVisits.has(id)) {
			return reply;
		}
		JSONObject visit = mVisits.getJSONObject(id);
		JSONArray rows = new JSONArray(r.get("data", "[]"));
		if ("daysale_product_price".equals(key)) {
			double sum = Double.parseDouble(visit.optString(key, "0").isEmpty() ? "0" : visit.optString(key, "0"));
			for (int i = 0; i < rows.length(); ++i) {
				JSONObject row = rows.getJSONObject(i);
				String price = row.optString("product_price", "");
				sum += row.optDouble("product_sale", 0) * Double.parseDouble(price.isEmpty() ? row.optString("mer_price", "0") : price);
			}
			visit.put(key, String.format(java.util.Locale.US, "%.2f", sum));
		} else {
			visit.put(key, visit.optInt(key, 0) + rows.length());
		}
		return reply.put("pat_cli_id", id).put(key, visit.get(key));
	}

	/** A summary filed from a visit is the visit's summary (its id and text). */
	private JSONObject linkSumma(BackendServer.Request r, JSONObject reply) throws Exception {
		String id = r.get("pat_cli_id", "");
		if (id.isEmpty() || !mVisits.has(id)) {
			return reply;
		}
		JSONObject visit = mVisits.getJSONObject(id);
		visit.put("summa_id", reply.optString("id")).put("summa_text", r.get("summa", ""));
		return reply.put("pat_cli_id", id).put("summa_text", visit.get("summa_text"));
	}

	/** A planned store not visited: the visit turns lost (status 3) with the reason, place and photos. */
	private JSONObject addLost(BackendServer.Request r) throws Exception {
		JSONObject user = mServer.user(r);
		JSONObject store = store(r.get("cli_id", ""));
		String id = r.get("pat_cli_id", "");
		JSONObject visit;
		if (!id.isEmpty() && mVisits.has(id)) {
			visit = mVisits.getJSONObject(id);
		} else {
			id = String.valueOf(++mNextId);
			visit = new JSONObject(store.toString());
			visit.put("id", id);
			visit.put("uid", user.getString("uid"));
			visit.put("day_time", day(r));
			visit.put("plan_type", r.get("plan_type", "0"));
			mVisits.put(id, visit);
		}
		String lat = first(r, "lat");
		String lng = first(r, "lng");
		visit.put("status", "3");
		visit.put("uname", user.optString("name"));
		if ("1".equals(r.get("is_add", "1"))) {
			visit.put("lost_time", System.currentTimeMillis() / 1000);
		}
		visit.put("lost_remark", r.get("lost_remark", ""));
		visit.put("lost_loc", r.get("location", ""));
		visit.put("lost_lat", lat == null ? 0 : Double.parseDouble(lat));
		visit.put("lost_lng", lng == null ? 0 : Double.parseDouble(lng));
		visit.put("lost_offset", lat == null || lng == null ? "-1" : offset(store, Double.parseDouble(lat), Double.parseDouble(lng)));
		String pics = r.get("lost_pics", "");
		visit.put("lost_pics", pics.isEmpty() ? new JSONArray() : new JSONArray(pics));
		// the app adds what it sent to the reply itself
		return new JSONObject().put("pat_cli_id", id).put("status", "3").put("lost_time", visit.optLong("lost_time"))
				.put("lost_offset", visit.getString("lost_offset"));
	}

	/** Arrival (type 1) opens a visit; leave (type 2) closes it. The distance is from the store's place. */
	private JSONObject signin(BackendServer.Request r) throws Exception {
		JSONObject user = mServer.user(r);
		JSONObject store = store(r.get("cli_id", ""));
		String lat = first(r, "lat", "latitude");
		String lng = first(r, "lng", "lon", "longitude");
		String loc = first(r, "location", "loc", "address");
		if (lat == null || lng == null) {
			throw new BackendServer.ApiError(ERROR_NO_LOCATION, "定位失败，请重新定位");
		}
		String id = r.get("pat_cli_id", "");
		JSONObject visit;
		if (!id.isEmpty() && mVisits.has(id)) {
			visit = mVisits.getJSONObject(id);
		} else {
			id = String.valueOf(++mNextId);
			visit = new JSONObject(store.toString());
			visit.put("id", id);
			visit.put("uid", user.getString("uid"));
			visit.put("day_time", Long.parseLong(r.get("day_time", "0")));
			visit.put("plan_type", r.get("plan_type", "0"));
			mVisits.put(id, visit);
		}
		visit.put("status", "2");
		String offset = offset(store, Double.parseDouble(lat), Double.parseDouble(lng));
		long now = System.currentTimeMillis() / 1000;
		String prefix = "2".equals(r.get("type", "1")) ? "leave_shop_" : "arrive_shop_";
		JSONObject jo = new JSONObject();
		jo.put("pat_cli_id", id);
		jo.put(prefix + "time", now);
		jo.put(prefix + "loc", loc == null ? "" : loc);
		jo.put(prefix + "offset", offset);
		for (Iterator<String> it = jo.keys(); it.hasNext();) {
			String k = it.next();
			visit.put(k, jo.get(k));
		}
		return jo;
	}

	/** The stores of a user on a day, each with its visit if there is one. */
	private JSONArray rows(String uid, long day) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray stores = mData.getJSONArray("stores");
		for (int i = 0; i < stores.length(); ++i) {
			JSONObject s = stores.getJSONObject(i);
			if (!uid.equals(s.optString("uid"))) {
				continue;
			}
			JSONObject visit = visit(uid, s.getString("cli_id"), day);
			if (visit == null) {
				// each store of the day gets its visit id, not visited yet
				visit = new JSONObject(s.toString());
				visit.put("id", String.valueOf(++mNextId));
				visit.put("day_time", day);
				visit.put("status", "1");
				visit.put("plan_type", "0");
				mVisits.put(visit.getString("id"), visit);
			}
			JSONObject row = new JSONObject(visit.toString());
			out.put(row);
		}
		return out;
	}

	private JSONObject visit(String uid, String cliId, long day) throws Exception {
		for (Iterator<String> it = mVisits.keys(); it.hasNext();) {
			JSONObject v = mVisits.getJSONObject(it.next());
			if (uid.equals(v.optString("uid")) && cliId.equals(v.optString("cli_id")) && v.optLong("day_time") == day) {
				return v;
			}
		}
		return null;
	}

	private JSONObject store(String cliId) throws Exception {
		JSONArray stores = mData.getJSONArray("stores");
		for (int i = 0; i < stores.length(); ++i) {
			if (stores.getJSONObject(i).optString("cli_id").equals(cliId)) {
				return stores.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_STORE, "门店不存在");
	}

	/** Meters from the store to the place, rounded; "-1" when one of them is unknown. */
	static String offset(JSONObject store, double lat, double lng) {
		double lat1 = store.optDouble("cli_lat", 0);
		double lng1 = store.optDouble("cli_lng", 0);
		if ((lat1 == 0 && lng1 == 0) || (lat == 0 && lng == 0)) {
			return "-1";
		}
		double r1 = Math.toRadians(lat1);
		double r2 = Math.toRadians(lat);
		double dLat = r2 - r1;
		double dLng = Math.toRadians(lng) - Math.toRadians(lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(r1) * Math.cos(r2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return String.valueOf(Math.round((float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))))));
	}

	private static String first(BackendServer.Request r, String... keys) {
		for (String k : keys) {
			String v = r.get(k, "");
			if (!v.isEmpty()) {
				return v;
			}
		}
		return null;
	}

	private static long day(BackendServer.Request r) {
		return Long.parseLong(r.get("day_time", "0"));
	}

	private static JSONObject page(BackendServer.Request r, JSONArray all) throws Exception {
		int offset = Integer.parseInt(r.get("offset", "0"));
		JSONArray page = new JSONArray();
		for (int i = offset; i < all.length() && i < offset + PAGE_SIZE; ++i) {
			page.put(all.get(i));
		}
		int next = offset + page.length();
		return new JSONObject().put("list", page).put("offset", String.valueOf(next)).put("hasmore", next < all.length() ? 1 : 0);
	}
}
