/*
 * Part of the backend stand-in: a user's card (/index/info), settings (avatar, password, push),
 * the update check and its package download, trial accounts (/experience/*) and the web pages
 * that the app shows in its web views (/fun/*, /manage/home, the order statistics /statisticsorder/*),
 * computed from settings.json and, for the order figures, from the orders that the orders module holds.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Settings {

	static final int ERROR_OLD_PASSWORD = 20002;
	static final int ERROR_CODE = 20010;

	/** Codes issued by /experience/code, by phone. */
	private static final Map<BackendServer, Map<String, String>> sCodes = new HashMap<BackendServer, Map<String, String>>();

	static void register(final BackendServer server) throws IOException {
		final JSONObject seed = server.moduleData("settings");
		final Map<String, String> codes = new HashMap<String, String>();
		sCodes.put(server, codes);
		final Random random = new Random();

		server.route("/index/info", request -> {
			server.user(request);
			JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
			JSONObject user = Accounts.findUser(company, "uid", request.get("id"));
			if (user == null) {
				throw new BackendServer.ApiError(20020, "用户不存在");
			}
			JSONObject jo = new JSONObject();
			for (String key : new String[] {"name", "avatar", "gender", "dept_name", "duty_name", "phone", "telephone"}) {
				jo.put(key, user.optString(key));
			}
			return jo;
		});
		server.route("/index/upload", request -> {
			server.user(request);
			String path = request.get("file");
			if (path == null) {
				throw new BackendServer.ApiError(30010, "no file");
			}
			return new JSONObject().put("url", server.getPrefix() + path).put("thumb", server.getPrefix() + path);
		});
		// the uploaded pictures, as Multipart keeps them ("/files/<id>")
		server.page("/files/", request -> new BackendServer.Page("image/jpeg",
				Multipart.FILES.get(request.mPath.substring("/files/".length()))));
		// the seed files' pictures ("/seed/…"): one plain placeholder image, seed.jpg beside data.json
		final byte[] placeholder = Files.readAllBytes(new File(server.mDataDir, "seed.jpg").toPath());
		server.page("/seed/", request -> new BackendServer.Page("image/jpeg", placeholder));
		server.route("/setting/avatar", request -> {
			JSONObject user = server.user(request);
			user.put("avatar", request.get("avatar", ""));
			return new JSONObject();
		});
		// oldpwd comes as MD5, the new one as typed.
		server.route("/setting/pwd", request -> {
			JSONObject user = server.user(request);
			if (!Accounts.md5(user.getString("pwd")).equalsIgnoreCase(request.get("oldpwd", ""))) {
				throw new BackendServer.ApiError(ERROR_OLD_PASSWORD, "原密码错误");
			}
			user.put("pwd", request.get("pwd"));
			return new JSONObject();
		});
		// The notice switches: every param but the common ones is kept.
		server.route("/setting/push", request -> {
			JSONObject user = server.user(request);
			JSONObject push = user.optJSONObject("push");
			if (push == null) {
				push = new JSONObject();
				user.put("push", push);
			}
			for (Map.Entry<String, String> e : request.mParams.entrySet()) {
				if (!"com_id".equals(e.getKey()) && !"user".equals(e.getKey())) {
					push.put(e.getKey(), e.getValue());
				}
			}
			return new JSONObject();
		});

		// The release that the stand-in holds, if any, and its package.
		server.route("/update/update", request -> {
			JSONObject release = seed.optJSONObject("release");
			JSONObject jo = new JSONObject().put("is_update", release == null ? "0" : "1");
			if (release != null) {
				jo.put("is_must", release.optString("is_must", "0"));
				jo.put("title", release.optString("title"));
				jo.put("content", release.optString("content"));
				jo.put("ver", release.getString("ver"));
				jo.put("time", System.currentTimeMillis() / 1000);
				jo.put("url", server.getPrefix() + packagePath(release));
			}
			return jo;
		});
		JSONObject release = seed.optJSONObject("release");
		if (release != null) {
			final byte[] apk = new byte[release.optInt("size", 4096)];
			random.nextBytes(apk);
			server.page(packagePath(release), request -> new BackendServer.Page("application/vnd.android.package-archive", apk));
		}

		// Trial accounts: a code per phone, then a trial user of the trial company.
		server.route("/experience/code", request -> {
			String phone = request.get("phone", "");
			if (!phone.matches("\\d{11}")) {
				throw new BackendServer.ApiError(ERROR_CODE, "手机号码不正确");
			}
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
			return new JSONObject();
		});
		server.route("/experience/login", request -> {
			String phone = request.get("phone", "");
			String code = codes.get(phone);
			if (code == null || !code.equals(request.get("code"))) {
				throw new BackendServer.ApiError(ERROR_CODE, "验证码错误");
			}
			codes.remove(phone);
			JSONObject company = trialCompany(server, seed);
			JSONObject user = Accounts.findUser(company, "account", phone);
			if (user == null) {
				JSONArray users = BackendServer.array(company, "users");
				user = new JSONObject().put("uid", String.valueOf(9000 + users.length())).put("account", phone)
						.put("name", phone).put("isleader", true).put("dept_id", "1")
						.put("expire", System.currentTimeMillis() + company.optLong("trial_days", 7) * 24 * 3600 * 1000);
				users.put(user);
			}
			// An ended trial is not renewed.
			Accounts.checkTrial(user);
			user.put("pwd", String.format("%08d", random.nextInt(100000000)));
			return new JSONObject().put("com_id", company.getString("com_id")).put("url", server.getApiBase())
					.put("account", phone).put("pwd", user.getString("pwd"));
		});
		// Seconds spent in each function, summed per user.
		server.route("/experience/funtime", request -> {
			JSONObject user = server.user(request);
			JSONObject totals = user.optJSONObject("funtime");
			if (totals == null) {
				totals = new JSONObject();
				user.put("funtime", totals);
			}
			JSONArray data = new JSONArray(request.get("data", "[]"));
			for (int i = 0; i < data.length(); ++i) {
				JSONObject jo = data.getJSONObject(i);
				long seconds = jo.getLong("end_time") - jo.getLong("start_time");
				totals.put(jo.getString("fun_id"), totals.optLong(jo.getString("fun_id")) + seconds);
			}
			return new JSONObject();
		});

		server.page("/fun/security", request -> {
			JSONArray steps = seed.optJSONObject("security").optJSONArray(request.get("packet", ""));
			StringBuilder body = new StringBuilder("<h3>自启动设置</h3><ol>");
			if (steps == null) {
				body.append("<li>在系统设置中允许外勤开机启动</li>");
			} else {
				for (int i = 0; i < steps.length(); ++i) {
					body.append("<li>").append(steps.getString(i)).append("</li>");
				}
			}
			return html(body.append("</ol>").toString());
		});
		server.route("/setting/managereportget", request -> new JSONObject().put("set", reportSet(server.user(request))));
		server.route("/setting/managereport", request -> {
			JSONObject user = server.user(request);
			user.put("managereport", new JSONObject(request.get("set", "{}")));
			return new JSONObject();
		});
		// The sections the user keeps, then the order totals by area.
		server.page("/manage/home", request -> {
			JSONObject set = reportSet(server.user(request));
			StringBuilder body = new StringBuilder("<h3>管理报表</h3><ul>");
			for (Map.Entry<String, String> e : REPORT_SECTIONS.entrySet()) {
				if ("1".equals(set.optString(e.getKey()))) {
					body.append("<li><a href=\"").append(sectionLink(e.getKey())).append("\">").append(e.getValue()).append("</a></li>");
				}
			}
			return html(body.append("</ul>").append(table(sums(server, request, "area"), "区域")).toString());
		});
		server.page("/fun/analyze", request -> html("<h3>业务分析</h3>" + table(sums(server, request, "area"), "区域")
				+ "<p><a href=\"" + statLink(server, request, "home", "订单统计") + "\">订单统计</a></p>"));

		// The order statistics: the orders summed by one key each, listed on their home page.
		server.page("/statisticsorder/home", request -> {
			StringBuilder body = new StringBuilder("<h3>订单统计</h3><ul>");
			for (Map.Entry<String, String[]> e : ORDER_STATS.entrySet()) {
				body.append("<li><a href=\"").append(statLink(server, request, e.getKey(), e.getValue()[1])).append("\">")
						.append(e.getValue()[1]).append("</a></li>");
			}
			return html(body.append("</ul>").append(table(sums(server, request, "area"), "区域")).toString());
		});
		for (Map.Entry<String, String[]> e : ORDER_STATS.entrySet()) {
			final String[] stat = e.getValue();
			server.page("/statisticsorder/" + e.getKey(), request -> {
				TreeMap<String, Double> sums = sums(server, request, stat[0]);
				// the table full screen (landscape), and the way back from there
				String full = "1".equals(request.get("full")) ? "<a href=\"xbwq://navigate.full.exit\">退出全屏</a>"
						: "<a href=\"xbwq://navigate.full.landscape?" + java.net.URLEncoder.encode(new JSONObject()
								.put("url", statLink(server, request, e.getKey(), stat[1]) + "&full=1").toString(), "UTF-8")
								+ "\">横屏查看</a>";
				return html("<h3>" + stat[1] + "</h3>" + table(sums, stat[2]) + "<p>" + full + "</p>");
			});
		}
	}

	/** The app's own screen of a management report section (the page's links open them). */
	static String sectionLink(String section) throws Exception {
		if ("presence".equals(section)) {
			return "xbwq://navigate.native.attendance_detail";
		} else if ("visit".equals(section)) {
			return "xbwq://navigate.native.visit_list";
		}
		// work_report1..3: the day, week and month reports
		return "xbwq://navigate.native.report_list/?params="
				+ java.net.URLEncoder.encode(new JSONObject().put("type", section.substring("work_report".length())).toString(), "UTF-8");
	}

	/** A link to an order statistics page, with the user's own parameters and the page's title. */
	static String statLink(BackendServer server, BackendServer.Request request, String page, String title) throws Exception {
		StringBuilder sb = new StringBuilder(server.getApiBase()).append("/statisticsorder/").append(page).append('?');
		for (Map.Entry<String, String> e : request.mParams.entrySet()) {
			if (!"title".equals(e.getKey())) {
				sb.append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			}
		}
		return sb.append("title=").append(java.net.URLEncoder.encode(title, "UTF-8")).toString();
	}

	/**
	 * The key a goods line of an order is counted under: the order's day, week or month, its client, the client's
	 * level or area, the goods or its type, or its seller's name or department (of the company's people).
	 */
	static String orderKey(BackendServer server, AddressBooks.Org org, JSONObject order, JSONObject line, String field)
			throws Exception {
		java.time.LocalDate date = java.time.Instant.ofEpochSecond(order.optLong("time"))
				.atZone(java.time.ZoneId.systemDefault()).toLocalDate();
		if ("date".equals(field)) {
			return date.toString();
		} else if ("week".equals(field)) {
			return String.format("%d-W%02d", date.get(java.time.temporal.IsoFields.WEEK_BASED_YEAR),
					date.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR));
		} else if ("month".equals(field)) {
			return date.toString().substring(0, 7);
		} else if ("client".equals(field)) {
			return order.optString("cli_name");
		} else if ("goods".equals(field)) {
			return line.optString("name", line.optString("merchandise"));
		} else if ("goods_type".equals(field)) {
			JSONArray goods = BackendServer.array(server.moduleData("report"), "goods");
			JSONObject g = PurchaseRecords.find(goods, line.optString("mer_id"));
			JSONObject type = g == null ? null : PurchaseRecords.find(goods, g.optString("parent"));
			return type == null ? "" : type.optString("name");
		} else if ("client_level".equals(field) || "area".equals(field)) {
			JSONObject clientele = server.moduleData("clientele");
			JSONObject client = PurchaseRecords.find(BackendServer.array(clientele, "clients"), order.optString("cli_id"));
			JSONObject choice = client == null ? null : PurchaseRecords.find(BackendServer.array(clientele.getJSONObject("choices"),
					"area".equals(field) ? "/clientele/getarea" : "/clientele/level"),
					client.optString("area".equals(field) ? "cli_area_id" : "cli_level_id"));
			return choice == null ? "" : choice.optString("name");
		}
		JSONObject seller = org.person(order.optString("uid"));
		if (seller == null) {
			return order.optString("uid");
		} else if ("person".equals(field)) {
			return seller.optString("name");
		}
		String dept = seller.optString("dept_id");
		JSONObject d = org.dept(dept);
		return dept.equals(org.mRoot) ? org.mCompany.optString("home_name") : d == null ? dept : d.optString("name");
	}

	/** The management report's sections a user keeps: all shown until set. */
	static JSONObject reportSet(JSONObject user) throws Exception {
		JSONObject set = user.optJSONObject("managereport");
		if (set == null) {
			set = new JSONObject();
			for (String key : REPORT_SECTIONS.keySet()) {
				set.put(key, "1");
			}
		}
		return set;
	}

	/** The order statistics pages: path -> the key counted, the page's title, the key's column. */
	static final Map<String, String[]> ORDER_STATS = new java.util.LinkedHashMap<String, String[]>();
	static {
		ORDER_STATS.put("day", new String[] {"date", "按日统计", "日期"});
		ORDER_STATS.put("week", new String[] {"week", "按周统计", "周"});
		ORDER_STATS.put("month", new String[] {"month", "按月统计", "月份"});
		ORDER_STATS.put("clientlevel", new String[] {"client_level", "客户级别统计", "客户级别"});
		ORDER_STATS.put("client", new String[] {"client", "客户统计", "客户"});
		ORDER_STATS.put("goods", new String[] {"goods", "商品统计", "商品"});
		ORDER_STATS.put("goodstype", new String[] {"goods_type", "商品类别统计", "商品类别"});
		ORDER_STATS.put("area", new String[] {"area", "区域统计", "区域"});
		ORDER_STATS.put("dept", new String[] {"dept", "部门统计", "部门"});
		ORDER_STATS.put("person", new String[] {"person", "人员统计", "人员"});
	}

	static final Map<String, String> REPORT_SECTIONS = new java.util.LinkedHashMap<String, String>();
	static {
		REPORT_SECTIONS.put("presence", "考勤");
		REPORT_SECTIONS.put("visit", "客户拜访");
		REPORT_SECTIONS.put("work_report1", "日报");
		REPORT_SECTIONS.put("work_report2", "周报");
		REPORT_SECTIONS.put("work_report3", "月报");
	}

	static String packagePath(JSONObject release) {
		return "/download/waiqing-" + release.optString("ver") + ".apk";
	}

	static BackendServer.Page html(String body) {
		String text = "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
		return new BackendServer.Page("text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sums by key as an HTML table. */
	static String table(TreeMap<String, Double> sums, String title) {
		StringBuilder sb = new StringBuilder("<table><tr><th>" + title + "</th><th>金额</th></tr>");
		for (Map.Entry<String, Double> e : sums.entrySet()) {
			sb.append("<tr><td>").append(e.getKey()).append("</td><td>").append(String.format("%.2f", e.getValue())).append("</td></tr>");
		}
		return sb.append("</table>").toString();
	}

	/** The amounts of the goods lines of the company's orders (as the orders module holds them), summed by one key. */
	static TreeMap<String, Double> sums(BackendServer server, BackendServer.Request request, String field) throws Exception {
		AddressBooks.Org org = AddressBooks.org(server, server.moduleData("addressbooks"), request);
		TreeMap<String, Double> sums = new TreeMap<String, Double>();
		for (JSONObject o : PurchaseRecords.orders(server, request)) {
			JSONArray lines = BackendServer.array(o, "data");
			for (int i = 0; i < lines.length(); ++i) {
				String key = orderKey(server, org, o, lines.getJSONObject(i), field);
				sums.put(key, (sums.containsKey(key) ? sums.get(key) : 0) + lines.getJSONObject(i).optDouble("price", 0));
			}
		}
		return sums;
	}

	/** The trial company, added to the companies on first use. */
	static JSONObject trialCompany(BackendServer server, JSONObject seed) throws Exception {
		JSONObject template = seed.getJSONObject("trial");
		JSONObject company = Accounts.findCompany(server, "com_id", template.getString("com_id"));
		if (company == null) {
			company = new JSONObject(template.toString());
			BackendServer.array(server.mData, "companies").put(company);
		}
		return company;
	}

	/** The code last issued to a phone (what the SMS would carry). */
	public static String issuedCode(BackendServer server, String phone) {
		return sCodes.get(server).get(phone);
	}

	/** A trial user as the stand-in holds it (its "expire" and "funtime" totals). */
	public static JSONObject trialUser(BackendServer server, String phone) throws Exception {
		JSONObject company = Accounts.findCompany(server, "com_id", server.moduleData("settings").getJSONObject("trial").getString("com_id"));
		return company == null ? null : Accounts.findUser(company, "account", phone);
	}

	/** A user of a company as the stand-in holds it. */
	public static JSONObject user(BackendServer server, String comName, String account) {
		JSONObject company = Accounts.findCompany(server, "com_name", comName);
		return company == null ? null : Accounts.findUser(company, "account", account);
	}
}
