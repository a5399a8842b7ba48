/*
 * Part of the backend stand-in: promotions (/sales/promotion*, /sales/inspection*). Promotions and
 * their inspection records are kept per company, newest first, starting from promotion.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class Promotions {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_PROMOTION = 31001;
	static final int ERROR_NOT_ENDED = 31002;
	static final int ERROR_NOT_CHARGE = 31003;
	/** Params that the app adds to every request and are not part of a record. */
	static final Set<String> COMMON = new HashSet<String>(Arrays.asList("com_id", "user", "offset", "id", "data_type", "is_inspection"));
	static final Set<String> SUMMARY = new HashSet<String>(Arrays.asList("summary", "summary_pics", "sale_info", "sale_price",
			"promotion_price", "largess_info"));

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("promotion");
		final JSONObject store = new JSONObject();

		server.route("/sales/promotion", request -> {
			JSONObject user = server.user(request);
			JSONArray all = list(server, store, seed, request, "promotions");
			JSONArray views = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				views.put(view(all.getJSONObject(i), user));
			}
			return page(views, request);
		});
		server.route("/sales/promotionadd", request -> {
			JSONObject user = server.user(request);
			JSONArray all = list(server, store, seed, request, "promotions");
			JSONObject p;
			if (request.get("id", "").length() > 0) {
				p = find(all, request.get("id"));
				if (!p.optString("uid").equals(user.optString("uid"))) {
					throw new BackendServer.ApiError(ERROR_NOT_CHARGE, "只能修改自己创建的促销");
				}
			} else {
				p = new JSONObject();
				p.put("id", nextId(store));
				p.put("uid", user.getString("uid"));
				p.put("uname", user.optString("name"));
				prepend(store, request, "promotions", all, p);
			}
			fill(p, request, null);
			p.put("charge_uname", chargeName(server, request, p.optString("charge_uid")));
			return view(p, user);
		});
		server.route("/sales/promotionsumma", request -> {
			JSONObject user = server.user(request);
			JSONObject p = find(list(server, store, seed, request, "promotions"), request.get("id"));
			if (!p.optString("charge_uid").equals(user.optString("uid"))) {
				throw new BackendServer.ApiError(ERROR_NOT_CHARGE, "只有负责人可以填写总结");
			}
			if (status(p) != 3) {
				throw new BackendServer.ApiError(ERROR_NOT_ENDED, "促销还未结束");
			}
			fill(p, request, SUMMARY);
			p.put("has_fill", true);
			JSONObject out = new JSONObject();
			for (String key : SUMMARY) {
				out.put(key, p.opt(key));
			}
			out.put("has_fill", true);
			out.put("summary_edit", true);
			return out;
		});
		server.route("/sales/inspection", request -> {
			JSONObject user = server.user(request);
			JSONArray all = list(server, store, seed, request, "inspections");
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				JSONObject r = all.getJSONObject(i);
				if (r.optString("promotion_id").equals(request.get("promotion_id", ""))) {
					JSONObject v = new JSONObject(r.toString());
					v.put("is_edit", r.optString("uid").equals(user.optString("uid")));
					hits.put(v);
				}
			}
			return page(hits, request);
		});
		server.route("/sales/inspectionadd", request -> {
			JSONObject user = server.user(request);
			JSONObject p = find(list(server, store, seed, request, "promotions"), request.get("promotion_id", ""));
			JSONArray all = list(server, store, seed, request, "inspections");
			JSONObject r;
			if (request.get("id", "").length() > 0) {
				r = find(all, request.get("id"));
			} else {
				r = new JSONObject();
				r.put("id", nextId(store));
				prepend(store, request, "inspections", all, r);
				p.put("check_num", p.optInt("check_num") + 1);
				p.put("max_id", Long.parseLong(r.getString("id")));
			}
			fill(r, request, null);
			r.put("uid", user.getString("uid"));
			r.put("uname", user.optString("name"));
			r.put("time", Long.parseLong(request.get("time", String.valueOf(System.currentTimeMillis() / 1000))));
			r.put("is_edit", true);
			return r;
		});
	}

	/** The company's records of a kind: the seed's on first use, then what was sent. */
	static JSONArray list(BackendServer server, JSONObject store, JSONObject seed, BackendServer.Request request, String kind)
			throws Exception {
		server.user(request);
		String key = request.get("com_id") + "/" + kind;
		if (!store.has(key)) {
			JSONArray copy = new JSONArray(seed.optJSONArray(kind) == null ? "[]" : seed.getJSONArray(kind).toString());
			if ("promotions".equals(kind)) {
				// the seed's inspections count for their promotions
				JSONArray ins = seed.optJSONArray("inspections") == null ? new JSONArray() : seed.getJSONArray("inspections");
				for (int i = 0; i < copy.length(); ++i) {
					JSONObject p = copy.getJSONObject(i);
					for (int j = 0; j < ins.length(); ++j) {
						if (ins.getJSONObject(j).optString("promotion_id").equals(p.optString("id"))) {
							p.put("check_num", p.optInt("check_num") + 1);
							p.put("max_id", Math.max(p.optLong("max_id"), Long.parseLong(ins.getJSONObject(j).getString("id"))));
						}
					}
				}
			}
			store.put(key, copy);
		}
		return store.getJSONArray(key);
	}

	static String nextId(JSONObject store) throws Exception {
		int next = store.optInt("next_id", 1000) + 1;
		store.put("next_id", next);
		return String.valueOf(next);
	}

	/** Puts the record first (newest first). */
	static void prepend(JSONObject store, BackendServer.Request request, String kind, JSONArray all, JSONObject r) throws Exception {
		JSONArray list = new JSONArray().put(r);
		for (int i = 0; i < all.length(); ++i) {
			list.put(all.get(i));
		}
		store.put(request.get("com_id") + "/" + kind, list);
	}

	static JSONObject page(JSONArray hits, BackendServer.Request request) throws Exception {
		int offset = Integer.parseInt(request.get("offset", "0"));
		JSONArray page = new JSONArray();
		for (int i = offset; i < hits.length() && i < offset + PAGE_SIZE; ++i) {
			page.put(hits.get(i));
		}
		int next = offset + page.length();
		return new JSONObject().put("list", page).put("offset", String.valueOf(next)).put("hasmore", next < hits.length() ? 1 : 0);
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_PROMOTION, "该记录已被删除");
	}

	/** 1 not started, 2 running, 3 ended, from the times (seconds). */
	static int status(JSONObject p) {
		long now = System.currentTimeMillis() / 1000;
		return now < p.optLong("start_time") ? 1 : now <= p.optLong("end_time") ? 2 : 3;
	}

	/** A copy for the user, with its status and what the user may edit. */
	static JSONObject view(JSONObject p, JSONObject user) throws Exception {
		JSONObject jo = new JSONObject(p.toString());
		jo.put("status", status(p));
		jo.put("promotion_edit", !p.optBoolean("has_fill"));
		jo.put("summary_edit", p.optBoolean("has_fill") && p.optString("charge_uid").equals(user.optString("uid")));
		return jo;
	}

	static String chargeName(BackendServer server, BackendServer.Request request, String uid) throws Exception {
		JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
		JSONObject u = company == null ? null : Accounts.findUser(company, "uid", uid);
		return u == null ? "" : u.optString("name");
	}

	/** The record's fields from what the app posts (only the named ones if given); photo lists are JSON arrays. */
	static void fill(JSONObject r, BackendServer.Request request, Set<String> only) throws Exception {
		for (String key : request.mParams.keySet()) {
			if (COMMON.contains(key) || (only != null && !only.contains(key))) {
				continue;
			}
			String value = request.get(key);
			if (key.endsWith("pics") || key.endsWith("_pic")) {
				r.put(key, new JSONArray(value.length() == 0 ? "[]" : value));
			} else if (key.endsWith("_time")) {
				r.put(key, Long.parseLong(value));
			} else {
				r.put(key, value);
			}
		}
	}
}
