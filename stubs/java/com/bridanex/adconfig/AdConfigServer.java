// Stand-in for the ad configuration server: serves the AdsConfig rows, the gendata house-ad files
// and the DynamicParams JSON kept as files under a data folder, over HTTP on 127.0.0.1.
package com.bridanex.adconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Files under the data folder:
 * <pre>
 * adsconfig/{cid}/{tag}.txt                 rows "network\tpercentage\tsdkKey\tdescription"
 * gendata/{cid}/localads/{tag}/config.txt   house ads, six lines an ad
 * gendata/{cid}/localads/{tag}/{image}      house-ad images
 * dynamicparams/{cid}/{group}/{appTag}.json flat JSON object
 * </pre>
 * GET /Spitter/AdsConfig?cid=&amp;tag=, GET /Spitter/DynamicParams?cid=&amp;group=&amp;appTag=,
 * GET /gendata/... . Whatever is missing answers 404 with an HTML page, as a web server would.
 */
public class AdConfigServer {
	/** The host setting BaseAdsActivity reads. */
	public static final String HOST_PROPERTY = "adconfig.host";

	private final File _root;
	private final HttpServer _server;

	public AdConfigServer(File root, int port) throws IOException {
		_root = root.getCanonicalFile();
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/Spitter/AdsConfig", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = query(ex);
				send(ex, file("adsconfig/" + q.get("cid") + "/" + q.get("tag") + ".txt"));
			}
		});
		_server.createContext("/Spitter/DynamicParams", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = query(ex);
				send(ex, file("dynamicparams/" + q.get("cid") + "/" + q.get("group") + "/" + q.get("appTag") + ".json"));
			}
		});
		_server.createContext("/gendata/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				send(ex, file(ex.getRequestURI().getPath().substring(1)));
			}
		});
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** host:port to hand to the app as the ad configuration host. */
	public String getHost() {
		return "127.0.0.1:" + getPort();
	}

	private File file(String relative) throws IOException {
		File f = new File(_root, relative).getCanonicalFile();
		if (!f.getPath().startsWith(_root.getPath() + File.separator) || !f.isFile())
			return null;
		return f;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange ex, File f) throws IOException {
		byte[] body;
		int status;
		if (f == null) {
			status = 404;
			body = "<!DOCTYPE html><html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
		} else {
			status = 200;
			body = Files.readAllBytes(f.toPath());
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Arguments: port (0 picks a free one) and the data folder. */
	public static void main(String[] args) throws IOException {
		AdConfigServer server = new AdConfigServer(new File(args.length > 1 ? args[1] : "."),
				args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println("Ad configuration server on http://" + server.getHost()
				+ "/ ; run the app with -D" + HOST_PROPERTY + "=" + server.getHost());
	}
}
