/*
 * Part of the backend stand-in: location tracking. The locate settings of a user (/index/location;
 * islocation 0 no tracking, 1 tracking, 2 tracking asked and not yet agreed), the consent
 * (/locus/agree), the positions that the app uploads (/locus/timeupload, /locus/online), its
 * anomaly reports (/locus/upstatus), a day's track (/locus/track), the latest position
 * (/locus/getpoint), the days with a track (/locus/history) and the abnormal tracks
 * (/locus/excptrack). Seed settings, points and reports come from locate.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class Locate {

	private static final int PAGE_SIZE = 20;
	private static final String STATE = "locate_state";

	static void register(BackendServer server) {
		try {
			routes(server);
		} catch (Exception e) {
			throw new IllegalStateException("bad locate.json", e);
		}
	}

	private static void routes(final BackendServer server) throws Exception {
		final JSONObject data = server.moduleData("locate");
		final JSONObject settings = object(data, "settings");
		final JSONObject points = object(data, "points");
		final JSONObject unusual = object(data, "unusual");
		final JSONObject timely = object(data, "timely");
		final JSONArray drafts = BackendServer.array(data, "drafts");
		seedPoints(points);
		server.mData.put(STATE, data);

		server.route("/index/location", request -> settingsOf(settings, server.user(request)));
		server.route("/locus/agree", request -> {
			JSONObject s = settingsOf(settings, server.user(request));
			if (s.optInt("islocation") == 2) {
				s.put("islocation", 1);
			}
			return new JSONObject();
		});
		// A timed fix; the reply carries the settings, which the app takes over.
		server.route("/locus/timeupload", request -> {
			JSONObject user = server.user(request);
			JSONObject p = point(request, Long.parseLong(request.get("uptime", "0")));
			p.put("power", request.get("power", ""));
			p.put("gps_open", request.get("gps_open", ""));
			BackendServer.array(points, user.getString("uid")).put(p);
			return settingsOf(settings, user);
		});
		// A fix that a leader asked for (status 1 located, 0 failed); id is the leader, whom the chat
		// server sends the position (locatereply, the point with the uid) or the failure (locatefail).
		server.route("/locus/online", request -> {
			JSONObject user = server.user(request);
			JSONObject p = point(request, Long.parseLong(request.get("uptime", "0")));
			p.put("request_id", request.get("id", ""));
			p.put("status", Integer.parseInt(request.get("status", "0")));
			String uid = user.getString("uid");
			BackendServer.array(timely, uid).put(p);
			if (p.getInt("status") == 1) {
				ChatServer.of(server).notice(uid, request.get("id", ""), "locatereply", null, new JSONObject(p.toString()).put("uid", uid).toString());
			} else {
				ChatServer.of(server).notice(uid, request.get("id", ""), "locatefail", null, null);
			}
			return new JSONObject();
		});
		server.route("/locus/upstatus", request -> {
			JSONObject user = server.user(request);
			JSONArray list = new JSONArray(request.get("status", "[]"));
			JSONArray kept = BackendServer.array(unusual, user.getString("uid"));
			for (int i = 0; i < list.length(); ++i) {
				if (list.optJSONObject(i) != null) {
					kept.put(list.getJSONObject(i));
				}
			}
			return new JSONObject();
		});
		server.route("/visit/draft", request -> {
			server.user(request);
			drafts.put(new JSONObject(request.mParams));
			return new JSONObject();
		});
		server.route("/locus/track", request -> {
			server.user(request);
			String uid = request.get("uid", "");
			String day = request.get("day", "");
			JSONObject s = settingsOf(settings, userById(server, uid));
			JSONArray list = new JSONArray();
			for (JSONObject p : pointsOfDay(points, uid, day)) {
				list.put(p);
			}
			JSONObject jo = new JSONObject();
			jo.put("list", list);
			jo.put("total", String.format(Locale.US, "%.2f", length(list)));
			boolean located = s.optInt("islocation") == 1;
			jo.put("locstatus", located ? 1 : 0);
			jo.put("loc_err", located ? "" : "未开启定位");
			jo.put("loc_err_tip", located ? "" : "对方未开启定位，无法获取位置");
			jo.put("o_status", 0);
			jo.put("today_is_end", !day.equals(dayOf(System.currentTimeMillis() / 1000)));
			return jo;
		});
		server.route("/locus/getpoint", request -> {
			server.user(request);
			JSONArray list = points.optJSONArray(request.get("id", ""));
			if (list == null || list.length() == 0) {
				throw new BackendServer.ApiError(40001, "没有位置");
			}
			JSONObject last = list.getJSONObject(list.length() - 1);
			return new JSONObject().put("location", last.optString("location")).put("status", last.optInt("status", 1))
					.put("lat", last.getDouble("lat")).put("lng", last.getDouble("lng"));
		});
		server.route("/locus/history", request -> {
			server.user(request);
			String uid = request.get("uid", "");
			TreeSet<String> days = new TreeSet<String>();
			JSONArray list = points.optJSONArray(uid);
			for (int i = 0; list != null && i < list.length(); ++i) {
				days.add(dayOf(list.getJSONObject(i).getLong("time")));
			}
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (String day : days.descendingSet()) {
				JSONArray ja = new JSONArray(pointsOfDay(points, uid, day));
				boolean complete = true;
				for (int i = 0; i < ja.length(); ++i) {
					complete &= ja.getJSONObject(i).optInt("status", 1) == 1;
				}
				out.add(new JSONObject().put("id", uid + "-" + day).put("day", day)
						.put("length", String.format(Locale.US, "%.2f", length(ja))).put("status", complete ? "1" : "5"));
			}
			return page(out, request);
		});
		// Abnormal tracks of the people that the user sees: himself and those he leads.
		server.route("/locus/excptrack", request -> {
			JSONObject user = server.user(request);
			String status = request.get("status", "0");
			String uids = request.get("uid", "");
			long start = Long.parseLong(request.get("time_start", "0"));
			long end = Long.parseLong(request.get("time_end", "0"));
			JSONArray reports = BackendServer.array(data, "reports");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (int i = reports.length() - 1; i >= 0; --i) {
				JSONObject r = new JSONObject(reports.getJSONObject(i).toString());
				JSONObject who = userById(server, r.getString("uid"));
				boolean visible = who != null && (who == user || user.getString("uid").equals(who.optString("leader")));
				long time = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(r.getString("day")).getTime() / 1000;
				if (!visible || (!"0".equals(status) && !("," + status + ",").contains("," + r.getString("status") + ","))
						|| (uids.length() > 0 && !("," + uids + ",").contains("," + r.getString("uid") + ","))
						|| (start > 0 && time < start - 86399) || (end > 0 && time > end)) {
					continue;
				}
				r.put("uname", who.optString("name"));
				out.add(r);
			}
			return page(out, request);
		});
	}

	/** The user's settings: the seeded ones, else those in data.json, else none. */
	static JSONObject settingsOf(JSONObject settings, JSONObject user) throws Exception {
		String uid = user == null ? "" : user.getString("uid");
		JSONObject s = settings.optJSONObject(uid);
		if (s == null) {
			s = new JSONObject();
			s.put("islocation", user == null ? 0 : user.optInt("islocation", 0));
			s.put("uptime", user == null || user.optJSONArray("uptime") == null ? new JSONArray() : user.getJSONArray("uptime"));
			s.put("week", user == null ? "" : user.optString("week"));
			settings.put(uid, s);
		}
		return s;
	}

	/** A point from the upload parameters, with its id and time (seconds). */
	static JSONObject point(BackendServer.Request request, long time) throws Exception {
		JSONObject p = new JSONObject();
		p.put("id", "p" + time + "-" + Math.abs(request.mParams.hashCode()));
		p.put("time", time);
		p.put("lat", Double.parseDouble(request.get("lat", "0")));
		p.put("lng", Double.parseDouble(request.get("lng", "0")));
		p.put("location", request.get("location", ""));
		p.put("acc", Double.parseDouble(request.get("acc", "0")));
		p.put("location_type", Integer.parseInt(request.get("location_type", "1")));
		p.put("status", 1);
		p.put("duration", 0);
		return p;
	}

	/** Seed points give day and "HH:mm"; they get an id, a time in seconds and defaults. */
	static void seedPoints(JSONObject points) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
		for (String uid : points.keySet()) {
			JSONArray list = points.getJSONArray(uid);
			for (int i = 0; i < list.length(); ++i) {
				JSONObject p = list.getJSONObject(i);
				if (p.has("day")) {
					long time = df.parse(p.getString("day") + " " + p.getString("time")).getTime() / 1000;
					p.remove("day");
					p.put("time", time);
					p.put("id", "s" + uid + "-" + i);
					p.put("status", p.optInt("status", 1));
					p.put("location_type", p.optInt("location_type", 1));
					p.put("duration", p.optLong("duration", 0));
				}
			}
		}
	}

	static List<JSONObject> pointsOfDay(JSONObject points, String uid, String day) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray list = points.optJSONArray(uid);
		for (int i = 0; list != null && i < list.length(); ++i) {
			JSONObject p = list.getJSONObject(i);
			if (dayOf(p.getLong("time")).equals(day)) {
				out.add(p);
			}
		}
		out.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
		return out;
	}

	static String dayOf(long seconds) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(seconds * 1000));
	}

	/** The length of the normal points' path, in km (great circle). */
	static double length(JSONArray list) throws Exception {
		double km = 0;
		JSONObject last = null;
		for (int i = 0; i < list.length(); ++i) {
			JSONObject p = list.getJSONObject(i);
			if (p.optInt("status", 1) != 1) {
				continue;
			}
			if (last != null) {
				double lat1 = Math.toRadians(last.getDouble("lat"));
				double lat2 = Math.toRadians(p.getDouble("lat"));
				double dLng = Math.toRadians(p.getDouble("lng") - last.getDouble("lng"));
				double c = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng);
				km += 6371.0 * Math.acos(Math.max(-1, Math.min(1, c)));
			}
			last = p;
		}
		return km;
	}

	static JSONObject page(List<JSONObject> all, BackendServer.Request request) throws Exception {
		int offset = Integer.parseInt(request.get("offset", "0"));
		JSONArray list = new JSONArray();
		for (int i = offset; i < all.size() && i < offset + PAGE_SIZE; ++i) {
			list.put(all.get(i));
		}
		int next = offset + list.length();
		return new JSONObject().put("list", list).put("offset", String.valueOf(next)).put("hasmore", next < all.size());
	}

	static List<JSONObject> users(BackendServer server) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray companies = BackendServer.array(server.mData, "companies");
		for (int i = 0; i < companies.length(); ++i) {
			JSONArray users = BackendServer.array(companies.getJSONObject(i), "users");
			for (int j = 0; j < users.length(); ++j) {
				out.add(users.getJSONObject(j));
			}
		}
		return out;
	}

	static JSONObject userById(BackendServer server, String uid) throws Exception {
		for (JSONObject u : users(server)) {
			if (u.optString("uid").equals(uid)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * What the server holds, for a run to read back: "settings", "points", "unusual" (the anomalies
	 * sent), "timely" and "drafts", the first four by uid.
	 */
	public static JSONObject state(BackendServer server) throws Exception {
		return server.mData.getJSONObject(STATE);
	}

	/** One entry of the state, e.g. stateOf(server, "settings", "101"). */
	public static JSONObject stateOf(BackendServer server, String kind, String uid) throws Exception {
		return state(server).getJSONObject(kind).optJSONObject(uid);
	}

	static JSONObject object(JSONObject jo, String name) throws Exception {
		if (jo.optJSONObject(name) == null) {
			jo.put(name, new JSONObject());
		}
		return jo.getJSONObject(name);
	}
}
