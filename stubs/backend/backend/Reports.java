/*
 * Part of the backend stand-in: store reports (sale, storage, returns, arrival, production date,
 * summary) and the goods they name. Each report is one goods row at a client's store; an add
 * posts "data", a JSON array of rows, and makes one report a row. Seed goods and reports come
 * from report.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class Reports {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_REPORT = 31001;
	static final int ERROR_NOT_OWN = 31002;
	static final int ERROR_NO_DATA = 31003;
	/** The kinds as the urls name them. */
	static final String[] KINDS = {"daysale", "storage", "return", "arrival", "date", "summa"};
	/** Params that the app adds to requests and are not part of a report. */
	static final Set<String> COMMON = new HashSet<String>(Arrays.asList("com_id", "user", "offset", "data_type", "data", "uid"));

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("report");
		final JSONObject store = new JSONObject();

		server.route("/report/goods", r -> {
			server.user(r);
			String parent = r.get("id", "");
			JSONArray out = new JSONArray();
			JSONArray all = seed.getJSONArray("goods");
			for (int i = 0; i < all.length(); ++i) {
				if (all.getJSONObject(i).optString("parent").equals(parent)) {
					out.put(all.getJSONObject(i));
				}
			}
			return new JSONObject().put("list", out).put("hasmore", 0);
		});
		server.route("/report/searchgoods", r -> {
			server.user(r);
			String name = r.get("name", "");
			JSONArray out = new JSONArray();
			JSONArray all = seed.getJSONArray("goods");
			for (int i = 0; i < all.length(); ++i) {
				JSONObject g = all.getJSONObject(i);
				if (!"1".equals(g.optString("isType")) && g.optString("name").contains(name)) {
					out.put(g);
				}
			}
			return new JSONObject().put("list", out).put("hasmore", 0);
		});

		// a scanned barcode: the goods that carry it, as a list (one, or several sharing the code)
		server.route("/report/scan", r -> {
			server.user(r);
			String code = r.get("barcode", "");
			JSONArray out = new JSONArray();
			JSONArray all = seed.getJSONArray("goods");
			for (int i = 0; i < all.length(); ++i) {
				if (code.length() > 0 && code.equals(all.getJSONObject(i).optString("barcode"))) {
					out.put(all.getJSONObject(i));
				}
			}
			return new JSONObject().put("list", out);
		});

		// the goods' detail screen: its facts and its price, as titled blocks of name/value lines
		server.route("/report/goodsinfo", r -> {
			server.user(r);
			JSONObject g = find(seed.getJSONArray("goods"), r.get("id", ""));
			JSONArray out = new JSONArray();
			out.put(new JSONObject().put("id", "base").put("title", "基本信息").put("items", new JSONArray()
					.put(new JSONObject().put("name", "名称").put("val", g.optString("name")))
					.put(new JSONObject().put("name", "规格").put("val", g.optString("standard")))
					.put(new JSONObject().put("name", "条码").put("val", g.optString("barcode")))));
			out.put(new JSONObject().put("id", "price").put("title", "价格").put("items", new JSONArray()
					.put(new JSONObject().put("name", "零售价").put("val", g.optString("price")).put("flag", 1))));
			return new JSONObject().put("list", out).put("hasmore", 0);
		});

		for (final String kind : KINDS) {
			server.route("/reportlist/" + kind + "list", r -> {
				JSONObject user = server.user(r);
				JSONArray all = reports(server, store, seed, r, kind);
				JSONArray hits = new JSONArray();
				for (int i = 0; i < all.length(); ++i) {
					if (matches(all.getJSONObject(i), r)) {
						hits.put(view(all.getJSONObject(i), user));
					}
				}
				int offset = Integer.parseInt(r.get("offset", "0"));
				JSONArray page = new JSONArray();
				for (int i = offset; i < hits.length() && i < offset + PAGE_SIZE; ++i) {
					page.put(hits.get(i));
				}
				int next = offset + page.length();
				return new JSONObject().put("list", page).put("offset", String.valueOf(next))
						.put("hasmore", next < hits.length() ? 1 : 0);
			});
			server.route("/reportups/" + kind + "add", r -> {
				JSONObject user = server.user(r);
				JSONArray rows = new JSONArray(r.get("data", "[]"));
				if ("summa".equals(kind) && rows.length() == 0) {
					// a summary is its text and photos: one report without goods rows
					rows.put(new JSONObject());
				}
				if (rows.length() == 0) {
					throw new BackendServer.ApiError(ERROR_NO_DATA, "没有上报的商品");
				}
				JSONArray all = reports(server, store, seed, r, kind);
				JSONArray added = new JSONArray();
				for (int i = 0; i < rows.length(); ++i) {
					JSONObject report = new JSONObject();
					fill(report, r);
					JSONObject row = rows.getJSONObject(i);
					copy(row, report);
					int next = store.optInt("next_id", 2000) + 1;
					store.put("next_id", next);
					report.put("id", String.valueOf(next));
					report.put("uid", user.getString("uid"));
					report.put("uname", user.optString("name"));
					report.put("name", clientName(server, report.optString("cli_id")));
					report.put("time", System.currentTimeMillis() / 1000);
					added.put(report);
				}
				// newest first
				for (int i = 0; i < all.length(); ++i) {
					added.put(all.get(i));
				}
				store.getJSONObject(r.get("com_id")).put(kind, added);
				// a summary's reply names it (a store visit links it by its id)
				return "summa".equals(kind) ? view(added.getJSONObject(0), user) : new JSONObject();
			});
			server.route("/reportdetail/" + kind + "detail", r -> view(find(reports(server, store, seed, r, kind), r.get("id")),
					server.user(r)));
			server.route("/reportedit/" + kind + "edit", r -> {
				JSONObject report = own(find(reports(server, store, seed, r, kind), r.get("id")), server.user(r));
				fill(report, r);
				if (r.mParams.containsKey("data")) {
					JSONArray rows = new JSONArray(r.get("data"));
					for (int i = 0; i < rows.length(); ++i) {
						JSONObject row = rows.getJSONObject(i);
						if (row.optString("id").equals(report.optString("id"))) {
							copy(row, report);
						}
					}
				}
				report.put("name", clientName(server, report.optString("cli_id")));
				return view(report, server.user(r));
			});
			server.route("/reportdel/" + kind + "del", r -> {
				JSONArray all = reports(server, store, seed, r, kind);
				own(find(all, r.get("id")), server.user(r));
				for (int i = 0; i < all.length(); ++i) {
					if (all.getJSONObject(i).optString("id").equals(r.get("id"))) {
						all.remove(i);
						break;
					}
				}
				return new JSONObject();
			});
		}
	}

	/** The company's reports of a kind: the seed's on first use, then what was sent. */
	static JSONArray reports(BackendServer server, JSONObject store, JSONObject seed, BackendServer.Request r, String kind)
			throws Exception {
		server.user(r);
		String comId = r.get("com_id");
		if (!store.has(comId)) {
			store.put(comId, new JSONObject());
		}
		JSONObject company = store.getJSONObject(comId);
		if (!company.has(kind)) {
			JSONObject reports = seed.optJSONObject("reports");
			JSONArray list = reports == null ? null : reports.optJSONArray(kind);
			company.put(kind, new JSONArray(list == null ? "[]" : list.toString()));
		}
		return company.getJSONArray(kind);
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

	static void copy(JSONObject from, JSONObject to) throws Exception {
		for (java.util.Iterator<String> it = from.keys(); it.hasNext();) {
			String key = it.next();
			to.put(key, from.get(key));
		}
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_REPORT, "该记录已被删除");
	}

	/** A copy for the user: only the sender may edit (editmode 1) and delete (is_del) it. */
	static JSONObject view(JSONObject report, JSONObject user) throws Exception {
		JSONObject jo = new JSONObject(report.toString());
		boolean mine = report.optString("uid").equals(user.optString("uid"));
		jo.put("editmode", mine ? 1 : 0);
		jo.put("is_del", mine);
		return jo;
	}

	static JSONObject own(JSONObject report, JSONObject user) throws Exception {
		if (!report.optString("uid").equals(user.optString("uid"))) {
			throw new BackendServer.ApiError(ERROR_NOT_OWN, "只能修改自己的记录");
		}
		return report;
	}

	static void fill(JSONObject report, BackendServer.Request r) throws Exception {
		for (String key : r.mParams.keySet()) {
			if (!COMMON.contains(key)) {
				report.put(key, r.get(key));
			}
		}
	}

	/** The list's filters: sender (uid), client (cli_id), goods (mer_id) and time range (seconds). */
	static boolean matches(JSONObject report, BackendServer.Request r) {
		String uid = r.get("uid", "");
		if (uid.length() > 0 && !Arrays.asList(uid.split(",")).contains(report.optString("uid"))) {
			return false;
		}
		String cliId = r.get("cli_id", "");
		if (cliId.length() > 0 && !cliId.equals(report.optString("cli_id"))) {
			return false;
		}
		// a visit's reports only (a list opened from a store visit)
		String patCliId = r.get("pat_cli_id", "");
		if (patCliId.length() > 0 && !patCliId.equals(report.optString("pat_cli_id"))) {
			return false;
		}
		String merId = r.get("mer_id", "");
		if (merId.length() > 0 && !merId.equals(report.optString("mer_id"))) {
			return false;
		}
		long time = report.optLong("time");
		String start = r.get("time_start", "");
		String end = r.get("time_end", "");
		if (start.length() > 0 && time < Long.parseLong(start)) {
			return false;
		}
		return end.length() == 0 || time <= Long.parseLong(end);
	}
}
