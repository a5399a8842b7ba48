/*
 * Part of the backend stand-in: a client's purchase records (/report/clistock, /report/goodsrecord,
 * /report/typegoodsrecord, /report/searchgoodsrecord). The records are the orders that the orders
 * module holds (read through its /reportlist/ordercfylist): per client, one record a goods, with
 * its latest order and that day's other orders if it is today. Goods types come from the report goods.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PurchaseRecords {

	static final int PAGE_SIZE = 10;

	static void register(final BackendServer server) {
		final JSONArray goods = BackendServer.array(server.moduleData("report"), "goods");
		final JSONArray orderGoods = BackendServer.array(server.moduleData("order"), "goods");

		// clients with purchase records: id, name and how many goods they bought
		server.route("/report/clistock", r -> {
			Map<String, JSONObject> clients = new LinkedHashMap<String, JSONObject>();
			Map<String, List<String>> kinds = new LinkedHashMap<String, List<String>>();
			for (JSONObject o : orders(server, r)) {
				String cliId = o.optString("cli_id");
				if (!clients.containsKey(cliId)) {
					clients.put(cliId, new JSONObject().put("id", cliId).put("name", o.optString("cli_name")));
					kinds.put(cliId, new ArrayList<String>());
				}
				if (clients.get(cliId).getString("name").isEmpty()) {
					// an order may lack the name (a client that the client module doesn't hold)
					clients.get(cliId).put("name", o.optString("cli_name"));
				}
				JSONArray lines = o.optJSONArray("data");
				for (int i = 0; lines != null && i < lines.length(); ++i) {
					String merId = lines.getJSONObject(i).optString("mer_id");
					if (!kinds.get(cliId).contains(merId)) {
						kinds.get(cliId).add(merId);
					}
				}
			}
			String name = r.get("name", "");
			JSONArray hits = new JSONArray();
			for (JSONObject c : clients.values()) {
				if (c.getString("name").contains(name)) {
					hits.put(c.put("stock_num", kinds.get(c.getString("id")).size()));
				}
			}
			return page(r, hits);
		});
		// a client's records by goods, newest (sort 1) or oldest (sort 2) first
		server.route("/report/goodsrecord", r -> {
			List<JSONObject> records = records(server, r, goods, orderGoods);
			final int sign = "2".equals(r.get("sort", "1")) ? 1 : -1;
			records.sort((a, b) -> sign * Long.compare(a.optLong("stock_date"), b.optLong("stock_date")));
			JSONObject jo = page(r, new JSONArray(records));
			return jo.put("stock_num", String.valueOf(records.size()));
		});
		// by type: the root lists the types that hold records (and goods with no type); a type its goods
		server.route("/report/typegoodsrecord", r -> {
			List<JSONObject> records = records(server, r, goods, orderGoods);
			String typeId = r.get("id", "");
			JSONArray out = new JSONArray();
			List<String> types = new ArrayList<String>();
			for (JSONObject rec : records) {
				String parent = rec.optString("parent");
				if (parent.equals(typeId)) {
					out.put(rec);
				} else if (typeId.isEmpty() && !types.contains(parent)) {
					types.add(parent);
					JSONObject type = find(goods, parent);
					out.put(new JSONObject().put("id", parent).put("name", type == null ? parent : type.optString("name"))
							.put("istype", true));
				}
			}
			return new JSONObject().put("list", out).put("hasmore", 0).put("stock_num", String.valueOf(records.size()));
		});
		server.route("/report/searchgoodsrecord", r -> {
			String name = r.get("name", "");
			JSONArray out = new JSONArray();
			for (JSONObject rec : records(server, r, goods, orderGoods)) {
				if (rec.optString("name").contains(name)) {
					out.put(rec);
				}
			}
			return new JSONObject().put("list", out).put("hasmore", 0);
		});
	}

	/** All the company's orders, from the orders module's list (every sender). */
	static List<JSONObject> orders(BackendServer server, BackendServer.Request r) throws Exception {
		BackendServer.Handler list = server.routeOf("/reportlist/ordercfylist");
		List<JSONObject> out = new ArrayList<JSONObject>();
		String offset = "0";
		while (true) {
			BackendServer.Request q = new BackendServer.Request("/reportlist/ordercfylist");
			q.mParams.put("com_id", r.get("com_id"));
			q.mParams.put("user", r.get("user"));
			q.mParams.put("uid", "-1");
			q.mParams.put("offset", offset);
			JSONObject jo = list.handle(q);
			JSONArray page = jo.getJSONArray("list");
			for (int i = 0; i < page.length(); ++i) {
				out.add(page.getJSONObject(i));
			}
			if (jo.optInt("hasmore") == 0 || page.length() == 0) {
				return out;
			}
			offset = jo.getString("offset");
		}
	}

	/** The client's (cli_id) records, one a goods, in the shape of GoodsPurchaseRecords. */
	static List<JSONObject> records(BackendServer server, BackendServer.Request r, JSONArray goods, JSONArray orderGoods)
			throws Exception {
		String cliId = r.get("cli_id", "");
		Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
		for (JSONObject o : orders(server, r)) {
			if (!o.optString("cli_id").equals(cliId)) {
				continue;
			}
			JSONArray lines = o.optJSONArray("data");
			for (int i = 0; lines != null && i < lines.length(); ++i) {
				JSONObject line = lines.getJSONObject(i);
				String merId = line.optString("mer_id");
				JSONObject rec = records.get(merId);
				if (rec == null) {
					JSONObject g = find(goods, merId);
					if (g == null) {
						g = find(orderGoods, merId);
					}
					rec = new JSONObject().put("id", cliId + "-" + merId).put("cli_id", cliId).put("goods_id", merId)
							.put("name", g != null ? g.optString("name") : line.optString("name", line.optString("merchandise")))
							.put("standard", g == null ? "" : g.optString("standard"))
							.put("price", g == null ? 0 : g.optDouble("price", 0)).put("sale_price", g == null ? 0 : g.optDouble("price", 0))
							.put("parent", g == null ? "" : g.optString("parent")).put("istype", false)
							.put("today_list", new JSONArray());
					records.put(merId, rec);
				}
				rec.getJSONArray("today_list").put(new JSONObject().put("id", o.optString("id"))
						.put("amount", line.optDouble("amount", 0))
						.put("sin_price", line.optDouble("sin_price", line.optDouble("mer_price", 0)))
						.put("data_group", o.optString("id")).put("time", o.optLong("time")));
			}
		}
		// the latest order heads a record; today's others are its today rows
		for (JSONObject rec : records.values()) {
			JSONArray all = rec.getJSONArray("today_list");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < all.length(); ++i) {
				rows.add(all.getJSONObject(i));
			}
			rows.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			JSONObject latest = rows.get(0);
			rec.put("stock_date", latest.optLong("time")).put("amount", latest.optInt("amount"))
					.put("sin_price", latest.optDouble("sin_price")).put("data_group", latest.optString("data_group"));
			JSONArray today = new JSONArray();
			for (JSONObject row : rows.subList(1, rows.size())) {
				if (row.optLong("time") >= today()) {
					today.put(row.put("info_type", 0));
				}
			}
			rec.put("today_list", today);
		}
		return new ArrayList<JSONObject>(records.values());
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject page(BackendServer.Request r, JSONArray hits) throws Exception {
		int offset = Integer.parseInt(r.get("offset", "0"));
		JSONArray page = new JSONArray();
		for (int i = offset; i < hits.length() && i < offset + PAGE_SIZE; ++i) {
			page.put(hits.get(i));
		}
		int next = offset + page.length();
		return new JSONObject().put("list", page).put("offset", String.valueOf(next)).put("hasmore", next < hits.length() ? 1 : 0);
	}

	/** Today's midnight in seconds. */
	static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}
}
