/*
 * Stand-in for the app's REST backend (see Backend.java): one answer.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * An answer: normally the envelope {"_message": ..., "_data": ...}; documents and uploaded
 * images are answered as raw bytes with their own content type.
 */
final class Reply {

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply ok(String message, JsonElement data) {
        return envelope(200, message, data);
    }

    static Reply ok(JsonElement data) {
        return envelope(200, "OK", data);
    }

    static Reply envelope(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("_message", message == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(message));
        o.add("_data", data == null ? JsonNull.INSTANCE : data);
        return new Reply(status, "application/json; charset=utf-8", Json.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply raw(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }
}
