/*
 * Part of the backend stand-in: the organisation (departments and people), each user's colleagues
 * (internal address book), client contacts, user cards, leaders and subordinates. Seed data:
 * stubs/backend/addressbooks.json, per company id: "depts" (id, name, parent), "people" (more users
 * than data.json holds), "profiles" (card fields of data.json's users), "colleagues" (uid -> uids)
 * and "contacts" (each of a client, cli_id; is_major marks the client's main contact; in the address
 * book of its owner). The people of data.json and of "people" together make the organisation.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AddressBooks {

	static final int PAGE_SIZE = 20;

	static void register(final BackendServer server) {
		final JSONObject seed = server.moduleData("addressbooks");

		// the internal address book of the signed-in user
		server.route("/message/colleaguelist", request -> {
			Org org = org(server, seed, request);
			JSONArray list = new JSONArray();
			JSONArray ids = org.colleagues(org.mUser.getString("uid"));
			for (int i = 0; i < ids.length(); ++i) {
				JSONObject p = org.person(ids.getString(i));
				if (p != null) {
					list.put(org.personItem(p));
				}
			}
			return listReply(list, 0, list.length());
		});
		server.route("/message/colleagueadd", request -> {
			Org org = org(server, seed, request);
			String uid = org.mUser.getString("uid");
			JSONArray ids = org.colleagues(uid);
			JSONArray added = new JSONArray();
			for (String id : request.get("id", "").split(",")) {
				JSONObject p = org.person(id.trim());
				if (p == null) {
					throw new BackendServer.ApiError(40401, "没有这个同事");
				}
				if (!id.equals(uid) && !contains(ids, id)) {
					ids.put(id);
					added.put(org.personItem(p));
				}
			}
			return new JSONObject().put("list", added);
		});
		server.route("/message/colleaguedel", request -> {
			Org org = org(server, seed, request);
			JSONArray ids = org.colleagues(org.mUser.getString("uid"));
			String id = request.get("id", "");
			for (int i = 0; i < ids.length(); ++i) {
				if (ids.getString(i).equals(id)) {
					ids.remove(i);
					return new JSONObject();
				}
			}
			throw new BackendServer.ApiError(40402, "通讯录中没有此人");
		});

		// a person's card
		server.route("/index/info", request -> {
			Org org = org(server, seed, request);
			JSONObject p = org.person(request.get("id", ""));
			if (p == null) {
				throw new BackendServer.ApiError(40401, "用户不存在");
			}
			JSONObject jo = org.personItem(p);
			JSONObject profile = org.profile(p);
			for (String key : new String[] {"gender", "phone", "telephone", "email"}) {
				jo.put(key, profile.optString(key));
			}
			JSONObject dept = org.dept(p.optString("dept_id"));
			jo.put("dept_name", dept == null ? "" : dept.optString("name"));
			return jo;
		});

		// the organisation tree, one level a request; and the search over its people
		server.route("/message/branch", request -> {
			Org org = org(server, seed, request);
			return listReply(org.level(request.get("deptid", org.mRoot), null, "1".equals(request.get("getcontact"))), 0, -1);
		});
		server.route("/message/searchpeople", request -> {
			Org org = org(server, seed, request);
			return listReply(org.search(request.get("search", ""), null, "1".equals(request.get("getcontact"))), 0, -1);
		});

		// subordinates: the people whose chain of leaders reaches the user, by department
		server.route("/index/subordinate", request -> {
			Org org = org(server, seed, request);
			return listReply(org.level(request.get("dept_id", org.mRoot), org.subordinates(), false), 0, -1);
		});
		server.route("/index/searchsubordinate", request -> {
			Org org = org(server, seed, request);
			return listReply(org.search(request.get("search", ""), org.subordinates(), false), 0, -1);
		});

		// leaders: the user's chain of leaders, nearest first; and the direct one
		server.route("/index/leader", request -> {
			Org org = org(server, seed, request);
			JSONArray list = new JSONArray();
			JSONObject p = org.leaderOf(org.mUser);
			while (p != null && list.length() < 20) {
				list.put(org.personItem(p));
				p = org.leaderOf(p);
			}
			return listReply(list, 0, -1);
		});
		server.route("/index/myleader", request -> {
			Org org = org(server, seed, request);
			JSONObject p = org.leaderOf(org.mUser);
			if (p == null) {
				throw new BackendServer.ApiError(40403, "没有直属上级");
			}
			return new JSONObject().put("uid", p.getString("uid")).put("name", p.optString("name"));
		});

		// client contacts of the signed-in user
		server.route("/message/contactlist", request -> {
			Org org = org(server, seed, request);
			JSONArray list = new JSONArray();
			for (JSONObject c : org.myContacts()) {
				list.put(contactItem(c));
			}
			return listReply(list, parseInt(request.get("offset", "0")), PAGE_SIZE);
		});
		server.route("/message/contactdetail", request -> {
			Org org = org(server, seed, request);
			JSONObject c = org.contact(request.get("id", ""));
			return new JSONObject(c.toString()).put("ismy", c.optString("owner").equals(org.mUser.getString("uid")))
					.put("is_major", c.optBoolean("is_major"));
		});
		server.route("/message/getcontact", request -> {
			Org org = org(server, seed, request);
			org.contact(request.get("id", "")).put("owner", org.mUser.getString("uid"));
			return new JSONObject();
		});
		server.route("/message/contactadd", request -> {
			Org org = org(server, seed, request);
			JSONObject c = new JSONObject();
			fillContact(c, request);
			int next = org.mData.optInt("next_contact_id", 1000) + 1;
			org.mData.put("next_contact_id", next);
			c.put("id", String.valueOf(next));
			c.put("owner", org.mUser.getString("uid"));
			BackendServer.array(org.mData, "contacts").put(c);
			return new JSONObject().put("id", c.getString("id")).put("cli_id", c.optString("cli_id"));
		});
		server.route("/message/contactedit", request -> {
			Org org = org(server, seed, request);
			JSONObject c = org.contact(request.get("id", ""));
			fillContact(c, request);
			return new JSONObject().put("id", c.getString("id")).put("cli_id", c.optString("cli_id"));
		});
		BackendServer.Handler delete = request -> {
			Org org = org(server, seed, request);
			JSONObject c = org.contact(request.get("id", ""));
			JSONArray contacts = BackendServer.array(org.mData, "contacts");
			for (int i = 0; i < contacts.length(); ++i) {
				if (contacts.get(i) == c) {
					contacts.remove(i);
					break;
				}
			}
			return new JSONObject();
		};
		server.route("/message/contactdel", delete);

		// a client's contacts (cli_id), one of which may be its main contact (is_major)
		server.route("/clientele/contactlist", request -> {
			Org org = org(server, seed, request);
			JSONArray list = new JSONArray();
			for (JSONObject c : org.clientContacts(request.get("id", ""))) {
				list.put(contactItem(c).put("is_major", c.optBoolean("is_major")));
			}
			return listReply(list, parseInt(request.get("offset", "0")), PAGE_SIZE);
		});
		server.route("/clientele/contactdel", delete);
		server.route("/clientele/majorcontact", request -> {
			Org org = org(server, seed, request);
			for (JSONObject c : org.clientContacts(request.get("id", ""))) {
				if (c.optBoolean("is_major")) {
					return new JSONObject(c.toString());
				}
			}
			return new JSONObject().put("id", "").put("name", "");
		});
		server.route("/clientele/setmajor", request -> {
			Org org = org(server, seed, request);
			JSONObject c = org.contact(request.get("id", ""));
			for (JSONObject other : org.clientContacts(c.optString("cli_id"))) {
				other.remove("is_major");
			}
			c.put("is_major", true);
			return new JSONObject();
		});
		server.route("/clientele/cancelmajor", request -> {
			Org org = org(server, seed, request);
			org.contact(request.get("id", "")).remove("is_major");
			return new JSONObject();
		});
	}

	static final String[] CONTACT_KEYS = {"name", "cli_id", "company", "position", "gender", "cellphone", "telephone",
		"fax", "qq", "email", "weixin", "remark"};

	private static void fillContact(JSONObject c, BackendServer.Request request) throws Exception {
		for (String key : CONTACT_KEYS) {
			String value = request.get(key);
			if (value != null) {
				c.put(key, value);
			}
		}
		if (c.optString("name").trim().isEmpty()) {
			throw new BackendServer.ApiError(40001, "请填写姓名");
		}
		if (c.optString("cellphone").trim().isEmpty()) {
			throw new BackendServer.ApiError(40002, "请填写手机");
		}
	}

	/** A request to another path for the same user, with one value. */
	static BackendServer.Request request(BackendServer.Request r, String path, String key, String value) {
		BackendServer.Request q = new BackendServer.Request(path);
		q.mParams.put("com_id", r.get("com_id"));
		q.mParams.put("user", r.get("user"));
		q.mParams.put(key, value);
		return q;
	}

	private static JSONObject contactItem(JSONObject c) throws Exception {
		JSONObject jo = new JSONObject();
		for (String key : new String[] {"id", "name", "company", "position", "cellphone"}) {
			jo.put(key, c.optString(key));
		}
		return jo;
	}

	/** A list reply: the page of items from offset (all with size -1), with "offset" and "hasmore". */
	static JSONObject listReply(JSONArray all, int offset, int size) throws Exception {
		JSONArray page = new JSONArray();
		int end = size < 0 ? all.length() : Math.min(all.length(), offset + size);
		for (int i = offset; i < end; ++i) {
			page.put(all.get(i));
		}
		return new JSONObject().put("list", page).put("offset", String.valueOf(end)).put("hasmore", end < all.length() ? 1 : 0);
	}

	static boolean contains(JSONArray ja, String value) {
		for (int i = 0; i < ja.length(); ++i) {
			if (ja.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Org org(BackendServer server, JSONObject seed, BackendServer.Request request) throws Exception {
		JSONObject user = server.user(request);
		JSONObject company = Accounts.findCompany(server, "com_id", request.get("com_id"));
		JSONObject data = seed.optJSONObject(company.getString("com_id"));
		if (data == null) {
			data = new JSONObject();
			seed.put(company.getString("com_id"), data);
		}
		return new Org(company, data, user);
	}

	/** The organisation of one company, as the signed-in user sees it. */
	static class Org {
		final JSONObject mCompany;
		final JSONObject mData;
		final JSONObject mUser;
		final String mRoot;

		Org(JSONObject company, JSONObject data, JSONObject user) {
			mCompany = company;
			mData = data;
			mUser = user;
			mRoot = company.optString("dept_root", "1");
		}

		List<JSONObject> people() {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONArray ja : new JSONArray[] {BackendServer.array(mCompany, "users"), BackendServer.array(mData, "people")}) {
				for (int i = 0; i < ja.length(); ++i) {
					list.add(ja.optJSONObject(i));
				}
			}
			return list;
		}

		JSONObject person(String uid) {
			for (JSONObject p : people()) {
				if (p.optString("uid").equals(uid)) {
					return p;
				}
			}
			return null;
		}

		JSONObject profile(JSONObject p) {
			JSONObject profiles = mData.optJSONObject("profiles");
			JSONObject profile = profiles == null ? null : profiles.optJSONObject(p.optString("uid"));
			return profile == null ? p : profile;
		}

		JSONObject dept(String id) {
			JSONArray depts = BackendServer.array(mData, "depts");
			for (int i = 0; i < depts.length(); ++i) {
				if (depts.optJSONObject(i).optString("id").equals(id)) {
					return depts.optJSONObject(i);
				}
			}
			return null;
		}

		JSONObject leaderOf(JSONObject p) {
			String leader = p.optString("leader");
			return leader.isEmpty() ? null : person(leader);
		}

		JSONArray colleagues(String uid) throws Exception {
			JSONObject all = mData.optJSONObject("colleagues");
			if (all == null) {
				all = new JSONObject();
				mData.put("colleagues", all);
			}
			return BackendServer.array(all, uid);
		}

		JSONObject personItem(JSONObject p) throws Exception {
			JSONObject jo = new JSONObject();
			jo.put("uid", p.getString("uid"));
			jo.put("name", p.optString("name"));
			jo.put("avatar", p.optString("avatar"));
			jo.put("duty_name", profile(p).optString("duty_name"));
			return jo;
		}

		/** The uids whose chain of leaders reaches the signed-in user. */
		Set<String> subordinates() {
			Set<String> set = new HashSet<String>();
			String uid = mUser.optString("uid");
			for (JSONObject p : people()) {
				JSONObject l = leaderOf(p);
				for (int n = 0; l != null && n < 20; ++n, l = leaderOf(l)) {
					if (l.optString("uid").equals(uid)) {
						set.add(p.optString("uid"));
						break;
					}
				}
			}
			return set;
		}

		boolean inDept(JSONObject p, String deptId) {
			String d = p.optString("dept_id");
			for (int n = 0; !d.isEmpty() && n < 20; ++n) {
				if (d.equals(deptId)) {
					return true;
				}
				JSONObject dept = dept(d);
				d = dept == null ? "" : dept.optString("parent");
			}
			return false;
		}

		/** One level: the sub-departments that hold any of the people, then the people of the department. */
		JSONArray level(String deptId, Set<String> only, boolean markContacts) throws Exception {
			JSONArray list = new JSONArray();
			JSONArray depts = BackendServer.array(mData, "depts");
			for (int i = 0; i < depts.length(); ++i) {
				JSONObject d = depts.getJSONObject(i);
				if (d.optString("parent").equals(deptId)) {
					int num = 0;
					for (JSONObject p : people()) {
						if ((only == null || only.contains(p.optString("uid"))) && inDept(p, d.getString("id"))) {
							++num;
						}
					}
					if (num > 0 || only == null) {
						list.put(new JSONObject().put("id", d.getString("id")).put("name", d.optString("name"))
								.put("isdept", true).put("num", num));
					}
				}
			}
			for (JSONObject p : people()) {
				if (p.optString("dept_id").equals(deptId) && (only == null || only.contains(p.optString("uid")))) {
					list.put(markContact(personItem(p), markContacts));
				}
			}
			return list;
		}

		JSONArray search(String key, Set<String> only, boolean markContacts) throws Exception {
			JSONArray list = new JSONArray();
			for (JSONObject p : people()) {
				if ((only == null || only.contains(p.optString("uid")))
						&& (p.optString("name").contains(key) || p.optString("account").contains(key))) {
					list.put(markContact(personItem(p), markContacts));
				}
			}
			return list;
		}

		JSONObject markContact(JSONObject item, boolean markContacts) throws Exception {
			if (markContacts) {
				item.put("is_mycontact", contains(colleagues(mUser.getString("uid")), item.getString("uid")));
			}
			return item;
		}

		List<JSONObject> myContacts() {
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray contacts = BackendServer.array(mData, "contacts");
			for (int i = 0; i < contacts.length(); ++i) {
				JSONObject c = contacts.optJSONObject(i);
				if (c.optString("owner").equals(mUser.optString("uid"))) {
					list.add(c);
				}
			}
			return list;
		}

		/** A client's contacts, its main contact first. */
		List<JSONObject> clientContacts(String cliId) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray contacts = BackendServer.array(mData, "contacts");
			for (int i = 0; i < contacts.length(); ++i) {
				JSONObject c = contacts.optJSONObject(i);
				if (c.optString("cli_id").equals(cliId)) {
					list.add(c.optBoolean("is_major") ? 0 : list.size(), c);
				}
			}
			return list;
		}

		/** One of the company's client contacts, whether or not in the user's address book. */
		JSONObject contact(String id) throws BackendServer.ApiError {
			JSONArray contacts = BackendServer.array(mData, "contacts");
			for (int i = 0; i < contacts.length(); ++i) {
				JSONObject c = contacts.optJSONObject(i);
				if (c.optString("id").equals(id)) {
					return c;
				}
			}
			throw new BackendServer.ApiError(40404, "联系人不存在");
		}
	}
}
