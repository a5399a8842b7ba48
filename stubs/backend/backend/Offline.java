/*
 * Part of the backend stand-in: offline mode (/offline/*). A download request answers with the url
 * of a file built from the data that the server holds (clients, goods, store plans, and the purchase
 * records that PurchaseRecords derives from the orders); /offline/uppatrol keeps the store visits that
 * the app uploads after working offline.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

public class Offline {

	static final int ERROR_NO_CLIENT = 32001;
	static final int PLAN_DAYS = 3;

	private static final Map<BackendServer, Offline> sInstances = new WeakHashMap<BackendServer, Offline>();

	private final BackendServer mServer;
	private final JSONObject mData;
	private final JSONArray mClients;
	private final JSONArray mGoods;
	private final JSONArray mOrderGoods;
	private final JSONArray mStores;
	/** Store visits uploaded by /offline/uppatrol, in the order they came. */
	private final JSONArray mPatrols = new JSONArray();

	Offline(BackendServer server) {
		mServer = server;
		mData = server.moduleData("offline");
		mClients = BackendServer.array(server.moduleData("clientele"), "clients");
		mGoods = BackendServer.array(server.moduleData("report"), "goods");
		mOrderGoods = BackendServer.array(server.moduleData("order"), "goods");
		mStores = BackendServer.array(server.moduleData("store"), "stores");
	}

	static void register(BackendServer server) {
		Offline o = new Offline(server);
		synchronized (sInstances) {
			sInstances.put(server, o);
		}
		o.routes();
	}

	/** The store visits that a server was sent (for checks). */
	public static JSONArray patrols(BackendServer server) {
		synchronized (sInstances) {
			return sInstances.get(server).mPatrols;
		}
	}

	private void routes() {
		for (String kind : new String[] {"client", "goods", "clientorder", "patrol"}) {
			mServer.route("/offline/down" + kind, r -> download(r, kind));
		}
		mServer.page("/offline/file", r -> {
			JSONObject user = mServer.user(r);
			String kind = r.get("kind", "");
			if ("goods".equals(kind)) {
				return new BackendServer.Page("text/xml; charset=utf-8", goodsXml().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject file;
			if ("client".equals(kind)) {
				file = new JSONObject().put("client_list", clients(r.get("com_id"), user.getString("uid")));
			} else if ("clientorder".equals(kind)) {
				file = records(r);
			} else {
				file = plans(user.getString("uid"));
			}
			return new BackendServer.Page("application/json; charset=utf-8", file.toString().getBytes(StandardCharsets.UTF_8));
		});
		mServer.route("/offline/uppatrol", r -> {
			JSONObject user = mServer.user(r);
			if (r.get("cli_id", "").isEmpty()) {
				throw new BackendServer.ApiError(ERROR_NO_CLIENT, "请选择门店");
			}
			JSONObject visit = new JSONObject(r.mParams).put("uid", user.getString("uid"));
			visit.remove("com_id");
			visit.remove("user");
			mPatrols.put(visit);
			return new JSONObject();
		});
	}

	/** The reply of a download request: where the file is and the times the app keeps. */
	private JSONObject download(BackendServer.Request r, String kind) throws Exception {
		mServer.user(r);
		long now = Attendance.now() / 1000;
		StringBuilder url = new StringBuilder(mServer.getPrefix()).append("/offline/file?kind=").append(kind)
				.append("&com_id=").append(enc(r.get("com_id"))).append("&user=").append(enc(r.get("user")))
				.append("&t=").append(now);
		if ("clientorder".equals(kind)) {
			url.append("&cli_ids=").append(enc(r.get("cli_ids", "")));
		}
		return new JSONObject().put("url", url.toString()).put("servertime", now).put("update_time", now)
				.put("data_ver", "1").put("is_relaod", false);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** The company's clients that the user may see (own ones and those open to all). */
	private JSONArray clients(String comId, String uid) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < mClients.length(); ++i) {
			JSONObject c = mClients.getJSONObject(i);
			if (c.optString("com_id").equals(comId)) {
				out.put(c);
			}
		}
		return out;
	}

	/** Goods and their types as the XML that GoodsXmlDownloadFileHandler reads. */
	private String goodsXml() throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<data>\n");
		for (int i = 0; i < mGoods.length(); ++i) {
			JSONObject g = mGoods.getJSONObject(i);
			String pid = g.optString("parent");
			if (pid.isEmpty()) {
				pid = "0";
			}
			if ("1".equals(g.optString("isType"))) {
				sb.append("<type_list").append(attr("id", g.getString("id"))).append(attr("pid", pid))
						.append(attr("name", g.getString("name"))).append("/>\n");
			} else {
				sb.append("<goods_list").append(attr("id", g.getString("id"))).append(attr("pid", pid))
						.append(attr("name", g.getString("name"))).append(attr("standard", g.optString("standard")))
						.append(attr("price", g.optString("price"))).append(attr("barcode", g.optString("barcode")))
						.append(attr("sort_key", g.optString("sort_key"))).append(attr("price_type", "1")).append("/>\n");
			}
		}
		JSONArray lps = BackendServer.array(mData, "level_prices");
		for (int i = 0; i < lps.length(); ++i) {
			sb.append("<level_price").append(attrs(lps.getJSONObject(i))).append("/>\n");
		}
		JSONArray sps = BackendServer.array(mData, "special_prices");
		for (int i = 0; i < sps.length(); ++i) {
			sb.append("<special_price").append(attrs(sps.getJSONObject(i))).append("/>\n");
		}
		sb.append("<auth").append(attrs(mData.optJSONObject("auth") == null ? new JSONObject() : mData.getJSONObject("auth")))
				.append("/>\n</data>\n");
		return sb.toString();
	}

	private static String attrs(JSONObject jo) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String key : jo.keySet()) {
			sb.append(attr(key, jo.getString(key)));
		}
		return sb.toString();
	}

	private static String attr(String name, String value) {
		return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
	}

	/** Purchase records of the chosen clients (cli_ids) as the online ones: all from orders, so all in list1 (data_type 1). */
	private JSONObject records(BackendServer.Request r) throws Exception {
		JSONArray list = new JSONArray();
		for (String cliId : r.get("cli_ids", "").split(",")) {
			BackendServer.Request q = new BackendServer.Request(r.mPath);
			q.mParams.putAll(r.mParams);
			q.mParams.put("cli_id", cliId);
			for (JSONObject rec : PurchaseRecords.records(mServer, q, mGoods, mOrderGoods)) {
				list.put(rec);
			}
		}
		return new JSONObject().put("list1", list).put("list2", new JSONArray()).put("list3", new JSONArray());
	}

	/** The user's stores as a plan for each of the next days (id = the store on that day). */
	private JSONObject plans(String uid) throws Exception {
		JSONArray list = new JSONArray();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		long day = System.currentTimeMillis();
		for (int d = 0; d < PLAN_DAYS; ++d) {
			String date = df.format(new Date(day + d * 24L * 3600 * 1000));
			JSONArray data = new JSONArray();
			for (int i = 0; i < mStores.length(); ++i) {
				JSONObject s = mStores.getJSONObject(i);
				if (uid.equals(s.optString("uid"))) {
					JSONObject rec = new JSONObject(s.toString()).put("id", s.getString("cli_id") + "-" + date)
							.put("status", "1").put("plan_type", "1");
					data.put(rec);
				}
			}
			// the app keys a day's plans by the day's midnight in seconds (OfflineStorePlanActivity reads them so)
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTimeInMillis(day + d * 24L * 3600 * 1000);
			c.set(java.util.Calendar.HOUR_OF_DAY, 0);
			c.set(java.util.Calendar.MINUTE, 0);
			c.set(java.util.Calendar.SECOND, 0);
			c.set(java.util.Calendar.MILLISECOND, 0);
			list.put(new JSONObject().put("date", String.valueOf(c.getTimeInMillis() / 1000)).put("data", data));
		}
		return new JSONObject().put("list", list);
	}
}
