// Stand-in for the mpay account server that com.netease.mpay.oversea talks to: a small HTTP server on 127.0.0.1.
package com.netease.hyxd.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the paths the SDK builds, from each request and what it holds in memory: the games it
 * serves with their login channels, the devices it has given ids, the users with their bound accounts,
 * migrate passwords and codes, and the logins it has answered. A request is its query
 * (GET) or its form body (POST); a good answer is a JSON object with status 200, a refusal is
 * {"code": n, "reason": text} with status 400, where n is one of the SDK's server codes
 * (RequestException). Start it with port 0 for a free port and point the game's host at host().
 */
public class MpayServer {
    public static final int ERR_INVALID_PARAMS = 1001;
    public static final int ERR_NO_ACCOUNT = 1301;
    public static final int ERR_DEVICE = 1302;
    public static final int ERR_LOGIN_INVALID = 1305;
    public static final int ERR_UNKNOWN_GAME = 1401;

    /** Channel codes of the SDK's LoginType, by the name its login path gives. */
    private static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        String[] names = {"guest", "", "google", "facebook", "twitter", "dmm", "steam", "amazon", "line", "line_game", "psn", "inherit", "nintendo", "wechat"};
        for (int i = 0; i < names.length; i++) {
            TYPES.put(names[i], i + 1);
        }
    }

    private static final String LOGIN = "/api/users/login/";
    /** The channels that log in through a web page of this server, at WEB_LOGIN + name. */
    private static final List<String> WEB_LOGINS = Arrays.asList("steam", "psn", "migrate_code");
    private static final String WEB_LOGIN = "/web/login/";

    /**
     * The login channels of the shipped game, as its config names them; "google:games" offers
     * Google through Play Games.
     */
    public static final String[] CHANNELS = {"guest", "google", "facebook", "twitter", "line", "line_v1", "amazon", "dmm", "wechat",
            "nintendo", "steam", "psn", "migrate_code"};

    private final HttpServer server;
    /** game id -> the login channels its config offers, in order */
    private final Map<String, List<String>> games = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final Map<String, User> users = new HashMap<>();
    /** "type code:account" -> user id */
    private final Map<String, String> accounts = new HashMap<>();
    /** "login type, scene, user id" of each login answered */
    private final List<String> logins = new ArrayList<>();
    /** login code of each browser session -> the Nintendo account of its device */
    private final Map<String, String> browserSessions = new HashMap<>();
    /** the login codes whose page the user signed in at */
    private final Set<String> browserSignIns = new HashSet<>();
    private int lastId;

    /** A user: its token, the login token of its last login and the accounts bound to it. */
    static class User {
        final String id;
        final String token;
        final String account;
        String loginToken;
        final Map<Integer, String> bound = new TreeMap<>();
        String migratePassword;
        String migrateCode;

        User(String id, String token, String account) {
            this.id = id;
            this.token = token;
            this.account = account;
        }

        JSONObject toJson() throws JSONException {
            JSONArray types = new JSONArray();
            JSONObject ids = new JSONObject();
            for (Map.Entry<Integer, String> e : bound.entrySet()) {
                types.put(e.getKey());
                ids.put("" + e.getKey(), new JSONArray().put(e.getValue()));
            }
            return new JSONObject().put("id", id).put("account", account).put("token", token).put("login_token", loginToken)
                    .put("bound_account_types", types).put("bound_account_ids", ids).put("notify_guest_bind", 0);
        }
    }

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
                JSONObject accountTypes = new JSONObject();
                List<String> channels = games.get(p.get("game_id"));
                for (int i = 0; i < channels.size(); i++) {
                    String[] channel = channels.get(i).split(":");
                    JSONObject config = new JSONObject().put("enable", true).put("priority", i + 1)
                            .put("api_type", channel.length > 1 ? channel[1] : null);
                    accountTypes.put(channel[0], WEB_LOGINS.contains(channel[0]) ? config.put("url", host() + WEB_LOGIN + channel[0]) : config);
                }
                JSONObject serverList = new JSONObject().put("expire", 3600).put("version", "1")
                        .put("domains", new JSONArray().put(host()));
                // The pages of this host may ask for the SDK token; market links open the store app.
                return new JSONObject().put("game_config", new JSONObject().put("account_type", accountTypes)
                        .put("server_list", serverList).put("text", new JSONObject())
                        .put("jsbridge_whitelist", new JSONArray().put(host().substring("http://".length()).replace(".", "\\.")))
                        .put("urlscheme_whitelist", new JSONArray().put("market://")));
            }
        });
        route("/api/games/user_center/config", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                JSONArray entrances = new JSONArray();
                if (p.containsKey("user_id")) {
                    String user = user(p);
                    entrances.put(entrance("switch", "Switch account")).put(entrance("bind", "Bind account"))
                            .put(entrance("new_game", "New game")).put(entrance("logout", "Log out"))
                            .put(entrance("migrate_code", "Migrate code").put("url", host() + "/user_center/migrate_code/generate?game_id="
                                    + p.get("game_id") + "&device_id=" + p.get("device_id") + "&user_id=" + user));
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
        loginRoutes();
        accountRoutes();
        paymentAndSyncRoutes();
        webRoutes();
        browserRoutes();
    }

    /**
     * The logins: /api/users/login/{type}, answering the user that the request names. A guest login
     * names its guest account, or none for a new guest; a token login names the user and its token.
     */
    private void loginRoutes() {
        route(LOGIN, new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                String type = path.substring(LOGIN.length());
                User user;
                if (type.equals("token")) {
                    user = users.get(user(p));
                } else if (type.equals("guest")) {
                    String account = p.get("account");
                    if (account != null && !accounts.containsKey(TYPES.get(type) + ":" + account)) {
                        throw new Refusal(ERR_NO_ACCOUNT, "unknown guest");
                    }
                    user = accountUser(TYPES.get(type), account != null ? account : newId("guest"));
                } else if (TYPES.containsKey(type)) {
                    String account = channelAccount(type, p);
                    user = p.containsKey("bind_user_id") ? bindUser(p, TYPES.get(type), account) : accountUser(TYPES.get(type), account);
                } else {
                    throw new Refusal(ERR_INVALID_PARAMS, "unknown login type " + type);
                }
                user.loginToken = newId("login");
                logins.add(type + " " + p.get("scene") + " " + user.id);
                return new JSONObject().put("user", user.toJson());
            }
        });
        // A guest bound to nothing else may be moved to another device with a migrate code.
        route("/api/users/guest/check", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                User user = tokenUser(p);
                return new JSONObject().put("success", user != null && user.bound.size() == 1 && user.bound.containsKey(TYPES.get("guest")));
            }
        });
        // The first call sets the guest's migrate password, later ones must give it again.
        route("/api/users/guest/migrate_code", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                User user = tokenUser(p);
                String password = require(p, "password");
                if (user == null) {
                    throw new Refusal(ERR_LOGIN_INVALID, "login invalid");
                }
                if (user.migratePassword != null && !user.migratePassword.equals(password)) {
                    throw new Refusal(ERR_INVALID_PARAMS, "wrong password");
                }
                user.migratePassword = password;
                if (user.migrateCode == null) {
                    user.migrateCode = newId("code");
                }
                return new JSONObject().put("id", user.id).put("message", user.migrateCode);
            }
        });
    }

    /**
     * The accounts bound to a user: /api/games/user/info lists them with a nickname each, and
     * /api/users/unbind takes one off, never the last one.
     */
    private void accountRoutes() {
        route("/api/games/user/info", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                User user = users.get(user(p));
                JSONObject bound = new JSONObject();
                for (Map.Entry<Integer, String> e : user.bound.entrySet()) {
                    bound.put("" + e.getKey(), new JSONObject().put("nickname", typeName(e.getKey()) + " " + e.getValue())
                            .put("ids", new JSONArray().put(e.getValue())));
                }
                return new JSONObject().put("user", new JSONObject().put("id", user.id).put("bound_accounts", bound));
            }
        });
        route("/api/users/unbind", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                User user = users.get(user(p));
                int type = Integer.parseInt(require(p, "account_type"));
                if (!user.bound.containsKey(type)) {
                    throw new Refusal(ERR_INVALID_PARAMS, "not bound");
                }
                if (user.bound.size() == 1) {
                    throw new Refusal(ERR_INVALID_PARAMS, "the last account cannot be unbound");
                }
                accounts.remove(type + ":" + user.bound.remove(type));
                return new JSONObject().put("user", user.toJson());
            }
        });
    }

    /** game order id -> the order created for it: "goods count price currency user", and whether it is paid */
    private final Map<String, String[]> orders = new TreeMap<>();
    /** "user receipt" of each receipt synced, and "user role info" of each role uploaded */
    private final List<String> receipts = new ArrayList<>();
    private final List<String> roles = new ArrayList<>();

    /**
     * Orders and their pay page, receipt sync and role upload, each for the user that the request
     * names with its token. An order stays unpaid until markPaid, a test's own call.
     */
    private void paymentAndSyncRoutes() {
        route("/api/orders/universal/create", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                String user = gameDeviceUser(p);
                String order = require(p, "game_order_id");
                orders.put(order, new String[]{require(p, "goods_id") + " " + require(p, "goods_count") + " " + require(p, "price")
                        + " " + require(p, "currency") + " " + user, "unpaid"});
                return new JSONObject().put("redirect_url", host() + "/orders/pay/" + order);
            }
        });
        route("/orders/pay/", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal {
                String[] order = orders.get(path.substring("/orders/pay/".length()));
                if (order == null) {
                    throw new Refusal(ERR_INVALID_PARAMS, "unknown order");
                }
                return "<html><body><p id=\"order\">" + order[0] + "</p><p id=\"status\">" + order[1] + "</p>"
                        + "<button onclick='alert(JSON.stringify({method: \"closeWindow\"}))'>Close</button></body></html>";
            }
        });
        route("/api/items/sync", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                String user = gameDeviceUser(p);
                JSONArray items = requireJson(p, "items", JSONArray.class);
                for (int i = 0; i < items.length(); i++) {
                    receipts.add(user + " " + items.get(i));
                }
                return new JSONObject().put("id", user);
            }
        });
        route("/api/roles/upload", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                String user = gameDeviceUser(p);
                JSONObject info = requireJson(p, "role_info", JSONObject.class);
                roles.add(user + " " + require(p, "role_id") + " " + info);
                return new JSONObject().put("data", info);
            }
        });
    }

    /**
     * A login in a bind scene binds the channel account to the user that bind_user_id and its
     * token name. An account bound to another user, or a second account of a type, is refused.
     */
    private User bindUser(Map<String, String> p, int type, String account) throws Refusal {
        User user = users.get(p.get("bind_user_id"));
        if (user == null || !user.token.equals(p.get("bind_user_token"))) {
            throw new Refusal(ERR_LOGIN_INVALID, "login invalid");
        }
        String owner = accounts.get(type + ":" + account);
        if (owner != null ? !owner.equals(user.id) : user.bound.containsKey(type)) {
            throw new Refusal(ERR_INVALID_PARAMS, "this " + typeName(type) + " account cannot be bound to this user");
        }
        user.bound.put(type, account);
        accounts.put(type + ":" + account, user.id);
        return user;
    }

    private static String typeName(int type) {
        for (Map.Entry<String, Integer> e : TYPES.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        return "" + type;
    }

    /** The user that the request names, on a game and device this server knows. */
    private String gameDeviceUser(Map<String, String> p) throws Refusal {
        game(p);
        device(p);
        return user(p);
    }

    /** The JSON array or object that this parameter holds. */
    private static <T> T requireJson(Map<String, String> p, String key, Class<T> type) throws Refusal {
        try {
            Object value = new JSONTokener(require(p, key)).nextValue();
            if (type.isInstance(value)) {
                return type.cast(value);
            }
        } catch (JSONException e) {
            // refused below
        }
        throw new Refusal(ERR_INVALID_PARAMS, key + " is no JSON " + type.getSimpleName());
    }

    /** The orders created so far, each as "gameOrderId goods count price currency user paid|unpaid". */
    public synchronized List<String> orders() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String[]> e : orders.entrySet()) {
            list.add(e.getKey() + " " + e.getValue()[0] + " " + e.getValue()[1]);
        }
        return list;
    }

    /** The player paid this order: from now on its pay page says so. */
    public synchronized void markPaid(String gameOrderId) {
        orders.get(gameOrderId)[1] = "paid";
    }

    /** The receipts synced so far, each as "user receipt-json". */
    public synchronized List<String> receipts() {
        return new ArrayList<>(receipts);
    }

    /** The roles uploaded so far, each as "user roleId role-json". */
    public synchronized List<String> roles() {
        return new ArrayList<>(roles);
    }

    /** user id -> the feedback it sent */
    private final Map<String, List<String>> feedback = new HashMap<>();

    /**
     * The SDK's web pages. A web login page (steam, psn, migrate_code) signs the player in with
     * the form it shows and hands the account to the SDK through the JS bridge. The migrate-code
     * page shows the user's code, the help pages a text for the game or the error, and
     * /api/feedback keeps what the user sent.
     */
    private void webRoutes() {
        route(WEB_LOGIN, new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                String type = path.substring(WEB_LOGIN.length());
                if (!WEB_LOGINS.contains(type)) {
                    throw new Refusal(ERR_INVALID_PARAMS, "no web login for " + type);
                }
                boolean migrate = type.equals("migrate_code");
                if (!p.containsKey(migrate ? "code" : "account")) {
                    return page(type, "<form onsubmit=\"signIn(this); return false;\">"
                            + (migrate ? "<input name=\"code\"><input name=\"password\" type=\"password\">" : "<input name=\"account\">")
                            + "<button>Sign in</button></form>" + SIGN_IN);
                }
                User user;
                if (migrate) {
                    user = migrateUser(require(p, "code"), p.get("password"));
                } else {
                    user = accountUser(TYPES.get(type), require(p, "account"));
                }
                user.loginToken = newId("login");
                logins.add(type + " " + p.get("scene") + " " + user.id);
                return new JSONObject().put("user", user.toJson());
            }
        });
        route("/user_center/migrate_code/generate", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal {
                game(p);
                device(p);
                User user = users.get(require(p, "user_id"));
                if (user == null) {
                    throw new Refusal(ERR_LOGIN_INVALID, "unknown user");
                }
                if (user.migrateCode == null) {
                    user.migrateCode = newId("code");
                }
                String code = user.migrateCode;
                return page("Migrate code", "<p id=\"migrate_code\">" + code + "</p>"
                        + button("Save", "saveMigrateCode", "{code: '" + code + "'}") + button("Copy", "saveToClipboard", "{content: '" + code + "'}")
                        + button("Screenshot", "screenShot", "{}"));
            }
        });
        route("/api/help/", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal {
                game(p);
                return page("Help", path.endsWith("/client") ? "<p>Help with error " + require(p, "error_code") + "</p>"
                        : "<p>Enjoying " + p.get("game_id") + "? Tell us in the store.</p>");
            }
        });
        route("/api/feedback", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                User user = users.get(require(p, "user_id"));
                String token = require(p, "token");
                if (user == null || !token.equals(user.token) && !token.equals(user.loginToken)) {
                    throw new Refusal(ERR_LOGIN_INVALID, "login invalid");
                }
                if (!feedback.containsKey(user.id)) {
                    feedback.put(user.id, new ArrayList<String>());
                }
                feedback.get(user.id).add(require(p, "content"));
                return new JSONObject();
            }
        });
    }

    /** The script of a sign-in form: it posts the form to the page's own address and hands the answer to the bridge. */
    private static final String SIGN_IN = "<script>function signIn(form) {"
            + " fetch(location.href, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(new FormData(form)).toString()})"
            + ".then(function (r) { return r.text().then(function (t) {"
            + " if (r.ok) { NMOJSBridge.Common.call('onUserLogin', {data: t}); }"
            + " else { var e = JSON.parse(t); NMOJSBridge.Common.call('onError', {code: e.code, message: e.reason}); } }); }); }</script>";

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + button("Close", "closeWindow", "{}") + "</body></html>";
    }

    private static String button(String text, String method, String params) {
        return "<button onclick=\"NMOJSBridge.Common.call('" + method + "', " + params + ")\">" + text + "</button>";
    }

    /** The user whose migrate code this is, with its password when it has one. */
    private User migrateUser(String code, String password) throws Refusal {
        for (User user : users.values()) {
            if (code.equals(user.migrateCode)) {
                if (user.migratePassword != null && !user.migratePassword.equals(password)) {
                    throw new Refusal(ERR_INVALID_PARAMS, "wrong password");
                }
                return user;
            }
        }
        throw new Refusal(ERR_NO_ACCOUNT, "unknown migrate code");
    }

    /** What the user sent as feedback, in order. */
    public synchronized List<String> feedback(String userId) {
        return feedback.containsKey(userId) ? new ArrayList<>(feedback.get(userId)) : new ArrayList<String>();
    }

    /**
     * The third-party logins. The SDKs' stand-ins sign in to LocalAccounts, so the token the
     * request carries names the account it was issued to; a token no stand-in issued is refused.
     * Nintendo's login code names a browser session whose page the user signed in at.
     */
    private String channelAccount(String type, Map<String, String> p) throws Refusal, JSONException {
        String token;
        if (type.equals("nintendo")) {
            String code = require(p, "login_code");
            if (!browserSignIns.remove(code)) {
                throw new Refusal(ERR_INVALID_PARAMS, "no sign-in for this login code");
            }
            return browserSessions.remove(code);
        } else if (type.equals("google")) {
            token = p.get("auth_code");
        } else if (type.equals("wechat")) {
            token = p.get("code");
        } else if (type.equals("dmm")) {
            token = new JSONObject(require(p, "dmm_token")).optString("access_token");
        } else if (type.equals("twitter")) {
            // OAuth Echo: the session's token is named in the credentials header.
            Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(
                    new JSONObject(require(p, "auth_credential")).optString("X-Verify-Credentials-Authorization"));
            token = m.find() ? m.group(1) : null;
        } else {
            token = p.get("access_token");
        }
        // Each SDK keeps its token under its name, or its name and app id ("line:<channel id>").
        for (Map.Entry<String, ?> signedIn : LocalAccounts.store().getAll().entrySet()) {
            if (signedIn.getValue().equals(token) && signedIn.getKey().split(":")[0].equals(type.replace("_", ""))) {
                return LocalAccounts.accountId(signedIn.getKey());
            }
        }
        throw new Refusal(ERR_INVALID_PARAMS, "invalid " + type + " token");
    }

    /**
     * A browser login: the session names its page, which stands in for Nintendo's sign-in page;
     * opening it signs in the device's Nintendo account.
     */
    private void browserRoutes() {
        route("/api/users/login/browser/session", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal, JSONException {
                game(p);
                device(p);
                String code = newId("browser");
                browserSessions.put(code, "nintendo-" + p.get("device_id"));
                return new JSONObject().put("url", host() + "/browser/login?login_code=" + code).put("login_code", code);
            }
        });
        route("/browser/login", new Route() {
            public Object answer(Map<String, String> p, String path) throws Refusal {
                String code = require(p, "login_code");
                if (!browserSessions.containsKey(code)) {
                    throw new Refusal(ERR_INVALID_PARAMS, "unknown login code");
                }
                browserSignIns.add(code);
                return "<html><body><p>Signed in as " + browserSessions.get(code) + ". Return to the game.</p></body></html>";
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

    /**
     * Serves this game from now on, offering these login channels (names as the game config gives
     * them, such as "guest", "facebook", "nintendo"); guest alone when none are given.
     */
    public synchronized void addGame(String gameId, String... channels) {
        games.put(gameId, Arrays.asList(channels.length > 0 ? channels : new String[]{"guest"}));
    }

    /** The logins answered so far, each as "type scene userId", such as "guest login user-3". */
    public synchronized List<String> logins() {
        return new ArrayList<>(logins);
    }

    /** The channel account the user was made for, or null. */
    public synchronized String account(String userId) {
        return users.get(userId).account;
    }

    /** The migrate code the user was given, or null. */
    public synchronized String migrateCode(String userId) {
        return users.get(userId).migrateCode;
    }

    /** The user that a channel account belongs to; a new user for an account not seen before. */
    private User accountUser(int type, String account) {
        String id = accounts.get(type + ":" + account);
        if (id != null) {
            return users.get(id);
        }
        User user = new User(newId("user"), newId("token"), account);
        user.bound.put(type, account);
        users.put(user.id, user);
        accounts.put(type + ":" + account, user.id);
        return user;
    }

    private User tokenUser(Map<String, String> p) throws Refusal {
        String token = require(p, "token");
        for (User user : users.values()) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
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
        if (!games.containsKey(require(p, "game_id"))) {
            throw new Refusal(ERR_UNKNOWN_GAME, "unknown game");
        }
    }

    private void device(Map<String, String> p) throws Refusal {
        if (!devices.contains(require(p, "device_id"))) {
            throw new Refusal(ERR_DEVICE, "unknown device");
        }
    }

    /** The id of the user the request names with its token. */
    private String user(Map<String, String> p) throws Refusal {
        User user = users.get(require(p, "user_id"));
        if (user == null || !user.token.equals(p.get("token"))) {
            throw new Refusal(ERR_LOGIN_INVALID, "login invalid");
        }
        return user.id;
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
