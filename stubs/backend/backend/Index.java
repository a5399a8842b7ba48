/*
 * Part of the backend stand-in: the view type of a function (/index/auth), its custom fields
 * (/index/field) and file uploads (/index/upload), which every function's list and fill screens
 * use.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Index {

	static void register(final BackendServer server) {
		// View type of a function: 1 all staff for a leader, 3 only the own records otherwise.
		server.route("/index/auth", request -> {
			JSONObject user = server.user(request);
			return new JSONObject().put("view_type", user.optInt("view_type", user.optBoolean("isleader") ? 1 : 3));
		});
		// Custom fields of a function: none are set up for the companies here.
		server.route("/index/field", request -> {
			server.user(request);
			return new JSONObject().put("list", new JSONArray()).put("servertime", System.currentTimeMillis() / 1000)
					.put("is_update", false);
		});
		// A posted file is kept by Multipart; the reply gives its address.
		server.route("/index/upload", request -> {
			server.user(request);
			String path = request.get("file");
			if (path == null) {
				throw new BackendServer.ApiError(30010, "no file");
			}
			return new JSONObject().put("url", server.getPrefix() + path).put("thumb", server.getPrefix() + path);
		});
	}
}
