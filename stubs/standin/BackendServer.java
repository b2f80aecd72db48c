package standin;

// Stand-in for the teleprompter app's own backend (the maker's server, which can't be reached here).
// Written only from the calls in utils/http/ApiService.kt. It also stands in for the SMS gateway and the
// activation-code issuer: sms codes and activation codes are written to the log. No payment completes here.
// All state is in memory. Every answer is BaseBean JSON {code, msg, time, data}: code 1 ok, else 0 (or 401).
// Login hands out a new token each time; the account's older tokens stay valid.

import com.squareup.moshi.Moshi;
import com.squareup.moshi.JsonAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class BackendServer {
    private static final int PER_PAGE = 10;
    private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
    private static final long DAY = 24L * 3600 * 1000;
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private static class Account { String password; long expire; }
    private static class Item { int id; String owner, title, content; int type; Integer parent; long created, updated; }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> account
    private final Set<String> codes = new LinkedHashSet<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;

    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        try { s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        s.server.createContext("/", s::handle);
        s.server.start();
        for (int i = 0; i < 5; i++) {
            String c = s.randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
            synchronized (s) { s.codes.add(c); }
            log("activation code: " + c);
        }
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    public synchronized String smsCode(String mobile) { return sms.get(mobile); }
    public synchronized List<String> activationCodes() { return new ArrayList<>(codes); }
    public synchronized List<Map<String, String>> orders() { return new ArrayList<>(orders); }
    public synchronized List<String> feedback() { return new ArrayList<>(feedback); }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    private static void log(String s) { System.out.println("[stand-in] " + s); }

    private String randomString(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(String msg, Object data) { return bean(1, msg, data); }
    private static Map<String, Object> fail(String msg) { return bean(0, msg, null); }
    private static Map<String, Object> bean(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "time", String.valueOf(System.currentTimeMillis() / 1000), "data", data);
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, UTF8), URLDecoder.decode(v, UTF8));
        }
    }

    private static Integer intOrNull(String s) {
        try { return s == null || s.isEmpty() ? null : Integer.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> body;
        try {
            Map<String, String> p = new HashMap<>();
            // a POST takes its fields from the form body alone, a GET from the query
            if ("POST".equals(ex.getRequestMethod())) parse(new String(ex.getRequestBody().readAllBytes(), UTF8), p);
            else parse(ex.getRequestURI().getRawQuery(), p);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String token = ex.getRequestHeaders().getFirst("token");
            synchronized (this) {
                if (!ROUTES.contains(route)) { status = 404; body = null; }
                else if (OPEN.contains(route)) body = open(route, p);
                else if (token == null || token.isEmpty()) { status = 401; body = bean(401, "请重新登录", null); }
                else if (!tokens.containsKey(token)) body = bean(401, "登录已失效，请重新登录", null);
                else body = user(route, p, tokens.get(token), token);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = bean(0, "服务器错误", null);
        }
        byte[] out = body == null ? "Not Found".getBytes(UTF8) : JSON.toJson(body).getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static final List<String> OPEN = List.of("GET /api/sms/send", "POST /api/user/register", "POST /api/user/login");
    private static final List<String> ROUTES = List.of("GET /api/sms/send", "POST /api/user/register",
            "POST /api/user/login", "GET /api/user/userinfo", "POST /api/user/resetpwd", "POST /api/user/use_code_renewal",
            "GET /api/order/submit", "POST /api/feedback/add", "POST /api/paper/add", "POST /api/paper/edit",
            "POST /api/paper/delete", "GET /api/paper/index", "GET /api/content/item");

    private static String date(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }

    private Map<String, Object> userWithNewToken(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return map("token", token, "expire_time", date(accounts.get(account).expire));
    }

    private Map<String, Object> open(String route, Map<String, String> p) {
        String account = p.get("account"), password = p.get("password");
        switch (route) {
            case "GET /api/sms/send": {
                String mobile = p.get("mobile"), code = String.format("%06d", random.nextInt(1000000));
                if (mobile == null || mobile.isEmpty()) return fail("请输入手机号");
                sms.put(mobile, code);
                log("sms code for " + mobile + ": " + code);
                return ok("发送成功", null);
            }
            case "POST /api/user/register": {
                if (account == null || account.isEmpty() || password == null || password.isEmpty()) return fail("请输入账号和密码");
                if (accounts.containsKey(account)) return fail("账号已注册");
                String code = sms.get(account);
                if (code == null || !code.equals(p.get("code"))) return fail("验证码错误");
                Account a = new Account();
                a.password = password;
                a.expire = System.currentTimeMillis(); // a new account is expired until renewed
                accounts.put(account, a);
                return ok("注册成功", userWithNewToken(account));
            }
            default: { // POST /api/user/login
                Account a = account == null ? null : accounts.get(account);
                if (a == null || !a.password.equals(password)) return fail("账号或密码错误");
                return ok("登录成功", userWithNewToken(account));
            }
        }
    }

    private Item own(String account, Integer id) {
        for (Item i : items) if (id != null && i.id == id && i.owner.equals(account)) return i;
        return null;
    }

    private Map<String, Object> user(String route, Map<String, String> p, String account, String token) {
        Account a = accounts.get(account);
        long now = System.currentTimeMillis();
        switch (route) {
            case "GET /api/user/userinfo":
                return ok("成功", map("username", account, "expire_time", date(a.expire), "is_expired", a.expire <= now, "allow_renew", true));
            case "POST /api/user/resetpwd": {
                if (!a.password.equals(p.get("password"))) return fail("原密码错误");
                if (p.get("newpassword") == null || p.get("newpassword").isEmpty()) return fail("请输入新密码");
                a.password = p.get("newpassword");
                return ok("修改成功", map("token", token, "expire_time", date(a.expire)));
            }
            case "POST /api/user/use_code_renewal": {
                if (!codes.remove(p.get("code"))) return fail("激活码无效");
                a.expire = Math.max(now, a.expire) + 30 * DAY;
                return ok("续期成功", null);
            }
            case "GET /api/order/submit": {
                String payType = p.get("pay_type");
                if (!"alipay".equals(payType) && !"wechat".equals(payType)) return fail("不支持的支付方式");
                Map<String, String> o = new LinkedHashMap<>();
                for (String k : new String[]{"product", "order_type", "pay_type", "mobile"}) o.put(k, p.get(k));
                o.put("account", account);
                orders.add(o);
                String no = "SI" + now + randomString("0123456789", 6), ts = String.valueOf(now / 1000);
                log("order " + no + " " + o);
                return ok("下单成功", map("pay_info", "alipay".equals(payType)
                        ? "app_id=standin&timestamp=" + ts + "&biz_content=" + URLEncoder.encode(JSON.toJson(map("out_trade_no", no,
                                "product", p.get("product"), "order_type", p.get("order_type"))), UTF8) + "&out_trade_no=" + no + "&sign=standin"
                        : JSON.toJson(map("appid", "standin", "partnerid", "standin", "prepayid", no, "timestamp", ts,
                                "noncestr", randomString("abcdefghijklmnopqrstuvwxyz0123456789", 16), "package", "Sign=WXPay", "sign", "standin"))));
            }
            case "POST /api/feedback/add": {
                feedback.add(p.get("content"));
                return ok("提交成功", null);
            }
            case "POST /api/paper/add": {
                Integer type = intOrNull(p.get("type")), parent = intOrNull(p.get("parent_id"));
                if (type == null || (type != 1 && type != 2)) return fail("类型错误");
                if (parent != null && (own(account, parent) == null || own(account, parent).type != 2)) return fail("文件夹不存在");
                Item i = new Item();
                i.id = nextId++; i.owner = account; i.type = type; i.parent = parent;
                i.title = p.get("title"); i.content = p.get("content"); i.created = i.updated = now / 1000;
                items.add(i);
                return ok("添加成功", null);
            }
            case "POST /api/paper/edit": {
                Item i = own(account, intOrNull(p.get("id")));
                if (i == null) return fail("内容不存在");
                if (p.containsKey("title")) i.title = p.get("title");
                if (p.containsKey("content")) i.content = p.get("content");
                i.updated = now / 1000;
                return ok("修改成功", null);
            }
            case "POST /api/paper/delete": {
                Item i = own(account, intOrNull(p.get("id")));
                if (i == null) return fail("内容不存在");
                items.removeIf(x -> x == i || (x.owner.equals(account) && x.parent != null && x.parent == i.id));
                return ok("删除成功", null);
            }
            case "GET /api/paper/index": {
                String title = p.get("title");
                Integer parent = intOrNull(p.get("parent_id")), type = intOrNull(p.get("type")), page = intOrNull(p.get("page"));
                int current = page == null || page < 1 ? 1 : page;
                List<Item> found = new ArrayList<>();
                for (Item i : items) {
                    if (!i.owner.equals(account)) continue;
                    if (title != null && !title.isEmpty() && (i.title == null || !i.title.contains(title))) continue;
                    if (parent == null ? i.parent != null : parent != -1 && !parent.equals(i.parent)) continue;
                    if (type != null && i.type != type) continue;
                    found.add(i);
                }
                found.sort((x, y) -> x.created != y.created ? Long.compare(y.created, x.created) : Integer.compare(y.id, x.id));
                List<Object> data = new ArrayList<>();
                for (Item i : found.subList(Math.min(found.size(), (current - 1) * PER_PAGE), Math.min(found.size(), current * PER_PAGE))) {
                    int count = 0;
                    if (i.type == 1) count = i.content == null ? 0 : i.content.length();
                    else for (Item x : items) if (x.parent != null && x.parent == i.id && x.type == 1) count++;
                    data.add(map("content", i.content, "createtime", i.created, "id", i.id, "title", i.title,
                            "total_number", count, "type", i.type, "type_text", i.type == 1 ? "文本" : "文件夹"));
                }
                int last = Math.max(1, (found.size() + PER_PAGE - 1) / PER_PAGE);
                return ok("成功", map("total", found.size(), "per_page", PER_PAGE, "current_page", current, "last_page", last, "data", data));
            }
            default: { // GET /api/content/item
                Item i = own(account, intOrNull(p.get("id")));
                if (i == null) return fail("内容不存在");
                return ok("成功", map("content", i.content, "createtime", i.created, "id", i.id, "title", i.title, "updatetime", i.updated));
            }
        }
    }
}
