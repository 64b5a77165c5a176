package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the ad server behind the hosts that the code names (an ad service: not rebuilt).
 * It serves https on 127.0.0.1 with a certificate for those hosts that the JDK's keytool makes and
 * the JVM is told to trust, and points the JVM's https proxy at a tunnel to itself, so the code's
 * fixed https:// URLs reach it unchanged. Its caller gives it the ad and the list of ad networks of
 * an app id and spot, and the bytes of image URLs; anything else is answered with 404.
 */
public class AdServer {
	private static final char[] PASSWORD = "standin".toCharArray();
	private final HttpsServer server;
	private final ServerSocket tunnel;
	private final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();

	private static SSLContext tls;

	/** The TLS setup of every stand-in in this JVM: the key and certificate are made once. */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File keys = File.createTempFile("adserver", ".p12");
			keys.delete();
			keys.deleteOnExit();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
					"-storepass", new String(PASSWORD), "-keyalg", "EC", "-dname", "CN=ad-stir.com",
					"-ext", "SAN=dns:ad-stir.com,dns:dist.ad-stir.com").start().waitFor();
			KeyStore store = KeyStore.getInstance(keys, PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(store);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return tls;
	}

	public AdServer() throws Exception {
		SSLContext context = tls();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::answer);
		server.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		thread(this::tunnel);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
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

	public void stop() throws IOException {
		tunnel.close();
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
		URI uri = exchange.getRequestURI();
		byte[] body = answers.get("https://" + exchange.getRequestHeaders().getFirst("Host") + uri);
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

	/** Answers each proxy CONNECT, whatever host it names, with a connection to the https server. */
	private void tunnel() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
					last = last << 8 | c;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
				thread(() -> pipe(client, target));
				thread(() -> pipe(target, client));
			}
		} catch (IOException e) {
			// stop() closed the tunnel.
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// The other side closed.
		}
	}

	private static void thread(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}
}
