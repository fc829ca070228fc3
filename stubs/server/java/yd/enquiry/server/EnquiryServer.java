/*
 * Serves the app's JSON routes from tables kept in memory as lists of fastjson objects, with
 * lookup lists read once from /seed.json. handle answers /upload/ file requests itself and sends
 * every other path through three steps: request decodes the query and the form or multipart body
 * into a Req and finds the caller from its credential headers, route picks the handler by the
 * lower-cased path, and the handler's result becomes a JSON envelope or an HTML page. Handlers
 * share db and seq without locks; with no executor set, the JDK server runs exchanges one at a
 * time on its own thread.
 */
package yd.enquiry.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's backend server (AppUrl.base): every route the screens call, over an in-memory
 * store seeded from /seed.json. Uploaded files are kept in a temporary folder and served under /upload/.
 */
public class EnquiryServer {
	/**
	 * remain returns this in place of a countdown once the end time is at or before now.
	 */
	static final String EXPIRED = "已截止";
	/**
	 * DAY is one day in milliseconds, for endOf; PERSONAL is the store category that register and
	 * purchaserUpdate treat as a purchaser with no company.
	 */
	static final long DAY = 86400000L, PERSONAL = 11;
	static final int PAGE = 10;
	static final String[] USER_TEXT = {"username", "name", "email", "tel", "mobile", "qq", "national_no", "country_no", "last_login"};
	/**
	 * newStore sets all of these to an empty string; storeJson calls isEmpty on pic, so every
	 * store row needs it.
	 */
	static final String[] STORE_TEXT = {"name", "address", "user_name", "national_no", "country_no", "tel", "user_mobile", "user_qq", "website", "desc", "pic"};

	final HttpServer http;
	final Path upload;
	/**
	 * Read once; release changes its version entry in place, and some routes return its arrays as
	 * they are.
	 */
	final JSONObject seed;
	/**
	 * Table name to rows in insertion order; links between rows are *_id numbers that the views
	 * resolve.
	 */
	final Map<String, List<JSONObject>> db = new HashMap<>();
	/**
	 * One counter for all tables and upload file names, so ids never repeat across tables and
	 * start at 1; the 0 that Req.l gives for bad input matches no row.
	 */
	long seq;

	EnquiryServer(int port) throws IOException {
		// A missing /seed.json leaves in null and readAllBytes throws, so the server cannot be
		// built without it.
		try (InputStream in = EnquiryServer.class.getResourceAsStream("/seed.json")) {
			seed = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
		}
		upload = Files.createTempDirectory("enquiry-upload");
		// Created here but started only by start; port 0 binds a free port, which port() reports.
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
	}

