// Stand-in for the Facebook Graph API and the Twitter API (OAuth 1.0a and REST 1.1) endpoints the Valvobex Facebook and Twitter agents call: a plain HTTP server on 127.0.0.1 that keeps its accounts, posts and direct messages in memory.
package com.valvobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Start alone with {@code main(PORT)} or in-process with {@link #start}. The Facebook SDK stand-in
 * reads its Graph address from the system property facebook.graphUrl ({@link #facebookGraphUrl});
 * twitter4j takes its addresses and consumer from the system properties in
 * {@link #twitterProperties}. Neither checks signatures or secrets. The account added last on a
 * network is the one that signs in on this device.
 */
public class SocialNetworkServer {
	public final String facebookGraphUrl;
	public final String twitterUrl;
	private final String host;
	private final HttpServer http;

	static class Account {
		long id;
		String firstName, lastName, screenName, gender, location;
		List<Long> friends = new ArrayList<>();
		List<String> received = new ArrayList<>();
		String name() { return lastName == null || lastName.isEmpty() ? firstName : firstName + " " + lastName; }
	}

	private final Map<Long, Account> facebook = new LinkedHashMap<>();
	private final Map<Long, Account> twitter = new LinkedHashMap<>();
	/** Access tokens of both networks, and Twitter request tokens once signed in, to their account. */
	private final Map<String, Account> tokens = new HashMap<>();
	private final Map<String, String> callbacks = new HashMap<>();

	private SocialNetworkServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		host = "http://127.0.0.1:" + http.getAddress().getPort();
		facebookGraphUrl = host + "/facebook/";
		twitterUrl = host + "/twitter/";
		http.createContext("/", this::handle);
	}

	public static SocialNetworkServer start(int port) throws IOException {
		SocialNetworkServer server = new SocialNetworkServer(port);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		SocialNetworkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-Dfacebook.graphUrl=" + server.facebookGraphUrl);
		for (Map.Entry<Object, Object> p : server.twitterProperties().entrySet())
			System.out.println("-D" + p.getKey() + "=" + p.getValue());
	}

	public void stop() {
		http.stop(0);
	}

	/** The twitter4j settings that point it here, as system properties. */
	public Properties twitterProperties() {
		Properties p = new Properties();
		p.setProperty("twitter4j.restBaseURL", twitterUrl + "1.1/");
		p.setProperty("twitter4j.oauth.requestTokenURL", twitterUrl + "oauth/request_token");
		p.setProperty("twitter4j.oauth.authorizationURL", twitterUrl + "oauth/authorize");
		p.setProperty("twitter4j.oauth.authenticationURL", twitterUrl + "oauth/authenticate");
		p.setProperty("twitter4j.oauth.accessTokenURL", twitterUrl + "oauth/access_token");
		p.setProperty("twitter4j.oauth.consumerKey", "stand-in");
		p.setProperty("twitter4j.oauth.consumerSecret", "stand-in");
		return p;
	}

	public synchronized void addFacebookAccount(long id, String firstName, String lastName, String gender, String location, long... friendIds) {
		Account a = account(facebook, id, friendIds);
		a.firstName = firstName;
		a.lastName = lastName;
		a.gender = gender;
		a.location = location;
	}

	public synchronized void addTwitterAccount(long id, String name, String screenName, String location, long... friendIds) {
		Account a = account(twitter, id, friendIds);
		a.firstName = name;
		a.screenName = screenName;
		a.location = location;
	}

	/** What was posted to the account's Facebook feed, or sent to it as a Twitter direct message. */
	public synchronized List<String> received(String network, long id) {
		return new ArrayList<>(("facebook".equals(network) ? facebook : twitter).get(id).received);
	}

	private static Account account(Map<Long, Account> network, long id, long... friendIds) {
		Account a = new Account();
		a.id = id;
		for (long f : friendIds)
			a.friends.add(f);
		network.put(id, a);
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), q, "&");
		if ("POST".equals(ex.getRequestMethod()))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q, "&");
		// Only an OAuth header is read here, so a Facebook token must come in the query or body,
		// while the Graph API also takes an Authorization Bearer header.
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth "))
			parse(auth.substring(6).replace("\"", ""), q, ",\\s*");
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		synchronized (this) {
			try {
				if (path.startsWith("/img/")) {
					body = image();
					type = "image/png";
				} else if (path.startsWith("/facebook/")) {
					body = facebook(path.substring(10), q).getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/twitter/oauth/authenticate") || path.equals("/twitter/oauth/authorize")) {
					// The sign-in page: the device's account signs in and goes back to the app.
					String token = q.get("oauth_token");
					tokens.put(token, deviceAccount(twitter));
					String verifier = UUID.randomUUID().toString();
					tokens.put(verifier, deviceAccount(twitter));
					// A callback of oob still gets a redirect here, where Twitter shows a PIN for
					// the user to type into the app.
					ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
					status = 302;
					body = new byte[0];
				} else if (path.startsWith("/twitter/oauth/")) {
					body = twitterOAuth(path.substring(15), q).getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				} else if (path.startsWith("/twitter/1.1/")) {
					body = twitterRest(path.substring(13), q).getBytes(StandardCharsets.UTF_8);
				} else {
					throw new IllegalArgumentException("unknown path " + path);
				}
			} catch (RuntimeException e) {
				status = path.startsWith("/facebook/") ? 400 : 404;
				JSONObject error = new JSONObject();
				// The error is a bare string, where Facebook's Graph API sends an object with
				// message, type and code and Twitter an errors array; Twitter also answers a bad
				// token with 401, not 404.
				error.put("error", String.valueOf(e.getMessage()));
				body = error.toJSONString().getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private String facebook(String path, Map<String, String> q) {
		if (path.equals("oauth/authorize")) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, deviceAccount(facebook));
			// The token never expires here, though it claims an hour; Facebook refuses a token
			// once it has expired.
			return "access_token=" + token + "&expires_in=3600";
		}
		Account me = tokens.get(q.get("access_token"));
		if (me == null || !facebook.containsValue(me))
			throw new IllegalArgumentException("invalid access token");
		if (path.equals("me"))
			return facebookUser(me).toJSONString();
		if (path.equals("me/friends")) {
			JSONArray data = new JSONArray();
			for (long id : me.friends)
				if (facebook.containsKey(id))
					data.add(facebookUser(facebook.get(id)));
			JSONObject r = new JSONObject();
			r.put("data", data);
			return r.toJSONString();
		}
		Matcher feed = Pattern.compile("(me|\\d+)/feed").matcher(path);
		if (feed.matches() && q.containsKey("message")) {
			Account to = feed.group(1).equals("me") ? me : facebook.get(Long.parseLong(feed.group(1)));
			if (to == null || (to != me && !me.friends.contains(to.id)))
				throw new IllegalArgumentException("cannot post to " + feed.group(1));
			to.received.add(q.get("message") + " | " + q.get("name") + " | " + q.get("description"));
			JSONObject r = new JSONObject();
			r.put("id", to.id + "_" + to.received.size());
			return r.toJSONString();
		}
		throw new IllegalArgumentException("unknown path " + path);
	}

	private JSONObject facebookUser(Account a) {
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(a.id));
		o.put("name", a.name());
		o.put("first_name", a.firstName);
		o.put("last_name", a.lastName);
		o.put("gender", a.gender);
		if (a.location != null) {
			JSONObject location = new JSONObject();
			location.put("name", a.location);
			o.put("location", location);
		}
		JSONObject data = new JSONObject();
		data.put("url", host + "/img/facebook" + a.id + ".png");
		JSONObject picture = new JSONObject();
		picture.put("data", data);
		o.put("picture", picture);
		return o;
	}

	private String twitterOAuth(String path, Map<String, String> q) {
		if (path.equals("request_token")) {
			String token = UUID.randomUUID().toString();
			callbacks.put(token, q.get("oauth_callback"));
			return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
		}
		if (path.equals("access_token")) {
			Account me = tokens.remove(q.get("oauth_verifier"));
			if (me == null || tokens.remove(q.get("oauth_token")) != me)
				throw new IllegalArgumentException("not signed in");
			String token = me.id + "-" + UUID.randomUUID();
			tokens.put(token, me);
			return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + me.id + "&screen_name=" + me.screenName;
		}
		throw new IllegalArgumentException("unknown path " + path);
	}

	private String twitterRest(String path, Map<String, String> q) {
		Account me = tokens.get(q.get("oauth_token"));
		if (me == null || !twitter.containsValue(me))
			throw new IllegalArgumentException("invalid access token");
		// Only user_id picks the user here; Twitter also takes screen_name, which fails here with
		// a 404 because user_id is then missing.
		if (path.equals("users/show.json"))
			return twitterUser(twitter.get(Long.parseLong(q.get("user_id")))).toJSONString();
		if (path.equals("friends/list.json")) {
			JSONArray users = new JSONArray();
			for (long id : twitter.get(Long.parseLong(q.get("user_id"))).friends)
				if (twitter.containsKey(id))
					users.add(twitterUser(twitter.get(id)));
			JSONObject r = new JSONObject();
			r.put("users", users);
			// Every friend comes in one page with cursor 0, where Twitter pages friends/list, 20 a
			// page by default, and reads the cursor parameter.
			r.put("next_cursor", 0);
			r.put("previous_cursor", 0);
			return r.toJSONString();
		}
		if (path.equals("direct_messages/new.json")) {
			Account to = twitter.get(Long.parseLong(q.get("user_id")));
			to.received.add(q.get("text"));
			JSONObject r = new JSONObject();
			r.put("id", to.received.size());
			r.put("text", q.get("text"));
			r.put("sender_id", me.id);
			r.put("recipient_id", to.id);
			r.put("sender_screen_name", me.screenName);
			r.put("recipient_screen_name", to.screenName);
			r.put("sender", twitterUser(me));
			r.put("recipient", twitterUser(to));
			return r.toJSONString();
		}
		throw new IllegalArgumentException("unknown path " + path);
	}

	private JSONObject twitterUser(Account a) {
		JSONObject o = new JSONObject();
		o.put("id", a.id);
		o.put("name", a.firstName);
		o.put("screen_name", a.screenName);
		o.put("location", a.location);
		o.put("profile_image_url", host + "/img/twitter" + a.id + ".png");
		return o;
	}

	private static Account deviceAccount(Map<Long, Account> network) {
		Account last = null;
		for (Account a : network.values())
			last = a;
		if (last == null)
			throw new IllegalArgumentException("no account on this device");
		return last;
	}

	private static void parse(String s, Map<String, String> q, String separator) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split(separator)) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** A plain grey square for every picture URL this server hands out. */
	private static byte[] image() throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, 0x8899AA);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
