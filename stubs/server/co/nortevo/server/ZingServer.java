/*
 * Stand-in for the Zing server: every HTTPS endpoint the app calls (res/values/urls.xml), on
 * https://localhost:18443 with the key in stubs/server/localhost.p12, whose certificate is
 * res/raw/cacert. State is in memory; stubs/server/seed.txt gives the registered numbers,
 * channels, buddies, rates and stickers. JDK only. Run it from the repository root (paths are relative).
 *
 * Form POSTs (GappUtils.format) and their replies (never a trailing newline; "OK" replies are
 * "OK\n<payload>", one separator; a refused request gets "ERROR"):
 *  /register        Identity=<ccc+number>   -> "OK\n<sms code>\n<password>" (new code and password)
 *  /register_cert   Identity, Password      -> "OK\n<PEM>" (this server's certificate
 *                                             stands in for the client one); the number is registered
 *  /nocodecall      fullnumber, passcode    -> "OK" (the code is read out: printed here)
 *  /activate        Identity                -> "OK"
 *  /ab              Identity, <name>=<number>... -> "<number>=<0|1|photo timestamp>&..."
 *  /conf            Identity, CONFNAME, C... -> "CONF<n>";  /conf_add Identity, CONFID, C... -> the id
 *  /conf_members    CONFID                  -> {"<member>":{"invitedby":..,"membershipdate":..},..}
 *  /channel_search, /buddy_search  Search   -> "<id>=<name>&..." (%20-encoded)
 *  /channel_join, /buddy_add       Id       -> JOINED / ADDED, ALREADY or NOTFOUND
 *  /credit Identity; /purchase Identity, Purchase, TId -> "OK\n<balance>" (amounts kept in cents)
 *  /sms_rates, /call_rates (no fields)      -> "OK\n<name>=<rate>&..."
 * Multipart uploads (part "userfile"): /picture_upload (X-IDENTITY) -> "OK"; /share and
 * /audiochat -> the download URL /file?size=<n>&name=<id><.ext>[&type=audiochat].
 * GETs: /file?name=, /sticker?group=&number=, /picture?file=<number> (or number=<n>&file=<ts>.JPG).
 */
