package com.mitetro;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.mitetro.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helper: starts the backend stand-in once per JVM, waits for asynchronous answers, and makes the
 * test's own calls to the backend (another client than the app), fields as a form (POST) or a query (GET).
 */
public final class TestBackend {
    public static final int PORT = 8089;

    private TestBackend() {
    }

    public static synchronized void start() {
        backend.Backend.start(PORT);
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call()))
                    return;
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs each IntentService the app asked to start (Robolectric only records startService). */
    public static List<Class<?>> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Class<?>> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> cls =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(cls, intent).create().handleIntent();
                ran.add(cls);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return ran;
    }

    /**
     * Delivers a push as the push service does (an ordered broadcast to the app's GcmBroadcastReceiver, with the
     * extras given as name, value pairs), then runs the service the receiver started.
     */
    public static void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("com.mitetro");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** The texts of the visible TextViews (buttons included) of an activity, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    public static final String PASSWORD = "secret123";

    /** The answer's envelope with its HTTP status under "_status". */
    public static JSONObject call(String method, String path, String token, String language, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        String base = RuntimeEnvironment.getApplication().getString(R.string.ws_url_base);
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (get && form.length() > 0 ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept-Language", language);
        if (token != null)
            c.setRequestProperty("Authorization", "bearer " + token);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
        }
        JSONObject reply = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
        reply.put("_status", status);
        return reply;
    }

    /** The envelope of a call that must succeed. */
    public static JSONObject ok(String method, String path, String token, String... fields) throws Exception {
        JSONObject reply = call(method, path, token, "en", fields);
        assertEquals(method + " " + path + ": " + reply.optString("_message"), 200, reply.getInt("_status"));
        return reply;
    }

    /** Signs up a new account (in the given language); answers its session (login_response _data). */
    public static JSONObject register(String name, String language) throws Exception {
        String email = name + System.nanoTime() + "@example.com";
        JSONObject reply = call("POST", "/authapi/register", null, language, "email", email, "password", PASSWORD,
                "first_name", name, "last_name", "Test");
        assertEquals(reply.optString("_message"), 200, reply.getInt("_status"));
        return reply.getJSONObject("_data");
    }
}
