package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's API server and its account (sign-in) service, which can't be had here:
 * a small HTTP server on loopback holding users, TVs, bindings, admin and permission flags, device
 * passwords and nicknames in memory, answering every AccountService call and the MQTT address
 * lookup from that state. The system property "securityphone.api" points the app at it.
 * The sign-in page and the TVs are played by the caller: signIn() gives the login code the page
 * would redirect with, addTv()/setTvOpen() are what a TV reports.
 */
public class ApiServer {
    /** The key the app's EncryptUtil shares with the server for the TV password. */
    private static final String PASSWORD_KEY = "selnolix-tv-pass";
    private static final String APP_ID = "securityphone";
    private static final String PROJ_ID = "security_camera";

    private static class User {
        int id;
        String userName, nickName = "", avatar = "", seeUuid = UUID.randomUUID().toString();
    }

    private static class Binding {
        boolean admin, permitted = true;
    }

    private static class Tv {
        String sn, name, password = "";
        boolean open = true;
        final Map<Integer, Binding> bindings = new LinkedHashMap<>();
    }

    private final Gson gson = new Gson();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Tv> tvs = new LinkedHashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private HttpServer server;
    private String baseUrl;
    private String brokerAddress = "";

    public ApiServer() {
        params.put("rtc_type", "netease");
    }

    /** Starts on a free loopback port and returns the base URL the app is to use. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** The broker the MQTT address lookup names, e.g. tcp://127.0.0.1:1883. */
    public synchronized void setBrokerAddress(String address) {
        brokerAddress = address;
    }

    /** The sign-in page: signs the user in (new names become new users) and gives the login code. */
    public synchronized String signIn(String userName) {
        User user = null;
        for (User u : users.values()) if (u.userName.equals(userName)) user = u;
        if (user == null) {
            user = new User();
            user.id = 1001 + users.size();
            user.userName = userName;
            users.put(user.id, user);
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, user.id);
        return code;
    }

    /** A TV reports itself (sn and name) to the server. */
    public synchronized void addTv(String sn, String name) {
        Tv tv = new Tv();
        tv.sn = sn;
        tv.name = name;
        tvs.put(sn, tv);
    }

