/*
 * Stand-in for the web servers that can't be had here: the update info, the feedback form and the
 * power companies' demand CSVs. The program reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive with absolute URLs.
 *   GET  http://<host>/<path>  serves the file <www>/<host>/<path>, or answers 404.
 *   POST                       decodes the posted form and appends it, one field=value line each,
 *                              to <log>, then answers 200.
 * Run: java stubs/web/WebStandIn.java <port> [www folder] [feedback log]
 * It listens on 127.0.0.1 only.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebStandIn {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		final File www = new File(args.length > 1 ? args[1] : "stubs/www");
		final File log = new File(args.length > 2 ? args[2] : "stubs/web/feedback-received.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if ("POST".equals(exchange.getRequestMethod())) {
					post(exchange, log);
				} else {
					get(exchange, www);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("WebStandIn listening on 127.0.0.1:" + port);
	}

	private static String host(HttpExchange exchange) {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		int colon = host == null ? -1 : host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	private static void get(HttpExchange exchange, File www) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(new File(www, String.valueOf(host(exchange))), path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void post(HttpExchange exchange, File log) throws IOException {
		InputStream is = exchange.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = is.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		String form = buf.toString("US-ASCII");
		synchronized (WebStandIn.class) {
			Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
			try {
				String[] pairs = form.split("&");
				for (int i = 0; i < pairs.length; i++) {
					if (pairs[i].length() == 0) {
						continue;
					}
					int eq = pairs[i].indexOf('=');
					String key = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
					String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
					w.write(URLDecoder.decode(key, "UTF-8") + "=" + URLDecoder.decode(value, "UTF-8").replace("\r\n", "\n").replace("\n", "\\n") + "\n");
				}
			} finally {
				w.close();
			}
		}
		exchange.sendResponseHeaders(200, 2);
		OutputStream os = exchange.getResponseBody();
		os.write("OK".getBytes("US-ASCII"));
		os.close();
	}
}
