/*
 * Stand-in for the app's REST backend (see Backend.java): the times asked for a garage and the
 * price of a stay, computed from the garage's prices.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class Quote {

    /** Daily and monthly stays end at 23:59:00 of their last day, as the app sends them. */
    private static final long LAST_MINUTE = 60000;

    private Quote() {
    }

    /** A stay: [start, end) in epoch ms (end null when open-ended), its period and month count. */
    static final class Span {
        final String period;
        final long start;
        final Long end;
        final int months;

        Span(String period, long start, Long end, int months) {
            this.period = period;
            this.start = start;
            this.end = end;
            this.months = months;
        }

        /** The end used for checks: an open-ended stay is checked for its first hour. */
        long checkEnd() {
            return end != null ? end : start + 3600 * 1000L;
        }

        boolean open(JsonObject garage) {
            return period.equals("HOURLY") ? Availability.openThroughout(garage, start, checkEnd())
                    : Availability.openEachDay(garage, start, checkEnd());
        }

        long minutes() {
            return (checkEnd() - start) / 60000;
        }
    }

    /**
     * The stay a request asks for, from period (HOURLY|DAILY|MONTHLY), start_time, end_time,
     * months, as wall times in the garage's zone. For a search (lenient) missing times mean the
     * next hour and a bad value gives null; for a quote a bad value is refused.
     */
    static Span span(Call call, JsonObject garage, boolean lenient) {
        TimeZone tz = Store.zone(Json.str(garage, "timezone"));
        String period = call.text("period").isEmpty() ? "HOURLY" : call.text("period").toUpperCase(Locale.ROOT);
        try {
            String startText = call.text("start_time");
            long start;
            if (startText.isEmpty()) {
                if (!lenient) {
                    throw Refused.bad("Please choose when you arrive");
                }
                long q = Availability.SLOT_MS;
                start = (System.currentTimeMillis() / q + 1) * q;
            } else {
                Long s = Store.parse(startText, tz);
                if (s == null) {
                    throw Refused.bad("Dates must be dd/MM/yyyy HH:mm:ss");
                }
                start = s;
            }
            switch (period) {
                case "HOURLY": {
                    String endText = call.text("end_time");
                    if (endText.isEmpty()) {
                        if (lenient) {
                            return new Span(period, start, start + 3600 * 1000L, 0);
                        }
                        if (!Json.str(garage, "type").equals("PARKLOT")) {
                            throw Refused.bad("Please choose when you leave");
                        }
                        return new Span(period, start, null, 0);
                    }
                    Long e = Store.parse(endText, tz);
                    if (e == null) {
                        throw Refused.bad("Dates must be dd/MM/yyyy HH:mm:ss");
                    }
                    if (e <= start) {
                        throw Refused.bad("You must leave after you arrive");
                    }
                    return new Span(period, start, e, 0);
                }
                case "DAILY": {
                    start = startOfDay(start, tz);
                    String endText = call.text("end_time");
                    long e = endText.isEmpty() ? start : startOfDay(orRefuse(Store.parse(endText, tz)), tz);
                    Calendar c = Calendar.getInstance(tz, Locale.ROOT);
                    c.setTimeInMillis(e);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    if (c.getTimeInMillis() <= start) {
                        throw Refused.bad("The last day cannot be before the first");
                    }
                    return new Span(period, start, c.getTimeInMillis() - LAST_MINUTE, 0);
                }
                case "MONTHLY": {
                    start = startOfDay(start, tz);
                    int months = call.text("months").isEmpty() ? 1 : GarageApi.parseInt("months", call.text("months"));
                    if (months < 1) {
                        throw Refused.bad("Book at least one month");
                    }
                    Calendar c = Calendar.getInstance(tz, Locale.ROOT);
                    c.setTimeInMillis(start);
                    c.add(Calendar.MONTH, months);
                    return new Span(period, start, c.getTimeInMillis() - LAST_MINUTE, months);
                }
                default:
                    throw Refused.bad("Unknown period " + period);
            }
        } catch (Refused r) {
            if (lenient) {
                return null;
            }
            throw r;
        }
    }

    private static long orRefuse(Long v) {
        if (v == null) {
            throw Refused.bad("Dates must be dd/MM/yyyy HH:mm:ss");
        }
        return v;
    }

    static long startOfDay(long t, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz, Locale.ROOT);
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The renter's price of [start, end) at hourly rates, counted per started quarter hour; a
     * quarter that begins inside an enabled special price is charged at that price (per hour,
     * the owner's amount plus the fee).
     */
    static double hourlyTotal(GarageApi garages, JsonObject g, long start, long end) {
        TimeZone tz = Store.zone(Json.str(g, "timezone"));
        double regular = garages.price(g, "hourly");
        double total = 0;
        for (long t = start; t < end; t += Availability.SLOT_MS) {
            double rate = regular;
            for (JsonElement e : Json.arr(g, "special_prices")) {
                JsonObject sp = e.getAsJsonObject();
                if (!Json.bool(sp, "enabled")) {
                    continue;
                }
                Long s = Store.parse(Json.str(sp, "start"), tz);
                Long en = Store.parse(Json.str(sp, "end"), tz);
                if (s != null && en != null && t >= s && t < en) {
                    String[] p = Json.str(sp, "price").split(":");
                    rate = garages.withFee(g, Double.parseDouble(p[p.length - 1]));
                }
            }
            total += rate / 4;
        }
        return Math.round(total * 100) / 100.0;
    }

    /** The total of a stay with a known end, before the minimum cost and promotions. */
    static double total(GarageApi garages, JsonObject g, Span span) {
        switch (span.period) {
            case "HOURLY":
                return span.end == null ? 0 : hourlyTotal(garages, g, span.start, span.end);
            case "DAILY":
                long days = Math.round((span.end - span.start) / (24.0 * 3600 * 1000));
                return Math.round(days * garages.price(g, "daily") * 100) / 100.0;
            default:
                return Math.round(span.months * garages.price(g, "monthly") * 100) / 100.0;
        }
    }
}
