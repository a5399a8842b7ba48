/*
 * Part of the backend stand-in: orders (/reportlist/ordercfylist, /reportups/orderadd, ...), the goods'
 * client prices and the warehouses. Orders are kept per company, newest first, from order.json's seed.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class Orders {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_ORDER = 31001;
	static final Set<String> COMMON = new HashSet<String>(Arrays.asList("com_id", "user", "offset", "id", "data_type", "data"));

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("order");
		final JSONObject store = new JSONObject();

		server.route("/reportlist/ordercfylist", request -> {
			JSONObject user = server.user(request);
			JSONArray all = orders(server, store, seed, request);
			String uid = request.get("uid", "-1");
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				JSONObject o = all.getJSONObject(i);
				if ("-1".equals(uid) || uid.length() == 0 || Arrays.asList(uid.split(",")).contains(o.optString("uid"))) {
					hits.put(view(o, user));
				}
			}
			int offset = Integer.parseInt(request.get("offset", "0"));
			JSONArray page = new JSONArray();
			for (int i = offset; i < hits.length() && i < offset + PAGE_SIZE; ++i) {
				page.put(hits.get(i));
			}
			int next = offset + page.length();
			return new JSONObject().put("list", page).put("offset", String.valueOf(next))
					.put("hasmore", next < hits.length() ? 1 : 0).put("is_show_warehouse", true)
					.put("is_receive", true).put("is_approve", user.optBoolean("isleader"));
		});
		server.route("/reportups/orderadd", request -> {
			JSONObject user = server.user(request);
			JSONArray all = orders(server, store, seed, request);
			JSONObject o = new JSONObject();
			fill(o, request);
			int next = store.optInt("next_id", 1000) + 1;
			store.put("next_id", next);
			o.put("id", String.valueOf(next));
			o.put("uid", user.getString("uid"));
			o.put("uname", user.optString("name"));
			o.put("cli_name", clientName(server, o.optString("cli_id")));
			o.put("time", System.currentTimeMillis() / 1000);
			o.put("status", "2");
			JSONArray list = new JSONArray().put(o);
			for (int i = 0; i < all.length(); ++i) {
				list.put(all.get(i));
			}
			store.put(request.get("com_id"), list);
			return view(o, user);
		});
		server.route("/reportdetail/ordercfydet", request -> view(find(orders(server, store, seed, request), request.get("id")),
				server.user(request)));
		server.route("/reportdetail/orderdetail", request -> view(find(orders(server, store, seed, request), request.get("id")),
				server.user(request)));
		server.route("/reportedit/ordercfyedit", request -> {
			JSONObject o = find(orders(server, store, seed, request), request.get("id"));
			fill(o, request);
			return view(o, server.user(request));
		});
		server.route("/reportedit/orderedit", request -> {
			JSONObject o = find(orders(server, store, seed, request), request.get("id"));
			fill(o, request);
			return view(o, server.user(request));
		});
		server.route("/reportdel/orderdel", request -> {
			JSONArray all = orders(server, store, seed, request);
			find(all, request.get("id"));
			for (int i = 0; i < all.length(); ++i) {
				if (all.getJSONObject(i).optString("id").equals(request.get("id"))) {
					all.remove(i);
					break;
				}
			}
			return new JSONObject();
		});
		server.route("/report/approveorder", request -> {
			JSONObject o = find(orders(server, store, seed, request), request.get("id"));
			o.put("status", request.get("status", "1"));
			return view(o, server.user(request));
		});
		server.route("/report/goodscliprice", request -> {
			server.user(request);
			JSONObject prices = seed.optJSONObject("prices");
			JSONArray list = prices == null ? null : prices.optJSONArray(request.get("goods_id", ""));
			return new JSONObject().put("list", list == null ? new JSONArray() : list).put("is_edit", true);
		});
		server.route("/report/warehouse", request -> {
			server.user(request);
			return new JSONObject().put("list", seed.optJSONArray("warehouses"));
		});
		reports(server, seed, "compete", "competes");
		reports(server, seed, "exhibit", "exhibits");
	}

	/** Competitor (compete) and display (exhibit) reports: list, add, detail, edit, delete. */
	static void reports(final BackendServer server, final JSONObject seed, final String name, final String seedKey) {
		final JSONObject store = new JSONObject();
		server.route("/reportlist/" + name + "list", request -> {
			JSONObject user = server.user(request);
			JSONArray all = stored(server, store, seed, seedKey, request);
			String uid = request.get("uid", "");
			String cliId = request.get("cli_id", "");
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				JSONObject r = all.getJSONObject(i);
				if (cliId.length() > 0 && !cliId.equals(r.optString("cli_id"))) {
					continue;
				}
				if (uid.length() == 0 || "-1".equals(uid) || Arrays.asList(uid.split(",")).contains(r.optString("uid"))) {
					hits.put(view(r, user));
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
		server.route("/reportups/" + name + "add", request -> {
			JSONObject user = server.user(request);
			JSONArray all = stored(server, store, seed, seedKey, request);
			JSONObject r = new JSONObject();
			fill(r, request);
			int next = store.optInt("next_id", 2000) + 1;
			store.put("next_id", next);
			r.put("id", String.valueOf(next)).put("uid", user.getString("uid")).put("uname", user.optString("name"))
					.put("time", System.currentTimeMillis() / 1000);
			JSONArray list = new JSONArray().put(r);
			for (int i = 0; i < all.length(); ++i) {
				list.put(all.get(i));
			}
			store.put(request.get("com_id"), list);
			return view(r, user);
		});
		server.route("/reportdetail/" + name + "detail", request -> view(find(stored(server, store, seed, seedKey, request),
				request.get("id")), server.user(request)));
		server.route("/reportedit/" + name + "edit", request -> {
			JSONObject r = find(stored(server, store, seed, seedKey, request), request.get("id"));
			fill(r, request);
			return view(r, server.user(request));
		});
		server.route("/reportdel/" + name + "del", request -> {
			JSONArray all = stored(server, store, seed, seedKey, request);
			find(all, request.get("id"));
			for (int i = 0; i < all.length(); ++i) {
				if (all.getJSONObject(i).optString("id").equals(request.get("id"))) {
					all.remove(i);
					break;
				}
			}
			return new JSONObject();
		});
	}

	static JSONArray stored(BackendServer server, JSONObject store, JSONObject seed, String key, BackendServer.Request request) throws Exception {
		server.user(request);
		String comId = request.get("com_id");
		if (!store.has(comId)) {
			store.put(comId, new JSONArray(seed.optJSONArray(key) == null ? "[]" : seed.getJSONArray(key).toString()));
		}
		return store.getJSONArray(comId);
	}

	static JSONArray orders(BackendServer server, JSONObject store, JSONObject seed, BackendServer.Request request) throws Exception {
		server.user(request);
		String comId = request.get("com_id");
		if (!store.has(comId)) {
			// the seed orders of the company
			JSONArray seeds = BackendServer.array(seed, "orders");
			JSONArray list = new JSONArray();
			for (int i = 0; i < seeds.length(); ++i) {
				if (seeds.getJSONObject(i).optString("com_id").equals(comId)) {
					list.put(new JSONObject(seeds.getJSONObject(i).toString()));
				}
			}
			store.put(comId, list);
		}
		return store.getJSONArray(comId);
	}

	/** The client's name from the client module's seed. */
	static String clientName(BackendServer server, String cliId) throws Exception {
		JSONArray clients = server.moduleData("clientele").optJSONArray("clients");
		for (int i = 0; clients != null && i < clients.length(); ++i) {
			if (clients.getJSONObject(i).optString("id").equals(cliId)) {
				return clients.getJSONObject(i).optString("company");
			}
		}
		return "";
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_ORDER, "该记录已被删除");
	}

	static JSONObject view(JSONObject o, JSONObject user) throws Exception {
		JSONObject jo = new JSONObject(o.toString());
		boolean mine = o.optString("uid").equals(user.optString("uid"));
		jo.put("editmode", mine ? 1 : 0);
		jo.put("is_del", mine);
		// the fill screen reads the client's name as "name"
		jo.put("name", o.optString("name", o.optString("cli_name")));
		return jo;
	}

	/** The order's fields from what the app posts; "data" (the goods lines) gives the totals. */
	static void fill(JSONObject o, BackendServer.Request request) throws Exception {
		for (String key : request.mParams.keySet()) {
			if ("pics".equals(key) && request.get(key).startsWith("[")) {
				// the photo reports send a JSON array of the uploaded urls
				o.put(key, new JSONArray(request.get(key)));
			} else if (!COMMON.contains(key)) {
				o.put(key, request.get(key));
			}
		}
		String data = request.get("data", "");
		if (data.length() > 0) {
			JSONArray lines = new JSONArray(data);
			double num = 0;
			double total = 0;
			for (int i = 0; i < lines.length(); ++i) {
				JSONObject line = lines.getJSONObject(i);
				line.put("mer_id", line.optString("id"));
				num += line.optDouble("amount", 0);
				total += line.optDouble("price", 0);
			}
			o.put("data", lines);
			o.put("total_num", String.valueOf((int) num));
			o.put("total_price", String.format("%.2f", total));
		}
	}
}
