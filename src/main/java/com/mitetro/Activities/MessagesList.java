/*
 * Shows the conversation list and keeps it current while the screen is visible. onCreate builds an
 * empty adapter, and onResume fills it through loadData and starts listening for the local
 * "event-chat-list-new-message" broadcast, which onPause stops again. A broadcast with a non-empty
 * "ids" extra reloads the rows and the drawer menu. The first options menu registers the toolbar
 * badge once, and onDestroy undoes that registration only when menuBadgeReady shows it happened.
 */
package com.mitetro.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetro.Adapters.MessageChatAdapter;
import com.mitetro.Beans.MessageHeader;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.MenuUtils;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The user's conversations (side menu "Messages", and the tap on a new-message notification):
 * one row per conversation header stored in SQLite by GcmIntentService, newest first, with a
 * "new" mark on unread ones. A row opens the conversation in MessagesChatList.
 */
public class MessagesList extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private AppPreferences appPreferences;
    private DatabaseHandler db;
    ListView list;
    MessageChatAdapter adapter;
    BadgesManager badgesManager;
    /**
     * initMenuBadge registers the badge manager on the EventBus, which takes one registration
     * only, so it runs for the first options menu alone.
     */
    private boolean menuBadgeReady = false;

    /**
     * Registered only between onResume and onPause, so a broadcast that arrives while another
     * screen is on top is not seen here; the reload in onResume covers it instead.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ids = intent.getStringExtra("ids");
            // A missing or empty "ids" extra changes nothing, so the list and menu are left alone.
            if (ids != null && !ids.equals("")) {
                loadData();
                mNavigationDrawerFragment.updateMenu();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("MessagesList.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_list);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        appPreferences = new AppPreferences(this);
        db = new DatabaseHandler(this);

        list = (ListView) findViewById(R.id.list);
        // The list_empty_view is shown whenever the adapter has zero rows, for example an account
        // with no conversations yet.
        list.setEmptyView(findViewById(R.id.list_empty_view));
        // Starts with no rows; the first fill happens in onResume, which always runs after
        // onCreate.
        adapter = new MessageChatAdapter(this, new ArrayList(), getResources());
        list.setAdapter(adapter);

        // Uses the same toolbar and drawer fragment that onCreate has just set up, so it must stay
        // after setUp.
        badgesManager = new BadgesManager(this, (Toolbar) findViewById(R.id.main_toolbar), mNavigationDrawerFragment);
        Utils.sendAnalyticsScreenName(getApplication(), "MessagesList");
    }

    /**
     * Reads the headers of the signed-in user's conversations again; the query already sorts
     * them newest first.
     */
    public void loadData() {
        // Clearing first keeps repeated reloads from each broadcast or resume from adding
        // duplicate rows.
        adapter.clear();
        // With no stored ACCOUNT_ID the query is made with "", and each returned item is cast to
        // MessageHeader.
        ArrayList headers = db.getAllMessageHeader(appPreferences.getString("ACCOUNT_ID", ""));
        for (Object header : headers) {
            adapter.addItem((MessageHeader) header);
        }
        // The rows are added one by one without a redraw, so the list updates once here.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens one conversation. MessagesChatList marks its header as read when it reads the
     * messages, so the mark is gone when this list is shown again.
     */
    public void goToChat(MessageHeader header) {
        // The extras hand the header's fields to MessagesChatList; a rename here must match the
        // keys that screen reads.
        Intent i = new Intent(this, MessagesChatList.class);
        i.putExtra("sender", header.getSender());
        i.putExtra("garage", header.getGarage());
        i.putExtra("receiver", header.getReceiver());
        i.putExtra("image", header.getReceiver_image());
        i.putExtra("receiver_name", header.getReceiver_name());
        i.putExtra("garage_name", header.getGarage_name());
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        // Reloading on every resume removes "new" marks for conversations read in MessagesChatList
        // meanwhile.
        loadData();
        mNavigationDrawerFragment.updateMenu();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The flag is set only in onCreateOptionsMenu, so a screen destroyed before its menu was
        // built unregisters nothing.
        if (menuBadgeReady)
            EventBus.getDefault().unregister(badgesManager);
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The "MessagesList" tag tells MenuUtils which screen the drawer selection came from.
        MenuUtils.onSectionAttached("MessagesList", this, position, appPreferences, null);
    }

    @Override
    public void toggleMenuBadge(boolean visible) {
        badgesManager.toggleMenuBadge(visible);
    }

    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        ActionBarCenterTitle(actionBar);
    }

    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            // Inflated without a parent because the action bar attaches it through setCustomView
            // with the centered params below.
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // The font is read from assets on each call, which happens whenever the options menu
            // is built.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.messages_title));
        } catch (Exception error) {
            Utils.log("" + error.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_only, menu);
        restoreActionBar();
        // onCreateOptionsMenu can run again when the menu is invalidated, and this check keeps
        // initMenuBadge to the first call.
        if (!menuBadgeReady) {
            menuBadgeReady = true;
            badgesManager.initMenuBadge();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() only schedules the close, so the item still goes on to the superclass handling.
        if (item.getItemId() == R.id.action_close)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
