// Stand-in for the app's web server, which can't be had here: a small HTTP server on 127.0.0.1
// that answers the two calls SetAty makes, from what it is sent and the versions it is given.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	private final HttpServer server;
	private final Map<String, Integer> allowPush = new HashMap<String, Integer>();
	private JSONObject newest = new JSONObject();

	public AppServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ssxc/front/user/checkAllowPush.html", this::checkAllowPush);
		server.createContext("/ssxc/publicinterface/getAndroidVersion.html", this::getAndroidVersion);
		server.start();
	}

	/** the base address to give RootAty.urlTop */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ssxc";
	}

	/** publishes an app version; the newest one given is the one answered */
	public synchronized void release(int versionCode, String version, String info, String path)
			throws JSONException {
		if (versionCode > newest.optInt("user_versionCode")) {
			newest = new JSONObject().put("user_versionCode", versionCode).put("coach_version", version)
					.put("user_info", info).put("user_path", path);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void checkAllowPush(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String token = form.get("token");
		if (form.containsKey("isAllow")) {
			allowPush.put(token, Integer.parseInt(form.get("isAllow")));
		}
		Integer allow = allowPush.get(token);
		answer(exchange, "{\"res_code\":\"0\",\"allowPush\":" + (allow == null ? 1 : allow) + "}");
	}

	private synchronized void getAndroidVersion(HttpExchange exchange) throws IOException {
		answer(exchange, newest.toString());
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				form.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
						URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
