/*
 * Stand-in for the app's REST backend (see Backend.java): reference data from the seed file and
 * the start-up checks (/adm/globals, /currencies, /garages_amenities, /validations,
 * /terms_conditions, /privacy_policy, /parkevents, /notifications/badges, /images).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class ReferenceApi {

    private final Store store;

    ReferenceApi(Store store) {
        this.store = store;
    }

    /**
     * GET /adm/globals: the global variables [{id, name, value, description, extra_data}].
     * value is always text (JSON values are sent as their text); extra_data is an object whose
     * "regional" tree {COUNTRY: {_default, STATE: {_default, CITY}}} holds text leaves too.
     */
    Reply globals(Call call) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.seedArray("globals")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject item = Json.obj("id", Json.str(g, "id"), "name", Json.str(g, "name"),
                    "value", Json.str(g, "value"), "description", Json.str(g, "description"));
            JsonObject extra = g.has("extra_data") ? Json.copy(g.getAsJsonObject("extra_data")) : new JsonObject();
            if (extra.has("regional")) {
                for (Map.Entry<String, JsonElement> country : extra.getAsJsonObject("regional").entrySet()) {
                    JsonObject c = country.getValue().getAsJsonObject();
                    for (Map.Entry<String, JsonElement> part : c.entrySet()) {
                        if (part.getKey().equals("_default")) {
                            part.setValue(new JsonPrimitive(asText(part.getValue())));
                        } else {
                            for (Map.Entry<String, JsonElement> leaf : part.getValue().getAsJsonObject().entrySet()) {
                                leaf.setValue(new JsonPrimitive(asText(leaf.getValue())));
                            }
                        }
                    }
                }
            }
            item.add("extra_data", extra);
            out.add(item);
        }
        return Reply.ok(out);
    }

    /** GET /currencies: {COUNTRY: [currency codes]}. */
    Reply currencies(Call call) {
        return Reply.ok(Json.copy(store.seedObject("currencies")));
    }

    /** GET /garages_amenities: [{id, name, img}] with img as an absolute URL. */
    Reply amenities(Call call) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.seedArray("amenities")) {
            JsonObject a = Json.copy(e.getAsJsonObject());
            a.addProperty("img", Store.absolute(call, Json.str(a, "img")));
            out.add(a);
        }
        return Reply.ok(out);
    }

    /**
     * POST /validations (client, version; bearer optional): which app update and which
     * acceptances of the terms and the privacy policy the user must give (requirements) or may
     * give (updates), with the version and the URL of each in extra_data.
     */
    Reply validations(Call call) {
        JsonObject docs = store.seedObject("documents");
        JsonObject app = docs.getAsJsonObject("app");
        JsonObject terms = docs.getAsJsonObject("terms");
        JsonObject policy = docs.getAsJsonObject("policy");
        List<String> required = new ArrayList<>();
        List<String> suggested = new ArrayList<>();
        String clientVersion = call.text("version");
        if (!clientVersion.isEmpty()) {
            if (compareVersions(clientVersion, Json.str(app, "min_version")) < 0) {
                required.add("app_version");
            } else if (compareVersions(clientVersion, Json.str(app, "version")) < 0) {
                suggested.add("app_version");
            }
        }
        JsonObject user = call.optionalUser();
        if (user != null) {
            JsonObject accepted = Json.objOf(user, "accepted");
            String t = Json.str(accepted, "terms_version");
            if (t.isEmpty() || compareVersions(t, Json.str(terms, "min_version")) < 0) {
                required.add("terms_version");
            } else if (compareVersions(t, Json.str(terms, "version")) < 0) {
                suggested.add("terms_version");
            }
            String p = Json.str(accepted, "policy_version");
            // The app reads the policy as "policy_version" among requirements and
            // "privacy_version" among updates; its details are always under "policy_version".
            if (p.isEmpty() || compareVersions(p, Json.str(policy, "min_version")) < 0) {
                required.add("policy_version");
            } else if (compareVersions(p, Json.str(policy, "version")) < 0) {
                suggested.add("privacy_version");
            }
        }
        JsonObject extra = Json.obj(
                "app_version", Json.obj("version", Json.str(app, "version"), "url", Json.str(app, "url")),
                "terms_version", Json.obj("version", Json.str(terms, "version"), "url", call.baseUrl + "/terms_conditions"),
                "policy_version", Json.obj("version", Json.str(policy, "version"), "url", call.baseUrl + "/privacy_policy"));
        return Reply.ok(Json.obj("requirements", Json.strings(required), "updates", Json.strings(suggested), "extra_data", extra));
    }

    /** GET /terms_conditions: the current terms as an HTML document (the app shows it in a WebView). */
    Reply termsText(Call call) {
        return document("terms");
    }

    /** GET /privacy_policy: the current privacy policy as an HTML document. */
    Reply policyText(Call call) {
        return document("policy");
    }

    /** POST /terms_conditions (version): the signed-in user accepts that version of the terms. */
    Reply acceptTerms(Call call) {
        return accept(call, "terms", "terms_version", "terms and conditions");
    }

    /** POST /privacy_policy (version): the signed-in user accepts that version of the policy. */
    Reply acceptPolicy(Call call) {
        return accept(call, "policy", "policy_version", "privacy policy");
    }

    /** GET /notifications/badges: the signed-in user's unread marks [{id, user, btype, btype_id, extra_data}]. */
    Reply badges(Call call) {
        String uid = call.userId();
        JsonArray out = new JsonArray();
        for (JsonObject b : store.badges.values()) {
            if (Json.str(b, "user").equals(uid)) {
                out.add(Json.copy(b));
            }
        }
        return Reply.ok(out);
    }

    /** GET /parkevents: the coming events, soonest first. */
    Reply events(Call call) {
        call.user();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.seedArray("events")) {
            list.add(event(call, e.getAsJsonObject()));
        }
        list.sort((a, b) -> Long.compare(a.get("starts").getAsLong(), b.get("starts").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            o.remove("starts");
            out.add(o);
        }
        return Reply.ok(out);
    }

    /** GET /parkevents/{id}: one event. */
    Reply eventById(Call call) {
        for (JsonElement e : store.seedArray("events")) {
            if (Json.str(e.getAsJsonObject(), "id").equals(call.param("id"))) {
                JsonObject o = event(call, e.getAsJsonObject());
                o.remove("starts");
                return Reply.ok(o);
            }
        }
        throw Refused.notFound("Event");
    }

    /** GET /images/{name}: an uploaded picture. */
    Reply image(Call call) {
        Store.Upload u = store.images.get(call.param("name"));
        if (u == null) {
            throw Refused.notFound("Image");
        }
        return Reply.raw(u.contentType, u.bytes);
    }

    // ---- helpers ----

    /**
     * An event as the app's Events.DataEntity reads it. The seed gives its days as offsets from
     * today (in the event's zone), so its dates are always ahead; filters hold local wall times.
     */
    private JsonObject event(Call call, JsonObject seedEvent) {
        TimeZone tz = Store.zone(Json.str(seedEvent, "timezone"));
        long day = 24L * 3600 * 1000;
        long today = Store.parse(Store.format(store.now(), tz, "dd/MM/yyyy"), tz);
        long start = today + (long) Json.num(seedEvent, "starts_in_days") * day + seconds(Json.str(seedEvent, "start_time")) * 1000;
        long end = today + (long) Json.num(seedEvent, "ends_in_days") * day + seconds(Json.str(seedEvent, "end_time")) * 1000;
        JsonObject o = Json.pick(seedEvent, "id", "name", "address", "detail1", "detail2", "latitude", "longitude");
        JsonArray banner = new JsonArray();
        for (JsonElement b : Json.arr(Json.copy(seedEvent), "banner")) {
            String url = Store.absolute(call, b.getAsString());
            banner.add(Json.obj("small", url, "mid", url, "large", url));
        }
        o.add("banner", banner);
        o.add("filters", Json.obj("start_time", Store.format(start, tz, Store.DATE_TIME),
                "end_time", Store.format(end, tz, Store.DATE_TIME), "period", Json.str(seedEvent, "period")));
        o.addProperty("starts", start);
        return o;
    }

    private static long seconds(String hhmmss) {
        String[] p = hhmmss.split(":");
        long s = 0;
        for (int i = 0; i < 3; i++) {
            s = s * 60 + (i < p.length ? Long.parseLong(p[i]) : 0);
        }
        return s;
    }

    private Reply document(String key) {
        JsonObject doc = store.seedObject("documents").getAsJsonObject(key);
        return Reply.raw("text/html; charset=utf-8", Json.str(doc, "html").getBytes(StandardCharsets.UTF_8));
    }

    private Reply accept(Call call, String key, String field, String what) {
        JsonObject user = call.user();
        String version = call.required("version", "Missing version");
        JsonObject doc = store.seedObject("documents").getAsJsonObject(key);
        if (compareVersions(version, Json.str(doc, "version")) > 0) {
            throw Refused.bad("Unknown version " + version + " of the " + what);
        }
        Json.objOf(user, "accepted").addProperty(field, version);
        return Reply.ok("You accepted the " + what + " (version " + version + ")", null);
    }

    private static String asText(JsonElement e) {
        return e.isJsonPrimitive() ? e.getAsString() : Json.GSON.toJson(e);
    }

    /** Compares dotted versions numerically ("1.10" is after "1.9"); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
