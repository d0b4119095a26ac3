/*
 * Stand-in for the app's REST backend (see Backend.java): garages (listings), their rules,
 * special prices and pictures, the search around a point, clusters and wish lists.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class GarageApi {

    static final double METERS_PER_MILE = 1609.344;

    private final Store store;

    GarageApi(Store store) {
        this.store = store;
    }

    // ---- the owner's garages ----

    /** GET /garages: the signed-in owner's garages, newest first. */
    Reply listOwn(Call call) {
        String uid = call.userId();
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject g : store.garages.values()) {
            if (Json.str(g, "owner").equals(uid)) {
                own.add(0, summary(call, g, uid));
            }
        }
        return Reply.ok(Json.array(own));
    }

    /**
     * POST /garages: a new garage (status DISABLED until published) at latitude/longitude, or at
     * an address naming a known city; any garage field may come along (see applyFields).
     */
    Reply create(Call call) {
        JsonObject owner = call.user();
        String id = store.newId();
        JsonObject g = Json.obj("id", id, "owner", Json.str(owner, "id"), "status", "DISABLED",
                "address", "", "zip", "", "city", "", "state", "", "country", "",
                "latitude", "", "longitude", "", "timezone", "", "description", "", "currency", "",
                "type", "GARAGE", "numspaces", 1, "price_wofee_hourly", "0", "price_wofee_daily", "0",
                "price_wofee_monthly", "0", "enabled_hourly", false, "enabled_daily", false, "enabled_monthly", false,
                "min_reserv", 0, "max_reserv", 0, "created", Store.utc(store.now()));
        g.add("vehicle_types", new JsonArray());
        g.add("images", new JsonArray());
        g.add("extra_data", new JsonObject());
        g.add("restrictions", Json.obj("count", 0, "restrictions", new JsonArray()));
        g.add("special_prices", new JsonArray());
        boolean located = call.has("latitude") && call.has("longitude");
        if (!located && call.text("address").isEmpty()) {
            throw Refused.bad("Please give the location or the address of the space");
        }
        applyFields(call, g);
        if (!call.has("require_confirmation")) {
            g.addProperty("require_confirmation", !Json.str(g, "type").equals("PARKLOT"));
        }
        store.garages.put(id, g);
        if (call.has("status")) {
            setStatus(g, call.text("status"));
        }
        return Reply.ok("Your space was saved", details(call, g, owner));
    }

    /** GET /garages/{id} [?subs=1]: one garage with its owner, comments and rules. */
    Reply get(Call call) {
        JsonObject viewer = call.optionalUser();
        JsonObject g = visible(call.param("id"), viewer);
        return Reply.ok(details(call, g, viewer));
    }

    /** POST /garages/{id}: the owner changes fields, publishes (status=ENABLED), unpublishes, or adds pictures. */
    Reply update(Call call) {
        JsonObject owner = call.user();
        JsonObject g = owned(call.param("id"), owner);
        applyFields(call, g);
        String message = "Your space was saved";
        if (call.has("status")) {
            setStatus(g, call.text("status"));
            String st = Json.str(g, "status");
            message = st.equals("ENABLED") ? "Your space is published"
                    : st.equals("PENDING_PAYMENT") ? "Add a payout method to publish your space" : "Your space is not published";
        }
        g.addProperty("modified", Store.utc(store.now()));
        return Reply.ok(message, details(call, g, owner));
    }

    /** DELETE /garages/{id}: removes a garage without coming bookings. */
    Reply delete(Call call) {
        JsonObject owner = call.user();
        JsonObject g = owned(call.param("id"), owner);
        if (store.overlapping(Json.str(g, "id"), store.now(), Long.MAX_VALUE, "") > 0) {
            throw Refused.bad("This space has bookings to come; cancel them first");
        }
        store.garages.remove(Json.str(g, "id"));
        for (JsonObject w : store.wishlists.values()) {
            Json.arr(w, "garages").remove(new JsonPrimitive(Json.str(g, "id")));
        }
        return Reply.ok("Your space was deleted", null);
    }

    // ---- opening rules and closures ----

    /** GET /garages/{id}/restrictions: {count, restrictions[]}. */
    Reply restrictions(Call call) {
        JsonObject g = owned(call.param("id"), call.user());
        return Reply.ok(Json.copy(g.getAsJsonObject("restrictions")));
    }

    /** POST /garages/{id}/restrictions: detail (JSON text), allow, enabled, order, type -> the new rule. */
    Reply addRestriction(Call call) {
        JsonObject g = owned(call.param("id"), call.user());
        JsonObject holder = g.getAsJsonObject("restrictions");
        JsonArray list = Json.arr(holder, "restrictions");
        int next = 1;
        for (JsonElement e : list) {
            try {
                next = Math.max(next, Integer.parseInt(Json.str(e.getAsJsonObject(), "id")) + 1);
            } catch (NumberFormatException ignored) {
                // ids the app made up keep their text
            }
        }
        JsonObject rule = Json.obj("id", String.valueOf(next), "allow", call.flag("allow"), "enabled",
                !call.has("enabled") || call.flag("enabled"), "order", call.text("order").isEmpty() ? 1 : parseInt("order", call.text("order")),
                "type", call.text("type").isEmpty() ? (call.flag("allow") ? "WEEKDAY" : "DATETIME") : call.text("type"));
        JsonObject detail = Json.parseObjectField("detail", call.required("detail", "Missing rule detail"));
        Availability.validateDetail(Json.bool(rule, "allow"), Json.str(rule, "type"), detail, Store.zone(Json.str(g, "timezone")));
        rule.add("detail", detail);
        list.add(rule);
        holder.addProperty("count", list.size());
        return Reply.ok("The rule was saved", rule);
    }

    /** POST /garages/{id}/restrictions/{rid}: changes the fields sent (e.g. only enabled). */
    Reply updateRestriction(Call call) {
        JsonObject g = owned(call.param("id"), call.user());
        JsonObject rule = null;
        for (JsonElement e : Availability.rules(g)) {
            if (Json.str(e.getAsJsonObject(), "id").equals(call.param("rid"))) {
                rule = e.getAsJsonObject();
            }
        }
        if (rule == null) {
            throw Refused.notFound("Rule");
        }
        if (call.has("allow")) {
            rule.addProperty("allow", call.flag("allow"));
        }
        if (call.has("enabled")) {
            rule.addProperty("enabled", call.flag("enabled"));
        }
        if (call.has("order")) {
            rule.addProperty("order", parseInt("order", call.text("order")));
        }
        if (call.has("type")) {
            rule.addProperty("type", call.text("type"));
        }
        if (call.has("detail")) {
            JsonObject detail = Json.parseObjectField("detail", call.text("detail"));
            Availability.validateDetail(Json.bool(rule, "allow"), Json.str(rule, "type"), detail, Store.zone(Json.str(g, "timezone")));
            rule.add("detail", detail);
        }
        return Reply.ok("The rule was saved", Json.copy(rule));
    }

    // ---- special prices ----

    /** GET /garages/{id}/special_prices: {special_prices: [{id (int), start, end, price "CUR:amount", enabled, type}]}. */
    Reply specialPrices(Call call) {
        JsonObject g = owned(call.param("id"), call.user());
        return Reply.ok(Json.obj("special_prices", Json.copy(Json.arr(g, "special_prices"))));
    }

    /** POST /garages/{id}/special_prices: start, end, price, enabled, type -> the new price. */
    Reply addSpecialPrice(Call call) {
        JsonObject g = owned(call.param("id"), call.user());
        JsonObject sp = Json.obj("id", store.newNumericId(), "type", call.text("type").isEmpty() ? "DATETIME" : call.text("type"),
                "enabled", !call.has("enabled") || call.flag("enabled"));
        applySpecialPrice(call, g, sp, true);
        Json.arr(g, "special_prices").add(sp);
        return Reply.ok("The special price was saved", sp);
    }

    /** POST /garages/{id}/special_prices/{sid}: changes the fields sent (e.g. only enabled). */
    Reply updateSpecialPrice(Call call) {
        JsonObject g = owned(call.param("id"), call.user());
        JsonObject sp = null;
        for (JsonElement e : Json.arr(g, "special_prices")) {
            if (Json.str(e.getAsJsonObject(), "id").equals(call.param("sid"))) {
                sp = e.getAsJsonObject();
            }
        }
        if (sp == null) {
            throw Refused.notFound("Special price");
        }
        if (call.has("enabled")) {
            sp.addProperty("enabled", call.flag("enabled"));
        }
        if (call.has("type")) {
            sp.addProperty("type", call.text("type"));
        }
        applySpecialPrice(call, g, sp, false);
        return Reply.ok("The special price was saved", Json.copy(sp));
    }

    // ---- search ----

    /**
     * GET /garages/search: published garages within maxdst miles (default 5) of latlon="lat,lng"
     * (or latitude/longitude), nearest first, each with distance (m), cal_av (open at the asked
     * times), res_av (a space free then), leasable and in_wishlist. Times: period
     * HOURLY|DAILY|MONTHLY, start_time, end_time or months, wall times at each garage's place
     * (default: the next hour). Optional filters: amenities "A,B", garage_type, max_price.
     */
    Reply search(Call call) {
        JsonObject viewer = call.optionalUser();
        double[] point = point(call);
        double maxMeters = (call.text("maxdst").isEmpty() ? 5 : parseDouble("maxdst", call.text("maxdst"))) * METERS_PER_MILE;
        String[] amenities = call.text("amenities").isEmpty() ? new String[0] : call.text("amenities").split(",");
        String type = call.text("garage_type");
        double maxPrice = call.text("max_price").isEmpty() ? -1 : parseDouble("max_price", call.text("max_price"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : store.garages.values()) {
            if (!Json.str(g, "status").equals("ENABLED") || Json.str(g, "latitude").isEmpty()) {
                continue;
            }
            double d = Store.distanceKm(point[0], point[1], Json.num(g, "latitude"), Json.num(g, "longitude")) * 1000;
            if (d > maxMeters || !hasAmenities(g, amenities) || (!type.isEmpty() && !type.equals(Json.str(g, "type")))) {
                continue;
            }
            if (maxPrice >= 0 && Json.bool(g, "enabled_hourly") && price(g, "hourly") > maxPrice) {
                continue;
            }
            JsonObject item = summary(call, g, viewer == null ? null : Json.str(viewer, "id"));
            Quote.Span span = Quote.span(call, g, true);
            item.addProperty("cal_av", span != null && span.open(g));
            item.addProperty("res_av", span != null && store.overlapping(Json.str(g, "id"), span.start, span.end, "") < (int) Json.num(g, "numspaces"));
            item.addProperty("distance", Math.round(d));
            item.addProperty("timezone", Json.str(g, "timezone"));
            found.add(item);
        }
        found.sort((a, b) -> Double.compare(Json.num(a, "distance"), Json.num(b, "distance")));
        return Reply.ok(found.size() + " spaces", Json.array(found));
    }

    /**
     * GET /clusters: the published garages within maxdst miles (default 50) of latlon grouped by
     * geohash cells of precision level (default 4), nearest first, paged by offset/limit;
     * _message is the next offset ("" at the end). Each: {id, geohash, level, latitude,
     * longitude (centroid), radius (m), distance (m), numspaces, created, extra_data{garages}}.
     */
    Reply clusters(Call call) {
        double[] point = point(call);
        double maxMeters = (call.text("maxdst").isEmpty() ? 50 : parseDouble("maxdst", call.text("maxdst"))) * METERS_PER_MILE;
        int level = call.text("level").isEmpty() ? 4 : (int) Math.max(1, Math.min(9, parseDouble("level", call.text("level"))));
        int offset = call.text("offset").isEmpty() ? 0 : parseInt("offset", call.text("offset"));
        int limit = call.text("limit").isEmpty() ? 20 : parseInt("limit", call.text("limit"));
        Map<String, List<JsonObject>> cells = new java.util.LinkedHashMap<>();
        for (JsonObject g : store.garages.values()) {
            if (!Json.str(g, "status").equals("ENABLED") || Json.str(g, "latitude").isEmpty()) {
                continue;
            }
            double lat = Json.num(g, "latitude");
            double lng = Json.num(g, "longitude");
            if (Store.distanceKm(point[0], point[1], lat, lng) * 1000 > maxMeters) {
                continue;
            }
            cells.computeIfAbsent(geohash(lat, lng, level), k -> new ArrayList<>()).add(g);
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> cell : cells.entrySet()) {
            double lat = 0;
            double lng = 0;
            int spaces = 0;
            JsonArray ids = new JsonArray();
            for (JsonObject g : cell.getValue()) {
                lat += Json.num(g, "latitude");
                lng += Json.num(g, "longitude");
                spaces += (int) Json.num(g, "numspaces");
                ids.add(new JsonPrimitive(Json.str(g, "id")));
            }
            lat /= cell.getValue().size();
            lng /= cell.getValue().size();
            double radius = 100;
            for (JsonObject g : cell.getValue()) {
                radius = Math.max(radius, Store.distanceKm(lat, lng, Json.num(g, "latitude"), Json.num(g, "longitude")) * 1000);
            }
            out.add(Json.obj("id", cell.getKey(), "geohash", cell.getKey(), "level", level, "latitude", lat, "longitude", lng,
                    "radius", Math.round(radius), "distance", Math.round(Store.distanceKm(point[0], point[1], lat, lng) * 1000),
                    "numspaces", spaces, "created", Store.utc(store.now()), "extra_data", Json.obj("garages", ids)));
        }
        out.sort((a, b) -> Double.compare(Json.num(a, "distance"), Json.num(b, "distance")));
        List<JsonObject> page = out.subList(Math.min(offset, out.size()), Math.min(out.size(), offset + limit));
        String next = offset + limit < out.size() ? String.valueOf(offset + limit) : "";
        return Reply.ok(next, Json.array(page));
    }

    // ---- wish lists ----

    /** GET /wishlists/garages: [{garage: {...summary, leasable}}] of the user's favourites. */
    Reply wishlist(Call call) {
        String uid = call.userId();
        JsonArray out = new JsonArray();
        for (JsonElement id : wishOf(uid)) {
            JsonObject g = store.garages.get(id.getAsString());
            if (g != null) {
                out.add(Json.obj("garage", summary(call, g, uid)));
            }
        }
        return Reply.ok(out);
    }

    /** POST /wishlists/garages/{id}: adds a published garage to the user's favourites. */
    Reply addWish(Call call) {
        String uid = call.userId();
        JsonObject g = visible(call.param("id"), call.user());
        JsonArray list = wishOf(uid);
        if (!list.contains(new JsonPrimitive(Json.str(g, "id")))) {
            list.add(new JsonPrimitive(Json.str(g, "id")));
        }
        return Reply.ok("Added to your favorites", Json.obj("garage", summary(call, g, uid)));
    }

    /** DELETE /wishlists/garages/{id}: removes a garage from the user's favourites. */
    Reply removeWish(Call call) {
        String uid = call.userId();
        if (!wishOf(uid).remove(new JsonPrimitive(call.param("id")))) {
            throw Refused.notFound("Favorite");
        }
        return Reply.ok("Removed from your favorites", null);
    }

    // ---- views of a garage ----

    /** The full garage as GaragesDetails reads it (restrictions and extra_data as objects, owner as AccountInfo). */
    JsonObject details(Call call, JsonObject g, JsonObject viewer) {
        JsonObject d = summary(call, g, viewer == null ? null : Json.str(viewer, "id"));
        for (String k : new String[]{"zip", "city", "state", "country", "latitude", "longitude",
                "timezone", "type", "numspaces", "min_reserv", "max_reserv", "require_confirmation", "created"}) {
            d.add(k, g.get(k));
        }
        d.add("vehicle_types", Json.copy(Json.arr(g, "vehicle_types")));
        d.add("restrictions", Json.copy(g.getAsJsonObject("restrictions")));
        d.add("extra_data", Json.copy(Json.objOf(g, "extra_data")));
        d.add("special_prices", Json.copy(Json.arr(g, "special_prices")));
        JsonObject owner = store.users.get(Json.str(g, "owner"));
        d.add("owner", owner == null ? new JsonObject() : store.profile(owner));
        JsonArray comments = new JsonArray();
        for (JsonObject c : store.comments.values()) {
            if (Json.str(c, "garage").equals(Json.str(g, "id"))) {
                comments.add(Json.copy(c));
            }
        }
        d.add("comments", comments);
        d.add("subspaces", new JsonArray());
        return d;
    }

    /** A garage as list rows read it (GaragesSimple, MarkerItems). */
    JsonObject summary(Call call, JsonObject g, String viewerId) {
        JsonObject s = Json.pick(g, "id", "address", "description", "status", "currency", "type", "latitude", "longitude",
                "enabled_hourly", "enabled_daily", "enabled_monthly", "price_wofee_hourly", "price_wofee_daily", "price_wofee_monthly",
                "numspaces", "city", "state", "country");
        s.addProperty("status_detail", statusDetail(Json.str(g, "status")));
        s.addProperty("price", renterPrice(g, "hourly"));
        s.addProperty("price_daily", renterPrice(g, "daily"));
        s.addProperty("price_monthly", renterPrice(g, "monthly"));
        s.add("images", Json.copy(Json.arr(g, "images")));
        s.add("extra_data", Json.copy(Json.objOf(g, "extra_data")));
        store.addRating(s, "garage", Json.str(g, "id"));
        boolean anyPeriod = Json.bool(g, "enabled_hourly") || Json.bool(g, "enabled_daily") || Json.bool(g, "enabled_monthly");
        s.addProperty("leasable", Json.str(g, "status").equals("ENABLED") && anyPeriod && !Json.str(g, "owner").equals(viewerId));
        s.addProperty("in_wishlist", viewerId != null && wishOf(viewerId).contains(new JsonPrimitive(Json.str(g, "id"))));
        s.addProperty("owner_id", Json.str(g, "owner"));
        return s;
    }

    static String statusDetail(String status) {
        switch (status) {
            case "ENABLED":
                return "Published";
            case "PENDING_PAYMENT":
                return "Waiting for a payout method";
            default:
                return "Not published";
        }
    }

    /** The renter's price of a period ("hourly", "daily", "monthly"): the owner's price plus the service fee. */
    double price(JsonObject g, String period) {
        return withFee(g, Json.num(g, "price_wofee_" + period));
    }

    double withFee(JsonObject g, double ownerPrice) {
        double fee = store.globalNumber("service_fee_percent", g, 0);
        return Math.round(ownerPrice * (100 + fee)) / 100.0;
    }

    /** The renter's price of a period as text; a rate without a price is "0", which the owner's form reads as off. */
    private String renterPrice(JsonObject g, String period) {
        double p = price(g, period);
        return p == 0 ? "0" : money(p);
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // ---- helpers ----

    /** A garage the viewer may see: published ones, or any of the viewer's own. */
    JsonObject visible(String id, JsonObject viewer) {
        JsonObject g = store.garages.get(id);
        if (g == null || (!Json.str(g, "status").equals("ENABLED")
                && (viewer == null || !Json.str(g, "owner").equals(Json.str(viewer, "id"))))) {
            throw Refused.notFound("Space");
        }
        return g;
    }

    /** A garage of the signed-in owner. */
    JsonObject owned(String id, JsonObject owner) {
        JsonObject g = store.garages.get(id);
        if (g == null) {
            throw Refused.notFound("Space");
        }
        if (!Json.str(g, "owner").equals(Json.str(owner, "id"))) {
            throw Refused.forbidden("This space is not yours");
        }
        return g;
    }

    private JsonArray wishOf(String uid) {
        JsonObject w = store.wishlists.get(uid);
        if (w == null) {
            w = Json.obj("user", uid, "garages", new JsonArray());
            store.wishlists.put(uid, w);
        }
        return Json.arr(w, "garages");
    }

    /** Applies the garage fields a request carries (create and update), checking each. */
    private void applyFields(Call call, JsonObject g) {
        if (call.has("latitude") || call.has("longitude")) {
            double lat = parseDouble("latitude", call.text("latitude"));
            double lng = parseDouble("longitude", call.text("longitude"));
            JsonObject place = store.placeNear(lat, lng);
            if (place == null) {
                throw Refused.bad("We do not offer parking at this place yet");
            }
            g.addProperty("latitude", String.valueOf(lat));
            g.addProperty("longitude", String.valueOf(lng));
            setPlace(g, place);
        }
        if (call.has("address")) {
            String address = call.text("address");
            if (address.isEmpty()) {
                throw Refused.bad("Please enter the address");
            }
            g.addProperty("address", address);
            if (Json.str(g, "latitude").isEmpty()) {
                JsonObject place = store.placeInAddress(address);
                if (place == null) {
                    throw Refused.bad("We could not find this address; please include the city");
                }
                g.addProperty("latitude", Json.str(place, "latitude"));
                g.addProperty("longitude", Json.str(place, "longitude"));
                setPlace(g, place);
            }
        }
        for (String f : new String[]{"zip", "description", "seller_code"}) {
            if (call.has(f)) {
                g.addProperty(f, call.text(f));
            }
        }
        if (call.has("currency")) {
            String cur = call.text("currency").toUpperCase(Locale.ROOT);
            JsonArray allowed = store.seedObject("currencies").getAsJsonArray(Json.str(g, "country"));
            if (allowed == null || !allowed.contains(new JsonPrimitive(cur))) {
                throw Refused.bad("The currency " + cur + " is not used in " + Json.str(g, "country"));
            }
            g.addProperty("currency", cur);
        }
        if (call.has("type")) {
            String type = call.text("type");
            boolean known = false;
            JsonElement types = store.global("garage_types", "", "", "");
            for (JsonElement t : types.getAsJsonArray()) {
                JsonObject o = t.getAsJsonObject();
                known |= Json.str(o, "id").equals(type) && (!o.has("enabled") || Json.bool(o, "enabled"));
            }
            if (!known) {
                throw Refused.bad("Unknown kind of space " + type);
            }
            g.addProperty("type", type);
        }
        if (call.has("numspaces")) {
            int n = parseInt("numspaces", call.text("numspaces"));
            if (n < 1) {
                throw Refused.bad("A space has at least one spot");
            }
            g.addProperty("numspaces", n);
        }
        if (call.has("vehicle_types")) {
            JsonArray types = new JsonArray();
            for (String t : call.text("vehicle_types").split(",")) {
                if (!t.trim().isEmpty()) {
                    types.add(new JsonPrimitive(t.trim()));
                }
            }
            g.add("vehicle_types", types);
        }
        for (String period : new String[]{"hourly", "daily", "monthly"}) {
            String f = "price_wofee_" + period;
            if (call.has(f)) {
                double p = call.text(f).isEmpty() ? 0 : parseDouble(f, call.text(f));
                if (p < 0) {
                    throw Refused.bad("Prices cannot be negative");
                }
                g.addProperty(f, money(p));
            }
            if (call.has("enabled_" + period)) {
                g.addProperty("enabled_" + period, call.flag("enabled_" + period));
            }
        }
        if (call.has("min_reserv")) {
            g.addProperty("min_reserv", Math.max(0, parseInt("min_reserv", call.text("min_reserv"))));
        }
        if (call.has("max_reserv")) {
            g.addProperty("max_reserv", Math.max(0, parseInt("max_reserv", call.text("max_reserv"))));
        }
        int min = (int) Json.num(g, "min_reserv");
        int max = (int) Json.num(g, "max_reserv");
        if (max > 0 && max < min) {
            throw Refused.bad("The longest booking cannot be shorter than the shortest");
        }
        if (call.has("require_confirmation")) {
            g.addProperty("require_confirmation", call.flag("require_confirmation"));
        }
        if (call.has("extra_data")) {
            JsonObject extra = Json.parseObjectField("extra_data", call.text("extra_data"));
            JsonObject kept = Json.objOf(g, "extra_data");
            for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                kept.add(e.getKey(), e.getValue());
            }
            if (!extra.has("amenities") && extra.entrySet().isEmpty()) {
                kept.add("amenities", new JsonArray());
            }
            for (JsonElement a : Json.arr(kept, "amenities")) {
                if (!knownAmenity(a.getAsString())) {
                    throw Refused.bad("Unknown amenity " + a.getAsString());
                }
            }
        }
        if (call.has("restrictions")) {
            JsonObject r = Json.parseObjectField("restrictions", call.text("restrictions"));
            JsonArray list = r.has("restrictions") && r.get("restrictions").isJsonArray() ? r.getAsJsonArray("restrictions") : new JsonArray();
            TimeZone tz = Store.zone(Json.str(g, "timezone"));
            int n = 0;
            for (JsonElement e : list) {
                JsonObject rule = e.getAsJsonObject();
                n++;
                rule.addProperty("id", String.valueOf(n));
                JsonObject detail = rule.has("detail") && rule.get("detail").isJsonObject() ? rule.getAsJsonObject("detail") : new JsonObject();
                Availability.validateDetail(Json.bool(rule, "allow"), Json.str(rule, "type"), detail, tz);
            }
            g.add("restrictions", Json.obj("count", list.size(), "restrictions", list));
        }
        int i = 0;
        JsonObject picture;
        while ((picture = store.imageSet(call, i)) != null) {
            Json.arr(g, "images").add(picture);
            i++;
        }
    }

    private void setPlace(JsonObject g, JsonObject place) {
        g.addProperty("city", Json.str(place, "city"));
        g.addProperty("state", Json.str(place, "state"));
        g.addProperty("country", Json.str(place, "country"));
        g.addProperty("timezone", Json.str(place, "timezone"));
        if (Json.str(g, "zip").isEmpty()) {
            g.addProperty("zip", Json.str(place, "zip"));
        }
        JsonArray currencies = store.seedObject("currencies").getAsJsonArray(Json.str(place, "country"));
        if (currencies != null && (Json.str(g, "currency").isEmpty() || !currencies.contains(new JsonPrimitive(Json.str(g, "currency"))))) {
            g.addProperty("currency", currencies.get(0).getAsString());
        }
    }

    /**
     * ENABLED publishes when the garage is complete (address, place, one bookable period, an
     * hourly price not below the regional minimum); without an approved payout method the
     * garage waits as PENDING_PAYMENT. DISABLED unpublishes.
     */
    void setStatus(JsonObject g, String status) {
        if (status.equals("DISABLED")) {
            g.addProperty("status", "DISABLED");
            return;
        }
        if (!status.equals("ENABLED")) {
            throw Refused.bad("Unknown status " + status);
        }
        if (Json.str(g, "address").isEmpty() || Json.str(g, "latitude").isEmpty()) {
            throw Refused.bad("Add the address of the space before publishing it");
        }
        if (!Json.bool(g, "enabled_hourly") && !Json.bool(g, "enabled_daily") && !Json.bool(g, "enabled_monthly")) {
            throw Refused.bad("Set an hourly, daily or monthly price before publishing");
        }
        if (Json.bool(g, "enabled_hourly")) {
            JsonElement min = store.global("minimum_garage_perhour_price", Json.str(g, "country"), Json.str(g, "state"), Json.str(g, "city"));
            JsonElement forCurrency = min != null && min.isJsonObject() ? min.getAsJsonObject().get(Json.str(g, "currency")) : null;
            if (forCurrency != null) {
                String[] p = forCurrency.getAsString().split(":");
                double lowest = Double.parseDouble(p[p.length - 1]);
                if (Json.num(g, "price_wofee_hourly") < lowest) {
                    throw Refused.bad("The hourly price must be at least " + forCurrency.getAsString().replace(":", " "));
                }
            }
        }
        g.addProperty("status", hasApprovedPayout(Json.str(g, "owner")) ? "ENABLED" : "PENDING_PAYMENT");
    }

    boolean hasApprovedPayout(String userId) {
        for (JsonObject m : store.payoutMethods.values()) {
            if (Json.str(m, "user").equals(userId) && Json.str(m, "status").equals("APPROVED")) {
                return true;
            }
        }
        return false;
    }

    private void applySpecialPrice(Call call, JsonObject g, JsonObject sp, boolean creating) {
        TimeZone tz = Store.zone(Json.str(g, "timezone"));
        if (creating || call.has("start") || call.has("end")) {
            String startText = creating ? call.required("start", "Missing start") : (call.has("start") ? call.text("start") : Json.str(sp, "start"));
            String endText = creating ? call.required("end", "Missing end") : (call.has("end") ? call.text("end") : Json.str(sp, "end"));
            Long s = Store.parse(startText, tz);
            Long e = Store.parse(endText, tz);
            if (s == null || e == null) {
                throw Refused.bad("Dates must be dd/MM/yyyy HH:mm:ss");
            }
            if (e <= s) {
                throw Refused.bad("The end must be after the start");
            }
            sp.addProperty("start", Store.format(s, tz, Store.DATE_TIME));
            sp.addProperty("end", Store.format(e, tz, Store.DATE_TIME));
        }
        if (creating || call.has("price")) {
            String text = creating ? call.required("price", "Missing price") : call.text("price");
            String[] p = text.split(":");
            if (p.length != 2) {
                throw Refused.bad("The price must be CUR:amount");
            }
            String cur = p[0].trim().toUpperCase(Locale.ROOT);
            if (!cur.equals(Json.str(g, "currency"))) {
                throw Refused.bad("Special prices must be in the space's currency (" + Json.str(g, "currency") + ")");
            }
            double amount = parseDouble("price", p[1].trim());
            if (amount < 0) {
                throw Refused.bad("Prices cannot be negative");
            }
            sp.addProperty("price", cur + ":" + money(amount));
        }
    }

    private boolean knownAmenity(String code) {
        for (JsonElement e : store.seedArray("amenities")) {
            if (Json.str(e.getAsJsonObject(), "id").equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAmenities(JsonObject g, String[] wanted) {
        JsonArray have = Json.arr(Json.copy(Json.objOf(g, "extra_data")), "amenities");
        for (String w : wanted) {
            if (!w.trim().isEmpty() && !have.contains(new JsonPrimitive(w.trim()))) {
                return false;
            }
        }
        return true;
    }

    private static double[] point(Call call) {
        String latlon = call.text("latlon");
        if (!latlon.isEmpty()) {
            String[] p = latlon.split(",");
            if (p.length != 2) {
                throw Refused.bad("latlon must be lat,lng");
            }
            return new double[]{parseDouble("latlon", p[0].trim()), parseDouble("latlon", p[1].trim())};
        }
        return new double[]{parseDouble("latitude", call.required("latitude", "Missing location")),
                parseDouble("longitude", call.required("longitude", "Missing location"))};
    }

    static double parseDouble(String field, String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw Refused.bad("The field " + field + " must be a number");
        }
    }

    static int parseInt(String field, String text) {
        try {
            return (int) Math.round(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            throw Refused.bad("The field " + field + " must be a whole number");
        }
    }

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    static String geohash(double lat, double lng, int precision) {
        double[] latR = {-90, 90};
        double[] lngR = {-180, 180};
        StringBuilder sb = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (sb.length() < precision) {
            double[] r = even ? lngR : latR;
            double v = even ? lng : lat;
            double mid = (r[0] + r[1]) / 2;
            if (v >= mid) {
                ch |= 1 << (4 - bit);
                r[0] = mid;
            } else {
                r[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                sb.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }
}
