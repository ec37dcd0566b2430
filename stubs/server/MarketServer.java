/*
 * Stand-in for the marketplace server the app talks to. Everything is kept in memory; it is
 * meant for tests and local runs. It does the real work for the endpoints the app calls:
 * accounts, OTP login, JWT-shaped tokens, vendors, products, the map and fragmented video
 * upload. SMS sending and the video AI (face blurring, detection) are plain stand-ins: the OTP
 * code is returned as dev_code, and a joined video is marked completed at once, with no faces
 * and no detections.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MarketServer {

    private static final long ACCESS_TTL_S  = 3600;               // 1 hour
    private static final long REFRESH_TTL_S = 30L * 24 * 3600;    // 30 days
    private static final String TOKEN_INVALID = "401 TOKEN_INVALID";
    private static final Pattern REPROCESS = Pattern.compile("/api/v1/video/([^/]+)/reprocess");
    private static final Pattern BOUNDARY  = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME  = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];

    // All state below is guarded by "this".
    private final Map<String, User> users = new HashMap<>();                 // by phone
    private final Map<String, String> otpCodes = new HashMap<>();            // phone -> code
    private final Map<String, Session> sessions = new HashMap<>();           // by access token
    private final Map<String, JSONObject> vendors = new LinkedHashMap<>();   // by user id
    private final Map<String, List<JSONObject>> products = new HashMap<>();  // by vendor id
    private final Map<String, Upload> uploads = new HashMap<>();             // user|vendor|total
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();    // by video id
    private final Map<String, byte[]> videoData = new HashMap<>();           // joined bytes by id

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String phone;
        String firstName = "", lastName = "";
        byte[] salt;
        byte[] passwordHash;   // null for accounts made by SMS login
        User(String phone) { this.phone = phone; }
    }

    private static final class Session {
        final String userId;
        final long exp;
        Session(String userId, long exp) { this.userId = userId; this.exp = exp; }
    }

    private static final class Upload {
        final byte[][] parts;
        String filename = "";
        Upload(int total) { parts = new byte[total][]; }
    }

    /** An error answer: HTTP status plus the "error" text. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    // ── Life cycle ────────────────────────────────────────────────────────────

    /** Starts at once on 127.0.0.1; port 0 picks a free port. */
    public MarketServer(int port) throws IOException {
        random.nextBytes(key);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The joined bytes of an uploaded video, or null if there is no such video. */
    public synchronized byte[] videoBytes(String videoId) {
        byte[] data = videoData.get(videoId);
        return data == null ? null : data.clone();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println("Marketplace stand-in listening on " + new MarketServer(port).url());
    }

    // ── HTTP plumbing ─────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            // The body is read outside the lock, so a large upload does not hold up other calls.
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            synchronized (this) {
                out = route(ex.getRequestMethod(), uri.getPath(), query(uri.getRawQuery()),
                            ex.getRequestHeaders(), body).toString();
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error("JSON inválido: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error("Error interno: " + e);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject route(String method, String path, Map<String, String> q, Headers h,
                             byte[] body) throws Exception {
        switch (method + " " + path) {
            case "POST /api/auth/send-otp":     return sendOtp(json(body));
            case "POST /api/auth/verify-otp":   return verifyOtp(json(body));
            case "POST /api/auth/register":     return register(json(body));
            case "POST /api/auth/login":        return login(json(body));
            case "GET /api/v1/map":             return map(q);
            case "GET /api/v1/vendor/profile":  return ok(vendorOf(auth(h)));
            case "PUT /api/v1/vendor/profile":  return updateProfile(auth(h), json(body));
            case "POST /api/v1/vendor/claim":   return claim(auth(h), json(body));
            case "GET /api/v1/products":        return listProducts(auth(h), q);
            case "POST /api/v1/products":       return addProduct(auth(h), json(body));
            case "POST /api/v1/video/upload":
                return upload(auth(h), q, h.getFirst("Content-Type"), body);
            case "GET /api/v1/videos":          return listVideos(auth(h));
            default: break;
        }
        Matcher m = REPROCESS.matcher(path);
        if (method.equals("POST") && m.matches()) return reprocess(auth(h), m.group(1));
        throw new Fail(404, "No encontrado: " + method + " " + path);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static String error(String message) {
        return "{\"success\":false,\"error\":" + JSONObject.quote(message) + "}";
    }

    private static int intParam(Map<String, String> q, String name, int fallback) throws Fail {
        String v = q.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try { return Integer.parseInt(v); }
        catch (NumberFormatException e) { throw new Fail(400, "Parámetro inválido: " + name); }
    }

    private static double doubleParam(Map<String, String> q, String name) throws Fail {
        String v = q.get(name);
        try { if (v != null) return Double.parseDouble(v); }
        catch (NumberFormatException e) { /* refused below */ }
        throw new Fail(400, "Parámetro inválido: " + name);
    }

    private static String required(JSONObject b, String name) throws Fail {
        String v = b.optString(name, "").trim();
        if (v.isEmpty()) throw new Fail(400, "Falta el campo " + name);
        return v;
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    private JSONObject sendOtp(JSONObject b) throws Exception {
        String phone = required(b, "phone");
        String code = String.format("%06d", random.nextInt(1_000_000));
        otpCodes.put(phone, code);
        // Stand-in for the SMS: the code comes back in the answer.
        return new JSONObject().put("success", true).put("message", "Código enviado")
                               .put("dev_code", code);
    }

    private JSONObject verifyOtp(JSONObject b) throws Exception {
        String phone = required(b, "phone");
        String code = required(b, "code");
        String expected = otpCodes.get(phone);
        if (expected == null || !expected.equals(code)) throw new Fail(400, "Código incorrecto");
        otpCodes.remove(phone);   // one use only
        // SMS login also signs up a new phone.
        User u = users.get(phone);
        if (u == null) {
            u = new User(phone);
            users.put(phone, u);
        }
        return tokens(u);
    }

    private JSONObject register(JSONObject b) throws Exception {
        String phone = required(b, "phone");
        String password = b.optString("password", "");
        if (password.length() < 8) throw new Fail(400, "Contraseña de al menos 8 caracteres");
        if (users.containsKey(phone)) throw new Fail(409, "Ya existe una cuenta con ese teléfono");
        User u = new User(phone);
        u.firstName = required(b, "first_name");
        u.lastName = required(b, "last_name");
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.passwordHash = hash(u.salt, password);
        users.put(phone, u);
        return tokens(u);
    }

    private JSONObject login(JSONObject b) throws Exception {
        User u = users.get(b.optString("phone", "").trim());
        String password = b.optString("password", "");
        if (u == null || u.passwordHash == null
                || !MessageDigest.isEqual(u.passwordHash, hash(u.salt, password))) {
            throw new Fail(401, "Teléfono o contraseña incorrectos");
        }
        return tokens(u);
    }

    private JSONObject tokens(User u) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        String access = jwt(u.id, "access", now, now + ACCESS_TTL_S);
        sessions.put(access, new Session(u.id, now + ACCESS_TTL_S));
        JSONObject t = new JSONObject()
            .put("access_token", access)
            .put("refresh_token", jwt(u.id, "refresh", now, now + REFRESH_TTL_S));
        return ok(new JSONObject().put("tokens", t));
    }

    /** header.payload.signature, base64url without padding, signed with HMAC-SHA256. */
    private String jwt(String sub, String type, long iat, long exp) throws Exception {
        JSONObject payload = new JSONObject().put("sub", sub).put("type", type)
            .put("iat", iat).put("exp", exp).put("jti", UUID.randomUUID().toString());
        String signing = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return signing + "." + b64(mac.doFinal(signing.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user id behind a valid "Authorization: Bearer" access token. */
    private String auth(Headers h) throws Fail {
        String header = h.getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ")
            ? header.substring(7).trim() : "";
        Session s = sessions.get(token);
        if (s != null && s.exp <= System.currentTimeMillis() / 1000L) {
            sessions.remove(token);
            s = null;
        }
        if (s == null) throw new Fail(401, TOKEN_INVALID);
        return s.userId;
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hash(byte[] salt, String password) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt);
        return md.digest(password.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ── Vendors and map ───────────────────────────────────────────────────────

    private JSONObject vendorOf(String userId) throws Fail {
        JSONObject v = vendors.get(userId);
        if (v == null) throw new Fail(404, "No tienes un negocio registrado");
        return v;
    }

    private JSONObject claim(String userId, JSONObject b) throws Exception {
        if (vendors.containsKey(userId)) throw new Fail(409, "Ya tienes un negocio registrado");
        String name = required(b, "business_name");
        double[] loc = location(b);
        JSONObject v = new JSONObject().put("id", UUID.randomUUID().toString())
            .put("business_name", name).put("category", b.optString("category", ""))
            .put("description", b.optString("description", ""))
            .put("is_verified", false).put("total_sales", 0).put("rating", 0).put("commission_rate", 10)
            .put("lat", loc[0]).put("lng", loc[1]).put("city", "").put("state", "");
        vendors.put(userId, v);
        products.put(v.getString("id"), new ArrayList<JSONObject>());
        return ok(v);
    }

    private JSONObject updateProfile(String userId, JSONObject b) throws Exception {
        JSONObject v = vendorOf(userId);
        double[] loc = location(b);
        v.put("lat", loc[0]).put("lng", loc[1]);
        return ok(v);
    }

    private static double[] location(JSONObject b) throws Fail {
        JSONObject loc = b.optJSONObject("location");
        double lat = loc == null ? Double.NaN : loc.optDouble("lat", Double.NaN);
        double lng = loc == null ? Double.NaN : loc.optDouble("lng", Double.NaN);
        // NaN fails both comparisons, so a missing coordinate is refused too.
        if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) {
            throw new Fail(400, "Ubicación inválida: se requiere location {lat, lng}");
        }
        return new double[] {lat, lng};
    }

    private JSONObject map(Map<String, String> q) throws Exception {
        double swLat = doubleParam(q, "sw_lat"), swLng = doubleParam(q, "sw_lng");
        double neLat = doubleParam(q, "ne_lat"), neLng = doubleParam(q, "ne_lng");
        int limit = intParam(q, "limit", 200);
        JSONArray out = new JSONArray();
        for (JSONObject v : vendors.values()) {
            if (out.length() >= limit) break;
            double lat = v.getDouble("lat"), lng = v.getDouble("lng");
            if (lat < swLat || lat > neLat || lng < swLng || lng > neLng) continue;
            out.put(new JSONObject().put("id", v.getString("id"))
                .put("business_name", v.getString("business_name")).put("lat", lat).put("lng", lng)
                .put("city", v.getString("city")).put("state", v.getString("state"))
                .put("rating", v.getDouble("rating")).put("is_verified", v.getBoolean("is_verified"))
                .put("product_count", products.get(v.getString("id")).size()));
        }
        return ok(new JSONObject().put("vendors", out));
    }

    // ── Products ──────────────────────────────────────────────────────────────

    private JSONObject addProduct(String userId, JSONObject b) throws Exception {
        JSONObject v = vendorOf(userId);
        String name = required(b, "name");
        double price = b.optDouble("unit_price", Double.NaN);
        if (!(price > 0)) throw new Fail(400, "El precio debe ser mayor que 0");
        int quantity = b.optInt("quantity_available", 0);
        if (quantity < 0) throw new Fail(400, "La cantidad no puede ser negativa");
        // The web panel may send metadata; needs_price_update defaults to false.
        JSONObject meta = b.optJSONObject("metadata");
        if (meta == null) meta = new JSONObject();
        if (!meta.has("needs_price_update")) meta.put("needs_price_update", false);
        JSONObject p = new JSONObject().put("id", UUID.randomUUID().toString())
            .put("vendor_id", v.getString("id")).put("name", name)
            .put("category", b.optString("category", "")).put("unit", b.optString("unit", ""))
            .put("unit_price", price).put("quantity_available", quantity)
            .put("currency", b.optString("currency", "MXN"))
            .put("minimum_order", b.optInt("minimum_order", 1))
            .put("listing_type", b.optString("listing_type", "regular"))
            .put("is_organic", b.optBoolean("is_organic", false))
            .put("is_local", b.optBoolean("is_local", false))
            .put("description", b.optString("description", ""))
            .put("status", "active").put("metadata", meta);
        if (b.has("discount_price")) p.put("discount_price", b.optDouble("discount_price", 0));
        products.get(v.getString("id")).add(p);
        return ok(p);
    }

    private JSONObject listProducts(String userId, Map<String, String> q) throws Exception {
        String vendorId = q.get("vendor_id");
        if (vendorId == null || vendorId.isEmpty()) vendorId = vendorOf(userId).getString("id");
        int limit = intParam(q, "limit", 50);
        List<JSONObject> list = products.get(vendorId);
        JSONArray out = new JSONArray();
        // Newest first.
        for (int i = list == null ? -1 : list.size() - 1; i >= 0 && out.length() < limit; i--) {
            out.put(list.get(i));
        }
        return ok(out);
    }

    // ── Videos ────────────────────────────────────────────────────────────────

    private JSONObject upload(String userId, Map<String, String> q, String contentType,
                              byte[] body) throws Exception {
        String vendorId = vendorOf(userId).getString("id");
        if (!vendorId.equals(q.get("vendor_id"))) throw new Fail(403, "Ese negocio no es tuyo");
        int total = intParam(q, "total_fragments", -1);
        int index = intParam(q, "fragment_index", -1);
        if (total < 1 || index < 0 || index >= total) throw new Fail(400, "Fragmento fuera de rango");

        Matcher bm = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!bm.find()) throw new Fail(400, "Se esperaba multipart/form-data con boundary");
        String[] filename = new String[1];
        byte[] data = filePart(body, bm.group(1), filename);
        if (!sha256Hex(data).equalsIgnoreCase(q.getOrDefault("checksum", ""))) {
            throw new Fail(400, "El checksum SHA-256 del fragmento no coincide");
        }

        String key = userId + "|" + vendorId + "|" + total;
        Upload up = uploads.get(key);
        if (up == null) {
            up = new Upload(total);
            uploads.put(key, up);
        }
        up.parts[index] = data;
        if (index == 0 || up.filename.isEmpty()) up.filename = filename[0];
        int received = 0;
        for (byte[] part : up.parts) if (part != null) received++;
        JSONObject d = new JSONObject().put("fragment_index", index)
            .put("received", received).put("total_fragments", total);
        if (received < total) return ok(d);

        // All fragments are in: join them in index order.
        uploads.remove(key);
        long t0 = System.nanoTime();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : up.parts) joined.write(part, 0, part.length);
        byte[] video = joined.toByteArray();
        String id = UUID.randomUUID().toString();
        // Stand-in for the video AI: done at once, no faces, no detections.
        JSONObject v = new JSONObject().put("id", id).put("vendor_id", vendorId)
            .put("status", "completed").put("original_filename", up.filename)
            .put("file_size", video.length)
            .put("created_at", LocalDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
            .put("faces_detected", 0).put("processing_time_ms", (System.nanoTime() - t0) / 1_000_000)
            .put("error_message", "")
            .put("detection_summary", new JSONObject().put("count", 0).put("classes", new JSONArray()));
        videos.put(id, v);
        videoData.put(id, video);
        return ok(d.put("video", v));
    }

    /** The bytes of the multipart field "file"; its filename goes into filename[0]. */
    private static byte[] filePart(byte[] body, String boundary, String[] filename) throws Fail {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, blank, start);
            if (headEnd < 0) break;
            int dataEnd = indexOf(body, end, headEnd + 4);
            if (dataEnd < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                Matcher fn = FILENAME.matcher(headers);
                filename[0] = fn.find() ? fn.group(1) : "video";
                return Arrays.copyOfRange(body, headEnd + 4, dataEnd);
            }
            pos = dataEnd + 2;
        }
        throw new Fail(400, "Falta el campo multipart \"file\"");
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    private JSONObject listVideos(String userId) throws Exception {
        String vendorId = vendorOf(userId).getString("id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject v : videos.values()) if (vendorId.equals(v.getString("vendor_id"))) mine.add(v);
        JSONArray out = new JSONArray();
        for (int i = mine.size() - 1; i >= 0; i--) out.put(mine.get(i));   // newest first
        return ok(out);
    }

    private JSONObject reprocess(String userId, String videoId) throws Exception {
        JSONObject v = videos.get(videoId);
        if (v == null || !vendorOf(userId).getString("id").equals(v.getString("vendor_id"))) {
            throw new Fail(404, "Video no encontrado");
        }
        String status = v.getString("status");
        if (!status.equals("completed") && !status.equals("failed")) {
            throw new Fail(409, "Solo se reprocesan videos completados o con error");
        }
        // The stand-in AI does not run again: the video stays "processing".
        v.put("status", "processing").put("error_message", "");
        return ok(v);
    }
}
