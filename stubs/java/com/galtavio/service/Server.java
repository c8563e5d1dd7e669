// Stand-in for the app's own service (the Login/* and Facade/* calls of Communicator and the item images under CeednUrl): state in memory, on 127.0.0.1.
package com.galtavio.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtavio.android.dataholders.AppUserCommenting;
import com.galtavio.android.dataholders.AppUserNoticeView;
import com.galtavio.android.dataholders.AppUserProfileDataHolder;
import com.galtavio.android.dataholders.AppUserUploading;
import com.galtavio.android.dataholders.AppUserView;
import com.galtavio.android.dataholders.CommentView;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.dataholders.LeaderboardItem;
import com.galtavio.android.dataholders.LoginDataHolder;
import com.galtavio.android.dataholders.holders.ActionType;
import com.galtavio.android.dataholders.holders.RegisterResult;
import com.galtavio.android.dataholders.holders.SettingsResult;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.util.crypto.TimeEncrypter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Server implements HttpHandler {

	/** The private half of the key Communicator encrypts d, u, p and i with; the other half is the session key k. */
	static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
	static final int PAGE_ITEMS = 8, PAGE_COMMENTS = 20, PAGE_NOTICES = 20, FLAGS_PER_DAY = 3, UPLOADS_PER_DAY = 10;
	/** Experience at which LevelId 1, 2, ... 7 start. */
	static final int[] LEVEL_XP = {0, 10, 30, 60, 100, 150, 250};
	static final int[] NOTICE_TYPES = {2, 1, 5, 7, 202, 201};
	static final String[] NOTICE_NAMES = {"Upload Liked", "Upload Commented", "Flag Resolved", "Comment Upvoted", "Comment Reply", "Private Message"};

	/** Login answers UpdateRequired to an app whose From-App version code is lower. */
	public volatile int minVersionCode;
	public String updateUrl = "market://details?id=com.galtavio.android";

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private int nextId = 1;

	private final Map<Integer, AppUserView> users = new LinkedHashMap<>();
	private final Map<String, Integer> guests = new HashMap<>(); // device id -> guest user
	private final Map<Integer, Integer> activations = new HashMap<>(); // activation id -> user
	private final Map<String, Integer> sessions = new HashMap<>(); // Auth-Cookie -> user
	private final Map<Integer, ItemView> items = new LinkedHashMap<>();
	private final Map<Integer, byte[]> images = new HashMap<>();
	private final Map<Integer, CommentView> comments = new LinkedHashMap<>();
	private final Map<String, Integer> itemVotes = new HashMap<>(); // "user:item" -> 1 / -1
	private final Map<String, Integer> commentVotes = new HashMap<>(); // "user:comment" -> 1 / -1
	private final Set<String> favs = new HashSet<>(); // "user:item"
	private final Map<String, Date> flags = new HashMap<>(); // "user:item" -> when
	private final List<AppUserNoticeView> notices = new ArrayList<>();
	private final Map<Integer, SettingsResult> settings = new HashMap<>();

	/** Starts the service on 127.0.0.1; port 0 takes a free port (see port()). */
	public static Server start(int port) throws IOException {
		Server s = new Server();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** java com.galtavio.service.Server PORT [seed] */
	public static void main(String[] args) throws IOException {
		Server s = start(Integer.parseInt(args[0]));
		if (args.length > 1 && args[1].equals("seed"))
			s.seed();
		System.out.println("Service stand-in on http://127.0.0.1:" + s.port() + "/");
	}

	/** Two users (alice@mail.example / alice123, bob@mail.example / bob12345), three items, a comment. */
	public synchronized void seed() throws IOException {
		AppUserView alice = newUser("alice", "alice@mail.example", "alice123", 3);
		AppUserView bob = newUser("bobby", "bob@mail.example", "bob12345", 3);
		experience(alice, 120);
		experience(bob, 20);
		ItemView sea = addItem(alice, "Blue sea", "Calm water", "wallpaper,nature", 1, 1, null, jpeg(new Color(0x2060C0)));
		addItem(alice, "Red dunes", "Sand at noon", "wallpaper,abstract", 1, 1, null, jpeg(new Color(0xC04020)));
		addItem(bob, "Hello all", "My first post here", "hello", 4, 1, null, new byte[0]);
		addComment(bob, sea, "Looks great");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			synchronized (this) {
				String path = ex.getRequestURI().getPath().substring(1);
				if (path.startsWith("DataRoot/images/")) {
					out = image(path.split("/"));
					type = "image/jpeg";
				} else {
					Object reply = call(path, params(ex), ex.getRequestHeaders());
					out = reply instanceof byte[] ? (byte[]) reply : mapper.writeValueAsBytes(reply);
				}
			}
		} catch (Refused e) {
			status = e.status;
			out = e.getMessage().getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		} catch (Exception e) {
			status = e instanceof NumberFormatException ? 400 : 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object call(String path, Map<String, String> p, Headers h) throws IOException {
		switch (path) {
			case "Login/UserLogin":
				return login(p, h);
			case "Login/UserForgottenPassword":
				// a real service mails a reset link to the account
				return byEmail(decrypt(p, "u"), 0) != null;
			case "Login/UserRegister":
				return register(p, h);
			case "Login/Activate": {
				// the link of the activation mail: Login/Activate?id=<ActivationId>
				Integer id = activations.remove(num(p, "id"));
				if (id != null)
					users.get(id).IsActive = 3;
				return id != null;
			}
			case "Facade/StatusCheck": {
				AppUserView me = sessionUser(h);
				if (me == null) {
					LoginDataHolder ld = new LoginDataHolder();
					ld.Result = 7; // Logout
					return ld;
				}
				return loginData(me, h.getFirst("Auth-Cookie"));
			}
		}
		AppUserView me = sessionUser(h);
		if (me == null)
			throw new Refused(401, "Not logged in");
		switch (path) {
			case "Facade/ItemList":
				return itemList(p, me);
			case "Facade/ItemAdd":
				return itemAdd(p, me);
			case "Facade/CommentList":
				return commentList(p);
			case "Facade/CommentAdd":
				return addComment(me, item(num(p, "itemId")), p.get("commentName")).CommentId;
			case "Facade/ItemVote":
				return itemVote(me, item(num(p, "itemId")), num(p, "vote"));
			case "Facade/ItemFav":
				return itemFav(me, item(num(p, "itemId")), num(p, "state") == 1);
			case "Facade/CommentVote":
				return commentVote(me, num(p, "commentId"), num(p, "vote"));
			case "Facade/AppUserNoticeList":
				return noticeList(p, me);
			case "Facade/AppUserProfileGet":
				return profile(me, num(p, "appUserId"));
			case "Facade/FlagAdd":
				return flagAdd(me, item(num(p, "itemId")));
			case "Facade/LeaderboardDaily":
				return leaderboard();
			case "Facade/TagsSelectTop":
				return topTags();
			case "Facade/PrivateMessage":
				return privateMessage(me, users.get(num(p, "appUserId")), p.get("messageBody"));
			case "Facade/AppUserNoticeSettingsGet":
				return settings(me);
			case "Facade/AppUserNoticeSettingsSet": {
				SettingsResult sr = mapper.readValue(p.get("sr"), SettingsResult.class);
				SettingsResult mine = settings(me);
				mine.PushNoSound = sr.PushNoSound;
				for (ActionType in : sr.AppUserNoticeSettings)
					for (ActionType at : mine.AppUserNoticeSettings)
						if (at.ActionTypeId == in.ActionTypeId) {
							at.NotifyInApp = in.NotifyInApp;
							at.NotifyPush = in.NotifyPush;
							at.NotifyEmail = in.NotifyEmail;
						}
				return "OK";
			}
		}
		throw new Refused(404, "No such call: " + path);
	}

	/* Accounts */

	private LoginDataHolder login(Map<String, String> p, Headers h) {
		String device = decrypt(p, "d"), email = decrypt(p, "u"), password = decrypt(p, "p");
		LoginDataHolder ld = new LoginDataHolder();
		ld.CeednUrl = "http://127.0.0.1:" + port() + "/";
		ld.UpdateUrl = updateUrl;
		String fromApp = String.valueOf(h.getFirst("From-App"));
		if (num(fromApp.substring(fromApp.lastIndexOf('-') + 1)) < minVersionCode) {
			ld.Result = 6; // UpdateRequired
			return ld;
		}
		AppUserView u;
		if (password == null) {
			// guest: the device's own account, made at its first guest login
			String deviceId = device == null ? "" : device.split("\n")[0];
			Integer id = guests.get(deviceId);
			if (id == null && email != null && !email.equals("null") && !deviceId.isEmpty()) {
				u = newUser(null, email, null, 1);
				u.Nick = "Guest" + u.AppUserId;
				guests.put(deviceId, u.AppUserId);
			} else
				u = id == null ? null : users.get(id);
			if (u == null || u.IsActive != 1) {
				ld.Result = 5; // NoGuestAccount
				return ld;
			}
		} else {
			u = byEmail(email, 0);
			if (u == null || !password.equals(u.AppUserPassword)) {
				ld.Result = 0; // WrongPassword
				return ld;
			}
		}
		if (u.IsActive == 0 || u.IsActive == 2 || u.IsActive == 4) {
			ld.Result = u.IsActive == 0 ? 2 : u.IsActive == 2 ? 4 : 3; // Disabled, Activating, TemporaryBan
			return ld;
		}
		String cookie = UUID.randomUUID().toString();
		sessions.put(cookie, u.AppUserId);
		return loginData(u, cookie);
	}

	private LoginDataHolder loginData(AppUserView u, String cookie) {
		LoginDataHolder ld = new LoginDataHolder();
		ld.Result = 1;
		ld.CeednUrl = "http://127.0.0.1:" + port() + "/";
		ld.UpdateUrl = updateUrl;
		ld.AuthCookie = cookie;
		ld.UserId = u.AppUserId;
		ld.Nick = u.Nick;
		ld.RatingTypeFrom = u.RatingTypeFrom;
		ld.RatingTypeTo = u.RatingTypeTo;
		ld.IsActive = u.IsActive;
		ld.LevelId = u.LevelId;
		ld.Experience = u.Experience;
		ld.Unread = (int) notices.stream().filter(n -> n.AppUserId == u.AppUserId && n.IsActive == 1).count();
		ld.FlagsLeft = flagsLeft(u);
		return ld;
	}

	private RegisterResult register(Map<String, String> p, Headers h) throws IOException {
		int userId = num(decrypt(p, "i"));
		if (userId != 0 && (sessionUser(h) == null || sessionUser(h).AppUserId != userId))
			throw new Refused(403, "Not this user");
		AppUserView form = mapper.readValue(p.get("appUser"), AppUserView.class);
		RegisterResult r = new RegisterResult();
		r.IsNickValid = form.Nick != null && form.Nick.length() >= 4 && form.Nick.length() <= 12
				&& users.values().stream().noneMatch(u -> u.AppUserId != userId && u.Nick.equalsIgnoreCase(form.Nick));
		r.IsEmailValid = form.AppUserName != null && form.AppUserName.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
				&& byEmail(form.AppUserName, userId) == null;
		if (!r.IsNickValid || !r.IsEmailValid || form.AppUserPassword == null || form.AppUserPassword.length() < 6)
			return r;
		AppUserView u = users.get(userId);
		if (u == null)
			u = newUser(form.Nick, form.AppUserName, null, 2);
		if (form.Dob != null && u.Dob == null)
			experience(u, 20);
		u.Nick = form.Nick;
		u.AppUserName = form.AppUserName;
		u.AppUserPassword = form.AppUserPassword;
		u.Dob = form.Dob;
		u.Gender = form.Gender;
		u.Fullname = form.Fullname;
		u.IsActive = 2; // Activating, until the mailed link is opened
		r.ActivationId = 1 + random.nextInt(Integer.MAX_VALUE - 1);
		activations.put(r.ActivationId, u.AppUserId);
		return r;
	}

	private AppUserView newUser(String nick, String email, String password, int isActive) {
		AppUserView u = new AppUserView();
		u.AppUserId = nextId++;
		u.Created = new Date();
		u.Nick = nick;
		u.AppUserName = email;
		u.AppUserPassword = password;
		u.IsActive = isActive;
		u.RatingTypeFrom = 1;
		u.RatingTypeTo = 7;
		u.LevelId = 1;
		users.put(u.AppUserId, u);
		settings(u);
		return u;
	}

	/** A registered (non-guest) account with that e-mail, other than the user except. */
	private AppUserView byEmail(String email, int except) {
		for (AppUserView u : users.values())
			if (u.IsActive != 1 && u.AppUserId != except && u.AppUserName != null && u.AppUserName.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private void experience(AppUserView u, int xp) {
		u.Experience += xp;
		u.LevelId = 0;
		for (int start : LEVEL_XP)
			if (u.Experience >= start)
				u.LevelId++;
	}

	private AppUserView sessionUser(Headers h) {
		Integer id = sessions.get(h.getFirst("Auth-Cookie"));
		return id == null ? null : users.get(id);
	}

	private AppUserProfileDataHolder profile(AppUserView me, int userId) {
		AppUserView u = users.get(userId);
		if (u == null)
			throw new Refused(404, "No such user");
		AppUserProfileDataHolder pd = new AppUserProfileDataHolder();
		pd.User = mapper.convertValue(u, AppUserView.class);
		pd.User.AppUserPassword = null;
		if (userId != me.AppUserId) {
			pd.User.AppUserName = null;
			pd.User.Dob = null;
			pd.User.Gender = null;
		}
		AppUserCommenting c = pd.Commenting = new AppUserCommenting();
		AppUserUploading up = pd.Uploading = new AppUserUploading();
		c.AppUserId = up.AppUserId = userId;
		for (ItemView i : items.values())
			if (i.AppUserId == userId) {
				up.Uploads++;
				up.Views += i.Views;
				up.Comments += i.Comments;
				up.Favs += i.Favs;
				up.Ups += i.Ups;
				up.Downs += i.Downs;
				up.Flags += i.Flags;
			}
		for (CommentView cv : comments.values())
			if (cv.AppUserId == userId) {
				c.Comments++;
				c.ReceivedPlus += cv.Plus;
				c.ReceivedMinus += cv.Minus;
			}
		String mine = userId + ":";
		for (Map.Entry<String, Integer> v : itemVotes.entrySet())
			if (v.getKey().startsWith(mine)) {
				if (v.getValue() > 0) c.Ups++; else c.Downs++;
			}
		for (Map.Entry<String, Integer> v : commentVotes.entrySet())
			if (v.getKey().startsWith(mine)) {
				if (v.getValue() > 0) up.GivenPlus++; else up.GivenMinus++;
			}
		c.Favs = (int) favs.stream().filter(f -> f.startsWith(mine)).count();
		c.Flags = (int) flags.keySet().stream().filter(f -> f.startsWith(mine)).count();
		return pd;
	}

	/* Items */

	private List<ItemView> itemList(Map<String, String> p, AppUserView me) {
		String query = p.get("query"), tags = p.get("tags");
		int type = num(p, "itemTypeId"), orderBy = num(p, "orderBy"), skip = num(p, "skipNo"), starter = num(p, "starterId");
		int maxRating = num(p, "maturityRating") > 0 ? num(p, "maturityRating") : me.RatingTypeTo;
		List<ItemView> found = new ArrayList<>();
		for (ItemView i : items.values()) {
			if (!i.IsActive || i.RatingTypeId > maxRating || (type != 0 && i.ItemTypeId != type))
				continue;
			if (tags != null && !tags(i.ItemTags).containsAll(tags(tags)))
				continue;
			if (query != null && !matches(i, query.trim()))
				continue;
			i.Nick = users.get(i.AppUserId).Nick;
			found.add(i);
		}
		Comparator<ItemView> newest = Comparator.comparing((ItemView i) -> i.Created).thenComparing(i -> i.ItemId).reversed();
		if (orderBy == 1)
			found.sort(newest);
		else if (orderBy == 2)
			found.sort(newest.reversed());
		else if (orderBy == 3)
			found.sort(Comparator.comparing((ItemView i) -> -i.Favs).thenComparing(newest));
		else
			found.sort(Comparator.comparing((ItemView i) -> i.Downs - i.Ups).thenComparing(newest));
		// later pages count skipNo from where the first page's first row (starterId) stands now, so
		// items added ahead of it since keep the paging steady in every order
		int from = 0;
		for (int n = 0; n < found.size(); n++)
			if (found.get(n).ItemId == starter)
				from = n;
		found = page(found, from + skip, PAGE_ITEMS);
		if (query != null && query.startsWith("itemid:"))
			for (ItemView i : found)
				i.Views++;
		return found;
	}

	private boolean matches(ItemView i, String query) {
		int colon = query.indexOf(':');
		String key = query.substring(0, colon + 1);
		int id = key.matches("authored:|itemid:|favorited:|liked:|disliked:") ? num(query.substring(colon + 1).trim()) : 0;
		switch (key) {
			case "authored:":
				return i.AppUserId == id;
			case "itemid:":
				return i.ItemId == id;
			case "favorited:":
				return favs.contains(id + ":" + i.ItemId);
			case "liked:":
				return Integer.valueOf(1).equals(itemVotes.get(id + ":" + i.ItemId));
			case "disliked:":
				return Integer.valueOf(-1).equals(itemVotes.get(id + ":" + i.ItemId));
		}
		String text = (i.ItemName + " " + i.ItemDesc + " " + i.ItemTags).toLowerCase();
		return text.contains(query.toLowerCase());
	}

	private int itemAdd(Map<String, String> p, AppUserView me) throws IOException {
		ItemView form = mapper.readValue(p.get("data"), ItemView.class);
		byte[] payload = String.valueOf(p.get("itemPayload")).getBytes(StandardCharsets.ISO_8859_1);
		if (me.LevelId < 2 || form.ItemName == null || form.ItemName.trim().isEmpty() || form.ItemTags == null
				|| !Arrays.asList(1, 2, 4).contains(form.ItemTypeId) || (form.ItemTypeId != 4 && (p.get("itemPayload") == null || payload.length == 0)))
			return 0; // GeneralError
		String today = utcDate(new Date());
		if (items.values().stream().filter(i -> i.AppUserId == me.AppUserId && utcDate(i.Created).equals(today)).count() >= UPLOADS_PER_DAY)
			return 2; // UploadingPaused
		addItem(me, form.ItemName, form.ItemDesc, form.ItemTags, form.ItemTypeId, form.RatingTypeId == 0 ? 1 : form.RatingTypeId,
				form.LinkUrl, form.ItemTypeId == 4 ? new byte[0] : payload);
		experience(me, 5);
		return 1; // Success
	}

	private ItemView addItem(AppUserView u, String name, String desc, String tags, int type, int rating, String link, byte[] image) {
		ItemView i = new ItemView();
		i.ItemId = nextId++;
		i.Created = new Date();
		i.AppUserId = u.AppUserId;
		i.Nick = u.Nick;
		i.IsActive = true;
		i.ItemName = name;
		i.ItemDesc = desc;
		i.ItemTags = tags;
		i.ItemTypeId = type;
		i.RatingTypeId = rating;
		i.LinkUrl = link;
		items.put(i.ItemId, i);
		images.put(i.ItemId, image);
		return i;
	}

	/** DataRoot/images/<UTC date of Created>/<ItemId>/main_*.jpg: the uploaded image. */
	private byte[] image(String[] parts) {
		ItemView i = parts.length == 5 ? items.get(num(parts[3])) : null;
		if (i == null || !utcDate(i.Created).equals(parts[2]) || !parts[4].matches("main_.*\\.jpg") || images.get(i.ItemId).length == 0)
			throw new Refused(404, "No such image");
		return images.get(i.ItemId);
	}

	private ItemView item(int itemId) {
		ItemView i = items.get(itemId);
		if (i == null)
			throw new Refused(404, "No such item");
		return i;
	}

	private boolean itemVote(AppUserView me, ItemView i, int vote) {
		if (i.AppUserId == me.AppUserId)
			return false;
		String key = me.AppUserId + ":" + i.ItemId;
		Integer old = itemVotes.remove(key);
		if (old != null) {
			if (old > 0) i.Ups--; else i.Downs--;
		}
		if (vote != 0) {
			itemVotes.put(key, vote > 0 ? 1 : -1);
			if (vote > 0) i.Ups++; else i.Downs++;
			if (old == null || old != (vote > 0 ? 1 : -1)) {
				if (vote > 0)
					experience(users.get(i.AppUserId), 1);
				notice(users.get(i.AppUserId), vote > 0 ? 2 : 3, me, i, vote > 0 ? "{NickFrom} liked your upload {ItemName}" : "{NickFrom} disliked your upload {ItemName}", null);
			}
		}
		return true;
	}

	private boolean itemFav(AppUserView me, ItemView i, boolean add) {
		String key = me.AppUserId + ":" + i.ItemId;
		if (add && favs.add(key)) {
			i.Favs++;
			if (i.AppUserId != me.AppUserId) {
				experience(users.get(i.AppUserId), 2);
				notice(users.get(i.AppUserId), 4, me, i, "{NickFrom} added {ItemName} to favorites", null);
			}
		} else if (!add && favs.remove(key))
			i.Favs--;
		return true;
	}

	private int flagAdd(AppUserView me, ItemView i) {
		String key = me.AppUserId + ":" + i.ItemId;
		if (flags.containsKey(key))
			return 2; // Duplicate
		if (flagsLeft(me) <= 0)
			return 0; // OutOfFlags
		flags.put(key, new Date());
		i.Flags++;
		return 1; // Success
	}

	private int flagsLeft(AppUserView u) {
		String today = utcDate(new Date());
		return FLAGS_PER_DAY - (int) flags.entrySet().stream()
				.filter(f -> f.getKey().startsWith(u.AppUserId + ":") && utcDate(f.getValue()).equals(today)).count();
	}

	private List<LeaderboardItem> leaderboard() {
		// today's uploads (UTC), scored by their likes less their dislikes
		Map<Integer, LeaderboardItem> board = new LinkedHashMap<>();
		String today = utcDate(new Date());
		for (ItemView i : items.values())
			if (i.IsActive && utcDate(i.Created).equals(today)) {
				LeaderboardItem li = board.computeIfAbsent(i.AppUserId, id -> new LeaderboardItem());
				li.AppUserId = i.AppUserId;
				li.Nick = users.get(i.AppUserId).Nick;
				li.Score += i.Ups - i.Downs;
			}
		List<LeaderboardItem> list = new ArrayList<>(board.values());
		list.sort(Comparator.comparing((LeaderboardItem li) -> -li.Score));
		return page(list, 0, 20);
	}

	private List<String> topTags() {
		Map<String, Integer> count = new HashMap<>();
		for (ItemView i : items.values())
			if (i.IsActive)
				for (String t : tags(i.ItemTags))
					count.merge(t, 1, Integer::sum);
		List<String> list = new ArrayList<>(count.keySet());
		list.sort(Comparator.comparing((String t) -> -count.get(t)).thenComparing(t -> t));
		return page(list, 0, 10);
	}

	/* Comments */

	private List<CommentView> commentList(Map<String, String> p) {
		int itemId = num(p, "itemId"), starter = num(p, "starterId");
		List<CommentView> list = new ArrayList<>();
		for (CommentView c : comments.values())
			if (c.ItemId == itemId && c.CommentId <= starter) {
				c.Nick = users.get(c.AppUserId).Nick;
				list.add(0, c);
			}
		return page(list, num(p, "skipNo"), PAGE_COMMENTS);
	}

	private CommentView addComment(AppUserView me, ItemView i, String text) {
		if (text == null || text.trim().length() < 4)
			throw new Refused(400, "Comment too short");
		CommentView c = new CommentView();
		c.CommentId = nextId++;
		c.ActionTypeId = 1;
		c.Created = new Date();
		c.IsActive = true;
		c.ItemId = i.ItemId;
		c.AppUserId = me.AppUserId;
		c.Nick = me.Nick;
		c.CommentName = text;
		c.ItemName = i.ItemName;
		comments.put(c.CommentId, c);
		i.Comments++;
		experience(me, 2);
		if (i.AppUserId != me.AppUserId)
			notice(users.get(i.AppUserId), 1, me, i, "{NickFrom} commented on {ItemName}", null);
		if (text.startsWith("@")) {
			// a reply: "@<nick> ..." to someone who commented on the item
			String nick = text.substring(1).split("\\s", 2)[0];
			for (AppUserView u : users.values())
				if (u.Nick.equalsIgnoreCase(nick) && u.AppUserId != me.AppUserId
						&& comments.values().stream().anyMatch(o -> o.ItemId == i.ItemId && o.AppUserId == u.AppUserId))
					notice(u, 202, me, i, "{NickFrom} replied to your comment on {ItemName}", "awall://itemdetail/" + i.ItemId);
		}
		return c;
	}

	private boolean commentVote(AppUserView me, int commentId, int vote) {
		CommentView c = comments.get(commentId);
		if (c == null)
			throw new Refused(404, "No such comment");
		if (c.AppUserId == me.AppUserId)
			return false;
		String key = me.AppUserId + ":" + commentId;
		Integer old = commentVotes.remove(key);
		if (old != null) {
			if (old > 0) c.Plus--; else c.Minus--;
		}
		if (vote != 0) {
			commentVotes.put(key, vote > 0 ? 1 : -1);
			if (vote > 0) c.Plus++; else c.Minus++;
			if (vote > 0 && (old == null || old < 0))
				notice(users.get(c.AppUserId), 7, me, items.get(c.ItemId), "{NickFrom} upvoted your comment on {ItemName}", null);
		}
		return true;
	}

	/* Notices and messages */

	private void notice(AppUserView to, int actionType, AppUserView from, ItemView i, String template, String param) {
		for (ActionType at : settings(to).AppUserNoticeSettings)
			if (at.ActionTypeId == actionType && !at.NotifyInApp)
				return;
		AppUserNoticeView n = new AppUserNoticeView();
		n.AppUserNoticeId = nextId++;
		n.ActionTypeId = actionType;
		n.ActionTypeParam = param;
		n.Created = new Date();
		n.IsActive = 1; // unread
		n.AppUserNoticeName = template;
		n.AppUserId = to.AppUserId;
		n.Nick = to.Nick;
		n.AppUserIdFrom = "" + from.AppUserId;
		n.NickFrom = from.Nick;
		if (i != null) {
			n.ItemId = i.ItemId;
			n.ItemName = i.ItemName;
		}
		notices.add(n);
	}

	private List<AppUserNoticeView> noticeList(Map<String, String> p, AppUserView me) {
		int starter = num(p, "starterId");
		List<AppUserNoticeView> list = new ArrayList<>();
		for (AppUserNoticeView n : notices)
			if (n.AppUserId == me.AppUserId && n.AppUserNoticeId <= starter)
				list.add(0, n);
		list = page(list, num(p, "skipNo"), PAGE_NOTICES);
		List<AppUserNoticeView> reply = new ArrayList<>();
		for (AppUserNoticeView n : list) {
			reply.add(mapper.convertValue(n, AppUserNoticeView.class));
			n.IsActive = 0; // read now
		}
		return reply;
	}

	private boolean privateMessage(AppUserView me, AppUserView to, String body) {
		if (to == null || to.AppUserId == me.AppUserId || body == null || body.length() < 10 || body.length() > 250)
			return false;
		String text = body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		notice(to, 201, me, null, "{NickFrom} sent you a message:\r\n" + text, "awall://profile/" + me.AppUserId);
		return true;
	}

	private SettingsResult settings(AppUserView u) {
		return settings.computeIfAbsent(u.AppUserId, id -> {
			SettingsResult sr = new SettingsResult();
			sr.AppUserNoticeSettings = new ArrayList<>();
			for (int n = 0; n < NOTICE_TYPES.length; n++) {
				ActionType at = new ActionType();
				at.ActionTypeId = NOTICE_TYPES[n];
				at.ActionTypeName = NOTICE_NAMES[n];
				at.NotifyInApp = at.NotifyPush = at.NotifyEmail = true;
				sr.AppUserNoticeSettings.add(at);
			}
			return sr;
		});
	}

	/* Request helpers */

	/** Form fields of the body (url-encoded or multipart) and of the query string; multipart values hold their bytes as ISO-8859-1. */
	private Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			urlEncoded(query, "UTF-8", p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			String sep = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String name = part.substring(0, headEnd).replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
				p.put(name, part.substring(headEnd + 4));
			}
		} else {
			String charset = type.contains("charset=") ? type.replaceAll(".*charset=([^;\\s]+).*", "$1") : "ISO-8859-1";
			urlEncoded(new String(body, StandardCharsets.ISO_8859_1), charset, p);
		}
		return p;
	}

	private static void urlEncoded(String text, String charset, Map<String, String> p) throws IOException {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	/** Decrypts d, u, p or i with the session key k; null when the field is absent. */
	private String decrypt(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null)
			return null;
		String plain = new TimeEncrypter(String.valueOf(p.get("k")), PRIVATE_KEY, true).Decrypt(value, true);
		if (plain == null)
			throw new Refused(400, "Unreadable " + name);
		return plain;
	}

	private static int num(Map<String, String> p, String name) {
		return p.get(name) == null ? 0 : num(p.get(name));
	}

	private static int num(String s) {
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
	}

	private static Set<String> tags(String tags) {
		Set<String> set = new HashSet<>();
		if (tags != null)
			for (String t : tags.split(","))
				if (!t.trim().isEmpty())
					set.add(t.trim().toLowerCase());
		return set;
	}

	private static <T> List<T> page(List<T> list, int skip, int size) {
		return new ArrayList<>(list.subList(Math.min(skip, list.size()), Math.min(skip + size, list.size())));
	}

	private static String utcDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static byte[] jpeg(Color c) throws IOException {
		BufferedImage img = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static class Refused extends RuntimeException {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
