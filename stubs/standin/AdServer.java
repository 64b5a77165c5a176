package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad server behind the hosts that the code names (an ad service: not rebuilt).
 * It listens on 127.0.0.1 and points the JVM's http proxy at itself, so the code's fixed http://
 * URLs reach it unchanged. Its caller gives it the ad and the list of ad networks of an app id and
 * spot, and the bytes of image URLs; anything else is answered with 404.
 */
public class AdServer {
	private final HttpServer server;
	private final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** The ad that AdServerView is given for this app id and spot, in the form that it parses. */
	public void ad(String appId, int spot, int type, String imageUrl, String linkUrl, String text) {
		put("/ad", appId, spot, String.format("{\"type\": %d, \"image_url\": \"%s\", \"link_url\": \"%s\", \"text\": \"%s\"}",
				type, imageUrl, linkUrl, text.replace("\n", "\\n")));
	}

	/** The list of ad networks (JSON) that AdstirView is given for this app id and spot. */
	public void networks(String appId, int spot, String json) {
		put("/networks", appId, spot, json);
	}

	public void image(String url, byte[] bytes) {
		answers.put(url, bytes);
	}

	public void stop() {
		server.stop(0);
	}

	private void put(String path, String appId, int spot, String body) {
		answers.put(path + "?" + appId + "&" + spot, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String param(URI uri, String name) {
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(uri.getRawQuery() == null ? "" : uri.getRawQuery());
		return m.find() ? m.group(1) : "0";
	}

	private void answer(HttpExchange exchange) throws IOException {
		// Through the proxy the request names the whole URL, host included.
		URI uri = exchange.getRequestURI();
		byte[] body = answers.get(uri.toString());
		if (body == null) {
			body = answers.get(uri.getPath() + "?" + param(uri, "app_id") + "&" + param(uri, "ad_spot_no"));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
