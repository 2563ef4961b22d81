/*
 * Stand-in for the AppsBuilder server, on the JDK's HttpServer, serving the apps of a data folder:
 * app/<id> gives <id>.json (404 without it); promo/<id> gives {"message": <id>.promo.html or ""};
 * login/<id> is ok when username:password is a line of <id>.users; facebook/<id> gives the user's profile;
 * any other request is recorded and answered ok. Each request is printed and kept for tests to read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsBuilderServer implements HttpHandler {

	public static final int PORT = 8923;

	private final File data;
	private final HttpServer server;
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	public AppsBuilderServer(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The form of the last request to path, waiting up to 5 s for one; null when none came
	 */
	public synchronized Map<String, String> await(String path) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (path.equals(requests.get(i).get("path"))) {
					return requests.get(i);
				}
			}
			wait(left);
		}
		return null;
	}

	public synchronized void clear() {
		requests.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String body = new String(read(exchange.getRequestBody()), "UTF-8");
		System.out.println("server: " + exchange.getRequestMethod() + " /" + path + " " + body);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		form.put("path", path);
		synchronized (this) {
			requests.add(form);
			notifyAll();
		}

		String[] parts = path.split("/");
		String id = parts.length > 1 ? parts[1] : "";
		String answer = "{\"result\":\"ok\"}";
		int status = 200;
		if (parts[0].equals("app")) {
			File app = new File(data, id + ".json");
			status = app.exists() ? 200 : 404;
			answer = app.exists() ? new String(Files.readAllBytes(app.toPath()), "UTF-8") : "";
		} else if (parts[0].equals("promo")) {
			File promo = new File(data, id + ".promo.html");
			answer = "{\"message\":" + quote(promo.exists() ? new String(Files.readAllBytes(promo.toPath()), "UTF-8") : "") + "}";
		} else if (parts[0].equals("login")) {
			File users = new File(data, id + ".users");
			boolean ok = users.exists() && Files.readAllLines(users.toPath()).contains(form.get("username") + ":" + form.get("password"));
			answer = ok ? answer : "{\"result\":\"error\"}";
		} else if (parts[0].equals("facebook")) {
			answer = "{\"user_profile\":{\"facebook_token\":" + quote(form.get("token")) + "}}";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String quote(String s) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char ch : (s == null ? "" : s).toCharArray()) {
			if (ch == '"' || ch == '\\') {
				quoted.append('\\').append(ch);
			} else if (ch < 0x20) {
				quoted.append(String.format("\\u%04x", (int) ch));
			} else {
				quoted.append(ch);
			}
		}
		return quoted.append('"').toString();
	}
}
