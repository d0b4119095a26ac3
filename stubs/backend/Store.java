/*
 * Stand-in for the app's REST backend (see Backend.java): the in-memory state and the seed data.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Everything the backend holds. Reference data comes from the seed file; the rest is created by
 * requests. Handlers run one at a time (the server locks the store around each call), so the
 * maps need no further locking.
 */
final class Store {

    static final String DATE_TIME = "dd/MM/yyyy HH:mm:ss";
    static final long ACCESS_TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;

    final JsonObject seed;

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** access token -> {user, expires (epoch ms)} */
    final Map<String, JsonObject> accessTokens = new LinkedHashMap<>();
    /** refresh token -> user id */
    final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** push registration id of a device without an account -> {token, os, os_version, created} */
    final Map<String, JsonObject> anonymousDevices = new LinkedHashMap<>();
    /** one-time account activation tokens -> user id */
    final Map<String, String> activationTokens = new LinkedHashMap<>();
    final Map<String, JsonObject> badges = new LinkedHashMap<>();
    final Map<String, JsonObject> garages = new LinkedHashMap<>();
    final Map<String, JsonObject> budgets = new LinkedHashMap<>();
    final Map<String, JsonObject> reservations = new LinkedHashMap<>();
    final Map<String, JsonObject> comments = new LinkedHashMap<>();
    final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    final Map<String, JsonObject> chargeMethods = new LinkedHashMap<>();
    /** one-time card nonce -> {ctype, brand, last4, exp_month, exp_year, holder_name, used} (never the number) */
    final Map<String, JsonObject> cardNonces = new LinkedHashMap<>();
    final Map<String, JsonObject> payoutMethods = new LinkedHashMap<>();
    final Map<String, JsonObject> wishlists = new LinkedHashMap<>();
    final Map<String, JsonObject> messages = new LinkedHashMap<>();
    /** uploaded images by file name */
    final Map<String, Upload> images = new LinkedHashMap<>();

    static final class Upload {
        final String contentType;
        final byte[] bytes;

        Upload(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long counter;
    private int numericCounter;

    Store(JsonObject seed) {
        this.seed = seed;
    }

    static JsonObject loadSeed(Path file) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            return new com.google.gson.JsonParser().parse(r).getAsJsonObject();
        }
    }

    JsonObject seedObject(String key) {
        return seed.getAsJsonObject(key);
    }

    JsonArray seedArray(String key) {
        return seed.getAsJsonArray(key);
    }

    /**
     * A global variable's value for a place, looked up as the app does:
     * regional[country][state][city], then [state]._default, then [country]._default, then value.
     * Null when the global is unknown.
     */
    JsonElement global(String name, String country, String state, String city) {
        for (JsonElement e : seedArray("globals")) {
            JsonObject g = e.getAsJsonObject();
            if (!Json.str(g, "name").equals(name)) {
                continue;
            }
            JsonObject regional = g.has("extra_data") && g.getAsJsonObject("extra_data").has("regional")
                    ? g.getAsJsonObject("extra_data").getAsJsonObject("regional") : new JsonObject();
            JsonObject c = regional.has(country) ? regional.getAsJsonObject(country) : null;
            JsonObject st = c != null && c.has(state) && c.get(state).isJsonObject() ? c.getAsJsonObject(state) : null;
            if (st != null && st.has(city)) {
                return st.get(city);
            }
            if (st != null && st.has("_default")) {
                return st.get("_default");
            }
            if (c != null && c.has("_default")) {
                return c.get("_default");
            }
            return g.get("value");
        }
        return null;
    }