	public static EnquiryServer start(int port) throws IOException {
		EnquiryServer s = new EnquiryServer(port);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** For tests: offers a newer version, its APK served at the seed's url. */
	public void release(int code, String version, byte[] apk) throws IOException {
		// Changes the seed's version entry in place, so later /app/version calls report the new
		// code, and writes the APK under the file name of that entry's url. handle serves uploads
		// by file name alone, so the APK is reachable only when that url is a path under /upload/.
		JSONObject v = seed.getJSONObject("version").fluentPut("code", code).fluentPut("version", version);
		Files.write(upload.resolve(Path.of(v.getString("url")).getFileName()), apk);
	}

	public static void main(String[] args) throws IOException {
		// The port comes from the server.port system property, 8080 when unset.
		System.out.println("http://127.0.0.1:" + start(Integer.getInteger("server.port", 8080)).port());
	}

	/**
	 * A refusal reported to the app: handle turns it into a success 0 envelope with the message,
	 * plus result.field_name when field is set.
	 */
	static class Fail extends RuntimeException {
		final String field;

		Fail(String msg, String field) {
			super(msg);
			this.field = field;
		}
	}

	static void check(boolean ok, String msg) {
		if (!ok) throw new Fail(msg, null);
	}

	static class Req {
		/**
		 * Every value of a repeated parameter is kept in arrival order; s reads only the first.
		 */
		final Map<String, List<String>> p = new HashMap<>();
		/**
		 * Uploaded bytes and original file names, both keyed by part name; only multipart requests
		 * fill them.
		 */
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> names = new HashMap<>();
		/**
		 * The caller's stored user row or null; since it is the row itself, writing to it changes
		 * the database.
		 */
		JSONObject me;
		String host, msg = "";

		void put(String k, String v) {
			p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}

		String s(String k) {
			// Never null: a missing parameter reads as an empty string.
			return p.containsKey(k) ? p.get(k).get(0) : "";
		}

		long l(String k) {
			// Missing or non-numeric input gives 0, e.g. id=abc reads as 0, which matches no row.
			try {
				return Long.parseLong(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		double d(String k) {
			try {
				return Double.parseDouble(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	// ---- HTTP ----

	void handle(HttpExchange x) throws IOException {
		// Closing the exchange on every branch, early returns included, ends the response.
		try (x) {
			String path = x.getRequestURI().getPath();
			if (path.startsWith("/upload/")) {
				// Only the last path segment is used, so /upload/a/b.jpg serves b.jpg from the
				// upload folder.
				Path f = upload.resolve(Path.of(path).getFileName().toString());
				if (Files.isRegularFile(f)) send(x, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(f.toString()), "application/octet-stream"), Files.readAllBytes(f));
				else x.sendResponseHeaders(404, -1);
				return;
			}
			JSONObject env = new JSONObject();
			try {
				Req r = request(x);
				// Lower-casing makes route names case-insensitive; parameter names keep their
				// case.
				Object result = route(path.toLowerCase(), r);
				// HTML pages come back as String and skip the JSON envelope.
				if (result instanceof String) {
					send(x, 200, "text/html; charset=utf-8", ((String) result).getBytes(UTF_8));
					return;
				}
				env.fluentPut("success", 1).fluentPut("msg", r.msg).put("result", result);
			} catch (Fail e) {
				env.fluentPut("success", 0).put("msg", e.getMessage());
				if (e.field != null) env.put("result", new JSONObject().fluentPut("field_name", e.field));
			} catch (NoSuchMethodException e) {
				x.sendResponseHeaders(404, -1);
				return;
			} catch (RuntimeException e) {
				send(x, 500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8));
				return;
			}
			// Views place the same seed objects in several spots of one response; with detection
			// on, fastjson would write $ref references for the repeats.
			send(x, 200, "application/json; charset=utf-8", JSON.toJSONString(env, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8));
		}
	}

	Req request(HttpExchange x) throws IOException {
		Req r = new Req();
		// Query parameters go in before body ones, so when both carry a name, s returns the query
		// value.
		form(r, x.getRequestURI().getRawQuery());
		byte[] body = x.getRequestBody().readAllBytes();
		// A missing header becomes the text null and falls through to form parsing.
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		// Keeps just the boundary value, e.g. multipart/form-data; boundary="xu42" gives xu42.
		if (type.startsWith("multipart/form-data")) multipart(r, body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		else form(r, new String(body, UTF_8));
		// The caller is found again on every request from its headers; there are no sessions.
		r.me = caller(x.getRequestHeaders());
		r.host = x.getRequestHeaders().getFirst("Host");
		return r;
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
	}

	static void form(Req r, String q) {
		// A pair without = gets an empty value, e.g. a&b=2 gives a as empty and b as 2.
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			r.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	static void multipart(Req r, byte[] body, String boundary) {
		// ISO-8859-1 maps each byte to one char, so string indexes are byte offsets and getBytes
		// with it restores the exact bytes.
		String b = new String(body, ISO_8859_1), sep = "--" + boundary;
		// Stops at the closing boundary, the one followed by --, or when no boundary is found.
		for (int i = b.indexOf(sep); i >= 0 && !b.startsWith("--", i + sep.length()); ) {
			int head = b.indexOf("\r\n\r\n", i), end = b.indexOf("\r\n" + sep, head);
			// A truncated body stops parsing here, keeping the parts already read.
			if (head < 0 || end < 0) break;
			// Header bytes are decoded again as UTF-8 so non-ASCII field and file names come out
			// right.
			String h = new String(b.substring(i, head).getBytes(ISO_8859_1), UTF_8), name = attr(h, "name"), file = attr(h, "filename");
			byte[] data = b.substring(head + 4, end).getBytes(ISO_8859_1);
			// A part with no filename attribute is a text field; one with a filename, even an
			// empty file, goes to files and names.
			if (file == null) r.put(name, new String(data, UTF_8));
			else {
				r.files.put(name, data);
				r.names.put(name, file);
			}
			// Skipping the CRLF puts i on the next boundary. For --B, a part named a with body hi,
			// then --B--, one pass stores a as hi and the next check sees -- and stops.
			i = end + 2;
		}
	}

	static String attr(String head, String key) {
		// Requiring ; or a space before the key keeps name from matching inside filename: for
		// name="f"; filename="a.jpg", name gives f.
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	JSONObject caller(Headers h) {
		// Credentials come from X_USERNAME and X_PASSWORD unless an AUTHENTICATION header holds
		// Basic credentials, which then win.
		String a = h.getFirst("AUTHENTICATION"), u = h.getFirst("X_USERNAME"), pw = h.getFirst("X_PASSWORD");
		if (a != null && a.startsWith("Basic ")) {
			// Splitting at the first colon lets the password contain colons; no colon gives an
			// empty password.
			String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), UTF_8).split(":", 2);
			u = up[0];
			pw = up.length > 1 ? up[1] : "";
		}
		String name = u, pass = pw;
		// The password is compared as stored, so a wrong one gives null just as a missing username
		// does.
		return u == null ? null : one("user", o -> name.equals(o.getString("username")) && pass.equals(o.getString("password")));
	}

	Object route(String path, Req r) throws IOException, NoSuchMethodException {
		// Show routes that never call me work without login and pass the null caller as viewer.
		switch (path) {
			case "/account/login": return login(r);
			case "/account/register": return register(r);
			case "/account/show": return userJson(me(r), r.me);
			case "/account/update": return accountUpdate(r);
			case "/account/change_pw": return changePw(r);
			case "/account/verify_email": return verifyEmail(r);
			case "/account/add": return accountAdd(r);
			case "/account/forgot_pw": return forgotPw(r);
			case "/register/form": return registerForm();
			case "/register/province": return cities(r.l("id"));
			case "/app/version": return version(r);
			case "/app/law": return page("用户协议", seed.getString("law"));
			case "/about/contact": return page("联系我们", seed.getString("contact"));
			case "/category/list": return seed.getJSONArray("categories");
			case "/enquiry/list": return enquiryList(r);
			case "/enquiry/show": return goodsJson(goods(r.l("id")), r.me);
			case "/enquiry/edit": return enquiryEdit(r);
			case "/enquiry/create": return enquiryCreate(r);
			case "/enquiry/update": return enquiryUpdate(r);
			case "/enquiry/complete": return enquiryComplete(r);
			case "/enquiry/qtns": return enquiryQtns(r);
			case "/goods/show": return goodsShow(r);
			case "/qtn/create": return qtnCreate(r);
			case "/qtn/update": return qtnUpdate(r);
			case "/qtn/show": return qtnShow(r);
			case "/history/list": return historyList(r);
			case "/delivery/options": return deliveryForm();
			case "/delivery/list": return deliveryList(r);
			case "/delivery/show": return deliveryJson(delivery(r.l("id")), r.me);
			case "/delivery/edit": return deliveryEdit(r);
			case "/delivery/create": return deliveryCreate(r);
			case "/delivery/update": return deliveryUpdate(r);
			case "/delivery/cancel": return deliveryCancel(r);
			case "/delivery/quote": return deliveryQuote(r);
			case "/delivery/myqtn": return deliveryMyQtn(r);
			case "/delivery/qtns": return deliveryQtns(r);
			case "/favourites/list": return marks("favourite", r);
			case "/favourites/create": return mark("favourite", r);
			case "/favourites/destroy": return unmark("favourite", r);
			case "/blacklist/list": return marks("blacklist", r);
			case "/blacklist/create": return mark("blacklist", r);
			case "/blacklist/destroy": return unmark("blacklist", r);
			case "/company/show": return companyShow(r);
			case "/company/edit": return companyEdit(r);
			case "/company/active_user": return activeUser(r, 1);
			case "/company/destroy_user": return activeUser(r, 0);
			case "/store/show": return storeJson(found("store", r.l("id"), "公司不存在"));
			case "/store/update": return storeUpdate(r);
			case "/purchaser/company": return purchaserCompany(r, false);
			case "/purchaser/edit_company": return purchaserCompany(r, true);
			case "/purchaser/update_company": return purchaserUpdate(r);
			case "/purchaser/show":
			case "/supplier/show":
			case "/supplier/contact":
			// user_id wins over id when both are sent.
			case "/driver/show": return userJson(user(r.l(r.p.containsKey("user_id") ? "user_id" : "id")), r.me);
			case "/driver/car": return carShow(user(r.l("id")));
			case "/car/show": return carShow(me(r));
			case "/car/edit": return carEdit(r);
			case "/car/update": return carUpdate(r);
			default: throw new NoSuchMethodException(path);
		}
	}

	// ---- store ----

	List<JSONObject> t(String table) {
		// Creates the table on first touch, so an unused table reads as an empty list.
		return db.computeIfAbsent(table, k -> new ArrayList<>());
	}

	JSONObject add(String table, JSONObject o) {
		// Overwrites any id already set; the stored object is the one returned, so later puts on
		// it change the table.
		o.put("id", ++seq);
		t(table).add(o);
		return o;
	}

	List<JSONObject> where(String table, Predicate<JSONObject> f) {
		// A new list, so callers may sort or reverse it without reordering the table.
		return t(table).stream().filter(f).collect(Collectors.toList());
	}

	JSONObject one(String table, Predicate<JSONObject> f) {
		return t(table).stream().filter(f).findFirst().orElse(null);
	}

	JSONObject find(String table, long id) {
		return one(table, o -> id(o) == id);
	}

	JSONObject found(String table, long id, String msg) {
		JSONObject o = find(table, id);
		check(o != null, msg);
		return o;
	}

	JSONObject user(long id) {
		return found("user", id, "用户不存在");
	}

	JSONObject goods(long id) {
		return found("goods", id, "询价不存在");
	}

	JSONObject delivery(long id) {
		return found("delivery", id, "货运不存在");
	}

	JSONObject enquiryOf(JSONObject g) {
		// Null when the goods row names an enquiry that does not exist.
		return find("enquiry", g.getLongValue("enquiry_id"));
	}

	JSONObject car(JSONObject u) {
		// The first car row of that user; carUpdate keeps one per driver.
		return one("car", c -> c.getLongValue("user_id") == id(u));
	}

	static long id(Object o) {
		return ((JSONObject) o).getLongValue("id");
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static JSONObject copy(JSONObject o) {
		// Views put their extra keys on this copy, leaving the stored row as it was.
		return (JSONObject) o.clone();
	}

	static JSONObject byId(JSONArray a, long id) {
		// An empty object rather than null, so a view shows {} for an unknown id.
		return a.stream().filter(o -> id(o) == id).map(o -> (JSONObject) o).findFirst().orElse(new JSONObject());
	}

	JSONArray seedList(String name) {
		return seed.getJSONArray(name);
	}

	JSONObject me(Req r) {
		// Every handler that needs a login calls this first.
		check(r.me != null, "请先登录");
		return r.me;
	}

	boolean mine(JSONObject o, JSONObject me) {
		// Ownership is the row's user_id alone; company-mates do not own each other's rows.
		return o.getLongValue("user_id") == id(me);
	}

	/** All of a list when no page is asked, else the page (from 1) of PAGE items. */
	static JSONArray list(List<JSONObject> l, Req r, Function<JSONObject, JSONObject> view) {
		// With page set, p is at least 1 and from is capped at the list size. For 23 rows, page=3
		// gives rows 20 to 22, page=5 an empty page, page=0 the first page.
		int p = (int) Math.max(1, r.l("page")), from = r.p.containsKey("page") ? Math.min(l.size(), (p - 1) * PAGE) : 0;
		// With no page parameter the whole list comes back.
		int to = r.p.containsKey("page") ? Math.min(l.size(), from + PAGE) : l.size();
		return l.subList(from, to).stream().map(view).collect(Collectors.toCollection(JSONArray::new));
	}

	/** Sorts by "created_at ASC", "price DESC" and the like. */
	static List<JSONObject> order(List<JSONObject> l, String key, boolean desc) {
		// created_at maps to id because ids rise in creation order; a missing key sorts as 0.
		String k = key.equals("created_at") ? "id" : key;
		// Sorts the given list in place; reversing it then gives descending order.
		l.sort(Comparator.comparingDouble(o -> o.getDoubleValue(k)));
		if (desc) Collections.reverse(l);
		return l;
	}

	static List<JSONObject> order(List<JSONObject> l, String by) {
		// An empty order means newest first, and one word means ascending: price DESC sorts by
		// price descending, price alone ascending.
		String[] o = (by.isEmpty() ? "created_at DESC" : by).split(" ");
		return order(l, o[0], o.length > 1 && o[1].equalsIgnoreCase("desc"));
	}

	static String fmt(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}

	static String remain(long end) {
		// m is whole minutes left. For 1565: 1565 / 1440 is 1 day, 1565 % 1440 = 125 is 2 hours,
		// 1565 % 60 is 5 minutes; under a day the day part is dropped.
		long m = (end - now()) / 60000;
		return end <= now() ? EXPIRED : (m >= 1440 ? m / 1440 + "天" : "") + m % 1440 / 60 + "小时" + m % 60 + "分";
	}

	String save(Req r, String part) throws IOException {
		// Callers check files first, since a missing part leaves n null. The file takes the next
		// seq and the upload's extension, .jpg when it has none: photo.png at seq 41 becomes
		// 42.png.
		String n = r.names.get(part), file = ++seq + (n.contains(".") ? n.substring(n.lastIndexOf('.')) : ".jpg");
		Files.write(upload.resolve(file), r.files.get(part));
		return "/upload/" + file;
	}

	static String md5(String s) {
		try {
			// The digest is read as a positive number and printed as 32 lowercase hex digits,
			// zero-padded.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	// ---- views: JSON keys as the app's models name them ----

	JSONObject region(long id) {
		// Countries are searched first, then each province and its cities; a matching province
		// comes back as id and name only, without its cities.
		for (Object c : seedList("countries")) if (id(c) == id) return (JSONObject) c;
		for (Object p : seedList("provinces")) {
			JSONObject city = byId(((JSONObject) p).getJSONArray("cities"), id);
			if (id(p) == id) return new JSONObject().fluentPut("id", id).fluentPut("region_name", ((JSONObject) p).get("region_name"));
			if (!city.isEmpty()) return city;
		}
		// Unknown ids, 0 included, give an empty region instead of null.
		return new JSONObject().fluentPut("id", 0).fluentPut("region_name", "");
	}

	JSONArray provinces() {
		return seedList("provinces").stream().map(p -> region(id(p))).collect(Collectors.toCollection(JSONArray::new));
	}

	JSONArray cities(long province) {
		JSONObject p = byId(seedList("provinces"), province);
		return p.isEmpty() ? new JSONArray() : p.getJSONArray("cities");
	}

	JSONArray markets() {
		JSONArray a = new JSONArray();
		for (Object c : seedList("categories")) a.addAll(((JSONObject) c).getJSONArray("markets"));
		return a;
	}

	/** The caller's own lists are shared with the users of the caller's company. */
	boolean sees(JSONObject mark, JSONObject me) {
		// A mark is shared only when the caller has a company (store_id above 0) and the mark's
		// author has that same store_id.
		return mine(mark, me) || me.getLongValue("store_id") > 0 && find("user", mark.getLongValue("user_id")).getLongValue("store_id") == me.getLongValue("store_id");
	}

	boolean listed(String table, JSONObject viewer, JSONObject u) {
		// A null viewer never sees a mark, so anonymous views show is_favor and is_blocked as 0.
		return viewer != null && one(table, f -> sees(f, viewer) && f.getLongValue("target_user_id") == id(u)) != null;
	}

	/** A purchaser without a company has no store (MainActivity tests for null); the others get at least {"id": 0}. */
	JSONObject userJson(JSONObject u, JSONObject viewer) {
		// The copy drops password. Store is attached for anyone with a company or with an
		// identity_id other than 1; storeJson of null then gives {id: 0}.
		JSONObject o = copy(u), car = car(u);
		long store = u.getLongValue("store_id");
		o.remove("password");
		o.put("identity", byId(seedList("identities"), u.getLongValue("identity_id")));
		o.put("rank", byId(seedList("ranks"), u.getLongValue("rank_id")));
		// A company or a car counts as authenticated and selects auth rank 2, else 1.
		o.put("is_auth", store > 0 || car != null ? 1 : 0);
		o.put("auth_rank", byId(seedList("auth_ranks"), store > 0 || car != null ? 2 : 1));
		if (store > 0 || u.getIntValue("identity_id") != 1) o.put("store", storeJson(find("store", store)));
		if (car != null) o.put("car", carJson(car));
		o.put("province", region(u.getLongValue("province_id")));
		o.put("city", region(u.getLongValue("city_id")));
		o.put("is_favor", listed("favourite", viewer, u) ? 1 : 0);
		o.put("is_blocked", listed("blacklist", viewer, u) ? 1 : 0);
		return o;
	}

	JSONObject storeJson(JSONObject s) {
		// No company gives only an id of 0.
		if (s == null) return new JSONObject().fluentPut("id", 0);
		JSONObject o = copy(s);
		o.put("type", byId(seedList("store_types"), s.getLongValue("type_id")));
		o.put("category", byId(seedList("categories"), s.getLongValue("category_id")));
		o.put("storeCategory", byId(seedList("store_categories"), s.getLongValue("store_category_id")));
		o.put("market", byId(markets(), s.getLongValue("market_id")));
		o.put("country", region(s.getLongValue("country_id")));
		o.put("province", region(s.getLongValue("province_id")));
		o.put("city", region(s.getLongValue("city_id")));
		o.put("rank", byId(seedList("ranks"), s.getLongValue("rank_id")));
		// The row keeps pic as a plain path; the view wraps it, with the store id as its id, or 0
		// when there is no picture.
		o.put("pic", new JSONObject().fluentPut("id", s.getString("pic").isEmpty() ? 0 : id(s)).fluentPut("thumb_url", s.get("pic")).fluentPut("img_url", s.get("pic")));
		return o;
	}

	JSONObject carJson(JSONObject c) {
		// The plate entry is copied because a region is put on it next; putting it on the seed
		// entry would change later responses.
		JSONObject o = copy(c), plate = copy(byId(seedList("car_plates"), c.getLongValue("car_plate_id")));
		JSONObject region = byId(seedList("car_regions"), plate.getLongValue("region_id"));
		plate.put("region", new JSONObject().fluentPut("id", id(region)).fluentPut("region_name", region.get("name")));
		o.put("plate", plate);
		o.put("type", byId(seedList("car_types"), c.getLongValue("car_type_id")));
		return o;
	}

	long endOf(JSONObject e) {
		// A completed enquiry ends at its closed time; otherwise it ends expiry_period days after
		// creation, e.g. 3 days gives created + 259200000.
		return e.getLongValue("closed") > 0 ? e.getLongValue("closed") : e.getLongValue("created") + e.getLongValue("expiry_period") * DAY;
	}

	/** An enquiry for favourites only takes quotes from the suppliers (or companies) its owner's side has favoured. */
	boolean allowQtn(JSONObject e, JSONObject me) {
		JSONObject owner = find("user", e.getLongValue("user_id"));
		// An anonymous viewer always sees quoting as allowed; qtnCreate needs a login anyway.
		long store = me == null ? 0 : me.getLongValue("store_id");
		// A blacklist entry by the owner or the owner's company blocks first. A target of all then
		// admits everyone; a favourites-only enquiry needs a favourite on the caller or the
		// caller's company.
		return me == null || !listed("blacklist", owner, me) && ("all".equals(e.getString("target"))
				|| one("favourite", f -> sees(f, owner) && (f.getLongValue("target_user_id") == id(me) || store > 0 && f.getLongValue("target_store_id") == store)) != null);
	}

	JSONObject enquiryJson(JSONObject e, JSONObject me) {
		JSONObject o = copy(e), u = find("user", e.getLongValue("user_id"));
		long end = endOf(e);
		o.put("created_at", fmt(e.getLongValue("created")));
		o.put("end_time", fmt(end));
		// Expired once the end is reached; end_time and time_left carry the same formatted time.
		o.put("is_expired", end <= now() ? 1 : 0);
		o.put("time_remain", remain(end));
		o.put("time_left", fmt(end));
		o.put("taxType", byId(seedList("tax_types"), e.getLongValue("tax_type_id")));
		o.put("category", byId(seedList("categories"), e.getLongValue("category_id")));
		o.put("markets", e.getJSONArray("market_ids").stream().map(m -> byId(markets(), ((Number) m).longValue())).collect(Collectors.toCollection(JSONArray::new)));
		o.put("user", userJson(u, me));
		o.put("user_name", u.get("name"));
		o.put("is_allow_qtn", allowQtn(e, me) ? 1 : 0);
		return o;
	}

	JSONObject goodsJson(JSONObject g, JSONObject me) {
		// own ends as the viewer's last quote on these goods, if any.
		JSONObject o = copy(g), e = enquiryOf(g), own = null;
		JSONArray images = g.getJSONArray("images");
		List<JSONObject> qtns = where("qtn", q -> q.getLongValue("goods_id") == id(g));
		for (JSONObject q : qtns) if (me != null && mine(q, me)) own = q;
		// The thumbnail is the first image, which saveGoods keeps ordered by slot.
		o.put("thumb_url", images.isEmpty() ? "" : images.getJSONObject(0).get("thumb_url"));
		o.put("enquiry", enquiryJson(e, me));
		o.put("user_name", find("user", e.getLongValue("user_id")).get("name"));
		// qtn_amount counts every quote on the goods, while qtn shows only the viewer's own, or {}
		// when there is none.
		o.put("qtn_amount", qtns.size());
		o.put("qtn", own == null ? new JSONObject() : qtnJson(own, me));
		return o;
	}

	JSONObject qtnJson(JSONObject q, JSONObject me) {
		JSONObject o = copy(q), u = find("user", q.getLongValue("user_id"));
		o.put("user", userJson(u, me));
		o.put("user_name", u.get("name"));
		o.put("delivery_time_string", q.get("delivery_time") + "天");
		o.put("store", storeJson(find("store", u.getLongValue("store_id"))));
		o.put("created_at", fmt(q.getLongValue("created")));
		return o;
	}

	long startOf(JSONObject d) {
		try {
			// Single-letter hour and minute accept 7:5 as well as 07:05.
			return new SimpleDateFormat("yyyy-MM-dd H:m").parse(d.getString("start_date") + " " + d.get("start_hour") + ":" + d.get("start_min")).getTime();
		} catch (java.text.ParseException e) {
			// An unreadable start, such as a missing hour printed as null, gives 0, which
			// deliveryFields refuses.
			return 0;
		}
	}

	JSONObject deliveryJson(JSONObject d, JSONObject me) {
		JSONObject o = copy(d), u = find("user", d.getLongValue("user_id")), own = null;
		List<JSONObject> qtns = where("dqtn", q -> q.getLongValue("delivery_id") == id(d));
		for (JSONObject q : qtns) if (me != null && mine(q, me)) own = q;
		long start = startOf(d);
		// Pads hour and minute: hour 7 and minute 5 give 07:05.
		o.put("start_time", String.format("%s %02d:%02d", d.get("start_date"), d.getIntValue("start_hour"), d.getIntValue("start_min")));
		o.put("created_at", fmt(d.getLongValue("created")));
		o.put("is_expired", start <= now() ? 1 : 0);
		o.put("time_remain", remain(start));
		o.put("time_left", fmt(start));
		o.put("user", userJson(u, me));
		o.put("contact_name", u.get("name"));
		o.put("contact_sex", u.get("sex"));
		o.put("contact_tel", u.get("tel"));
		o.put("car_type", byId(seedList("car_types"), d.getLongValue("car_type_id")));
		o.put("car_region", byId(seedList("car_regions"), d.getLongValue("car_region_id")));
		o.put("qtn_count", qtns.size());
		o.put("qtn", own == null ? new JSONObject() : dqtnJson(own, me));
		return o;
	}

	JSONObject dqtnJson(JSONObject q, JSONObject me) {
		JSONObject o = copy(q);
		o.put("user", userJson(find("user", q.getLongValue("user_id")), me));
		o.put("created_at", fmt(q.getLongValue("created")));
		return o;
	}

	// ---- account ----

	Object login(Req r) {
		// request has already matched the credentials; login stamps the time on the stored row
		// and, unlike the other user views, sends the password back.
		check(r.me != null, "用户名或密码错误");
		r.me.put("last_login", fmt(now()));
		return userJson(r.me, r.me).fluentPut("password", r.me.get("password"));
	}

	JSONObject newUser(Req r) {
		String name = r.s("username").trim(), email = r.s("email").trim();
		// Checks run username, name, email, password; the first failure is reported, naming the
		// form field for the first three.
		if (name.isEmpty() || one("user", o -> name.equals(o.getString("username"))) != null) throw new Fail(name.isEmpty() ? "请输入用户名" : "用户名已存在", "username");
		if (r.s("name").trim().isEmpty()) throw new Fail("请输入姓名", "name");
		// Without @ the format message wins; with @, an email already on another user is refused,
		// matched exactly with case.
		if (!email.contains("@") || one("user", o -> email.equals(o.getString("email"))) != null) throw new Fail(email.contains("@") ? "邮箱已被注册" : "邮箱格式不正确", "email");
		check(!r.s("password").isEmpty(), "请输入密码");
		JSONObject u = new JSONObject();
		for (String k : USER_TEXT) u.put(k, r.s(k).trim());
		u.put("password", r.s("password"));
		u.put("sex", "F".equals(r.s("sex")) ? "F" : "M");
		// The row is not stored here; register and accountAdd add it after setting identity and
		// company.
		u.fluentPut("is_active", 1).fluentPut("is_email_auth", 0).put("rank_id", 1);
		return u;
	}

	Object register(Req r) {
		JSONObject u = newUser(r);
		long identity = r.l("identity_id"), category = r.l("category_id");
		// 0 from missing input is refused like any identity outside 1 to 3.
		check(identity >= 1 && identity <= 3, "请选择身份");
		u.put("identity_id", identity);
		// identity 3 users are never managers, and market_id is kept only for identity 2.
		u.put("is_manager", identity == 3 ? 0 : 1);
		u.put("market_id", identity == 2 ? r.l("market_id") : 0);
		u.put("province_id", r.l("province_id"));
		u.put("city_id", r.l("city_id"));
		add("user", u);
		// Only identity 1 with a category other than PERSONAL gets a company, through newStore,
		// which also makes the user its manager.
		if (identity == 1 && category > 0 && category != PERSONAL) {
			JSONObject s = newStore(u);
			s.put("name", r.s("company_name"));
			s.put("store_category_id", category);
			s.put("province_id", u.get("province_id"));
			s.put("city_id", u.get("city_id"));
		}
		r.msg = "注册成功";
		return userJson(u, u);
	}

	Object accountUpdate(Req r) {
		JSONObject me = me(r);
		// Every listed field is overwritten, so one the form leaves out becomes empty.
		for (String k : new String[]{"name", "email", "national_no", "country_no", "tel", "mobile", "qq"}) me.put(k, r.s(k).trim());
		me.put("sex", "F".equals(r.s("sex")) ? "F" : "M");
		r.msg = "修改成功";
		return userJson(me, me);
	}

	Object changePw(Req r) {
		// The old password is not asked for; the caller's header credentials already matched it.
		check(!r.s("newpassword").isEmpty(), "请输入新密码");
		me(r).put("password", r.s("newpassword"));
		r.msg = "密码已修改";
		return null;
	}

	/** No mail leaves this stand-in: the address on file counts as verified at once. */
	Object verifyEmail(Req r) {
		me(r).put("is_email_auth", 1);
		r.msg = "邮箱 " + r.me.getString("email") + " 已验证";
		return null;
	}

	Object accountAdd(Req r) {
		JSONObject me = me(r), s = find("store", me.getLongValue("store_id"));
		// Only the manager of an existing company may add accounts.
		check(s != null && me.getIntValue("is_manager") == 1, "仅限公司管理员添加账号");
		// Active users must stay below the rank's user_number: with 3 and three active users the
		// add fails; an unknown rank gives 0, so every add fails.
		check(where("user", o -> o.getLongValue("store_id") == id(s) && o.getIntValue("is_active") == 1).size() < byId(seedList("ranks"), s.getLongValue("rank_id")).getIntValue("user_number"), "账号数量已达上限");
		JSONObject u = newUser(r);
		// The new account joins the manager's company with the same identity, market and region.
		for (String k : new String[]{"identity_id", "market_id", "store_id", "province_id", "city_id"}) u.put(k, me.get(k));
		u.put("is_manager", 0);
		add("user", u);
		r.msg = "添加成功";
		return userJson(u, me);
	}

	Object forgotPw(Req r) {
		String msg = "";
		// With no username parameter the empty form is shown; a submit looks the user up by exact
		// username and by email ignoring case.
		if (r.p.containsKey("username")) {
			JSONObject u = one("user", o -> o.getString("username").equals(r.s("username")) && o.getString("email").equalsIgnoreCase(r.s("email").trim()));
			// The new password is stored as its MD5 hex digest.
			if (u != null && !r.s("password").isEmpty()) u.put("password", md5(r.s("password")));
			msg = "<p>" + (u == null ? "用户名与邮箱不符" : r.s("password").isEmpty() ? "请输入新密码" : "密码已重置，请用新密码登录") + "</p>";
		}
		return page("找回密码", msg + "<form method=\"post\"><p>用户名 <input name=\"username\"></p><p>注册邮箱 <input name=\"email\"></p>"
				+ "<p>新密码 <input name=\"password\" type=\"password\"></p><p><input type=\"submit\" value=\"重置密码\"></p></form>");
	}

	Object registerForm() {
		return new JSONObject().fluentPut("markets", markets()).fluentPut("store_category", seedList("store_categories")).fluentPut("store_province", provinces());
	}

	Object version(Req r) {
		// A copy, so the seed's url stays a relative path.
		JSONObject v = copy(seed.getJSONObject("version"));
		// The download url is made absolute with this request's Host header.
		return v.fluentPut("url", "http://" + r.host + v.get("url"));
	}

	// ---- enquiries ----

	Object enquiryList(Req r) {
		// A filter of 0 or an empty keyword is off; goods match on their enquiry's owner, category
		// and markets and on a substring of name plus desc.
		long user = r.l("user_id"), category = r.l("category_id"), market = r.l("market_id");
		String key = r.s("keyword").trim();
		List<JSONObject> l = where("goods", g -> {
			JSONObject e = enquiryOf(g);
			return (user == 0 || e.getLongValue("user_id") == user) && (category == 0 || e.getLongValue("category_id") == category)
					&& (market == 0 || e.getJSONArray("market_ids").contains(market)) && (g.getString("goods_name") + " " + g.getString("desc")).contains(key);
		});
		// sort_by containing end_time puts the latest end first; otherwise the newest goods come
		// first.
		if (r.s("sort_by").contains("end_time")) l.sort(Comparator.comparingLong(g -> -endOf(enquiryOf(g))));
		else Collections.reverse(l);
		return list(l, r, g -> goodsJson(g, r.me));
	}

	JSONObject ownEnquiry(Req r) {
		// id is a goods id; ownership is checked on that goods' enquiry.
		JSONObject e = enquiryOf(goods(r.l("id")));
		check(mine(e, me(r)), "只能操作自己的询价");
		return e;
	}

	Object enquiryEdit(Req r) {
		// me serves only as the login check; with an id, the caller's enquiry and its raw goods
		// rows are added.
		JSONObject o = new JSONObject().fluentPut("expiry_period", seedList("expiry_periods")).fluentPut("tax_type", seedList("tax_types")).fluentPut("category", seedList("categories"));
		me(r);
		if (r.l("id") > 0) {
			JSONObject e = ownEnquiry(r);
			o.put("enquiry", enquiryJson(e, r.me).fluentPut("goods", where("goods", g -> g.getLongValue("enquiry_id") == id(e))));
		}
		return o;
	}

	Object enquiryCreate(Req r) throws IOException {
		JSONObject me = me(r), e = new JSONObject();
		// Only identity 1 may post, and at least Goods[0][goods_name] must be sent.
		check(me.getIntValue("identity_id") == 1, "仅限采购商发布询价");
		check(r.p.containsKey("Goods[0][goods_name]"), "请添加商品");
		e.put("user_id", id(me));
		e.put("store_id", me.get("store_id"));
		e.put("created", now());
		enquiryFields(e, r);
		// Stored before saveGoods, which needs the enquiry id.
		add("enquiry", e);
		saveGoods(e, r);
		r.msg = "询价发布成功";
		return enquiryJson(e, me);
	}

	Object enquiryUpdate(Req r) throws IOException {
		JSONObject e = ownEnquiry(r);
		enquiryFields(e, r);
		saveGoods(e, r);
		r.msg = "询价修改成功";
		return enquiryJson(e, r.me);
	}

	void enquiryFields(JSONObject e, Req r) {
		// Numbers go through l, so bad input is 0; an expiry_period of 0 makes endOf equal
		// created, so the enquiry is expired at once.
		for (String k : new String[]{"delivery_time", "spot_offers", "expiry_period", "category_id"}) e.put(k, r.l("Enquiry[" + k + "]"));
		e.put("desc", r.s("Enquiry[desc]"));
		// Anything but favor opens the enquiry to all suppliers.
		e.put("target", "favor".equals(r.s("Enquiry[target]")) ? "favor" : "all");
		e.put("tax_type_id", "1".equals(r.s("Enquiry[with_tax]")) ? r.l("Enquiry[tax_type_id]") : 0);
		JSONArray markets = new JSONArray();
		// Blank entries are skipped, so "3, 5," gives [3, 5]; a non-number throws and the request
		// answers 500.
		for (String m : r.s("Enquiry[marketIds]").split(",")) if (!m.isBlank()) markets.add(Long.parseLong(m.trim()));
		e.put("market_ids", markets);
	}

	/** Goods[i][...] rows (with Goods[i][id] to change a stored one), files Images<i>[<slot>], and imgDel "0, id, id". */
	void saveGoods(JSONObject e, Req r) throws IOException {
		// Only this enquiry's goods can change or lose images; goods missing from the request
		// stay.
		List<JSONObject> all = where("goods", g -> g.getLongValue("enquiry_id") == id(e));
		// imgDel holds comma-separated image ids, removed before new images are added; ids that
		// match nothing, such as 0, are ignored.
		for (String del : r.p.getOrDefault("imgDel", List.of()))
			for (String img : del.split(",")) for (JSONObject g : all) g.getJSONArray("images").removeIf(i -> String.valueOf(id(i)).equals(img.trim()));
		// Rows are read from Goods[0] while Goods[i][goods_name] exists, so a gap ends the list.
		for (int i = 0; r.p.containsKey("Goods[" + i + "][goods_name]"); i++) {
			String k = "Goods[" + i + "]";
			JSONObject g = find("goods", r.l(k + "[id]"));
			// An id that is absent or belongs to another enquiry makes a new goods row.
			if (g == null || !all.contains(g))
				g = add("goods", new JSONObject().fluentPut("enquiry_id", id(e)).fluentPut("images", new JSONArray()).fluentPut("is_approved", 1).fluentPut("is_cancel", 0).fluentPut("reason", ""));
			g.put("goods_name", r.s(k + "[goods_name]"));
			g.put("qty", r.l(k + "[qty]"));
			g.put("unit", r.s(k + "[unit]"));
			g.put("desc", r.s(k + "[desc]"));
			// Up to three image slots per row, from parts Images<i>[0] to Images<i>[2].
			for (int j = 0; j < 3; j++) {
				if (!r.files.containsKey("Images" + i + "[" + j + "]")) continue;
				String url = save(r, "Images" + i + "[" + j + "]");
				// save has just taken seq for the file name, so the image id equals the file
				// number.
				g.getJSONArray("images").add(new JSONObject().fluentPut("id", seq).fluentPut("goods_id", id(g)).fluentPut("img_url", url).fluentPut("thumb_url", url).fluentPut("source_url", url).fluentPut("sort_order", j));
			}
			// The stable sort keeps slot order, so the lowest slot is the thumbnail and a new
			// image follows older ones in its slot.
			g.getJSONArray("images").sort(Comparator.comparingInt(img -> ((JSONObject) img).getIntValue("sort_order")));
		}
	}

	Object enquiryComplete(Req r) {
		JSONObject e = ownEnquiry(r);
		// Only an open enquiry can be completed; closed = now makes endOf now, so it counts as
		// expired from then on.
		check(endOf(e) > now(), "询价已截止");
		e.put("closed", now());
		r.msg = "询价已完成";
		return null;
	}

	Object enquiryQtns(Req r) {
		ownEnquiry(r);
		// id is a goods id; quotes follow the order parameter, newest first by default, then are
		// paged.
		return list(order(where("qtn", q -> q.getLongValue("goods_id") == r.l("id")), r.s("order")), r, q -> qtnJson(q, r.me));
	}

	Object goodsShow(Req r) {
		JSONObject me = me(r), g = goods(r.l("id"));
		return new JSONObject().fluentPut("goods", goodsJson(g, me)).fluentPut("user", userJson(me, me)).fluentPut("enquiry", enquiryJson(enquiryOf(g), me));
	}

	void qtnFields(JSONObject q, Req r) {
		// Price must be above 0; the other numbers default to 0.
		check(r.d("price") > 0, "请输入正确的单价");
		q.put("price", r.d("price"));
		for (String k : new String[]{"spot_offers", "delivery_time", "similarity"}) q.put(k, r.l(k));
		q.put("remarks", r.s("remarks"));
	}

	Object qtnCreate(Req r) {
		JSONObject me = me(r), g = goods(r.l("goods_id")), e = enquiryOf(g), q = new JSONObject();
		// Checks run in order: supplier identity, a company, an open enquiry, allowQtn, then one
		// quote per supplier and goods.
		check(me.getIntValue("identity_id") == 2, "仅限供应商报价");
		check(me.getLongValue("store_id") > 0, "请先登记公司资料");
		check(endOf(e) > now(), "询价已截止");
		check(allowQtn(e, me), "该询价只接受采购商收藏的供应商报价");
		check(one("qtn", o -> o.getLongValue("goods_id") == id(g) && mine(o, me)) == null, "您已报价");
		qtnFields(q, r);
		q.fluentPut("goods_id", id(g)).fluentPut("enquiry_id", id(e)).fluentPut("user_id", id(me)).fluentPut("edit_count", 0).put("created", now());
		add("qtn", q);
		r.msg = "报价成功";
		return qtnJson(q, me);
	}

	Object qtnUpdate(Req r) {
		JSONObject me = me(r), q = found("qtn", r.l("qtn_id"), "报价不存在");
		check(mine(q, me), "只能修改自己的报价");
		// A quote may be edited once; edit_count then stays 1.
		check(q.getIntValue("edit_count") == 0, "报价只能修改一次");
		check(endOf(find("enquiry", q.getLongValue("enquiry_id"))) > now(), "询价已截止");
		qtnFields(q, r);
		q.put("edit_count", 1);
		r.msg = "报价修改成功";
		return qtnJson(q, me);
	}

	Object qtnShow(Req r) {
		ownEnquiry(r);
		JSONObject g = goods(r.l("id"));
		// Only price and similarity are sort keys, else creation order; descending unless
		// sort_order is asc.
		String by = List.of("price", "similarity").contains(r.s("sort_by")) ? r.s("sort_by") : "id";
		List<JSONObject> qtns = order(where("qtn", q -> q.getLongValue("goods_id") == id(g)), by, !"asc".equals(r.s("sort_order")));
		return goodsJson(g, r.me).fluentPut("qtns", qtns.stream().map(q -> qtnJson(q, r.me)).collect(Collectors.toCollection(JSONArray::new)));
	}

	Object historyList(Req r) {
		JSONObject me = me(r);
		// The caller's quotes newest first, each shown through its goods.
		List<JSONObject> qtns = where("qtn", q -> mine(q, me));
		Collections.reverse(qtns);
		return list(qtns, r, q -> goodsJson(find("goods", q.getLongValue("goods_id")), me));
	}

	// ---- deliveries ----

	Object deliveryForm() {
		return new JSONObject().fluentPut("carType", seedList("car_types")).fluentPut("carRegion", seedList("car_regions"));
	}

	Object deliveryList(Req r) {
		long user = r.l("user_id"), type = r.l("car_type_id"), region = r.l("car_region_id");
		// Without user_id only deliveries not cancelled are listed; with it, all of that user's,
		// cancelled ones too. Type and region 0 mean any.
		List<JSONObject> l = where("delivery", d -> (user == 0 ? d.getIntValue("is_cancel") == 0 : d.getLongValue("user_id") == user)
				&& (type == 0 || d.getLongValue("car_type_id") == type) && (region == 0 || d.getLongValue("car_region_id") == region));
		Collections.reverse(l);
		return list(l, r, d -> deliveryJson(d, r.me));
	}

	JSONObject ownDelivery(Req r) {
		JSONObject d = delivery(r.l("id"));
		check(mine(d, me(r)), "只能操作自己的货运");
		return d;
	}

	Object deliveryEdit(Req r) {
		check(me(r).getIntValue("identity_id") != 3, "仅限采购商和供应商发布货运");
		return (r.l("id") > 0 ? deliveryJson(ownDelivery(r), r.me) : new JSONObject()).fluentPut("form", deliveryForm());
	}

	void deliveryFields(JSONObject d, Req r) {
		for (String k : new String[]{"car_type_id", "car_region_id", "start_hour", "start_min"}) d.put(k, r.l("Delivery[" + k + "]"));
		for (String k : new String[]{"goods_weight", "start_date", "delivery_from", "delivery_to"}) d.put(k, r.s("Delivery[" + k + "]").trim());
		// The start must parse but may lie in the past.
		check(startOf(d) > 0, "请输入正确的出发时间");
	}

	Object deliveryCreate(Req r) {
		JSONObject me = me(r), d = new JSONObject();
		check(me.getIntValue("identity_id") != 3, "仅限采购商和供应商发布货运");
		deliveryFields(d, r);
		d.fluentPut("user_id", id(me)).fluentPut("is_cancel", 0).fluentPut("is_approved", 1).put("created", now());
		add("delivery", d);
		r.msg = "货运发布成功";
		return deliveryJson(d, me);
	}

	Object deliveryUpdate(Req r) {
		JSONObject d = ownDelivery(r);
		// A cancelled delivery can be neither changed nor cancelled again.
		check(d.getIntValue("is_cancel") == 0, "货运已取消");
		deliveryFields(d, r);
		r.msg = "货运修改成功";
		return deliveryJson(d, r.me);
	}

	Object deliveryCancel(Req r) {
		JSONObject d = ownDelivery(r);
		check(d.getIntValue("is_cancel") == 0, "货运已取消");
		d.put("is_cancel", 1);
		r.msg = "货运已取消";
		return null;
	}

	Object deliveryQuote(Req r) {
		JSONObject me = me(r), d = delivery(r.l("DeliveryQtn[delivery_id]"));
		// Only identity 3 users with a car may quote, on a delivery not cancelled and not yet
		// started.
		check(me.getIntValue("identity_id") == 3, "仅限司机报价");
		check(car(me) != null, "101");
		check(d.getIntValue("is_cancel") == 0 && startOf(d) > now(), "货运已截止");
		check(r.d("DeliveryQtn[price]") > 0, "请输入正确的报价");
		// The first call creates the quote, a second edits it once, a third fails.
		JSONObject q = one("dqtn", o -> o.getLongValue("delivery_id") == id(d) && mine(o, me));
		if (q == null) q = add("dqtn", new JSONObject().fluentPut("delivery_id", id(d)).fluentPut("user_id", id(me)).fluentPut("edit_count", 0).fluentPut("created", now()));
		else {
			check(q.getIntValue("edit_count") == 0, "报价只能修改一次");
			q.put("edit_count", 1);
		}
		q.put("price", r.d("DeliveryQtn[price]"));
		q.put("remarks", r.s("DeliveryQtn[remarks]"));
		r.msg = "报价成功";
		return dqtnJson(q, me);
	}

	Object deliveryMyQtn(Req r) {
		JSONObject me = me(r);
		List<JSONObject> qtns = where("dqtn", q -> mine(q, me));
		Collections.reverse(qtns);
		return list(qtns, r, q -> deliveryJson(find("delivery", q.getLongValue("delivery_id")), me));
	}

	Object deliveryQtns(Req r) {
		JSONObject d = ownDelivery(r);
		return list(order(where("dqtn", q -> q.getLongValue("delivery_id") == id(d)), r.s("order")), r, q -> dqtnJson(q, r.me));
	}

	// ---- favourites and blacklist ----

	Object marks(String table, Req r) {
		JSONObject me = me(r);
		// The caller's marks and company-mates', each with the target user and the store it had
		// when marked.
		return list(where(table, f -> sees(f, me)), r, f -> copy(f).fluentPut("user", userJson(find("user", f.getLongValue("target_user_id")), me))
				.fluentPut("store", storeJson(find("store", f.getLongValue("target_store_id")))));
	}

	Object mark(String table, Req r) {
		JSONObject me = me(r), u = user(r.l("user_id"));
		check(id(u) != id(me), "不能添加自己");
		// A company-mate's mark on the same user also counts as already added.
		check(!listed(table, me, u), "已经添加过了");
		// The target's store is copied now; a later company change does not update it.
		add(table, new JSONObject().fluentPut("user_id", id(me)).fluentPut("target_user_id", id(u)).fluentPut("target_store_id", u.getLongValue("store_id")));
		r.msg = "添加成功";
		return null;
	}

	/** By the record's id (owner or company manager), or by user_id for every record the caller sees on that user. */
	Object unmark(String table, Req r) {
		JSONObject me = me(r);
		// With id, one visible record the caller made or, as a manager, any; without, every
		// visible record on user_id.
		List<JSONObject> l = where(table, f -> sees(f, me) && (r.l("id") > 0 ? id(f) == r.l("id") && (mine(f, me) || me.getIntValue("is_manager") == 1)
				: f.getLongValue("target_user_id") == r.l("user_id")));
		check(!l.isEmpty(), "记录不存在");
		t(table).removeAll(l);
		r.msg = "移除成功";
		return null;
	}

	// ---- companies ----

	JSONObject newStore(JSONObject u) {
		JSONObject s = new JSONObject();
		// Text fields start empty, then take the owner's name, sex and phones as contact; rank 1.
		for (String k : STORE_TEXT) s.put(k, "");
		s.fluentPut("user_name", u.get("name")).fluentPut("user_gender", u.get("sex")).fluentPut("tel", u.get("tel")).fluentPut("user_mobile", u.get("mobile"))
				.fluentPut("manager_name", u.get("name")).put("rank_id", 1);
		add("store", s);
		// The user becomes this company's manager.
		u.put("store_id", id(s));
		u.put("is_manager", 1);
		return s;
	}

	Object companyShow(Req r) {
		JSONObject s = find("store", me(r).getLongValue("store_id"));
		check(s != null, "尚未登记公司资料");
		List<JSONObject> users = where("user", u -> u.getLongValue("store_id") == id(s));
		Function<Integer, JSONArray> active = a -> users.stream().filter(u -> u.getIntValue("is_active") == a).map(u -> userJson(u, r.me)).collect(Collectors.toCollection(JSONArray::new));
		return storeJson(s).fluentPut("users", active.apply(1)).fluentPut("unactiveUsers", active.apply(0));
	}

	Object companyEdit(Req r) {
		return storeJson(find("store", me(r).getLongValue("store_id"))).fluentPut("store_type", seedList("store_types"))
				.fluentPut("store_category", seedList("categories")).fluentPut("store_country", seedList("countries")).fluentPut("store_market", markets());
	}

	Object activeUser(Req r, int active) {
		JSONObject me = me(r), u = user(r.l("userid")), s = find("store", me.getLongValue("store_id"));
		// A manager may act only on a user of the same company, never on themself.
		check(s != null && me.getIntValue("is_manager") == 1 && u.getLongValue("store_id") == id(s), "仅限公司管理员操作");
		check(id(u) != id(me), "不能停用自己");
		// Enabling is held to the rank's user_number as in accountAdd; disabling never is.
		check(active == 0 || where("user", o -> o.getLongValue("store_id") == id(s) && o.getIntValue("is_active") == 1).size()
				< byId(seedList("ranks"), s.getLongValue("rank_id")).getIntValue("user_number"), "账号数量已达上限");
		u.put("is_active", active);
		r.msg = active == 1 ? "账号已启用" : "账号已停用";
		return null;
	}

	/** type, category and market come as the ids of the seed's lists. */
	Object storeUpdate(Req r) throws IOException {
		JSONObject me = me(r), s = find("store", me.getLongValue("store_id"));
		// A caller with no company gets one and becomes its manager; otherwise only the manager
		// may save.
		if (s == null) s = newStore(me);
		else check(me.getIntValue("is_manager") == 1, "仅限公司管理员修改");
		// pic changes only when a StorePic file is sent.
		for (String k : STORE_TEXT) if (!k.equals("pic")) s.put(k, r.s(k).trim());
		s.put("user_gender", "F".equals(r.s("user_gender")) ? "F" : "M");
		s.put("type_id", r.l("type"));
		s.put("category_id", r.l("category"));
		s.put("market_id", r.l("market"));
		s.put("country_id", r.l("country"));
		if (r.files.containsKey("StorePic")) s.put("pic", save(r, "StorePic"));
		r.msg = "公司资料已保存";
		return storeJson(s);
	}

	Object purchaserCompany(Req r, boolean form) {
		JSONObject me = me(r), o = new JSONObject().fluentPut("user", userJson(me, me)).fluentPut("store", storeJson(find("store", me.getLongValue("store_id"))));
		return form ? o.fluentPut("form", new JSONObject().fluentPut("store_category", seedList("store_categories")).fluentPut("store_province", provinces())) : o;
	}

	/** A personal purchaser (category 11) keeps only a region; any other category fills the company. */
	Object purchaserUpdate(Req r) {
		JSONObject me = me(r), s = find("store", me.getLongValue("store_id"));
		check(r.l("category") > 0, "请选择类别");
		me.put("province_id", r.l("province"));
		me.put("city_id", r.l("city"));
		// A personal purchaser is unlinked from any company; the store row stays.
		if (r.l("category") == PERSONAL) me.put("store_id", 0);
		else {
			// Otherwise a company is made if needed and its contact and category fields filled.
			if (s == null) s = newStore(me);
			for (String k : new String[]{"name", "address", "national_no", "country_no", "tel", "user_name"}) s.put(k, r.s(k).trim());
			s.fluentPut("user_mobile", r.s("mobile").trim()).fluentPut("user_gender", "F".equals(r.s("sex")) ? "F" : "M").fluentPut("store_category_id", r.l("category"))
					.fluentPut("province_id", r.l("province")).put("city_id", r.l("city"));
		}
		r.msg = "资料已保存";
		return purchaserCompany(r, false);
	}

	// ---- cars ----

	Object carShow(JSONObject u) {
		JSONObject c = car(u);
		check(c != null, "尚未登记车辆信息");
		return carJson(c);
	}

	Object carEdit(Req r) {
		JSONObject c = car(me(r));
		return (c == null ? new JSONObject() : carJson(c)).fluentPut("form", new JSONObject().fluentPut("carType", seedList("car_types")).fluentPut("carPlate", seedList("car_plates")));
	}

	Object carUpdate(Req r) throws IOException {
		JSONObject me = me(r), c = car(me);
		check(me.getIntValue("identity_id") == 3, "仅限司机登记车辆");
		if (c == null) {
			c = add("car", new JSONObject().fluentPut("user_id", id(me)));
			// A new car starts with empty image and thumbnail paths for driver, plate and
			// certificate.
			for (String k : new String[]{"driver", "car_plate", "car_cert"}) c.fluentPut(k + "_img", "").put(k + "_thumb", "");
		}
		for (String k : new String[]{"car_type_id", "load", "car_plate_id"}) c.put(k, r.l("UserCar[" + k + "]"));
		c.put("letter", r.s("UserCar[letter]"));
		c.put("car_plate", r.s("UserCar[car_plate]").trim());
		String[][] images = {{"DriverImage", "driver"}, {"PlateImage", "car_plate"}, {"CertImage", "car_cert"}};
		for (String[] i : images) {
			// Each image part is optional; a sent one sets image and thumbnail to the same path.
			if (!r.files.containsKey(i[0])) continue;
			String url = save(r, i[0]);
			c.fluentPut(i[1] + "_img", url).put(i[1] + "_thumb", url);
		}
		r.msg = "车辆信息已保存";
		return carJson(c);
	}
}
