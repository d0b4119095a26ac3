/*
 * Stand-in for the app's REST backend (the server at R.string.ws_url_base). The real backend
 * cannot be had, so this small HTTP server, written from the app's callers, replaces it: JDK
 * com.sun.net.httpserver, JSON with Gson, state in memory, reference data from the seed file
 * stubs/backend/seed.json (read relative to the working directory, the project root).
 *
 * Conventions: requests come as the app's RequestParams send them (GET parameters in the query,
 * POST form fields url-encoded or multipart, nested data as JSON text in a field); the X-ws*
 * headers are accepted as sent; "Authorization: bearer <token>" names the user. Every answer is
 * {"_message": text, "_data": ...}; a refused request is 400 with _message; a request that needs
 * a user and lacks a valid token is 401; an unknown object is 404. Dates are
 * "dd/MM/yyyy HH:mm:ss" in UTC unless said otherwise.
 *
 * Endpoints ([auth] = needs a user, [auth?] = user optional):
 *   Start-up
 *   GET  /adm/globals                  -> [{id, name, value, description, extra_data{regional}}]
 *   GET  /currencies                   -> {COUNTRY: [codes]}
 *   GET  /garages_amenities            -> [{id, name, img}]
 *   POST /validations [auth?]          client, version -> {requirements[], updates[], extra_data{app_version,
 *                                      terms_version, policy_version: {version, url}}}
 *   GET  /terms_conditions, /privacy_policy  -> the HTML document (not an envelope: the app downloads it as text)
 *   POST /terms_conditions, /privacy_policy [auth]  version -> accepted
 *   GET  /notifications/badges [auth]  -> [{id, user, btype, btype_id, extra_data{}}]
 *   GET  /images/{name}                -> an uploaded picture (raw bytes)
 *   Accounts and sessions
 *   POST /authapi/register             email, password, first_name, last_name, client, timestamp, ssign,
 *                                      [latitude, longitude, seller_code] -> login_response _data
 *   POST /authapi/login                email, password, client, timestamp, ssign, [extra_data] -> login_response _data
 *   POST /authapi/login/social/facebook  provider_uid, provider_token, provider_token_expire, first_name,
 *                                      last_name, email, client, timestamp, ssign, extra_data, [latitude,
 *                                      longitude] -> login_response _data
 *        login_response _data = {user, id, accesstoken, refresh_token, expiration, activated, first_login,
 *        first_name, last_name, email, phone, address, city, state, country, description, language,
 *        timezone, rating (text), images[], extra_data{gcm{tokens[]}}, preferences{}}
 *   POST /authapi/register/activation/{token}  -> profile
 *   POST /authapi/logout [auth]        [extra_data {"gcm":{"prev_token"}}] -> null; the token stops working
 *   POST /authapi/token/refresh        refresh_token -> {accesstoken, refresh_token, expiration, provider,
 *                                      provider_token} (what PullServiceRefreshTokens calls with TOKEN_REFRESH)
 *   POST /authapi/recovery             email -> message (the reset e-mail, whose link leads to a web page, is only logged)
 *   GET  /authapi/users [auth]         -> profile {AccountInfo fields, activated, preferences, extra_data{gcm{tokens}}}
 *   POST /authapi/users [auth]         any of first_name, last_name, address, phone, city, state, country,
 *                                      description, timezone, language, email, password, preferences (JSON
 *                                      text, merged), img-0-large/mid/small; or cancel_account=1 -> profile
 *   POST /authapi/users/devices [auth] extra_data {"gcm":{"prev_token","new_token"},"os","os_version"}
 *                                      -> {gcm{tokens[]}} (what PullServiceTokens calls)
 *   POST /devices                      extra_data as above, for a device without an account -> {token, os,
 *                                      os_version, created} (what PullServiceTokensNoLogged calls)
 *   POST /authapi/register/express     email -> login_response _data (an account made while booking without one)
 *   GET  /authapi/users/balance [auth] -> [{currency, amount}] one per currency: the owner's share of the charged
 *                                      reservations of his garages (no payouts are processed); [] when none
 *   Garages (G = {id, owner_id, status ENABLED|DISABLED|PENDING_PAYMENT, status_detail, address, zip, city, state,
 *   country, latitude, longitude (text), timezone, description, currency, type, numspaces, vehicle_types[],
 *   price/price_daily/price_monthly (renter's, with the service fee), price_wofee_*, enabled_hourly/daily/monthly,
 *   min_reserv, max_reserv, require_confirmation, images[{small,mid,large}], extra_data{amenities[]},
 *   restrictions{count, restrictions[]}, special_prices[], rating, count_rating, leasable, in_wishlist})
 *   GET  /garages [auth]               -> [G summary] of the owner
 *   POST /garages [auth]               latitude+longitude or address, any G field, [restrictions (JSON text),
 *                                      status, seller_code, img-0-*] -> G with owner{AccountInfo}, comments[], subspaces[]
 *   GET  /garages/{id} [auth?]         [subs=1] -> G with owner, comments, subspaces
 *   POST /garages/{id} [auth]          any G field (address, zip, description, currency, type, numspaces,
 *                                      vehicle_types "1,3", price_wofee_*, enabled_* 1|0, min_reserv, max_reserv,
 *                                      extra_data JSON, latitude, longitude), status=ENABLED|DISABLED, img-0-* -> G
 *   DELETE /garages/{id} [auth]        -> null
 *   GET  /garages/{id}/restrictions [auth]          -> {count, restrictions[{id, allow, enabled, order, type, detail{values[]}}]}
 *   POST /garages/{id}/restrictions[/{rid}] [auth]  detail (JSON text), allow, enabled, order, type -> the rule
 *   GET  /garages/{id}/special_prices [auth]        -> {special_prices[{id (int), start, end, price "CUR:n", enabled, type}]}
 *   POST /garages/{id}/special_prices[/{sid}] [auth] start, end, price, enabled, type -> the price
 *   GET  /garages/search [auth?]       latlon "lat,lng", maxdst (miles), period, start_time, end_time, months,
 *                                      [amenities, garage_type, max_price] -> [G summary + distance (m), cal_av, res_av]
 *   GET  /clusters [auth?]             latlon, maxdst, offset, limit, level -> [{id, geohash, level, latitude,
 *                                      longitude, radius, distance, numspaces, created, extra_data{garages[]}}]
 *   GET  /wishlists/garages [auth]     -> [{garage: G summary}];  POST|DELETE /wishlists/garages/{id} [auth]
 *   Bookings (times sent as wall times at the garage, answered in UTC)
 *   POST /budgets [auth?]              garage, period, start_time, [end_time], [months], timezone, vehicle |
 *                                      vplate+vtype, [charge_method], [promocode] -> {id, garage, price, price_perhour,
 *                                      price_monthly, currency, start_time, end_time, period, months, vehicle,
 *                                      charge_method, promocode, discount, extra_data{exchange{rate}}};
 *                                      400 with _data{NO_DEFAULT_CHARGE_METHOD} when a priced stay has no method
 *   POST /budgets/{id}/accept [auth]   [vehicle, charge_method] -> reservation record (status REQUESTED or ACCEPTED)
 *   GET  /reservations/{id} [auth]     -> record with garage{...}, renter{AccountInfo}, vehicle{...}
 *   GET  /reservations/renter, /reservations/garages/{id|owner} [auth]  offset, limit, status
 *                                      -> _message next offset, _data [record with garage, renter, vehicle]
 *   POST /reservations/{id} [auth]     status=ACCEPTED|REJECTED|CANCELLED_OWNER|CANCELLED_RENTER|CHARGE_REQUESTED|
 *                                      FINISHED|CHARGED_MANUAL -> record {id, garage, renter, vehicle, budget,
 *                                      garage_owner, status, status_detail, price, price_perhour, currency,
 *                                      start_time, end_time, ...} (PaymentRequest)
 *   POST /reservations/{id}/extend [auth]  end_time, timezone -> a quote for the added time (accept it as above)
 *   POST /validations/qr [auth]        value (reservation id), encrypt -> {id, status, validated}
 *   Vehicles, payment and payout methods
 *   GET|POST /vehicles, GET|POST|DELETE /vehicles/{id} [auth]  type, plate, notes, [make, model, img-0-*]
 *                                      -> {id, type, plate, notes, make, model, images[]}
 *   GET|POST /charges/methods, POST|DELETE /charges/methods/{id} [auth]  ctype, nonce, country, title, is_default,
 *                                      extra_data{email | brand, last4} -> {id, ctype, title, is_default,
 *                                      country, carrier_id, extra_data{image, email, brand, last4}, ...}
 *   POST /charges/nonces [auth?]       ctype, holder_name, number, exp_month, exp_year, cvv -> {nonce, brand, last4}
 *                                      (stands for the card tokenizer: only brand, last4, expiry and holder are kept
 *                                      against the one-time nonce; nothing is charged); /charges/methods takes brand
 *                                      and last4 from the nonce when they are not sent
 *   GET  /payments/methods/custom      -> [{id, ptype, system, countries[], image, details{lang{name}}, schema{}}]
 *   GET  /payments/methods [auth]      [ptype, country] -> [{id, ptype, carrier, carrier_id, country, status,
 *                                      status_detail, is_default, extra_data{...}}]
 *   POST /payments/methods[/{id}] [auth]  carrier, country, ptype, extra_data (JSON text), [driverlic|passport,
 *                                      einletter files] -> {id, status, ...}; SYNAPSEPAY_ACH stays PENDING and the
 *                                      answer adds questions{id, questions[{id, question, answers[{id, answer}]}]}
 *   POST /payments/methods/{id}/verify [auth]  extra_data {"question_set_id", "answers":[{"question_id",
 *                                      "answer_id"}]} -> the method, APPROVED when every answer is right
 *   POST /payments/methods/{id}/default, DELETE /payments/methods/{id} [auth]
 *   Comments and messages
 *   GET  /comments/garage/{id}, /comments/user/{id}  offset, limit, [mine=1 auth] -> _message next offset,
 *                                      _data [{id, sender, sender_name, text, rating, garage, user, receiver, created, modified}]
 *   POST /comments [auth]              rating, text, garage | user -> the comment
 *   POST /messages/garages/{garage} [auth]  text, receiver -> {id, sender, receiver, garage, text, created}
 *   GET  /messages/all [auth]          lastcheck -> {received[], sended[], garages[], users[]}
 *   Events
 *   GET  /parkevents [auth], /parkevents/{id}  -> [{id, name, address, detail1, detail2, latitude, longitude,
 *                                      banner[{small,mid,large}], filters{start_time, end_time, period}}]
 *   Place look-ups (R.string.places_url_base; the Google Places web API's shape, not the envelope)
 *   GET  /maps/api/place/autocomplete/json  input, key, sensor -> {status, predictions[{description, place_id}]}
 *                                      from the seed's gazetteer (name starting with, then containing, the input)
 *   GET  /maps/api/place/details/json  placeid, key, sensor -> {status, result{geometry{location{lat, lng}},
 *                                      address_components[{short_name, types}]}}
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    static final String SEED_FILE = "stubs/backend/seed.json";
    static final int DEFAULT_PORT = 8089;

    private static Backend running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Router router = new Router();

    private Backend(int port, Store store) throws IOException {
        this.store = store;
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the backend on the port, or returns the one already running in this JVM. */
    public static synchronized Backend start(int port) {
        if (running != null) {
            return running;
        }
        try {
            Path seed = Paths.get(SEED_FILE);
            running = new Backend(port, new Store(Store.loadSeed(seed)));
            System.out.println("backend: listening on http://127.0.0.1:" + port + " (seed " + seed.toAbsolutePath() + ")");
            return running;
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot start on port " + port + ": " + e, e);
        }
    }

    /** Stops the running backend, if any; its state is dropped. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** Runs the backend on -Dbackend.port (default 8089) until the process is ended. */
    public static void main(String[] args) throws InterruptedException {
        start(Integer.getInteger("backend.port", DEFAULT_PORT));
        Thread.currentThread().join();
    }

    private void routes() {
        ReferenceApi ref = new ReferenceApi(store);
        AccountApi accounts = new AccountApi(store);

        router.add("GET", "/adm/globals", ref::globals);
        router.add("GET", "/currencies", ref::currencies);
        router.add("GET", "/garages_amenities", ref::amenities);
        router.add("POST", "/validations", ref::validations);
        router.add("GET", "/terms_conditions", ref::termsText);
        router.add("POST", "/terms_conditions", ref::acceptTerms);
        router.add("GET", "/privacy_policy", ref::policyText);
        router.add("POST", "/privacy_policy", ref::acceptPolicy);
        router.add("GET", "/notifications/badges", ref::badges);
        router.add("GET", "/parkevents", ref::events);
        router.add("GET", "/parkevents/{id}", ref::eventById);
        router.add("GET", "/images/{name}", ref::image);

        router.add("POST", "/authapi/register", accounts::register);
        router.add("POST", "/authapi/register/activation/{token}", accounts::activate);
        router.add("POST", "/authapi/login", accounts::login);
        router.add("POST", "/authapi/login/social/facebook", accounts::facebook);
        router.add("POST", "/authapi/logout", accounts::logout);
        router.add("POST", "/authapi/token/refresh", accounts::refresh);
        router.add("POST", "/authapi/recovery", accounts::recovery);
        router.add("GET", "/authapi/users", accounts::getUser);
        router.add("POST", "/authapi/users", accounts::updateUser);
        router.add("POST", "/authapi/users/devices", accounts::userDevice);
        router.add("POST", "/devices", accounts::anonymousDevice);
        router.add("POST", "/authapi/register/express", accounts::registerExpress);

        GarageApi garages = new GarageApi(store);
        router.add("GET", "/garages", garages::listOwn);
        router.add("POST", "/garages", garages::create);
        router.add("GET", "/garages/search", garages::search);
        router.add("GET", "/garages/{id}", garages::get);
        router.add("POST", "/garages/{id}", garages::update);
        router.add("DELETE", "/garages/{id}", garages::delete);
        router.add("GET", "/garages/{id}/restrictions", garages::restrictions);
        router.add("POST", "/garages/{id}/restrictions", garages::addRestriction);
        router.add("POST", "/garages/{id}/restrictions/{rid}", garages::updateRestriction);
        router.add("GET", "/garages/{id}/special_prices", garages::specialPrices);
        router.add("POST", "/garages/{id}/special_prices", garages::addSpecialPrice);
        router.add("POST", "/garages/{id}/special_prices/{sid}", garages::updateSpecialPrice);
        router.add("GET", "/clusters", garages::clusters);
        router.add("GET", "/wishlists/garages", garages::wishlist);
        router.add("POST", "/wishlists/garages/{id}", garages::addWish);
        router.add("DELETE", "/wishlists/garages/{id}", garages::removeWish);

        BookingApi bookings = new BookingApi(store, garages);
        router.add("POST", "/budgets", bookings::quote);
        router.add("POST", "/budgets/{id}/accept", bookings::accept);
        router.add("GET", "/reservations/renter", bookings::renterList);
        router.add("GET", "/reservations/garages/{id}", bookings::ownerList);
        router.add("GET", "/reservations/{id}", bookings::get);
        router.add("POST", "/reservations/{id}", bookings::changeStatus);
        router.add("POST", "/reservations/{id}/extend", bookings::extend);
        router.add("POST", "/validations/qr", bookings::validateQr);

        VehicleApi vehicles = new VehicleApi(store);
        router.add("GET", "/vehicles", vehicles::list);
        router.add("POST", "/vehicles", vehicles::create);
        router.add("GET", "/vehicles/{id}", vehicles::get);
        router.add("POST", "/vehicles/{id}", vehicles::update);
        router.add("DELETE", "/vehicles/{id}", vehicles::delete);

        PaymentApi payments = new PaymentApi(store);
        router.add("GET", "/charges/methods", payments::chargeMethods);
        router.add("POST", "/charges/nonces", payments::cardNonce);
        router.add("POST", "/charges/methods", payments::addChargeMethod);
        router.add("POST", "/charges/methods/{id}", payments::updateChargeMethod);
        router.add("DELETE", "/charges/methods/{id}", payments::deleteChargeMethod);
        router.add("GET", "/payments/methods/custom", payments::payoutCatalogue);
        router.add("GET", "/payments/methods", payments::payoutMethods);
        router.add("POST", "/payments/methods", payments::savePayoutMethod);
        router.add("POST", "/payments/methods/{id}", payments::savePayoutMethod);
        router.add("POST", "/payments/methods/{id}/default", payments::defaultPayoutMethod);
        router.add("POST", "/payments/methods/{id}/verify", payments::verifyPayoutMethod);
        router.add("DELETE", "/payments/methods/{id}", payments::deletePayoutMethod);
        router.add("GET", "/authapi/users/balance", payments::balance);

        SocialApi social = new SocialApi(store);
        router.add("GET", "/comments/garage/{id}", social::comments);
        router.add("GET", "/comments/user/{id}", social::comments);
        router.add("POST", "/comments", social::comment);
        router.add("POST", "/messages/garages/{garage}", social::send);
        router.add("GET", "/messages/all", social::all);

        PlacesApi places = new PlacesApi(store);
        router.add("GET", "/maps/api/place/autocomplete/json", places::autocomplete);
        router.add("GET", "/maps/api/place/details/json", places::details);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
        try {
            Call call = new Call(ex, store);
            Router.Handler handler = router.find(call);
            synchronized (store) {
                store.tick();
                reply = handler.handle(call);
            }
        } catch (Refused r) {
            reply = Reply.envelope(r.status, r.getMessage(), r.data);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.envelope(500, "Internal server error: " + e, null);
        }
        System.out.println("backend: " + what + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
