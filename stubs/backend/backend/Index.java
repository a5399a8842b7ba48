/*
 * Part of the backend stand-in: a function's custom fields when no module holds any (/index/field;
 * modules registered later serve their own).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Index {

	static void register(final BackendServer server) {
		// Custom fields of a function: none are set up for the companies here.
		server.route("/index/field", request -> {
			server.user(request);
			return new JSONObject().put("list", new JSONArray()).put("servertime", Attendance.now() / 1000)
					.put("is_update", false);
		});
	}
}
