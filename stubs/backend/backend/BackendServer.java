/*
 * Stand-in for the app's backend (its real server can't be had here). A small HTTP server on
 * 127.0.0.1 that answers the paths in URLUtils in the JSON shapes that the app parses, storing what
 * it is sent and answering from what it holds. Companies and users come from a JSON file
 * (stubs/backend/data.json by default). Start: see README.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

	/** Answers one path. Returns the reply object, or throws ApiError for an error reply. */
	public interface Handler {
		JSONObject handle(Request request) throws Exception;
	}

	/** Answers one path with a page or a file instead of JSON. */
	public interface PageHandler {
		Page handle(Request request) throws Exception;
	}

	public static class Page {
		final String mType;
		final byte[] mBody;

		public Page(String type, byte[] body) {
			mType = type;
			mBody = body;
		}
	}

	public static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int mErrorId;

		public ApiError(int errorId, String error) {
			super(error);
			mErrorId = errorId;
		}
	}

	public static class Request {
		public final String mPath;
		public final Map<String, String> mParams = new HashMap<String, String>();

		Request(String path) {
			mPath = path;
		}

		public String get(String name) {
			return mParams.get(name);
		}

		public String get(String name, String defaultValue) {
			String value = mParams.get(name);
			return value == null || value.length() == 0 ? defaultValue : value;
		}
	}

	/** The API base that the server list hands to the app: this server's address plus a path. */
	public static final String API_PATH = "/xz";

	private final HttpServer mServer;
	private final Map<String, Handler> mRoutes = new HashMap<String, Handler>();
	private final Map<String, PageHandler> mPages = new HashMap<String, PageHandler>();
	final JSONObject mData;
	final File mDataDir;

	public BackendServer(int port, JSONObject data, File dataDir) throws IOException {
		mData = data;
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::serve);
		Accounts.register(this);
		Locate.register(this);
		Settings.register(this);
		Attendance.register(this);
		Clientele.register(this);
		AddressBooks.register(this);
		ChatServer.register(this);
		Photos.register(this);
		Approvals.register(this);
		Fields.register(this);
		Reports.register(this);
		Promotions.register(this);
		Orders.register(this);
		PurchaseRecords.register(this);
		Stores.register(this);
		WorkReports.register(this);
		Tasks.register(this);
		Visits.register(this);
		ChatServer.registerWorkItems(this);
		Offline.register(this);
	}

	public static BackendServer start(int port, File dataFile) throws Exception {
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		BackendServer server = new BackendServer(port, new JSONObject(text), dataFile.getAbsoluteFile().getParentFile());
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The address that the app's server prefix is set to. */
	public String getPrefix() {
		return "http://127.0.0.1:" + getPort();
	}

	public String getApiBase() {
		return getPrefix() + API_PATH;
	}

	public void route(String path, Handler handler) {
		mRoutes.put(path, handler);
	}

	public void page(String path, PageHandler handler) {
		mPages.put(path, handler);
	}

	/** The handler of a path, or null; a module can wrap another's reply with it. */
	Handler routeOf(String path) {
		return mRoutes.get(path);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith(API_PATH + "/")) {
			path = path.substring(API_PATH.length());
		}
		Request request = new Request(path);
		parseForm(exchange.getRequestURI().getRawQuery(), request.mParams);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), request.mParams);
		} else if (type.startsWith("multipart/form-data")) {
			Multipart.parse(type, body, request.mParams);
		}
		JSONObject reply;
		int status = 200;
		PageHandler page = mPages.get(path);
		if (page == null) {
			// a page for all the files of a folder ("/seed/")
			page = mPages.get(path.substring(0, path.lastIndexOf('/') + 1));
		}
		if (page != null) {
			Page p;
			try {
				synchronized (this) {
					p = page.handle(request);
				}
			} catch (Exception e) {
				p = new Page("text/plain; charset=utf-8", String.valueOf(e instanceof ApiError ? e.getMessage() : e)
						.getBytes(StandardCharsets.UTF_8));
				status = 500;
			}
			exchange.getResponseHeaders().set("Content-Type", p.mType);
			exchange.sendResponseHeaders(status, p.mBody.length);
			OutputStream os = exchange.getResponseBody();
			os.write(p.mBody);
			os.close();
			return;
		}
		Handler handler = mRoutes.get(path);
		try {
			if (handler == null) {
				status = 404;
				reply = error(404, "no such path: " + path);
			} else {
				synchronized (this) {
					reply = handler.handle(request);
				}
			}
		} catch (ApiError e) {
			reply = error(e.mErrorId, e.getMessage());
		} catch (Exception e) {
			status = 500;
			reply = error(50000, String.valueOf(e));
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * A module's own seed data: the JSON file of that name beside data.json, or an empty object. Its pictures
	 * ("/seed/…") are served from this server's address.
	 */
	JSONObject moduleData(String name) {
		File file = new File(mDataDir, name + ".json");
		try {
			return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
					.replace("\"/seed/", "\"" + getPrefix() + "/seed/")) : new JSONObject();
		} catch (Exception e) {
			throw new IllegalStateException("bad " + file, e);
		}
	}

	/** The signed-in user that a request names (the app adds com_id and user to each one). */
	JSONObject user(Request request) throws ApiError {
		JSONObject company = Accounts.findCompany(this, "com_id", request.get("com_id"));
		JSONObject user = company == null ? null : Accounts.findUser(company, "uid", request.get("user"));
		if (user == null) {
			throw new ApiError(11001, "请重新登录");
		}
		Accounts.checkTrial(user);
		return user;
	}

	static JSONObject error(int errorId, String error) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("errorid", errorId);
			jo.put("error", error);
		} catch (Exception e) {
		}
		return jo;
	}

	static void parseForm(String text, Map<String, String> out) {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int pos = pair.indexOf('=');
			String key = pos < 0 ? pair : pair.substring(0, pos);
			String value = pos < 0 ? "" : pair.substring(pos + 1);
			out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static JSONArray array(JSONObject jo, String name) {
		JSONArray ja = jo.optJSONArray(name);
		if (ja == null) {
			ja = new JSONArray();
			try {
				jo.put(name, ja);
			} catch (Exception e) {
			}
		}
		return ja;
	}

	/** java backend.BackendServer [--port N] [--data FILE] */
	public static void main(String[] args) throws Exception {
		int port = 8765;
		File data = new File("stubs/backend/data.json");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			} else if ("--data".equals(args[i])) {
				data = new File(args[i + 1]);
			}
		}
		BackendServer server = start(port, data);
		System.out.println("backend stand-in at " + server.getPrefix() + " (API base " + server.getApiBase() + ")");
		// the chat server stand-in beside it, on the next port (the app's setting im_server)
		ChatServer chat = ChatServer.of(server);
		chat.listen(port + 1);
		System.out.println("chat server stand-in at " + chat.getAddress());
	}
}
