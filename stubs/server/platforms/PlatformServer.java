// Stand-in for the sign-in and share APIs of Sina Weibo, Tencent and Renren, which can't be reached
// here: a small HTTP server on 127.0.0.1, on a free port, that the tests start and point
// MFSnsConfig's URLs at.
package platforms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {

	/** Each post taken: its form fields, "path" (the API that took it) and "pic" (the picture's bytes). */
	public final List<Map<String, Object>> posts = new CopyOnWriteArrayList<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public PlatformServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** A path ending in /authorize signs the user in at once; any other path takes a post. */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// This stub signs in at once, ignores client_id and makes up a token. The real platforms
		// first show a sign-in page and reject an unregistered client_id or redirect_uri.
		if (path.endsWith("/authorize")) {
			String token = "token" + tokens.size() + "-" + System.nanoTime();
			tokens.add(token);
			Object redirect = form(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
			exchange.getResponseHeaders().add("Location", redirect + "#access_token=" + token + "&openid=openid" + tokens.size() + "&expires_in=3600");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, Object> fields = type.startsWith("multipart/form-data")
				? multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9))
				: form(new String(body, StandardCharsets.UTF_8));
		Object text = null;
		for (String name : new String[] { "status", "content", "summary", "comment" }) {
			text = text == null ? fields.get(name) : text;
		}
		String answer;
		// Only access_token is checked here, and any token this server issued works for every
		// platform, unlike the real APIs, where each token belongs to one platform and app.
		if (!tokens.contains(fields.get("access_token"))) {
			answer = "{\"error_code\":21332,\"error\":\"invalid_access_token\"}";
		} else if (text == null || "".equals(text)) {
			answer = "{\"error_code\":10016,\"error\":\"miss required parameter (text)\"}";
		} else {
			fields.put("path", path);
			posts.add(fields);
			answer = "{\"id\":" + posts.size() + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Map<String, Object> form(String query) {
		Map<String, Object> fields = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			fields.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** Text parts become strings; the part named "pic" keeps its bytes. */
	private static Map<String, Object> multipart(byte[] body, String boundary) {
		Map<String, Object> fields = new HashMap<>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"") + 6;
			if (headerEnd < 0 || nameStart < 6) {
				continue;
			}
			String name = part.substring(nameStart, part.indexOf('"', nameStart));
			byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			fields.put(name, name.equals("pic") ? value : new String(value, StandardCharsets.UTF_8));
		}
		return fields;
	}
}
