/*
 * Stand-in for the app's REST backend (see Backend.java): comments and ratings (/comments) and
 * messages between renters and owners about a garage (/messages).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialApi {

    /** Statuses of a begun stay (or one the renter cancelled) after which its parties may rate each other. */
    private static final String[] RATEABLE = {"ACCEPTED", "CHARGED", "CHARGE_REQUESTED", "CHARGE_ACCEPTED", "CHARGED_MANUAL",
            "FINISHED", "CANCELLED_RENTER"};

    private final Store store;

    SocialApi(Store store) {
        this.store = store;
    }

    // ---- comments ----

    /**
     * GET /comments/garage/{id} and /comments/user/{id}: offset, limit (default 10) -> the
     * comments about it, newest first [{id, sender, sender_name, text, rating, garage, user,
     * receiver, created, modified}]; _message is the next offset ("" at the end). mine=1 [auth]
     * gives only the caller's own comment.
     */
    Reply comments(Call call) {
        String kind = call.path.startsWith("/comments/garage/") ? "garage" : "user";
        String target = call.param("id");
        String mine = call.flag("mine") ? call.userId() : null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : store.comments.values()) {
            if (Json.str(c, kind).equals(target) && (mine == null || Json.str(c, "sender").equals(mine))) {
                list.add(0, c);
            }
        }
        int offset = call.text("offset").isEmpty() || call.text("offset").equals("null") ? 0 : GarageApi.parseInt("offset", call.text("offset"));
        int limit = call.text("limit").isEmpty() ? 10 : GarageApi.parseInt("limit", call.text("limit"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            out.add(Json.copy(list.get(i)));
        }
        return Reply.ok(offset + limit < list.size() ? String.valueOf(offset + limit) : "", out);
    }

    /**
     * POST /comments [auth]: rating (1-5), text, and garage (id) or user (id). A renter rates a
     * garage he stayed at, an owner a renter who stayed at his garage and a renter the owner; one
     * comment per author and subject, sent again to change it.
     */
    Reply comment(Call call) {
        JsonObject author = call.user();
        String uid = Json.str(author, "id");
        int rating = GarageApi.parseInt("rating", call.required("rating", "Please choose a rating"));
        if (rating < 1 || rating > 5) {
            throw Refused.bad("The rating goes from 1 to 5");
        }
        String text = call.text("text");
        String garageId = call.text("garage");
        String userId = call.text("user");
        String receiver;
        if (!garageId.isEmpty()) {
            JsonObject g = store.garages.get(garageId);
            if (g == null) {
                throw Refused.notFound("Space");
            }
            if (Json.str(g, "owner").equals(uid)) {
                throw Refused.bad("You cannot rate your own space");
            }
            if (!stayed(uid, null, garageId)) {
                throw Refused.bad("You can rate a space after staying there");
            }
            receiver = Json.str(g, "owner");
            userId = "";
        } else if (!userId.isEmpty()) {
            if (userId.equals(uid) || !store.users.containsKey(userId)) {
                throw Refused.bad("You cannot rate this person");
            }
            if (!stayed(userId, uid, null) && !stayed(uid, userId, null)) {
                throw Refused.bad("You can rate someone after a stay together");
            }
            receiver = userId;
        } else {
            throw Refused.bad("Please say what you are rating");
        }
        JsonObject c = null;
        for (JsonObject x : store.comments.values()) {
            if (Json.str(x, "sender").equals(uid) && Json.str(x, "garage").equals(garageId) && Json.str(x, "user").equals(userId)) {
                c = x;
            }
        }
        String now = Store.utc(store.now());
        if (c == null) {
            String id = store.newId();
            c = Json.obj("id", id, "sender", uid, "garage", garageId, "user", userId, "receiver", receiver, "created", now);
            store.comments.put(id, c);
        }
        c.addProperty("sender_name", store.fullName(author));
        c.addProperty("text", text);
        c.addProperty("rating", rating);
        c.addProperty("modified", now);
        return Reply.ok("Thanks for your comment", Json.copy(c));
    }

    /** Whether the renter had a begun stay (at the garage, or at any garage of the owner) that allows rating. */
    private boolean stayed(String renter, String owner, String garage) {
        for (JsonObject r : store.reservations.values()) {
            if (!Json.str(r, "renter").equals(renter)) {
                continue;
            }
            if (garage != null && !Json.str(r, "garage").equals(garage)) {
                continue;
            }
            if (owner != null && !Json.str(r, "garage_owner").equals(owner)) {
                continue;
            }
            String st = Json.str(r, "status");
            boolean begun = r.get("start").getAsLong() <= store.now() || st.equals("CANCELLED_RENTER");
            for (String s : RATEABLE) {
                if (s.equals(st) && begun) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- messages ----

    /**
     * POST /messages/garages/{garage} [auth]: text, receiver (user id); one of the two must own
     * the garage -> {id, sender, receiver, garage, text, created}.
     */
    Reply send(Call call) {
        JsonObject sender = call.user();
        String uid = Json.str(sender, "id");
        JsonObject g = store.garages.get(call.param("garage"));
        if (g == null) {
            throw Refused.notFound("Space");
        }
        String receiver = call.required("receiver", "Please say who the message is for");
        if (receiver.equals(uid) || !store.users.containsKey(receiver)) {
            throw Refused.bad("You cannot write to this person");
        }
        String owner = Json.str(g, "owner");
        if (!owner.equals(uid) && !owner.equals(receiver)) {
            throw Refused.bad("Messages about a space are between its owner and a renter");
        }
        String text = call.required("text", "The message is empty");
        String id = store.newId();
        JsonObject m = Json.obj("id", id, "sender", uid, "receiver", receiver, "garage", Json.str(g, "id"), "text", text,
                "created", Store.utc(store.now()), "at", store.now());
        store.messages.put(id, m);
        return Reply.ok("Message sent", view(m));
    }

    /**
     * GET /messages/all [auth]: lastcheck ("dd/MM/yyyy HH:mm:ss", UTC) -> the user's messages
     * since then {received[], sended[], garages[{id, address, city, state, country, images,
     * owner}], users[AccountInfo of the other parties]}.
     */
    Reply all(Call call) {
        String uid = call.userId();
        Long since = call.text("lastcheck").isEmpty() ? Long.valueOf(0) : Store.parseUtc(call.text("lastcheck"));
        if (since == null) {
            throw Refused.bad("lastcheck must be dd/MM/yyyy HH:mm:ss");
        }
        // created is kept to the second, so messages of the same second as lastcheck come again.
        long from = since / 1000 * 1000;
        JsonArray received = new JsonArray();
        JsonArray sent = new JsonArray();
        Map<String, JsonObject> garages = new LinkedHashMap<>();
        Map<String, JsonObject> users = new LinkedHashMap<>();
        for (JsonObject m : store.messages.values()) {
            if (m.get("at").getAsLong() < from) {
                continue;
            }
            boolean in = Json.str(m, "receiver").equals(uid);
            boolean out = Json.str(m, "sender").equals(uid);
            if (!in && !out) {
                continue;
            }
            (in ? received : sent).add(view(m));
            JsonObject g = store.garages.get(Json.str(m, "garage"));
            if (g != null) {
                garages.put(Json.str(g, "id"), Json.pick(Json.copy(g), "id", "address", "city", "state", "country", "images", "owner"));
            }
            JsonObject other = store.users.get(in ? Json.str(m, "sender") : Json.str(m, "receiver"));
            if (other != null) {
                users.put(Json.str(other, "id"), store.profile(other));
            }
        }
        return Reply.ok(Json.obj("received", received, "sended", sent,
                "garages", Json.array(new ArrayList<>(garages.values())), "users", Json.array(new ArrayList<>(users.values()))));
    }

    private static JsonObject view(JsonObject m) {
        return Json.pick(m, "id", "sender", "receiver", "garage", "text", "created");
    }
}
