/*
 * Stand-in for the servers the app talks to, which can't be had here: the content server
 * (http, 127.0.0.1:80), the plain sign-in service (https, 127.0.0.1:443) and the plain billing
 * page. Every answer is computed from stubs/catalogue.txt and the request. The billing page takes
 * no payment: only a test's own call of markPaid marks an item paid for an account.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers requests on two local ports through one shared handler, building XML, HTML and PNG
 * replies from catalogue rows. start reads the pipe-separated catalogue into rows grouped by their
 * first field, then loads the keystore for HTTPS, first running a script to create it if it is
 * missing, and gives both servers daemon thread pools. handle chooses a branch by path suffix and
 * reads request fields from the first element of each name in the body. stop clears the static
 * paid set, tickets and sessions, recorded bodies and failure code, but keeps the catalogue and
 * setVariable's edits until start loads it again, so start must run before setVariable.
 */
public final class StubServers implements HttpHandler {
	public static final String CATALOGUE = System.getProperty("stubs.catalogue", "stubs/catalogue.txt");
	public static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs.jks");
	public static final String STORE_PASS = "stubpass";
	private static final Pattern KEY = Pattern.compile("<(\\w+)>(<!\\[CDATA\\[.*?\\]\\]>|[^<]*)</\\1>", Pattern.DOTALL);
	private static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<String, List<String>>();
	private static final Set<String> PAID = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private static final Map<String, String> TICKETS = new ConcurrentHashMap<String, String>();
	private static Map<String, List<String[]>> cat;
	private static HttpServer http;
	private static HttpsServer https;
	private static volatile int failCode = 0;

