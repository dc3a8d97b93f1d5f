// Stand-in for Google's servers, which can't be reached from here: a small HTTP server on
// 127.0.0.1 that the app reaches through its gto.server setting. It serves the Tasks API v1 calls
// that the sync makes (TasksService), the Calendar API v3 calls of the calendar push
// (CalendarService) and, as a plain stand-in for sign-in, the OAuth token and userinfo endpoints.
// Every API call needs a token that it issued or was told of, and works on that user's data.
package googlestub;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class GoogleServer {
	static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

	/** An answer other than 200: its status, sent with a Google-style error body. */
	static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer server;
	private final Map<String, String> userOfToken = new HashMap<String, String>();
	private final Map<String, String> userOfRefreshToken = new HashMap<String, String>();
	private final Map<String, String> userOfCode = new HashMap<String, String>();
	private final Map<String, TasksService> tasks = new HashMap<String, TasksService>();
	private final Map<String, CalendarService> calendars = new HashMap<String, CalendarService>();
	private long lastTime;

	public GoogleServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> handle(exchange));
		server.start();
	}

	/** The address for the gto.server setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Accepts this token for the user, as Google accepts one that the device's account hands out. */
	public synchronized void allowToken(String token, String email) {
		userOfToken.put(token, email);
	}

	public synchronized void revokeToken(String token) {
		userOfToken.remove(token);
	}

	/** A sign-in code for the user, as the sign-in page hands it out. */
	public synchronized String signIn(String email) {
		String code = UUID.randomUUID().toString();
		userOfCode.put(code, email);
		return code;
	}

	public synchronized TasksService tasks(String email) {
		if (!tasks.containsKey(email))
			tasks.put(email, new TasksService(this));
		return tasks.get(email);
	}

	public synchronized CalendarService calendar(String email) {
		if (!calendars.containsKey(email))
			calendars.put(email, new CalendarService(this));
		return calendars.get(email);
	}

	/** Change times that only go forward, as every stored change needs its own. */
	synchronized DateTime now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return new DateTime(lastTime);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			synchronized (this) {
				body = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query(exchange.getRequestURI().getRawQuery()),
						exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("Content-Type"), read(exchange));
			}
		} catch (Exception e) {
			// A server fault is logged, and answered as Google answers one.
			if (!(e instanceof Failure))
				e.printStackTrace();
			status = e instanceof Failure ? ((Failure) e).status : 500;
			GenericJson error = new GenericJson();
			error.set("code", status);
			error.set("message", String.valueOf(e.getMessage()));
			GenericJson wrapper = new GenericJson();
			wrapper.set("error", error);
			body = JSON.toString(wrapper);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("--") ? "multipart/mixed; boundary=" + CalendarService.BOUNDARY : "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (status != 204)
				out.write(bytes);
		}
	}

	String route(String method, String path, Map<String, String> query, String authorization, String contentType, String body) throws IOException {
		if (path.equals("/o/oauth2/token"))
			return token(query(body));
		if (path.equals("/batch"))
			return CalendarService.batch(this, contentType, body);
		String email = userOfToken.get(authorization == null ? "" : authorization.replaceFirst("^(Bearer|OAuth) ", ""));
		if (email == null)
			throw new Failure(401, "Invalid Credentials");
		if (path.equals("/oauth2/v2/userinfo")) {
			GenericJson info = new GenericJson();
			info.set("email", email);
			return JSON.toString(info);
		}
		if (path.startsWith("/tasks/v1/"))
			return tasks(email).handle(method, path.substring("/tasks/v1/".length()).split("/"), query, body);
		if (path.startsWith("/calendar/v3/"))
			return calendar(email).handle(method, path.substring("/calendar/v3/".length()).split("/"), query, body);
		throw new Failure(404, "Not Found");
	}

	private String token(Map<String, String> form) throws IOException {
		String email;
		GenericJson answer = new GenericJson();
		if ("authorization_code".equals(form.get("grant_type"))) {
			email = userOfCode.remove(form.get("code"));
			// As Google does, a refresh token comes only with the user's first sign-in.
			if (email != null && !userOfRefreshToken.containsValue(email)) {
				String refreshToken = UUID.randomUUID().toString();
				userOfRefreshToken.put(refreshToken, email);
				answer.set("refresh_token", refreshToken);
			}
		} else {
			email = userOfRefreshToken.get(form.get("refresh_token"));
		}
		if (email == null)
			throw new Failure(400, "invalid_grant");
		String accessToken = UUID.randomUUID().toString();
		userOfToken.put(accessToken, email);
		answer.set("access_token", accessToken);
		answer.set("token_type", "Bearer");
		answer.set("expires_in", 3600);
		return JSON.toString(answer);
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null && raw.length() > 0)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return result;
	}

	/** The request's body, unzipped when the client sent it gzipped, as Google's clients do. */
	private static String read(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
