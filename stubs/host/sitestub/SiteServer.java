// Site stand-in (issue 3): a small working HTTPS server that replaces the site's API for the tests and the
// start command. It answers every call the app makes from the data file (system property "site.data",
// default stubs/site-data.json) and from its own state: favourites, carts, orders, balances, uploads, mails,
// push tokens. Routing is by path, whatever the host; the hosts are mapped to 127.0.0.1 by stubs/hosts.
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    /** One signed-in user of the data file and the state the site keeps for it. */
    static class User {
        int id, balance, unreadMsgs, unpaidOrders;
        String sid, name, email;
        Set<Integer> favs = new LinkedHashSet<>(), bought = new LinkedHashSet<>(), cart = new LinkedHashSet<>();
    }

    /** One request: path, query and form fields, multipart parts (name -> {filename, bytes}). */
    static class Req {
        HttpExchange ex;
        String path;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        Map<String, Object[]> parts = new HashMap<>();

        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        int intParam(String name, int def) {
            try { return Integer.parseInt(param(name).trim()); } catch (Exception e) { return def; }
        }
    }

    static class Reply {
        int status = 200;
        String type;
        byte[] bytes;
        String fileName;

        Reply(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    /** Lets a second class loader (another Robolectric sandbox) find the server bound by the first. */
    public interface HolderMBean { Object getServer(); }

    static class Holder implements HolderMBean {
        final HttpServer server;
        Holder(HttpServer server) { this.server = server; }
        public Object getServer() { return server; }
    }

    private static HttpServer server;
    private static JSONObject data;
    private static long loadedAt;
    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> files = new LinkedHashMap<>();
    private static final Map<Integer, byte[]> fileBytes = new HashMap<>();
    private static final Map<String, Object[]> uploads = new HashMap<>();   // path -> {uid, filename, bytes}
    private static final Map<String, Integer> grants = new HashMap<>();     // download token -> file id
    private static final List<JSONObject> phoneInfos = new ArrayList<>(), mails = new ArrayList<>();

    public static synchronized void start() {
        if (server != null) return;
        try {
            if (data == null) reset();
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("sitestub:type=SiteServer");
            if (mbs.isRegistered(name)) {
                server = (HttpServer) mbs.getAttribute(name, "Server");
                server.removeContext("/");
                server.createContext("/", SiteServer::handle);
                return;
            }
            String store = System.getProperty("javax.net.ssl.trustStore");
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            if (store == null) throw new IllegalStateException("javax.net.ssl.trustStore (the site's JKS) is not set");
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(store)) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", SiteServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "site-stand-in");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start);   // the dispatcher thread inherits daemon from its creator
            starter.setDaemon(true);
            starter.start();
            starter.join();
            mbs.registerMBean(new StandardMBean(new Holder(s), HolderMBean.class), name);
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("site stand-in failed to start", e);
        }
    }

    public static synchronized void reset() {
        reset(System.getProperty("site.data", "stubs/site-data.json"));
    }

    public static synchronized void reset(String path) {
        try {
            load(path);
        } catch (Exception e) {
            throw new IllegalStateException("site data " + path + " unreadable", e);
        }
    }

    private static void load(String path) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        loadedAt = System.currentTimeMillis();
        users.clear(); files.clear(); fileBytes.clear(); uploads.clear(); grants.clear();
        phoneInfos.clear(); mails.clear();
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.sid = o.getString("signSid");
            u.name = o.getString("name");
            u.email = o.optString("email", "");
            u.balance = o.optInt("balance", 0);
            u.unreadMsgs = o.optInt("unreadMsgs", 0);
            u.unpaidOrders = o.optInt("unpaidOrders", 0);
            addInts(u.favs, o.optJSONArray("favs"));
            addInts(u.bought, o.optJSONArray("bought"));
            users.put(u.id, u);
        }
        JSONArray fs = data.getJSONObject("fileshare").getJSONArray("files");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = new JSONObject(fs.getJSONObject(i).toString());
            files.put(f.getInt("id"), f);
        }
    }

    // ---- read access for tests ----
    public static synchronized List<JSONObject> phoneInfos() { return new ArrayList<>(phoneInfos); }
    public static synchronized List<JSONObject> mails() { return new ArrayList<>(mails); }
    public static synchronized int balance(int uid) { return users.get(uid).balance; }
    public static synchronized Set<Integer> bought(int uid) { return new LinkedHashSet<>(users.get(uid).bought); }
    public static synchronized Set<Integer> faved(int uid) { return new LinkedHashSet<>(users.get(uid).favs); }
    public static synchronized Set<Integer> cart(int uid) { return new LinkedHashSet<>(users.get(uid).cart); }
    public static synchronized List<Integer> fileIds(int cate) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject f : files.values()) if (f.optInt("cate") == cate) ids.add(0, f.optInt("id"));
        return ids;
    }

    // ---- HTTP plumbing ----
    private static void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.ex = ex;
            r.path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ctype.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.form);
            } else if (ctype.startsWith("multipart/form-data")) {
                parseMultipart(body, ctype, r);
            }
            Reply reply;
            synchronized (SiteServer.class) { reply = route(r); }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.fileName != null) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
            }
            ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            ex.getResponseBody().write(reply.bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String ctype, Req r) throws Exception {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (nm.find()) {
                String fileName = fm.find() ? fm.group(1) : null;
                if (fileName == null) r.form.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                r.parts.put(nm.group(1), new Object[]{fileName, content});
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Reply json(JSONObject o) throws Exception {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object data) throws Exception { return json(new JSONObject().put("st", "ok").put("msg", "ok").put("data", data)); }

    private static Reply error(String msg) throws Exception { return json(new JSONObject().put("st", "error").put("msg", msg)); }

    private static Reply code(String code, String msg) throws Exception {
        return json(new JSONObject().put("st", code.equals("0") ? "ok" : "error").put("code", code).put("msg", msg));
    }

    // ---- signatures (salts as DBUser uses them) ----
    /** DBUser.getRequest: signSid, signToken, signTime in the query. */
    private static User apiUser(Req r) throws Exception {
        String sid = r.query.get("signSid"), time = r.query.get("signTime");
        return signed(sid, r.query.get("signToken"), "SIGN_SALT_1" + sid + "SIGN_SALT_2" + time + "SIGN_SALT_3", time);
    }

    /** DBUser.getRequestWeb (headers) and getUrlWWWAuthSigned (query): SIGNSID, SIGNTOKEN, SIGNTIME. */
    private static User webUser(Req r) throws Exception {
        String sid = webField(r, "SIGNSID"), time = webField(r, "SIGNTIME");
        return signed(sid, webField(r, "SIGNTOKEN"), sid + "WEB_SIGN_SALT" + time, time);
    }

    private static String webField(Req r, String name) {
        String h = r.ex.getRequestHeaders().getFirst(name);
        return h != null ? h : r.query.get(name);
    }

    private static User signed(String sid, String token, String plain, String time) throws Exception {
        if (sid == null || token == null || time == null) return null;
        for (User u : users.values()) {
            if (u.sid.equals(sid) && md5(plain).equalsIgnoreCase(token)) return u;
        }
        return null;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- routes ----
    private static Reply route(Req r) throws Exception {
        String p = r.path;
        switch (p) {
            case "/api/v3/homeGetConfig": return ok(data.getJSONObject("config"));
            case "/api/v3/homeIndex": return homeIndex();
            case "/api/v3/homeGetListNews": return listNews(r);
            case "/api/v3/userGetTipsNum": return tips(r);
            case "/api/v3/homeCheckVersion": return checkVersion(r);
            case "/api/v3/homeSetPhoneInfo": return phoneInfo(r);
            case "/api/v3/userFav": return fav(r);
            case "/api/v3/fileshare/index": return shareIndex(r);
            case "/api/v3/fileshare/list": return shareList(r);
            case "/api/v3/fileshare/detail": return detail(r);
            case "/api/v3/fileshare/uploadinit": return uploadInit(r);
            case "/open/car/add.html": return cartAdd(r);
            case "/open/order/add.html": return orderAdd(r);
            case "/open/order/filedowncheck": return downCheck(r);
            case "/open/fileshare/pdf": return pdf(r);
            case "/open/fileshare/sendEmail": return sendEmail(r);
            case "/open/fileshare/uploadDo": return uploadDo(r);
            default:
        }
        if (p.startsWith("/index.php/index/attachment/upload")) return upload(r);
        if (p.startsWith("/open/order/filedown/")) {
            String token = p.substring(p.lastIndexOf('/') + 1).replaceAll("\\..*", "");
            Integer id = grants.get(token);
            if (id != null) return fileReply(files.get(id));
        }
        if (uploads.containsKey(p)) {
            Object[] up = uploads.get(p);
            return new Reply(200, "application/octet-stream", (byte[]) up[2]);
        }
        if (p.startsWith("/download/") && p.endsWith(".apk")) return apk(p);
        if (p.matches(".*\\.(png|jpe?g|gif)")) return new Reply(200, "image/png", png(p));
        Reply nf = error("not found: " + p);
        nf.status = 404;
        return nf;
    }

    // ---- home ----
    private static JSONArray newsPage(String type, int page) throws Exception {
        JSONArray all = data.getJSONObject("news").getJSONArray(type), out = new JSONArray();
        int size = data.optInt("newsPageSize", 10);
        for (int i = (page - 1) * size; i >= 0 && i < all.length() && i < page * size; i++) {
            JSONObject n = all.getJSONObject(i);
            int id = n.getInt("id");
            out.put(new JSONObject().put("id", String.valueOf(id)).put("title", n.getString("title"))
                    .put("desc", n.getString("desc"))
                    .put("url", "https://www.medportal.example/news/" + id + ".html")
                    .put("pic", "https://www.medportal.example/uploads/news/" + id + ".png"));
        }
        return out;
    }

    private static Reply homeIndex() throws Exception {
        JSONObject news = new JSONObject();
        for (String type : names(data.getJSONObject("news"))) news.put(type, newsPage(type, 1));
        JSONObject banners = data.getJSONObject("banners");
        return ok(new JSONObject().put("swiper", new JSONObject().put("top", banners.getJSONArray("top"))
                        .put("mid", banners.getJSONArray("mid")))
                .put("news", news).put("share", data.getJSONObject("share")));
    }

    private static Reply listNews(Req r) throws Exception {
        String type = String.valueOf(r.param("type"));
        if (!data.getJSONObject("news").has(type)) return error("未知的资讯类型");
        int page = r.intParam("page", 1);
        return ok(new JSONObject().put("type", type).put("page", page).put("list", newsPage(type, page)));
    }

    private static Reply tips(Req r) throws Exception {
        User u = apiUser(r);
        if (u == null || r.intParam("uid", -1) != u.id) return error("请先登录");
        return ok(new JSONObject().put("newMsgNum", u.unreadMsgs).put("cartNum", u.cart.size())
                .put("orderNoPayNum", u.unpaidOrders));
    }

    private static Reply checkVersion(Req r) throws Exception {
        JSONObject v = data.getJSONObject("version");
        String host = String.valueOf(r.ex.getRequestHeaders().getFirst("Host"));
        return json(new JSONObject().put("st", "ok").put("version", String.valueOf(v.getInt("version")))
                .put("msg", v.getString("msg"))
                .put("url", "https://" + host + "/download/ewitkey-" + v.getInt("version") + ".apk")
                .put("splashPic", v.getJSONArray("splashPic")));
    }

    private static Reply phoneInfo(Req r) throws Exception {
        String token = r.param("token");
        if (token == null || token.isEmpty()) return error("token 不能为空");
        phoneInfos.add(new JSONObject().put("type", String.valueOf(r.param("type")))
                .put("uid", r.intParam("uid", 0)).put("token", token));
        return ok(new JSONObject().put("count", phoneInfos.size()));
    }

    // ---- file share ----
    private static JSONObject share() throws Exception { return data.getJSONObject("fileshare"); }

    private static String unit() throws Exception { return share().getString("priceUnit"); }

    private static String pic(JSONObject f) throws Exception { return "https://www.portal.example/uploads/fileshare/" + f.getInt("id") + ".png"; }

    private static String showUrl(int id) { return "https://www.docshop.example/fileshare/show-" + id + ".html"; }

    private static int remainingFree(JSONObject f) throws Exception {
        if (!f.has("freeSeconds")) return -1;
        return (int) Math.max(0, f.getInt("freeSeconds") - (System.currentTimeMillis() - loadedAt) / 1000);
    }

    private static boolean isFree(JSONObject f) throws Exception { return f.optInt("isFree") == 1 && remainingFree(f) != 0; }

    private static int cost(JSONObject f) throws Exception { return isFree(f) ? f.optInt("priceAct") : f.getInt("price"); }

    private static boolean hasBought(User u, JSONObject f) throws Exception { return u != null && u.bought.contains(f.getInt("id")); }

    private static String txtDown(User u, JSONObject f) throws Exception {
        return hasBought(u, f) ? "已购买" : cost(f) == 0 ? "免费下载" : "立即下载";
    }

    private static String size(JSONObject f) throws Exception {
        int n = bytes(f).length;
        return n < 1024 ? n + "B" : String.format("%.1fKB", n / 1024.0);
    }

    private static JSONObject item(User u, JSONObject f) throws Exception {
        return new JSONObject().put("id", f.getInt("id")).put("title", f.getString("title")).put("size", size(f))
                .put("price", String.valueOf(cost(f))).put("icon", pic(f)).put("priceUnit", unit())
                .put("txtDown", txtDown(u, f)).put("isDowned", hasBought(u, f) ? 1 : 0);
    }

    private static List<JSONObject> inCategory(int cate) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : files.values()) if (f.getInt("cate") == cate) out.add(0, f);   // newest first
        return out;
    }

    private static JSONObject category(int id) throws Exception {
        JSONArray cs = share().getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).getInt("id") == id) return cs.getJSONObject(i);
        return null;
    }

    /** Optional sign-in: a request without signSid is anonymous; one with a bad signature is refused (null). */
    private static Object optionalUser(Req r) throws Exception {
        if (!r.query.containsKey("signSid")) return Boolean.FALSE;
        User u = apiUser(r);
        return u == null ? null : u;
    }

    private static Reply shareIndex(Req r) throws Exception {
        Object who = optionalUser(r);
        if (who == null) return error("登录已失效，请重新登录");
        User u = who instanceof User ? (User) who : null;
        List<JSONObject> all = new ArrayList<>(files.values());
        JSONArray refer = new JSONArray(), free = new JSONArray(), hot = new JSONArray(), cates = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && refer.length() < 5; i--) {
            JSONObject f = all.get(i);
            refer.put(new JSONObject().put("id", f.getInt("id")).put("title", f.getString("title")).put("pic", pic(f)));
        }
        for (JSONObject f : all) {
            if (!isFree(f)) continue;
            free.put(new JSONObject().put("id", String.valueOf(f.getInt("id"))).put("title", f.getString("title"))
                    .put("pic", pic(f)).put("txtDown", txtDown(u, f)).put("price", String.valueOf(cost(f)))
                    .put("priceYuan", String.valueOf(f.getInt("price"))).put("time", String.valueOf(remainingFree(f))));
        }
        all.sort((a, b) -> b.optInt("views") - a.optInt("views"));
        for (int i = 0; i < all.size() && i < 4; i++) {
            JSONObject f = all.get(i);
            hot.put(new JSONObject().put("id", String.valueOf(f.getInt("id"))).put("title", f.getString("title"))
                    .put("pic", pic(f)).put("txtDown", txtDown(u, f)).put("price", String.valueOf(cost(f))));
        }
        JSONArray cs = share().getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            JSONArray items = new JSONArray();
            for (JSONObject f : inCategory(c.getInt("id"))) if (items.length() < 4) items.put(item(u, f));
            cates.put(new JSONObject().put("id", String.valueOf(c.getInt("id"))).put("name", c.getString("name"))
                    .put("items", items));
        }
        return ok(new JSONObject().put("share", share().getJSONObject("share"))
                .put("totalNum", String.valueOf(files.size())).put("type", share().getJSONArray("type"))
                .put("lingyu", share().getJSONArray("lingyu")).put("refer", refer).put("free", free).put("hot", hot)
                .put("files", cates));
    }

    private static Reply shareList(Req r) throws Exception {
        Object who = optionalUser(r);
        if (who == null) return error("登录已失效，请重新登录");
        User u = who instanceof User ? (User) who : null;
        int id = r.intParam("id", 0);
        String key = r.param("key") == null ? "" : r.param("key").trim();
        JSONArray items = new JSONArray();
        String name;
        if (id != 0) {
            JSONObject c = category(id);
            if (c == null) return error("分类不存在");
            name = c.getString("name");
            for (JSONObject f : inCategory(id)) items.put(item(u, f));
        } else {
            if (key.isEmpty()) return error("请输入搜索关键词");
            name = "搜索：" + key;
            List<JSONObject> all = new ArrayList<>(files.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).getString("title").contains(key)) items.put(item(u, all.get(i)));
            }
        }
        JSONObject sh = share().getJSONObject("share");
        return ok(new JSONObject().put("share", new JSONObject().put("title", name + " - " + sh.getString("title"))
                        .put("desc", sh.getString("desc"))
                        .put("url", "https://www.portal.example/fileshare/list-" + id + ".html"))
                .put("files", new JSONObject().put("id", String.valueOf(id)).put("name", name).put("items", items)));
    }

    private static Reply detail(Req r) throws Exception {
        Object who = optionalUser(r);
        if (who == null) return error("登录已失效，请重新登录");
        User u = who instanceof User ? (User) who : null;
        JSONObject f = files.get(r.intParam("id", -1));
        if (f == null) return error("资料不存在");
        int id = f.getInt("id");
        f.put("views", f.optInt("views") + 1);
        String text = f.getString("content").replaceAll("<[^>]*>", "");
        JSONArray refer = new JSONArray();
        for (JSONObject o : inCategory(f.getInt("cate"))) {
            if (o != f && refer.length() < 3) {
                refer.put(new JSONObject().put("pic", pic(o)).put("url", showUrl(o.getInt("id")))
                        .put("title", o.getString("title")));
            }
        }
        return ok(new JSONObject().put("id", id).put("title", f.getString("title")).put("url", showUrl(id))
                .put("icon", pic(f)).put("price", String.valueOf(f.getInt("price"))).put("priceUnit", unit())
                .put("isBuyed", hasBought(u, f) ? 1 : 0).put("ext", f.getString("ext"))
                .put("isFree", isFree(f) ? 1 : 0).put("priceAct", f.optInt("priceAct"))
                .put("isView", f.optInt("isView")).put("email", u == null ? "" : u.email)
                .put("user", f.getString("user"))
                .put("textInfo", "浏览" + f.getInt("views") + "次  大小" + size(f))
                .put("iconWeidou", "https://www.docshop.example/public/ewitkey/icon/weidou.png")
                .put("cover", f.optBoolean("cover") ? "https://www.docshop.example/uploads/fileshare/cover/" + id + ".png" : "")
                .put("content", Base64.getEncoder().encodeToString(f.getString("content").getBytes(StandardCharsets.UTF_8)))
                .put("versionInstro", share().getJSONObject("versionInstro"))
                .put("isFaved", u != null && u.favs.contains(id) ? 1 : 0).put("txtDown", txtDown(u, f))
                .put("refer", new JSONObject().put("ico", "https://www.docshop.example/public/ewitkey/icon/refer.png")
                        .put("items", refer.length() == 0 ? JSONObject.NULL : refer))
                .put("share", new JSONObject().put("title", f.getString("title")).put("url", showUrl(id))
                        .put("desc", text)));
    }

    private static Reply fav(Req r) throws Exception {
        User u = apiUser(r);
        if (u == null || r.intParam("uid", -1) != u.id) return error("请先登录");
        JSONObject f = files.get(r.intParam("id", -1));
        if (f == null) return error("资料不存在");
        int id = f.getInt("id");
        if (!u.favs.remove(id)) u.favs.add(id);
        boolean faved = u.favs.contains(id);
        return json(new JSONObject().put("st", "ok").put("msg", faved ? "收藏成功" : "已取消收藏")
                .put("data", new JSONObject().put("id", id).put("isFaved", faved ? 1 : 0)));
    }

    private static Reply cartAdd(Req r) throws Exception {
        User u = webUser(r);
        if (u == null) return code("500", "请先登录");
        JSONObject f = files.get(r.intParam("shopid", -1));
        if (f == null) return code("2", "资料不存在");
        u.cart.add(f.getInt("id"));
        return json(new JSONObject().put("st", "ok").put("code", "0").put("msg", "已加入购物车")
                .put("data", new JSONObject().put("cartNum", u.cart.size())));
    }

    private static Reply orderAdd(Req r) throws Exception {
        User u = webUser(r);
        if (u == null) return code("500", "请先登录");
        if (u.cart.isEmpty()) return code("2", "购物车是空的");
        int total = 0;
        for (int id : u.cart) if (!u.bought.contains(id)) total += cost(files.get(id));
        if (total > u.balance) {   // the order stays unpaid; the cart is emptied into it
            u.unpaidOrders++;
            u.cart.clear();
            return code("1", "您的" + unit() + "不足：本次需要" + total + unit() + "，当前余额" + u.balance + unit() + "，请先充值");
        }
        u.balance -= total;
        u.bought.addAll(u.cart);
        u.cart.clear();
        return json(new JSONObject().put("st", "ok").put("code", "0").put("msg", "支付成功")
                .put("data", new JSONObject().put("total", total).put("balance", u.balance)));
    }

    private static Reply downCheck(Req r) throws Exception {
        User u = webUser(r);
        if (u == null) return code("500", "请先登录");
        JSONObject f = files.get(r.intParam("id", -1));
        if (f == null) return code("2", "资料不存在");
        if (!hasBought(u, f)) return code("1", "请先购买");
        String token = UUID.randomUUID().toString().replace("-", "");
        grants.put(token, f.getInt("id"));
        return json(new JSONObject().put("st", "ok").put("code", "0").put("msg", "ok")
                .put("data", new JSONObject().put("url", "/open/order/filedown/" + token + "." + f.getString("ext"))));
    }

    private static Reply pdf(Req r) throws Exception {
        User u = webUser(r);
        JSONObject f = files.get(r.intParam("id", -1));
        Reply refused = u == null ? error("请先登录") : f == null ? error("资料不存在")
                : !hasBought(u, f) ? error("请先购买") : null;
        if (refused == null) return fileReply(f);
        refused.status = 403;
        return refused;
    }

    private static Reply sendEmail(Req r) throws Exception {
        User u = webUser(r);
        if (u == null) return error("请先登录");
        String email = String.valueOf(r.param("email")).trim();
        if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) return error("邮箱格式不正确");
        JSONObject f = files.get(r.intParam("id", -1));
        if (f == null) return error("资料不存在");
        if (!hasBought(u, f)) return error("请先购买后再发送");
        u.email = email;
        mails.add(new JSONObject().put("uid", u.id).put("id", f.getInt("id")).put("email", email));
        return json(new JSONObject().put("st", "ok").put("msg", "已发送到" + email));
    }

    private static Reply uploadInit(Req r) throws Exception {
        Object who = optionalUser(r);
        if (who == null) return error("登录已失效，请重新登录");
        JSONArray cate = new JSONArray(), cs = share().getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            cate.put(new JSONObject().put("id", cs.getJSONObject(i).getInt("id")).put("name", cs.getJSONObject(i).getString("name")));
        }
        return ok(new JSONObject().put("share", share().getJSONObject("share")).put("cate", cate)
                .put("shengming", Base64.getEncoder().encodeToString(
                        share().getString("disclaimer").getBytes(StandardCharsets.UTF_8))));
    }

    private static Reply upload(Req r) throws Exception {
        User u = webUser(r);
        Object[] part = r.parts.get("file");
        String info = u == null ? "请先登录" : part == null || part[0] == null ? "没有收到文件"
                : ((byte[]) part[1]).length == 0 ? "文件是空的"
                : !String.valueOf(((byte[]) part[1]).length).equals(r.form.get("size")) ? "文件不完整，请重新上传" : null;
        if (info != null) return json(new JSONObject().put("code", "0").put("info", info));
        String name = (String) part[0];
        String path = "/uploads/files/" + (uploads.size() + 1) + "/" + name.replaceAll("[^\\w.-]", "_");
        uploads.put(path, new Object[]{u.id, name, part[1]});
        return json(new JSONObject().put("code", "1").put("info", "上传成功").put("id", path).put("name", name));
    }

    private static Reply uploadDo(Req r) throws Exception {
        User u = webUser(r);
        if (u == null) return error("请先登录");
        Object[] up = uploads.get(String.valueOf(r.param("file")));
        String title = String.valueOf(r.param("title")).trim(), content = String.valueOf(r.param("content")).trim();
        JSONObject c = category(r.intParam("type", -1));
        String msg = up == null || (int) up[0] != u.id ? "请先上传文件" : r.param("title") == null || title.isEmpty() ? "资料名称必须填写"
                : !String.valueOf(r.param("fee")).matches("[0-9]+") ? "悬赏微豆必须为数字" : c == null ? "请选择分类"
                : r.param("content") == null || content.isEmpty() ? "内容介绍必须填写" : null;
        if (msg != null) return error(msg);
        int id = 0;
        for (int k : files.keySet()) id = Math.max(id, k);
        id++;
        String name = (String) up[1];
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String html = "<p>" + content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>";
        files.put(id, new JSONObject().put("id", id).put("cate", c.getInt("id")).put("title", title).put("ext", ext)
                .put("price", Integer.parseInt(r.param("fee"))).put("isFree", 0).put("priceAct", 0)
                .put("isView", ext.equals("pdf") ? 1 : 0).put("user", u.name).put("views", 0).put("content", html));
        fileBytes.put(id, (byte[]) up[2]);
        u.bought.add(id);   // the sharer owns the file
        return json(new JSONObject().put("st", "ok").put("msg", "提交成功，资料已发布")
                .put("data", new JSONObject().put("id", id)));
    }

    // ---- bytes the site serves ----
    private static byte[] bytes(JSONObject f) throws Exception {
        byte[] b = fileBytes.get(f.getInt("id"));
        if (b != null) return b;
        String text = "ewitkey file " + f.getInt("id");
        if (!f.getString("ext").equals("pdf")) {
            return (f.getString("title") + "\n" + f.getString("content").replaceAll("<[^>]*>", "") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
        String stream = "BT /F1 12 Tf 20 50 Td (" + text + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Reply fileReply(JSONObject f) throws Exception {
        String ext = f.getString("ext");
        Reply reply = new Reply(200, ext.equals("pdf") ? "application/pdf" : "application/octet-stream", bytes(f));
        reply.fileName = f.getInt("id") + "." + ext;
        return reply;
    }

    private static Reply apk(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("version " + data.getJSONObject("version").getInt("version") + " " + path).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    /** A small solid PNG whose colour follows from the path, so different pictures look different. */
    private static byte[] png(String path) throws Exception {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----
    private static void addInts(Set<Integer> into, JSONArray a) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) into.add(a.getInt(i));
    }

    private static List<String> names(JSONObject o) throws Exception {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