	/** Starts the content server on 127.0.0.1:80 and the sign-in service on 127.0.0.1:443; does nothing if they run. */
	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		cat = readCatalogue(new File(CATALOGUE));
		if (!new File(KEYSTORE).exists())
			new ProcessBuilder("sh", "stubs/make-keystore.sh").inheritIO().start().waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		try {
			ks.load(in, STORE_PASS.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, STORE_PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer hs;
		try {
			hs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (Exception e) {
			h.stop(0);
			throw e;
		}
		hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = h;
		https = hs;
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", new StubServers());
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	/** Stops both servers and forgets what they were told (received bodies, payments, tickets, failures). */
	public static synchronized void stop() {
		if (http == null)
			return;
		http.stop(0);
		https.stop(0);
		http = null;
		https = null;
		RECEIVED.clear();
		PAID.clear();
		TICKETS.clear();
		failCode = 0;
	}

	/** The billing page's test hook: marks the item paid for the account. */
	public static void markPaid(String account, String spcontentid) {
		PAID.add(account + "\n" + spcontentid);
	}

	/** Makes every content server call under /client/ answer this HTTP status; 0 answers normally again. */
	public static void failWith(int code) {
		failCode = code;
	}

	/** A test's hook: the configuration variable (a new one too) answers this value until the servers start again. */
	public static void setVariable(String id, String value) {
		if (find("var", 1, id) == null)
			rows("var").add(new String[] { "var", id, value });
		find("var", 1, id)[2] = value;
	}

	/** Bodies received so far by "userinfo", "actionlog", "errorlog" or "report", oldest first. */
	public static List<String> received(String name) {
		List<String> l = RECEIVED.get(name);
		return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in servers on 127.0.0.1:80 and :443");
	}

	private static Map<String, List<String[]>> readCatalogue(File f) throws Exception {
		Map<String, List<String[]>> m = new HashMap<String, List<String[]>>();
		for (String line : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] r = line.split("\\|", -1);
			if (!m.containsKey(r[0]))
				m.put(r[0], new ArrayList<String[]>());
			m.get(r[0]).add(r);
		}
		return m;
	}

	private static List<String[]> rows(String kind) {
		List<String[]> l = cat.get(kind);
		return l == null ? new ArrayList<String[]>() : l;
	}

	private static String[] find(String kind, int col, String value) {
		for (String[] r : rows(kind))
			if (r[col].equals(value))
				return r;
		return null;
	}

	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "content.vendor.example" : host.replaceAll(":\\d+$", "");
			String base = "http://" + host;
			Map<String, String> k = keys(body);
			if (failCode != 0 && path.startsWith("/client/")) {
				reply(ex, failCode, "text/plain", "stand-in failure " + failCode, null);
			} else if (path.endsWith("/getconfigurations/")) {
				StringBuilder sb = new StringBuilder();
				int n = 0;
				for (String[] v : rows("var"))
					if ("all".equals(k.get("variableid")) || v[1].equals(k.get("variableid"))) {
						sb.append("<variable><variableid>").append(v[1]).append("</variableid><value>").append(esc(v[2])).append("</value></variable>");
						n++;
					}
				sb.append("<variable><variableid>ip</variableid><value>").append(ex.getRemoteAddress().getAddress().getHostAddress()).append("</value></variable>");
				xml(ex, "getconfigurationresponse", "<total>" + (n + 1) + "</total>" + sb);
			} else if (path.endsWith("/vibeauth/")) {
				xml(ex, "presentationgroupresp", vibeAuth(base));
			} else if (path.endsWith("/getcontentrule/")) {
				xml(ex, "rules", rules());
			} else if (path.endsWith("/bypass/getcontent/")) {
				xml(ex, "getcontentresponse", content(ex, k, base));
			} else if (path.endsWith("/bypass/getcontentdetail/")) {
				xml(ex, "getcontentdetailresponse", detail(ex, k, base));
			} else if (path.endsWith("/bypass/getrecommended/")) {
				xml(ex, "getrecommendedresponse", recommended(ex, k, base));
			} else if (path.endsWith("/bypass/getpackages/")) {
				xml(ex, "getpackageresponse", packages(ex, k, base));
			} else if (path.endsWith("/buynowinfo/")) {
				String[] p = find("pkg", 1, String.valueOf(k.get("packageid")));
				boolean ok = p != null && k.get("spcontentid") != null && covers(p, k.get("spcontentid")) && !blank(k.get("username"));
				xml(ex, "buynowinforesponse", ok ? "<status>0</status><paymenturl>" + base + "/client/billing/pay/" + enc(p[1]) + "/"
						+ enc(k.get("spcontentid")) + "/" + enc(k.get("username")) + "</paymenturl>" : "<status>1</status>");
			} else if (path.startsWith("/client/billing/")) {
				billing(ex, path);
			} else if (path.contains("/validateticket.php")) {
				page(ex, 200, "Ticket validated", "Device " + esc(param(query, "deviceid")));
			} else if (path.endsWith("/userinfo/") || path.endsWith("/actionlog/") || path.matches(".*errorlog/?")) {
				String name = path.replaceAll("/$", "").replaceAll(".*/", "");
				record(name, body);
				xml(ex, name + "response", "<status>0</status>");
			} else if (path.endsWith("/report.aspx")) {
				record("report", body.length() > 0 ? body : String.valueOf(query));
				reply(ex, 200, "text/plain", "ok", null);
			} else if (path.startsWith("/images/") && path.endsWith(".png")) {
				reply(ex, 200, "image/png", png(path.hashCode(), path.contains("-big") ? 192 : 96), null);
			} else if (path.startsWith("/media/")) {
				media(ex, path, query);
			} else if (path.startsWith("/client/promotion/")) {
				StringBuilder sb = new StringBuilder("Region " + esc(param(query, "region")) + "<ul>");
				for (String[] i : rows("item"))
					if (!"0".equals(i[6]))
						sb.append("<li><a href=\"asusvibe://spid=").append(i[3]).append("&amp;maincategory=").append(i[2]).append("&amp;spcontentid=")
								.append(i[1]).append("\">").append(esc(i[10])).append("</a></li>");
				page(ex, 200, "Promotion", sb + "</ul>");
			} else if (path.contains("/ads/AdRotator/")) {
				page(ex, 200, "Ad " + esc(param(query, "id")), "Region " + esc(param(query, "region")) + ", SP " + esc(param(query, "spid")));
			} else if (path.endsWith("/access/apprequestticket/")) {
				String a = account(k.get("userid"), k.get("password"), false);
				String t = UUID.randomUUID().toString();
				if (a != null)
					TICKETS.put(t, a);
				String target = null;
				for (String v : k.values())
					if (v.startsWith("http"))
						target = v;
				xml(ex, "apprequestticketresponse", a == null ? "<status>1</status>" : "<status>0</status><appticket>" + t + "</appticket><url>https://"
						+ host + "/access/appvalidateticket/?ticket=" + t + (target == null ? "" : "&amp;url=" + enc(target)) + "</url>");
			} else if (path.endsWith("/access/appvalidateticket/")) {
				String a = TICKETS.remove(String.valueOf(param(query, "ticket")));
				String target = param(query, "url");
				if (a == null)
					page(ex, 403, "Invalid ticket", "");
				else if (target == null)
					reply(ex, 200, "text/plain", "ok", "vibesso=" + session(a) + "; Path=/");
				else
					redirect(ex, target, "vibesso=" + session(a) + "; Path=/");
			} else if (path.endsWith("/member/requestservicegateway/")) {
				String a = account(k.get("userid"), k.get("password"), false);
				xml(ex, "requestservicegatewayresponse", a == null ? "<status>1</status>" : "<status>0</status><servicegateway>" + host + "</servicegateway>");
			} else if (path.endsWith("/member/requesttoken/")) {
				String a = account(k.get("userid"), k.get("password"), true);
				xml(ex, "requesttokenresponse", a == null ? "<status>1</status>" : "<status>0</status><token>" + session(a) + "</token>");
			} else if (path.endsWith("/access/requestticket/")) {
				signIn(ex, body);
			} else if (path.endsWith("/access/logout/")) {
				reply(ex, 200, "text/plain", "ok", "vibesso=; Max-Age=0; Path=/");
			} else if (path.endsWith(".php") || path.endsWith(".htm") || path.startsWith("/portal/")) {
				page(ex, 200, path.replaceAll(".*/", ""), esc(path));
			} else {
				page(ex, 404, "Not found", esc(path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(ex, 500, "text/plain", String.valueOf(e), null);
			} catch (Exception e1) {
			}
		}
	}

	private static String vibeAuth(String base) {
		StringBuilder sb = new StringBuilder();
		for (String[] m : rows("main")) {
			int n = 0;
			for (String[] i : rows("item"))
				if (i[2].equals(m[1]))
					n++;
			sb.append("<maincategorycontent><maincontentcnt>").append(n).append("</maincontentcnt><maincategoryid>").append(m[1])
					.append("</maincategoryid><maincategoryname>").append(esc(m[2])).append("</maincategoryname>");
			for (String[] sp : rows("sp")) {
				StringBuilder subs = new StringBuilder();
				for (String[] s : rows("sub"))
					if (s[1].equals(m[1]) && s[2].equals(sp[1]))
						subs.append("<subcategorycontent><subcategoryid>").append(s[3]).append("</subcategoryid><subcategoryname>").append(esc(s[5]))
								.append("</subcategoryname><contenttype>").append(s[4]).append("</contenttype></subcategorycontent>");
				if (subs.length() == 0)
					continue;
				String api = base + "/client/webmethod/bypass/";
				sb.append("<indivsp><spid>").append(sp[1]).append("</spid><apiversion>").append(sp[2]).append("</apiversion><logouri>/images/logo/").append(sp[1])
						.append(".png</logouri><indivspname>").append(esc(sp[3])).append("</indivspname><contenturl>").append(api).append("getcontent/</contenturl><contentdetailurl>")
						.append(api).append("getcontentdetail/</contentdetailurl><recommendedurl>").append(api).append("getrecommended/</recommendedurl><packageurl>").append(api)
						.append("getpackages/</packageurl>").append(subs).append("</indivsp>");
			}
			sb.append("</maincategorycontent>");
		}
		return sb.toString();
	}

	private static String rules() {
		StringBuilder sb = new StringBuilder();
		Set<String> types = new LinkedHashSet<String>();
		for (String[] r : rows("rule"))
			types.add(r[1]);
		for (String t : types) {
			sb.append("<actionitem type=\"").append(t).append("\"").append(ruleDefault(t, "-")).append(">");
			Set<String> mains = new LinkedHashSet<String>();
			for (String[] r : rows("rule"))
				if (r[1].equals(t) && !r[2].equals("-"))
					mains.add(r[2]);
			for (String m : mains) {
				sb.append("<maincategory id=\"").append(m).append("\"").append(ruleDefault(t, m)).append(">");
				for (String[] r : rows("rule"))
					if (r[1].equals(t) && r[2].equals(m) && !r[3].equals("-")) {
						sb.append("<item spid=\"").append(r[3]).append("\"");
						if (!r[4].equals("-"))
							sb.append(" mimetype=\"").append(r[4]).append("\"");
						for (String a : r[6].split(";"))
							if (a.contains("="))
								sb.append(" ").append(a.substring(0, a.indexOf('='))).append("=\"").append(esc(a.substring(a.indexOf('=') + 1))).append("\"");
						sb.append(">").append(r[5]).append("</item>");
					}
				sb.append("</maincategory>");
			}
			sb.append("</actionitem>");
		}
		return sb.toString();
	}

	private static String ruleDefault(String type, String main) {
		for (String[] r : rows("rule"))
			if (r[1].equals(type) && r[2].equals(main) && (main.equals("-") || r[3].equals("-")))
				return " default=\"" + r[5] + "\"";
		return "";
	}

	private static boolean featured(String type) {
		return type != null && (type.equalsIgnoreCase("free") || type.equalsIgnoreCase("featured"));
	}

	/** Items of the request's main category, SP, subcategory, content type (free/featured or premium/all) and search key. */
	private static List<String[]> matching(HttpExchange ex, Map<String, String> k) {
		List<String[]> l = new ArrayList<String[]>();
		String sp = ex.getRequestHeaders().getFirst("SPID");
		String key = k.get("searchkey");
		for (String[] i : rows("item")) {
			String[] sub = null;
			for (String[] s : rows("sub"))
				if (s[1].equals(i[2]) && s[2].equals(i[3]) && s[3].equals(i[4]))
					sub = s;
			if ((blank(k.get("maincategory")) || k.get("maincategory").equals(i[2])) && (blank(sp) || sp.equals(i[3]))
					&& (blank(k.get("subcategoryid")) || k.get("subcategoryid").equals(i[4]))
					&& (blank(k.get("contenttype")) || sub != null && featured(sub[4]) == featured(k.get("contenttype")))
					&& (blank(key) || i[10].toLowerCase().contains(key.toLowerCase())))
				l.add(i);
		}
		return l;
	}

	private static String content(HttpExchange ex, Map<String, String> k, String base) {
		List<String[]> l = matching(ex, k);
		int first = blank(k.get("firstcontent")) ? 1 : Integer.parseInt(k.get("firstcontent").trim());
		int last = blank(k.get("lastcontent")) ? l.size() : Integer.parseInt(k.get("lastcontent").trim());
		StringBuilder sb = new StringBuilder();
		for (int n = Math.max(first, 1); n <= Math.min(last, l.size()); n++)
			sb.append(contentItem(l.get(n - 1), user(ex, k), base));
		return sb.toString();
	}

	private static String contentItem(String[] i, String user, String base) {
		return "<content><subcategoryid>" + i[4] + "</subcategoryid><spcontentid>" + i[1] + "</spcontentid><contentname><![CDATA[" + i[10]
				+ "]]></contentname><coverpicuri>" + base + "/images/cover/" + i[1] + ".png</coverpicuri><isfree>" + i[5] + "</isfree><paid>"
				+ (paid(user, i) ? "1" : "0") + "</paid><tag2>" + i[6] + "</tag2></content>";
	}

	private static String detail(HttpExchange ex, Map<String, String> k, String base) throws Exception {
		String[] i = find("item", 1, String.valueOf(k.get("spcontentid")));
		if (i == null || !blank(k.get("maincategory")) && !k.get("maincategory").equals(i[2]))
			return "";
		String user = user(ex, k);
		boolean open = "1".equals(i[5]) || paid(user, i);
		String media = base + "/media/" + i[1] + "/";
		String u = "1".equals(i[5]) || user == null ? "" : "?user=" + enc(user);
		StringBuilder sb = new StringBuilder("<contentname><![CDATA[" + i[10] + "]]></contentname><coverpicuri>" + base + "/images/cover/" + i[1] + "-big.png</coverpicuri>");
		if (!i[7].equals("-"))
			sb.append("<previewuri mimetype=\"").append(i[7]).append("\">").append(find("sso", 1, i[1]) == null ? media + "preview"
					: "https://sp.store.example/access/requestticket/?url=" + enc(media + "preview")).append("</previewuri>");
		if (open && !i[8].equals("-"))
			sb.append("<premiumuri mimetype=\"").append(i[8]).append("\">").append(media).append("premium").append(u).append("</premiumuri>");
		if (open && !i[9].equals("-"))
			sb.append("<downloaduri mimetype=\"").append(i[9]).append("\">").append(media).append("download").append(u).append("</downloaduri>");
		sb.append("<isfree>").append(i[5]).append("</isfree><paid>").append(paid(user, i) ? "1" : "0").append("</paid><tag2>").append(i[6]).append("</tag2>");
		int n = 0;
		for (String[] a : rows("attr"))
			if (a[1].equals(i[1]))
				sb.append("<attr index=\"").append(++n).append("\"><attrname>").append(esc(a[2])).append("</attrname><attrvalue><![CDATA[").append(a[3])
						.append("]]></attrvalue></attr>");
		return sb.toString();
	}

	private static String recommended(HttpExchange ex, Map<String, String> k, String base) {
		Map<String, String> q = new HashMap<String, String>(k);
		q.remove("subcategoryid");
		q.remove("searchkey");
		String[] v = find("var", 1, "recommendcount");
		int max = v == null ? 4 : Integer.parseInt(v[2]);
		StringBuilder sb = new StringBuilder();
		for (String[] i : matching(ex, q))
			if (!i[1].equals(k.get("spcontentid")) && max-- > 0)
				sb.append(contentItem(i, user(ex, k), base));
		return sb.toString();
	}

	private static String packages(HttpExchange ex, Map<String, String> k, String base) {
		String[] i = find("item", 1, String.valueOf(k.get("spcontentid")));
		StringBuilder sb = new StringBuilder();
		int n = 0;
		if (i != null && !"1".equals(i[5]))
			for (String[] p : rows("pkg"))
				if (covers(p, i[1]))
					sb.append("<package index=\"").append(++n).append("\"><packageid>").append(p[1]).append("</packageid><paymenturi mimetype=\"text/html\">")
							.append(base).append("/client/billing/</paymenturi><packagedesc>").append(esc(p[6])).append("</packagedesc><price>").append(p[3])
							.append("</price><currency>").append(p[4]).append("</currency></package>");
		return sb.toString();
	}

	private static boolean covers(String[] p, String id) {
		String[] i = find("item", 1, id);
		return i != null && i[3].equals(p[2]) && !"1".equals(i[5]) && (p[5].equals("*") || ("," + p[5] + ",").contains("," + id + ","));
	}

	/** The billing page: shows the package and item, takes no payment, so the item stays unpaid. */
	private static void billing(HttpExchange ex, String path) throws Exception {
		String[] s = path.substring("/client/billing/".length()).split("/");
		String[] p = s.length == 4 ? find("pkg", 1, URLDecoder.decode(s[1], "UTF-8")) : null;
		String[] i = s.length == 4 ? find("item", 1, URLDecoder.decode(s[2], "UTF-8")) : null;
		if (p == null || i == null) {
			page(ex, 404, "Billing", "No such package");
			return;
		}
		page(ex, 200, "Billing: " + esc(p[6]), esc(i[10]) + " for " + esc(URLDecoder.decode(s[3], "UTF-8")) + ": " + p[3] + " " + p[4]
				+ "<p>This billing stand-in takes no payment; the item stays unpaid.</p>");
	}

	private static void media(HttpExchange ex, String path, String query) throws Exception {
		String[] s = path.split("/");
		String[] i = s.length == 4 ? find("item", 1, s[2]) : null;
		int col = s.length != 4 ? -1 : s[3].equals("preview") ? 7 : s[3].equals("premium") ? 8 : s[3].equals("download") ? 9 : -1;
		if (i == null || col < 0 || i[col].equals("-")) {
			page(ex, 404, "Not found", esc(path));
		} else if (col != 7 && !"1".equals(i[5]) && !paid(param(query, "user"), i)) {
			page(ex, 403, "Not paid", esc(i[10]));
		} else if (i[col].equals("text/html")) {
			page(ex, 200, esc(i[10]), "The " + s[3] + " of " + esc(i[10]));
		} else {
			reply(ex, 200, i[col], (s[3] + " of " + i[10]).getBytes("UTF-8"), null);
		}
	}

	/** The SSO form post: a catalogue account with a matching (plain or MD5) password gets a session cookie, a guest gets a guest one. */
	private static void signIn(HttpExchange ex, String body) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		for (String p : body.split("&"))
			if (p.contains("="))
				f.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), "UTF-8"), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		String a = null, named = null, target = null;
		for (String[] acc : rows("account"))
			if (f.containsValue(acc[1])) {
				named = acc[1];
				for (String v : f.values())
					if (account(acc[1], v, false) != null)
						a = acc[1];
			}
		for (String v : f.values())
			if (v.startsWith("http"))
				target = v;
		if (named != null && a == null) {
			page(ex, 403, "Sign-in refused", "Wrong password");
			return;
		}
		String cookie = "vibesso=" + session(a == null ? "guest" : a) + "; Path=/";
		ex.getResponseHeaders().add("Set-Cookie", cookie);
		page(ex, 200, "Signed in", target == null ? "" : "<meta http-equiv=\"refresh\" content=\"0; url=" + esc(target) + "\"><a href=\"" + esc(target) + "\">continue</a>");
	}

	private static String session(String account) {
		String t = UUID.randomUUID().toString();
		TICKETS.put("s" + t, account);
		return t;
	}

	/** The catalogue account named user whose password, plain or MD5 (of its lower case if lower), is pwd; else null. */
	private static String account(String user, String pwd, boolean lower) {
		for (String[] a : rows("account"))
			if (a[1].equals(user) && pwd != null && (pwd.equals(a[2]) || pwd.equalsIgnoreCase(md5(lower ? a[2].toLowerCase() : a[2]))))
				return a[1];
		return null;
	}

	private static String user(HttpExchange ex, Map<String, String> k) {
		String u = k.get("username");
		u = blank(u) ? ex.getRequestHeaders().getFirst("username") : u;
		return blank(u) ? null : u;
	}

	private static boolean paid(String user, String[] item) {
		return user != null && !"1".equals(item[5]) && PAID.contains(user + "\n" + item[1]);
	}

	private static void record(String name, String body) {
		RECEIVED.computeIfAbsent(name, n -> new CopyOnWriteArrayList<String>()).add(body);
	}

	/** Elements holding only text or one CDATA section, first one of each name wins. */
	private static Map<String, String> keys(String xml) {
		Map<String, String> m = new HashMap<String, String>();
		Matcher mt = KEY.matcher(xml);
		while (mt.find())
			if (!m.containsKey(mt.group(1)))
				m.put(mt.group(1), mt.group(2).replaceAll("<!\\[CDATA\\[(.*?)\\]\\]>", "$1").replace("&lt;", "<").replace("&gt;", ">")
						.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
		return m;
	}

	private static String param(String query, String name) throws Exception {
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith(name + "="))
					return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
		return null;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A solid-colour square PNG, colour taken from seed. */
	private static byte[] png(int seed, int size) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(0x40 + (seed >> 16 & 0x7f));
				raw.write(0x40 + (seed >> 8 & 0x7f));
				raw.write(0x40 + (seed & 0x7f));
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		DataOutputStream o = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		o.writeInt(data.length);
		o.write(type.getBytes("US-ASCII"));
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void xml(HttpExchange ex, String root, String inner) throws Exception {
		reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">" + inner + "</" + root + ">", null);
	}

	private static void page(HttpExchange ex, int code, String title, String html) throws Exception {
		reply(ex, code, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + html + "</body></html>", null);
	}

	private static void redirect(HttpExchange ex, String location, String cookie) throws Exception {
		ex.getResponseHeaders().add("Location", location);
		reply(ex, 302, "text/plain", "", cookie);
	}

	private static void reply(HttpExchange ex, int code, String type, String text, String cookie) throws Exception {
		reply(ex, code, type, text.getBytes("UTF-8"), cookie);
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data, String cookie) throws Exception {
		ex.getResponseHeaders().add("Content-Type", type);
		if (cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream o = ex.getResponseBody();
		o.write(data);
		o.close();
	}
}
