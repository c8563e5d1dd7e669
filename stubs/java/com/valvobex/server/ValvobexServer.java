// Stand-in for the Valvobex server (and for the outside ad exchange that getApps1 calls), written
// from the requests ValvobexProtocolWrapper makes: a plain HTTP server on 127.0.0.1 that keeps its
// apps, users, follows, feed, likes, messages, ads and event logs in memory.
package com.valvobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Start alone with {@code main(PORT [APP_ID [APP_NAME [APP_VENDOR]]])}, or in-process with
 * {@link #start}. The protocol has no call that creates an app, so the app the client names in
 * valvobex.app.id is seeded from the start arguments (its androidAppVendor 0, or 1 for the ad
 * exchange of getApps1); a small ad catalogue is seeded with it.
 */
public class ValvobexServer {
	public static final String DEFAULT_APP_ID = "valvobex-example";
	public static final String OWNER = "_OWNER";
	private static final String[] USER_FIELDS = {"firstName", "lastName", "customString1", "gender", "city", "state", "country", "photoUrl"};

	/** Base for ValvobexHelper.setServerAddress, e.g. http://127.0.0.1:PORT/Server2/api?command= */
	public final String address;
	/** Value for the system property valvobex.adExchangeUrl read by getApps1. */
	public final String adExchangeAddress;
	public final int port;
	private final HttpServer http;
	private final String host;

	static class User {
		String appId, userId, deviceToken;
		boolean test;
		Map<String, Object> fields = new HashMap<>();
		Map<String, String> device = new HashMap<>();
		Double latitude, longitude;
		Set<User> following = new LinkedHashSet<>(), blocked = new HashSet<>(), reported = new HashSet<>();
		boolean isOwner() { return OWNER.equals(userId); }
		boolean isAnonymous() { return ((Number) fields.getOrDefault("facebookId", 0)).longValue() == 0 && ((Number) fields.getOrDefault("twitterId", 0)).longValue() == 0; }
	}

	static class Post {
		int id, messageType, replyTo;
		User sender, otherUser;
		String message, contentType = "text/plain";
		Map<String, String> desc = new HashMap<>();
		Date time = new Date();
		List<User> resenders = new ArrayList<>();
	}

	/** A feed item: a post (id == post.id) or a resend of one. */
	static class Entry {
		int id;
		Post post;
		User resender;
		Date time = new Date();
		User actor() { return resender != null ? resender : post.sender; }
	}

	static class Like {
		int objectId, changeNumber;
		String object, type, desc;
		Post post;
		Date time;
		/** The likers, each with the change number of its like. */
		LinkedHashMap<User, Integer> users = new LinkedHashMap<>();
	}

	static class Message {
		int changeNumber, messageType, rating;
		User from, to;
		String message, contentType;
		Date time = new Date();
		User other(User me) { return from == me ? to : from; }
	}

	private final Map<String, JSONObject> apps = new HashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<Integer, Post> posts = new HashMap<>();
	private final List<Entry> entries = new ArrayList<>();
	private final Map<String, Like> likes = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<JSONObject> ads = new ArrayList<>();
	private final List<JSONObject> eventLogs = new ArrayList<>();
	private int userSeq, feedSeq, likeSeq, likeObjectSeq, messageSeq;

	private ValvobexServer(int port, String appId, String appName, int appVendor) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = http.getAddress().getPort();
		host = "http://127.0.0.1:" + this.port;
		address = host + "/Server2/api?command=";
		adExchangeAddress = host + "/1.1/getads";
		addApp(appId, appName, appVendor);
		addAd(101, "other-app-1", "Puzzle Garden", "0", 4.5, "Games", "Garden Works");
		addAd(102, "other-app-2", "Trail Notes", "1.99", 4.0, "Travel", "Trail Works");
		http.createContext("/", this::handle);
	}

	public static ValvobexServer start(int port, String appId, String appName, int appVendor) throws IOException {
		ValvobexServer server = new ValvobexServer(port, appId, appName, appVendor);
		server.http.start();
		return server;
	}

	/** Port 0 takes a free port; the seeded app is DEFAULT_APP_ID. */
	public static ValvobexServer start(int port) throws IOException {
		return start(port, DEFAULT_APP_ID, "Valvobex Example", 0);
	}

	/** The event logs received so far (update logs and reportEvent), oldest first. */
	public synchronized List<JSONObject> eventLogs() {
		return new ArrayList<>(eventLogs);
	}

	/** The push token that the user's device last sent with setDeviceToken, null when none. */
	public synchronized String deviceToken(String appId, String userId) {
		User u = users.get(appId + "/" + userId);
		return u == null ? null : u.deviceToken;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ValvobexServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : DEFAULT_APP_ID, args.length > 2 ? args[2] : "Valvobex Example",
				args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("Valvobex server stand-in: " + server.address + " (ad exchange " + server.adExchangeAddress + ")");
	}

	private void addApp(String appId, String appName, int appVendor) {
		JSONObject d = new JSONObject();
		d.put("appName", appName);
		d.put("theme", "default");
		d.put("facebookInviteTitle", "Join me on " + appName);
		d.put("facebookInviteCaption", appName);
		d.put("facebookInviteDescription", "Come and see what I do on " + appName + ".");
		d.put("facebookInviteTitleLink", "");
		d.put("facebookInvitePicture", host + "/img/app.png");
		d.put("twitterInviteDescription", "I am on " + appName + ", come along!");
		d.put("twitterInviteLink", "");
		d.put("mailInviteSubject", "Try " + appName);
		d.put("mailInviteText", "I am using " + appName + " and think you will like it.");
		d.put("smsText", "Try " + appName + " with me!");
		d.put("facebookAppId", "");
		d.put("twitterAppAccount", "");
		d.put("rateUrl", "");
		d.put("pushSenderId", "");
		d.put("actionOnIncomingMessage", 0);
		d.put("showTab", true);
		d.put("autoHideTab", false);
		d.put("autoHideTabDuration", 5.0);
		d.put("welcomePopupMode", 1);
		d.put("welcomePopupType", 0);
		d.put("welcomePopupDuration", 5.0);
		d.put("welcomePopupDelay", 1.0);
		d.put("panelColorType", 0);
		d.put("leadingColor", -1);
		d.put("changeNumber", 1);
		d.put("androidAppVendor", appVendor);
		for (String k : new String[] {"displayTestUsers", "displayAge", "disableValvobex"})
			d.put(k, false);
		for (String k : new String[] {"showPanel", "enableFacebook", "enableTwitter", "enableInviteFacebook",
				"enableInviteTwitter", "enableInviteEmail", "enableInviteSms"})
			d.put(k, true);
		JSONArray features = new JSONArray();
		String[][] f = {{"feed", "Activity"}, {"inbox", "Messages"}, {"radar", "Nearby"}, {"invite", "Invite Friends"},
				{"feedback", "Feedback"}, {"apps", "More Apps"}};
		for (String[] one : f) {
			JSONObject feature = new JSONObject();
			feature.put("id", one[0]);
			feature.put("name", one[1]);
			features.add(feature);
		}
		// a row of the host app's own: a tap hands its eventId to the host's ValvobexEventHandler
		JSONObject custom = new JSONObject();
		custom.put("id", "shop");
		custom.put("name", "Shop");
		custom.put("icon", "store");
		custom.put("custom", true);
		custom.put("eventId", "open-shop");
		features.add(custom);
		d.put("features", features);
		d.put("distanceUnits", "K");
		d.put("appImage", host + "/img/app.png");
		apps.put(appId, d);
		User owner = new User();
		owner.appId = appId;
		owner.userId = OWNER;
		owner.fields.put("firstName", appName);
		users.put(appId + "/" + OWNER, owner);
	}

	private void addAd(int id, String appId, String name, String price, double rating, String category, String developer) {
		JSONObject ad = new JSONObject();
		ad.put("id", id);
		ad.put("appId", appId);
		ad.put("name", name);
		ad.put("icon", host + "/img/ad" + id + ".png");
		ad.put("price", price);
		ad.put("isFree", Double.parseDouble(price) == 0);
		ad.put("rating", rating);
		ad.put("category", category);
		ad.put("developer", developer);
		ad.put("url", "market://details?id=" + appId);
		ad.put("clicks", 0);
		ads.add(ad);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "application/json; charset=utf-8";
		String path = ex.getRequestURI().getPath();
		synchronized (this) {
			Map<String, String> q = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), q);
			if ("POST".equals(ex.getRequestMethod()))
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
			if (path.startsWith("/img/")) {
				body = image(path);
				type = "image/png";
			} else {
				JSONObject reply;
				try {
					reply = path.endsWith("/getads") ? getAds(q) : command(q);
				} catch (RuntimeException e) {
					reply = new JSONObject();
					reply.put("error", String.valueOf(e.getMessage()));
				}
				body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void parse(String s, Map<String, String> q) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static int num(Map<String, String> q, String name) {
		try {
			return Integer.parseInt(q.getOrDefault(name, "0"));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad " + name);
		}
	}

	private static String str(Map<String, String> q, String name) {
		return q.getOrDefault(name, "");
	}

	private User user(String appId, String userId) {
		User u = users.get(appId + "/" + userId);
		if (u == null)
			throw new IllegalArgumentException("unknown user " + appId + "/" + userId);
		return u;
	}

	private JSONObject app(String appId) {
		JSONObject app = apps.get(appId);
		if (app == null)
			throw new IllegalArgumentException("unknown app " + appId);
		return app;
	}

	private JSONObject command(Map<String, String> q) {
		String command = str(q, "command");
		JSONObject r = new JSONObject();
		if (command.equals("createUser")) {
			app(str(q, "appId"));
			User u = new User();
			u.appId = str(q, "appId");
			u.userId = String.valueOf(++userSeq);
			u.test = "1".equals(q.get("test"));
			u.device.put("clientVersion", str(q, "clientVersion"));
			users.put(u.appId + "/" + u.userId, u);
			r.put("userId", u.userId);
			return r;
		}
		if (command.equals("getAppData")) {
			JSONObject app = app(str(q, "appId"));
			r.put("appData", num(q, "changeNumber") == (Integer) app.get("changeNumber") ? null : app);
			return r;
		}
		if (command.equals("sendMessage")) {
			Message m = new Message();
			m.from = user(str(q, "senderAppId"), str(q, "senderUserId"));
			m.to = user(str(q, "appId"), str(q, "userId"));
			m.message = str(q, "message");
			m.contentType = q.getOrDefault("contentType", "text/plain");
			m.messageType = num(q, "messageType");
			m.rating = num(q, "rating");
			m.changeNumber = ++messageSeq;
			messages.add(m);
			return r;
		}
		String userId = str(q, "userId");
		User me = command.equals("getLikes") && userId.isEmpty() ? null : user(str(q, "appId"), userId);
		User other = q.containsKey("otherUserId") ? user(str(q, "otherAppId"), str(q, "otherUserId")) : null;
		boolean test = "1".equals(q.get("test"));
		switch (command) {
		case "getUserData":
			for (String k : new String[] {"clientV", "osV", "platform", "model", "packageName"})
				me.device.put(k, str(q, k));
			r.put("user", userJson(me, me));
			r.put("serverTime", format(new Date()));
			break;
		case "setUserData":
			for (String k : USER_FIELDS)
				if (q.containsKey(k))
					me.fields.put(k, q.get(k));
			for (String k : new String[] {"facebookId", "twitterId"})
				if (q.containsKey(k))
					me.fields.put(k, Long.parseLong(q.get(k)));
			break;
		case "setDeviceToken":
			me.deviceToken = str(q, "deviceToken");
			break;
		case "update":
			log(me, "update", str(q, "logs"));
			if (q.containsKey("longitude")) {
				me.longitude = Double.valueOf(q.get("longitude"));
				me.latitude = Double.valueOf(q.get("latitude"));
			}
			r.put("numFollowers", followers(me).size());
			if ("1".equals(q.get("wantMessages"))) {
				JSONArray a = new JSONArray();
				for (Message m : messages)
					if (m.to == me && m.changeNumber > num(q, "changeNumber") && !me.blocked.contains(m.from))
						a.add(messageJson(m, me));
				r.put("messages", a);
			}
			if ("1".equals(q.get("wantFeed2")))
				r.put("feed2", feed(me, e -> e.id > num(q, "feedChangeNumber") && sees(me, e.actor())));
			if ("1".equals(q.get("wantLikes")))
				r.put("likes", likes(me, num(q, "likesChangeNumber"), u -> sees(me, u)));
			break;
		case "getFeed2":
			r.put("messages", feed(me, e -> sees(me, e.actor())));
			r.put("likes", likes(me, 0, u -> sees(me, u)));
			break;
		case "getOtherFeed2":
			r.put("messages", feed(me, e -> e.actor() == other));
			r.put("likes", likes(me, 0, u -> u == other));
			break;
		case "getOneFeed2":
			for (Entry e : entries)
				if (e.id == num(q, "feedId"))
					r.put("feed", entryJson(e, me));
			if (!r.containsKey("feed"))
				throw new IllegalArgumentException("no feed " + q.get("feedId"));
			break;
		case "sendFeed2": {
			Post p = post(me, 0, str(q, "message"), null);
			p.contentType = q.getOrDefault("contentType", "text/plain");
			p.replyTo = num(q, "replyTo");
			for (String k : new String[] {"descImageUrl", "descText", "descSubText", "actionVerb", "actionId"})
				p.desc.put(k, str(q, k));
			break;
		}
		case "sendJoinedFeed":
			post(me, 2, "joined", null);
			break;
		case "resendFeed2": {
			Post p = ownPost(null, num(q, "feedId"));
			Entry e = new Entry();
			e.id = ++feedSeq;
			e.post = p;
			e.resender = me;
			p.resenders.add(me);
			entries.add(e);
			break;
		}
		case "deleteFeed2": {
			Post p = ownPost(me, num(q, "feedId"));
			posts.remove(p.id);
			entries.removeIf(e -> e.post == p);
			likes.values().removeIf(l -> l.post == p);
			break;
		}
		case "deleteResend": {
			Post p = ownPost(null, num(q, "feedId"));
			p.resenders.remove(me);
			entries.removeIf(e -> e.post == p && e.resender == me);
			break;
		}
		case "getLikes": {
			Like l = likes.get(str(q, "object"));
			if (l == null) {
				r.put("object", str(q, "object"));
				r.put("numLikes", 0);
			} else
				r = likeJson(l, me, u -> true);
			break;
		}
		case "like": {
			Like l = likes.get(str(q, "object"));
			if (l == null) {
				l = new Like();
				l.objectId = ++likeObjectSeq;
				l.object = str(q, "object");
				l.type = q.get("objectType");
				l.desc = str(q, "objectDesc");
				if (q.containsKey("feedId"))
					l.post = ownPost(null, num(q, "feedId"));
				likes.put(l.object, l);
			}
			if (!l.users.containsKey(me)) {
				l.time = new Date();
				l.users.put(me, l.changeNumber = ++likeSeq);
			}
			break;
		}
		case "unlike": {
			Like l = likes.get(str(q, "object"));
			if (l != null)
				l.users.remove(me);
			break;
		}
		case "favoriteAdd":
			if (other != me && me.following.add(other) && "1".equals(q.get("publish")))
				post(me, 1, "started following", other);
			break;
		case "favoriteRemove":
			me.following.remove(other);
			break;
		case "getOtherFavorites":
			r.put("users", usersJson(me, "0".equals(q.get("direction")) ? followers(other) : new ArrayList<>(other.following)));
			break;
		case "getSuggestions": {
			List<User> list = new ArrayList<>();
			for (User u : users.values())
				if (u.appId.equals(me.appId) && u != me && !u.isOwner() && !me.following.contains(u) && !me.blocked.contains(u)
						&& (!u.test || test) && !u.isAnonymous())
					list.add(u);
			list.sort(Comparator.comparingInt((User u) -> -followers(u).size()));
			r.put("users", usersJson(me, list.subList(0, Math.min(20, list.size()))));
			break;
		}
		case "getSocialNetworkFriends": {
			String key = str(q, "network").equals("twitter") ? "twitterId" : str(q, "network").equals("facebook") ? "facebookId" : null;
			if (key == null)
				throw new IllegalArgumentException("unknown network " + q.get("network"));
			Set<String> ids = new HashSet<>(List.of(str(q, "friendIds").split("[^0-9]+")));
			List<User> list = new ArrayList<>();
			for (User u : users.values())
				if (u != me && u.fields.containsKey(key) && ids.contains(u.fields.get(key).toString()))
					list.add(u);
			r.put("users", usersJson(me, list));
			break;
		}
		case "getNearbyUsers": {
			double lat = Double.parseDouble(str(q, "latitude")), lon = Double.parseDouble(str(q, "longitude"));
			JSONArray a = new JSONArray();
			for (User u : users.values()) {
				if (u == me || u.latitude == null || me.blocked.contains(u) || (u.test && !test))
					continue;
				double d = distance(lat, lon, u.latitude, u.longitude);
				if (d <= Long.parseLong(str(q, "meters"))) {
					JSONObject o = userJson(u, me);
					((JSONObject) o.get("location")).put("distance", d);
					a.add(o);
				}
			}
			r.put("users", a);
			break;
		}
		case "setUserRelation": {
			Set<User> set = "r".equals(q.get("type")) ? me.reported : me.blocked;
			if ("1".equals(q.get("value")))
				set.add(other);
			else
				set.remove(other);
			break;
		}
		case "getChats": {
			Map<User, Message> last = new LinkedHashMap<>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if ((m.from == me || m.to == me) && !me.blocked.contains(m.other(me)))
					last.putIfAbsent(m.other(me), m);
			}
			JSONArray a = new JSONArray();
			for (Map.Entry<User, Message> c : last.entrySet())
				a.add(chatJson(c.getKey(), List.of(c.getValue()), me));
			r.put("chats", a);
			break;
		}
		case "getChat": {
			List<Message> chat = new ArrayList<>();
			for (Message m : messages)
				if ((m.from == me && m.to == other) || (m.from == other && m.to == me))
					chat.add(m);
			int end = Math.max(0, chat.size() - num(q, "offset"));
			r.put("chat", chatJson(other, chat.subList(Math.max(0, end - 20), end), me));
			break;
		}
		case "getApps": {
			JSONArray a = new JSONArray();
			for (JSONObject ad : ads)
				if (!ad.get("appId").equals(me.appId))
					a.add(ad);
			r.put("apps", a);
			break;
		}
		case "reportEvent":
			log(me, str(q, "type"), str(q, "logs"));
			if ("adClick".equals(q.get("type")))
				for (JSONObject ad : ads) {
					String target = str(q, "logs").replaceFirst("^VENDOR\\d*_", "");
					if (target.equals(ad.get("id").toString()) || target.equals(ad.get("name")))
						ad.put("clicks", (Integer) ad.get("clicks") + 1);
				}
			break;
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
		return r;
	}

	/** The outside ad exchange of getApps1: ads of the other apps, in its own keys. */
	private JSONObject getAds(Map<String, String> q) {
		JSONObject r = new JSONObject();
		r.put("validResponse", apps.containsKey(str(q, "subPublisherId")));
		JSONArray a = new JSONArray();
		for (JSONObject ad : ads) {
			if (ad.get("appId").equals(str(q, "subPublisherId")) || a.size() >= Math.max(0, num(q, "adsNumber")))
				continue;
			JSONObject o = new JSONObject();
			o.put("imageUrl", ad.get("icon"));
			o.put("title", ad.get("name"));
			o.put("rating", ad.get("rating"));
			o.put("developer", ad.get("developer"));
			o.put("category", ad.get("category"));
			o.put("price", ad.get("price"));
			o.put("description", ad.get("name") + " by " + ad.get("developer"));
			o.put("clickUrl", ad.get("url"));
			a.add(o);
		}
		r.put("adsDetails", a);
		return r;
	}

	/** A plain square icon for every image URL this server hands out, coloured from its name. */
	private static byte[] image(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void log(User me, String type, String logs) {
		if (logs.isEmpty())
			return;
		JSONObject e = new JSONObject();
		e.put("appId", me.appId);
		e.put("userId", me.userId);
		e.put("type", type);
		e.put("logs", logs);
		e.put("time", format(new Date()));
		eventLogs.add(e);
	}

	private Post post(User sender, int messageType, String message, User otherUser) {
		Post p = new Post();
		p.id = ++feedSeq;
		p.sender = sender;
		p.messageType = messageType;
		p.message = message;
		p.otherUser = otherUser;
		posts.put(p.id, p);
		Entry e = new Entry();
		e.id = p.id;
		e.post = p;
		e.time = p.time;
		entries.add(e);
		return p;
	}

	private Post ownPost(User sender, int id) {
		Post p = posts.get(id);
		if (p == null || (sender != null && p.sender != sender))
			throw new IllegalArgumentException("no feed " + id);
		return p;
	}

	private List<User> followers(User u) {
		List<User> list = new ArrayList<>();
		for (User f : users.values())
			if (f.following.contains(u))
				list.add(f);
		return list;
	}

	private static boolean sees(User me, User actor) {
		return actor == me || (me != null && me.following.contains(actor) && !me.blocked.contains(actor));
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private JSONObject userJson(User u, User viewer) {
		JSONObject o = new JSONObject();
		o.putAll(u.fields);
		o.put("appId", u.appId);
		o.put("userId", u.userId);
		o.put("followers", followers(u).size());
		o.put("following", u.following.size());
		int feeds = 0;
		for (Post p : posts.values())
			if (p.sender == u && p.messageType == 0)
				feeds++;
		o.put("feeds", feeds);
		if (u.latitude != null) {
			JSONObject loc = new JSONObject();
			loc.put("latitude", u.latitude);
			loc.put("longitude", u.longitude);
			if (viewer != null && viewer.latitude != null)
				loc.put("distance", distance(viewer.latitude, viewer.longitude, u.latitude, u.longitude));
			o.put("location", loc);
		}
		if (viewer != null) {
			o.put("isFavorite", viewer.following.contains(u));
			o.put("isBlocked", viewer.blocked.contains(u));
			o.put("isReported", viewer.reported.contains(u));
		}
		return o;
	}

	private JSONArray usersJson(User viewer, List<User> list) {
		JSONArray a = new JSONArray();
		for (User u : list)
			a.add(userJson(u, viewer));
		return a;
	}

	private JSONObject entryJson(Entry e, User viewer) {
		Post p = e.post;
		JSONObject o = new JSONObject();
		o.putAll(p.desc);
		o.put("id", e.id);
		o.put("originalId", p.id);
		o.put("sender", userJson(p.sender, viewer));
		if (p.otherUser != null)
			o.put("otherUser", userJson(p.otherUser, viewer));
		if (posts.containsKey(p.replyTo))
			o.put("replyToUser", userJson(posts.get(p.replyTo).sender, viewer));
		o.put("resenders", usersJson(viewer, p.resenders));
		o.put("resends", p.resenders.size());
		o.put("message", p.message);
		o.put("contentType", p.contentType);
		o.put("messageType", p.messageType);
		o.put("replyTo", p.replyTo);
		Like l = likes.get(String.valueOf(p.id));
		o.put("numLikes", l != null && l.post == p ? l.users.size() : 0);
		o.put("time", format(p.time));
		if (e.resender != null)
			o.put("resendTime", format(e.time));
		return o;
	}

	/** Entries that pass, newest first. */
	private JSONArray feed(User viewer, Predicate<Entry> which) {
		JSONArray a = new JSONArray();
		for (int i = entries.size() - 1; i >= 0; i--)
			if (which.test(entries.get(i)))
				a.add(entryJson(entries.get(i), viewer));
		return a;
	}

	/**
	 * Like objects with a liker that passes and liked after the change number since, with those
	 * likers newest first: the client adds the likers it holds already.
	 */
	private JSONArray likes(User viewer, int since, Predicate<User> likers) {
		List<Like> list = new ArrayList<>(likes.values());
		list.sort(Comparator.comparingInt((Like l) -> -l.changeNumber));
		JSONArray a = new JSONArray();
		for (Like l : list) {
			JSONObject o = likeJson(l, viewer, u -> likers.test(u) && l.users.get(u) > since);
			if (!((JSONArray) o.get("users")).isEmpty())
				a.add(o);
		}
		return a;
	}

	private JSONObject likeJson(Like l, User viewer, Predicate<User> likers) {
		JSONObject o = new JSONObject();
		o.put("object", l.object);
		o.put("desc", l.desc);
		o.put("type", l.type);
		o.put("objectId", l.objectId);
		o.put("changeNumber", l.changeNumber);
		o.put("numLikes", l.users.size());
		o.put("isLike", l.users.containsKey(viewer));
		o.put("time", format(l.time));
		List<User> list = new ArrayList<>();
		for (User u : l.users.keySet())
			if (likers.test(u))
				list.add(0, u);
		o.put("users", usersJson(viewer, list));
		if (l.post != null)
			o.put("feedMessage", entryJson(findEntry(l.post), viewer));
		return o;
	}

	private Entry findEntry(Post p) {
		for (Entry e : entries)
			if (e.id == p.id)
				return e;
		return null;
	}

	private JSONObject messageJson(Message m, User viewer) {
		JSONObject o = new JSONObject();
		o.put("sender", userJson(m.from, viewer));
		o.put("message", m.message);
		o.put("contentType", m.contentType);
		o.put("changeNumber", m.changeNumber);
		o.put("messageType", m.messageType);
		o.put("isSystem", m.from.isOwner());
		o.put("time", format(m.time));
		return o;
	}

	private JSONObject chatJson(User other, List<Message> list, User viewer) {
		JSONObject o = new JSONObject();
		o.put("user", userJson(other, viewer));
		o.put("isSystem", other.isOwner());
		JSONArray a = new JSONArray();
		for (Message m : list)
			a.add(messageJson(m, viewer));
		o.put("messages", a);
		return o;
	}
}