    /** A numeric global for a place (e.g. minutes), or the fallback. */
    double globalNumber(String name, JsonObject place, double fallback) {
        JsonElement v = global(name, Json.str(place, "country"), Json.str(place, "state"), Json.str(place, "city"));
        try {
            return v == null ? fallback : Double.parseDouble(v.getAsString());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- bookings shared by garages, quotes and reservations ----

    static final String[] NOT_OCCUPYING = {"REJECTED", "CANCELLED_OWNER", "CANCELLED_RENTER", "EXPIRED"};

    /** A reservation holds a space unless it was refused, cancelled or expired. */
    static boolean occupying(JsonObject r) {
        String st = Json.str(r, "status");
        for (String x : NOT_OCCUPYING) {
            if (x.equals(st)) {
                return false;
            }
        }
        return true;
    }

    /** End of a reservation in epoch ms; an open-ended one lasts until it is terminated. */
    static long endOf(JsonObject r) {
        return r.has("end") && !r.get("end").isJsonNull() ? r.get("end").getAsLong() : Long.MAX_VALUE;
    }

    /** How many reservations of the garage hold a space during [start, end), one reservation excepted. */
    int overlapping(String garageId, long start, long end, String exceptId) {
        int n = 0;
        for (JsonObject r : reservations.values()) {
            if (Json.str(r, "garage").equals(garageId) && occupying(r) && !Json.str(r, "id").equals(exceptId)
                    && r.get("start").getAsLong() < end && endOf(r) > start) {
                n++;
            }
        }
        return n;
    }

    /**
     * Time moves reservations on: a request not answered before its start expires; an accepted
     * booking with a fixed end is charged (recorded as due; no billing service is contacted)
     * once its end has passed. Run before every request.
     */
    void tick() {
        long now = now();
        for (JsonObject r : reservations.values()) {
            String st = Json.str(r, "status");
            if (st.equals("REQUESTED") && r.get("start").getAsLong() <= now) {
                setReservationStatus(r, "EXPIRED", Json.str(r, "renter"));
            } else if (st.equals("ACCEPTED") && endOf(r) <= now) {
                setReservationStatus(r, "CHARGED", Json.str(r, "renter"));
            }
        }
    }

    /** Changes a reservation's status and marks it unread for the other party of whoever changed it. */
    void setReservationStatus(JsonObject r, String status, String notifyUser) {
        r.addProperty("status", status);
        r.addProperty("modified", utc(now()));
        JsonObject garage = garages.get(Json.str(r, "garage"));
        String owner = garage == null ? "" : Json.str(garage, "owner");
        String btype = notifyUser.equals(owner) ? "OWNER_RESERVATION" : "RENTER_RESERVATION";
        addBadge(notifyUser, btype, Json.str(r, "id"),
                Json.obj("GARAGE", Json.str(r, "garage"), "RESERVATION", Json.str(r, "id"), "STATUS", status));
    }

    void addBadge(String user, String btype, String btypeId, JsonObject extra) {
        String id = newId();
        badges.put(id, Json.obj("id", id, "user", user, "btype", btype, "btype_id", btypeId, "extra_data", extra,
                "created", utc(now())));
    }

    /** The user has seen the object: its marks are cleared. */
    void clearBadges(String user, String btypeId) {
        badges.entrySet().removeIf(e -> Json.str(e.getValue(), "user").equals(user)
                && Json.str(e.getValue(), "btype_id").equals(btypeId));
    }

    // ---- ids, secrets and clock ----

    /** A new object id: 24 hex digits (seconds since epoch, then a counter), never a substring of another. */
    String newId() {
        counter++;
        return String.format(Locale.ROOT, "%08x%016x", System.currentTimeMillis() / 1000, counter);
    }

    /** A new small integer id (for objects the app reads as int). */
    int newNumericId() {
        return ++numericCounter;
    }

    String secret() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x));
        }
        return sb.toString();
    }

    long now() {
        return System.currentTimeMillis();
    }

    // ---- dates: the server speaks "dd/MM/yyyy HH:mm:ss" in UTC ----

    static String utc(long millis) {
        return format(millis, TimeZone.getTimeZone("UTC"), DATE_TIME);
    }

    static String format(long millis, TimeZone tz, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(tz);
        return f.format(new Date(millis));
    }

    /**
     * Parses "d/M/yyyy H:m[:s]" (padded or not) in the given zone; null when the text is not a
     * date-time of that form.
     */
    static Long parse(String text, TimeZone tz) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        String[] patterns = {"d/M/yyyy H:m:s", "d/M/yyyy H:m", "d/M/yyyy"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
            f.setTimeZone(tz);
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(t, pos);
                if (d != null && pos.getIndex() == t.length()) {
                    return d.getTime();
                }
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        return null;
    }

    static Long parseUtc(String text) {
        return parse(text, TimeZone.getTimeZone("UTC"));
    }

    static TimeZone zone(String id) {
        if (id == null || id.isEmpty()) {
            return TimeZone.getTimeZone("UTC");
        }
        return TimeZone.getTimeZone(id);
    }

    // ---- passwords ----

    String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return "pbkdf2$10000$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, 10000));
    }

    static boolean checkPassword(String password, String stored) {
        if (stored == null || stored.isEmpty()) {
            return false;
        }
        String[] p = stored.split("\\$");
        if (p.length != 4) {
            return false;
        }
        byte[] salt = Base64.getDecoder().decode(p[2]);
        byte[] expected = Base64.getDecoder().decode(p[3]);
        return MessageDigest.isEqual(expected, pbkdf2(password, salt, Integer.parseInt(p[1])));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- sessions ----

    /** Opens a session for the user: a new access token (30 days) and a new refresh token. */
    JsonObject openSession(String userId) {
        String access = secret();
        String refresh = secret();
        long expires = now() + ACCESS_TOKEN_LIFE_MS;
        accessTokens.put(access, Json.obj("user", userId, "expires", expires, "refresh_token", refresh));
        refreshTokens.put(refresh, userId);
        return Json.obj("accesstoken", access, "refresh_token", refresh, "expiration", utc(expires));
    }

    JsonObject userForToken(String token) {
        JsonObject t = accessTokens.get(token);
        if (t == null) {
            return null;
        }
        if (t.get("expires").getAsLong() < now()) {
            accessTokens.remove(token);
            return null;
        }
        JsonObject u = users.get(Json.str(t, "user"));
        if (u == null || Json.str(u, "status").equals("CANCELLED")) {
            return null;
        }
        return u;
    }

    /** Ends one session: the access token and its refresh token stop working. */
    void closeSession(String accessToken) {
        JsonObject t = accessTokens.remove(accessToken);
        if (t != null) {
            refreshTokens.remove(Json.str(t, "refresh_token"));
        }
    }

    /** Ends every session of a user. */
    void closeAllSessions(String userId) {
        accessTokens.entrySet().removeIf(e -> Json.str(e.getValue(), "user").equals(userId));
        refreshTokens.entrySet().removeIf(e -> e.getValue().equals(userId));
    }

    // ---- users as other objects show them ----

    /**
     * A user as the app's AccountInfo reads it (garage owner, reservation renter, message
     * partner): contact and place fields, images and the rating computed from comments about
     * the user.
     */
    JsonObject profile(JsonObject user) {
        JsonObject p = Json.pick(user, "id", "email", "first_name", "last_name", "address", "phone", "city", "state",
                "country", "language", "timezone", "cancel_date", "created", "description");
        p.add("extra_data", new JsonObject());
        p.add("images", Json.copy(Json.arr(user, "images")));
        addRating(p, "user", Json.str(user, "id"));
        return p;
    }

    /** Adds rating (average, 0 when none), count_rating and sum_rating from the comments about a user or garage. */
    void addRating(JsonObject target, String kind, String id) {
        int count = 0;
        int sum = 0;
        for (JsonObject c : comments.values()) {
            if (Json.str(c, kind).equals(id)) {
                count++;
                sum += (int) Json.num(c, "rating");
            }
        }
        double avg = count == 0 ? 0 : Math.round(sum * 10.0 / count) / 10.0;
        target.addProperty("rating", avg);
        target.addProperty("count_rating", count);
        target.addProperty("sum_rating", sum);
    }

    String fullName(JsonObject user) {
        String first = Json.str(user, "first_name");
        String last = Json.str(user, "last_name");
        return first.isEmpty() ? last : (last.isEmpty() ? first : first + " " + last);
    }

    // ---- places: the small gazetteer in the seed ----

    /** The gazetteer place nearest to the point, if within its radius; null otherwise. */
    JsonObject placeNear(double lat, double lng) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement e : seedArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double km = distanceKm(lat, lng, Json.num(p, "latitude"), Json.num(p, "longitude"));
            if (km <= Json.num(p, "radius_km") && km < bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /** The gazetteer place whose city name (or one of its aliases) appears in the address text. */
    JsonObject placeInAddress(String address) {
        String a = address.toLowerCase(Locale.ROOT);
        JsonObject best = null;
        int bestLen = 0;
        for (JsonElement e : seedArray("places")) {
            JsonObject p = e.getAsJsonObject();
            JsonArray names = Json.arr(Json.copy(p), "aliases");
            names.add(new com.google.gson.JsonPrimitive(Json.str(p, "city")));
            for (JsonElement n : names) {
                String name = n.getAsString().toLowerCase(Locale.ROOT);
                if (!name.isEmpty() && a.contains(name) && name.length() > bestLen) {
                    best = p;
                    bestLen = name.length();
                }
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0088;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- images uploaded as img-0-large / img-0-mid / img-0-small parts ----

    /** Keeps an uploaded image and returns the URL it is served at. */
    String keepImage(Call call, Call.Upload upload) {
        String ext = upload.contentType.toLowerCase(Locale.ROOT).contains("png") ? ".png" : ".jpg";
        String name = newId() + ext;
        images.put(name, new Upload(upload.contentType.startsWith("image/") ? upload.contentType : (ext.equals(".png") ? "image/png" : "image/jpeg"), upload.bytes));
        return call.baseUrl + "/images/" + name;
    }

    /**
     * Reads the three sizes of picture number n (parts img-n-large, img-n-mid, img-n-small) from
     * a multipart call; null when none was sent. A missing size takes the next larger (or smaller) one.
     */
    JsonObject imageSet(Call call, int n) {
        Call.Upload large = call.files.get("img-" + n + "-large");
        Call.Upload mid = call.files.get("img-" + n + "-mid");
        Call.Upload small = call.files.get("img-" + n + "-small");
        if (large == null && mid == null && small == null) {
            return null;
        }
        String l = large == null ? null : keepImage(call, large);
        String m = mid == null ? null : keepImage(call, mid);
        String s = small == null ? null : keepImage(call, small);
        if (m == null) {
            m = l != null ? l : s;
        }
        if (l == null) {
            l = m;
        }
        if (s == null) {
            s = m;
        }
        return Json.obj("small", s, "mid", m, "large", l);
    }

    /** A seed-relative path ("/static/...") made absolute for the caller. */
    static String absolute(Call call, String pathOrUrl) {
        if (pathOrUrl.startsWith("/")) {
            return call.baseUrl + pathOrUrl;
        }
        return pathOrUrl;
    }
}
