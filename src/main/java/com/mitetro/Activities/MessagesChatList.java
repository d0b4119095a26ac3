/*
 * Shows one conversation between a sender and a receiver about a garage, read from the local
 * SQLite message table, and posts new messages to the web service. onCreate reads the three
 * conversation ids from the intent extras. Each send first stores and shows a temporary "ToSent"
 * row, then posts it; success replaces that row with the server's id and date, and failure deletes
 * it. Reloads go through readDB, which reads all rows for the conversation and swaps in a new
 * adapter on the UI thread. A background task repeats readDB every five seconds between onStart
 * and onStop, and a local broadcast also triggers it between onResume and onPause.
 */
package com.mitetro.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.MessageChatListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.MessageItem;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.JsonHttpResponseHandlerExtended;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessagesChatList extends AppCompatActivity {
    /**
     * Backs only the first adapter built in onCreate; every later adapter is built on listaMh from
     * readDB, so rows added to this list do not survive the next reload.
     */
    public ArrayList<MessageItem> CustomListViewValuesArr = new ArrayList();
    public ArrayList<MessageItem> messagesToSent = new ArrayList();
    ListView list;
    MessageChatListAdapter adapter;
    TextView btnSend;
    EditText etSendText;
    MaterialDialog MaterialProgressbar;
    /**
     * Holds the result of the latest database read; it is written on the calling thread and read
     * by the runnable that readDB posts to the UI thread.
     */
    ArrayList listaMh;
    MessageItem m;
    int count;
    private DatabaseHandler db;
    /**
     * sender, garage and receiver are the keys of the conversation: readDB filters stored rows on
     * all three, and sends use receiver and garage.
     */
    private String sender = "";
    private String garage = "";
    private String receiver = "";
    private String image = "";
    private String receiver_name = "";
    private String garage_name = "";
    /**
     * The polling task started in onStart and cancelled in onStop; each onStart replaces it with a
     * new one.
     */
    AsyncTask<Void, Void, String> task;
    LinearLayout error_container;
    ImageView btnReload;
    private AppPreferences appPreferences;
    RelativeLayout main_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("MessagesChatList.onCreate");
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // finish() only marks the activity to close, so the rest of onCreate still runs, with
        // empty ids, before the activity goes away.
        if (extras != null) {
            this.sender = extras.getString("sender", "");
            this.garage = extras.getString("garage", "");
            this.receiver = extras.getString("receiver", "");
            this.image = extras.getString("image", "");
            this.receiver_name = extras.getString("receiver_name", "");
            this.garage_name = extras.getString("garage_name", "");

            if (this.sender.equals("") || this.receiver.equals("") || this.garage.equals("")) finish();
        } else {
            finish();
        }

        setContentView(R.layout.activity_messages_chat_list);

        btnSend = (TextView) findViewById(R.id.btnSend);
        etSendText = (EditText) findViewById(R.id.etSendText);
        appPreferences = new AppPreferences(this);
        main_container= (RelativeLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // The reload button only hides the error panel; it
                                             // starts no new read.
                                             error_container.setVisibility(View.GONE);
                                         }
                                     }
        );
        // Indeterminate, non-cancelable loading dialog, built once per activity.
        MaterialProgressbar = new MaterialDialog.Builder(this).content(getString(R.string.loading_text)).cancelable(false).progress(true, 0).build();
        db = new DatabaseHandler(this);
        list = (ListView) findViewById(R.id.list);


        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendAnalyticsEvent(getApplication(),"Message","MessageSent","","");
                // The temporary id lets the response handlers find and delete exactly this pending
                // row once the server answers.
                String id_tmp = "tmp_" + Utils.getTimestamp().toString();
                MessageItem m = new MessageItem();
                String msg = etSendText.getText().toString();
                etSendText.setText("");

                /// Obtenemos fecha y hora
                final Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based, hence the +1; no field is zero-padded, so day 5
                // of the third month at 9:07 gives "5/3/…" and "9:7".
                final String dia = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
                final String hora = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
                // Only text and receiver go in the body; the garage is part of the request URL.
                final RequestParams params = new RequestParams();
                params.put("text", msg);
                params.put("receiver", receiver);

                // ":00" adds seconds so the string holds day, time and seconds, as the server's
                // dates and the adapter's parsing have them.
                m.setCreated(dia + " " + hora + ":00");
                m.setCreated_timestamp(Utils.getTimestamp(dia + " " + hora + ":00").toString());
                m.setReceiver(receiver);
                m.setGarage(garage);
                m.setSender(sender);
                m.setId(id_tmp);
                m.setStatus("ToSent");
                m.setText(msg);
                // The row is stored before the request starts, so a readDB from the poll or a
                // broadcast keeps showing it while the post is in flight.
                db.addMessageItem(m);
                // The adapter here may be one that readDB built, since the listener reads the
                // field at click time rather than capturing it.
                adapter.addItem(m);
                adapter.notifyDataSetChanged();
                // The pending item is handed to the request so every outcome can remove its
                // temporary row.
                invokeWS_messageSent(params, m);

                JSONObject event_params=new JSONObject();
                // JSONObject.put declares a checked JSONException, hence the try; on failure the
                // event is still sent with whatever was put.
                try {
                    event_params.put("Space Id", garage);
                    event_params.put("Message", msg);
                    event_params.put("Receiver Id",receiver);
                    event_params.put("Receiver Name",receiver_name);
                }catch (Exception e){
                    e.printStackTrace();
                }
                ((ApplicationFleck)getApplication()).sendMixPanelJsonEvent("Send Message",event_params);
            }
        });

        // Built after the listener is set, which is fine because the click reads the field only
        // later; the readDB just below replaces this adapter at once.
        adapter = new MessageChatListAdapter(this, CustomListViewValuesArr, getResources(), sender, garage, receiver);
        list.setAdapter(adapter);
        // Here readDB runs on the UI thread, so runOnUiThread executes its runnable immediately
        // instead of queuing it.
        readDB();

        main_container.setVisibility(View.VISIBLE);
        Utils.sendAnalyticsScreenName(getApplication(),"Messages/Conversation");
    }


    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so broadcasts refresh the list only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling runs from start to stop, so the list refreshes even while the activity is
        // visible but paused, when broadcasts are not received.
        readDbInBackground();
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        super.onResume();
    }

    private void readDbInBackground() {
        task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                // The loop ends only through cancel(); SystemClock.sleep does not stop on
                // interrupt, so after cancel(true) the loop exits at the next check, up to five
                // seconds later.
                while (!isCancelled()) {
                    readDB();
                    SystemClock.sleep(5000);
                }
                // Because the loop ends only by cancellation, AsyncTask calls onCancelled instead
                // of onPostExecute, so this return value is never delivered.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        };
        // The thread-pool executor keeps this endless loop from occupying the serial default
        // executor that other AsyncTasks in the app would share; the Void arguments are ignored.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
    }

    /**
     * Reloads the whole conversation from the database and rebinds the list; it is called from the
     * UI thread, the polling thread, the broadcast receiver and the request callbacks.
     */
    private void readDB() {
        try {
            if(adapter!=null){
                // The shown rows are not cleared here: this may run off the UI thread, and the
                // list gets a fresh adapter below.
                this.count = adapter.getCount();
            }else{
                this.count=0;
            }

            // Reads every stored row for this sender, garage and receiver, including pending
            // "ToSent" rows.
            this.listaMh = db.getAllMessageItem(this.sender, this.garage, this.receiver);
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Utils.log("notifyDataSetChanged");

                    // A new adapter is built on each reload rather than updating the old one, so
                    // any row added directly to the previous adapter is replaced by the database's
                    // contents.
                    adapter = new MessageChatListAdapter(MessagesChatList.this, listaMh,
                            getResources(), sender, garage, receiver);
                    list.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    // Scrolls to the newest row; with an empty list the position is -1.
                    list.setSelection(adapter.getCount() - 1);
                }
            });
        } catch (Exception ex) {
            // Any exception during the read or while posting to the UI thread is only logged,
            // leaving the current list as it was.
            Utils.log("Error :" + ex.getMessage());
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an intent whose "ids" extra is non-empty triggers a reload.
            if(!intent.getStringExtra("ids").equals("")){
                readDB();
            }
        }
    };

    public void invokeWS_messageSent(final RequestParams params, final MessageItem item) {
        AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp string feeds both the timestamp header and the hash header, so the two
        // must stay derived from the same value.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to three retries with 3000 ms between them; the next line sets a 60 second timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The bearer token comes from preferences and is empty when none is stored.
        client.addHeader("Authorization", "bearer " + this.appPreferences.getString("TOKEN", ""));

        // The pending item given to the handler comes back through getItem() in each callback.
        client.post(getString(R.string.ws_url_base) + "/messages/garages/" + this.garage, params, new JsonHttpResponseHandlerExtended(item) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Utils.log("response: " + response);
                    MessageItem m = new MessageItem();
                    // A response without "_data" or "created" throws, which the catch below only
                    // logs, so the "ToSent" row stays stored and shown.
                    m.setCreated(response.getJSONObject("_data").getString("created"));
                    m.setCreated_timestamp(Utils.getTimestamp(response.getJSONObject("_data").getString("created")).toString());
                    m.setId(response.getJSONObject("_data").getString("id"));
                    m.setStatus("SENT");
                    m.setReceiver(receiver);
                    m.setGarage(garage);
                    m.setSender(sender);
                    // The response is not read for the text; it is copied from the pending item.
                    m.setText(((MessageItem) this.getItem()).getText());

                    // Delete then add swaps the temporary id for the server id and marks the row
                    // SENT; readDB then shows the result.
                    db.deleteMessageItemById((MessageItem) this.getItem());
                    db.addMessageItem(m);
                    readDB();
                } catch (Exception e) {
                    Utils.log("Error: " + e.getMessage() + " response: " + response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                // Runs the base handler's failure handling before this row is removed.
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Every failure drops the pending row and reloads, so the unsent message leaves the
                // list.
                db.deleteMessageItemById((MessageItem) this.getItem());
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.failed_send_message))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), MessagesChatList.this);

                // Reloads after the pending row was deleted, so the unsent message disappears from
                // the list.
                readDB();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response generic_response1 = gson.fromJson(errorResponse.toString(), generic_response.class);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString() + " errorResponse: " + errorResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                db.deleteMessageItemById((MessageItem) this.getItem());
                readDB();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.failed_send_message))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), MessagesChatList.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                db.deleteMessageItemById((MessageItem) this.getItem());
                readDB();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.failed_send_message))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), MessagesChatList.this);
            }
        });
    }




    /**
     * Called from onCreateOptionsMenu, so the bar is set up when the menu is built, not in
     * onCreate.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        ActionBarCenterTitle(actionBar);
    }

    /**
     * Replaces the title with a centered custom view showing the receiver's name above the garage
     * name; any failure is only logged, leaving the bar as it was.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title_subtitle, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // The font is loaded from assets on each call, and a missing file lands in the catch
            // below.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            TextView MySubTitle = (TextView) viewActionBar.findViewById(R.id.MySubTitle);

            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Uses a transparent color resource as the icon, hiding the previous-arrow icon set in
            // restoreActionBar.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(receiver_name);
            MySubTitle.setText(garage_name);
        } catch (Exception e) {
            Utils.log("" + e.toString());

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cancel finishes and still falls through to the base method, while home finishes and
        // returns true itself.
        if (item.getItemId() == R.id.action_cancel) {
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes the activity, with no other handling.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (task != null) {
            // cancel(true) sets the flag that ends the polling loop; a read already under way
            // still completes and may post one more update.
            task.cancel(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the font library's styling applies to the views of this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
