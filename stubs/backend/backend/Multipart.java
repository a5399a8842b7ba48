/*
 * Part of the backend stand-in: reads a multipart/form-data body (file uploads). Text fields go
 * into the request's params; each file is kept in memory under a new id, and its param holds the
 * path that serves it back.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {

	static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	static void parse(String contentType, byte[] body, Map<String, String> params) {
		int pos = contentType.indexOf("boundary=");
		if (pos < 0) {
			return;
		}
		String boundary = contentType.substring(pos + 9).replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> starts = new ArrayList<Integer>();
		for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
			starts.add(i);
		}
		for (int k = 0; k + 1 < starts.size(); ++k) {
			int begin = starts.get(k) + delimiter.length + 2;
			int end = starts.get(k + 1) - 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), begin);
			if (headerEnd < 0 || headerEnd > end) {
				continue;
			}
			String headers = new String(body, begin, headerEnd - begin, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			if (!name.find()) {
				continue;
			}
			int dataStart = headerEnd + 4;
			byte[] data = new byte[Math.max(0, end - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			Matcher filename = FILENAME.matcher(headers);
			if (filename.find()) {
				String id = FILES.size() + 1 + "_" + filename.group(1);
				FILES.put(id, data);
				params.put(name.group(1), "/files/" + id);
			} else {
				params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; ++i) {
			for (int j = 0; j < pattern.length; ++j) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
