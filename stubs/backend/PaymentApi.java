/*
 * Stand-in for the app's REST backend (see Backend.java): the renter's payment methods
 * (/charges/methods), the owner's payout methods (/payments/methods) and the owner's balance
 * (/authapi/users/balance). Methods are stored and
 * checked, never charged nor paid: payment processing itself is a billing service.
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
import java.util.TreeMap;

final class PaymentApi {

    private static final String[] CHARGE_TYPES = {"CREDIT_CARD", "PAYPAL", "ANDROID_PAY", "APPLE_PAY"};
    private static final String MASK = "*";

    private final Store store;
    private final java.util.Random random = new java.util.Random();

    PaymentApi(Store store) {
        this.store = store;
    }

    // ---- payment (charge) methods ----

    /**
     * GET /charges/methods [auth]: [{id, ctype, title, country, carrier_id, is_default, user,
     * created, extra_data{image, email, brand, last4}}].
     */
    Reply chargeMethods(Call call) {
        String uid = call.userId();
        JsonArray out = new JsonArray();
        for (JsonObject m : store.chargeMethods.values()) {
            if (Json.str(m, "user").equals(uid)) {
                out.add(Json.copy(m));
            }
        }
        return Reply.ok(out);
    }

    /**
     * POST /charges/nonces [auth?]: ctype (CREDIT_CARD), holder_name, number, exp_month, exp_year,
     * cvv -> {nonce, brand, last4}. Stands for the payment provider's card tokenizer: the card is
     * checked (Luhn, expiry, CVV) and only its brand, last four digits, expiry and holder are kept
     * against a one-time nonce; the number and CVV are dropped and nothing is charged.
     */
    Reply cardNonce(Call call) {
        String ctype = call.required("ctype", "Please choose a kind of payment method").toUpperCase(Locale.ROOT);
        if (!ctype.equals("CREDIT_CARD")) {
            throw Refused.bad("Only cards are given a nonce here");
        }
        String holder = call.required("holder_name", "Please enter the name on the card").trim();
        String number = call.required("number", "Please enter the card number").replace(" ", "").replace("-", "");
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            throw Refused.bad("The card number is not valid");
        }
        int month = GarageApi.parseInt("exp_month", call.required("exp_month", "Please enter the expiration date"));
        int year = GarageApi.parseInt("exp_year", call.required("exp_year", "Please enter the expiration date"));
        if (year < 100) {
            year += 2000;
        }
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), Locale.ROOT);
        now.setTimeInMillis(store.now());
        int thisYear = now.get(java.util.Calendar.YEAR);
        int thisMonth = now.get(java.util.Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            throw Refused.bad("The card has expired or its expiration date is not valid");
        }
        if (!call.required("cvv", "Please enter the card's security code").matches("[0-9]{3,4}")) {
            throw Refused.bad("The security code is not valid");
        }
        String brand = brand(number);
        String last4 = number.substring(number.length() - 4);
        String nonce = "nonce-" + store.secret();
        store.cardNonces.put(nonce, Json.obj("ctype", ctype, "brand", brand, "last4", last4, "exp_month", month,
                "exp_year", year, "holder_name", holder, "used", false));
        return Reply.ok("Card checked", Json.obj("nonce", nonce, "brand", brand, "last4", last4));
    }

    /** The card network from the number's first digits. */
    static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "Visa";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MasterCard";
        }
        if (two == 34 || two == 37) {
            return "American Express";
        }
        if (number.startsWith("6011") || two == 65 || (four >= 6440 && four <= 6499)) {
            return "Discover";
        }
        return "Card";
    }

    /** The Luhn check digit: every second digit from the right doubled (less 9 above 9); the sum ends in 0. */
    static boolean luhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * POST /charges/methods [auth]: ctype, nonce (the payment provider's token), country, title,
     * is_default, extra_data (JSON text: email for PAYPAL, brand and last4 for CREDIT_CARD) ->
     * the method. A card nonce from /charges/nonces is used once and gives brand and last4 when
     * they are not sent. The first method is the default.
     */
    Reply addChargeMethod(Call call) {
        String uid = call.userId();
        String ctype = call.required("ctype", "Please choose a kind of payment method").toUpperCase(Locale.ROOT);
        boolean known = false;
        for (String t : CHARGE_TYPES) {
            known |= t.equals(ctype);
        }
        if (!known) {
            throw Refused.bad("Unknown kind of payment method " + ctype);
        }
        String nonce = call.required("nonce", "Missing payment token");
        JsonObject extra = call.text("extra_data").isEmpty() ? new JsonObject() : Json.parseObjectField("extra_data", call.text("extra_data"));
        JsonObject card = store.cardNonces.get(nonce);
        if (card != null) {
            if (Json.bool(card, "used") || !Json.str(card, "ctype").equals(ctype)) {
                throw Refused.bad("This card was already added or does not match; please enter it again");
            }
            for (String f : new String[]{"brand", "last4"}) {
                if (Json.str(extra, f).isEmpty()) {
                    extra.addProperty(f, Json.str(card, f));
                }
            }
        }
        String title = call.text("title");
        if (ctype.equals("PAYPAL")) {
            if (!Json.str(extra, "email").contains("@")) {
                throw Refused.bad("Please give the PayPal e-mail");
            }
            if (title.isEmpty()) {
                title = Json.str(extra, "email");
            }
        } else if (ctype.equals("CREDIT_CARD")) {
            if (Json.str(extra, "brand").isEmpty() || !Json.str(extra, "last4").matches("[0-9]{4}")) {
                throw Refused.bad("Please give the card's brand and last four digits");
            }
            if (title.isEmpty()) {
                title = Json.str(extra, "brand") + " ending in " + Json.str(extra, "last4");
            }
        }
        for (String f : new String[]{"image", "email", "brand", "last4"}) {
            if (!extra.has(f)) {
                extra.addProperty(f, "");
            }
        }
        String id = store.newId();
        boolean first = defaultChargeMethod(store, uid) == null;
        JsonObject m = Json.obj("id", id, "user", uid, "ctype", ctype, "title", title,
                "country", call.text("country").isEmpty() ? Json.str(call.user(), "country") : call.text("country").toUpperCase(Locale.ROOT),
                "carrier_id", nonce, "is_default", first, "created", Store.utc(store.now()),
                "extra_data", extra);
        store.chargeMethods.put(id, m);
        if (card != null) {
            card.addProperty("used", true);
        }
        if (call.flag("is_default")) {
            makeDefault(store.chargeMethods, uid, id);
        }
        return Reply.ok("Your payment method was added", Json.copy(m));
    }

    /** POST /charges/methods/{id} [auth]: is_default=1 makes it the default. */
    Reply updateChargeMethod(Call call) {
        JsonObject m = own(store.chargeMethods, call, "Payment method");
        if (call.flag("is_default")) {
            makeDefault(store.chargeMethods, Json.str(m, "user"), Json.str(m, "id"));
        }
        return Reply.ok("Your payment method was saved", Json.copy(m));
    }

    /** DELETE /charges/methods/{id} [auth]: removes a method no stay to come is paid with. */
    Reply deleteChargeMethod(Call call) {
        JsonObject m = own(store.chargeMethods, call, "Payment method");
        for (JsonObject r : store.reservations.values()) {
            if (Json.str(r, "charge_method").equals(Json.str(m, "id")) && Store.occupying(r) && Store.endOf(r) > store.now()) {
                throw Refused.bad("A booking to come is paid with this method");
            }
        }
        store.chargeMethods.remove(Json.str(m, "id"));
        promoteDefault(store.chargeMethods, Json.str(m, "user"), Json.bool(m, "is_default"));
        return Reply.ok("Your payment method was deleted", null);
    }

    static JsonObject defaultChargeMethod(Store store, String uid) {
        for (JsonObject m : store.chargeMethods.values()) {
            if (Json.str(m, "user").equals(uid) && Json.bool(m, "is_default")) {
                return m;
            }
        }
        return null;
    }

    // ---- payout methods ----

    /**
     * GET /payments/methods/custom: the payout catalogue [{id, ptype, system, countries[],
     * image, details{lang: {name}}, schema{properties}}].
     */
    Reply payoutCatalogue(Call call) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.seedArray("payout_catalogue")) {
            JsonObject c = Json.copy(e.getAsJsonObject());
            c.addProperty("image", Json.str(c, "image").isEmpty() ? "" : Store.absolute(call, Json.str(c, "image")));
            out.add(c);
        }
        return Reply.ok(out);
    }

    /**
     * GET /payments/methods [auth] (ptype, country optional): the owner's payout methods [{id,
     * ptype, carrier, carrier_id, country, status, status_detail, is_default, user, created,
     * extra_data{...}}]; account numbers come masked but their last 4.
     */
    Reply payoutMethods(Call call) {
        String uid = call.userId();
        String ptype = call.text("ptype");
        String country = call.text("country");
        JsonArray out = new JsonArray();
        for (JsonObject m : store.payoutMethods.values()) {
            if (Json.str(m, "user").equals(uid) && (ptype.isEmpty() || Json.str(m, "ptype").equals(ptype))
                    && (country.isEmpty() || Json.str(m, "country").equalsIgnoreCase(country))) {
                out.add(payoutView(m));
            }
        }
        return Reply.ok(out);
    }

    /**
     * POST /payments/methods [auth] or /payments/methods/{id}: carrier, country, ptype,
     * extra_data (JSON text, checked against the ptype: bank fields, or the catalogue schema),
     * files driverlic|passport and einletter for SYNAPSEPAY_ACH. Masked values ("*...") keep the
     * stored ones. A complete method is APPROVED, and the owner's garages waiting for a payout
     * method are published; a SYNAPSEPAY_ACH one stays PENDING until its identity questions (in
     * the answer) are answered at /verify. Answers {id, status, ...[, questions]}.
     */
    Reply savePayoutMethod(Call call) {
        JsonObject user = call.user();
        String uid = Json.str(user, "id");
        JsonObject m = call.param("id") == null ? null : own(store.payoutMethods, call, "Payout method");
        String ptype = call.has("ptype") ? call.text("ptype") : Json.str(m, "ptype");
        String country = (call.has("country") ? call.text("country") : Json.str(m, "country")).toUpperCase(Locale.ROOT);
        JsonObject catalogue = catalogueEntry(ptype);
        if (catalogue == null) {
            throw Refused.bad("Unknown payout method " + ptype);
        }
        if (!Json.arr(Json.copy(catalogue), "countries").contains(new JsonPrimitive(country))) {
            throw Refused.bad("This payout method is not offered in " + country);
        }
        JsonObject sent = Json.parseObjectField("extra_data", call.required("extra_data", "Please fill in the payout details"));
        JsonObject previous = m == null ? new JsonObject() : Json.objOf(m, "extra_data");
        JsonObject extra = new JsonObject();
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
            if (v != null && v.startsWith(MASK) && previous.has(e.getKey())) {
                extra.add(e.getKey(), previous.get(e.getKey()));
            } else {
                extra.add(e.getKey(), e.getValue());
            }
        }
        checkPayout(ptype, catalogue, extra);
        if (ptype.equals("SYNAPSEPAY_ACH")) {
            Call.Upload id = call.files.containsKey("driverlic") ? call.files.get("driverlic") : call.files.get("passport");
            if (id != null) {
                extra.addProperty("document", store.keepImage(call, id));
                extra.addProperty("document_type", call.files.containsKey("driverlic") ? "driverlic" : "passport");
            } else if (Json.str(previous, "document").isEmpty()) {
                throw Refused.bad("Please add a picture of your driver license or passport");
            } else {
                extra.add("document", previous.get("document"));
                extra.add("document_type", previous.get("document_type"));
            }
            if (call.files.containsKey("einletter")) {
                extra.addProperty("einletter", store.keepImage(call, call.files.get("einletter")));
            }
        }
        if (m == null) {
            String id = store.newId();
            m = Json.obj("id", id, "user", uid, "created", Store.utc(store.now()), "is_default", !hasPayout(uid));
            store.payoutMethods.put(id, m);
        }
        m.addProperty("ptype", ptype);
        m.addProperty("carrier_id", ptype);
        m.addProperty("carrier", call.text("carrier").isEmpty() ? Json.str(m, "carrier") : call.text("carrier"));
        m.addProperty("country", country);
        m.add("extra_data", extra);
        m.addProperty("modified", Store.utc(store.now()));
        if (ptype.equals("SYNAPSEPAY_ACH")) {
            // A US bank account waits for the owner's identity check: the answer carries its questions.
            m.addProperty("status", "PENDING");
            m.addProperty("status_detail", "Waiting for your identity check");
            JsonObject view = payoutView(m);
            view.add("questions", identityQuestions(m));
            return Reply.ok("Please answer the identity questions", view);
        }
        approve(m);
        return Reply.ok("Your payout method was saved", payoutView(m));
    }

    /**
     * POST /payments/methods/{id}/verify [auth]: extra_data {"question_set_id", "answers":
     * [{"question_id", "answer_id"}]}. Every question of the method's current set answered
     * rightly approves it; otherwise the set is dropped (saving the method again asks anew).
     */
    Reply verifyPayoutMethod(Call call) {
        JsonObject m = own(store.payoutMethods, call, "Payout method");
        JsonObject kyc = m.has("kyc") ? m.getAsJsonObject("kyc") : null;
        if (kyc == null || !Json.str(m, "status").equals("PENDING")) {
            throw Refused.bad("This payout method has no identity questions to answer");
        }
        JsonObject sent = Json.parseObjectField("extra_data", call.required("extra_data", "Please answer the questions"));
        JsonObject right = kyc.getAsJsonObject("right");
        JsonObject given = new JsonObject();
        for (JsonElement e : Json.arr(sent, "answers")) {
            JsonObject a = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            given.addProperty(Json.str(a, "question_id"), Json.str(a, "answer_id"));
        }
        boolean ok = Json.str(sent, "question_set_id").equals(Json.str(kyc, "id"));
        for (Map.Entry<String, JsonElement> q : right.entrySet()) {
            ok &= q.getValue().getAsString().equals(Json.str(given, q.getKey()));
        }
        m.remove("kyc");
        if (!ok) {
            throw Refused.bad("Your answers do not match our records; open the payout method again for new questions");
        }
        approve(m);
        return Reply.ok("Thank you, your bank account is confirmed", payoutView(m));
    }

    /** Approves a payout method; the owner's garages waiting for one are published. */
    private void approve(JsonObject m) {
        m.addProperty("status", "APPROVED");
        m.addProperty("status_detail", "Approved");
        for (JsonObject g : store.garages.values()) {
            if (Json.str(g, "owner").equals(Json.str(m, "user")) && Json.str(g, "status").equals("PENDING_PAYMENT")) {
                g.addProperty("status", "ENABLED");
            }
        }
    }

    /**
     * A new set of identity questions about the details the owner gave (ZIP code, year of birth,
     * the account's last four digits), each with four answers; the right answer ids are kept on
     * the method (never shown). Answers {id, questions[{id, question, answers[{id, answer}]}]}.
     */
    private JsonObject identityQuestions(JsonObject m) {
        JsonObject extra = Json.objOf(m, "extra_data");
        String zip = Json.str(extra, "zip");
        String[] birthday = Json.str(extra, "birthday").split("/");
        String account = Json.str(extra, "account_num");
        String[][] asked = {
                {"Which ZIP code is on your address?", zip, variant(zip, 1), variant(zip, 3), variant(zip, 7)},
                {"In which year were you born?", birthday[2], variant(birthday[2], 1), variant(birthday[2], 2), variant(birthday[2], 9)},
                {"Which are the last four digits of your bank account?", account.substring(account.length() - 4),
                        variant(account.substring(account.length() - 4), 2), variant(account.substring(account.length() - 4), 5),
                        variant(account.substring(account.length() - 4), 8)}};
        JsonObject right = new JsonObject();
        JsonArray questions = new JsonArray();
        for (int q = 0; q < asked.length; q++) {
            int qid = q + 1;
            int at = random.nextInt(4);
            JsonArray answers = new JsonArray();
            for (int k = 0, wrong = 2; k < 4; k++) {
                int aid = qid * 10 + k + 1;
                String text = k == at ? asked[q][1] : asked[q][wrong++];
                if (k == at) {
                    right.addProperty(String.valueOf(qid), String.valueOf(aid));
                }
                answers.add(Json.obj("id", aid, "answer", text));
            }
            questions.add(Json.obj("id", qid, "question", asked[q][0], "answers", answers));
        }
        String setId = store.newId();
        m.add("kyc", Json.obj("id", setId, "right", right));
        return Json.obj("id", setId, "questions", questions);
    }

    /** The value with its last digit moved on by step (another plausible answer of the same length). */
    private static String variant(String value, int step) {
        int last = value.charAt(value.length() - 1) - '0';
        return value.substring(0, value.length() - 1) + (char) ('0' + (last + step) % 10);
    }

    /** POST /payments/methods/{id}/default [auth]: makes it the default payout method. */
    Reply defaultPayoutMethod(Call call) {
        JsonObject m = own(store.payoutMethods, call, "Payout method");
        makeDefault(store.payoutMethods, Json.str(m, "user"), Json.str(m, "id"));
        return Reply.ok("Your default payout method was changed", payoutView(m));
    }

    /**
     * DELETE /payments/methods/{id} [auth]: removes it; without an approved method left, the
     * owner's published garages wait again for one (PENDING_PAYMENT).
     */
    Reply deletePayoutMethod(Call call) {
        JsonObject m = own(store.payoutMethods, call, "Payout method");
        String uid = Json.str(m, "user");
        store.payoutMethods.remove(Json.str(m, "id"));
        promoteDefault(store.payoutMethods, uid, Json.bool(m, "is_default"));
        boolean approvedLeft = false;
        for (JsonObject p : store.payoutMethods.values()) {
            approvedLeft |= Json.str(p, "user").equals(uid) && Json.str(p, "status").equals("APPROVED");
        }
        if (!approvedLeft) {
            for (JsonObject g : store.garages.values()) {
                if (Json.str(g, "owner").equals(uid) && Json.str(g, "status").equals("ENABLED")) {
                    g.addProperty("status", "PENDING_PAYMENT");
                }
            }
        }
        return Reply.ok("Your payout method was deleted", null);
    }

    // ---- the owner's balance ----

    /**
     * GET /authapi/users/balance [auth]: [{currency, amount}], one entry per currency: the owner's
     * share (the renter's price less the service fee) of the charged reservations of the user's
     * garages. No payout is ever processed, so nothing is taken off; [] when there are none.
     */
    Reply balance(Call call) {
        String uid = call.userId();
        Map<String, Double> totals = new TreeMap<>();
        for (JsonObject r : store.reservations.values()) {
            String st = Json.str(r, "status");
            if (!Json.str(r, "garage_owner").equals(uid) || Json.num(r, "price") <= 0
                    || !(st.equals("CHARGED") || st.equals("CHARGE_ACCEPTED") || st.equals("CHARGED_MANUAL"))) {
                continue;
            }
            double fee = store.globalNumber("service_fee_percent", r, 0);
            double share = Json.num(r, "price") * 100 / (100 + fee);
            totals.merge(Json.str(r, "currency"), share, Double::sum);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Double> t : totals.entrySet()) {
            out.add(Json.obj("currency", t.getKey(), "amount", GarageApi.money(t.getValue())));
        }
        return Reply.ok("", out);
    }

    // ---- helpers ----

    private JsonObject catalogueEntry(String ptype) {
        String key = ptype.startsWith("PAYPAL") ? "PAYPAL" : ptype;
        for (JsonElement e : store.seedArray("payout_catalogue")) {
            if (Json.str(e.getAsJsonObject(), "ptype").equals(key)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Checks the details a payout method needs. */
    private static void checkPayout(String ptype, JsonObject catalogue, JsonObject extra) {
        switch (ptype) {
            case "FLECK_BANK_ACCOUNT":
                need(extra, "first_name", "last_name", "bank_name", "account_class", "account_num");
                break;
            case "SYNAPSEPAY_ACH":
                need(extra, "first_name", "last_name", "routing_num", "account_num", "ssn_last4", "address", "zip",
                        "birthday", "account_type", "account_class");
                if (!Json.str(extra, "routing_num").matches("[0-9]{9}")) {
                    throw Refused.bad("The routing number has 9 digits");
                }
                if (!Json.str(extra, "account_num").matches("[0-9]{4,17}")) {
                    throw Refused.bad("Please give the account number");
                }
                if (!Json.str(extra, "zip").matches("[0-9]{5}(-[0-9]{4})?")) {
                    throw Refused.bad("Please give a US ZIP code");
                }
                if (!Json.str(extra, "ssn_last4").matches("[0-9]{4}")) {
                    throw Refused.bad("Give the last 4 digits of your SSN");
                }
                if (!Json.str(extra, "birthday").matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}")) {
                    throw Refused.bad("The birth date must be MM/dd/yyyy");
                }
                break;
            case "PAYPAL_EMAIL":
                if (!Json.str(extra, "identifier").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw Refused.bad("Please give your PayPal e-mail");
                }
                break;
            case "PAYPAL_PHONE":
                if (!Json.str(extra, "identifier").replaceAll("[\\s()+.-]", "").matches("[0-9]{7,15}")) {
                    throw Refused.bad("Please give your PayPal phone number");
                }
                break;
            case "PAYPAL_ID":
                need(extra, "identifier");
                break;
            case "BTREE_BANK_ACCOUNT": {
                JsonObject person = Json.objOf(extra, "individual");
                JsonObject address = Json.objOf(person, "address");
                JsonObject funding = Json.objOf(extra, "funding");
                need(person, "first_name", "last_name", "email", "date_of_birth");
                need(address, "street_address", "locality", "region", "postal_code");
                if (!Json.str(person, "date_of_birth").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                    throw Refused.bad("The birth date must be yyyy-MM-dd");
                }
                if (!Json.str(funding, "destination").equals("bank") || !Json.str(funding, "account_number").matches("[0-9]{4,17}")) {
                    throw Refused.bad("Please give the bank account number");
                }
                if (!Json.str(funding, "routing_number").matches("[0-9]{9}")) {
                    throw Refused.bad("The routing number has 9 digits");
                }
                tosAccepted(extra);
                break;
            }
            case "VENMO_EMAIL":
            case "VENMO_MOBILE_PHONE": {
                JsonObject funding = Json.objOf(extra, "funding");
                need(Json.objOf(extra, "individual"), "first_name", "last_name");
                boolean email = ptype.equals("VENMO_EMAIL");
                String to = Json.str(funding, email ? "email" : "mobile_phone");
                if (!Json.str(funding, "destination").equals(email ? "email" : "mobile_phone")
                        || !(email ? to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : to.replaceAll("[\\s()+.-]", "").matches("[0-9]{7,15}"))) {
                    throw Refused.bad(email ? "Please give your Venmo e-mail" : "Please give your Venmo phone number");
                }
                tosAccepted(extra);
                break;
            }
            default:
                JsonObject schema = catalogue.has("schema") && catalogue.get("schema").isJsonObject() ? catalogue.getAsJsonObject("schema") : new JsonObject();
                JsonObject props = schema.has("properties") ? schema.getAsJsonObject("properties") : new JsonObject();
                List<String> required = new ArrayList<>();
                for (JsonElement r : Json.arr(Json.copy(schema), "required")) {
                    required.add(r.getAsString());
                }
                if (props.entrySet().isEmpty() && extra.entrySet().isEmpty()) {
                    throw Refused.bad("Please fill in the payout details");
                }
                for (Map.Entry<String, JsonElement> p : props.entrySet()) {
                    JsonObject def = p.getValue().getAsJsonObject();
                    String v = Json.str(extra, p.getKey());
                    String title = Json.str(def, "title").isEmpty() ? p.getKey() : Json.str(def, "title");
                    if (v.isEmpty()) {
                        if (required.contains(p.getKey())) {
                            throw Refused.bad("Please fill in " + title);
                        }
                        continue;
                    }
                    String type = Json.str(def, "type");
                    if (type.equals("integer") && !v.matches("-?[0-9]+")) {
                        throw Refused.bad(title + " must be a whole number");
                    }
                    if (type.equals("number") && !v.matches("-?[0-9]+(\\.[0-9]+)?")) {
                        throw Refused.bad(title + " must be a number");
                    }
                    if (def.has("enum") && !def.getAsJsonArray("enum").contains(new JsonPrimitive(v))) {
                        throw Refused.bad(title + " must be one of " + def.getAsJsonArray("enum"));
                    }
                }
        }
    }

    private static void need(JsonObject extra, String... fields) {
        for (String f : fields) {
            if (Json.str(extra, f).trim().isEmpty()) {
                throw Refused.bad("Please fill in " + f.replace('_', ' '));
            }
        }
    }

    private static void tosAccepted(JsonObject extra) {
        if (!Json.bool(extra, "tos_accepted")) {
            throw Refused.bad("Please accept the terms of service");
        }
    }

    private JsonObject payoutView(JsonObject m) {
        JsonObject o = Json.copy(m);
        o.remove("kyc");
        JsonObject extra = Json.objOf(o, "extra_data");
        for (String f : new String[]{"account_num", "routing_num"}) {
            String v = Json.str(extra, f);
            if (v.length() > 4) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < v.length() - 4; i++) {
                    sb.append(MASK);
                }
                extra.addProperty(f, sb + v.substring(v.length() - 4));
            }
        }
        return o;
    }

    private boolean hasPayout(String uid) {
        for (JsonObject p : store.payoutMethods.values()) {
            if (Json.str(p, "user").equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject own(Map<String, JsonObject> table, Call call, String what) {
        String uid = call.userId();
        JsonObject m = table.get(call.param("id"));
        if (m == null || !Json.str(m, "user").equals(uid)) {
            throw Refused.notFound(what);
        }
        return m;
    }

    private static void makeDefault(Map<String, JsonObject> table, String uid, String id) {
        for (JsonObject o : table.values()) {
            if (Json.str(o, "user").equals(uid)) {
                o.addProperty("is_default", Json.str(o, "id").equals(id));
            }
        }
    }

    private static void promoteDefault(Map<String, JsonObject> table, String uid, boolean removedWasDefault) {
        if (!removedWasDefault) {
            return;
        }
        for (JsonObject o : table.values()) {
            if (Json.str(o, "user").equals(uid)) {
                o.addProperty("is_default", true);
                return;
            }
        }
    }
}
