/*
 * Stand-in for the app's REST backend (see Backend.java): the renter's vehicles (/vehicles).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Serves the vehicle endpoints from the store's vehicles map. Each handler takes the caller's id
 * from the call, and own answers not found both for an unknown id and for another user's vehicle,
 * so the two cases look alike. Create and update upper-case the plate and refuse one the same user
 * already has, while findOrAdd matches plates case-insensitively and otherwise adds a bare
 * vehicle. view copies the stored fields and images but leaves out the owner id.
 */
final class VehicleApi {

    private final Store store;

    VehicleApi(Store store) {
        this.store = store;
    }

    /** GET /vehicles [auth]: [{id, type, plate, notes, make, model, images[]}]. */
    Reply list(Call call) {
        String uid = call.userId();
        JsonArray out = new JsonArray();
        for (JsonObject v : store.vehicles.values()) {
            if (Json.str(v, "user").equals(uid)) {
                out.add(view(v));
            }
        }
        return Reply.ok(out);
    }

    /** GET /vehicles/{id} [auth]: one of the user's vehicles. */
    Reply get(Call call) {
        return Reply.ok(view(own(call)));
    }

    /** POST /vehicles [auth]: type, plate, notes, [make, model], [img-0-large/mid/small] -> the vehicle. */
    Reply create(Call call) {
        String uid = call.userId();
        String plate = call.required("plate", "Please enter the plate").toUpperCase(Locale.ROOT);
        for (JsonObject v : store.vehicles.values()) {
            if (Json.str(v, "user").equals(uid) && Json.str(v, "plate").equals(plate)) {
                throw Refused.bad("You already have a vehicle with the plate " + plate);
            }
        }
        String id = store.newId();
        JsonObject v = Json.obj("id", id, "user", uid, "type", call.required("type", "Please choose the type"),
                "plate", plate, "notes", call.text("notes"), "make", call.text("make"), "model", call.text("model"),
                "created", Store.utc(store.now()));
        v.add("images", new JsonArray());
        addPicture(call, v);
        store.vehicles.put(id, v);
        return Reply.ok("Your vehicle was saved", view(v));
    }

    /** POST /vehicles/{id} [auth]: changes the fields sent; a new picture replaces the old one. */
    Reply update(Call call) {
        JsonObject v = own(call);
        if (call.has("plate")) {
            String plate = call.required("plate", "Please enter the plate").toUpperCase(Locale.ROOT);
            for (JsonObject o : store.vehicles.values()) {
                if (o != v && Json.str(o, "user").equals(Json.str(v, "user")) && Json.str(o, "plate").equals(plate)) {
                    throw Refused.bad("You already have a vehicle with the plate " + plate);
                }
            }
            v.addProperty("plate", plate);
        }
        if (call.has("type")) {
            v.addProperty("type", call.required("type", "Please choose the type"));
        }
        for (String f : new String[]{"notes", "make", "model"}) {
            if (call.has(f)) {
                v.addProperty(f, call.text(f));
            }
        }
        addPicture(call, v);
        return Reply.ok("Your vehicle was saved", view(v));
    }

    /** DELETE /vehicles/{id} [auth]: removes a vehicle not booked for a stay to come. */
    Reply delete(Call call) {
        JsonObject v = own(call);
        for (JsonObject r : store.reservations.values()) {
            if (Json.str(r, "vehicle").equals(Json.str(v, "id")) && Store.occupying(r) && Store.endOf(r) > store.now()) {
                throw Refused.bad("This vehicle is booked for a stay to come");
            }
        }
        store.vehicles.remove(Json.str(v, "id"));
        return Reply.ok("Your vehicle was deleted", null);
    }

    static JsonObject view(JsonObject v) {
        JsonObject o = Json.pick(v, "id", "type", "plate", "notes", "make", "model", "created");
        o.add("images", Json.copy(Json.arr(v, "images")));
        return o;
    }

    /** The user's vehicle with this plate, added (type as given) when there is none; its id. */
    static String findOrAdd(Store store, String uid, String plate, String type) {
        if (plate.isEmpty()) {
            throw Refused.bad("Please choose one of your vehicles");
        }
        for (JsonObject v : store.vehicles.values()) {
            if (Json.str(v, "user").equals(uid) && Json.str(v, "plate").equalsIgnoreCase(plate)) {
                return Json.str(v, "id");
            }
        }
        String id = store.newId();
        JsonObject v = Json.obj("id", id, "user", uid, "type", type, "plate", plate.toUpperCase(Locale.ROOT), "notes", "",
                "make", "", "model", "", "created", Store.utc(store.now()));
        v.add("images", new JsonArray());
        store.vehicles.put(id, v);
        return id;
    }

    private JsonObject own(Call call) {
        String uid = call.userId();
        JsonObject v = store.vehicles.get(call.param("id"));
        if (v == null || !Json.str(v, "user").equals(uid)) {
            throw Refused.notFound("Vehicle");
        }
        return v;
    }

    private void addPicture(Call call, JsonObject v) {
        JsonObject picture = store.imageSet(call, 0);
        if (picture != null) {
            JsonArray images = new JsonArray();
            images.add(picture);
            v.add("images", images);
        }
    }
}
