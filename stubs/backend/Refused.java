/*
 * Stand-in for the app's REST backend (see Backend.java): a request the backend refuses.
 */
package backend;

import com.google.gson.JsonElement;

/**
 * Thrown by a handler to answer with an error status and a message: 400 for a refused request,
 * 401 when the request needs a signed-in user, 404 when the addressed object does not exist.
 */
final class Refused extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;
    final JsonElement data;

    Refused(int status, String message) {
        this(status, message, null);
    }

    Refused(int status, String message, JsonElement data) {
        super(message);
        this.status = status;
        this.data = data;
    }

    static Refused bad(String message) {
        return new Refused(400, message);
    }

    static Refused unauthorized() {
        return new Refused(401, "Invalid or expired session, please sign in again");
    }

    static Refused notFound(String what) {
        return new Refused(404, what + " not found");
    }

    static Refused forbidden(String message) {
        return new Refused(403, message);
    }
}
