// StubServer: a small working replacement of the Aldenia app's server, for runs and tests.
// Users, tokens, folders, files, favourites, shares and avatars are kept in memory for real.
// Payment is a billing stand-in: a buy creates an unpaid order whose pay_url is this server's own
// page; orders stay unpaid, and only markPaid (called by tests) marks one paid and applies it.
// Run: java stubs/stubserver/StubServer.java [port]   (default 8080; API under /api/)
package stubserver;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final long GB = 1024L * 1024 * 1024;
    static final long DAY = 86400;
    static final List<String> PAY_TYPES = List.of("alipay", "wxpay", "qqpay");
    static final Map<String, String> PAY_NAMES = Map.of("alipay", "支付宝", "wxpay", "微信支付", "qqpay", "QQ钱包");

    static final List<Map<String, Object>> PLANS = List.of(
            map("id", 1, "name", "月度会员", "price", 15.0, "original_price", 20.0, "duration", 30, "storage", 1024 * GB, "description", "1TB 空间，下载加速，30天"),
            map("id", 2, "name", "季度会员", "price", 40.0, "original_price", 60.0, "duration", 90, "storage", 2048 * GB, "description", "2TB 空间，下载加速，90天"),
            map("id", 3, "name", "年度会员", "price", 128.0, "original_price", 240.0, "duration", 365, "storage", 5120 * GB, "description", "5TB 空间，下载加速，365天"),
            map("id", 4, "name", "永久会员", "price", 298.0, "original_price", 598.0, "duration", 0, "storage", 10240 * GB, "description", "10TB 空间，下载加速，永久有效"));
    static final List<Map<String, Object>> ITEMS = List.of(
            map("id", 1, "name", "加速卡(7天)", "type", "speed", "price", 3.0, "original_price", 5.0, "value", 0L, "duration", 7, "description", "7天内下载不限速"),
            map("id", 2, "name", "加速卡(30天)", "type", "speed", "price", 10.0, "original_price", 15.0, "value", 0L, "duration", 30, "description", "30天内下载不限速"),
            map("id", 3, "name", "扩容卡(100GB)", "type", "space", "price", 5.0, "original_price", 8.0, "value", 100 * GB, "duration", 0, "description", "永久增加100GB空间"),
            map("id", 4, "name", "扩容卡(1TB)", "type", "space", "price", 30.0, "original_price", 50.0, "value", 1024 * GB, "duration", 0, "description", "永久增加1TB空间"));

    static final Map<String, String> ICONS = groups(
            "image", "jpg jpeg png gif bmp webp svg heic ico",
            "video", "mp4 mkv avi mov wmv flv webm 3gp m4v",
            "audio", "mp3 wav flac aac ogg m4a wma amr",
            "pdf", "pdf", "word", "doc docx", "excel", "xls xlsx csv", "ppt", "ppt pptx",
            "text", "txt md log ini conf",
            "archive", "zip rar 7z tar gz bz2 xz",
            "code", "java kt js ts py c cpp h html htm css json xml sh go php",
            "apk", "apk");
    /** Extensions the JDK's URLConnection.guessContentTypeFromName misses or names oddly. */
    static final Map<String, String> MIME = groups(
            "video/mp4", "mp4 m4v", "video/x-matroska", "mkv", "video/x-msvideo", "avi", "video/3gpp", "3gp",
            "audio/mpeg", "mp3", "audio/wav", "wav", "image/heic", "heic", "application/vnd.android.package-archive", "apk",
            "text/plain", "txt log ini conf java kt py c cpp h sh go php ts");

    static class User { int id, vipLevel, avatarVersion; String username, password, email, avatarType; long vipExpire, speedExpire, totalStorage = 10 * GB; byte[] avatar; }
    static class Node { int id, userId, parentId, favorite; String name; boolean folder; byte[] data = new byte[0]; long createTime; }
    static class Share { String code, password; int fileId; }
    static class Order { String no, kind, payType; int userId; Map<String, Object> product; boolean paid; }
    static class Part { String filename, contentType; byte[] data; }
    static class Req { String path, token; Map<String, String> params = new HashMap<>(); Map<String, Part> parts = new HashMap<>(); }
    static class Reply {
        int status; String type; byte[] body; Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }
    static class ApiError extends RuntimeException { final int code; ApiError(int code, String msg) { super(msg); this.code = code; } }

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Node> nodes = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int nextUserId = 1, nextNodeId = 1, nextOrder = 1, avatarCounter = 0;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the loopback interface; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Aldenia stub server: " + s.base() + "/api/");
    }

    /** Applies a paid order to its user (only tests call this; nothing over HTTP does). */
    public synchronized void markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderNo);
        if (o.paid) return;
        o.paid = true;
        User u = users.get(o.userId);
        long now = now(), days = num(o.product, "duration");
        if (o.kind.equals("vip")) {
            int level = (int) num(o.product, "id");
            if (level == 4) { u.vipLevel = 4; u.vipExpire = 0; }
            else if (u.vipLevel != 4) {   // a permanent membership is never shortened
                u.vipLevel = level;
                u.vipExpire = Math.max(now, u.vipExpire) + days * DAY;
            }
            u.totalStorage = Math.max(u.totalStorage, num(o.product, "storage"));
        } else if ("space".equals(o.product.get("type"))) {
            u.totalStorage += num(o.product, "value");
        } else {
            u.speedExpire = Math.max(now, u.speedExpire) + days * DAY;
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = parse(ex);
            synchronized (this) { r = route(q); }
        } catch (Exception e) {
            r = envelope(500, 500, "服务器错误: " + e, null);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        r.headers.forEach(h::set);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(Req q) {
        String p = q.path;
        if (p.startsWith("/api/avatar/")) return avatarImage(p.substring("/api/avatar/".length()));
        if (p.startsWith("/api/")) {
            String call = p.substring(5);
            try {
                if (call.equals("file/download")) {
                    Node n = node(auth(q), intParam(q, "id", -1));
                    if (n.folder) throw new ApiError(404, "文件不存在");
                    return fileReply(n, "1".equals(q.params.get("preview")));
                }
                return envelope(200, 0, "ok", call(q, call));
            } catch (ApiError e) {
                int status = call.equals("file/download") ? (e.code == 401 ? 401 : 404) : e.code == 404 ? 404 : 200;
                return envelope(status, e.code, e.getMessage(), null);
            }
        }
        if (p.startsWith("/s/")) return shared(q, p.substring(3));
        if (p.startsWith("/pay/")) return payPage(p.substring(5));
        return text(404, "Not found");
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery(), q.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/form-data") && b.find()) parseMultipart(body, b.group(1), q);
        else if (body.length > 0) parseForm(new String(body, UTF_8), q.params);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        q.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : q.params.get("token");
        return q;
    }

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    /** Splits a multipart/form-data body on its boundary; parts with a filename become files. */
    private static void parseMultipart(byte[] body, String boundary, Req q) {
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, blank, start);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String head = new String(body, start, headEnd - start, UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (name != null && filename != null) {
                Part part = new Part();
                part.filename = filename; part.data = data;
                Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^;\\r\\n]+)").matcher(head);
                part.contentType = ct.find() ? ct.group(1).trim() : null;
                q.parts.put(name, part);
            } else if (name != null) {
                q.params.put(name, new String(data, UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(head);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- API calls ----

    private Object call(Req q, String call) {
        switch (call) {
            case "user/register": return register(q);
            case "user/login": return login(q);
            case "vip/plans": return PLANS;
            case "shop/items": return ITEMS;
        }
        User u = auth(q);
        switch (call) {
            case "user/info": return userJson(u);
            case "user/avatar": return uploadAvatar(u, q);
            case "file/list": {
                int parent = folder(u, intParam(q, "parent_id", 0));
                List<Object> list = new ArrayList<>();
                nodes.values().stream().filter(n -> n.userId == u.id && n.parentId == parent)
                        .sorted(Comparator.comparing((Node n) -> !n.folder)
                                .thenComparing(n -> n.name, String.CASE_INSENSITIVE_ORDER).thenComparing(n -> n.id))
                        .forEach(n -> list.add(fileJson(n)));
                return map("list", list);
            }
            case "file/upload": {
                Part f = q.parts.get("file");
                if (f == null) throw error("请选择文件");
                int parent = folder(u, intParam(q, "parent_id", 0));
                String name = param(q, "name").trim();
                if (name.isEmpty()) name = f.filename == null ? "" : f.filename.trim();
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                if (name.isEmpty()) throw error("文件名不能为空");
                if (used(u) + f.data.length > u.totalStorage) throw error("存储空间不足");
                Node n = newNode(u, parent, name, false);
                n.data = f.data;
                return fileJson(n);
            }
            case "file/mkdir": {
                String name = param(q, "name").trim();
                if (name.isEmpty()) throw error("文件夹名称不能为空");
                return fileJson(newNode(u, folder(u, intParam(q, "parent_id", 0)), name, true));
            }
            case "file/rename": {
                Node n = node(u, intParam(q, "id", -1));
                String name = param(q, "name").trim();
                if (name.isEmpty()) throw error("名称不能为空");
                n.name = name;
                return map();
            }
            case "file/favorite":
                node(u, intParam(q, "id", -1)).favorite = "1".equals(param(q, "favorite").trim()) ? 1 : 0;
                return map();
            case "file/delete":
                remove(node(u, intParam(q, "id", -1)));
                return map();
            case "file/share": {
                Share s = new Share();
                s.fileId = node(u, intParam(q, "id", -1)).id;
                s.password = param(q, "password").trim();
                do s.code = randomString(8); while (shares.containsKey(s.code));
                shares.put(s.code, s);
                return map("url", base() + "/s/" + s.code, "password", s.password);
            }
            case "vip/buy": return buy(u, q, "vip", PLANS, "plan_id", "套餐不存在");
            case "shop/buy": return buy(u, q, "shop", ITEMS, "item_id", "商品不存在");
            default: throw new ApiError(404, "接口不存在");
        }
    }

    private Object register(Req q) {
        String name = param(q, "username").trim(), pass = param(q, "password"), email = param(q, "email").trim();
        if (name.isEmpty() || pass.isEmpty() || email.isEmpty()) throw error("用户名、密码和邮箱不能为空");
        if (findUser(name) != null) throw error("用户名已存在");
        User u = new User();
        u.id = nextUserId++; u.username = name; u.password = pass; u.email = email;
        users.put(u.id, u);
        return map();
    }

    private Object login(Req q) {
        User u = findUser(param(q, "username").trim());
        if (u == null || !u.password.equals(param(q, "password"))) throw error("用户名或密码错误");
        String token = randomString(32);
        tokens.put(token, u.id);
        return map("token", token, "user", userJson(u));
    }

    private Object uploadAvatar(User u, Req q) {
        Part a = q.parts.get("avatar");
        if (a == null || a.data.length == 0) throw error("请选择头像");
        if (a.data.length > 5 * 1024 * 1024) throw error("头像不能超过5MB");
        String guessed = a.filename == null ? null : URLConnection.guessContentTypeFromName(a.filename);
        u.avatarType = a.contentType != null && a.contentType.startsWith("image/") ? a.contentType
                : guessed != null && guessed.startsWith("image/") ? guessed : "image/png";
        u.avatar = a.data;
        u.avatarVersion = ++avatarCounter;
        return map("avatar", avatarUrl(u));
    }

    private Object buy(User u, Req q, String kind, List<Map<String, Object>> catalog, String idField, String unknown) {
        if (!PAY_TYPES.contains(param(q, "pay_type"))) throw error("不支持的支付方式");
        int id = intParam(q, idField, -1);
        Map<String, Object> product = catalog.stream().filter(p -> num(p, "id") == id).findFirst().orElse(null);
        if (product == null) throw error(unknown);
        Order o = new Order();
        o.no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", nextOrder++);
        o.kind = kind; o.payType = param(q, "pay_type"); o.userId = u.id; o.product = product;
        orders.put(o.no, o);
        return map("order_no", o.no, "pay_url", base() + "/pay/" + o.no);
    }

    // ---- non-API pages ----

    private Reply avatarImage(String idText) {
        User u = users.get(parseInt(idText, -1));
        if (u == null || u.avatar == null) return envelope(404, 404, "头像不存在", null);
        return new Reply(200, u.avatarType, u.avatar);
    }

    private Reply shared(Req q, String code) {
        Share s = shares.get(code);
        Node n = s == null ? null : nodes.get(s.fileId);
        if (n == null) return text(404, "分享不存在或文件已删除");
        if (!s.password.isEmpty() && !s.password.equals(q.params.get("pwd"))) return text(403, "提取码错误：请在链接后加上 ?pwd=提取码");
        if (!n.folder) return fileReply(n, false);
        StringBuilder sb = new StringBuilder("文件夹: " + n.name + "\n");
        nodes.values().stream().filter(c -> c.parentId == n.id && c.userId == n.userId).forEach(c -> sb.append(c.name).append('\n'));
        return text(200, sb.toString());
    }

    private Reply payPage(String no) {
        Order o = orders.get(no);
        String body = o == null ? "<h1>订单不存在</h1>" : "<h1>订单 " + esc(o.no) + "</h1>"
                + "<p>商品：" + esc((String) o.product.get("name")) + "</p>"
                + "<p>金额：¥" + String.format(Locale.ROOT, "%.2f", (Double) o.product.get("price")) + "</p>"
                + "<p>支付方式：" + PAY_NAMES.get(o.payType) + " (" + o.payType + ")</p>"
                + "<p>状态：<b>" + (o.paid ? "已支付" : "未支付") + "</b></p>"
                + "<p>这是演示服务器的支付页：这里不收款，订单保持未支付。</p>";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Aldenia 支付</title></head><body>" + body + "</body></html>";
        return new Reply(o == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    // ---- state helpers ----

    private User auth(Req q) {
        Integer id = q.token == null ? null : tokens.get(q.token);
        if (id == null) throw new ApiError(401, "请先登录");
        return users.get(id);
    }

    private User findUser(String name) {
        return users.values().stream().filter(u -> u.username.equals(name)).findFirst().orElse(null);
    }

    private Node node(User u, int id) {
        Node n = nodes.get(id);
        if (n == null || n.userId != u.id) throw error("文件不存在");
        return n;
    }

    /** Checks a parent id: 0 (the root) or one of the user's folders. */
    private int folder(User u, int id) {
        if (id != 0 && !node(u, id).folder) throw error("文件不存在");
        return id;
    }

    private Node newNode(User u, int parent, String name, boolean folder) {
        Node n = new Node();
        n.id = nextNodeId++; n.userId = u.id; n.parentId = parent; n.name = name; n.folder = folder; n.createTime = now();
        nodes.put(n.id, n);
        return n;
    }

    private void remove(Node n) {
        if (n.folder) for (Node c : new ArrayList<>(nodes.values())) if (c.userId == n.userId && c.parentId == n.id) remove(c);
        nodes.remove(n.id);
    }

    private long used(User u) {
        return nodes.values().stream().filter(n -> n.userId == u.id).mapToLong(n -> n.data.length).sum();
    }

    private Map<String, Object> userJson(User u) {
        return map("id", u.id, "username", u.username, "nickname", u.username, "email", u.email,
                "avatar", u.avatar == null ? "" : avatarUrl(u), "vip_level", u.vipLevel, "vip_expire", u.vipExpire,
                "speed_expire", u.speedExpire, "total_storage", u.totalStorage, "used_storage", used(u));
    }

    private static Map<String, Object> fileJson(Node n) {
        String ext = n.folder ? "" : ext(n.name);
        String guessed = ext.isEmpty() ? null : URLConnection.guessContentTypeFromName("x." + ext);
        String mime = n.folder ? "" : MIME.getOrDefault(ext, guessed != null ? guessed : "application/octet-stream");
        return map("id", n.id, "parent_id", n.parentId, "name", n.name, "is_folder", n.folder ? 1 : 0,
                "size", (long) n.data.length, "size_text", n.folder ? "" : sizeText(n.data.length),
                "icon", n.folder ? "folder" : ICONS.getOrDefault(ext, "file"), "mime_type", mime, "ext", ext,
                "favorite", n.favorite, "create_time", n.createTime);
    }

    private Reply fileReply(Node n, boolean inline) {
        String mime = (String) fileJson(n).get("mime_type");
        Reply r = new Reply(200, mime.startsWith("text/") ? mime + "; charset=utf-8" : mime, n.data);
        String encoded = URLEncoder.encode(n.name, UTF_8).replace("+", "%20");
        r.headers.put("Content-Disposition", (inline ? "inline" : "attachment") + "; filename*=UTF-8''" + encoded);
        return r;
    }

    private String avatarUrl(User u) { return base() + "/api/avatar/" + u.id + "?v=" + u.avatarVersion; }

    private String base() { return "http://localhost:" + port(); }

    private String randomString(int len) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- small utilities ----

    private static ApiError error(String msg) { return new ApiError(1, msg); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static long num(Map<String, Object> m, String key) { return ((Number) m.get(key)).longValue(); }

    private static String param(Req q, String key) { return q.params.getOrDefault(key, ""); }

    private static int intParam(Req q, String key, int def) { return parseInt(q.params.get(key), def); }

    private static int parseInt(String s, int def) {
        try { return s == null || s.trim().isEmpty() ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static String ext(String name) {
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }

    static String sizeText(long b) {
        if (b < 1024) return b + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = b / 1024.0;
        int i = 0;
        while (v >= 1024 && i < units.length - 1) { v /= 1024; i++; }
        return String.format(Locale.ROOT, "%.1f %s", v, units[i]);
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }

    private static Reply envelope(int status, int code, String msg, Object data) {
        String body = json(map("code", code, "msg", msg, "data", data == null ? map() : data));
        return new Reply(status, "application/json; charset=utf-8", body.getBytes(UTF_8));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Pairs of (value, space-separated keys) into a key -> value map. */
    private static Map<String, String> groups(String... pairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) for (String k : pairs[i + 1].split(" ")) m.put(k, pairs[i]);
        return m;
    }

    /** A tiny JSON writer for maps, lists, strings, numbers, booleans and null. */
    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringJoiner j;
        if (o instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
        } else if (o instanceof Collection) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : (Collection<?>) o) j.add(json(v));
        } else {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
        return j.toString();
    }
}
