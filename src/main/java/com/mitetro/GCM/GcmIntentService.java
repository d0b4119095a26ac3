/*
 * Turns incoming Google Cloud Messaging pushes into Android notifications and, for chat pushes,
 * into a local message sync. onHandleIntent classifies each intent with at least one extra,
 * creates the preferences helper, hands pushes of the three known types to sendNotification with a
 * type label, and then releases the receiver's wake lock. sendNotification works out from the
 * preferences whether notifications may be posted. For a "message" push addressed to this account
 * or to "logged", it picks a branch on the "type" extra, and each branch builds a notification and
 * its tap target. For a chat message missing from the local database it first calls getMessages,
 * which synchronously fetches newer messages, stores items and conversation headers, and
 * broadcasts the new ids in-process. The fields appPreferences and canSendNotifications are set
 * per intent and read by the later methods, so onHandleIntent must run first.
 */
package com.mitetro.GCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mitetro.Activities.Book_Now;
import com.mitetro.Activities.DialogMain;
import com.mitetro.Activities.EventDetails;
import com.mitetro.Activities.MessagesList;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.MessageHeader;
import com.mitetro.Beans.MessageHeaderAPI;
import com.mitetro.Beans.MessageItem;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it handles queued intents one after another on a single worker thread, which
 * lets invokeWS_GetMessages block on a synchronous HTTP call without touching the main thread.
 */
public class GcmIntentService extends IntentService {

    /**
     * Every notification here is posted under this one id, so a new push replaces the notification
     * already showing instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Fetched only inside the "message" branch of sendNotification, which is also the only place
     * that posts, so it is always set before notify is called.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "asd";

    private String aux_user_name;

    /**
     * Recomputed at the start of every sendNotification call. The branches read it only right
     * before notify, so the rest of a branch (database lookup, server fetch, event post) still
     * runs when notifications are off.
     */
    private boolean canSendNotifications = true;
    /**
     * Replaced for each intent in onHandleIntent; sendNotification and invokeWS_GetMessages both
     * read it, so neither can run before onHandleIntent has set it.
     */
    private AppPreferences appPreferences;

