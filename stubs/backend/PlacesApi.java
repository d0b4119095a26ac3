/*
 * Stand-in for the app's REST backend (see Backend.java): the place look-ups the app asks of the
 * Google Places web API (R.string.places_url_base points here, as that host cannot be reached).
 * They are answered in that API's shape, not in the {_message, _data} envelope, from the small
 * gazetteer of the seed file ("places"). The key and sensor parameters are accepted as sent.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PlacesApi {

    private final Store store;

    PlacesApi(Store store) {
        this.store = store;
    }

    /**
     * GET /maps/api/place/autocomplete/json: input -> {status, predictions[{description,
     * place_id}]}: the gazetteer places whose name, an alias or description starts with the
     * typed text (first) or contains it, case-insensitive. ZERO_RESULTS when none fits,
     * INVALID_REQUEST without input.
     */
    Reply autocomplete(Call call) {
        String input = call.text("input").toLowerCase(Locale.ROOT);
        if (input.isEmpty()) {
            return answer(Json.obj("status", "INVALID_REQUEST", "predictions", new JsonArray()));
        }
        List<JsonObject> starting = new ArrayList<>();
        List<JsonObject> containing = new ArrayList<>();
        for (JsonElement e : store.seedArray("places")) {
            JsonObject p = e.getAsJsonObject();
            boolean starts = false;
            boolean contains = false;
            for (String name : names(p)) {
                String n = name.toLowerCase(Locale.ROOT);
                starts |= n.startsWith(input);
                contains |= n.contains(input);
            }
            if (starts) {
                starting.add(p);
            } else if (contains) {
                containing.add(p);
            }
        }
        starting.addAll(containing);
        JsonArray predictions = new JsonArray();
        for (JsonObject p : starting) {
            predictions.add(Json.obj("description", description(p), "place_id", placeId(p)));
        }
        return answer(Json.obj("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions));
    }

    /**
     * GET /maps/api/place/details/json: placeid -> {status, result{geometry{location{lat, lng}},
     * address_components[{short_name, types}]}} (the country component: what the app reads).
     * NOT_FOUND for an unknown id, INVALID_REQUEST without one.
     */
    Reply details(Call call) {
        String id = call.text("placeid");
        if (id.isEmpty()) {
            return answer(Json.obj("status", "INVALID_REQUEST"));
        }
        for (JsonElement e : store.seedArray("places")) {
            JsonObject p = e.getAsJsonObject();
            if (placeId(p).equals(id)) {
                JsonArray components = new JsonArray();
                components.add(Json.obj("short_name", Json.str(p, "country"), "types", Json.strings(Collections.singletonList("country"))));
                JsonObject result = Json.obj(
                        "geometry", Json.obj("location", Json.obj("lat", Json.num(p, "latitude"), "lng", Json.num(p, "longitude"))),
                        "address_components", components);
                return answer(Json.obj("status", "OK", "result", result));
            }
        }
        return answer(Json.obj("status", "NOT_FOUND"));
    }

    // ---- helpers ----

    /** The texts a place is found by: its description, city name and aliases. */
    private static List<String> names(JsonObject p) {
        List<String> names = new ArrayList<>();
        names.add(description(p));
        names.add(Json.str(p, "city"));
        for (JsonElement a : Json.arr(Json.copy(p), "aliases")) {
            names.add(a.getAsString());
        }
        return names;
    }

    /** "City, STATE, COUNTRY". */
    private static String description(JsonObject p) {
        return Json.str(p, "city") + ", " + Json.str(p, "state") + ", " + Json.str(p, "country");
    }

    /** A stable id made of the place's city, state and country ("san-francisco-ca-us"). */
    private static String placeId(JsonObject p) {
        return description(p).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private static Reply answer(JsonObject o) {
        return Reply.raw("application/json; charset=utf-8", Json.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
