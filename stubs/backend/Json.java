/*
 * Stand-in for the app's REST backend (see Backend.java): small JSON helpers over Gson.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

final class Json {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    static JsonElement parse(String text) {
        return new JsonParser().parse(text);
    }

    /** Parses a form field that carries JSON text; refuses the request when it is not JSON. */
    static JsonElement parseField(String name, String text) {
        try {
            JsonElement e = parse(text);
            if (e == null || e.isJsonNull()) {
                throw Refused.bad("The field " + name + " must hold JSON");
            }
            return e;
        } catch (RuntimeException ex) {
            if (ex instanceof Refused) {
                throw ex;
            }
            throw Refused.bad("The field " + name + " must hold JSON");
        }
    }

    static JsonObject parseObjectField(String name, String text) {
        JsonElement e = parseField(name, text);
        if (!e.isJsonObject()) {
            throw Refused.bad("The field " + name + " must hold a JSON object");
        }
        return e.getAsJsonObject();
    }

    @SuppressWarnings("unchecked")
    static <T extends JsonElement> T copy(T e) {
        return (T) parse(GSON.toJson(e));
    }

    /** Builds an object from key/value pairs; values may be JsonElement, String, Number, Boolean or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], value(kv[i + 1]));
        }
        return o;
    }

    static JsonElement value(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static JsonArray strings(Iterable<String> items) {
        JsonArray a = new JsonArray();
        for (String s : items) {
            a.add(new JsonPrimitive(s));
        }
        return a;
    }

    /** The text of a member, or "" when absent or null; numbers and booleans as their text. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return GSON.toJson(e);
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return false;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        String s = e.getAsString();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    static double num(JsonObject o, String key) {
        String s = str(o, key);
        if (s.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            o.add(key, a);
            return a;
        }
        return e.getAsJsonArray();
    }

    static JsonObject objOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) {
            JsonObject c = new JsonObject();
            o.add(key, c);
            return c;
        }
        return e.getAsJsonObject();
    }

    /** Copies the named members of src into a new object (absent ones are skipped). */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (src.has(k)) {
                o.add(k, src.get(k));
            }
        }
        return o;
    }
}
