/*
 * Part of the backend stand-in: work reports (/workreport/*). Daily, weekly and monthly reports are
 * kept per company and type ("1" daily, "2" weekly, "3" monthly), newest first, starting from the
 * seed reports of workreport.json; comments are kept per report. Statistics are counted from the
 * reports held.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

class WorkReports {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_REPORT = 35001;
	static final int ERROR_EMPTY = 35002;
	static final int ERROR_NOT_OWN = 35003;
	/** Params that the app adds to every request and are not part of a report. */
	static final Set<String> COMMON = new HashSet<String>(Arrays.asList("com_id", "user", "offset", "id", "uid",
			"data_type", "lat", "lon", "location", "pic"));
	static final String[] TYPES = {"daily", "weekly", "monthly"};
	/** Per type: the key of the period, of the period's plan, of its summary, of the next plan and its period. */
	static final String[][] KEYS = {
		{"today_date", "today_plan", "today_summary", "tomorrow_content", "tomorrow_date", "day_data"},
		{"week", "week_plan", "week_summary", "next_content", "next_week", "week_data"},
		{"month", "month_plan", "month_summary", "next_content", "next_month", "month_data"}};

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("workreport");
		final JSONObject store = new JSONObject();

		for (int t = 0; t < 3; ++t) {
			final int type = t;
			final String[] k = KEYS[t];
			server.route("/workreport/" + TYPES[t] + "list", request -> {
				JSONObject user = server.user(request);
				String uid = request.get("uid", "-1");
				if ("-1".equals(uid)) {
					uid = user.getString("uid");
				}
				JSONArray all = reports(store, seed, request, type);
				JSONArray hits = new JSONArray();
				for (int i = 0; i < all.length(); ++i) {
					if (uid.equals(all.getJSONObject(i).optString("uid"))) {
						hits.put(view(store, request, all.getJSONObject(i)));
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
			// the period's data: counts, the plan written for it earlier, the report already handed in
			server.route("/workreport/" + TYPES[t] + "data", request -> {
				JSONObject user = server.user(request);
				JSONArray all = reports(store, seed, request, type);
				JSONObject reply = new JSONObject();
				String dataId = request.get("data_id");
				if (dataId != null) {
					reply.put(k[5], view(store, request, find(all, dataId)));
					return reply;
				}
				String period = period(type, request.get("date", ""));
				String uid = request.get("uid", user.getString("uid"));
				String curPlan = "";
				JSONObject own = null;
				int handed = 0;
				for (int i = 0; i < all.length(); ++i) {
					JSONObject r = all.getJSONObject(i);
					if (!uid.equals(r.optString("uid"))) {
						continue;
					}
					++handed;
					if (period.equals(period(type, r.optString(k[4])))) {
						curPlan = r.optString(k[3]);
					}
					if (own == null && period.equals(period(type, r.optString(k[0])))) {
						own = r;
					}
				}
				reply.put("cur_plan", curPlan);
				reply.put("is_next_data", true);
				reply.put("next_plan", own == null ? "" : own.optString(k[3]));
				if (own != null) {
					reply.put(k[5], view(store, request, own));
				}
				JSONArray summa = new JSONArray();
				summa.put(new JSONObject().put("name", "已交报告").put("num", String.valueOf(handed)));
				summa.put(new JSONObject().put("name", "收到评论").put("num", String.valueOf(own == null ? 0 : comments(store, own).length())));
				reply.put("summa_data", summa);
				return reply;
			});
			server.route("/workreport/add" + TYPES[t], request -> {
				JSONObject user = server.user(request);
				if (request.get(k[2], "").trim().length() == 0) {
					throw new BackendServer.ApiError(ERROR_EMPTY, "总结不能为空");
				}
				JSONArray all = reports(store, seed, request, type);
				JSONObject report;
				if (request.get("id") != null) {
					report = find(all, request.get("id"));
					if (!user.getString("uid").equals(report.optString("uid"))) {
						throw new BackendServer.ApiError(ERROR_NOT_OWN, "只能修改自己的报告");
					}
				} else {
					report = new JSONObject();
					int next = store.optInt("next_id", 5000) + 1;
					store.put("next_id", next);
					report.put("id", String.valueOf(next));
					report.put("uid", user.getString("uid"));
					report.put("uname", user.optString("name"));
					// newest first
					JSONArray list = new JSONArray().put(report);
					for (int i = 0; i < all.length(); ++i) {
						list.put(all.get(i));
					}
					store.put(request.get("com_id") + "/" + type, list);
				}
				for (String name : request.mParams.keySet()) {
					if (!COMMON.contains(name)) {
						report.put(name, request.get(name));
					}
				}
				report.put("time", System.currentTimeMillis() / 1000);
				report.put("is_finish", true);
				return view(store, request, report);
			});
		}

		// the people whose reports the user follows (set by /workreport/setuser), with whether they
		// handed in for the current period; with is_set the setup screen gets the user's subordinates
		server.route("/workreport/branch", request -> {
			JSONObject user = server.user(request);
			int type = type(request);
			JSONArray set = setUsers(store, request);
			JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
			JSONArray list = new JSONArray();
			JSONArray setUser = new JSONArray();
			int finished = 0;
			for (int i = 0; i < set.length(); ++i) {
				JSONObject u = Accounts.findUser(company, "uid", set.getString(i));
				if (u == null) {
					continue;
				}
				JSONObject row = new JSONObject().put("uid", u.getString("uid")).put("name", u.optString("name"))
						.put("isdept", "0").put("duty_name", u.optString("duty_name"));
				setUser.put(new JSONObject(row.toString()));
				boolean done = handedIn(reports(store, seed, request, type), type, u.getString("uid"));
				finished += done ? 1 : 0;
				list.put(row.put("is_finish", done));
			}
			if ("1".equals(request.get("is_set"))) {
				list = new JSONArray();
				JSONArray staff = company.getJSONArray("users");
				for (int i = 0; i < staff.length(); ++i) {
					JSONObject u = staff.getJSONObject(i);
					if (user.optString("uid").equals(u.optString("leader"))) {
						list.put(new JSONObject().put("uid", u.getString("uid")).put("name", u.optString("name")).put("isdept", "0"));
					}
				}
			}
			return new JSONObject().put("list", list).put("offset", String.valueOf(list.length())).put("hasmore", 0)
					.put("set_user", setUser).put("collect_name", TITLES[type])
					.put("collect_time", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new java.util.Date()))
					.put("collect_finished", String.valueOf(finished))
					.put("collect_unfinished", String.valueOf(set.length() - finished));
		});
		server.route("/workreport/setuser", request -> {
			server.user(request);
			JSONArray uids = new JSONArray();
			for (String uid : request.get("uid", "").split(",")) {
				if (uid.trim().length() > 0) {
					uids.put(uid.trim());
				}
			}
			if (uids.length() == 0) {
				throw new BackendServer.ApiError(ERROR_EMPTY, "请选择人员");
			}
			store.put("set/" + request.get("com_id") + "/" + type(request), uids);
			return new JSONObject();
		});
		// a reminder to one of the people followed; the stand-in keeps it
		server.route("/workreport/notice", request -> {
			server.user(request);
			String uid = request.get("uid", "");
			boolean followed = false;
			JSONArray set = setUsers(store, request);
			for (int i = 0; i < set.length(); ++i) {
				followed |= set.getString(i).equals(uid);
			}
			if (!followed) {
				throw new BackendServer.ApiError(ERROR_NOT_OWN, "只能提醒设置的人员");
			}
			JSONArray notices = store.has("notices") ? store.getJSONArray("notices") : new JSONArray();
			notices.put(new JSONObject().put("uid", uid).put("type", type(request)).put("time", System.currentTimeMillis() / 1000));
			store.put("notices", notices);
			return new JSONObject();
		});
		// who handed in for each period of the range: the user and his subordinates, one column a period
		server.route("/workreport/statistics", request -> {
			JSONObject user = server.user(request);
			int type = type(request);
			JSONArray all = reports(store, seed, request, type);
			String start = request.get("start_time", "");
			String end = request.get("end_time", "");
			long to = end.length() == 0 ? System.currentTimeMillis() / 1000 : Long.parseLong(end);
			// no range: the last seven days, today last
			long from = start.length() == 0 ? to - 6 * 86400L - (to + TimeZone.getDefault().getOffset(to * 1000) / 1000) % 86400
					: Long.parseLong(start);
			List<String> periods = new ArrayList<String>();
			JSONArray head = new JSONArray();
			if (type == 0) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(from * 1000);
				while (c.getTimeInMillis() / 1000 < to) {
					periods.add(period(0, String.valueOf(c.getTimeInMillis() / 1000)));
					head.put(new JSONObject().put("name", (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH))
							.put("desc", new SimpleDateFormat("EEE", Locale.CHINA).format(c.getTime())));
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else {
				// weeks and months: the periods of the reports handed in during the range
				TreeSet<String> keys = new TreeSet<String>();
				for (int i = 0; i < all.length(); ++i) {
					long time = all.getJSONObject(i).optLong("time");
					if (time >= from && time < to) {
						keys.add(all.getJSONObject(i).optString(KEYS[type][0]));
					}
				}
				for (String key : keys) {
					periods.add(key);
					head.put(new JSONObject().put("name", key).put("desc", ""));
				}
			}
			JSONArray rows = new JSONArray();
			JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
			JSONArray staff = company.getJSONArray("users");
			for (int u = 0; u < staff.length(); ++u) {
				JSONObject one = staff.getJSONObject(u);
				String uid = one.optString("uid");
				if (!uid.equals(user.optString("uid")) && !user.optString("uid").equals(one.optString("leader"))) {
					continue;
				}
				JSONArray items = new JSONArray();
				int total = 0;
				for (String p : periods) {
					String id = "";
					for (int i = 0; i < all.length() && id.length() == 0; ++i) {
						JSONObject r = all.getJSONObject(i);
						if (uid.equals(r.optString("uid")) && p.equals(period(type, r.optString(KEYS[type][0])))) {
							id = r.optString("id");
						}
					}
					total += id.length() > 0 ? 1 : 0;
					items.put(new JSONObject().put("id", id).put("is_finish", id.length() > 0));
				}
				rows.put(new JSONObject().put("name", one.optString("name")).put("total", String.valueOf(total)).put("item", items));
			}
			return new JSONObject().put("list", rows).put("head", head).put("offset", String.valueOf(rows.length())).put("hasmore", 0);
		});
		server.route("/workreport/commlist", request -> {
			server.user(request);
			JSONArray list = comments(store, find(reports(store, seed, request, type(request)), request.get("id")));
			return new JSONObject().put("list", list).put("offset", String.valueOf(list.length())).put("hasmore", 0);
		});
		server.route("/workreport/addcomm", request -> {
			JSONObject user = server.user(request);
			JSONObject report = find(reports(store, seed, request, type(request)), request.get("id"));
			if (request.get("content", "").trim().length() == 0) {
				throw new BackendServer.ApiError(ERROR_EMPTY, "评论不能为空");
			}
			int next = store.optInt("next_id", 5000) + 1;
			store.put("next_id", next);
			JSONObject c = new JSONObject().put("id", String.valueOf(next)).put("uid", user.getString("uid"))
					.put("uname", user.optString("name")).put("content", request.get("content"))
					.put("time", System.currentTimeMillis() / 1000).put("reports_id", report.getString("id"));
			comments(store, report).put(c);
			// the author sees it among the new comments
			if (!user.getString("uid").equals(report.optString("uid"))) {
				JSONObject msg = new JSONObject(c.toString()).put("reports_uname", report.optString("uname"))
						.put("reports_date", report.optString(KEYS[type(request)][0]));
				messages(store, request.get("com_id") + "/" + report.optString("uid") + "/" + type(request)).put(msg);
			}
			return c;
		});
		server.route("/workreport/delcomm", request -> {
			JSONObject user = server.user(request);
			JSONArray list = comments(store, find(reports(store, seed, request, type(request)), request.get("data_id")));
			for (int i = 0; i < list.length(); ++i) {
				if (list.getJSONObject(i).optString("id").equals(request.get("id"))) {
					if (!user.getString("uid").equals(list.getJSONObject(i).optString("uid"))) {
						throw new BackendServer.ApiError(ERROR_NOT_OWN, "只能删除自己的评论");
					}
					list.remove(i);
					return new JSONObject();
				}
			}
			throw new BackendServer.ApiError(ERROR_NO_REPORT, "评论不存在");
		});
		server.route("/workreport/commmsg", request -> {
			JSONObject user = server.user(request);
			String key = request.get("com_id") + "/" + user.getString("uid") + "/" + type(request);
			JSONArray list = messages(store, key);
			store.getJSONObject("msgs").put(key, new JSONArray());
			return new JSONObject().put("list", list).put("offset", String.valueOf(list.length())).put("hasmore", 0);
		});
	}

	static final String[] TITLES = {"今日日报", "本周周报", "本月月报"};

	static JSONArray setUsers(JSONObject store, BackendServer.Request request) throws Exception {
		String key = "set/" + request.get("com_id") + "/" + type(request);
		return store.has(key) ? store.getJSONArray(key) : new JSONArray();
	}

	/** Whether the user handed in a report of the current day, week or month (by its time). */
	static boolean handedIn(JSONArray all, int type, String uid) throws Exception {
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < all.length(); ++i) {
			JSONObject r = all.getJSONObject(i);
			if (!uid.equals(r.optString("uid"))) {
				continue;
			}
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(r.optLong("time") * 1000);
			boolean same = c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && (type == 0
					? c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
					: type == 1 ? c.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)
					: c.get(Calendar.MONTH) == now.get(Calendar.MONTH));
			if (same) {
				return true;
			}
		}
		return false;
	}

	static int type(BackendServer.Request request) {
		int t = Integer.parseInt(request.get("type", "1")) - 1;
		return t < 0 || t > 2 ? 0 : t;
	}

	/** The period that a time (seconds) or a period key falls in: a day, "year-week" or "year-month". */
	static String period(int type, String value) {
		if (value.length() == 0 || type != 0) {
			return value;
		}
		long sec = Long.parseLong(value);
		return String.valueOf((sec + TimeZone.getDefault().getOffset(sec * 1000) / 1000) / 86400);
	}

	static JSONArray reports(JSONObject store, JSONObject seed, BackendServer.Request request, int type) throws Exception {
		String key = request.get("com_id") + "/" + type;
		if (!store.has(key)) {
			JSONArray copy = new JSONArray();
			JSONArray from = seed.optJSONArray(TYPES[type]);
			for (int i = 0; from != null && i < from.length(); ++i) {
				copy.put(new JSONObject(from.getJSONObject(i).toString()));
			}
			store.put(key, copy);
		}
		return store.getJSONArray(key);
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_REPORT, "报告不存在");
	}

	static JSONArray comments(JSONObject store, JSONObject report) throws Exception {
		if (!store.has("comments")) {
			store.put("comments", new JSONObject());
		}
		JSONObject all = store.getJSONObject("comments");
		if (!all.has(report.getString("id"))) {
			all.put(report.getString("id"), new JSONArray());
		}
		return all.getJSONArray(report.getString("id"));
	}

	static JSONArray messages(JSONObject store, String key) throws Exception {
		if (!store.has("msgs")) {
			store.put("msgs", new JSONObject());
		}
		if (!store.getJSONObject("msgs").has(key)) {
			store.getJSONObject("msgs").put(key, new JSONArray());
		}
		return store.getJSONObject("msgs").getJSONArray(key);
	}

	/** A report as the lists show it: with its comment count. */
	static JSONObject view(JSONObject store, BackendServer.Request request, JSONObject report) throws Exception {
		return new JSONObject(report.toString()).put("comm_num", comments(store, report).length()).put("is_finish", true);
	}
}