package co.nortevo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZingServer {
	public static final int PORT = 18443;
	static final String DIR = "stubs/server/";
	static final String BASE = "https://localhost:" + PORT;
	private static final char[] PASS = "zingzing".toCharArray();
	private static ZingServer running;

	private final HttpsServer server;
	private final String pem;
	private final Random random = new Random();
	private final Map<String, String[]> accounts = new HashMap<>(); // number -> {code, password}
	private final Set<String> numbers = new HashSet<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final Map<String, Long> photoTs = new HashMap<>();
	private long lastTs;
	private final Map<String, Map<String, String[]>> confs = new HashMap<>(); // id -> member -> {invitedby, date}
	private final Map<String, String> confNames = new HashMap<>();
	private final Map<String, String> channels = new LinkedHashMap<>();
	private final Map<String, String> buddies = new LinkedHashMap<>();
	private final Set<String> joined = new HashSet<>(); // "<identity> <id>"
	private final Map<String, BigDecimal> credit = new HashMap<>(); // number -> balance, kept to whole cents
	private final Set<String> purchases = new HashSet<>();
	private final Map<String, StringBuilder> rates = new HashMap<>();
	private final Map<String, byte[]> stickers = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Set<String> failing = new HashSet<>();

	public static synchronized void start() throws Exception {
		if (running == null)
			running = new ZingServer();
	}

	public static synchronized void stop() {
		if (running != null)
			running.server.stop(0);
		running = null;
	}

	/** For tests only: the next request to this path is refused ("ERROR"). No app code calls it. */
	public static void failNext(String path) {
		synchronized (running) {
			running.failing.add(path);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Zing server stand-in on " + BASE + "/");
	}

	private ZingServer() throws Exception {
		for (String line : Files.readAllLines(Paths.get(DIR + "seed.txt"))) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("number")) {
				numbers.add(f[1]);
				if (!f[2].isEmpty()) {
					photoTs.put(f[1], Long.valueOf(f[2]));
					pictures.put(f[1], Base64.getDecoder().decode(f[3]));
					lastTs = Math.max(lastTs, Long.parseLong(f[2]));
				}
			} else if (f[0].equals("channel")) {
				channels.put(f[1], f[2]);
			} else if (f[0].equals("buddy")) {
				buddies.put(f[1], f[2]);
			} else if (f[0].endsWith("rate")) {
				StringBuilder sb = rates.computeIfAbsent(f[0], k -> new StringBuilder());
				sb.append(sb.length() > 0 ? "&" : "").append(f[1]).append('=').append(f[2]);
			} else if (f[0].equals("sticker")) {
				stickers.put(f[1] + "/" + f[2], Base64.getDecoder().decode(f[3]));
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "localhost.p12")) {
			ks.load(in, PASS);
		}
		pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(ks.getCertificate("localhost").getEncoded())
				+ "\n-----END CERTIFICATE-----";
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Object reply;
			synchronized (this) {
				reply = reply(ex, body);
			}
			byte[] out = reply instanceof byte[] ? (byte[]) reply : reply == null ? new byte[0] : ((String) reply).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The reply body (String or byte[]), or null for 404. */
	private Object reply(HttpExchange ex, byte[] body) {
		String path = ex.getRequestURI().getPath();
		// A multipart upload's body is no form: its bytes may hold any '%'.
		List<String[]> form = parse(ex.getRequestMethod().equals("GET") ? ex.getRequestURI().getRawQuery()
				: String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/") ? null
				: new String(body, StandardCharsets.ISO_8859_1));
		String me = get(form, "Identity");
		if (failing.remove(path))
			return "ERROR";
		switch (path) {
			case "/register": {
				if (me == null || me.isEmpty())
					return "ERROR";
				String code = String.format("%04d", random.nextInt(10000));
				String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
				accounts.put(me, new String[]{code, password});
				System.out.println("SMS to " + me + ": code " + code);
				return "OK\n" + code + "\n" + password;
			}
			case "/register_cert": {
				String[] a = accounts.get(me);
				if (a == null || !a[1].equals(get(form, "Password")))
					return "ERROR";
				numbers.add(me);
				return "OK\n" + pem;
			}
			case "/nocodecall": {
				String[] a = accounts.get(get(form, "fullnumber"));
				if (a == null || !a[0].equals(get(form, "passcode")))
					return "ERROR";
				System.out.println("Calling " + get(form, "fullnumber") + " to read the code " + a[0]);
				return "OK";
			}
			case "/activate":
				if (me == null || me.isEmpty())
					return "ERROR";
				numbers.add(me);
				return "OK";
			case "/ab": {
				Set<String> asked = new LinkedHashSet<>();
				for (int i = 1; i < form.size(); i++)
					asked.add(form.get(i)[1]);
				StringBuilder sb = new StringBuilder();
				for (String n : asked) {
					Long ts = photoTs.get(n);
					sb.append(sb.length() > 0 ? "&" : "").append(n).append('=')
							.append(!numbers.contains(n) ? "0" : ts != null ? ts.toString() : "1");
				}
				return sb.toString();
			}
			case "/picture_upload": {
				String id = ex.getRequestHeaders().getFirst("X-IDENTITY");
				byte[] data = part(ex, body);
				if (id == null || data == null)
					return "ERROR";
				pictures.put(id, data);
				lastTs = Math.max(lastTs + 1, System.currentTimeMillis() / 1000);
				photoTs.put(id, lastTs);
				return "OK";
			}
			case "/picture": {
				String n = get(form, "number");
				return pictures.get(n != null ? n : get(form, "file"));
			}
			case "/conf": {
				String id = "CONF" + (1001 + confs.size());
				Map<String, String[]> members = new LinkedHashMap<>();
				confs.put(id, members);
				confNames.put(id, get(form, "CONFNAME"));
				members.put(me, new String[]{me, now()});
				addMembers(members, form, me);
				return id;
			}
			case "/conf_add": {
				String id = get(form, "CONFID");
				id = id != null && !id.startsWith("CONF") ? "CONF" + id : id;
				Map<String, String[]> members = confs.get(id);
				if (members == null)
					return "NOTFOUND";
				addMembers(members, form, me);
				return id;
			}
			case "/conf_members": {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<String, String[]> m : confs.getOrDefault(get(form, "CONFID"), new HashMap<>()).entrySet())
					sb.append(sb.length() > 1 ? "," : "").append(json(m.getKey())).append(":{\"invitedby\":")
							.append(json(m.getValue()[0])).append(",\"membershipdate\":").append(json(m.getValue()[1])).append('}');
				return sb.append('}').toString();
			}
			case "/channel_search":
				return search(channels, get(form, "Search"));
			case "/buddy_search":
				return search(buddies, get(form, "Search"));
			case "/channel_join":
				return join(channels, me, get(form, "Id"), "JOINED");
			case "/buddy_add":
				return join(buddies, me, get(form, "Id"), "ADDED");
			case "/credit":
				return "OK\n" + credit.getOrDefault(me, BigDecimal.ZERO).toPlainString();
			case "/purchase": {
				BigDecimal amount;
				try {
					amount = new BigDecimal(get(form, "Purchase")).setScale(2, RoundingMode.HALF_UP);
				} catch (RuntimeException e) {
					return "ERROR";
				}
				// A purchase re-posted after a lost reply (same TId) is counted once.
				if (purchases.add(get(form, "TId")))
					credit.merge(me, amount, BigDecimal::add);
				return "OK\n" + credit.getOrDefault(me, BigDecimal.ZERO).toPlainString();
			}
			case "/sms_rates":
				return "OK\n" + rates.get("smsrate");
			case "/call_rates":
				return "OK\n" + rates.get("callrate");
			case "/share":
			case "/audiochat": {
				byte[] data = part(ex, body);
				if (data == null)
					return "ERROR";
				String name = String.valueOf(ex.getRequestHeaders().getFirst("X-NAME"));
				String ext = name.substring(name.lastIndexOf('.') + 1);
				String id = files.size() + 1 + "." + (ext.matches("[A-Za-z0-9]+") ? ext : "dat");
				files.put(id, data);
				return BASE + "/file?size=" + data.length + "&name=" + id + (path.equals("/audiochat") ? "&type=audiochat" : "");
			}
			case "/file":
				return files.get(get(form, "name"));
			case "/sticker":
				return stickers.get(get(form, "group") + "/" + get(form, "number"));
			default:
				return null;
		}
	}

	private void addMembers(Map<String, String[]> members, List<String[]> form, String by) {
		for (String[] p : form)
			if (p[0].equals("C"))
				members.putIfAbsent(p[1], new String[]{by, now()});
	}

	private String search(Map<String, String> items, String text) {
		String t = text == null ? "" : text.toLowerCase();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : items.entrySet())
			if (e.getValue().toLowerCase().contains(t))
				sb.append(sb.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		return sb.toString();
	}

	private String join(Map<String, String> items, String me, String id, String done) {
		if (id == null || !items.containsKey(id))
			return "NOTFOUND";
		return joined.add(me + " " + id) ? done : "ALREADY";
	}

	/** The bytes of the first part of a multipart body: after its headers, up to the next boundary. */
	private static byte[] part(HttpExchange ex, byte[] body) {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (b < 0)
			return null;
		byte[] boundary = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		start = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int end = start < 0 ? -1 : indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start + 4);
		return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static List<String[]> parse(String s) {
		List<String[]> pairs = new ArrayList<>();
		if (s != null && !s.isEmpty())
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				pairs.add(new String[]{decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1))});
			}
		return pairs;
	}

	private static String get(List<String[]> form, String name) {
		for (String[] p : form)
			if (p[0].equals(name))
				return p[1];
		return null;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String now() {
		return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