    /** A TV switches whether users may open its camera. */
    public synchronized void setTvOpen(String sn, boolean open) {
        tvs.get(sn).open = open;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), q);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body, q);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        synchronized (this) {
            try {
                answer = answer(path, q, exchange);
            } catch (Refused e) {
                answer = e.getMessage();
                status = e.status;
            }
        }
        byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> q, HttpExchange exchange) throws Refused {
        switch (path) {
            case "/oauth/token": {
                Integer id = codes.remove(q.get("code"));
                if (id == null) throw new Refused(401, "invalid code");
                String token = UUID.randomUUID().toString();
                tokens.put(token, id);
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("access_token", token);
                t.put("refresh_token", UUID.randomUUID().toString());
                t.put("token_type", "bearer");
                t.put("expires_in", 7200);
                return t;
            }
            case "/oauth/userinfo": {
                Integer id = tokens.get(q.get("access_token"));
                if (id == null) throw new Refused(401, "invalid token");
                User u = users.get(id);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("id", String.valueOf(u.id));
                info.put("nickname", u.nickName);
                info.put("avatar", u.avatar);
                info.put("username", u.userName);
                return info;
            }
            case "/platform/mqtt/app/addr": {
                String tms = exchange.getRequestHeaders().getFirst("CldPlfAppReqTms");
                String sign = exchange.getRequestHeaders().getFirst("CldPlfAppSign");
                if (!APP_ID.equals(exchange.getRequestHeaders().getFirst("CldPlfAppID"))
                        || !PROJ_ID.equals(exchange.getRequestHeaders().getFirst("CldPlfProjID"))
                        || tms == null || !md5(APP_ID + PROJ_ID + tms).equals(sign)) {
                    throw new Refused(403, "bad sign");
                }
                String hostPort = brokerAddress.substring(brokerAddress.indexOf("://") + 3);
                Map<String, Object> obj = new LinkedHashMap<>();
                obj.put("typ", 1);
                obj.put("addr", brokerAddress);
                obj.put("host", hostPort.substring(0, hostPort.lastIndexOf(':')));
                obj.put("port", Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1)));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("obj", obj);
                return answer;
            }
            case "/app/privacy": {
                Map<String, String> h5 = new LinkedHashMap<>();
                h5.put("index", baseUrl + "privacy/index.html?osType=" + q.get("osType"));
                h5.put("detail", baseUrl + "privacy/detail.html?osType=" + q.get("osType"));
                return ok(h5);
            }
            case "/app/params": {
                String value = params.get(q.get("key"));
                if (value == null) return error("1007", "unknown parameter");
                Map<String, String> data = new LinkedHashMap<>();
                data.put("key", q.get("key"));
                data.put("value", value);
                return ok(data);
            }
            case "/user/nickname": {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("nickName", user(q).nickName);
                return ok(data);
            }
            case "/user/update":
                user(q).nickName = q.get("nickname");
                return ok(null);
            case "/user/info": {
                User u = user(q);
                Tv tv = tvs.get(q.get("sn"));
                Binding b = tv == null ? null : tv.bindings.get(u.id);
                boolean admin = "1".equals(q.get("isAdmin")) && b != null && b.admin;
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("id", u.id);
                info.put("username", u.userName);
                info.put("nickname", u.nickName);
                info.put("password", admin && !tv.password.isEmpty() ? encrypt(tv.password) : "");
                info.put("seeuuid", u.seeUuid);
                return ok(info);
            }
            case "/tv/manager": {
                List<Map<String, Object>> managers = new ArrayList<>();
                for (Map.Entry<Integer, Binding> e : tv(q).bindings.entrySet()) {
                    if (!e.getValue().admin) continue;
                    User u = users.get(e.getKey());
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", u.id);
                    m.put("nickname", u.nickName);
                    m.put("username", u.userName);
                    managers.add(m);
                }
                return ok(managers);
            }
            case "/tv/auth": {
                Tv tv = tv(q);
                Map<String, Object> auth = new LinkedHashMap<>();
                auth.put("sn", tv.sn);
                auth.put("isPermiss", tv.open);
                return ok(auth);
            }
            case "/tv/isFirst": {
                User u = user(q);
                Tv tv = tv(q);
                if (tv.bindings.containsKey(u.id)) return error("1004", "device already bound");
                Map<String, Object> scan = new LinkedHashMap<>();
                scan.put("name", tv.name);
                scan.put("isAdmin", tv.bindings.isEmpty());
                return ok(scan);
            }
            case "/tv/bind": {
                User u = user(q);
                Tv tv = tv(q);
                if (tv.bindings.containsKey(u.id)) return error("1004", "device already bound");
                Binding b = new Binding();
                b.admin = tv.bindings.isEmpty();
                if (b.admin && !q.getOrDefault("password", "").isEmpty()) tv.password = q.get("password");
                tv.bindings.put(u.id, b);
                return ok(null);
            }
            case "/tv/list": {
                User u = user(q);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Tv tv : tvs.values()) {
                    Binding b = tv.bindings.get(u.id);
                    if (b == null) continue;
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("name", tv.name);
                    t.put("sn", tv.sn);
                    t.put("isPermiss", b.permitted);
                    t.put("tvIsPermiss", tv.open);
                    t.put("isAdmin", b.admin);
                    list.add(t);
                }
                return ok(list);
            }
            case "/tv/users": {
                Tv tv = tv(q);
                if (!tv.bindings.containsKey(user(q).id)) return error("1002", "device not bound");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<Integer, Binding> e : tv.bindings.entrySet()) {
                    User u = users.get(e.getKey());
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("userId", u.id);
                    m.put("username", u.userName);
                    m.put("nickname", u.nickName);
                    m.put("isAdmin", e.getValue().admin);
                    m.put("isPermiss", e.getValue().permitted);
                    list.add(m);
                }
                return ok(list);
            }
            case "/tv/unbind": {
                Tv tv = tv(q);
                User u = user(q);
                if (!tv.bindings.containsKey(u.id)) return error("1002", "device not bound");
                if (Boolean.parseBoolean(q.get("isAdmin")) && tv.bindings.get(u.id).admin) {
                    // The admin leaving unbinds the TV for everyone.
                    tv.bindings.clear();
                    tv.password = "";
                } else {
                    tv.bindings.remove(u.id);
                }
                return ok(null);
            }
            case "/tv/authority": {
                Binding b = tv(q).bindings.get(user(q).id);
                if (b == null) return error("1002", "device not bound");
                b.permitted = Boolean.parseBoolean(q.get("isPermiss"));
                return ok(null);
            }
            case "/tv/password": {
                Tv tv = tv(q);
                Binding b = tv.bindings.get(user(q).id);
                if (b == null || !b.admin) return error("1003", "only the manager may set the password");
                tv.password = q.get("password");
                return ok(null);
            }
            default:
                throw new Refused(404, "no such call");
        }
    }

    private User user(Map<String, String> q) throws Refused {
        String id = q.get("userId");
        User u = id == null ? null : users.get(Integer.valueOf(id));
        if (u == null) throw new Refused(200, gson.toJson(error("1006", "unknown user")));
        return u;
    }

    private Tv tv(Map<String, String> q) throws Refused {
        Tv tv = tvs.get(q.get("sn"));
        if (tv == null) throw new Refused(200, gson.toJson(error("1001", "unknown device")));
        return tv;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = error("0", "success");
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("ret_code", code);
        ret.put("ret_msg", message);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ret", ret);
        return answer;
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call the server turns down: the status and the body to answer with. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String body) {
            super(body);
            this.status = status;
        }
    }
}
