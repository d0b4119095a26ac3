/*
 * Stand-in for the app's REST backend (see Backend.java): quotes (/budgets), reservations and
 * their status changes, extensions and the QR check-in (/validations/qr).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BookingApi {

    private static final long QUOTE_LIFE_MS = 30L * 60 * 1000;
    private static final long PAST_SLACK_MS = 15L * 60 * 1000;

    private final Store store;
    private final GarageApi garages;

    BookingApi(Store store, GarageApi garages) {
        this.store = store;
        this.garages = garages;
    }

    // ---- quotes ----

    /**
     * POST /budgets [auth?]: garage, period HOURLY|DAILY|MONTHLY, start_time, end_time (optional
     * for an open-ended stay at a PARKLOT), months, timezone (the garage's), vehicle (id) or
     * vplate+vtype, charge_method (id; else the user's default), promocode. The price is computed
     * from the garage's prices at the asked times; refused when the space is closed or full then.
     * Answers {id, garage, price, price_perhour, price_monthly, currency, start_time, end_time
     * (UTC, "" when open-ended), period, months, vehicle, charge_method, extra_data{exchange{rate}}}.
     */
    Reply quote(Call call) {
        JsonObject user = call.optionalUser();
        JsonObject g = store.garages.get(call.required("garage", "Please choose a space"));
        if (g == null || !Json.str(g, "status").equals("ENABLED")) {
            throw Refused.bad("This space cannot be booked now");
        }
        if (user != null && Json.str(g, "owner").equals(Json.str(user, "id"))) {
            throw Refused.bad("You cannot book your own space");
        }
        Quote.Span span = Quote.span(call, g, false);
        if (!Json.bool(g, "enabled_" + periodKey(span.period))) {
            throw Refused.bad("This space does not take " + span.period.toLowerCase(Locale.ROOT) + " bookings");
        }
        checkStay(g, span, "");

        JsonObject b = Json.obj("id", store.newId(), "garage", Json.str(g, "id"), "user", user == null ? null : Json.str(user, "id"),
                "period", span.period, "months", span.months, "start", span.start, "end", span.end,
                "currency", Json.str(g, "currency"), "created", Store.utc(store.now()), "expires", store.now() + QUOTE_LIFE_MS);
        // The vehicle: one of the user's, or a plate and type to register when the quote is accepted.
        if (!call.text("vehicle").isEmpty()) {
            JsonObject v = store.vehicles.get(call.text("vehicle"));
            if (v == null || user == null || !Json.str(v, "user").equals(Json.str(user, "id"))) {
                throw Refused.bad("Please choose one of your vehicles");
            }
            b.addProperty("vehicle", Json.str(v, "id"));
        } else {
            b.addProperty("vplate", call.required("vplate", "Please enter your vehicle's plate").toUpperCase(Locale.ROOT));
            b.addProperty("vtype", call.required("vtype", "Please choose your vehicle's type"));
            b.add("vehicle", JsonNull.INSTANCE);
        }
        price(b, g, span, call.text("promocode"));
        // The payment method: the one chosen, else the user's default; a priced stay needs one.
        b.add("charge_method", JsonNull.INSTANCE);
        if (!call.text("charge_method").isEmpty()) {
            JsonObject m = store.chargeMethods.get(call.text("charge_method"));
            if (m == null || user == null || !Json.str(m, "user").equals(Json.str(user, "id"))) {
                throw Refused.bad("Please choose one of your payment methods");
            }
            b.addProperty("charge_method", Json.str(m, "id"));
        } else if (user != null) {
            JsonObject m = PaymentApi.defaultChargeMethod(store, Json.str(user, "id"));
            if (m != null) {
                b.addProperty("charge_method", Json.str(m, "id"));
            } else if (Json.num(b, "price") > 0 || span.end == null) {
                throw new Refused(400, "Add a payment method to book this space",
                        Json.obj("NO_DEFAULT_CHARGE_METHOD", "Add a payment method to book this space"));
            }
        }
        store.budgets.put(Json.str(b, "id"), b);
        return Reply.ok("Quote ready", quoteView(b));
    }

    /**
     * POST /budgets/{id}/accept [auth]: books the quote (the one who asked, or anyone when it was
     * asked without an account); vehicle and charge_method may be given now (ids); a plate given
     * with the quote becomes one of the user's vehicles. The space is checked again. A quote made
     * by an extension extends its reservation instead. Answers the reservation record; its status
     * is REQUESTED when the owner confirms each booking, else ACCEPTED.
     */
    Reply accept(Call call) {
        JsonObject user = call.user();
        String uid = Json.str(user, "id");
        JsonObject b = store.budgets.get(call.param("id"));
        if (b == null || Json.bool(b, "used")) {
            throw Refused.bad("This quote is no longer valid; please ask again");
        }
        if (b.get("expires").getAsLong() < store.now()) {
            throw Refused.bad("This quote expired; please ask again");
        }
        if (!Json.str(b, "user").isEmpty() && !Json.str(b, "user").equals(uid)) {
            throw Refused.forbidden("This quote is not yours");
        }
        JsonObject g = store.garages.get(Json.str(b, "garage"));
        if (g == null || !Json.str(g, "status").equals("ENABLED")) {
            throw Refused.bad("This space cannot be booked now");
        }
        if (Json.str(g, "owner").equals(uid)) {
            throw Refused.bad("You cannot book your own space");
        }
        String methodId = !call.text("charge_method").isEmpty() ? call.text("charge_method") : Json.str(b, "charge_method");
        if (methodId.isEmpty()) {
            JsonObject m = PaymentApi.defaultChargeMethod(store, uid);
            methodId = m == null ? "" : Json.str(m, "id");
        }
        if (!methodId.isEmpty()) {
            JsonObject m = store.chargeMethods.get(methodId);
            if (m == null || !Json.str(m, "user").equals(uid)) {
                throw Refused.bad("Please choose one of your payment methods");
            }
        } else if (Json.num(b, "price") > 0 || b.get("end").isJsonNull()) {
            throw new Refused(400, "Add a payment method to book this space",
                    Json.obj("NO_DEFAULT_CHARGE_METHOD", "Add a payment method to book this space"));
        }

        if (b.has("extends")) {
            JsonObject r = store.reservations.get(Json.str(b, "extends"));
            if (r == null || !Json.str(r, "renter").equals(uid)) {
                throw Refused.bad("This quote is no longer valid; please ask again");
            }
            long from = r.get("end").getAsLong();
            long to = b.get("end").getAsLong();
            if (store.overlapping(Json.str(g, "id"), from, to, Json.str(r, "id")) >= (int) Json.num(g, "numspaces")) {
                throw Refused.bad("The space is fully booked at the times you chose");
            }
            r.addProperty("end", to);
            r.addProperty("price", GarageApi.money(Json.num(r, "price") + Json.num(b, "price")));
            r.addProperty("price_wotax", Json.str(r, "price"));
            r.addProperty("extended", true);
            r.addProperty("modified", Store.utc(store.now()));
            b.addProperty("used", true);
            store.addBadge(Json.str(g, "owner"), "OWNER_RESERVATION", Json.str(r, "id"),
                    Json.obj("GARAGE", Json.str(g, "id"), "RESERVATION", Json.str(r, "id"), "STATUS", "EXTENDED"));
            return Reply.ok("Your booking was extended", record(r));
        }

        String vehicleId = !call.text("vehicle").isEmpty() ? call.text("vehicle") : Json.str(b, "vehicle");
        if (vehicleId.isEmpty()) {
            vehicleId = VehicleApi.findOrAdd(store, uid, Json.str(b, "vplate"), Json.str(b, "vtype"));
        }
        JsonObject v = store.vehicles.get(vehicleId);
        if (v == null || !Json.str(v, "user").equals(uid)) {
            throw Refused.bad("Please choose one of your vehicles");
        }
        Quote.Span span = new Quote.Span(Json.str(b, "period"), b.get("start").getAsLong(),
                b.get("end").isJsonNull() ? null : b.get("end").getAsLong(), (int) Json.num(b, "months"));
        checkStay(g, span, "");

        String id = store.newId();
        String now = Store.utc(store.now());
        boolean confirm = Json.bool(g, "require_confirmation");
        JsonObject r = Json.obj("id", id, "budget", Json.str(b, "id"), "garage", Json.str(g, "id"), "garage_owner", Json.str(g, "owner"),
                "renter", uid, "vehicle", vehicleId, "charge_method", methodId, "period", span.period,
                "months", span.months, "start", span.start, "end", span.end, "currency", Json.str(b, "currency"),
                "price", Json.str(b, "price"), "price_wotax", Json.str(b, "price"),
                "discount", Json.str(b, "discount"), "price_perhour", Json.str(b, "price_perhour"),
                "price_monthly", Json.str(b, "price_monthly"), "promocode", b.get("promocode"),
                "status", confirm ? "REQUESTED" : "ACCEPTED", "created", now, "modified", now,
                "accepted", confirm ? null : now, "rejected", null, "canceled", null, "extended", false,
                "charge_after", null, "city", Json.str(g, "city"), "state", Json.str(g, "state"),
                "country", Json.str(g, "country"), "validated", null);
        store.reservations.put(id, r);
        b.addProperty("used", true);
        b.addProperty("user", uid);
        store.addBadge(Json.str(g, "owner"), "OWNER_RESERVATION", id,
                Json.obj("GARAGE", Json.str(g, "id"), "RESERVATION", id, "STATUS", Json.str(r, "status")));
        return Reply.ok(confirm ? "Your request was sent to the owner" : "Your space is booked", record(r));
    }

    // ---- reservations ----

    /** GET /reservations/{id} [auth]: one reservation (renter or owner) with garage, renter and vehicle; clears its marks. */
    Reply get(Call call) {
        JsonObject user = call.user();
        JsonObject r = party(call.param("id"), user);
        store.clearBadges(Json.str(user, "id"), Json.str(r, "id"));
        return Reply.ok(details(call, r));
    }

    /** GET /reservations/renter [auth]: offset, limit, status -> the user's bookings; _message = next offset. */
    Reply renterList(Call call) {
        String uid = call.userId();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : store.reservations.values()) {
            if (Json.str(r, "renter").equals(uid)) {
                mine.add(r);
            }
        }
        return page(call, mine);
    }

    /** GET /reservations/garages/{id} [auth]: bookings of one of the owner's garages, or of all of them with id "owner". */
    Reply ownerList(Call call) {
        JsonObject owner = call.user();
        String gid = call.param("id");
        if (!gid.equals("owner")) {
            garages.owned(gid, owner);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : store.reservations.values()) {
            boolean match = gid.equals("owner") ? Json.str(r, "garage_owner").equals(Json.str(owner, "id")) : Json.str(r, "garage").equals(gid);
            if (match) {
                list.add(r);
            }
        }
        return page(call, list);
    }

    /**
     * POST /reservations/{id} [auth] status=...: the owner accepts or rejects a request
     * (ACCEPTED, REJECTED), cancels (CANCELLED_OWNER: before the cancellation window, or any
     * time for daily and monthly stays), ends an open-ended stay (CHARGE_REQUESTED when priced,
     * FINISHED; the stay is priced up to now and the charge recorded at once as CHARGE_ACCEPTED,
     * no billing service being contacted, or REJECTED_CARRIER_AUTH when the renter's payment
     * method is gone or his account closed) or records a manual charge (CHARGED_MANUAL); the
     * renter cancels (CANCELLED_RENTER) before the window. Answers the reservation record.
     */
    Reply changeStatus(Call call) {
        JsonObject user = call.user();
        String uid = Json.str(user, "id");
        JsonObject r = party(call.param("id"), user);
        JsonObject g = store.garages.get(Json.str(r, "garage"));
        boolean isOwner = Json.str(r, "garage_owner").equals(uid);
        String to = call.required("status", "Missing status").toUpperCase(Locale.ROOT);
        String from = Json.str(r, "status");
        String other = isOwner ? Json.str(r, "renter") : Json.str(r, "garage_owner");
        long now = store.now();
        String message;
        switch (to) {
            case "ACCEPTED":
            case "REJECTED":
                ownerOnly(isOwner);
                expect(from, "REQUESTED");
                store.setReservationStatus(r, to, other);
                r.addProperty(to.equals("ACCEPTED") ? "accepted" : "rejected", Store.utc(now));
                message = to.equals("ACCEPTED") ? "You accepted the booking" : "You rejected the booking";
                break;
            case "CANCELLED_OWNER":
            case "CANCELLED_RENTER": {
                if (isOwner != to.equals("CANCELLED_OWNER")) {
                    throw Refused.forbidden("Only the " + (isOwner ? "renter" : "owner") + " can do this");
                }
                boolean hourly = Json.str(r, "period").equals("HOURLY");
                if (isOwner) {
                    if (!from.equals("ACCEPTED") && !(from.equals("CHARGED") && !hourly)) {
                        throw Refused.bad("This booking cannot be cancelled now");
                    }
                } else if (!from.equals("REQUESTED") && !from.equals("ACCEPTED")) {
                    throw Refused.bad("This booking cannot be cancelled now");
                }
                if (hourly && !from.equals("REQUESTED")) {
                    double window = store.globalNumber("minimum_cancel_reservation_minutes", g, 0);
                    if (now > r.get("start").getAsLong() - (long) (window * 60000)) {
                        throw Refused.bad("It is too late to cancel this booking");
                    }
                }
                store.setReservationStatus(r, to, other);
                r.addProperty("canceled", Store.utc(now));
                message = "The booking was cancelled";
                break;
            }
            case "CHARGE_REQUESTED":
            case "FINISHED": {
                ownerOnly(isOwner);
                expect(from, "ACCEPTED");
                if (Store.endOf(r) != Long.MAX_VALUE) {
                    throw Refused.bad("This booking ends at its set time");
                }
                long start = r.get("start").getAsLong();
                if (now < start) {
                    throw Refused.bad("This booking has not started yet");
                }
                double total = atLeastMinimum(g, Quote.hourlyTotal(garages, g, start, Math.max(now, start + Availability.SLOT_MS)));
                r.addProperty("end", now);
                r.addProperty("price", GarageApi.money(total));
                r.addProperty("price_wotax", GarageApi.money(total));
                String done = Json.num(r, "price") <= 0 ? "FINISHED" : chargeable(r) ? "CHARGE_ACCEPTED" : "REJECTED_CARRIER_AUTH";
                store.setReservationStatus(r, done, other);
                r.addProperty("charge_after", Store.utc(now));
                message = done.equals("FINISHED") ? "The booking is finished"
                        : done.equals("CHARGE_ACCEPTED") ? "The charge was recorded" : "The renter's payment method was declined";
                break;
            }
            case "CHARGED_MANUAL":
                ownerOnly(isOwner);
                if (!from.equals("REJECTED_CARRIER_AUTH") && !from.equals("REJECTED_CARRIER") && !from.equals("CHARGE_REQUESTED")) {
                    throw Refused.bad("This booking needs no manual charge");
                }
                store.setReservationStatus(r, to, other);
                message = "The manual charge was recorded";
                break;
            default:
                throw Refused.bad("Unknown status " + to);
        }
        return Reply.ok(message, record(r));
    }

    /**
     * POST /reservations/{id}/extend [auth]: end_time (wall time at the garage), timezone -> a
     * quote for the added time (same shape as /budgets, with its own price for the extra time);
     * accepting it (/budgets/{id}/accept) moves the reservation's end.
     */
    Reply extend(Call call) {
        JsonObject user = call.user();
        JsonObject r = party(call.param("id"), user);
        if (!Json.str(r, "renter").equals(Json.str(user, "id"))) {
            throw Refused.forbidden("Only the renter can extend a booking");
        }
        String st = Json.str(r, "status");
        if (!Json.str(r, "period").equals("HOURLY") || Store.endOf(r) == Long.MAX_VALUE
                || !(st.equals("ACCEPTED") || st.equals("REQUESTED"))) {
            throw Refused.bad("This booking cannot be extended");
        }
        JsonObject g = store.garages.get(Json.str(r, "garage"));
        Long to = Store.parse(call.required("end_time", "Please choose the new end"), Store.zone(Json.str(g, "timezone")));
        if (to == null) {
            throw Refused.bad("Dates must be dd/MM/yyyy HH:mm:ss");
        }
        long from = r.get("end").getAsLong();
        if (to <= from) {
            throw Refused.bad("The new end must be after the current end");
        }
        Quote.Span span = new Quote.Span("HOURLY", from, to, 0);
        if (!span.open(g)) {
            throw Refused.bad("The space is closed at the times you chose");
        }
        if (store.overlapping(Json.str(g, "id"), from, to, Json.str(r, "id")) >= (int) Json.num(g, "numspaces")) {
            throw Refused.bad("The space is fully booked at the times you chose");
        }
        long maxMinutes = (long) Json.num(g, "max_reserv");
        if (maxMinutes > 0 && (to - r.get("start").getAsLong()) / 60000 > maxMinutes) {
            throw Refused.bad("This space takes bookings of at most " + maxMinutes + " minutes");
        }
        JsonObject b = Json.obj("id", store.newId(), "garage", Json.str(g, "id"), "user", Json.str(user, "id"),
                "period", "HOURLY", "months", 0, "start", from, "end", to, "currency", Json.str(r, "currency"),
                "vehicle", Json.str(r, "vehicle"), "charge_method", Json.str(r, "charge_method").isEmpty() ? null : Json.str(r, "charge_method"),
                "extends", Json.str(r, "id"), "created", Store.utc(store.now()), "expires", store.now() + QUOTE_LIFE_MS);
        price(b, g, span, "");
        store.budgets.put(Json.str(b, "id"), b);
        return Reply.ok("Quote ready", quoteView(b));
    }

    /**
     * POST /validations/qr [auth]: value = the text of a reservation's QR code (its id; encrypt=0).
     * The garage's owner checks the renter in (the stay must be accepted and within an hour of its
     * times); the renter may read his own. Answers {id, status, validated}.
     */
    Reply validateQr(Call call) {
        JsonObject user = call.user();
        String value = call.required("value", "Nothing was scanned").trim();
        JsonObject r = store.reservations.get(value);
        if (r == null) {
            throw Refused.bad("This code is not a booking");
        }
        String uid = Json.str(user, "id");
        if (Json.str(r, "garage_owner").equals(uid)) {
            String st = Json.str(r, "status");
            if (!st.equals("ACCEPTED") && !st.equals("CHARGED")) {
                throw Refused.bad("This booking is " + statusDetail(st).toLowerCase(Locale.ROOT));
            }
            long now = store.now();
            long hour = 3600 * 1000L;
            long end = Store.endOf(r);
            if (now < r.get("start").getAsLong() - hour || (end != Long.MAX_VALUE && now > end + hour)) {
                throw Refused.bad("This booking is for another time");
            }
            r.addProperty("validated", Store.utc(now));
        } else if (!Json.str(r, "renter").equals(uid)) {
            throw Refused.bad("This booking is not for one of your spaces");
        }
        return Reply.ok("Booking checked", Json.obj("id", Json.str(r, "id"), "status", Json.str(r, "status"),
                "validated", r.get("validated")));
    }

    // ---- views ----

    /** The stored record as PaymentRequest reads it (ids as text, times UTC). */
    JsonObject record(JsonObject r) {
        JsonObject o = Json.copy(r);
        o.remove("start");
        o.remove("end");
        o.addProperty("start_time", Store.utc(r.get("start").getAsLong()));
        o.addProperty("end_time", Store.endOf(r) == Long.MAX_VALUE ? "" : Store.utc(Store.endOf(r)));
        o.addProperty("status_detail", statusDetail(Json.str(r, "status")));
        return o;
    }

    /** The reservation as ReservationsDetails/Reservations read it: garage, renter and vehicle as objects. */
    JsonObject details(Call call, JsonObject r) {
        JsonObject o = record(r);
        JsonObject g = store.garages.get(Json.str(r, "garage"));
        JsonObject garage = g == null ? Json.obj("id", Json.str(r, "garage"), "address", "", "timezone", "UTC", "type", "",
                "images", new JsonArray(), "restrictions", Json.obj("count", 0, "restrictions", new JsonArray()))
                : Json.pick(Json.copy(g), "id", "address", "city", "state", "country", "zip", "timezone", "type", "currency",
                "latitude", "longitude", "images", "restrictions", "owner");
        o.add("garage", garage);
        JsonObject renter = store.users.get(Json.str(r, "renter"));
        o.add("renter", renter == null ? new JsonObject() : store.profile(renter));
        JsonObject v = store.vehicles.get(Json.str(r, "vehicle"));
        o.add("vehicle", v == null ? new JsonObject() : VehicleApi.view(v));
        return o;
    }

    static String statusDetail(String status) {
        switch (status) {
            case "REQUESTED":
                return "Waiting for the owner";
            case "ACCEPTED":
                return "Confirmed";
            case "REJECTED":
                return "Rejected by the owner";
            case "CANCELLED_OWNER":
                return "Cancelled by the owner";
            case "CANCELLED_RENTER":
                return "Cancelled by the renter";
            case "EXPIRED":
                return "Expired without an answer";
            case "CHARGED":
            case "CHARGE_ACCEPTED":
                return "Charged";
            case "CHARGE_REQUESTED":
                return "Charge requested";
            case "CHARGED_MANUAL":
                return "Charged by the owner";
            case "REJECTED_CARRIER":
            case "REJECTED_CARRIER_AUTH":
                return "Payment rejected";
            case "FINISHED":
                return "Finished";
            default:
                return status;
        }
    }

    // ---- helpers ----

    private Reply page(Call call, List<JsonObject> list) {
        String status = call.text("status");
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject r : list) {
            if (status.isEmpty() || Json.str(r, "status").equals(status)) {
                chosen.add(r);
            }
        }
        chosen.sort((a, b) -> Long.compare(b.get("start").getAsLong(), a.get("start").getAsLong()));
        int offset = call.text("offset").isEmpty() || call.text("offset").equals("null") ? 0 : GarageApi.parseInt("offset", call.text("offset"));
        int limit = call.text("limit").isEmpty() ? 10 : GarageApi.parseInt("limit", call.text("limit"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(chosen.size(), offset + limit); i++) {
            out.add(details(call, chosen.get(i)));
        }
        String next = offset + limit < chosen.size() ? String.valueOf(offset + limit) : "";
        return Reply.ok(next, out);
    }

    /** A reservation the user is renter or garage owner of. */
    private JsonObject party(String id, JsonObject user) {
        JsonObject r = store.reservations.get(id);
        if (r == null) {
            throw Refused.notFound("Booking");
        }
        String uid = Json.str(user, "id");
        if (!Json.str(r, "renter").equals(uid) && !Json.str(r, "garage_owner").equals(uid)) {
            throw Refused.forbidden("This booking is not yours");
        }
        return r;
    }

    /**
     * Whether the renter's payment method can still be charged: it is still stored and the
     * renter's account is open. Otherwise the charge is declined (REJECTED_CARRIER_AUTH) and the
     * owner may record a manual one.
     */
    private boolean chargeable(JsonObject r) {
        JsonObject method = store.chargeMethods.get(Json.str(r, "charge_method"));
        JsonObject renter = store.users.get(Json.str(r, "renter"));
        return method != null && renter != null && !Json.str(renter, "status").equals("CANCELLED");
    }

    private static void ownerOnly(boolean isOwner) {
        if (!isOwner) {
            throw Refused.forbidden("Only the owner of the space can do this");
        }
    }

    private static void expect(String from, String wanted) {
        if (!from.equals(wanted)) {
            throw Refused.bad("This booking is " + statusDetail(from).toLowerCase(Locale.ROOT));
        }
    }

    /** Refuses a stay that is in the past, too short or long, closed or full. */
    private void checkStay(JsonObject g, Quote.Span span, String exceptReservation) {
        if (span.start < store.now() - PAST_SLACK_MS) {
            throw Refused.bad("The arrival time has already passed");
        }
        if (span.period.equals("HOURLY") && span.end != null) {
            long minutes = span.minutes();
            double min = Json.num(g, "min_reserv") > 0 ? Json.num(g, "min_reserv") : store.globalNumber("minimum_reservation_minutes", g, 60);
            double max = Json.num(g, "max_reserv") > 0 ? Json.num(g, "max_reserv") : store.globalNumber("maximum_reservation_minutes", g, 0);
            if (minutes < min) {
                throw Refused.bad("This space takes bookings of at least " + (long) min + " minutes");
            }
            if (max > 0 && minutes > max) {
                throw Refused.bad("This space takes bookings of at most " + (long) max + " minutes");
            }
        }
        if (!span.open(g)) {
            throw Refused.bad("The space is closed at the times you chose");
        }
        if (store.overlapping(Json.str(g, "id"), span.start, span.checkEnd(), exceptReservation) >= (int) Json.num(g, "numspaces")) {
            throw Refused.bad("The space is fully booked at the times you chose");
        }
    }

    /** Prices a quote: total (minimum cost and promotion applied), hourly and monthly unit prices, exchange rate. */
    private void price(JsonObject b, JsonObject g, Quote.Span span, String promo) {
        double total = atLeastMinimum(g, Quote.total(garages, g, span));
        String currency = Json.str(g, "currency");
        double discount = 0;
        b.add("promocode", JsonNull.INSTANCE);
        if (!promo.isEmpty()) {
            JsonObject code = null;
            for (JsonElement e : store.seedArray("promo_codes")) {
                if (Json.str(e.getAsJsonObject(), "code").equalsIgnoreCase(promo)) {
                    code = e.getAsJsonObject();
                }
            }
            if (code == null) {
                throw Refused.bad("Unknown promo code " + promo);
            }
            discount = Math.round(total * Json.num(code, "percent")) / 100.0;
            total -= discount;
            b.addProperty("promocode", Json.str(code, "code"));
        }
        b.addProperty("price", GarageApi.money(total));
        b.addProperty("discount", GarageApi.money(discount));
        b.addProperty("price_perhour", GarageApi.money(garages.price(g, "hourly")));
        b.addProperty("price_monthly", GarageApi.money(garages.price(g, "monthly")));
        JsonObject extra = new JsonObject();
        JsonObject rates = store.seedObject("exchange_rates_to_usd");
        if (!currency.equals("USD") && rates.has(currency)) {
            double perUsd = 1 / Json.num(rates, currency);
            extra.add("exchange", Json.obj("rate", String.format(Locale.ROOT, "%.4f", perUsd), "currency", currency));
        }
        b.add("extra_data", extra);
    }

    /** A priced stay costs at least the regional minimum_reservation_cost when it is in the same currency. */
    private double atLeastMinimum(JsonObject g, double total) {
        JsonElement min = store.global("minimum_reservation_cost", Json.str(g, "country"), Json.str(g, "state"), Json.str(g, "city"));
        if (min != null && total > 0) {
            String[] p = min.getAsString().split(":");
            if (p.length == 2 && p[0].equals(Json.str(g, "currency"))) {
                return Math.max(total, Double.parseDouble(p[1]));
            }
        }
        return total;
    }

    private JsonObject quoteView(JsonObject b) {
        JsonObject o = Json.pick(b, "id", "garage", "price", "price_perhour", "price_monthly", "currency", "period", "months",
                "vehicle", "charge_method", "promocode", "discount", "extra_data");
        o.addProperty("start_time", Store.utc(b.get("start").getAsLong()));
        o.addProperty("end_time", b.get("end").isJsonNull() ? "" : Store.utc(b.get("end").getAsLong()));
        if (b.has("extends")) {
            o.addProperty("reservation", Json.str(b, "extends"));
        }
        return o;
    }

    private static String periodKey(String period) {
        switch (period) {
            case "HOURLY":
                return "hourly";
            case "DAILY":
                return "daily";
            default:
                return "monthly";
        }
    }
}
