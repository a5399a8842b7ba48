/*
 * Part of the backend stand-in: tasks (/task/*) and the add right of a function (/index/opauth).
 * Tasks are kept per company, newest first, starting from the seed tasks of task.json. A task
 * holds its assigner ("assign_uid"), its workers ("uids") and each worker's state in "states"
 * (1 not seen, 2 to be completed, 3 completed).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Tasks {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_TASK = 31001;
	static final int ERROR_NOT_ASSIGNER = 31002;
	static final int ERROR_NOT_WORKER = 31003;
	static final int ERROR_NOT_OWN_COMMENT = 31004;
	static final int ERROR_EMPTY = 31005;

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("task");
		final JSONObject store = new JSONObject();
		// new summaries are numbered above the seed's
		int seedSumma = 5000;
		JSONArray seeds = BackendServer.array(seed, "tasks");
		for (int i = 0; i < seeds.length(); ++i) {
			JSONArray summaries = BackendServer.array(seeds.optJSONObject(i), "summaries");
			for (int j = 0; j < summaries.length(); ++j) {
				seedSumma = Math.max(seedSumma, Integer.parseInt(summaries.optJSONObject(j).optString("id")));
			}
		}
		final int firstSumma = seedSumma;

		// leaders may add in every function that asks
		server.route("/index/opauth", request -> new JSONObject().put("add_auth", server.user(request).optBoolean("isleader")));

		server.route("/task/add", request -> {
			JSONObject user = server.user(request);
			JSONArray all = tasks(server, store, seed, request);
			String id = request.get("id", "");
			JSONObject task = id.length() > 0 ? find(all, id) : null;
			if (task == null) {
				int next = store.optInt("next_id", 2000) + 1;
				store.put("next_id", next);
				task = new JSONObject().put("id", String.valueOf(next)).put("assign_uid", user.getString("uid"))
						.put("create_time", System.currentTimeMillis() / 1000).put("states", new JSONObject())
						.put("replies", new JSONArray());
				// newest first
				JSONArray list = new JSONArray().put(task);
				for (int i = 0; i < all.length(); ++i) {
					list.put(all.get(i));
				}
				store.put(request.get("com_id"), list);
			} else if (!task.getString("assign_uid").equals(user.getString("uid"))) {
				throw new BackendServer.ApiError(ERROR_NOT_ASSIGNER, "只有指派人可以修改任务");
			}
			task.put("content", request.get("content", ""));
			task.put("end_time", Long.parseLong(request.get("end_time", "0")));
			JSONArray uids = new JSONArray();
			JSONObject states = task.getJSONObject("states");
			// the workers picked, and the user's subordinates in each department picked (as the picker counts them)
			java.util.List<String> workers = new java.util.ArrayList<String>(java.util.Arrays.asList(request.get("uid", "").split(",")));
			AddressBooks.Org org = AddressBooks.org(server, server.moduleData("addressbooks"), request);
			java.util.Set<String> subordinates = org.subordinates();
			for (String dept : request.get("dept_id", "").split(",")) {
				for (JSONObject p : org.people()) {
					if (!dept.isEmpty() && org.inDept(p, dept) && subordinates.contains(p.getString("uid"))) {
						workers.add(p.getString("uid"));
					}
				}
			}
			for (String uid : workers) {
				if (uid.length() > 0 && !has(uids, uid)) {
					uids.put(uid);
					if (!states.has(uid)) {
						states.put(uid, "1");
					}
				}
			}
			task.put("uids", uids);
			// the workers, for the chat's work items
			return item(server, task, user, request).put("uids", uids);
		});

		server.route("/task/list", request -> {
			JSONObject user = server.user(request);
			String me = user.getString("uid");
			String viewType = request.get("view_type", "2");
			String status = request.get("status", "0");
			String uid = request.get("uid", "");
			long start = Long.parseLong(request.get("time_start", "").isEmpty() ? "0" : request.get("time_start"));
			long end = Long.parseLong(request.get("time_end", "").isEmpty() ? "0" : request.get("time_end"));
			JSONArray all = tasks(server, store, seed, request);
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				JSONObject t = all.getJSONObject(i);
				boolean mine = t.getString("assign_uid").equals(me);
				boolean toMe = has(t.getJSONArray("uids"), me);
				boolean show;
				if ("1".equals(viewType)) {
					show = mine;
				} else if ("2".equals(viewType)) {
					show = toMe;
				} else if ("4".equals(viewType)) {
					show = !mine && !toMe && isSubordinate(server, request, t.getString("assign_uid"), me);
				} else {
					show = mine || toMe;
				}
				// the person is a worker (executor find) or the assigner (assigner find); the own uid (a
				// worker's "mine" list) finds no one else
				if (show && uid.length() > 0 && !uid.equals(me)) {
					show = "1".equals(viewType) || "3".equals(viewType) ? has(t.getJSONArray("uids"), uid)
							: t.getString("assign_uid").equals(uid);
				}
				long time = t.getLong("create_time");
				if (show && start > 0 && (time < start || (end > 0 && time > end))) {
					show = false;
				}
				if (show && !"0".equals(status) && status.length() > 0 && !status.equals(status(t, me))) {
					show = false;
				}
				if (show) {
					hits.put(item(server, t, user, request));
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

		// a worker who opens the task has seen it (the chat's status look-up sends is_view 0)
		server.route("/task/det", request -> {
			JSONObject user = server.user(request);
			JSONObject t = find(tasks(server, store, seed, request), request.get("id"));
			String me = user.getString("uid");
			if ("1".equals(t.getJSONObject("states").optString(me)) && !"0".equals(request.get("is_view", "1"))) {
				t.getJSONObject("states").put(me, "2");
			}
			return detail(server, t, user, request);
		});

		server.route("/task/del", request -> {
			JSONObject user = server.user(request);
			JSONArray all = tasks(server, store, seed, request);
			JSONObject t = find(all, request.get("id"));
			if (!t.getString("assign_uid").equals(user.getString("uid"))) {
				throw new BackendServer.ApiError(ERROR_NOT_ASSIGNER, "只有指派人可以删除任务");
			}
			for (int i = 0; i < all.length(); ++i) {
				if (all.getJSONObject(i) == t) {
					all.remove(i);
					break;
				}
			}
			return new JSONObject();
		});

		// a reminder to the workers that have not finished (or to the one named)
		server.route("/task/notice", request -> {
			JSONObject user = server.user(request);
			JSONObject t = find(tasks(server, store, seed, request), request.get("task_id"));
			if (!t.getString("assign_uid").equals(user.getString("uid"))) {
				throw new BackendServer.ApiError(ERROR_NOT_ASSIGNER, "只有指派人可以提醒");
			}
			JSONArray notices = t.has("notices") ? t.getJSONArray("notices") : new JSONArray();
			notices.put(new JSONObject().put("uid", request.get("uid", "")).put("time", System.currentTimeMillis() / 1000));
			t.put("notices", notices);
			return new JSONObject();
		});

		// a worker's summary of the task: added, or changed by its id; the worker has finished
		server.route("/task/addsummarize", request -> {
			JSONObject user = server.user(request);
			String me = user.getString("uid");
			JSONObject t = find(tasks(server, store, seed, request), request.get("task_id"));
			if (!has(t.getJSONArray("uids"), me)) {
				throw new BackendServer.ApiError(ERROR_NOT_WORKER, "你不是该任务的执行人");
			}
			JSONArray summaries = summaries(t);
			JSONObject summary = null;
			for (int i = 0; i < summaries.length(); ++i) {
				if (summaries.getJSONObject(i).getString("uid").equals(me)) {
					summary = summaries.getJSONObject(i);
				}
			}
			if (summary == null) {
				int next = store.optInt("next_summa_id", firstSumma) + 1;
				store.put("next_summa_id", next);
				summary = new JSONObject().put("id", String.valueOf(next)).put("uid", me).put("comments", new JSONArray());
				summaries.put(summary);
			}
			summary.put("summarize", request.get("summarize", ""));
			String pics = request.get("pics", "");
			summary.put("pics", pics.isEmpty() ? new JSONArray() : new JSONArray(pics));
			summary.put("time", System.currentTimeMillis() / 1000);
			t.getJSONObject("states").put(me, "3");
			return summaryView(server, request, summary);
		});

		server.route("/task/finishlist", request -> {
			server.user(request);
			JSONObject t = find(tasks(server, store, seed, request), request.get("task_id"));
			JSONArray summaries = summaries(t);
			JSONArray list = new JSONArray();
			for (int i = 0; i < summaries.length(); ++i) {
				list.put(summaryView(server, request, summaries.getJSONObject(i)));
			}
			return new JSONObject().put("finish_num", list.length()).put("list", list).put("offset", String.valueOf(list.length()))
					.put("hasmore", 0);
		});

		server.route("/task/finishdet", request -> {
			server.user(request);
			JSONObject summary = summary(tasks(server, store, seed, request), request.get("id"));
			JSONObject jo = summaryView(server, request, summary);
			JSONArray list = new JSONArray();
			JSONArray comments = summary.getJSONArray("comments");
			for (int i = 0; i < comments.length(); ++i) {
				list.put(commentView(server, request, comments.getJSONObject(i)));
			}
			return jo.put("list", list).put("offset", String.valueOf(list.length())).put("hasmore", 0);
		});

		// a comment on a summary; the summary's writer (or the assigner, when the writer answers) gets it as a reply
		server.route("/task/addsummacomm", request -> {
			JSONObject user = server.user(request);
			String me = user.getString("uid");
			JSONArray all = tasks(server, store, seed, request);
			JSONObject summary = summary(all, request.get("summa_id"));
			if (request.get("content", "").trim().isEmpty()) {
				throw new BackendServer.ApiError(ERROR_EMPTY, "评论内容不能为空");
			}
			int next = store.optInt("next_comm_id", 7000) + 1;
			store.put("next_comm_id", next);
			JSONObject comment = new JSONObject().put("id", String.valueOf(next)).put("uid", me)
					.put("content", request.get("content")).put("time", System.currentTimeMillis() / 1000);
			summary.getJSONArray("comments").put(comment);
			JSONObject t = taskOf(all, summary);
			String to = summary.getString("uid").equals(me) ? t.getString("assign_uid") : summary.getString("uid");
			JSONArray replies = store.has("replies") ? store.getJSONArray("replies") : new JSONArray();
			replies.put(new JSONObject(comment.toString()).put("to", to).put("task_id", t.getString("id"))
					.put("summa_id", summary.getString("id")));
			store.put("replies", replies);
			return commentView(server, request, comment);
		});

		server.route("/task/delsummacomm", request -> {
			JSONObject user = server.user(request);
			JSONObject summary = summary(tasks(server, store, seed, request), request.get("summa_id"));
			JSONArray comments = summary.getJSONArray("comments");
			for (int i = 0; i < comments.length(); ++i) {
				JSONObject c = comments.getJSONObject(i);
				if (c.getString("id").equals(request.get("comm_id"))) {
					if (!c.getString("uid").equals(user.getString("uid"))) {
						throw new BackendServer.ApiError(ERROR_NOT_OWN_COMMENT, "只能删除自己的评论");
					}
					comments.remove(i);
					// and from the replies it was sent as
					JSONArray replies = store.has("replies") ? store.getJSONArray("replies") : new JSONArray();
					for (int j = replies.length() - 1; j >= 0; --j) {
						if (replies.getJSONObject(j).getString("id").equals(c.getString("id"))) {
							replies.remove(j);
						}
					}
					return new JSONObject();
				}
			}
			throw new BackendServer.ApiError(ERROR_NO_TASK, "评论不存在");
		});

		// the replies sent to the user, newest first
		server.route("/task/newreply", request -> {
			JSONObject user = server.user(request);
			JSONArray replies = store.has("replies") ? store.getJSONArray("replies") : new JSONArray();
			JSONArray list = new JSONArray();
			for (int i = replies.length() - 1; i >= 0; --i) {
				JSONObject r = replies.getJSONObject(i);
				if (r.getString("to").equals(user.getString("uid"))) {
					list.put(commentView(server, request, r).put("task_id", r.getString("task_id")).put("summa_id", r.getString("summa_id")));
				}
			}
			return new JSONObject().put("list", list).put("offset", String.valueOf(list.length())).put("hasmore", 0);
		});
	}

	static JSONArray summaries(JSONObject t) throws Exception {
		if (!t.has("summaries")) {
			t.put("summaries", new JSONArray());
		}
		return t.getJSONArray("summaries");
	}

	static JSONObject summary(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			JSONArray summaries = summaries(all.getJSONObject(i));
			for (int j = 0; j < summaries.length(); ++j) {
				if (summaries.getJSONObject(j).getString("id").equals(id)) {
					return summaries.getJSONObject(j);
				}
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_TASK, "总结不存在");
	}

	static JSONObject taskOf(JSONArray all, JSONObject summary) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			JSONArray summaries = summaries(all.getJSONObject(i));
			for (int j = 0; j < summaries.length(); ++j) {
				if (summaries.get(j) == summary) {
					return all.getJSONObject(i);
				}
			}
		}
		return null;
	}

	static JSONObject summaryView(BackendServer server, BackendServer.Request request, JSONObject summary) throws Exception {
		return new JSONObject().put("id", summary.getString("id")).put("uid", summary.getString("uid"))
				.put("uname", name(server, request, summary.getString("uid"))).put("time", summary.optLong("time"))
				.put("summarize", summary.optString("summarize")).put("pics", summary.optJSONArray("pics"))
				.put("comm_num", String.valueOf(summary.getJSONArray("comments").length()));
	}

	static JSONObject commentView(BackendServer server, BackendServer.Request request, JSONObject c) throws Exception {
		return new JSONObject().put("id", c.getString("id")).put("uid", c.getString("uid"))
				.put("uname", name(server, request, c.getString("uid"))).put("content", c.getString("content"))
				.put("time", c.getLong("time"));
	}

	/** The company's tasks, filled from the seed the first time. */
	static JSONArray tasks(BackendServer server, JSONObject store, JSONObject seed, BackendServer.Request request) throws Exception {
		server.user(request);
		String comId = request.get("com_id");
		if (!store.has(comId)) {
			JSONArray list = new JSONArray();
			JSONArray seeds = seed.optJSONArray("tasks");
			for (int i = 0; seeds != null && i < seeds.length(); ++i) {
				JSONObject t = new JSONObject(seeds.getJSONObject(i).toString());
				// seed times are "seconds ago"
				long now = System.currentTimeMillis() / 1000;
				t.put("create_time", now - t.optLong("created_ago"));
				t.put("end_time", now + t.optLong("ends_in"));
				if (!t.has("replies")) {
					t.put("replies", new JSONArray());
				}
				list.put(t);
			}
			store.put(comId, list);
		}
		return store.getJSONArray(comId);
	}

	static JSONObject find(JSONArray all, String id) throws BackendServer.ApiError {
		for (int i = 0; i < all.length(); ++i) {
			JSONObject t = all.optJSONObject(i);
			if (t != null && t.optString("id").equals(id)) {
				return t;
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_TASK, "任务不存在");
	}

	static boolean has(JSONArray values, String value) {
		for (int i = 0; i < values.length(); ++i) {
			if (values.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** The name of one of the company's people (users and the organisation's people). */
	static String name(BackendServer server, BackendServer.Request request, String uid) throws Exception {
		JSONObject u = AddressBooks.org(server, server.moduleData("addressbooks"), request).person(uid);
		return u == null ? uid : u.optString("name", uid);
	}

	static boolean isSubordinate(BackendServer server, BackendServer.Request request, String uid, String leader) throws Exception {
		JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
		for (int i = 0; company != null && i < 10; ++i) {
			JSONObject u = Accounts.findUser(company, "uid", uid);
			if (u == null || !u.has("leader")) {
				return false;
			}
			uid = u.getString("leader");
			if (uid.equals(leader)) {
				return true;
			}
		}
		return false;
	}

	/** The user's state of the task: the own one for a worker, else finished when all finished. */
	static String status(JSONObject t, String me) throws Exception {
		JSONObject states = t.getJSONObject("states");
		if (states.has(me)) {
			return states.getString(me);
		}
		String worst = "3";
		JSONArray uids = t.getJSONArray("uids");
		for (int i = 0; i < uids.length(); ++i) {
			String s = states.optString(uids.getString(i), "1");
			if (s.compareTo(worst) < 0) {
				worst = s;
			}
		}
		return worst;
	}

	/** A row of the list (TaskActivity.Task). */
	static JSONObject item(BackendServer server, JSONObject t, JSONObject user, BackendServer.Request request) throws Exception {
		String me = user.getString("uid");
		JSONArray uids = t.getJSONArray("uids");
		int finished = 0;
		for (int i = 0; i < uids.length(); ++i) {
			if ("3".equals(t.getJSONObject("states").optString(uids.getString(i)))) {
				++finished;
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("id", t.getString("id"));
		jo.put("content", t.optString("content"));
		jo.put("create_time", t.getLong("create_time"));
		jo.put("end_time", t.getLong("end_time"));
		jo.put("uid", uids.length() > 0 ? uids.getString(0) : "");
		jo.put("uname", uids.length() > 0 ? name(server, request, uids.getString(0)) : "");
		jo.put("person_num", String.valueOf(uids.length()));
		jo.put("finish_num", String.valueOf(finished));
		jo.put("assign_uname", name(server, request, t.getString("assign_uid")));
		jo.put("type", t.getString("assign_uid").equals(me) ? 2 : has(uids, me) ? 1 : 3);
		jo.put("status", status(t, me));
		return jo;
	}

	static JSONArray users(BackendServer server, BackendServer.Request request, JSONArray uids) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < uids.length(); ++i) {
			out.put(new JSONObject().put("uid", uids.getString(i)).put("name", name(server, request, uids.getString(i))));
		}
		return out;
	}

	/** The detail (TaskDetailActivity.TaskDetail): the people by state. */
	static JSONObject detail(BackendServer server, JSONObject t, JSONObject user, BackendServer.Request request) throws Exception {
		JSONObject jo = item(server, t, user, request);
		String me = user.getString("uid");
		JSONArray uids = t.getJSONArray("uids");
		JSONArray noView = new JSONArray();
		JSONArray will = new JSONArray();
		JSONArray finish = new JSONArray();
		for (int i = 0; i < uids.length(); ++i) {
			String s = t.getJSONObject("states").optString(uids.getString(i), "1");
			("3".equals(s) ? finish : "2".equals(s) ? will : noView).put(uids.getString(i));
		}
		jo.put("lead_user", users(server, request, new JSONArray().put(t.getString("assign_uid"))));
		jo.put("task_user", users(server, request, uids));
		jo.put("no_view", users(server, request, noView));
		jo.put("will", users(server, request, will));
		jo.put("finish", users(server, request, finish));
		// the summary shown: the own one of a worker, else the one worker's
		String writer = has(uids, me) ? me : uids.length() == 1 ? uids.getString(0) : "";
		JSONArray summaries = summaries(t);
		for (int i = 0; i < summaries.length(); ++i) {
			if (summaries.getJSONObject(i).getString("uid").equals(writer)) {
				jo.put("summa_id", summaries.getJSONObject(i).getString("id"));
			}
		}
		jo.put("is_lead", t.getString("assign_uid").equals(me));
		// the assigner may delete and change it (DetailActivity shows those buttons by is_del and editmode 1)
		jo.put("is_del", t.getString("assign_uid").equals(me));
		jo.put("editmode", t.getString("assign_uid").equals(me) ? 1 : 0);
		jo.put("is_sub_lead", !t.getString("assign_uid").equals(me) && !has(uids, me)
				&& isSubordinate(server, request, t.getString("assign_uid"), me));
		return jo;
	}
}
