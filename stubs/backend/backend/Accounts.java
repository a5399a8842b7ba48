/*
 * Part of the backend stand-in: the server list (/special/getapi) and the login (/index/login),
 * answered from the companies and users of the data file.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

class Accounts {

	static final int ERROR_NO_COMPANY = 11003;
	static final int ERROR_PASSWORD = 20001;
	static final int ERROR_TRIAL_EXPIRED = 20003;

	static void register(final BackendServer server) {
		server.route("/special/getapi", request -> {
			JSONObject company = findCompany(server, "com_name", request.get("com_name"));
			if (company == null) {
				throw new BackendServer.ApiError(ERROR_NO_COMPANY, "企业代码不存在");
			}
			JSONObject jo = new JSONObject();
			jo.put("com_id", company.getString("com_id"));
			jo.put("url", server.getApiBase());
			return jo;
		});
		server.route("/index/login", request -> {
			JSONObject company = findCompany(server, "com_id", request.get("com_id"));
			JSONObject user = company == null ? null : findUser(company, "account", request.get("account"));
			if (user == null || !md5(user.getString("pwd")).equalsIgnoreCase(request.get("pwd", ""))) {
				throw new BackendServer.ApiError(ERROR_PASSWORD, "用户名或密码错误");
			}
			checkTrial(user);
			return loginResult(company, user);
		});
		// The view type of a function's list: 1/4 all staff, 2 subordinates, 3 only the own ones.
		server.route("/index/auth", request -> {
			JSONObject user = server.user(request);
			JSONObject jo = new JSONObject();
			// a user's view type of one function, else of all: 1 all staff, 2 subordinates, 3 own only
			JSONObject types = user.optJSONObject("view_types");
			int type = user.optInt("view_type", user.optBoolean("isleader") ? 2 : 3);
			jo.put("view_type", types == null ? type : types.optInt(request.get("fun_id", ""), type));
			return jo;
		});
	}

	static JSONObject loginResult(JSONObject company, JSONObject user) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("uid", user.getString("uid"));
		jo.put("name", user.optString("name"));
		jo.put("avatar", user.optString("avatar"));
		jo.put("home_name", company.optString("home_name", company.getString("com_name")));
		jo.put("isleader", user.optBoolean("isleader"));
		jo.put("show_manage", user.optBoolean("show_manage"));
		jo.put("dept_root", company.optString("dept_root"));
		jo.put("locauth", user.optInt("locauth"));
		jo.put("buyfunids", company.optJSONArray("buyfunids") == null ? new JSONArray() : company.getJSONArray("buyfunids"));
		jo.put("fun_list", company.optJSONArray("fun_list") == null ? new JSONArray() : company.getJSONArray("fun_list"));
		jo.put("servertime", Attendance.now() / 1000);
		return jo;
	}

	/** A trial account (one with an "expire" time, ms) is refused once that time has passed. */
	static void checkTrial(JSONObject user) throws BackendServer.ApiError {
		if (user.has("expire") && user.optLong("expire") < System.currentTimeMillis()) {
			throw new BackendServer.ApiError(ERROR_TRIAL_EXPIRED, "体验账号已到期");
		}
	}

	static JSONObject findCompany(BackendServer server, String key, String value) {
		JSONArray companies = BackendServer.array(server.mData, "companies");
		for (int i = 0; i < companies.length(); ++i) {
			JSONObject company = companies.optJSONObject(i);
			if (company != null && company.optString(key).equals(value)) {
				return company;
			}
		}
		return null;
	}

	static JSONObject findUser(JSONObject company, String key, String value) {
		JSONArray users = BackendServer.array(company, "users");
		for (int i = 0; i < users.length(); ++i) {
			JSONObject user = users.optJSONObject(i);
			if (user != null && user.optString(key).equals(value)) {
				return user;
			}
		}
		return null;
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
