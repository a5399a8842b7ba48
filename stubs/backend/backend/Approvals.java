/*
 * Part of the backend stand-in: approval requests of the four kinds (leave /leave/*, fee
 * applications /cost/*, reimbursements /restitution/*, business trips /travel/*). It keeps the
 * requests of approvals.json and those it is sent, each with its approval steps (process_list,
 * the submitter excluded: the app adds that entry itself), and computes a request's status from
 * the approvals it receives. Statuses: "2" waiting, "1" passed, "3" refused; a step has the same
 * codes. editmode: 1 the requester may still change it (no step decided yet), 2 the last approver
 * chose the next one and may change that choice, 0 otherwise.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Approvals {

	static final int ERROR_NOT_FOUND = 40401;
	static final int ERROR_NOT_ALLOWED = 40301;
	static final int ERROR_MISSING = 40001;
	static final int PAGE = 20;

	/** Each server's requests, by kind (what tests read back). */
	static final java.util.Map<BackendServer, JSONObject> sData = new java.util.WeakHashMap<BackendServer, JSONObject>();

	static void register(final BackendServer server) {
		final JSONObject data = server.moduleData("approvals");
		sData.put(server, data);
		// kind, the path of its detail, its function id
		String[][] kinds = {{"leave", "/detail", "2"}, {"cost", "/detail", "6"}, {"restitution", "/details", "7"}, {"travel", "/detail", "3"}};
		for (String[] kind : kinds) {
			final String name = kind[0];
			final JSONArray types = BackendServer.array(data, name + "_types");
			final JSONArray requests = BackendServer.array(data, name);
			final String prefix = "/" + name;
			final JSONArray fields = Fields.fields(server, "fields", kind[2]);
			// seed requests name their function's fields with "FIELDS"
			for (int i = 0; i < requests.length(); ++i) {
				JSONObject seed = requests.optJSONObject(i);
				if ("FIELDS".equals(seed.opt("ext_field"))) {
					seed.remove("ext_field");
					try {
						seed.put("ext_field", fields);
					} catch (Exception e) {
					}
				}
			}
			server.route(prefix + "/gettype", request -> {
				server.user(request);
				return new JSONObject().put("list", types);
			});
			server.route(prefix + "/list", request -> list(server, requests, request));
			server.route(prefix + kind[1], request -> {
				server.user(request);
				return find(requests, request.get("id"));
			});
			BackendServer.Handler add = request -> {
				JSONObject user = server.user(request);
				String id = request.get("id");
				JSONObject item;
				if (id == null || id.length() == 0) {
					item = new JSONObject().put("id", String.valueOf(System.currentTimeMillis() + requests.length()));
					item.put("uid", user.getString("uid")).put("uname", user.optString("name"));
					item.put("time_create", now());
					requests.put(item);
				} else {
					item = find(requests, id);
					checkOwner(item, user);
				}
				fill(item, request, types);
				// the function's fields go with each request (the detail reads approve_remark there)
				item.put("ext_field", fields);
				return item;
			};
			server.route(prefix + "/add", add);
			server.route(prefix + "/adds", add);
			server.route(prefix + "/update", add);
			server.route(prefix + "/del", request -> {
				JSONObject user = server.user(request);
				JSONObject item = find(requests, request.get("id"));
				checkOwner(item, user);
				for (int i = 0; i < requests.length(); ++i) {
					if (requests.getJSONObject(i) == item) {
						requests.remove(i);
						break;
					}
				}
				return new JSONObject();
			});
			server.route(prefix + "/approve", request -> approve(server.user(request), find(requests, request.get("id")), request));
		}
	}

	/** My requests and those I approve (me_approve 1), only those I approve (2) or only mine (3). */
	static JSONObject list(BackendServer server, JSONArray requests, BackendServer.Request request) throws Exception {
		JSONObject user = server.user(request);
		String me = user.getString("uid");
		String meApprove = request.get("me_approve", "1");
		String status = request.get("status", "0");
		String uid = request.get("uid", "-1");
		long start = Long.parseLong(request.get("time_start", "0"));
		long end = Long.parseLong(request.get("time_end", "0"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = requests.length() - 1; i >= 0; --i) {
			JSONObject item = requests.getJSONObject(i);
			boolean mine = me.equals(item.optString("uid"));
			boolean approver = isApprover(item, me);
			if ("2".equals(meApprove) ? !approver : "3".equals(meApprove) ? !mine : !(mine || approver)) {
				continue;
			}
			if (!"0".equals(status) && !status.equals(item.optString("status"))) {
				continue;
			}
			if (!"-1".equals(uid) && !uid.equals(item.optString("uid"))) {
				continue;
			}
			long time = item.optLong("time_create");
			if ((start > 0 && time < start) || (end > 0 && time > end)) {
				continue;
			}
			out.add(item);
		}
		out.sort((a, b) -> Long.compare(b.optLong("time_modified"), a.optLong("time_modified")));
		int offset = Integer.parseInt(request.get("offset", "0"));
		JSONArray list = new JSONArray();
		for (int i = offset; i < out.size() && i < offset + PAGE; ++i) {
			list.put(out.get(i));
		}
		return new JSONObject().put("list", list).put("offset", String.valueOf(offset + list.length()))
				.put("hasmore", offset + list.length() < out.size() ? 1 : 0);
	}

	/** Takes the sent fields; the approvers (approval_id "a,b", approval_name) become waiting steps. */
	static void fill(JSONObject item, BackendServer.Request request, JSONArray types) throws Exception {
		String type = request.get("type_id");
		String approvers = request.get("approval_id");
		JSONArray data = request.get("data") == null ? null : new JSONArray(request.get("data"));
		if (data == null && (type == null || type.length() == 0)) {
			throw new BackendServer.ApiError(ERROR_MISSING, "请选择类型");
		}
		if (approvers == null || approvers.length() == 0) {
			throw new BackendServer.ApiError(ERROR_MISSING, "请选择审批人");
		}
		if (data != null) {
			// reimbursement: one line per detail group, the total as the request's cost
			double total = 0;
			for (int i = 0; i < data.length(); ++i) {
				JSONObject line = data.getJSONObject(i);
				line.put("type", line.optString("type_id"));
				line.put("typename", typeName(types, line.optString("type_id")));
				line.put("pics", pics(line.optString("pics")));
				total += line.optDouble("cost", 0);
			}
			item.put("data", data);
			item.put("cost", new java.math.BigDecimal(total).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
			item.put("typename", data.length() > 0 ? data.getJSONObject(0).optString("typename") : "");
		} else {
			item.put("type", type).put("typename", typeName(types, type));
		}
		for (String key : new String[] {"start_time", "end_time", "hours", "cost", "explain"}) {
			if (request.get(key) != null) {
				item.put(key, request.get(key));
			}
		}
		item.put("pics", pics(request.get("pics")));
		item.put("approval_id", approvers).put("approval_name", request.get("approval_name", ""));
		String[] ids = approvers.split(",");
		String[] names = request.get("approval_name", "").split(",");
		JSONArray steps = new JSONArray();
		JSONArray det = new JSONArray();
		for (int i = 0; i < ids.length; ++i) {
			JSONArray users = users(ids[i], i < names.length ? names[i] : "");
			steps.put(new JSONObject().put("user", users).put("status", "2"));
			det.put(new JSONObject().put("user", users(ids[i], i < names.length ? names[i] : "")));
		}
		item.put("process_list", steps).put("process_det", det);
		item.put("status", "2").put("editmode", 1).put("time_modified", now());
	}

	/** type 1 agree (with approval_id: hand on to that next approver), 2 refuse, 3 the last approver changes the next one. */
	static JSONObject approve(JSONObject user, JSONObject item, BackendServer.Request request) throws Exception {
		String me = user.getString("uid");
		String type = request.get("type", "");
		String next = request.get("approval_id");
		JSONArray steps = item.getJSONArray("process_list");
		int wait = -1;
		for (int i = 0; i < steps.length() && wait < 0; ++i) {
			if ("2".equals(steps.getJSONObject(i).optString("status"))) {
				wait = i;
			}
		}
		if (!"2".equals(item.optString("status")) || wait < 0) {
			throw new BackendServer.ApiError(ERROR_NOT_ALLOWED, "该申请已审批");
		}
		JSONObject step = steps.getJSONObject(wait);
		if ("3".equals(type)) {
			JSONObject prev = wait > 0 ? steps.getJSONObject(wait - 1) : null;
			if (prev == null || item.optInt("editmode") != 2 || !me.equals(lastUser(prev))) {
				throw new BackendServer.ApiError(ERROR_NOT_ALLOWED, "无权修改审批人");
			}
			steps.remove(wait);
			if (next == null || next.length() == 0) {
				item.put("status", "1").put("editmode", 0);
			} else {
				steps.put(new JSONObject().put("user", users(next, request.get("approval_name", ""))).put("status", "2"));
			}
		} else {
			if (!me.equals(lastUser(step))) {
				throw new BackendServer.ApiError(ERROR_NOT_ALLOWED, "无权审批");
			}
			step.put("time", now()).put("remark", request.get("approve_remark", ""));
			if ("2".equals(type)) {
				step.put("status", "3");
				item.put("status", "3").put("editmode", 0);
			} else if ("1".equals(type)) {
				step.put("status", "1");
				if (next != null && next.length() > 0) {
					steps.put(new JSONObject().put("user", users(next, request.get("approval_name", ""))).put("status", "2"));
					item.put("editmode", 2);
				} else {
					item.put("editmode", 0);
					if (wait == steps.length() - 1) {
						item.put("status", "1");
					}
				}
			} else {
				throw new BackendServer.ApiError(ERROR_MISSING, "type?");
			}
		}
		item.put("time_approval", now()).put("time_modified", now());
		return new JSONObject();
	}

	static boolean isApprover(JSONObject item, String uid) {
		JSONArray steps = item.optJSONArray("process_list");
		for (int i = 0; steps != null && i < steps.length(); ++i) {
			if (uid.equals(lastUser(steps.optJSONObject(i)))) {
				return true;
			}
		}
		return false;
	}

	static String lastUser(JSONObject step) {
		JSONArray users = step.optJSONArray("user");
		return users == null || users.length() == 0 ? null : users.optJSONObject(users.length() - 1).optString("id");
	}

	static JSONArray users(String id, String name) throws Exception {
		return new JSONArray().put(new JSONObject().put("id", id).put("name", name));
	}

	static JSONArray pics(String value) {
		JSONArray ja = new JSONArray();
		// the fill screens send a JSON array of the uploaded urls
		if (value != null && value.startsWith("[")) {
			try {
				return new JSONArray(value);
			} catch (Exception e) {
				return ja;
			}
		}
		if (value != null && value.length() > 0) {
			for (String s : value.split(",")) {
				ja.put(s);
			}
		}
		return ja;
	}

	static String typeName(JSONArray types, String id) {
		for (int i = 0; i < types.length(); ++i) {
			if (types.optJSONObject(i).optString("id").equals(id)) {
				return types.optJSONObject(i).optString("name");
			}
		}
		return "";
	}

	static JSONObject find(JSONArray requests, String id) throws Exception {
		for (int i = 0; i < requests.length(); ++i) {
			if (requests.getJSONObject(i).optString("id").equals(id)) {
				return requests.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NOT_FOUND, "该申请不存在");
	}

	static void checkOwner(JSONObject item, JSONObject user) throws Exception {
		if (!user.getString("uid").equals(item.optString("uid"))) {
			throw new BackendServer.ApiError(ERROR_NOT_ALLOWED, "只能修改自己的申请");
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The requests of a kind (leave, cost, restitution, travel) as the stand-in holds them. */
	public static JSONArray requests(BackendServer server, String kind) {
		return BackendServer.array(sData.get(server), kind);
	}
}
