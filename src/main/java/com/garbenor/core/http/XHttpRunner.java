package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XApplication;
import com.loopj.android.http.RequestParams;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runner of an event that asks the server: doPost sends the params over HTTP and returns the
 * JSON reply. A url that does not start with "http" is completed by the registered
 * HttpCommonParamsIntercepters, which also add the common params. A reply that carries
 * "errorid" goes to onHandleXError, which throws it as an XHttpException.
 */
public abstract class XHttpRunner implements EventManager.OnEventRunner {

	private static final int TIMEOUT_CONNECT = 20 * 1000;
	private static final int TIMEOUT_READ = 30 * 1000;

	private static final List<HttpCommonParamsIntercepter>	sCommonParamsIntercepters = new CopyOnWriteArrayList<HttpCommonParamsIntercepter>();
	private static final List<HttpInterceptHandler>			sInterceptHandlers = new CopyOnWriteArrayList<HttpInterceptHandler>();
	private static final List<HttpResultHandler>			sResultHandlers = new CopyOnWriteArrayList<HttpResultHandler>();
	private static final List<HttpResultErrorHandler>		sResultErrorHandlers = new CopyOnWriteArrayList<HttpResultErrorHandler>();

	public static void addHttpCommonParamsIntercepter(HttpCommonParamsIntercepter intercepter) {
		if (!sCommonParamsIntercepters.contains(intercepter)) {
			sCommonParamsIntercepters.add(intercepter);
		}
	}

	public static void addHttpInterceptHandler(HttpInterceptHandler handler) {
		if (!sInterceptHandlers.contains(handler)) {
			sInterceptHandlers.add(handler);
		}
	}

	public static void addHttpResultHandler(HttpResultHandler handler) {
		if (!sResultHandlers.contains(handler)) {
			sResultHandlers.add(handler);
		}
	}

	public static void addHttpResultErrorHandler(HttpResultErrorHandler handler) {
		if (!sResultErrorHandlers.contains(handler)) {
			sResultErrorHandlers.add(handler);
		}
	}

	/**
	 * Posts the params to the url (form encoded, multipart when the params hold files) and
	 * returns the server's JSON reply.
	 */
	protected JSONObject doPost(Event event, String url, RequestParams params) throws Exception {
		return doRequest(event, url, params);
	}

	/**
	 * Runs the registered HttpCommonParamsIntercepters: they add the common params and may
	 * complete the url.
	 * @return the url to request
	 */
	protected String addUrlCommonParams(Event event, String url, RequestParams params) throws Exception {
		for (HttpCommonParamsIntercepter i : sCommonParamsIntercepters) {
			url = i.onInterceptAddCommonParams(event, url, params);
		}
		return url;
	}

	/**
	 * Adds "offset" for the page the event asks for: from its XHttpPagination param, else "0".
	 */
	protected void addOffset(RequestParams params, Event event) {
		XHttpPagination p = event.findParam(XHttpPagination.class);
		String offset = p == null ? null : p.getOffset();
		params.put("offset", offset == null ? "0" : offset);
	}

	/**
	 * Checks a reply for the server's error fields: {"errorid":..., "error":"..."} is thrown as
	 * XHttpException.
	 */
	protected void onHandleXError(JSONObject jo) throws Exception {
		if (jo.has("errorid")) {
			int errorId = jo.optInt("errorid");
			String error = jo.has("error") ? jo.optString("error") : null;
			throw new XHttpException(errorId, error);
		}
	}

	private JSONObject doRequest(Event event, String url, RequestParams params) throws Exception {
		if (params == null) {
			params = new RequestParams();
		}
		final String originalUrl = url;
		for (HttpInterceptHandler h : sInterceptHandlers) {
			JSONObject jo = h.onInterceptHandleHttp(event, originalUrl, params);
			if (jo != null) {
				return jo;
			}
		}
		url = addUrlCommonParams(event, url, params);

		String result;
		try {
			result = post(url, params);
		} catch (IOException e) {
			e.printStackTrace();
			notifyError(event, url, params, null, e);
			throw new StringIdException(com.garbenor.library.R.string.toast_disconnect);
		}
		if (event.isCancel()) {
			throw new IOException("event cancelled");
		}

		JSONObject jo;
		try {
			Object value = new JSONTokener(result).nextValue();
			if (!(value instanceof JSONObject)) {
				throw new JSONException("reply is no JSON object: " + result);
			}
			jo = (JSONObject) value;
		} catch (JSONException e) {
			notifyError(event, url, params, result, e);
			throw new StringIdException(com.garbenor.library.R.string.toast_server_error);
		}

		// a reply that carries the server's time (servertime, seconds; the login's does) sets the clock
		if (jo.has("servertime")) {
			XApplication.setTimeDifference(jo.optLong("servertime") * 1000 - System.currentTimeMillis());
		}

		// only an error reply goes there: the app's overrides (ReportAddRunner, ClientManageFillActivity's
		// AddRunner, OfflineManager) throw for whatever reply they are given
		if (jo.has("errorid")) {
			onHandleXError(jo);
		}

		for (HttpResultHandler h : sResultHandlers) {
			h.onHandleHttpResult(event, originalUrl, params, result, jo);
		}
		return jo;
	}

