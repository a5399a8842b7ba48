/*
 * Part of the backend stand-in: the locate settings of a user (/index/location) and the consent to
 * tracking (/locus/agree). islocation: 0 no tracking, 1 tracking, 2 tracking asked and not yet agreed.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Locate {

	static void register(final BackendServer server) {
		server.route("/index/location", request -> {
			JSONObject user = server.user(request);
			JSONObject jo = new JSONObject();
			jo.put("islocation", user.optInt("islocation", 0));
			jo.put("uptime", user.optJSONArray("uptime") == null ? new JSONArray() : user.getJSONArray("uptime"));
			jo.put("week", user.optString("week"));
			return jo;
		});
		server.route("/locus/agree", request -> {
			JSONObject user = server.user(request);
			if (user.optInt("islocation") == 2) {
				user.put("islocation", 1);
			}
			return new JSONObject();
		});
	}
}
