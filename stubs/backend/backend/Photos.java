/*
 * Part of the backend stand-in: photo reports (/photo/*). Reports are kept per company, newest
 * first, starting from the seed reports of photo.json; the types come from there too.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class Photos {

	static final int PAGE_SIZE = 10;
	static final int ERROR_NO_PHOTO = 30001;
	static final int ERROR_NOT_OWN = 30002;
	/** Params that the app adds to every request and are not part of a report. */
	static final Set<String> COMMON = new HashSet<String>(Arrays.asList("com_id", "user", "offset", "id", "data_type"));

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("photo");
		final JSONObject store = new JSONObject();

		server.route("/photo/typelist", request -> {
			server.user(request);
			return new JSONObject().put("list", seed.optJSONArray("types") == null ? new JSONArray() : seed.getJSONArray("types"));
		});
		server.route("/photo/list", request -> {
			JSONObject user = server.user(request);
			JSONArray all = photos(server, store, seed, request);
			JSONArray hits = new JSONArray();
			for (int i = 0; i < all.length(); ++i) {
				if (matches(all.getJSONObject(i), request)) {
					hits.put(view(all.getJSONObject(i), user));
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
		server.route("/photo/add", request -> {
			JSONObject user = server.user(request);
			JSONArray all = photos(server, store, seed, request);
			JSONObject photo = new JSONObject();
			fill(photo, request);
			int next = store.optInt("next_id", 1000) + 1;
			store.put("next_id", next);
			photo.put("id", String.valueOf(next));
			photo.put("uid", user.getString("uid"));
			photo.put("uname", user.optString("name"));
			photo.put("time", System.currentTimeMillis() / 1000);
			// newest first
			JSONArray list = new JSONArray().put(photo);
			for (int i = 0; i < all.length(); ++i) {
				list.put(all.get(i));
			}
			store.put(request.get("com_id"), list);
			return view(photo, user);
		});
		server.route("/photo/detail", request -> view(find(photos(server, store, seed, request), request.get("id")),
				server.user(request)));
		server.route("/photo/edit", request -> {
			JSONObject photo = own(find(photos(server, store, seed, request), request.get("id")), server.user(request));
			fill(photo, request);
			return view(photo, server.user(request));
		});
		server.route("/photo/del", request -> {
			JSONArray all = photos(server, store, seed, request);
			own(find(all, request.get("id")), server.user(request));
			for (int i = 0; i < all.length(); ++i) {
				if (all.getJSONObject(i).optString("id").equals(request.get("id"))) {
					all.remove(i);
					break;
				}
			}
			return new JSONObject();
		});
	}

	/** The company's reports: the seed's on first use, then what was sent. */
	static JSONArray photos(BackendServer server, JSONObject store, JSONObject seed, BackendServer.Request request) throws Exception {
		server.user(request);
		String comId = request.get("com_id");
		if (!store.has(comId)) {
			JSONArray copy = new JSONArray(seed.optJSONArray("photos") == null ? "[]" : seed.getJSONArray("photos").toString());
			store.put(comId, copy);
		}
		return store.getJSONArray(comId);
	}

	static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); ++i) {
			if (all.getJSONObject(i).optString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new BackendServer.ApiError(ERROR_NO_PHOTO, "该记录已被删除");
	}

	/** A copy for the user: only the sender may edit (editmode 1) and delete (is_del) it. */
	static JSONObject view(JSONObject photo, JSONObject user) throws Exception {
		JSONObject jo = new JSONObject(photo.toString());
		boolean mine = photo.optString("uid").equals(user.optString("uid"));
		jo.put("editmode", mine ? 1 : 0);
		jo.put("is_del", mine);
		return jo;
	}

	static JSONObject own(JSONObject photo, JSONObject user) throws Exception {
		if (!photo.optString("uid").equals(user.optString("uid"))) {
			throw new BackendServer.ApiError(ERROR_NOT_OWN, "只能修改自己的记录");
		}
		return photo;
	}

	/** The report's fields from what the app posts; "photo" is a JSON array of urls. */
	static void fill(JSONObject photo, BackendServer.Request request) throws Exception {
		for (String key : request.mParams.keySet()) {
			if (COMMON.contains(key)) {
				continue;
			}
			String value = request.get(key);
			if ("photo".equals(key)) {
				photo.put(key, new JSONArray(value.length() == 0 ? "[]" : value));
			} else {
				photo.put(key, value);
			}
		}
	}

	/** The list's filters: sender (uid), client (cli_id), type and time range (seconds). */
	static boolean matches(JSONObject photo, BackendServer.Request request) {
		String uid = request.get("uid", "");
		if (uid.length() > 0 && !Arrays.asList(uid.split(",")).contains(photo.optString("uid"))) {
			return false;
		}
		String cliId = request.get("cli_id", "");
		if (cliId.length() > 0 && !cliId.equals(photo.optString("cli_id"))) {
			return false;
		}
		String type = request.get("photo_type_id", "");
		if (type.length() > 0 && !type.equals(photo.optString("photo_type_id"))) {
			return false;
		}
		long time = photo.optLong("time");
		String start = request.get("time_start", "");
		String end = request.get("time_end", "");
		if (start.length() > 0 && time < Long.parseLong(start)) {
			return false;
		}
		return end.length() == 0 || time <= Long.parseLong(end);
	}
}
