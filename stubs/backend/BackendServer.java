// Stand-in for the app's REST backend (the v1/... endpoints of AccountsService, DevicesService,
// UsersService and TimeAndTokenHelper), which can't be had here. Users, accounts, device links and
// one-time codes live in memory; the device inventory and its readings come from DATA_FILE.
// Request secrets are rebuilt as Params signs them through SecretHashGenerator and checked with
// HmacSha256 (SecretHashGenerator itself logs through android.util.Log, so it is not called here).
package backend;

import com.google.gson.Gson;
import com.obtarel.raqeb.randomizer.Generator;
import com.obtarel.raqeb.randomizer.ObfuscationLogic;
import com.obtarel.raqeb.security.HmacSha256;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles each request by parsing the query string and form body, then running route while holding
 * the lock on this object, so only one request at a time touches the in-memory maps. Routing turns
 * a path such as /v1/users/abc/token into a method-plus-pattern key. A Fail becomes its own status
 * code and any other exception becomes 500; every answer, including errors, is sent as JSON. Most
 * routes need a token from the token route, which lasts an hour, and signed routes also check a
 * secret keyed by the user's password. The constructor loads DATA_FILE, and url and stop work only
 * after start.
 */
public class BackendServer {

    public static final String DATA_FILE = "stubs/backend/devices.properties";
    private static final long TOKEN_LIFETIME = 3600;
    private static final long CODE_LIFETIME = 15 * 60;
    private static final int CODE_TRIES = 3;
    private static final List<String> SETTINGS = Arrays.asList("height", "width", "length", "shape",
            "title", "latitude", "longitude", "density", "liquid_type", "unit", "alert",
            "alert_repeat_period", "threshold", "alert_repeat", "alert_type");
    private static final List<String> INT_SETTINGS = Arrays.asList("alert", "alert_repeat_period",
            "threshold", "alert_repeat", "alert_type");

    private final Map<String, UserRec> users = new HashMap<>();
    private final Map<String, AccountRec> accounts = new HashMap<>();
    private final Map<String, DeviceRec> devices = new LinkedHashMap<>();
    private final Map<String, CodeRec> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final String registrationKey;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() throws IOException {
        // The shared registration key, made the way RegisterDeviceActivity makes it.
        registrationKey = new Generator().generate("aSDk1HKnUPn7K4TXWYt8x0hrsMRlJvIgvm1F7ycQU1018dEOwme4kDNKWE5zZgv1",
                ObfuscationLogic.arrShiftCount, ObfuscationLogic.arrShiftType);
        loadDevices();
    }

