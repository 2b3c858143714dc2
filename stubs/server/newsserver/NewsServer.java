/*
 * Stand-in for the news server (www.news-service.example) and the article server
 * (www.news-source.example), which can't be had here. It answers the form POSTs the app
 * makes from a JSON data file (stubs/news.json, or the file the news.data property names)
 * and serves the placeholder images under stubs/images.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsServer {

	public static final int PAGE = 11;

	private final JSONObject data;
	private final HttpServer server;
	public final List<String> registrations = new CopyOnWriteArrayList<String>();
	public final List<String> visits = new CopyOnWriteArrayList<String>();

	public NewsServer(int port) throws Exception {
		Path file = Paths.get(System.getProperty("news.data", "stubs/news.json"));
		data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/gr_news/android.php")) {
				news(ex);
			} else if (path.equals("/api/article.php")) {
				article(ex);
			} else {
				image(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, "text/plain", "error " + e);
		}
	}

	private void news(HttpExchange ex) throws Exception {
		Map<String, String> form = form(ex);
		if (form.containsKey("sources")) {
			reply(ex, "application/json", new JSONObject().put("data", data.getJSONArray("sites")).toString());
		} else if (form.containsKey("news") || form.containsKey("more_news")) {
			String site = form.containsKey("news") ? form.get("news") : form.get("more_news");
			int offset = form.containsKey("offset") ? Integer.parseInt(form.get("offset")) : 0;
			JSONArray page = new JSONArray();
			int seen = 0;
			// the data file holds each site's news newest first
			JSONArray news = data.getJSONArray("news");
			for (int i = 0; i < news.length(); i++) {
				JSONObject item = news.getJSONObject(i);
				if (item.getString("site").equals(site) && seen++ >= offset && page.length() < PAGE) {
					page.put(item);
				}
			}
			reply(ex, "application/json", new JSONObject().put("data", page).toString());
		} else if (form.containsKey("gcm_register")) {
			registrations.add(form.get("gcm_id"));
			System.out.println("news server: registered " + form.get("gcm_id") + " for imei " + form.get("imei"));
			reply(ex, "text/plain", "zenneria1");
		} else if (form.containsKey("app_visit")) {
			visits.add(String.valueOf(form.get("imei")));
			System.out.println("news server: visit from imei " + form.get("imei"));
			reply(ex, "text/plain", "ok");
		} else {
			reply(ex, "text/plain", "unknown request");
		}
	}

	private void article(HttpExchange ex) throws Exception {
		String id = form(ex).get("news_item");
		JSONArray news = data.getJSONArray("news");
		for (int i = 0; i < news.length(); i++) {
			JSONObject item = news.getJSONObject(i);
			if (item.getString("id").equals(id)) {
				// the article's photo is its full image, where the lists show the thumbnail
				JSONObject article = new JSONObject(item.toString()).put("photo", item.getString("image"));
				reply(ex, "application/json", new JSONObject().put("data", new JSONArray().put(article)).toString());
				return;
			}
		}
		reply(ex, "text/plain", "no such article");
	}

	private void image(HttpExchange ex) throws IOException {
		Path file = Paths.get("stubs/images", Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
		if (!Files.exists(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, "image/png", Files.readAllBytes(file));
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
		}
		return form;
	}

	private static void reply(HttpExchange ex, String type, String text) throws IOException {
		send(ex, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new NewsServer(port);
		System.out.println("news server: listening on 127.0.0.1:" + port);
	}
}
