/*
 * Part of the backend stand-in: attendance. The company's rules (clock-in times, tolerances,
 * allowed places and radius, work days) and sample clock-ins come from attendance.json; the
 * clock-ins sent to /attendance/clockin are kept beside them. Every answer (the day's rules,
 * statuses, day and month records, exception summaries) is computed from the clock-ins held,
 * on the server's clock: this machine's clock plus setTimeDifference (a run moves it; the replies
 * that carry servertime give it, and the app's clock follows them). Statuses: 1 normal, 2 not
 * clocked, 3 late, 4 early, 5 time error (later or earlier than the tolerance); is_click_rang
 * false = outside every place. Seed clock-ins give "days_ago" and "at" (HH:mm) instead of a time.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Attendance {

	static final int ERROR_NOT_IN_AREA = 11004;
	static final int ERROR_NO_NEED = 11005;
	static final int ERROR_TWICE = 11006;

	/** Exception kinds, in the order that the today summary colours them. */
	static final String LEAVE = "请假", ABSENT = "未打卡", TRAVEL = "出差", TIME_ERROR = "时间异常", LATE = "迟到",
			LOC_ERROR = "位置异常", EARLY = "早退";
	static final String[] KINDS = {LEAVE, ABSENT, TRAVEL, TIME_ERROR, LATE, LOC_ERROR, EARLY};
	/** Month table columns. */
	static final String[] HEADS = {LATE, EARLY, ABSENT, TIME_ERROR, LOC_ERROR, LEAVE, TRAVEL};

	private static long sTimeDifference;

	/** The server's clock minus this machine's, in milliseconds. */
	public static void setTimeDifference(long difference) {
		sTimeDifference = difference;
	}

	static long now() {
		return System.currentTimeMillis() + sTimeDifference;
	}

	static void register(final BackendServer server) {
		sTimeDifference = 0;
		final JSONObject data = server.moduleData("attendance");
		final Attendance a = new Attendance(server, data);
		server.route("/attendance/timeparam", r -> a.timeParam(r));
		server.route("/attendance/clockin", r -> a.clockIn(r));
		server.route("/attendance/daydet", r -> a.dayDetail(r));
		server.route("/attendance/explain", r -> a.explain(r));
		server.route("/attendance/day", r -> a.day(r));
		server.route("/attendance/exceptionday", r -> a.exceptionDay(r));
		server.route("/attendance/monthstat", r -> a.monthStat(r));
		server.route("/attendance/monthuser", r -> a.monthUser(r));
		server.route("/attendance/monthusers", r -> a.monthUsers(r));
		// The login reply carries the coming clock-in times, from which the app sets its reminders.
		final BackendServer.Handler login = server.routeOf("/index/login");
		if (login != null) {
			server.route("/index/login", r -> {
				JSONObject jo = login.handle(r);
				JSONObject rule = a.mRules.optJSONObject(r.get("com_id", ""));
				if (rule != null) {
					jo.put("click_next_time_new", a.nextTimes(rule, r.get("com_id"), jo.getString("uid")));
				}
				return jo;
			});
		}
	}

	final BackendServer mServer;
	final JSONObject mRules;
	final JSONArray mClockins;
	/** Explanations of missed slots (which have no clock-in), by record id. */
	final Map<String, String> mExplains = new HashMap<String, String>();

	Attendance(BackendServer server, JSONObject data) {
		mServer = server;
		mRules = data.optJSONObject("rules") == null ? new JSONObject() : data.optJSONObject("rules");
		mClockins = BackendServer.array(data, "clockins");
	}

	// ---------------------------------------------------------------- clock-in

	JSONObject timeParam(BackendServer.Request r) throws Exception {
		JSONObject user = mServer.user(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long today = dayStart(now());
		JSONObject jo = new JSONObject();
		jo.put("clockin", isWorkDay(rule, today) ? 1 : 0);
		jo.put("late_time", rule.optInt("late_time"));
		jo.put("early_time", rule.optInt("early_time"));
		jo.put("pic_is_must", rule.optInt("pic_is_must"));
		jo.put("site", rule.optJSONArray("site") == null ? new JSONArray() : rule.getJSONArray("site"));
		JSONObject set = new JSONObject();
		set.put("type", rule.optString("type", "1"));
		for (String key : new String[] {"onduty", "onduty_off", "offduty_on", "offduty"}) {
			if (rule.has(key)) {
				set.put(key, rule.getJSONObject(key));
			}
		}
		jo.put("set", set);
		String[] names = {null, "up", "down", "up_off", "down_on"};
		for (int type = 1; type <= 4; ++type) {
			JSONObject c = find(comId, user.getString("uid"), today, type);
			JSONObject slot = new JSONObject();
			slot.put("time", c == null ? 0 : checkin(c));
			slot.put("lat", c == null ? 0 : c.optDouble("lat"));
			slot.put("lng", c == null ? 0 : c.optDouble("lng"));
			jo.put(names[type], slot);
		}
		return jo;
	}

	JSONObject clockIn(BackendServer.Request r) throws Exception {
		JSONObject user = mServer.user(r);
		String comId = r.get("com_id");
		String uid = user.getString("uid");
		JSONObject rule = rule(comId);
		long now = now();
		long today = dayStart(now);
		int type = Integer.parseInt(r.get("type", "0"));
		if (!isWorkDay(rule, today)) {
			throw new BackendServer.ApiError(ERROR_NO_NEED, "今天不需要打卡");
		}
		if (duty(rule, type) == null) {
			throw new BackendServer.ApiError(50001, "打卡类型错误");
		}
		if (find(comId, uid, today, type) != null) {
			throw new BackendServer.ApiError(ERROR_TWICE, "已经打过卡了，不能重复打卡");
		}
		JSONObject c = new JSONObject();
		c.put("id", "c" + (mClockins.length() + 1));
		c.put("com_id", comId);
		c.put("uid", uid);
		c.put("type", type);
		c.put("checkin", now / 1000);
		c.put("lat", Double.parseDouble(r.get("lat", "0")));
		c.put("lng", Double.parseDouble(r.get("lng", "0")));
		c.put("location", r.get("location", ""));
		c.put("explain", r.get("loc_explain", ""));
		JSONArray pics = new JSONArray();
		for (String pic : r.get("pic", "").split(",")) {
			if (pic.length() > 0) {
				pics.put(pic);
			}
		}
		c.put("pics", pics);
		if (rule.optBoolean("range_required") && !inRange(rule, c)) {
			throw new BackendServer.ApiError(ERROR_NOT_IN_AREA, "不在考勤范围内");
		}
		mClockins.put(c);
		JSONObject jo = new JSONObject();
		jo.put("checkin_date", now / 1000);
		jo.put("status", status(rule, c));
		jo.put("is_click_rang", inRange(rule, c));
		jo.put("click_next_time_new", nextTimes(rule, comId, uid));
		return jo;
	}

	/** The coming clock-in times (seconds) of this week: "1" the starts, "2" the ends. */
	JSONObject nextTimes(JSONObject rule, String comId, String uid) throws Exception {
		JSONArray up = new JSONArray(), down = new JSONArray();
		long today = dayStart(now());
		for (int i = 0; i < 7; ++i) {
			long day = addDays(today, i);
			if (!isWorkDay(rule, day)) {
				continue;
			}
			for (int type : slots(rule)) {
				if (i == 0 && find(comId, uid, day, type) != null) {
					continue;
				}
				(isStart(type) ? up : down).put(day / 1000 + duty(rule, type).getLong("time"));
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("1", up);
		jo.put("2", down);
		return jo;
	}

	// ---------------------------------------------------------------- records

	/** One user's records of a day, missed slots included. */
	JSONObject dayDetail(BackendServer.Request r) throws Exception {
		JSONObject user = userOf(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long day = dayStart(Long.parseLong(r.get("day_time", String.valueOf(now() / 1000))) * 1000);
		JSONArray list = new JSONArray();
		for (JSONObject item : slotRecords(rule, comId, user, day)) {
			list.put(item);
		}
		JSONObject jo = new JSONObject();
		jo.put("clockin_type", rule.optString("type", "1"));
		jo.put("list", list);
		jo.put("hasmore", false);
		return jo;
	}

	JSONObject explain(BackendServer.Request r) throws Exception {
		mServer.user(r);
		String id = r.get("id", "");
		String explain = r.get("explain", "").trim();
		if (explain.length() == 0) {
			throw new BackendServer.ApiError(50002, "请填写说明");
		}
		JSONObject c = null;
		for (int i = 0; i < mClockins.length(); ++i) {
			if (id.equals(mClockins.getJSONObject(i).optString("id"))) {
				c = mClockins.getJSONObject(i);
			}
		}
		if (c != null) {
			c.put("explain", explain);
		} else {
			mExplains.put(id, explain);
		}
		return new JSONObject();
	}

	/** Every user's slots of a day. */
	JSONObject day(BackendServer.Request r) throws Exception {
		mServer.user(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long day = dayStart(Long.parseLong(r.get("day_time", String.valueOf(now() / 1000))) * 1000);
		JSONArray list = new JSONArray();
		for (JSONObject user : users(comId)) {
			JSONObject slots = daySlots(rule, comId, user, day);
			if (slots.length() > 0) {
				JSONObject jo = new JSONObject();
				jo.put("uid", user.getString("uid"));
				jo.put("uname", user.optString("name"));
				jo.put("clockin_type", rule.optString("type", "1"));
				jo.put("list", slots);
				list.put(jo);
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("list", list);
		jo.put("hasmore", false);
		return jo;
	}

	/** Today's exceptions of all users: persons per kind, and the records grouped by kind. */
	JSONObject exceptionDay(BackendServer.Request r) throws Exception {
		mServer.user(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long today = dayStart(now());
		Map<String, List<JSONObject>> groups = groups();
		Map<String, List<String>> persons = new HashMap<String, List<String>>();
		int due = 0, actual = 0;
		for (JSONObject user : users(comId)) {
			if (isWorkDay(rule, today)) {
				++due;
			}
			boolean clocked = false;
			for (JSONObject record : slotRecords(rule, comId, user, today)) {
				clocked |= record.getLong("checkin") > 0;
				for (String kind : kinds(record)) {
					groups.get(kind).add(dataItem(user, record, typeName(rule, record.getInt("type")), desc(rule, record)));
					List<String> p = persons.computeIfAbsent(kind, k -> new ArrayList<String>());
					if (!p.contains(user.getString("uid"))) {
						p.add(user.getString("uid"));
					}
				}
			}
			if (clocked) {
				++actual;
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("stat_due", String.valueOf(due));
		jo.put("stat_actual", String.valueOf(actual));
		JSONArray list = new JSONArray();
		for (String kind : KINDS) {
			int n = persons.containsKey(kind) ? persons.get(kind).size() : 0;
			list.put(new JSONObject().put("name", kind).put("num", n));
		}
		jo.put("list", list);
		jo.put("items", groupsToJson(groups, persons));
		return jo;
	}

	/** Each user's exception counts of a month, most exceptions first, then most late. */
	JSONObject monthStat(BackendServer.Request r) throws Exception {
		mServer.user(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long[] month = month(r.get("month"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject user : users(comId)) {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (long day : days(rule, comId, month)) {
				for (JSONObject record : slotRecords(rule, comId, user, day)) {
					for (String kind : kinds(record)) {
						counts.merge(kind, 1, Integer::sum);
					}
				}
			}
			JSONArray values = new JSONArray();
			int total = 0;
			for (String head : HEADS) {
				int n = counts.getOrDefault(head, 0);
				values.put(String.valueOf(n));
				total += n;
			}
			rows.add(new JSONObject().put("uid", user.getString("uid")).put("uname", user.optString("name"))
					.put("data", values).put("total", total).put("late", counts.getOrDefault(LATE, 0)));
		}
		Collections.sort(rows, (x, y) -> x.optInt("total") != y.optInt("total") ? y.optInt("total") - x.optInt("total")
				: y.optInt("late") - x.optInt("late"));
		JSONArray list = new JSONArray();
		for (JSONObject row : rows) {
			row.remove("total");
			row.remove("late");
			list.put(row);
		}
		JSONObject jo = new JSONObject();
		jo.put("head", new JSONArray(HEADS));
		jo.put("list", list);
		jo.put("hasmore", false);
		return jo;
	}

	/** One user's month: counts per kind and the exception records grouped by kind. */
	JSONObject monthUser(BackendServer.Request r) throws Exception {
		JSONObject user = userOf(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long[] month = month(r.get("month"));
		Map<String, List<JSONObject>> groups = groups();
		SimpleDateFormat df = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
		for (long day : days(rule, comId, month)) {
			for (JSONObject record : slotRecords(rule, comId, user, day)) {
				for (String kind : kinds(record)) {
					groups.get(kind).add(dataItem(user, record, df.format(day), desc(rule, record)));
				}
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("list", stat(groups));
		jo.put("items", groupsToJson(groups, null));
		return jo;
	}

	/** One user's month, day by day, with the counts per kind. */
	JSONObject monthUsers(BackendServer.Request r) throws Exception {
		JSONObject user = userOf(r);
		String comId = r.get("com_id");
		JSONObject rule = rule(comId);
		long[] month = month(r.get("month"));
		Map<String, List<JSONObject>> groups = groups();
		JSONArray list = new JSONArray();
		Calendar c = Calendar.getInstance();
		for (long day : days(rule, comId, month)) {
			for (JSONObject record : slotRecords(rule, comId, user, day)) {
				for (String kind : kinds(record)) {
					groups.get(kind).add(record);
				}
			}
			c.setTimeInMillis(day);
			list.put(new JSONObject().put("day", String.valueOf(c.get(Calendar.DAY_OF_MONTH)))
					.put("clockin_type", rule.optString("type", "1")).put("list", daySlots(rule, comId, user, day)));
		}
		JSONObject jo = new JSONObject();
		jo.put("stat", stat(groups));
		jo.put("list", list);
		return jo;
	}

	// ---------------------------------------------------------------- computing

	/** The records of a user's slots on a day: clock-ins, and missed slots once they are due. */
	List<JSONObject> slotRecords(JSONObject rule, String comId, JSONObject user, long day) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (!isWorkDay(rule, day)) {
			return out;
		}
		String uid = user.getString("uid");
		for (int type : slots(rule)) {
			JSONObject c = find(comId, uid, day, type);
			JSONObject record = new JSONObject();
			record.put("uid", uid);
			record.put("uname", user.optString("name"));
			record.put("type", type);
			record.put("day", day / 1000);
			if (c != null) {
				record.put("id", c.getString("id"));
				record.put("checkin", checkin(c));
				record.put("status", status(rule, c));
				record.put("is_click_rang", inRange(rule, c));
				record.put("location", c.optString("location"));
				record.put("explain", c.optString("explain"));
				record.put("pics", c.optJSONArray("pics") == null ? new JSONArray() : c.getJSONArray("pics"));
			} else if (isMissed(rule, day, type)) {
				String id = "m" + uid + "_" + day / 1000 + "_" + type;
				record.put("id", id);
				record.put("checkin", 0);
				record.put("status", "2");
				record.put("is_click_rang", true);
				record.put("explain", mExplains.containsKey(id) ? mExplains.get(id) : "");
				record.put("pics", new JSONArray());
			} else {
				continue;
			}
			out.add(record);
		}
		return out;
	}

	/** A day's slots as the tables read them: slot type -> time, status, is_click_rang. */
	JSONObject daySlots(JSONObject rule, String comId, JSONObject user, long day) throws Exception {
		JSONObject slots = new JSONObject();
		for (JSONObject record : slotRecords(rule, comId, user, day)) {
			slots.put(String.valueOf(record.getInt("type")), new JSONObject().put("time", record.getLong("checkin"))
					.put("status", record.getString("status")).put("is_click_rang", record.getBoolean("is_click_rang"))
					.put("is_leave", false).put("is_travel", false));
		}
		return slots;
	}

	/** A slot is missed once its day is over, or today once a start slot's time is past. */
	boolean isMissed(JSONObject rule, long day, int type) throws Exception {
		long now = now();
		long today = dayStart(now);
		if (day < today) {
			return true;
		}
		return day == today && isStart(type) && (now - today) / 1000 > duty(rule, type).getLong("time");
	}

	static List<String> kinds(JSONObject record) throws Exception {
		List<String> kinds = new ArrayList<String>();
		String status = record.getString("status");
		if ("2".equals(status)) {
			kinds.add(ABSENT);
		} else if ("3".equals(status)) {
			kinds.add(LATE);
		} else if ("4".equals(status)) {
			kinds.add(EARLY);
		} else if ("5".equals(status)) {
			kinds.add(TIME_ERROR);
		}
		if (!record.getBoolean("is_click_rang")) {
			kinds.add(LOC_ERROR);
		}
		return kinds;
	}

	static String status(JSONObject rule, JSONObject c) throws Exception {
		int type = c.getInt("type");
		JSONObject duty = duty(rule, type);
		long time = duty.getLong("time");
		long second = (checkin(c) * 1000 - dayStart(checkin(c) * 1000)) / 1000;
		if (time == -1) {
			return "1";
		}
		long dis = isStart(type) ? second - time : time - second;
		long tolerance = (isStart(type) ? rule.optLong("late_time") : rule.optLong("early_time")) * 60;
		if (dis > tolerance) {
			return "5";
		} else if (dis > 0) {
			return isStart(type) ? "3" : "4";
		}
		return "1";
	}

	static boolean inRange(JSONObject rule, JSONObject c) throws Exception {
		JSONArray sites = rule.optJSONArray("site");
		if (!duty(rule, c.getInt("type")).optBoolean("is_loc") || sites == null || sites.length() == 0) {
			return true;
		}
		for (int i = 0; i < sites.length(); ++i) {
			JSONObject s = sites.getJSONObject(i);
			if (distance(c.optDouble("lat"), c.optDouble("lng"), s.getDouble("lat"), s.getDouble("lng")) <= s.getDouble("range")) {
				return true;
			}
		}
		return false;
	}

	/** Metres along the earth's surface. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6378137 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Slot types of a rule: two clock-ins (1 start, 2 end) or four (1, 3 noon end, 4 noon start, 2). */
	static int[] slots(JSONObject rule) {
		return "2".equals(rule.optString("type")) ? new int[] {1, 3, 4, 2} : new int[] {1, 2};
	}

	static boolean isStart(int type) {
		return type == 1 || type == 4;
	}

	static JSONObject duty(JSONObject rule, int type) {
		String[] keys = {null, "onduty", "offduty", "onduty_off", "offduty_on"};
		return type < 1 || type > 4 ? null : rule.optJSONObject(keys[type]);
	}

	static boolean isWorkDay(JSONObject rule, long day) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		int weekDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1 Monday .. 7 Sunday
		JSONArray week = rule.optJSONArray("week");
		for (int i = 0; week != null && i < week.length(); ++i) {
			if (week.optInt(i) == weekDay) {
				return true;
			}
		}
		return false;
	}

	/** The days of a month that count: from the company's first clock-in up to today. */
	List<Long> days(JSONObject rule, String comId, long[] month) throws Exception {
		long first = dayStart(now());
		for (int i = 0; i < mClockins.length(); ++i) {
			JSONObject c = mClockins.getJSONObject(i);
			if (comId.equals(c.optString("com_id"))) {
				first = Math.min(first, dayStart(checkin(c) * 1000));
			}
		}
		List<Long> days = new ArrayList<Long>();
		for (long day = Math.max(first, month[0]); day < month[1] && day <= dayStart(now()); day = addDays(day, 1)) {
			if (isWorkDay(rule, day)) {
				days.add(day);
			}
		}
		return days;
	}

	JSONObject find(String comId, String uid, long day, int type) throws Exception {
		for (int i = 0; i < mClockins.length(); ++i) {
			JSONObject c = mClockins.getJSONObject(i);
			if (comId.equals(c.optString("com_id")) && uid.equals(c.optString("uid")) && c.optInt("type") == type
					&& dayStart(checkin(c) * 1000) == day) {
				return c;
			}
		}
		return null;
	}

	/** Seconds; seed clock-ins are placed relative to the server's today. */
	static long checkin(JSONObject c) {
		if (c.has("checkin")) {
			return c.optLong("checkin");
		}
		String[] at = c.optString("at", "09:00").split(":");
		long day = addDays(dayStart(now()), -c.optInt("days_ago"));
		return day / 1000 + Integer.parseInt(at[0]) * 3600 + Integer.parseInt(at[1]) * 60;
	}

	static Map<String, List<JSONObject>> groups() {
		Map<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
		for (String kind : KINDS) {
			groups.put(kind, new ArrayList<JSONObject>());
		}
		return groups;
	}

	static JSONArray stat(Map<String, List<JSONObject>> groups) throws Exception {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
			list.put(new JSONObject().put("name", e.getKey()).put("num", e.getValue().size()));
		}
		return list;
	}

	static JSONArray groupsToJson(Map<String, List<JSONObject>> groups, Map<String, List<String>> persons) throws Exception {
		JSONArray items = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
			// one person's groups (no persons given) count that person once
			List<String> p = persons == null ? null : persons.get(e.getKey());
			int n = persons == null ? Math.min(1, e.getValue().size()) : p == null ? 0 : p.size();
			items.put(new JSONObject().put("name", e.getKey()).put("time_num", String.valueOf(e.getValue().size()))
					.put("person_num", String.valueOf(n)).put("data_list", new JSONArray(e.getValue())));
		}
		return items;
	}

	static JSONObject dataItem(JSONObject user, JSONObject record, String typename, String desc) throws Exception {
		return new JSONObject().put("id", record.getString("id")).put("uname", user.optString("name"))
				.put("avatar", user.optString("avatar")).put("typename", typename).put("desc", desc)
				.put("explain", record.optString("explain")).put("pics", record.getJSONArray("pics"));
	}

	/** The slot's name and, when clocked, its time: "上班 09:05". */
	static String desc(JSONObject rule, JSONObject record) throws Exception {
		String name = typeName(rule, record.getInt("type"));
		long checkin = record.getLong("checkin");
		return checkin == 0 ? name : name + " " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(checkin * 1000);
	}

	static String typeName(JSONObject rule, int type) {
		boolean four = "2".equals(rule.optString("type"));
		String half = type == 1 || type == 3 ? "上午" : "下午";
		return (four ? half : "") + (isStart(type) ? "上班" : "下班");
	}

	JSONObject rule(String comId) throws BackendServer.ApiError {
		JSONObject rule = comId == null ? null : mRules.optJSONObject(comId);
		if (rule == null) {
			throw new BackendServer.ApiError(50003, "未设置考勤规则");
		}
		return rule;
	}

	List<JSONObject> users(String comId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject company = Accounts.findCompany(mServer, "com_id", comId);
		JSONArray users = company == null ? new JSONArray() : BackendServer.array(company, "users");
		for (int i = 0; i < users.length(); ++i) {
			out.add(users.optJSONObject(i));
		}
		return out;
	}

	/** The user that "uid" names, else the signed-in user. */
	JSONObject userOf(BackendServer.Request r) throws Exception {
		JSONObject me = mServer.user(r);
		String uid = r.get("uid");
		if (uid == null || uid.length() == 0) {
			return me;
		}
		JSONObject company = Accounts.findCompany(mServer, "com_id", r.get("com_id"));
		JSONObject user = Accounts.findUser(company, "uid", uid);
		if (user == null) {
			throw new BackendServer.ApiError(50004, "用户不存在");
		}
		return user;
	}

	/** [first day, first day of the next month) in milliseconds, of "yyyyMM" (this month when empty). */
	static long[] month(String yyyyMM) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now());
		if (yyyyMM != null && yyyyMM.length() == 6) {
			c.set(Calendar.YEAR, Integer.parseInt(yyyyMM.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(yyyyMM.substring(4)) - 1);
		}
		c.set(Calendar.DAY_OF_MONTH, 1);
		long start = dayStart(c.getTimeInMillis());
		c.add(Calendar.MONTH, 1);
		return new long[] {start, dayStart(c.getTimeInMillis())};
	}

	static long dayStart(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long addDays(long day, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}
}