    /** Port from -Dbackend.port, else any free port. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer().start(Integer.getInteger("backend.port", 0));
        System.out.println("Backend stand-in listening at " + backend.url());
    }

    /** Listens on 127.0.0.1; port 0 takes any free port. */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Base url for ServiceGenerator.baseUrl, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void loadDevices() throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        long loaded = now();
        for (String id : p.getProperty("devices").split(",")) {
            id = id.trim();
            DeviceRec d = new DeviceRec(id.toLowerCase(Locale.US), p.getProperty(id + ".puk"), p.getProperty(id + ".type"),
                    p.getProperty(id + ".signal"), Integer.parseInt(p.getProperty(id + ".status")));
            for (String reading : p.getProperty(id + ".readings").split(",")) {
                String[] r = reading.trim().split(":");
                d.readings.put(loaded - Long.parseLong(r[0]) * 60, Double.parseDouble(r[1]));
            }
            devices.put(d.id, d);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, form, auth);
            }
        } catch (Fail f) {
            code = f.code;
            answer = message(f.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = message(String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String method, String path, Map<String, String> q, Map<String, String> f, String auth) throws Exception {
        // e.g. "/v1/users/abc/token" -> "GET users/{id}/token" with id "abc"
        String[] s = path.replaceAll("^/+|/+$", "").split("/");
        if (s.length < 2 || !s[0].equals("v1"))
            throw new Fail(404, "Not found");
        String id = s.length == 4 ? s[2] : null;
        String key = method + " " + s[1] + (id != null ? "/{id}/" + s[3] : s.length == 3 ? "/" + s[2] : "");
        String ts = f.containsKey("timestamp") ? f.get("timestamp") : q.get("timestamp");
        switch (key) {
            case "GET timestamp":
                return map("timestamp", now());
            case "POST users/register":
                return registerUser(f, ts);
            case "GET users/{id}/token": {
                UserRec u = users.get(id);
                if (u == null)
                    throw new Fail(404, "Unknown user");
                checkSecret(u.password, q.get("secret"), "GET", "/v1/users/" + id + "/token", ts);
                String token = randomHex(16);
                u.tokens.put(token, now() + TOKEN_LIFETIME);
                return map("token", token);
            }
            case "PUT users/{id}/update": {
                UserRec u = auth(id, auth);
                checkSecret(u.password, f.get("secret"), "PUT", "/v1/users/" + id + "/update", ts);
                for (String field : Arrays.asList("push_notification_id", "language", "device_info"))
                    if (f.containsKey(field))
                        u.info.put(field, f.get(field));
                return message("User updated");
            }
            case "GET users/{id}/devices": {
                UserRec u = auth(id, auth);
                return devicesAnswer(owned(u.id), u, null);
            }
            case "GET accounts/{id}/devices": {
                UserRec u = auth(q.get("user_id"), auth);
                if (!id.equals(u.accountId))
                    throw new Fail(403, "Not logged in to this account");
                return devicesAnswer(owned(id), u, null);
            }
            case "GET devices/data": {
                UserRec u = auth(q.get("user_id"), auth);
                String chart = q.get("chart");
                if (chart != null && !Arrays.asList("day", "week", "month").contains(chart))
                    throw new Fail(400, "Unknown chart");
                List<DeviceRec> list = new ArrayList<>();
                for (String deviceId : required(q, "devices").split(","))
                    list.add(linkedDevice(u, deviceId.trim()));
                return devicesAnswer(list, u, chart);
            }
            case "POST devices/verify":
            case "POST devices/connect": {
                UserRec u = auth(f.get("user_id"), auth);
                String deviceId = required(f, "device_id"), puk = required(f, "puk");
                checkSecret(u.password, f.get("secret"), "POST", "/v1/devices/" + s[2], ts, deviceId, puk, u.id);
                DeviceRec d = device(deviceId);
                if (!HmacSha256.getHashCode(d.puk, u.password).substring(0, 8).equals(puk))
                    throw new Fail(405, "Wrong PUK");
                if (s[2].equals("verify"))
                    return d.configured ? map("device", settings(d)) : map();
                connect(u, d, f);
                return message("Device connected");
            }
            case "POST devices/disconnect": {
                UserRec u = auth(f.get("user_id"), auth);
                String deviceId = required(f, "device_id");
                checkSecret(u.password, f.get("secret"), "POST", "/v1/devices/disconnect", ts, deviceId, u.id);
                String owner = owner(u, f.get("account_id"));
                if (!device(deviceId).owners.remove(owner))
                    throw new Fail(404, "Device not connected");
                return message("Device disconnected");
            }
            case "PUT devices/{id}/update": {
                UserRec u = auth(f.get("user_id"), auth);
                checkSecret(u.password, f.get("secret"), "PUT", "/v1/devices/" + id + "/update", ts, u.id);
                DeviceRec d = linkedDevice(u, id);
                for (String field : SETTINGS)
                    if (f.containsKey(field))
                        d.settings.put(field, checked(field, f.get(field)));
                return message("Device updated");
            }
            case "POST devices/migration": {
                UserRec u = auth(f.get("user_id"), auth);
                String accountId = required(f, "account_id"), list = required(f, "devices");
                checkSecret(u.password, f.get("secret"), "POST", "/v1/devices/migration", ts, accountId, list, u.id);
                String owner = owner(u, accountId);
                int moved = 0;
                for (String deviceId : list.split(",")) {
                    DeviceRec d = devices.get(deviceId.trim().toLowerCase(Locale.US));
                    if (d != null && d.owners.remove(u.id)) {
                        d.owners.add(owner);
                        moved++;
                    }
                }
                return message(moved + " devices moved");
            }
            case "POST accounts/register":
            case "POST accounts/login":
            case "POST accounts/logout":
            case "POST accounts/forget":
            case "POST accounts/reset":
                return account(s[2], auth(f.get("user_id"), auth), f, ts);
            default:
                throw new Fail(404, "Not found");
        }
    }

    private Object registerUser(Map<String, String> f, String ts) throws Exception {
        String imei = f.containsKey("imei") ? f.get("imei") : "";
        checkSecret(registrationKey, f.get("secret"), "POST", "/v1/users/register", ts, required(f, "client_type"), imei);
        UserRec u = new UserRec(randomHex(8), randomHex(16));
        u.info.put("imei", imei);
        users.put(u.id, u);
        return map("user_id", u.id, "password", u.password,
                "secret", HmacSha256.getHashCode(u.id + u.password, registrationKey).substring(0, 8));
    }

    private Object account(String action, UserRec u, Map<String, String> f, String ts) throws Exception {
        String path = "/v1/accounts/" + action;
        if (action.equals("logout")) {
            String accountId = required(f, "account_id");
            checkSecret(u.password, f.get("secret"), "POST", path, ts, accountId, u.id);
            if (!accountId.equals(u.accountId))
                throw new Fail(404, "Not logged in");
            u.accountId = null;
            return message("Logged out");
        }
        String email = required(f, "email");
        AccountRec account = null;
        for (AccountRec a : accounts.values())
            if (a.email.equalsIgnoreCase(email))
                account = a;
        if (action.equals("register")) {
            String password = required(f, "password");
            checkSecret(u.password, f.get("secret"), "POST", path, ts, email, password);
            if (account != null)
                throw new Fail(406, "E-mail already registered");
            account = new AccountRec(randomHex(8), email, password);
            account.info.put("name", f.get("name"));
            account.info.put("phone", f.get("phone"));
            accounts.put(account.id, account);
        } else if (action.equals("login")) {
            String password = required(f, "password");
            checkSecret(u.password, f.get("secret"), "POST", path, ts, email, password, u.id);
            if (account == null || !account.password.equals(password))
                throw new Fail(404, "Wrong e-mail or password");
        } else if (action.equals("forget")) {
            checkSecret(u.password, f.get("secret"), "POST", path, ts, email, u.id);
            if (account == null)
                throw new Fail(404, "Unknown e-mail");
            CodeRec code = new CodeRec(String.format(Locale.US, "%06d", random.nextInt(1000000)), now() + CODE_LIFETIME);
            codes.put(account.id, code);
            // Stands in for the e-mail that carries the code.
            System.out.println("[backend] one-time code for " + account.email + ": " + code.code);
            return message("Code sent");
        } else {
            String code = required(f, "code"), password = required(f, "password");
            checkSecret(u.password, f.get("secret"), "POST", path, ts, email, u.id, code, password);
            if (account == null)
                throw new Fail(404, "Unknown e-mail");
            CodeRec sent = codes.get(account.id);
            if (sent == null)
                throw new Fail(406, "Wrong code");
            if (sent.tries >= CODE_TRIES)
                throw new Fail(408, "Too many tries");
            if (now() > sent.expires)
                throw new Fail(407, "Code expired");
            if (!sent.code.equals(code)) {
                sent.tries++;
                throw new Fail(406, "Wrong code");
            }
            codes.remove(account.id);
            account.password = password;
        }
        u.accountId = account.id;
        return map("account_id", account.id, "secret", HmacSha256.getHashCode(account.id, u.password).substring(0, 8));
    }

    private void connect(UserRec u, DeviceRec d, Map<String, String> f) throws Fail {
        String height = f.get("height");
        d.settings.put("height", height == null || height.isEmpty() ? "300" : checked("height", height));
        d.settings.put("density", f.containsKey("density") ? f.get("density") : "1.0");
        for (String field : Arrays.asList("width", "length"))
            d.settings.put(field, f.containsKey(field) ? checked(field, f.get(field)) : null);
        for (String field : Arrays.asList("shape", "title", "liquid_type", "latitude", "longitude"))
            d.settings.put(field, f.containsKey(field) ? f.get(field) : "");
        d.configured = true;
        d.owners.add(owner(u, f.get("account_id")));
    }

    /** The account when one is named (it must be the user's), else the user. */
    private String owner(UserRec u, String accountId) throws Fail {
        if (accountId == null || accountId.isEmpty())
            return u.id;
        if (!accountId.equals(u.accountId))
            throw new Fail(403, "Not logged in to this account");
        return accountId;
    }

    private List<DeviceRec> owned(String owner) {
        List<DeviceRec> list = new ArrayList<>();
        for (DeviceRec d : devices.values())
            if (d.owners.contains(owner))
                list.add(d);
        return list;
    }

    private DeviceRec device(String deviceId) throws Fail {
        DeviceRec d = devices.get(deviceId.toLowerCase(Locale.US));
        if (d == null)
            throw new Fail(404, "Unknown device");
        return d;
    }

    /** A device connected to the user or to the user's account. */
    private DeviceRec linkedDevice(UserRec u, String deviceId) throws Fail {
        DeviceRec d = device(deviceId);
        if (!d.owners.contains(u.id) && (u.accountId == null || !d.owners.contains(u.accountId)))
            throw new Fail(404, "Device not connected");
        return d;
    }

    private UserRec auth(String userId, String token) throws Fail {
        UserRec u = userId == null ? null : users.get(userId);
        if (u != null && token != null) {
            Long expires = u.tokens.get(token);
            for (Iterator<Long> it = u.tokens.values().iterator(); it.hasNext(); )
                if (it.next() < now())
                    it.remove();
            if (expires != null && expires >= now())
                return u;
        }
        throw new Fail(401, "Missing or stale token");
    }

    /** Rebuilds "METHOD+path+field+field..." and checks the sent HMAC-SHA256 of it. */
    private static void checkSecret(String key, String secret, String method, String path, String... fields) throws Exception {
        StringBuilder message = new StringBuilder(method).append('+').append(path);
        for (String field : fields)
            message.append('+').append(field);
        if (secret == null || !HmacSha256.getHashCode(message.toString(), key).equals(secret))
            throw new Fail(403, "Wrong secret");
    }

    private Map<String, Object> devicesAnswer(List<DeviceRec> list, UserRec u, String chart) throws Exception {
        List<Map<String, Object>> answer = new ArrayList<>();
        for (DeviceRec d : list) {
            Map<String, Object> m = settings(d);
            m.put("type", d.type);
            m.put("signal_strength", d.signal);
            m.put("device_status", d.status);
            Map.Entry<Long, Double> last = d.readings.floorEntry(now());
            if (last != null) {
                Map<String, Object> measure = measure(d.settings, last.getValue());
                String time = String.valueOf(last.getKey());
                m.put("measure", measure);
                m.put("last_measure", String.format(Locale.US, "%.1f", last.getValue()));
                m.put("last_measure_timestamp", time);
                // As SecretHashGenerator.getDeviceSecretHash computes it with the user's password.
                m.put("secret", HmacSha256.getHashCode(d.id + measure.get("tank") + measure.get("filled")
                        + measure.get("percentage") + time, u.password).substring(0, 8));
            }
            if (chart != null)
                m.put("chart", chart(d, chart));
            answer.add(m);
        }
        return map("devices", answer);
    }

    private static Map<String, Object> settings(DeviceRec d) {
        Map<String, Object> m = map("device_id", d.id);
        for (String field : SETTINGS) {
            String value = d.settings.get(field);
            m.put(field, value != null && INT_SETTINGS.contains(field) ? Integer.valueOf(value) : value);
        }
        return m;
    }

    /**
     * Tank and filled are litres when the shape's dimensions (cm) give a volume, else the height
     * and the level in cm; a level above the height overflows.
     */
    private static Map<String, Object> measure(Map<String, String> s, double level) {
        double height = number(s.get("height"));
        double tank = volume(s, height);
        boolean isVolume = tank > 0;
        double filled = isVolume ? volume(s, Math.min(level, height)) : Math.max(0, Math.min(level, height));
        if (!isVolume)
            tank = height;
        return map("volume", isVolume, "tank", format(tank), "filled", format(filled),
                "percentage", format(tank > 0 ? filled * 100 / tank : 0), "overflow", level > height);
    }

    /** Litres held up to the given level, or 0 when the shape lacks a dimension. */
    private static double volume(Map<String, String> s, double level) {
        double h = number(s.get("height")), w = number(s.get("width")), l = number(s.get("length"));
        double y = Math.max(0, Math.min(level, h)), r, cm3;
        String shape = s.get("shape") == null || s.get("shape").isEmpty() ? "rectangle" : s.get("shape");
        if (h <= 0 || w <= 0 || (shape.equals("rectangle") && l <= 0))
            return 0;
        switch (shape) {
            case "rectangle":
                cm3 = w * l * y;
                break;
            case "v_cylinder":
                cm3 = Math.PI * w * w / 4 * y;
                break;
            case "h_cylinder": // height is the diameter, width the length
                cm3 = segment(h / 2, y) * w;
                break;
            case "h_capsule": // height is the diameter, width the whole length
                r = h / 2;
                cm3 = segment(r, y) * Math.max(0, w - 2 * r) + cap(r, y);
                break;
            case "v_capsule": // width is the diameter
                r = Math.min(w, h) / 2;
                double body = h - 2 * r;
                if (y <= r)
                    cm3 = cap(r, y);
                else if (y <= r + body)
                    cm3 = cap(r, r) + Math.PI * r * r * (y - r);
                else
                    cm3 = 4 * Math.PI * r * r * r / 3 + Math.PI * r * r * body - cap(r, h - y);
                break;
            default:
                return 0;
        }
        return cm3 / 1000;
    }

    /** Area of a circle of radius r filled to depth y. */
    private static double segment(double r, double y) {
        return r * r * Math.acos((r - y) / r) - (r - y) * Math.sqrt(Math.max(0, 2 * r * y - y * y));
    }

    /** Volume of a sphere of radius r filled to depth y. */
    private static double cap(double r, double y) {
        return Math.PI * y * y * (3 * r - y) / 3;
    }

    /**
     * Points of the period: day = one per hour of the last 24 hours, week / month = one per UTC day
     * of the last 7 / 30 days; t = time of the slot's latest reading, i = slot, v = mean level as
     * measured (litres or cm).
     */
    private List<Map<String, Object>> chart(DeviceRec d, String period) {
        long now = now(), slot = period.equals("day") ? 3600 : 86400;
        long first = period.equals("day") ? (now - 24 * 3600) / slot : now / slot - (period.equals("week") ? 6 : 29);
        TreeMap<Long, double[]> slots = new TreeMap<>(); // slot -> {sum, count, latest time}
        for (Map.Entry<Long, Double> e : d.readings.headMap(now, true).entrySet()) {
            long k = e.getKey() / slot;
            if (k < first)
                continue;
            double[] acc = slots.computeIfAbsent(k, x -> new double[3]);
            acc[0] += e.getValue();
            acc[1]++;
            acc[2] = e.getKey();
        }
        List<Map<String, Object>> points = new ArrayList<>();
        for (Map.Entry<Long, double[]> e : slots.entrySet()) {
            double[] acc = e.getValue();
            points.add(map("t", String.valueOf((long) acc[2]), "i", String.valueOf(e.getKey() - first),
                    "v", measure(d.settings, acc[0] / acc[1]).get("filled")));
        }
        return points;
    }

    private static String checked(String field, String value) throws Fail {
        try {
            if (INT_SETTINGS.contains(field))
                Integer.parseInt(value);
            else if (!value.isEmpty() && Arrays.asList("height", "width", "length").contains(field))
                Double.parseDouble(value);
            return value;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad " + field);
        }
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static String required(Map<String, String> f, String name) throws Fail {
        String value = f.get(name);
        if (value == null || value.isEmpty())
            throw new Fail(400, "Missing " + name);
        return value;
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> message(String text) {
        return map("message", text);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class UserRec {
        final String id, password;
        final Map<String, Long> tokens = new HashMap<>(); // token -> expiry
        final Map<String, String> info = new HashMap<>();
        String accountId;

        UserRec(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private static class AccountRec {
        final String id, email;
        final Map<String, String> info = new HashMap<>();
        String password;

        AccountRec(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    private static class CodeRec {
        final String code;
        final long expires;
        int tries;

        CodeRec(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private static class DeviceRec {
        final String id, puk, type, signal;
        final int status;
        final TreeMap<Long, Double> readings = new TreeMap<>(); // unix seconds -> level in cm
        final Map<String, String> settings = new HashMap<>();
        final Set<String> owners = new HashSet<>(); // user and account ids
        boolean configured;

        DeviceRec(String id, String puk, String type, String signal, int status) {
            this.id = id;
            this.puk = puk;
            this.type = type;
            this.signal = signal;
            this.status = status;
            String[] defaults = {"height", "300", "density", "1.0", "unit", "l", "alert", "1",
                    "alert_repeat_period", "4", "threshold", "25", "alert_repeat", "1", "alert_type", "0",
                    "shape", "", "title", "", "latitude", "", "longitude", "", "liquid_type", ""};
            for (int i = 0; i < defaults.length; i += 2)
                settings.put(defaults[i], defaults[i + 1]);
        }
    }
}
