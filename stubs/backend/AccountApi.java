/*
 * Stand-in for the app's REST backend (see Backend.java): accounts, sessions and device
 * registration ids (/authapi/..., /devices).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class AccountApi {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int MIN_PASSWORD = 6;

    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    // ---- sign-up, sign-in, sign-out ----

    /** POST /authapi/register: e-mail sign-up; answers the new session (login_response). */
    Reply register(Call call) {
        String email = call.required("email", "Please enter your e-mail").toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) {
            throw Refused.bad("Please enter a valid e-mail");
        }
        String password = call.fields.get("password") == null ? "" : call.fields.get("password");
        if (password.length() < MIN_PASSWORD) {
            throw Refused.bad("The password must have at least " + MIN_PASSWORD + " characters");
        }
        String first = call.required("first_name", "Please enter your first name");
        String last = call.required("last_name", "Please enter your last name");
        if (findByEmail(email) != null) {
            throw Refused.bad("An account with this e-mail already exists");
        }
        JsonObject u = newUser(call, email, first, last);
        u.addProperty("password", store.hashPassword(password));
        u.addProperty("provider", "email");
        u.addProperty("activated", false);
        // The sign-up form cannot be sent without ticking the terms and the privacy policy.
        JsonObject accepted = Json.objOf(u, "accepted");
        accepted.addProperty("terms_version", Json.str(store.seedObject("documents").getAsJsonObject("terms"), "version"));
        accepted.addProperty("policy_version", Json.str(store.seedObject("documents").getAsJsonObject("policy"), "version"));
        String activation = store.secret();
        store.activationTokens.put(activation, Json.str(u, "id"));
        System.out.println("backend: activation link for " + email + ": " + call.baseUrl + "/confirmation/" + activation);
        return Reply.ok("Your account was created. We sent you an e-mail to activate it", login(call, u));
    }

    /**
     * POST /authapi/register/express: an account from an e-mail alone (a booking made without an
     * account); it has no password until one is chosen through /authapi/recovery. Answers the
     * new session (login_response).
     */
    Reply registerExpress(Call call) {
        String email = call.required("email", "Please enter your e-mail").toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) {
            throw Refused.bad("Please enter a valid e-mail");
        }
        if (findByEmail(email) != null) {
            throw Refused.bad("An account with this e-mail already exists; please sign in");
        }
        JsonObject u = newUser(call, email, call.text("first_name"), call.text("last_name"));
        u.addProperty("password", "");
        u.addProperty("provider", "email");
        u.addProperty("activated", false);
        String activation = store.secret();
        store.activationTokens.put(activation, Json.str(u, "id"));
        System.out.println("backend: activation link for " + email + ": " + call.baseUrl + "/confirmation/" + activation);
        return Reply.ok("Your account was created. We sent you an e-mail to activate it", login(call, u));
    }

    /** POST /authapi/login: e-mail and password; answers a new session (login_response). */
    Reply login(Call call) {
        String email = call.required("email", "Please enter your e-mail").toLowerCase(Locale.ROOT);
        String password = call.fields.get("password") == null ? "" : call.fields.get("password");
        JsonObject u = findByEmail(email);
        if (u == null || !Store.checkPassword(password, Json.str(u, "password"))) {
            throw Refused.bad("Wrong e-mail or password");
        }
        if (Json.str(u, "status").equals("CANCELLED")) {
            throw Refused.bad("This account was closed");
        }
        return Reply.ok("Welcome back", login(call, u));
    }

    /** POST /authapi/login/social/facebook: finds the account by Facebook id (or e-mail), or creates it. */
    Reply facebook(Call call) {
        String uid = call.required("provider_uid", "Missing Facebook user id");
        String providerToken = call.required("provider_token", "Missing Facebook token");
        String email = call.text("email").toLowerCase(Locale.ROOT);
        JsonObject u = null;
        for (JsonObject x : store.users.values()) {
            if (Json.str(x, "facebook_id").equals(uid)) {
                u = x;
            }
        }
        if (u == null && !email.isEmpty()) {
            u = findByEmail(email);
        }
        String message = "Welcome back";
        if (u == null) {
            if (!EMAIL.matcher(email).matches()) {
                throw Refused.bad("Your Facebook account has no valid e-mail");
            }
            u = newUser(call, email, call.text("first_name"), call.text("last_name"));
            u.addProperty("provider", "facebook");
            message = "Your account was created";
        }
        if (Json.str(u, "status").equals("CANCELLED")) {
            throw Refused.bad("This account was closed");
        }
        u.addProperty("facebook_id", uid);
        u.addProperty("provider_token", providerToken);
        u.addProperty("provider_token_expire", call.text("provider_token_expire"));
        // Facebook vouches for the e-mail address.
        u.addProperty("activated", true);
        return Reply.ok(message, login(call, u));
    }

    /** POST /authapi/register/activation/{token}: activates the account the e-mailed link names. */
    Reply activate(Call call) {
        String userId = store.activationTokens.remove(call.param("token"));
        JsonObject u = userId == null ? null : store.users.get(userId);
        if (u == null) {
            throw Refused.bad("This activation link is not valid or was already used");
        }
        u.addProperty("activated", true);
        return Reply.ok("Your account is now active", store.profile(u));
    }

    /** POST /authapi/logout: ends this session and forgets the device's push id (extra_data.gcm.prev_token). */
    Reply logout(Call call) {
        JsonObject u = call.user();
        if (call.has("extra_data")) {
            JsonObject gcm = gcmOf(Json.parseObjectField("extra_data", call.text("extra_data")));
            String prev = Json.str(gcm, "prev_token");
            if (!prev.isEmpty()) {
                Json.arr(u, "gcm_tokens").remove(new JsonPrimitive(prev));
            }
        }
        store.closeSession(call.token);
        return Reply.ok("You signed out", null);
    }

    /** POST /authapi/token/refresh: trades the refresh token for a new access token (RefreshToken). */
    Reply refresh(Call call) {
        String refresh = call.required("refresh_token", "Missing refresh token");
        String userId = store.refreshTokens.get(refresh);
        JsonObject u = userId == null ? null : store.users.get(userId);
        if (u == null || Json.str(u, "status").equals("CANCELLED")) {
            throw Refused.unauthorized();
        }
        // The old pair stops working once it has been traded.
        store.refreshTokens.remove(refresh);
        store.accessTokens.entrySet().removeIf(e -> Json.str(e.getValue(), "refresh_token").equals(refresh));
        JsonObject session = store.openSession(userId);
        session.addProperty("provider", Json.str(u, "provider"));
        session.addProperty("provider_token", Json.str(u, "provider_token"));
        return Reply.ok("Session renewed", session);
    }

    /** POST /authapi/recovery: starts a password reset for the e-mail (the link is e-mailed). */
    Reply recovery(Call call) {
        String email = call.required("email", "Please enter your e-mail").toLowerCase(Locale.ROOT);
        JsonObject u = findByEmail(email);
        if (u == null || Json.str(u, "status").equals("CANCELLED")) {
            throw Refused.bad("There is no account with this e-mail");
        }
        System.out.println("backend: password reset e-mail for " + email);
        return Reply.ok("We sent you an e-mail to choose a new password", null);
    }

    // ---- the profile ----

    /** GET /authapi/users: the signed-in user's profile and preferences. */
    Reply getUser(Call call) {
        return Reply.ok(ownProfile(call.user()));
    }

    /**
     * POST /authapi/users: updates the profile fields sent (names, contact, place, language,
     * timezone, description, preferences as JSON text, a picture as img-0-*), or closes the
     * account with cancel_account=1.
     */
    Reply updateUser(Call call) {
        JsonObject u = call.user();
        if (call.flag("cancel_account")) {
            u.addProperty("status", "CANCELLED");
            u.addProperty("cancel_date", Store.utc(store.now()));
            store.closeAllSessions(Json.str(u, "id"));
            return Reply.ok("Your account was closed", null);
        }
        String[] plain = {"first_name", "last_name", "address", "phone", "city", "state", "country", "description", "timezone"};
        for (String f : plain) {
            if (call.has(f)) {
                u.addProperty(f, call.text(f));
            }
        }
        if (call.has("language")) {
            String lang = call.text("language").toLowerCase(Locale.ROOT);
            if (!lang.matches("[a-z]{2}")) {
                throw Refused.bad("Unknown language " + lang);
            }
            u.addProperty("language", lang);
        }
        if (call.has("email")) {
            String email = call.text("email").toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(email).matches()) {
                throw Refused.bad("Please enter a valid e-mail");
            }
            JsonObject other = findByEmail(email);
            if (other != null && other != u) {
                throw Refused.bad("An account with this e-mail already exists");
            }
            u.addProperty("email", email);
        }
        if (call.has("password")) {
            String password = call.fields.get("password");
            if (password.length() < MIN_PASSWORD) {
                throw Refused.bad("The password must have at least " + MIN_PASSWORD + " characters");
            }
            u.addProperty("password", store.hashPassword(password));
        }
        if (call.has("preferences")) {
            JsonObject sent = Json.parseObjectField("preferences", call.text("preferences"));
            JsonObject prefs = Json.objOf(u, "preferences");
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
                prefs.add(e.getKey(), e.getValue());
            }
        }
        JsonObject picture = store.imageSet(call, 0);
        if (picture != null) {
            JsonArray images = new JsonArray();
            images.add(picture);
            u.add("images", images);
        }
        return Reply.ok("Your profile was saved", ownProfile(u));
    }

    // ---- push registration ids ----

    /**
     * POST /authapi/users/devices: the signed-in user's device push id; extra_data =
     * {"gcm":{"prev_token","new_token"},"os","os_version"}. Answers the ids now on file.
     */
    Reply userDevice(Call call) {
        JsonObject u = call.user();
        JsonObject extra = Json.parseObjectField("extra_data", call.required("extra_data", "Missing device data"));
        applyPushIds(u, extra);
        return Reply.ok("Device registered", Json.obj("gcm", Json.obj("tokens", Json.copy(Json.arr(u, "gcm_tokens")))));
    }

    /** POST /devices: the push id of a device used without an account (same extra_data). */
    Reply anonymousDevice(Call call) {
        JsonObject extra = Json.parseObjectField("extra_data", call.required("extra_data", "Missing device data"));
        JsonObject gcm = gcmOf(extra);
        String prev = Json.str(gcm, "prev_token");
        String next = Json.str(gcm, "new_token");
        String current = next.isEmpty() ? prev : next;
        if (current.isEmpty()) {
            throw Refused.bad("Missing push registration id");
        }
        if (!next.isEmpty() && !prev.isEmpty()) {
            store.anonymousDevices.remove(prev);
        }
        JsonObject device = Json.obj("token", current, "os", Json.str(extra, "os"), "os_version", Json.str(extra, "os_version"),
                "created", Store.utc(store.now()));
        store.anonymousDevices.put(current, device);
        return Reply.ok("Device registered", device);
    }

    // ---- helpers ----

    private JsonObject findByEmail(String email) {
        for (JsonObject u : store.users.values()) {
            if (Json.str(u, "email").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject newUser(Call call, String email, String first, String last) {
        String id = store.newId();
        JsonObject u = Json.obj("id", id, "email", email, "first_name", first, "last_name", last,
                "address", "", "phone", "", "city", "", "state", "", "country", "", "description", "",
                "language", call.language, "timezone", "", "cancel_date", "", "created", Store.utc(store.now()),
                "status", "ACTIVE", "sessions", 0);
        u.add("images", new JsonArray());
        u.add("gcm_tokens", new JsonArray());
        String lat = call.text("latitude");
        String lng = call.text("longitude");
        if (!lat.isEmpty() && !lng.isEmpty()) {
            try {
                JsonObject place = store.placeNear(Double.parseDouble(lat), Double.parseDouble(lng));
                if (place != null) {
                    u.addProperty("city", Json.str(place, "city"));
                    u.addProperty("state", Json.str(place, "state"));
                    u.addProperty("country", Json.str(place, "country"));
                    u.addProperty("timezone", Json.str(place, "timezone"));
                }
            } catch (NumberFormatException e) {
                throw Refused.bad("Invalid location");
            }
        }
        if (call.has("seller_code")) {
            u.addProperty("seller_code", call.text("seller_code"));
        }
        u.add("preferences", defaultPreferences(Json.str(u, "country")));
        store.users.put(id, u);
        return u;
    }

    /**
     * The seed's default preferences plus min_amount_payout for the account's country (the US
     * when unknown): {COUNTRY: {CUR: "CUR:amount"}} for each currency used there.
     */
    private JsonObject defaultPreferences(String country) {
        JsonObject prefs = Json.copy(store.seedObject("default_preferences"));
        String c = country.isEmpty() ? "US" : country;
        JsonObject perCurrency = new JsonObject();
        JsonArray codes = store.seedObject("currencies").getAsJsonArray(c);
        JsonObject minimums = store.seedObject("payout_minimums");
        if (codes != null) {
            for (JsonElement code : codes) {
                String cur = code.getAsString();
                if (minimums.has(cur)) {
                    perCurrency.addProperty(cur, cur + ":" + Json.str(minimums, cur));
                }
            }
        }
        prefs.add("min_amount_payout", Json.obj(c, perCurrency));
        if (!c.equals("US")) {
            prefs.addProperty("metrics", "km");
        }
        return prefs;
    }

    /** Opens a session and builds the login_response _data the app reads. */
    private JsonObject login(Call call, JsonObject u) {
        if (call.has("extra_data")) {
            applyPushIds(u, Json.parseObjectField("extra_data", call.text("extra_data")));
        }
        int sessions = (int) Json.num(u, "sessions");
        u.addProperty("sessions", sessions + 1);
        JsonObject data = store.profile(u);
        data.addProperty("rating", Json.str(data, "rating"));
        data.remove("count_rating");
        data.remove("sum_rating");
        data.addProperty("user", Json.str(u, "id"));
        JsonObject session = store.openSession(Json.str(u, "id"));
        for (Map.Entry<String, JsonElement> e : session.entrySet()) {
            data.add(e.getKey(), e.getValue());
        }
        data.addProperty("activated", Json.bool(u, "activated"));
        data.addProperty("first_login", sessions == 0);
        data.add("extra_data", Json.obj("gcm", Json.obj("tokens", Json.copy(Json.arr(u, "gcm_tokens")))));
        data.add("preferences", Json.copy(Json.objOf(u, "preferences")));
        return data;
    }

    private JsonObject ownProfile(JsonObject u) {
        JsonObject p = store.profile(u);
        p.addProperty("activated", Json.bool(u, "activated"));
        p.add("preferences", Json.copy(Json.objOf(u, "preferences")));
        p.add("extra_data", Json.obj("gcm", Json.obj("tokens", Json.copy(Json.arr(u, "gcm_tokens")))));
        return p;
    }

    private static JsonObject gcmOf(JsonObject extra) {
        JsonElement g = extra.get("gcm");
        return g != null && g.isJsonObject() ? g.getAsJsonObject() : new JsonObject();
    }

    /**
     * Keeps the device's push id on the account: new_token replaces prev_token; with no
     * new_token, prev_token is the device's current id. A device id leaves the anonymous list
     * once an account holds it.
     */
    private void applyPushIds(JsonObject u, JsonObject extra) {
        JsonObject gcm = gcmOf(extra);
        String prev = Json.str(gcm, "prev_token");
        String next = Json.str(gcm, "new_token");
        JsonArray tokens = Json.arr(u, "gcm_tokens");
        String current = prev;
        if (!next.isEmpty()) {
            tokens.remove(new JsonPrimitive(prev));
            current = next;
        }
        if (!current.isEmpty()) {
            if (!tokens.contains(new JsonPrimitive(current))) {
                tokens.add(new JsonPrimitive(current));
            }
            store.anonymousDevices.remove(current);
            store.anonymousDevices.remove(prev);
        }
        if (extra.has("os")) {
            u.addProperty("os", Json.str(extra, "os"));
        }
        if (extra.has("os_version")) {
            u.addProperty("os_version", Json.str(extra, "os_version"));
        }
    }
}
