/*
 * Part of the backend stand-in: a function's custom and system fields (/index/field), which every
 * fill and detail screen asks for. Each module declares the fields of its functions in its own
 * seed file beside data.json, as "fields": {"<fun_id>": [field, ...]} (and "sub_fields" for the
 * detail lines); a function with none gets an empty list.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

class Fields {

	static void register(final BackendServer server) {
		server.route("/index/field", request -> {
			server.user(request);
			String funId = request.get("fun_id", "");
			JSONObject jo = new JSONObject();
			jo.put("list", fields(server, "fields", funId));
			jo.put("sub_list", fields(server, "sub_fields", funId));
			jo.put("servertime", Attendance.now() / 1000);
			jo.put("is_update", false);
			return jo;
		});
	}

	/** The fields of the function from the first seed file that names it. */
	static JSONArray fields(BackendServer server, String key, String funId) {
		File[] files = server.mDataDir.listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File file : files) {
				JSONObject all = server.moduleData(file.getName().substring(0, file.getName().length() - 5)).optJSONObject(key);
				if (all != null && all.has(funId)) {
					return all.optJSONArray(funId);
				}
			}
		}
		return new JSONArray();
	}
}
