/*
 * Stand-in for the app's REST backend (see Backend.java): when a garage is open and free.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A garage's "restrictions" {"count", "restrictions": [{id, allow, enabled, order, type, detail:
 * {values: [...]}}]}: enabled rules with allow=true open the garage (type WEEKDAY: days
 * ["MON".."SUN"], time_starts/time_ends ["HH:mm[:ss]"], date_starts/date_ends ["d/M/yyyy"], the
 * arrays read index by index); enabled rules with allow=false close it (type DATETIME: start/end
 * "dd/MM/yyyy HH:mm:ss" in the garage's zone). A garage without enabled opening rules is open at
 * all hours. Times are checked every 15 minutes.
 */
final class Availability {

    static final long SLOT_MS = 15L * 60 * 1000;
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private Availability() {
    }

    /** True when the garage is open at every 15-minute step of [start, end). */
    static boolean openThroughout(JsonObject garage, long start, long end) {
        TimeZone tz = Store.zone(Json.str(garage, "timezone"));
        for (long t = start; t < end; t += SLOT_MS) {
            if (!openAt(garage, t, tz)) {
                return false;
            }
        }
        return openAt(garage, Math.max(start, end - 60000), tz);
    }

    /** True when the garage is open at some time of each calendar day (garage zone) met by [start, end). */
    static boolean openEachDay(JsonObject garage, long start, long end) {
        TimeZone tz = Store.zone(Json.str(garage, "timezone"));
        Calendar c = Calendar.getInstance(tz, Locale.ROOT);
        c.setTimeInMillis(start);
        while (c.getTimeInMillis() < end) {
            long dayStart = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 1);
            long dayEnd = Math.min(c.getTimeInMillis(), end);
            boolean any = false;
            for (long t = dayStart; t < dayEnd && !any; t += SLOT_MS) {
                any = openAt(garage, t, tz);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    static boolean openAt(JsonObject garage, long t, TimeZone tz) {
        JsonArray rules = rules(garage);
        boolean anyOpening = false;
        boolean opened = false;
        for (JsonElement e : rules) {
            JsonObject r = e.getAsJsonObject();
            if (!Json.bool(r, "enabled")) {
                continue;
            }
            if (Json.bool(r, "allow")) {
                anyOpening = true;
                if (!opened && opens(r, t, tz)) {
                    opened = true;
                }
            } else if (closes(r, t, tz)) {
                return false;
            }
        }
        return !anyOpening || opened;
    }

    static JsonArray rules(JsonObject garage) {
        JsonElement r = garage.get("restrictions");
        if (r == null || !r.isJsonObject()) {
            return new JsonArray();
        }
        JsonElement list = r.getAsJsonObject().get("restrictions");
        return list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
    }

    private static boolean opens(JsonObject rule, long t, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz, Locale.ROOT);
        c.setTimeInMillis(t);
        String day = DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        String date = Store.format(t, tz, "dd/MM/yyyy");
        Long today = Store.parse(date, tz);
        for (JsonElement ve : values(rule)) {
            JsonObject v = ve.getAsJsonObject();
            JsonArray days = Json.arr(Json.copy(v), "days");
            if (days.size() > 0 && !containsIgnoreCase(days, day)) {
                continue;
            }
            JsonArray ts = Json.arr(Json.copy(v), "time_starts");
            JsonArray te = Json.arr(Json.copy(v), "time_ends");
            JsonArray ds = Json.arr(Json.copy(v), "date_starts");
            JsonArray de = Json.arr(Json.copy(v), "date_ends");
            int n = Math.max(1, Math.max(ts.size(), ds.size()));
            for (int i = 0; i < n; i++) {
                String from = text(ds, i);
                String to = text(de, i);
                if (!from.isEmpty()) {
                    Long f = Store.parse(from, tz);
                    if (f != null && today < f) {
                        continue;
                    }
                }
                if (!to.isEmpty()) {
                    Long u = Store.parse(to, tz);
                    if (u != null && today > u) {
                        continue;
                    }
                }
                int a = minutes(text(ts, i), 0);
                int b = minutes(text(te, i), 24 * 60);
                boolean inside = a <= b ? (minute >= a && minute <= b) : (minute >= a || minute <= b);
                if (inside) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean closes(JsonObject rule, long t, TimeZone tz) {
        for (JsonElement ve : values(rule)) {
            JsonObject v = ve.getAsJsonObject();
            Long s = Store.parse(Json.str(v, "start"), tz);
            Long e = Store.parse(Json.str(v, "end"), tz);
            if (s != null && e != null && t >= s && t <= e) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray values(JsonObject rule) {
        JsonElement d = rule.get("detail");
        if (d == null || !d.isJsonObject()) {
            return new JsonArray();
        }
        JsonElement v = d.getAsJsonObject().get("values");
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    private static boolean containsIgnoreCase(JsonArray a, String s) {
        for (JsonElement e : a) {
            if (e.getAsString().equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString().trim() : "";
    }

    /** "HH:mm[:ss]" as minutes of the day (seconds ignored); the fallback when blank or unreadable. */
    private static int minutes(String hhmm, int fallback) {
        if (hhmm.isEmpty()) {
            return fallback;
        }
        try {
            String[] p = hhmm.split(":");
            return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Checks the detail JSON of a rule the app sends; refuses a malformed one. */
    static void validateDetail(boolean allow, String type, JsonObject detail, TimeZone tz) {
        JsonElement v = detail.get("values");
        if (v == null || !v.isJsonArray() || v.getAsJsonArray().size() == 0) {
            throw Refused.bad("The rule needs at least one value");
        }
        for (JsonElement e : v.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw Refused.bad("Malformed rule value");
            }
            JsonObject o = e.getAsJsonObject();
            if (!allow || "DATETIME".equals(type)) {
                Long s = Store.parse(Json.str(o, "start"), tz);
                Long en = Store.parse(Json.str(o, "end"), tz);
                if (s == null || en == null) {
                    throw Refused.bad("Dates must be dd/MM/yyyy HH:mm:ss");
                }
                if (en <= s) {
                    throw Refused.bad("The end must be after the start");
                }
            } else {
                JsonArray days = Json.arr(Json.copy(o), "days");
                for (JsonElement d : days) {
                    boolean known = false;
                    for (String x : DAYS) {
                        known |= x.equalsIgnoreCase(d.getAsString());
                    }
                    if (!known) {
                        throw Refused.bad("Unknown day " + d.getAsString());
                    }
                }
                JsonArray ts = Json.arr(Json.copy(o), "time_starts");
                JsonArray te = Json.arr(Json.copy(o), "time_ends");
                for (int i = 0; i < Math.max(ts.size(), te.size()); i++) {
                    if (minutes(text(ts, i), -1) < 0 || minutes(text(te, i), -1) < 0) {
                        throw Refused.bad("Times must be HH:mm");
                    }
                    if (minutes(text(ts, i), 0) == minutes(text(te, i), 0)) {
                        throw Refused.bad("The opening and closing times must differ");
                    }
                }
            }
        }
    }
}