	private static void notifyError(Event event, String url, RequestParams params, String result, Exception e) {
		for (HttpResultErrorHandler h : sResultErrorHandlers) {
			try {
				h.onHandleHttpResultError(event, url, params, result, e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static String post(String url, RequestParams params) throws IOException {
		List<BasicNameValuePair> pairs = readParams(params);
		Map<String, File> files = readFiles(params);
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			byte[] body;
			if (files.isEmpty()) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				body = encode(pairs).getBytes("UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			} else {
				String boundary = "----xhttp" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				conn.setChunkedStreamingMode(8192);
				OutputStream os = conn.getOutputStream();
				writeMultipart(os, boundary, pairs, files);
				os.close();
			}
			return readReply(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_CONNECT);
		conn.setReadTimeout(TIMEOUT_READ);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		return conn;
	}

	private static String readReply(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code + " from " + conn.getURL());
		}
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			is.close();
		}
	}

	private static String encode(List<BasicNameValuePair> pairs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (BasicNameValuePair p : pairs) {
			if (p.getName() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
			if (p.getValue() != null) {
				sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream os, String boundary, List<BasicNameValuePair> pairs,
			Map<String, File> files) throws IOException {
		for (BasicNameValuePair p : pairs) {
			os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
			os.write(("Content-Disposition: form-data; name=\"" + p.getName() + "\"\r\n").getBytes("UTF-8"));
			os.write("Content-Type: text/plain; charset=UTF-8\r\n\r\n".getBytes("UTF-8"));
			os.write((p.getValue() == null ? "" : p.getValue()).getBytes("UTF-8"));
			os.write("\r\n".getBytes("UTF-8"));
		}
		byte[] buf = new byte[8192];
		for (Map.Entry<String, File> e : files.entrySet()) {
			File f = e.getValue();
			os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
			os.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ f.getName() + "\"\r\n").getBytes("UTF-8"));
			os.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
			InputStream is = new FileInputStream(f);
			try {
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				is.close();
			}
			os.write("\r\n".getBytes("UTF-8"));
		}
		os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	/**
	 * The text value of a request param, or null; android-async-http 1.4.5 has no public getter.
	 */
	public static String getUrlParams(RequestParams params, String key) {
		try {
			Field f = RequestParams.class.getDeclaredField("urlParams");
			f.setAccessible(true);
			String value = (String) ((Map<?, ?>) f.get(params)).get(key);
			if (value == null) {
				// RequestParams.add keeps its values apart from put's
				for (BasicNameValuePair p : readParams(params)) {
					if (key.equals(p.getName())) {
						return p.getValue();
					}
				}
			}
			return value;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text params of a request as name-value pairs.
	 */
	public static List<BasicNameValuePair> getParamsList(RequestParams params) {
		try {
			return readParams(params);
		} catch (IOException e) {
			return Collections.<BasicNameValuePair>emptyList();
		}
	}

	// RequestParams keeps its values to itself (getParamsList is protected): read them by reflection
	@SuppressWarnings("unchecked")
	private static List<BasicNameValuePair> readParams(RequestParams params) throws IOException {
		try {
			Method m = RequestParams.class.getDeclaredMethod("getParamsList");
			m.setAccessible(true);
			List<BasicNameValuePair> list = (List<BasicNameValuePair>) m.invoke(params);
			return list == null ? Collections.<BasicNameValuePair>emptyList() : list;
		} catch (Exception e) {
			throw new IOException("cannot read request params", e);
		}
	}

	private static Map<String, File> readFiles(RequestParams params) throws IOException {
		Map<String, File> ret = new LinkedHashMap<String, File>();
		try {
			Field f = RequestParams.class.getDeclaredField("fileParams");
			f.setAccessible(true);
			Map<?, ?> map = (Map<?, ?>) f.get(params);
			if (map != null) {
				for (Map.Entry<?, ?> e : new ArrayList<Map.Entry<?, ?>>(map.entrySet())) {
					Object wrapper = e.getValue();
					Field ff = wrapper.getClass().getDeclaredField("file");
					ff.setAccessible(true);
					ret.put(String.valueOf(e.getKey()), (File) ff.get(wrapper));
				}
			}
		} catch (Exception e) {
			throw new IOException("cannot read request files", e);
		}
		return ret;
	}
}