    /**
     * The name given to the parent names the worker thread that runs onHandleIntent.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // getMessageType reports a send error, a deleted-messages notice or an ordinary message;
        // any other value matches none of the checks below and the intent only has its wake lock
        // released.
        String messageType = gcm.getMessageType(intent);
        // Must be assigned before sendNotification, which reads the account id and settings from
        // it on its first lines.
        appPreferences = new AppPreferences(this);

        // An intent whose extras are empty skips all handling and goes straight to releasing the
        // wake lock.
        if (!extras.isEmpty()) {

            Utils.log("Received: " + extras.toString());

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // For "error" and "deleted", sendNotification only recomputes the flag and logs;
                // everything else in it is guarded by type "message", so nothing is posted for
                // these two types.
                sendNotification(extras, "error");

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification(extras, "deleted");

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // aqui se llama al metodo que genera el notification con el
                // mensaje
                sendNotification(extras, "message");
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Only delegates, so the parent queues the intent for onHandleIntent and chooses the restart
     * mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendNotification(Bundle extras, String type) {

        // Empty when no account id is stored; with that value the addressing check below matches
        // only pushes whose "user" extra contains "logged".
        String user_id = appPreferences.getString("ACCOUNT_ID", "");
        appPreferences.getInt("COUNT_NOTIFICATIONS");

        // Rules: logged in with the push setting "yes" gives true; logged in with any other value
        // gives false; not logged in gives true; any exception while reading the settings also
        // gives true. Example: a logged-in user whose setting is "no" gets false, so every branch
        // still builds its notification but skips notify.
        try {
            if (appPreferences.isLogged()) {

                if (appPreferences.getString("ACCOUNT_PUSH_NOTIFICAIONS")
                        .equals("yes")) {
                    canSendNotifications = true;
                } else {
                    canSendNotifications = false;
                }
            } else {
                canSendNotifications = true;
            }
        } catch (Exception e) {
            canSendNotifications = true;
        }

        Utils.log("Msg from server: " + extras.toString() + " to user ID: "
                + user_id);

        Uri alarmSound;
        String msg;
        String extras_user;
        // testeando si tengo que crear la notificacion o no
        if (type.equals("message")) {
            extras_user = extras.getString("user", "");
            alarmSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mNotificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The check uses contains, not equality. With ACCOUNT_ID "12", a "user" extra of
            // "12,40" matches, and so does "112". The whole block sits in this try, so any
            // exception drops the push after it is logged.
            try {

                // The push is handled when its "user" extra contains this account id, or contains
                // "logged". An empty ACCOUNT_ID matches no account.
                if ((user_id != null && !user_id.equals("") && extras_user.contains(user_id))
                        || extras_user.contains("logged")) {
                    // primero testeo que tipo de notificacion es
                    String extras_type = extras.getString("type");

                    // LA RESERVACION ESTA TERMINANDO
                    if (extras_type != null
                            && extras_type.equals("reserv_ending")) {

                        // This branch alone defaults a missing "msg" to an empty string; the
                        // branches below read it without a default.
                        msg = extras.getString("msg", "");
                        // BigTextStyle lets the expanded notification show the whole message,
                        // while the content text is the single line shown collapsed. The same
                        // builder setup repeats in every branch below.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                this).setSmallIcon(R.drawable.ic_push_icon)
                                .setContentTitle("Fleck Parking")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);

                        // Uses the device's default notification sound; auto-cancel removes the
                        // notification once the user taps it.
                        mBuilder.setSound(alarmSound);
                        mBuilder.setAutoCancel(true);

                        // A tap opens Book_Now, which receives the push's "id" as
                        // "reservation_id", or an empty string if the push had none.
                        Intent i1 = new Intent(this, Book_Now.class);
                        i1.putExtra("reservation_id", extras.getString("id", ""));

                        // Request code 0 with FLAG_UPDATE_CURRENT means pending intents for the
                        // same activity share one record, and the newest extras replace the older
                        // ones. That matches the single notification id, which keeps only the
                        // latest notification anyway.
                        PendingIntent contentIntent = PendingIntent
                                .getActivity(this, 0, i1,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(contentIntent);
                        // The only place this branch looks at the flag; the builder and intent
                        // above are created either way.
                        if (canSendNotifications) {
                            mNotificationManager.notify(NOTIFICATION_ID,
                                    mBuilder.build());
                        }
                    }
                    // PENDIENTE EXPIRÓ
                    else if (extras_type != null
                            && extras_type.equals("reserv_request_expired")) {
                        // An expired reservation request opens DialogMain in the owner view, with
                        // the request id under the key "reques_id" as spelled.
                        msg = extras.getString("msg");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                this).setSmallIcon(R.drawable.ic_push_icon)
                                .setContentTitle("Fleck Parking")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);

                        mBuilder.setSound(alarmSound);
                        mBuilder.setAutoCancel(true);

                        // Same target and extras as the new-request branch below; only the text
                        // from the push differs.
                        Intent i1 = new Intent(this, DialogMain.class);
                        i1.putExtra("reques_id", extras.getString("id", ""));
                        i1.putExtra("class", "ReservationOwner");

                        PendingIntent contentIntent = PendingIntent
                                .getActivity(this, 0, i1,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(contentIntent);
                        if (canSendNotifications) {
                            mNotificationManager.notify(NOTIFICATION_ID,
                                    mBuilder.build());
                        }
                    }
                    // LLEGÓ UN NUEVA RESERVACION, LA PUEDO ACEPTAR O RECHAZAR
                    else if (extras_type != null
                            && extras_type.equals("reserv_request")) {
                        // A new reservation request gets a tap target identical to the
                        // expired-request case, so the owner view it opens decides what can be
                        // done with it.
                        msg = extras.getString("msg");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                this).setSmallIcon(R.drawable.ic_push_icon)
                                .setContentTitle("Fleck Parking")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);

                        mBuilder.setSound(alarmSound);
                        mBuilder.setAutoCancel(true);

                        Intent i1 = new Intent(this, DialogMain.class);
                        i1.putExtra("reques_id", extras.getString("id", ""));
                        i1.putExtra("class", "ReservationOwner");

                        PendingIntent contentIntent = PendingIntent
                                .getActivity(this, 0, i1,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(contentIntent);
                        if (canSendNotifications) {
                            mNotificationManager.notify(NOTIFICATION_ID,
                                    mBuilder.build());
                        }
                    }
                    // MENSAJE PERSONALIZADO, SOLO SE MUESTRA
                    else if (extras_type != null
                            && extras_type.equals("custom")) {
                        // No content intent is set, so a tap on this notification opens no screen.
                        msg = extras.getString("msg");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                this).setSmallIcon(R.drawable.ic_push_icon)
                                .setContentTitle("Fleck Parking")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);
                        mBuilder.setSound(alarmSound);
                        mBuilder.setAutoCancel(true);

                        if (canSendNotifications) {
                            mNotificationManager.notify(NOTIFICATION_ID,
                                    mBuilder.build());
                        }
                    }
                    // ES UN MENSAJE DE CHAT
                    else if (extras_type != null
                            && extras_type.equals("message_sent")) {
                        // VOY A LA BD A BUSCAR EL ID DEL MENSAJE, SI ME
                        // DICE QUE NO ESTA LO TENGO QUE BUSCAR
                        DatabaseHandler db = new DatabaseHandler(
                                getApplicationContext());
                        // Looks the chat message up locally by the push's "id". A non-null item
                        // with a non-empty id counts as already stored, and then nothing is
                        // fetched or posted.
                        MessageItem chat_msg = db.getMessageItemById(extras
                                .getString("id"));
                        if (chat_msg != null && !chat_msg.getId().equals("")) {
                            Utils.log("El mensaje ya esta en la base de datos");
                        }
                        // EL MENSAJE NO ESTA, TENGO QUE PEDIR AL SERVIDOR LOS
                        // MENSAJES DESDE EL ULTIMO TIMESTAMP
                        else {
                            // Reached when the lookup returns null or an item with an empty id.
                            Utils.log("El mensaje no esta en la base de datos");
                            Utils.log("Pedir al servidor mensajes desde: "
                                    + db.getLastMessageDate(user_id));
                            // getMessages blocks until the request and its response handler
                            // finish, so new messages are stored and broadcast before this
                            // notification is built. The last message date is read from the
                            // database again here rather than reusing the value logged above.
                            getMessages(db.getLastMessageDate(user_id));

                            msg = extras.getString("msg");
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                    this).setSmallIcon(R.drawable.ic_push_icon)
                                    .setContentTitle("Fleck Parking")
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                    .setContentText(msg);
                            mBuilder.setSound(alarmSound);
                            mBuilder.setAutoCancel(true);

                            // A tap opens the message list with no extras, not the single
                            // conversation.
                            Intent i1 = new Intent(this,
                                    MessagesList.class);

                            PendingIntent contentIntent = PendingIntent
                                    .getActivity(this, 0, i1,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(contentIntent);
                            if (canSendNotifications) {
                                mNotificationManager.notify(NOTIFICATION_ID,
                                        mBuilder.build());
                            }
                        }
                    }
                    // CAMBIO EL ESTADO DE UNA RESERVACION, MANDO UN EVENTO PARA ACTUALIZAR EL VIEW DE MIS RESERVAS
                    else if (extras_type != null
                            && extras_type.equals("reserv_status_changed")) {
                        // Both default to an empty string. The id is used for the tap target and
                        // for the event posted below.
                        String owner = extras.getString("owner", "");
                        String id = extras.getString("id", "");

                        msg = extras.getString("msg");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                this).setSmallIcon(R.drawable.ic_push_icon)
                                .setContentTitle("Fleck Parking")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);

                        mBuilder.setSound(alarmSound);
                        mBuilder.setAutoCancel(true);
                        // Both cases open DialogMain. If "owner" contains the account id, it
                        // passes "reques_id" with the owner view; otherwise it passes
                        // "reservation_id" with the renter view. Example: account "7" and owner
                        // "7" give ReservationOwner, and owner "9" gives ReservationRenter. With
                        // an empty account id, contains("") is true for any owner, so the owner
                        // view is picked.
                        Intent i1 = new Intent(this, DialogMain.class);

                        // si es dueño
                        if (owner != null && owner.contains(user_id)) {
                            i1.putExtra("reques_id", id);
                            i1.putExtra("class", "ReservationOwner");
                            PendingIntent contentIntent = PendingIntent
                                    .getActivity(this, 0, i1,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(contentIntent);
                        }
                        // ES UN USUARIO
                        else {
                            i1.putExtra("reservation_id", id);
                            i1.putExtra("class", "ReservationRenter");
                            PendingIntent contentIntent = PendingIntent
                                    .getActivity(this, 0, i1,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(contentIntent);
                        }

                        // envio el evento para que actualice la vista
                        EventBus.getDefault().post(extras_type + "::" + id);

                        // The EventBus post above goes out before this check and so happens even
                        // when notifications are off. Subscribers receive a plain string such as
                        // "reserv_status_changed::42".
                        if (canSendNotifications) {
                            mNotificationManager.notify(NOTIFICATION_ID,
                                    mBuilder.build());
                        }
                    }
                    // SI NO ES NINGUN MENSAJE CONOCIDO, ENTONCES SOLO MUESTRO LO QUE ME ENVIAN
                    else {
                        // A missing or unrecognised "type" ends here. The text gets the same label
                        // as the title in front of it, so type "promo" with msg "Hi" shows
                        // "<title>: Hi". No tap target is set.
                        msg = "Fleck Parking: " + extras.getString("msg", "");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                this).setSmallIcon(R.drawable.ic_push_icon)
                                .setContentTitle("Fleck Parking")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);
                        mBuilder.setSound(alarmSound);
                        mBuilder.setAutoCancel(true);
                        if (canSendNotifications) {
                            mNotificationManager.notify(NOTIFICATION_ID,
                                    mBuilder.build());
                        }
                    }
                }
                // NOTIFICACION QUE SOLO TRAE mp_message
                // si mp_message no esta vacio, entonces lo puedo mostrar
                else if(!extras.getString("mp_message", "").equals("")){

                    // Reached only when the push is not addressed to this account or to "logged".
                    // It is shown only if "mp_message" is non-empty; otherwise the push is
                    // ignored.
                    msg = extras.getString("mp_message", "");

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this).setSmallIcon(R.drawable.ic_push_icon)
                            .setContentTitle("Fleck Parking")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentText(msg);

                    mBuilder.setSound(alarmSound);
                    mBuilder.setAutoCancel(true);

                    // Only the action "event_detail" gets a tap target. It opens EventDetails with
                    // the push's "event_id" and an empty "event_name"; any other action gives a
                    // notification with no target.
                    if(extras.getString("action", "").equals("event_detail"))
                    {
                        Intent i1 = new Intent(this, EventDetails.class);
                        i1.putExtra("event_id", extras.getString("event_id", ""));
                        i1.putExtra("event_name", "");

                        PendingIntent contentIntent = PendingIntent
                                .getActivity(this, 0, i1,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(contentIntent);
                    }

                    if (canSendNotifications) {
                        mNotificationManager.notify(NOTIFICATION_ID,
                                mBuilder.build());
                    }
                }

            } catch (Exception e) {
                // Exceptions from any branch stop here and are only printed, so onHandleIntent
                // still goes on to release the wake lock.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the date from the database as the "lastcheck" query parameter, so the server is asked
     * for messages from that point on.
     */
    private void getMessages(String lastcheck) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("lastcheck", lastcheck);
        this.invokeWS_GetMessages(requestParams);
    }

    /**
     * Runs the GET on the calling thread through SyncHttpClient, so the handler callbacks below
     * have finished by the time this method returns.
     */
    public void invokeWS_GetMessages(RequestParams params) {
        SyncHttpClient client = new SyncHttpClient();
        // Taken once so that the timestamp header and the value fed into the hash are exactly the
        // same string.
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of the timestamp followed by the fixed salt text, sent next to
        // the timestamp it was built from.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader
                + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language",
                ApplicationFleck.getDeviceLanguage());

        // Allows up to three retries with 3000 ms between them, and the next line sets a 60-second
        // request timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);

        // With no stored token the header becomes "bearer " with nothing after it.
        client.addHeader("Authorization",
                "bearer " + appPreferences.getString("TOKEN", ""));

        // The endpoint is the base URL from the string resources plus "/messages/all".
        String url_market_place = getString(R.string.ws_url_base)
                + "/messages/all";

        client.get(this, url_market_place, params,
                new JsonHttpResponseHandler() {
                    // Maps the "_data" object into received and sent message arrays plus garage
                    // and user records, and stores them all through DatabaseHandler.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Utils.log("response: " + response);
                        // Collects each newly stored id followed by a comma, for example "5,9,";
                        // it stays empty when every message was already stored.
                        String ids = "";
                        try {
                            String my_id = appPreferences
                                    .getString("ACCOUNT_ID");

                            // Shared by both loops and reset to false after each header is saved,
                            // so it never carries a true value from one message to the next.
                            Boolean setHeader = false;

                            // A response without "_data" throws JSONException, which the catch
                            // below logs; in that case nothing is stored and no broadcast is sent.
                            JSONObject json = response
                                    .getJSONObject("_data");

                            DatabaseHandler db;

                            db = new DatabaseHandler(
                                    getApplicationContext());

                            Gson gson = new GsonBuilder().create();
                            // Gson builds the result from the JSON text by matching field names
                            // against MessageHeaderAPI.
                            MessageHeaderAPI message = gson.fromJson(
                                    json.toString(), MessageHeaderAPI.class);

                            for (int i = 0; i < message.getReceived().length; i++) {

                                MessageItem item = message.getReceived()[i];
                                // The timestamp is derived from "created" before the item is
                                // stored, so the stored item and its header hold the same value.
                                item.setCreated_timestamp(Utils
                                        .getTimestamp(item.getCreated())
                                        .toString());
                                MessageHeader header = new MessageHeader();
                                // The header's receiver is the other party. With my_id "3":
                                // receiver "8" gives "8"; receiver "3" and sender "8" give "8"; if
                                // both are "3", no header is written for that message.
                                if (!item.getReceiver().equals(my_id)) {
                                    header.setReceiver(item.getReceiver());
                                    setHeader = true;
                                } else {
                                    if (!item.getSender().equals(my_id)) {
                                        header.setReceiver(item.getSender());
                                        setHeader = true;
                                    }
                                }
                                // A non-empty returned id counts as a newly stored message. It is
                                // collected for the broadcast and marks the header "NEW"; a message
                                // already stored leaves the header's status as it is.
                                String id = db.addMessageItem(item);
                                if (!id.equals("")) {
                                    ids = ids + id + ",";
                                }
                                // ya guarde el mensaje, ahora debo guardar el
                                // header
                                if (setHeader) {
                                    // The header always records this account as sender, with an
                                    // empty receiver name and the message's garage, text and
                                    // timestamp.
                                    setHeader = false;
                                    header.setReceiver_name("");
                                    header.setSender(my_id);
                                    header.setGarage(item.getGarage());
                                    header.setLast_message(item.getText());
                                    header.setLast_message_timestamp(item
                                            .getCreated_timestamp());
                                    header.setStatus("");
                                    if (!id.equals("")) {
                                        header.setStatus("NEW");
                                    }
                                    // update/insert
                                    db.addMessageHeader(header);
                                }
                            }
                            // Sent messages go through the same steps as received ones; the flag
                            // always comes into this loop as false because each header save resets
                            // it.
                            for (int i = 0; i < message.getSended().length; i++) {
                                MessageItem item = message.getSended()[i];
                                item.setCreated_timestamp(Utils.getTimestamp(
                                        item.getCreated()).toString());
                                MessageHeader header = new MessageHeader();
                                if (!item.getReceiver().equals(my_id)) {
                                    header.setReceiver(item.getReceiver());
                                    setHeader = true;
                                } else {
                                    if (!item.getSender().equals(my_id)) {
                                        header.setReceiver(item.getSender());
                                        setHeader = true;
                                    }
                                }
                                String id = db.addMessageItem(item);
                                if (!id.equals("")) {
                                    ids = ids + id + ",";
                                }
                                // ya guarde el mensaje, ahora debo guardar el
                                // header
                                if (setHeader) {
                                    // Cleared before the next sent message so that message must
                                    // set it again on its own.
                                    setHeader = false;
                                    header.setReceiver_name("");
                                    header.setSender(my_id);
                                    header.setGarage(item.getGarage());
                                    header.setLast_message(item.getText());
                                    header.setLast_message_timestamp(item
                                            .getCreated_timestamp());
                                    header.setStatus("");
                                    // As in the received loop, only a newly stored message marks
                                    // its header "NEW"; otherwise the status is left empty.
                                    if (!id.equals("")) {
                                        header.setStatus("NEW");
                                    }
                                    // update/insert
                                    db.addMessageHeader(header);
                                }

                            }
                            // actualizar los garages
                            for (int i = 0; i < message.getGarages().length; i++) {
                                // Runs after every message and header is stored, so the garage
                                // records can update headers written in the loops above.
                                db.updateMessageHeaderGarages(message
                                        .getGarages()[i]);
                            }
                            // actualizar las cuentas de usuario
                            for (int i = 0; i < message.getUsers().length; i++) {
                                // The user account records from the same response are passed on to
                                // update the stored headers.
                                db.updateMessageHeaderUser(message.getUsers()[i]);
                            }

                            // si llegaron ids, aviso a quien este escuchando que debe actualizar los mensajes si los esta mostrando en tiempo real
                            if (!ids.equals("")) {
                                // A local broadcast stays inside the app. It is sent only when at
                                // least one message was new, and its "ids" extra keeps the
                                // trailing comma.
                                Intent intent = new Intent(
                                        "event-chat-list-new-message");
                                Utils.log("Envio IDs: " + ids);
                                intent.putExtra("ids", ids);
                                // send
                                LocalBroadcastManager.getInstance(
                                        getApplicationContext()).sendBroadcast(
                                        intent);
                            }

                        } catch (JSONException e) {
                            // Only JSON errors are caught here; messages stored before the error
                            // stay in the database.
                            Utils.log("Error: " + e.getMessage());

                        }

                    }

                    // All three failure overrides only call the parent. On failure nothing is
                    // stored and no broadcast goes out, yet sendNotification still posts its chat
                    // notification after getMessages returns.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    // Covers a failed response that came back as plain text rather than JSON.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);

                    }

                    // Covers a failed response whose body is a JSON array.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }
                });
    }

}
