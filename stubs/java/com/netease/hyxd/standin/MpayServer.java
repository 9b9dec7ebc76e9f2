// Stand-in for the mpay account server that com.netease.mpay.oversea talks to: a small HTTP server on 127.0.0.1.
package com.netease.hyxd.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers the paths the SDK builds, from each request and what it holds in memory: the games it
 * serves, the devices it has given ids, the users and their migrate codes. A request is its query
 * (GET) or its form body (POST); a good answer is a JSON object with status 200, a refusal is
 * {"code": n, "reason": text} with status 400, where n is one of the SDK's server codes
 * (RequestException). Start it with port 0 for a free port and point the game's host at host().
 */
public class MpayServer {
    public static final int ERR_INVALID_PARAMS = 1001;
    public static final int ERR_DEVICE = 1302;
    public static final int ERR_LOGIN_INVALID = 1305;
    public static final int ERR_UNKNOWN_GAME = 1401;

    private final HttpServer server;
    private final Set<String> games = new HashSet<>();
    private final Set<String> devices = new HashSet<>();
    /** user id -> token */
    private final Map<String, String> tokens = new HashMap<>();
    private int lastId;

    /** A refusal that the handler answers with. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    interface Route {
        Object answer(Map<String, String> params, String path) throws Refusal, JSONException;
    }

    public MpayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/devices/init", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                require(p, "uuid");
                String id = newId("dev");
                devices.add(id);
                return new JSONObject().put("device", new JSONObject().put("id", id));
            }
        });
        route("/api/games/config", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                JSONObject accountTypes = new JSONObject().put("guest", new JSONObject().put("enable", true).put("priority", 1));
                JSONObject serverList = new JSONObject().put("expire", 3600).put("version", "1")
                        .put("domains", new JSONArray().put(host()));
                return new JSONObject().put("game_config", new JSONObject().put("account_type", accountTypes)
                        .put("server_list", serverList).put("text", new JSONObject()));
            }
        });
        route("/api/games/user_center/config", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                JSONArray entrances = new JSONArray();
                if (p.containsKey("user_id")) {
                    user(p);
                    entrances.put(entrance("switch", "Switch account")).put(entrance("bind", "Bind account"))
                            .put(entrance("logout", "Log out"));
                }
                return new JSONObject().put("user_center", new JSONObject().put("entrance", entrances));
            }
        });
        // The speed test appends the time to the path, as in /test/echo/{game}/speed1700000000000.
        route("/test/echo/", new Route() {
            public Object answer(Map<String, String> p, String path) throws JSONException {
                return new JSONObject().put("echo", path);
            }
        });
        route("/user_center/migrate_code/generate", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal {
                game(p);
                device(p);
                String user = require(p, "user_id");
                if (!tokens.containsKey(user)) {
                    throw new Refusal(ERR_LOGIN_INVALID, "unknown user");
                }
                return "<html><body><p id=\"migrate_code\">" + newId("code") + "</p></body></html>";
            }
        });
    }

    public static MpayServer start(int port) throws IOException {
        MpayServer s = new MpayServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves this game from now on. */
    public synchronized void addGame(String gameId) {
        games.add(gameId);
    }

    /** A user logged in with this token, as the login paths record it. */
    public synchronized String addUser(String token) {
        String id = newId("user");
        tokens.put(id, token);
        return id;
    }

    private JSONObject entrance(String key, String text) throws JSONException {
        return new JSONObject().put("key", key).put("text", text).put("status", 1);
    }

    private String newId(String kind) {
        return kind + "-" + (++lastId);
    }

    private static String require(Map<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(ERR_INVALID_PARAMS, "missing " + key);
        }
        return value;
    }

    private void game(Map<String, String> p) throws Refusal {
        if (!games.contains(require(p, "game_id"))) {
            throw new Refusal(ERR_UNKNOWN_GAME, "unknown game");
        }
    }

    private void device(Map<String, String> p) throws Refusal {
        if (!devices.contains(require(p, "device_id"))) {
            throw new Refusal(ERR_DEVICE, "unknown device");
        }
    }

    private void user(Map<String, String> p) throws Refusal {
        String token = tokens.get(require(p, "user_id"));
        if (token == null || !token.equals(p.get("token"))) {
            throw new Refusal(ERR_LOGIN_INVALID, "login invalid");
        }
    }

    private void route(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(read(exchange.getRequestBody()), "UTF-8")));
                int status = 200;
                Object answer;
                try {
                    synchronized (MpayServer.this) {
                        answer = route.answer(params, exchange.getRequestURI().getPath());
                    }
                } catch (Refusal r) {
                    status = 400;
                    answer = "{\"code\":" + r.code + ",\"reason\":" + JSONObject.quote(r.getMessage()) + "}";
                } catch (JSONException e) {
                    status = 500;
                    answer = "{\"code\":10001,\"reason\":\"server error\"}";
                }
                byte[] body = answer.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", answer instanceof String && status == 200 ? "text/html" : "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
