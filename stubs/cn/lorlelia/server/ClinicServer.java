/*
 * Stand-in for the clinic's back end (every *.example host the app names, over http and https):
 * an in-memory server on 127.0.0.1:80 and 127.0.0.1:443, routed by path only and filled from
 * seed.json at each start. Its static hooks let tests play the doctor's side and read back codes,
 * video cases and which requests came over plain http.
 */
package cn.lorlelia.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class ClinicServer {

	private static final String[] HTTPS_HOSTS = { "api.clinic-service.example", "api.health-app.example", "api.healthapp.example",
			"api.healthcare.example", "api.rxcare.example", "www.clinic-service.example", "www.health-app.example",
			"www.health-consult.example", "www.healthapp.example" };

	private static HttpServer http;
	private static HttpsServer https;
	private static final Random RND = new Random();
	private static List<JsonObject> depts, subDepts, hospitals, doctors, users, patients, videoPatients, favorites, consults,
			orders, prescriptions, cases;
	private static Map<String, String> codes;
	private static Map<String, List<String>> queues;
	private static Map<String, byte[]> files;
	private static Set<String> overHttp;
	private static int seq;

	public static synchronized void start() throws Exception {
		stop();
		load();
		String ts = System.getProperty("javax.net.ssl.trustStore");
		if (ts == null) {
			ts = File.createTempFile("clinic", ".p12").getPath();
			System.setProperty("javax.net.ssl.trustStore", ts);
		}
		String pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
		// the JVM keeps the trust store it read first, so the key is made once per JVM
		if (!ts.equals(System.getProperty("clinic.key")) || !new File(ts).isFile()) {
			new File(ts).delete();
			String san = "SAN=" + java.util.Arrays.stream(HTTPS_HOSTS).map(h -> "dns:" + h).collect(Collectors.joining(","));
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "clinic",
					"-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", ts, "-storepass", pw, "-keypass", pw,
					"-dname", "CN=clinic.example", "-validity", "3650", "-ext", san).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) {
				throw new IOException("keytool: " + out);
			}
			System.setProperty("clinic.key", ts);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ts)) {
			ks.load(in, pw.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", ClinicServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "clinic-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	public static synchronized void stop() {
		for (HttpServer s : new HttpServer[] { http, https }) {
			if (s != null) {
				s.stop(0);
			}
		}
		http = https = null;
	}

	/** Whether a request for a path starting so came over plain http. */
	public static synchronized boolean overHttp(String path) {
		return overHttp.stream().anyMatch(p -> p.startsWith(path));
	}

	/** The last verification code sent to this number. */
	public static synchronized String code(String phoneNum) {
		return codes.get(phoneNum);
	}

	public static synchronized void replyConsult(String consultGuid, String content) {
		JsonObject c = byGuid(consults, consultGuid);
		c.getAsJsonArray("replyList").add(reply(content, 2));
		c.addProperty("status", 1);
	}

	public static synchronized void confirmOrder(String orderGuid, int meetingId, String password) {
		JsonObject o = byGuid(orders, orderGuid);
		o.addProperty("status", 2);
		o.addProperty("meetingID", meetingId);
		o.addProperty("meetingPwd", password);
		o.addProperty("confirmedTime", now("yyyy-MM-dd HH:mm"));
	}

	/**
	 * Each drug is "name" or "name:count:instruction"; a null doctor means a pharmacy prescription, whose delivery type
	 * is 1 (pick up) or 2 (delivered).
	 */
	public static synchronized void issuePrescription(String userGuid, String doctorGuid, String diagnose, int deliveryType,
			String... drugs) {
		JsonObject u = byGuid(users, userGuid), p = new JsonObject(), d = byGuid(doctors, doctorGuid);
		String guid = guid();
		p.addProperty("guid", guid);
		p.addProperty("prescriptionID", now("yyyyMMdd") + String.format("%04d", ++seq));
		p.addProperty("userGuid", userGuid);
		p.addProperty("doctorGuid", doctorGuid);
		p.addProperty("hospitalName", d != null ? s(d, "hospitalName") : "社区药房");
		p.addProperty("diagnose", diagnose);
		p.addProperty("createTime", now("yyyy-MM-dd HH:mm"));
		p.addProperty("patientName", s(u, "realName"));
		String birth = s(u, "age");
		p.addProperty("age", birth == null ? 0 : Integer.parseInt(now("yyyy")) - Integer.parseInt(birth.substring(0, 4)));
		p.add("gender", u.get("gender"));
		p.addProperty("patientPhone", s(u, "phoneNum"));
		p.addProperty("deliveryType", deliveryType);
		p.addProperty("address", s(u, "address"));
		JsonArray list = new JsonArray();
		for (String drug : drugs) {
			String[] f = (drug + "::").split(":", -1);
			JsonObject o = new JsonObject();
			o.addProperty("guid", guid());
			o.addProperty("prescriptionGuid", guid);
			o.addProperty("drugName", f[0]);
			o.addProperty("drugCount", f[1].isEmpty() ? "1盒" : f[1]);
			o.addProperty("instruction", f[2].isEmpty() ? "遵医嘱" : f[2]);
			list.add(o);
		}
		p.add("prescriptionDrugList", list);
		prescriptions.add(0, p);
	}

	/** The user's latest video consult case (consult.do, marks from finishOnlineConsult.do) as JSON, or null. */
	public static synchronized String videoCase(String userGuid) {
		List<JsonObject> l = filter(cases, c -> s(c, "userGuid").equals(userGuid));
		return l.isEmpty() ? null : l.get(l.size() - 1).toString();
	}

	private static void load() throws IOException {
		JsonObject seed;
		try (InputStreamReader r = new InputStreamReader(ClinicServer.class.getResourceAsStream("seed.json"), UTF_8)) {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		}
		depts = list(seed.getAsJsonArray("departments"));
		hospitals = list(seed.getAsJsonArray("hospitals"));
		doctors = list(seed.getAsJsonArray("doctors"));
		subDepts = new ArrayList<>();
		users = new ArrayList<>();
		patients = new ArrayList<>();
		videoPatients = new ArrayList<>();
		favorites = new ArrayList<>();
		consults = new ArrayList<>();
		orders = new ArrayList<>();
		prescriptions = new ArrayList<>();
		cases = new ArrayList<>();
		codes = new HashMap<>();
		overHttp = new HashSet<>();
		queues = new HashMap<>();
		files = new HashMap<>();
		seq = 0;
		for (JsonObject h : hospitals) {
			h.addProperty("iconPath", image("/img/hospital/" + s(h, "guid") + ".png", 0x4a90d9));
			for (JsonElement e : h.remove("departments").getAsJsonArray()) {
				JsonArray a = e.getAsJsonArray();
				JsonObject d = new JsonObject();
				d.add("guid", a.get(0));
				d.add("displayName", a.get(1));
				d.add("parentGuid", a.get(2));
				d.add("hospitalGuid", h.get("guid"));
				subDepts.add(d);
			}
		}
		for (JsonObject d : doctors) {
			JsonObject dept = byGuid(subDepts, s(d, "departmentGuid")), h = byGuid(hospitals, s(dept, "hospitalGuid"));
			String g = s(d, "guid"), dn = s(dept, "displayName");
			d.add("hospitalGuid", h.get("guid"));
			d.add("hospitalName", h.get("displayName"));
			d.addProperty("departmentName", dn);
			d.add("departmentType", dept.get("parentGuid"));
			d.addProperty("iconPath", image("/img/doctor/" + g + ".png", num(s(d, "gender")) == 2 ? 0xe88aa8 : 0x5aa0e0));
			d.addProperty("introduction", s(d, "displayName") + "，" + s(d, "certification") + "，从事" + dn + "临床工作二十余年。");
			d.addProperty("authEdu", "医学博士");
			d.addProperty("authSpeciality", dn + "常见病、多发病的诊治");
			d.addProperty("authAchievements", "发表学术论文多篇");
			JsonArray services = new JsonArray();
			for (JsonElement e : d.remove("services").getAsJsonArray()) {
				int type = e.getAsJsonArray().get(0).getAsInt();
				JsonObject sv = new JsonObject();
				sv.addProperty("guid", g + "-" + type);
				sv.addProperty("doctorGuid", g);
				sv.addProperty("type", type);
				sv.addProperty("title", type == 1 ? "电话咨询" : "视频咨询");
				sv.add("price", e.getAsJsonArray().get(1));
				sv.addProperty("remark", type == 1 ? "医生在预约时间内电话回复" : "医生在预约时间内视频问诊");
				services.add(sv);
			}
			d.add("serviceList", services);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Object out;
		try {
			Req r = new Req(ex);
			synchronized (ClinicServer.class) {
				if (!(ex instanceof HttpsExchange)) {
					overHttp.add(r.path);
				}
				out = route(r);
			}
		} catch (Exception e) {
			out = fail("服务器错误：" + e);
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
		String type = out instanceof byte[] ? "image/png" : out instanceof String
				? (((String) out).startsWith("<") ? "text/html" : "text/plain") + ";charset=UTF-8" : "application/json;charset=UTF-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static Object route(Req r) {
		String p = r.path, ug = r.get("userGuid"), g = r.get("guid");
		JsonObject j = r.j;
		switch (p) {
		case "/api/department/allParent":
			return ok(arr(depts));
		case "/api/department":
			return ok(page(r, filter(subDepts, d -> eq(r.get("hospitalGuid"), d, "hospitalGuid")), 200));
		case "/api/hospital/networkhospital":
			return ok(arr(filter(hospitals, h -> h.get("network").getAsBoolean())));
		case "/api/hospital": {
			double lat = r.d("lat"), lng = r.d("lng");
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject h : filter(hospitals, h -> eq(r.get("city"), h, "city"))) {
				JsonObject c = h.deepCopy();
				c.addProperty("distance", (int) distance(lat, lng, c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()));
				l.add(c);
			}
			l.sort(Comparator.comparingInt(h -> h.get("distance").getAsInt()));
			return ok(page(r, l, 10));
		}
		case "/api/doctor": {
			String dg = r.get("departmentGuid"), ct = r.get("consultType");
			return ok(page(r, doctorViews(d -> (!"3".equals(r.get("type")) || d.get("famous").getAsBoolean())
					&& eq(r.get("hospitalGuid"), d, "hospitalGuid") && eq(r.get("departmentType"), d, "departmentType")
					&& (dg == null || dg.equals(s(d, "departmentGuid")) || dg.equals(s(d, "departmentType")))
					&& (ct == null || s(d, "consultTypes").contains(ct))), 10));
		}
		case "/networkDoctors.do": {
			String dg = r.get("departmentGuid");
			List<JsonObject> l = doctorViews(d -> byGuid(hospitals, s(d, "hospitalGuid")).get("network").getAsBoolean()
					&& eq(r.get("hospitalGuid"), d, "hospitalGuid")
					&& (dg == null || dg.equals(s(d, "departmentGuid")) || dg.equals(s(d, "departmentType"))));
			l.sort(Comparator.comparing(d -> !d.get("online").getAsBoolean()));
			return page(r, l, 16);
		}
		case "/api/user/code": {
			String ph = r.get("phoneNum");
			if (ph == null) {
				return fail("请输入手机号码");
			}
			if (r.i("type") != 2 && user(ph) != null) {
				return fail("该手机号已注册");
			}
			codes.put(ph, String.format("%06d", RND.nextInt(1000000)));
			return ok(null);
		}
		case "/api/user/code/check": {
			String ph = r.get("phoneNum"), code = codes.get(ph);
			if (code == null || !code.equals(r.get("code"))) {
				return fail("验证码错误");
			}
			JsonObject u = user(ph), o = new JsonObject();
			if (r.i("type") != 2 || u == null) {
				return ok(null);
			}
			o.add("guid", u.get("guid"));
			return ok(o);
		}
		case "/api/user/register": {
			String ph = r.get("phoneNum");
			if (ph == null || r.get("password") == null) {
				return fail("请输入手机号码和密码");
			}
			if (user(ph) != null) {
				return fail("该手机号已注册");
			}
			JsonObject u = copy(j, new JsonObject(), "phoneNum", "userName", "password", "gender", "userType", "type");
			u.addProperty("guid", guid());
			users.add(u);
			return ok(userView(u));
		}
		case "/api/user/login": {
			JsonObject u = user(r.get("phoneNum"));
			if (u == null || !s(u, "password").equals(r.get("password"))) {
				return fail("手机号码或密码错误");
			}
			return ok(userView(u));
		}
		case "/api/user/update": {
			JsonObject u = byGuid(users, g);
			if (u == null) {
				return fail("用户不存在");
			}
			copy(j, u, "realName", "gender", "age", "department", "sickness", "address", "allergy");
			return ok(userView(u));
		}
		case "/api/user/password/update":
		case "/api/user/password/forget": {
			JsonObject u = byGuid(users, g);
			if (u == null) {
				return fail("用户不存在");
			}
			if (p.endsWith("update") && !s(u, "password").equals(r.get("oldPassword"))) {
				return fail("原密码错误");
			}
			if (r.get("password") == null) {
				return fail("请输入新密码");
			}
			u.addProperty("password", r.get("password"));
			return ok(null);
		}
		case "/api/user/patient/list":
			return ok(page(r, filter(patients, x -> ug != null && ug.equals(s(x, "userGuid"))).stream().map(x -> {
				JsonObject c = x.deepCopy();
				c.addProperty("num", filter(orders, o -> s(x, "guid").equals(s(o, "patientGuid"))).size());
				return c;
			}).collect(Collectors.toList()), 100));
		case "/api/user/patient/add": {
			if (byGuid(users, ug) == null) {
				return fail("请先登录");
			}
			JsonObject x = byGuid(patients, g);
			if (x == null || !ug.equals(s(x, "userGuid"))) {
				x = new JsonObject();
				x.addProperty("guid", guid());
				x.addProperty("userGuid", ug);
				patients.add(x);
			}
			return ok(copy(j, x, "realname", "phoneNum", "identityNum", "sex"));
		}
		case "/api/user/videoPatient/list":
			return ok(arr(filter(videoPatients, x -> ug != null && ug.equals(s(x, "userGuid")))));
		case "/api/favorites":
			return ok(page(r, filter(favorites, f -> ug != null && ug.equals(s(f, "userGuid")) && r.i("type") == f.get("favoritesType").getAsInt())
					.stream().map(ClinicServer::favoriteView).collect(Collectors.toList()), 10));
		case "/api/favorites/exist":
			return ok(new JsonPrimitive(favorite(r) != null));
		case "/api/favorites/add": {
			if (byGuid(users, ug) == null || byGuid(r.i("type") == 1 ? doctors : hospitals, g) == null) {
				return fail("收藏失败");
			}
			if (favorite(r) == null) {
				JsonObject f = new JsonObject();
				f.addProperty("guid", guid());
				f.addProperty("userGuid", ug);
				f.addProperty("favoritesType", r.i("type"));
				f.addProperty("favoritesGuid", g);
				favorites.add(0, f);
			}
			return ok(null);
		}
		case "/api/favorites/delete":
			favorites.remove(favorite(r));
			return ok(null);
		case "/api/user/consult/upload":
			return r.file == null || r.file.length == 0 ? fail("没有图片") : ok(new JsonPrimitive(keep("/upload/consult/", r)));
		case "/api/user/consult/send": {
			if (byGuid(users, ug) == null) {
				return fail("请先登录");
			}
			String to = r.get("replyTo");
			if (to != null) {
				JsonObject c = byGuid(consults, to);
				if (c == null || c.get("status").getAsInt() == 3) {
					return fail("问诊已结束");
				}
				JsonObject rep = reply(r.get("content"), 1);
				c.getAsJsonArray("replyList").add(rep);
				c.addProperty("status", 0);
				return ok(rep.get("guid"));
			}
			if (byGuid(doctors, r.get("doctorGuid")) == null) {
				return fail("医生不存在");
			}
			JsonObject c = copy(j, new JsonObject(), "userGuid", "doctorGuid", "title", "content", "age", "gender", "iconPath");
			c.addProperty("guid", guid());
			c.addProperty("sendType", 1);
			c.addProperty("status", 0);
			c.addProperty("time", now("yyyy-MM-dd HH:mm"));
			c.add("replyList", new JsonArray());
			consults.add(0, c);
			return ok(c.get("guid"));
		}
		case "/api/user/consult/list":
			return ok(page(r, filter(consults, c -> ug != null && ug.equals(s(c, "userGuid"))).stream().map(ClinicServer::consultView)
					.collect(Collectors.toList()), 10));
		case "/api/user/consult/end": {
			JsonObject c = byGuid(consults, g);
			if (c == null) {
				return fail("问诊不存在");
			}
			c.addProperty("status", 3);
			return ok(null);
		}
		case "/api/order":
			if (r.method.equals("GET")) {
				// The tabs ask 3 for new (stored 1), 1 for confirmed (stored 2) and 2 for paid (stored 3).
				String st = r.get("status") == null ? null : String.valueOf(r.i("status") % 3 + 1);
				return ok(page(r, filter(orders, o -> (!"2".equals(r.get("type")) || g != null && g.equals(s(o, "userGuid")))
						&& eq(st, o, "status")), 10));
			}
			return addOrder(j);
		case "/api/prescription/list":
			return ok(arr(filter(prescriptions, x -> ug != null && ug.equals(s(x, "userGuid")))));
		case "/consult.do":
			return consult(r);
		case "/waitingNum.do":
			return String.valueOf(Math.max(0, queue(g).indexOf(ug)));
		case "/finishOnlineConsult.do":
			for (JsonObject c : filter(cases, c -> s(c, "userGuid").equals(ug) && s(c, "doctorGuid").equals(g) && c.get("status").getAsInt() == 1)) {
				for (String k : new String[] { "attitudeMark", "abilityMark", "level", "prescriptionGuid" }) {
					c.addProperty(k, r.get(k));
				}
				c.addProperty("status", 3);
			}
			queue(g).remove(ug);
			return ok(null);
		case "/aboutusContent.do":
			return "<html><body><h3 id=\"jk-intro\">关于我们</h3><p>在线问诊与预约服务。</p><h3 id=\"jk-swlx\">商务联系</h3><p>400-555-0100</p></body></html>";
		case "/patientAgreement.do":
			return "<html><body><h3>用户协议</h3><p>请合理使用本服务。</p></body></html>";
		default:
		}
		String[] seg = p.split("/");
		String last = seg[seg.length - 1];
		if (p.startsWith("/api/hospital/")) {
			JsonObject h = byGuid(hospitals, last);
			return h == null ? fail("医院不存在") : ok(h);
		}
		if (p.startsWith("/api/doctor/")) {
			List<JsonObject> d = doctorViews(x -> last.equals(s(x, "guid")));
			return d.isEmpty() ? fail("医生不存在") : ok(d.get(0));
		}
		if (p.startsWith("/api/userIcon/")) {
			JsonObject u = byGuid(users, last);
			if (u == null || r.file == null) {
				return fail("上传失败");
			}
			u.addProperty("iconPath", keep("/upload/icon/", r));
			return ok(u.get("iconPath"));
		}
		if (p.startsWith("/api/user/patient/delete/")) {
			JsonObject x = byGuid(patients, last);
			if (x == null || !s(x, "userGuid").equals(ug)) {
				return fail("就诊人不存在");
			}
			patients.remove(x);
			return ok(null);
		}
		if (p.startsWith("/api/user/consult/")) {
			JsonObject c = byGuid(consults, last);
			return c == null ? fail("问诊不存在") : ok(consultView(c));
		}
		if (p.startsWith("/api/user/")) {
			JsonObject u = byGuid(users, last);
			return u == null ? fail("用户不存在") : ok(userView(u));
		}
		return files.get(p);
	}

	private static Object addOrder(JsonObject j) {
		JsonObject d = byGuid(doctors, s(j, "doctorGuid")), x = byGuid(patients, s(j, "patientGuid"));
		JsonObject sv = d == null ? null : byGuid(list(d.getAsJsonArray("serviceList")), s(j, "serviceGuid"));
		if (sv == null || x == null || !s(x, "userGuid").equals(s(j, "userGuid"))) {
			return fail("预约信息不完整");
		}
		JsonObject o = copy(j, new JsonObject(), "userGuid", "patientGuid", "doctorGuid", "serviceGuid", "description", "orderTime");
		o.addProperty("guid", guid());
		o.addProperty("orderID", now("yyyyMMddHHmmss") + String.format("%04d", ++seq));
		o.addProperty("status", 1);
		o.add("price", sv.get("price"));
		o.add("type", sv.get("type"));
		o.add("serviceTitle", sv.get("title"));
		o.add("doctorName", d.get("displayName"));
		o.addProperty("createTime", System.currentTimeMillis());
		orders.add(0, o);
		return ok(o);
	}

	private static Object consult(Req r) {
		String ug = r.get("userGuid"), g = r.get("guid");
		JsonObject d = byGuid(doctors, g);
		if (byGuid(users, ug) == null || d == null || !d.get("online").getAsBoolean()) {
			return fail("医生不在线");
		}
		List<JsonObject> same = filter(videoPatients, x -> ug.equals(s(x, "userGuid")) && eq(r.get("patientName"), x, "patientName"));
		JsonObject x = same.isEmpty() ? new JsonObject() : same.get(0);
		if (same.isEmpty()) {
			x.addProperty("guid", guid());
			x.addProperty("userGuid", ug);
			videoPatients.add(0, x);
		}
		for (String k : new String[] { "patientName", "phoneNum", "nativePlace", "address", "allergy" }) {
			x.addProperty(k, r.p.get(k));
		}
		for (String k : new String[] { "age", "gender", "married" }) {
			x.addProperty(k, r.i(k));
		}
		JsonObject c = new JsonObject();
		c.addProperty("guid", guid());
		c.addProperty("userGuid", ug);
		c.addProperty("doctorGuid", g);
		c.addProperty("patientGuid", s(x, "guid"));
		c.addProperty("meetingId", 100000 + ++seq);
		c.addProperty("sign", UUID.randomUUID().toString().replace("-", ""));
		c.addProperty("status", 1);
		cases.add(c);
		if (!queue(g).contains(ug)) {
			queue(g).add(ug);
		}
		return copy(c, new JsonObject(), "meetingId", "sign", "guid");
	}

	private static List<JsonObject> doctorViews(Predicate<JsonObject> f) {
		return filter(doctors, f).stream().map(d -> {
			JsonObject c = d.deepCopy();
			c.addProperty("waitingNum", queue(s(d, "guid")).size());
			return c;
		}).collect(Collectors.toList());
	}

	private static JsonObject userView(JsonObject u) {
		JsonObject c = u.deepCopy();
		c.remove("password");
		c.add("displayName", u.has("realName") ? u.get("realName") : u.get("phoneNum"));
		return c;
	}

	private static JsonObject consultView(JsonObject c) {
		JsonObject v = c.deepCopy(), d = byGuid(doctors, s(c, "doctorGuid"));
		v.add("doctorName", d.get("displayName"));
		v.add("doctorIconPath", d.get("iconPath"));
		JsonArray icons = new JsonArray();
		String paths = s(c, "iconPath");
		for (String s : paths == null ? new String[0] : paths.split(",")) {
			icons.add(s);
		}
		v.add("iconList", icons);
		return v;
	}

	private static JsonObject favoriteView(JsonObject f) {
		JsonObject v = f.deepCopy(), d = byGuid(doctors, s(f, "favoritesGuid"));
		JsonObject h = byGuid(hospitals, d != null ? s(d, "hospitalGuid") : s(f, "favoritesGuid"));
		if (f.get("favoritesType").getAsInt() == 1) {
			v.add("doctorName", d.get("displayName"));
			v.add("iconPath", d.get("iconPath"));
		} else {
			v.add("iconPath", h.get("iconPath"));
		}
		copy(h, v, "address", "latitude", "longitude");
		v.add("hospitalName", h.get("displayName"));
		return v;
	}

	private static JsonObject favorite(Req r) {
		String ug = r.get("userGuid"), g = r.get("guid");
		List<JsonObject> l = filter(favorites, f -> s(f, "userGuid").equals(ug) && s(f, "favoritesGuid").equals(g)
				&& f.get("favoritesType").getAsInt() == r.i("type"));
		return l.isEmpty() ? null : l.get(0);
	}

	private static JsonObject reply(String content, int sendType) {
		JsonObject o = new JsonObject();
		o.addProperty("guid", guid());
		o.addProperty("content", content);
		o.addProperty("sendType", sendType);
		o.addProperty("time", now("yyyy-MM-dd HH:mm"));
		return o;
	}

	private static String keep(String dir, Req r) {
		String name = r.fileName == null ? "" : r.fileName;
		String path = dir + (++seq) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg");
		files.put(path, r.file);
		return path;
	}

	private static String image(String path, int rgb) throws IOException {
		BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++) {
			im.setRGB(i % 48, i / 48, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		files.put(path, out.toByteArray());
		return path;
	}

	private static List<String> queue(String doctorGuid) {
		return queues.computeIfAbsent(String.valueOf(doctorGuid), k -> new ArrayList<>());
	}

	private static JsonObject user(String phoneNum) {
		List<JsonObject> l = filter(users, u -> s(u, "phoneNum").equals(phoneNum));
		return l.isEmpty() ? null : l.get(0);
	}

	private static JsonObject byGuid(List<JsonObject> l, String guid) {
		List<JsonObject> f = filter(l, o -> s(o, "guid").equals(guid));
		return f.isEmpty() ? null : f.get(0);
	}

	private static List<JsonObject> filter(List<JsonObject> l, Predicate<JsonObject> f) {
		return l.stream().filter(f).collect(Collectors.toList());
	}

	private static boolean eq(String v, JsonObject o, String k) {
		return v == null || v.equals(s(o, k));
	}

	private static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
		for (String k : keys) {
			if (from.has(k)) {
				to.add(k, from.get(k));
			}
		}
		return to;
	}

	private static List<JsonObject> list(JsonArray a) {
		List<JsonObject> l = new ArrayList<>();
		a.forEach(e -> l.add(e.getAsJsonObject()));
		return l;
	}

	private static JsonArray arr(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	/** firstIndex (or currentPage) is a page number from 1; 0 also gives the first page. */
	private static JsonObject page(Req r, List<JsonObject> l, int defaultSize) {
		int size = r.get("pageSize") == null ? defaultSize : r.i("pageSize");
		int cur = Math.max(1, r.get("firstIndex") != null ? r.i("firstIndex") : r.i("currentPage"));
		JsonObject o = new JsonObject();
		o.add("data", arr(l.subList(Math.min(l.size(), (cur - 1) * size), Math.min(l.size(), cur * size))));
		o.addProperty("totalSize", l.size());
		o.addProperty("pageSize", size);
		o.addProperty("currentPage", cur);
		return o;
	}

	private static JsonObject ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("returnCode", 0);
		o.addProperty("message", "成功");
		if (data != null) {
			o.add("data", data);
		}
		return o;
	}

	private static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("returnCode", 1);
		o.addProperty("message", message);
		return o;
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	private static String guid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	private static int num(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** One request: path, method, parameters from the query, a form, a multipart body or a JSON body, and an uploaded file. */
	static class Req {
		final String path, method;
		final Map<String, String> p = new HashMap<>();
		JsonObject j = new JsonObject();
		byte[] file;
		String fileName;

		Req(HttpExchange ex) throws IOException {
			path = ex.getRequestURI().getPath();
			method = ex.getRequestMethod();
			form(ex.getRequestURI().getRawQuery());
			byte[] b = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(b, UTF_8).trim();
			if (ct.startsWith("multipart/")) {
				String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
				for (String part : new String(b, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
					int h = part.indexOf("\r\n\r\n");
					if (h < 0) {
						continue;
					}
					String head = part.substring(0, h), data = part.substring(h + 4);
					data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
					String name = attr(head, "name"), fn = attr(head, "filename");
					if (fn != null) {
						file = data.getBytes(ISO_8859_1);
						fileName = fn;
					} else if (name != null) {
						p.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
					}
				}
			} else if (body.startsWith("{")) {
				j = JsonParser.parseString(body).getAsJsonObject();
				j.entrySet().forEach(e -> {
					if (e.getValue().isJsonPrimitive()) {
						p.put(e.getKey(), e.getValue().getAsString());
					}
				});
			} else {
				form(body);
			}
		}

		private void form(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String kv : s.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) {
					p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
				}
			}
		}

		private static String attr(String head, String key) {
			Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}

		/** The parameter, or null when missing, empty or "null". */
		String get(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		int i(String k) {
			return num(p.get(k));
		}

		double d(String k) {
			try {
				return Double.parseDouble(p.get(k));
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
