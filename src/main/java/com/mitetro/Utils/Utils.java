package com.mitetro.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitetro.Activities.RootActivity;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.Money;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;

/**
 * Static helpers shared by the whole app: logging, request signing, analytics, dates and time
 * zones, formatting, images and a few account actions.
 */
public class Utils {

    private static final String LOG_TAG = "mitetro";

    /** Format of every date the server sends and receives. */
    private static final String SERVER_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private static final double METERS_PER_MILE = 1609.344;

    public static void log(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }

    /**
     * Current Unix time in seconds.
     */
    public static Long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Unix time in seconds of a server date ("dd/MM/yyyy HH:mm:ss", UTC). The parse is lenient,
     * so unpadded fields such as "5/3/2016 9:7:00" are read too. A string that cannot be read
     * gives the current time.
     */
    public static Long getTimestamp(String date) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setLenient(true);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime() / 1000;
        } catch (Exception e) {
            log("getTimestamp: cannot read date " + date);
            return getTimestamp();
        }
    }

    /**
     * 32-character lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    public static String MD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Signature sent with register and login: MD5 of the current timestamp plus the key salt,
     * the same way the X-wskeyhash header is built.
     */
    public static String getSsign() {
        return MD5(getTimestamp().toString() + "YOUR_WS_KEY_SALT");
    }

    /**
     * Reports an event to Google Analytics and Mixpanel. A numeric value is sent as the GA event
     * value (rounded); anything else is left out.
     */
    public static void sendAnalyticsEvent(Application application, String category, String action, String label, String value) {
        ApplicationFleck app = (ApplicationFleck) application;
        try {
            Tracker tracker = app.getTracker(ApplicationFleck.TrackerName.APP_TRACKER);
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);
            try {
                event.setValue(Math.round(Double.parseDouble(value)));
            } catch (Exception e) {
            }
            tracker.send(event.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        app.sendMixPanelEvent(category, action, label);
    }

    /**
     * Reports a screen view to Google Analytics and Mixpanel.
     */
    public static void sendAnalyticsScreenName(Application application, String screenName) {
        ApplicationFleck app = (ApplicationFleck) application;
        try {
            Tracker tracker = app.getTracker(ApplicationFleck.TrackerName.APP_TRACKER);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        app.sendMixPanelScreen(screenName);
    }

    /**
     * Full month name in the device language for a 1-based month (1 = January). Gives "" for a
     * number outside 1..12.
     */
    public static String getMonthsLong(int month) {
        String[] months = DateFormatSymbols.getInstance().getMonths();
        if (month < 1 || month > 12)
            return "";
        return months[month - 1];
    }

    /**
     * Month number (1-based) for a 0-based month, as used in "d/M/yyyy" strings.
     */
    public static String getMonthsNumber(int month) {
        return String.valueOf(month + 1);
    }

    /**
     * The number with at least two digits: 5 gives "05", 2016 stays "2016".
     */
    public static String numericNormalize(int value) {
        return fillZero(value, 2);
    }

    /**
     * The number left-padded with zeros to at least width digits.
     */
    public static String fillZero(int value, int width) {
        StringBuilder text = new StringBuilder(String.valueOf(Math.abs(value)));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        if (value < 0)
            text.insert(0, '-');
        return text.toString();
    }

    public static int DpToPixel(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Decodes the image at uri, scales it down to fit maxWidth x maxHeight (never up), and writes
     * it as a JPEG into a new file in the cache directory. Returns null when the image cannot be
     * read or written.
     */
    public static File getImageFileFromUri(Context context, Uri uri, int maxWidth, int maxHeight) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            in = null;
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null;

            // Power-of-two subsampling first, while the result stays at least as large as the box.
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null)
                return null;

            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap)
                    bitmap.recycle();
                bitmap = scaled;
            }

            File file = File.createTempFile("img_" + maxWidth + "x" + maxHeight + "_", ".jpg", context.getCacheDir());
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                return null;
            out.flush();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a date the server sent in UTC. The result is the true instant; show it in a zone with
     * dateToStringTimezone. Null when the text does not match the pattern.
     */
    public static Date getDateUTCtoTimeZone(String date, String timeZoneId, String pattern) {
        return parseDate(date, pattern, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reads a date written in the given zone. The result is the true instant. Null when the text
     * does not match the pattern.
     */
    public static Date getDateTimeZoneToUTC(String date, String timeZoneId, String pattern) {
        return parseDate(date, pattern, getTimeZone(timeZoneId));
    }

    /**
     * Formats the date as seen in the given zone (the device zone when timeZoneId is null).
     */
    public static String dateToStringTimezone(Date date, String pattern, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(getTimeZone(timeZoneId));
        return format.format(date);
    }

    public static String dateToString(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    /**
     * Length of the span from start to end as text, such as "2 days 3 hours" or "45 minutes".
     * Parts that are zero are left out.
     */
    public static String dateRangeAsString(Date end, Date start) {
        long minutes = (end.getTime() - start.getTime()) / (60 * 1000);
        if (minutes < 0)
            minutes = 0;
        long days = minutes / (24 * 60);
        long hours = (minutes % (24 * 60)) / 60;
        long mins = minutes % 60;

        android.content.res.Resources res = ApplicationFleck.context().getResources();
        StringBuilder text = new StringBuilder();
        if (days > 0)
            text.append(res.getQuantityString(R.plurals.range_days, (int) days, (int) days));
        if (hours > 0) {
            if (text.length() > 0)
                text.append(" ");
            text.append(res.getQuantityString(R.plurals.range_hours, (int) hours, (int) hours));
        }
        if (mins > 0 || text.length() == 0) {
            if (text.length() > 0)
                text.append(" ");
            text.append(res.getQuantityString(R.plurals.range_minutes, (int) mins, (int) mins));
        }
        return text.toString();
    }

    /**
     * As dateRangeAsString(Date, Date), for two UTC date strings in the given pattern.
     */
    public static String dateRangeAsString(String end, String start, String pattern) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        return dateRangeAsString(parseDate(end, pattern, utc), parseDate(start, pattern, utc));
    }

    /**
     * As dateRangeAsString(Date, Date), measured at the precision the pattern shows.
     */
    public static String dateRangeAsString(Date end, Date start, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateRangeAsString(format.format(end), format.format(start), pattern);
    }

    /**
     * The date rounded to the nearest quarter hour, with seconds and milliseconds at 0.
     */
    public static Date getNearestDateMin15Sec0Date(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int rounded = Math.round((minute + second / 60f) / 15f) * 15;
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.MINUTE, rounded);
        return cal.getTime();
    }

    /**
     * A number of minutes as "days:hours:minutes", for example 1530 gives "1:1:30".
     */
    public static String minutesToCustomTimePicker(int minutes) {
        int days = minutes / (24 * 60);
        int hours = (minutes % (24 * 60)) / 60;
        int mins = minutes % 60;
        return days + ":" + hours + ":" + mins;
    }

    public static int customTimePickerTominutes(int days, int hours, int minutes) {
        return days * 24 * 60 + hours * 60 + minutes;
    }

    /**
     * Value of a global variable for a region, resolved like
     * DatabaseHandler.getRegionalGlobalVariableValueByName but with the region given: the entry
     * regional.country.state.city, then regional.country.state._default, then
     * regional.country._default, then the variable's plain value. Gives "" when the variable is
     * not stored.
     */
    public static String getGlobalVariableValue(DatabaseHandler db, String name, String country, String state, String city) {
        String regional = "";

        GlobalVariables gvar = db.getGlobalVariableByName(name);
        JSONObject jsonEData;

        try {
            jsonEData = new JSONObject(gvar.getExtra_data().toString());
            try {
                regional = jsonEData.getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
            } catch (JSONException e) {
                try {
                    regional = jsonEData.getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
                } catch (JSONException e1) {
                    try {
                        regional = jsonEData.getJSONObject("regional").getJSONObject(country).getString("_default");
                    } catch (JSONException e2) {
                        regional = gvar.getValue();
                    }
                }
            }
        } catch (Exception e) {
        }

        log("Global Var: " + name + " (" + country + ", " + state + ", " + city + ") = " + regional);

        return regional;
    }

    /**
     * The price matching the booking type named by filterLabel (the hourly, daily or monthly
     * label), as a number string. With fallback set, a type whose price is 0 gives way to the
     * first non-zero of hourly, daily, monthly.
     */
    public static String getPreferredPrice(String filterLabel, double hourly, double daily, double monthly, boolean fallback, Context context) {
        double price;
        if (context.getString(R.string.monthly).equals(filterLabel))
            price = monthly;
        else if (context.getString(R.string.daily).equals(filterLabel))
            price = daily;
        else
            price = hourly;

        if (fallback && price <= 0) {
            if (hourly > 0)
                price = hourly;
            else if (daily > 0)
                price = daily;
            else if (monthly > 0)
                price = monthly;
        }
        return String.valueOf(price);
    }

    public static String getCurrencySymbol(String currencyCode) {
        return Currency.getInstance(currencyCode).getSymbol();
    }

    public static double milesToMeters(double miles) {
        return miles * METERS_PER_MILE;
    }

    /**
     * Distance along the earth's surface between two points, in metres.
     */
    public static Double distanceToInMeter(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return (double) results[0];
    }

    /**
     * A distance in metres as text in the user's unit (pref ACCOUNT_METRICS): "km" gives
     * kilometres, anything else miles.
     */
    public static String toLocalUserUnity(Context context, Double meters) {
        AppPreferences appPreferences = new AppPreferences(context);
        String metrics = appPreferences.getString("ACCOUNT_METRICS", "mi");
        if (metrics.equals("km"))
            return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
        return String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE);
    }

    /**
     * "City, State, Country", leaving out empty or null parts.
     */
    public static String formatLocation(String city, String state, String country) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{city, state, country}) {
            if (part != null && !part.trim().equals("")) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * A black on white QR code of the text, sized 250dp. Null when it cannot be encoded.
     */
    public static Bitmap generateQRCode(Context context, String text) {
        try {
            int size = DpToPixel(250, context);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean checkInternetConncetion(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Closes the app: finishes and removes every task of the app, then shows the home screen.
     */
    public static void clearAndExit(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    /**
     * Opens the mail app on a feedback message to the support address. The subject carries the
     * app version and the body the account, when signed in.
     */
    public static void sendComment(Activity activity, AppPreferences appPreferences) {
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder body = new StringBuilder("\n\n");
        if (appPreferences.isLogged()) {
            body.append(appPreferences.getString("ACCOUNT_FULL_NAME", "")).append("\n");
            body.append(appPreferences.getString("ACCOUNT_EMAIL", "")).append("\n");
        }
        body.append("Android ").append(getAndroidVersion()).append(" - ").append(Build.MODEL);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version + " - " + activity.getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_subject)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the share chooser with a text that links to the app's store page.
     */
    public static void shareAplication(Activity activity, AppPreferences appPreferences) {
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, link));
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the account balance (GET /authapi/users/balance, _data = [{currency, amount}]) and
     * shows one line per currency in a dialog. A 401 ends the session and restarts at
     * RootActivity.
     */
    public static void requestBalanceAccount(final Activity activity, final AppPreferences appPreferences) {
        final MaterialDialog progress = new MaterialDialog.Builder(activity)
                .content(activity.getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        progress.show();

        AsyncHttpClient client = new AsyncHttpClient();
        final String timeStampHeader = getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", MD5(timeStampHeader + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(activity.getString(R.string.ws_url_base) + "/authapi/users/balance", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progress.dismiss();
                try {
                    log(response.toString());
                    JSONArray balances = response.getJSONArray("_data");
                    StringBuilder content = new StringBuilder();
                    for (int i = 0; i < balances.length(); i++) {
                        JSONObject balance = balances.getJSONObject(i);
                        Money money = new Money(balance.getString("currency"), balance.getString("amount"));
                        if (content.length() > 0)
                            content.append("\n");
                        content.append(money.getFormattedValue());
                    }
                    if (content.length() == 0)
                        content.append(activity.getString(R.string.your_balance_empty));

                    new MaterialDialog.Builder(activity)
                            .title(R.string.your_balance)
                            .content(content.toString())
                            .positiveText(R.string.ok)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progress.dismiss();
                String message;
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    message = r.get_message();
                } catch (Exception e) {
                    message = activity.getString(R.string.internal_error_server);
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                if (statusCode == 401) {
                    appPreferences.logout();
                    Intent intent = new Intent(activity, RootActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progress.dismiss();
                Toast.makeText(activity, activity.getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static TimeZone getTimeZone(String timeZoneId) {
        if (timeZoneId == null)
            return TimeZone.getDefault();
        return TimeZone.getTimeZone(timeZoneId);
    }

    private static Date parseDate(String date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            log("Cannot read date " + date + " as " + pattern);
            return null;
        }
    }
}
