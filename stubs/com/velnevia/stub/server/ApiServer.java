// Stands in for the app's API server: answers the app's form POSTs (api/...) and the policy page (m/...) on loopback.
package com.velnevia.stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** JSON answers are {code, msg, obj} or {code, msg, data}. Accounts live in memory until stop(). */
public final class ApiServer {
    /** Version code api/appIsRenew offers when it is above the app's; 0 (default) = no newer version. Also -Dapi.offeredVersionCode. */
    public static volatile int offeredVersionCode = Integer.getInteger("api.offeredVersionCode", 0);

    private static final Gson GSON = new Gson();
    private static final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head><body>"
            + "<h3>隐私政策</h3><p><span id=\"app\">本应用</span>由<span id=\"company\"></span>提供。</p>"
            + "<p id=\"vip\"></p><p id=\"notice\"></p><p id=\"qq\"></p><script>"
            + "function setCompany(s){document.getElementById('company').textContent=s}"
            + "function textModify(s){document.getElementById('app').textContent=s}"
            + "function setVipContent(s){document.getElementById('vip').textContent=s}"
            + "function setNotice(s){document.getElementById('notice').textContent=s}"
            + "function setQQ(s){document.getElementById('qq').textContent=s}"
            + "</script></body></html>";
    private static final String RUNNING = ApiServer.class.getName();
    private static HttpServer server;

    /**
     * Serves on 127.0.0.1:port until stop(). Robolectric loads this class once per sandbox, so the running
     * server is also kept in the system properties: a start from another copy of the class takes the port over.
     */
    public static synchronized void start(int port) throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (server != null && running == server) return;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Stops serving and forgets the accounts. */
    public static synchronized void stop() {
        if (server == null) return;
        System.getProperties().remove(RUNNING, server);
        server.stop(0);
        server = null;
        accounts.clear();
    }

    /** Runs the server in the foreground: port from the first argument, default 18089. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/m/")) {
            send(ex, 200, "text/html; charset=utf-8", PAGE);
            return;
        }
        Map<String, String> f = form(ex.getRequestBody());
        Map<String, Object> body;
        switch (path) {
            case "/api/getPolicyInfo":
                body = answer(200, "ok", "obj", map("id", 1, "pageUrl", "privacy.html"));
                break;
            case "/api/doRegisterOnNew": {
                String name = f.getOrDefault("username", "");
                Map<String, Object> user = map("id", ids.incrementAndGet(), "username", name, "nickName", name,
                        "password", f.getOrDefault("pwd", ""), "loginType", f.getOrDefault("loginType", "1"), "isVip", 0);
                if (name.isEmpty()) body = answer(0, "账号不能为空", null, null);
                else if (accounts.putIfAbsent(name, user) != null) body = answer(1, "账号已存在", null, null);
                else body = answer(200, "注册成功", "obj", user);
                break;
            }
            case "/api/doLogin": {
                Map<String, Object> user = accounts.get(f.getOrDefault("account", ""));
                if (user != null && user.get("password").equals(f.get("pwd"))) body = answer(200, "登录成功", "obj", user);
                else body = answer(0, "账号或密码错误", null, null);
                break;
            }
            case "/api/appIsRenew": {
                int offered = offeredVersionCode;
                if (offered > Integer.parseInt(f.getOrDefault("versionCode", "0"))) {
                    body = answer(200, "ok", "obj", map("isRenew", 0, "versionName", String.valueOf(offered), "apkUrl", "",
                            "appName", "", "renewContent", "修复已知问题"));
                } else {
                    body = answer(0, "已是最新版本", null, null);
                }
                break;
            }
            case "/api/switch/getSwitchValueByParam":
                body = answer(200, "ok", "data", map("if_need_vip", true, "payReferer", ""));
                break;
            case "/api/userIsVip": {
                String id = f.getOrDefault("userId", "");
                body = answer(200, "ok", "obj", map("id", id.matches("\\d+") ? Integer.parseInt(id) : 0, "isVip", 0));
                break;
            }
            default:
                send(ex, 404, "text/plain", "not found");
                return;
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static Map<String, Object> answer(int code, String msg, String key, Object value) {
        Map<String, Object> m = map("code", code, "msg", msg);
        if (key != null) m.put(key, value);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(out.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return f;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
