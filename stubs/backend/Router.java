/*
 * Stand-in for the app's REST backend (see Backend.java): the one router.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps "METHOD /path/{param}/..." to a handler. Routes are tried in the order they were added;
 * a literal segment must match exactly, a {name} segment takes any one segment.
 */
final class Router {

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The handler for the call (its path parameters filled in); 404 or 405 when none fits. */
    Handler find(Call call) {
        String[] parts = split(call.path);
        boolean pathKnown = false;
        for (Route r : routes) {
            if (!matches(r.segments, parts)) {
                continue;
            }
            pathKnown = true;
            if (!r.method.equals(call.method)) {
                continue;
            }
            for (int i = 0; i < parts.length; i++) {
                String s = r.segments[i];
                if (s.startsWith("{")) {
                    call.pathParams.put(s.substring(1, s.length() - 1), parts[i]);
                }
            }
            return r.handler;
        }
        if (pathKnown) {
            throw new Refused(405, "Method " + call.method + " not allowed on " + call.path);
        }
        throw new Refused(404, "No endpoint " + call.method + " " + call.path);
    }

    private static boolean matches(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!pattern[i].startsWith("{") && !pattern[i].equals(parts[i])) {
                return false;
            }
        }
        return true;
    }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p.isEmpty() ? new String[0] : p.split("/", -1);
    }
}
